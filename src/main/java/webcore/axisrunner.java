/*
 * Runs Axis2 WSDL2Java in-process to generate ADB-bound code from a WSDL into a destination folder
 * and package, for one port when a port name is given. The constructor opens axislog.txt in that
 * folder, and callAxis points System.err at it while WSDL2Java runs under the wsecurity security
 * manager, then restores both. When the run throws, processAxisErrors reads the log's first line
 * to build mLastError, which getLastError returns. The log stream is closed at the end of each
 * callAxis.
 */
package webcore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.axis2.wsdl.WSDL2Java;

/**
 * helper to invoke Axis.
 */
class axisrunner
{
  private String mDestFolder = null;
  private String mWSDL = null;
  private PrintStream mStream;
  private String mLastError = null;
  private String mPortName = null;
  
  public axisrunner(String pDestFolder, String pWSDL, String portName)
  {
    mDestFolder = pDestFolder;
    mWSDL = pWSDL;
    // An empty port name counts as none, so no -pn option is passed.
    if(portName!=null && portName.length()>0)
    {
      mPortName = portName;
    }
    
    // Log file that receives the error output of Axis
    String separator = System.getProperty("file.separator");
    // processAxisErrors rebuilds this same path; if the folder cannot take the file, mStream stays
    // null and callAxis returns false.
    final String fileName = mDestFolder + separator + "axislog.txt";
    try
    {
      File  file = new File(fileName);
      if(file.exists())
      {
        file.delete();
      }
      mStream = new PrintStream(new FileOutputStream(file));
    }
    catch(FileNotFoundException ex)
    {
      mLastError = "axisrunner exception in webcore: Could not create axislog.txt";
    }
  }

  /**
   * Process any errors from Axis (as they get stored in a file).
   */
  public boolean processAxisErrors()
  {
    // Returns true when the log cannot be opened, or when its first line contains "webcore", which
    // then counts as no error and is cleared. Otherwise the result is false and the first line,
    // possibly null, is kept as mLastError.
    boolean result = true;
    
    mLastError = null;
    final String fileName = mDestFolder + System.getProperty("file.separator") + "axislog.txt";
    interfacereader reader = new interfacereader();
    if(reader.openSource(fileName))
    {
      mLastError = reader.readLine();
      if(mLastError!= null && mLastError.indexOf("webcore")!=-1)
      {
        mLastError = null;
      }
      else
      {
        result = false;
      }
      reader.closeSource();
    }
    return result;
  }
  
  /*
   * Calls Axis to generate the java stub source
   * @param   pPackageName Package for generated class
   * @return  true if calling axis was successful
   */
  public boolean callAxis(String pPackageName)
  {
    boolean result = true;
    
    String[] args = null;
  
    // Spaces are not kept in the package name, e.g. "My Service" becomes "My_Service".
    pPackageName = pPackageName.replaceAll(" ", "_");   
 
    // The port option adds two arguments, giving 11 instead of 9.
    if (mPortName != null)
    {
      args = new String[11];
      args[0] = "-uri";
      args[1] = mWSDL;
      args[2] = "-s";
      args[3] = "-d";
      args[4] = "adb";
      args[5] = "-o";
      args[6] = mDestFolder;
      args[7] = "-p";
      args[8] = pPackageName;
      args[9] = "-pn";
      args[10] = mPortName;
    }
    else
    {
      args = new String[9];
      args[0] = "-uri";
      args[1] = mWSDL;
      args[2] = "-s";
      args[3] = "-d";
      args[4] = "adb";
      args[5] = "-o";
      args[6] = mDestFolder;
      args[7] = "-p";
      args[8] = pPackageName;
    }

    if(codegen.smThreadLogging)
    {
      codegen.mConsole.println("callAxis: start of function..");
    }
    
    if (mStream == null)
    {
      // axislog.txt could not be created: mLastError says so
      return false;
    }

    // The current error stream is saved so it can be restored once the run ends, on either path.
    PrintStream curStream = System.err;
    System.setErr(mStream);
    System.setSecurityManager(new wsecurity());
    try
    {
      WSDL2Java.main(args);
      
    }
    catch (Exception e)
    {
      // The log must be flushed and closed before processAxisErrors reads it back.
      System.setErr(curStream);
      mStream.flush();
      mStream.close();
      System.setSecurityManager(null);

      result = processAxisErrors();
      // With no usable log line, the cause's message is preferred, then the exception's own.
      if(mLastError==null)
      {
        final Throwable t = e.getCause();
        if(t != null)
        {
          mLastError = t.getMessage();
        }
        if(mLastError==null)
        {
          mLastError = e.getMessage();
        }
      }
      else
      {
        // Otherwise the error is the exception message, a newline, then the first log line.
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage());
        sb.append('\n');
        sb.append(mLastError);
        mLastError = sb.toString();
      }
    }

    // Restores state on the path without an exception; after the catch these calls repeat what it
    // already did.
    System.setErr(curStream);
    mStream.flush();
    mStream.close();
    System.setSecurityManager(null);
    
    if(codegen.smThreadLogging)
    {
      codegen.mConsole.println("callAxis: end of function..");
    }
    
    return result;
  }
  
  /**
   * Method returns the most recent error generated when running Axis.
   */
  public String getLastError()
  {
    return mLastError;
  }
}
