package webcore;

import org.apache.axis.wsdl.WSDL2Java;

/**
 * helper to invoke Axis. 
 */
public class axisinvoker extends Thread
{
  String mDestFolder = null;
  String mWSDL = null;
  String mLastError = null;

  private final iConsole mConsole;
  
  public axisinvoker(String pDestFolder, String pWSDL)
  {
    mDestFolder = pDestFolder;
    mWSDL = pWSDL;
    
    mConsole = codegen.mConsole;
  }
  
  @Override
  public void run()
  {
    // The result is dropped; after the thread ends, getLastError tells a failure apart.
    this.callAxis(mDestFolder, mWSDL);
  }

  /*
   * Calls Axis to generate the java stub source
   * @param   pDestFolder Destination path for generated files
   * @param   pWSDL      URL for WSDL file
   * @return  true if calling axis was successful
   */
  public boolean callAxis(String pDestFolder, String pWSDL)
  {
    boolean result = true;

    String[] args = new String[6];
    
    args[0] = "-v";
    args[1] = "--output";
    args[2] = pDestFolder;
    args[3] = "--timeout";
    args[4] = "-1";
    args[5] = pWSDL;
    
    mConsole.println("callAxis: start of function..");
    
    // The security manager is process-wide; either catch falls through to its removal below.
    System.setSecurityManager(new wsecurity());
    try
    {
      WSDL2Java.main(args);
    }
    catch (wexit e)
    {
      // WSDL2Java ends with System.exit, 0 when it generated
      result = (e.getValue() == 0);
      // Only a non-zero exit sets mLastError, and nothing clears it, so a reused instance keeps an
      // old error.
      if (!result)
      {
        mLastError = "callAxis exception in codegen: Axis WSDL2Java ended with " + e.getValue();
      }
    }
    catch (Exception e)
    {
      mLastError = "callAxis exception in codegen: Failed to call Axis (" + e + ")";
      mConsole.println(mLastError);
      result = false;
    }
    System.setSecurityManager(null);
    
    mConsole.println("callAxis: end of function..");
    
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
