/*
 * Compiles Java sources into class files, either in-process through the JDK's system compiler or
 * by launching an ant build script as a child process. buildFiles hands buildJava an empty file
 * name, so every source that sourcefilter accepts in the directory is compiled. Compiler or ant
 * output is saved to a log file. mLastError is reset by each buildJava call and read through
 * getLastError, while the static callAnt reports only through its return value and its log.
 */
package webcore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class build
{  
  /**
   * Stays null after a buildJava run unless no compiler was available or the failure log could not
   * be written.
   */
  String mLastError = null;
  
  /**
   * A pattern like "*.java" is kept as the suffix ".java", while "*.*" is kept whole and accepts
   * every name.
   */
  static class sourcefilter implements FilenameFilter 
  {
    String mFilter;

    sourcefilter(String pString )
    {      
      String all = "*.*";

      if(all.compareTo(pString) == 0)
        mFilter = pString;
      else
        mFilter = pString.substring(1,pString.length());
    }

    public boolean accept(File dir, String name) 
    {
      String all = "*.*";
            
      if(all.compareTo(mFilter)==0)
        return true;      

      // Names with '$' after the first character, such as "Outer$Inner.java", are rejected, so
      // nested-class files are skipped.
      int idx = name.indexOf("$");
      
      if(idx > 0)
        return false;

      // The suffix must appear past index 0: "A.java" finds ".java" at 1 and passes, but a name
      // that starts with the suffix fails.
      idx = name.indexOf(mFilter);
      
      if(idx > 0)
        return true;
      else
        return false;
    }
  }  

  public boolean buildFiles(String pSrcDir, String pDstDir)
  {
    //call build Java
    return this.buildJava(pSrcDir,pDstDir,"");
  }

  /**
   * Compiles pFilename, or every .java file in pSrcDir when pFilename is empty, into pDstDir.
   * The compiler's messages go to a .log file beside the sources.
   */
  public boolean buildJava(String pSrcDir, String pDstDir, String pFilename)
  {
    mLastError = null;
    JavaCompiler lcompiler = ToolProvider.getSystemJavaCompiler();
    if (lcompiler == null)
    {
      mLastError = "build exception in webcore: no Java compiler in this JVM";
      return false;
    }

    String lsep = System.getProperty("file.separator");
    List<File> lsources = new ArrayList<File>();
    String llogname;
    if (pFilename.length() > 0)
    {
      lsources.add(new File(pFilename));
      // The extension is swapped, so "src/A.java" logs to "src/A.log".
      llogname = pFilename.substring(0, pFilename.lastIndexOf(".")) + ".log";
    }
    else
    {
      lsources.addAll(Arrays.asList(new File(pSrcDir).listFiles(new sourcefilter("*.java"))));
      llogname = pSrcDir + lsep + "build.log";
    }

    // The destination directory serves as output and source path and is put ahead of the running
    // JVM's class path, so classes already compiled there resolve.
    List<String> loptions = Arrays.asList("-d", pDstDir, "-sourcepath", pDstDir, "-encoding", "UTF-8", "-nowarn",
      "-classpath", pDstDir + System.getProperty("path.separator") + System.getProperty("java.class.path"));
    StringWriter lmessages = new StringWriter();
    StandardJavaFileManager lfiles = lcompiler.getStandardFileManager(null, null, null);
    boolean lresult = lcompiler.getTask(lmessages, lfiles, null, loptions, null, lfiles.getJavaFileObjectsFromFiles(lsources)).call();
    try
    {
      // the file manager holds the class path's jars open: the host's JVM lives on
      lfiles.close();
    }
    catch (IOException e)
    {
    }

    // Messages are written only on failure; a successful compile leaves any earlier log as it was.
    if (!lresult)
    {
      try
      {
        BufferedWriter llog = new BufferedWriter(new FileWriter(llogname));
        llog.write(lmessages.toString());
        llog.close();
      }
      catch (IOException e)
      {
        mLastError = "build exception in webcore: could not write " + llogname;
      }
    }
    return lresult;
  }

  public static boolean callAnt(String pAxis2Home, String pJavaHome, String pBuildFolder)
  {
    String fileSeparator = System.getProperty("file.separator");
    String errBuff = "";
    boolean lresult = false;

    try
    {
      final String[] antCall;
      String OS = System.getProperty("os.name");

      // Inside the IDE, the home folder comes from the reflected call and is cut before "/lib", so
      // "/x/axis2/lib" gives "/x/axis2"; a reflection failure only prints a trace and keeps the
      // passed value.
      if(System.getProperty("omnis.state.ineclipse").equals("1")){
    	  try {
			Class<?> c = Class.forName("JavaCore.listclass");
			Method m=c.getMethod("getEclipseAxisLibFolder");
			String alibPath=(String)m.invoke(c);
			int removePos = alibPath.indexOf("/lib");
			pAxis2Home = alibPath.substring(0, removePos);
			File p=new File(pAxis2Home);
			pAxis2Home=p.getAbsolutePath();
    	  } catch (Exception e) {
			e.printStackTrace();
    	  }
      }

      // Both branches pass the same arguments and differ only in the launcher name, which is
      // looked up directly in the home folder.
      if (OS.startsWith("Windows"))
        antCall = 
          new String[] {
            pAxis2Home + fileSeparator + "ant.bat", 
            "-buildfile", 
            pBuildFolder + fileSeparator + "build.xml", 
            "-Dant.build.javac.source=1.8",
            "-Dant.build.javac.target=1.8"
            };
      else
        antCall = 
          new String[] {
            pAxis2Home + fileSeparator + "ant", 
            "-buildfile", 
            pBuildFolder + fileSeparator + "build.xml", 
            "-Dant.build.javac.source=1.8",
            "-Dant.build.javac.target=1.8"
            };

      ProcessBuilder pb = new ProcessBuilder(antCall);
      // one stream: ant blocks when a pipe that is not being read fills
      pb.redirectErrorStream(true);

      Map<String, String> env = pb.environment();
      // JAVA_HOME is overridden only for a non-empty value; otherwise the child inherits the
      // parent's.
      if (null != pJavaHome && pJavaHome.length() != 0)
      {
        env.put("JAVA_HOME",pJavaHome);
      }

      env.put("AXIS2_HOME", pAxis2Home); 
      env.put("ANT_HOME", pAxis2Home);

      Process antProc = pb.start();

      BufferedReader br = new BufferedReader(new InputStreamReader(antProc.getInputStream()));

      String errLine;
      // Output is read to the end before waitFor, so the child never stalls on a full pipe.
      while ((errLine = br.readLine()) != null)
      { 
        errBuff += errLine + "\n"; 
      }            

      br.close(); // Close the std output stream, which carries the error stream too
      // Only exit code zero counts as success; an exception leaves the result false.
      lresult = (antProc.waitFor() == 0);
    }
    catch(IOException | InterruptedException e)
    {
      System.out.println(e.toString());
      errBuff += e.toString() + "\n";
    }
    
    // ant.log is written whenever there was any output or exception text, even after a successful
    // build, replacing earlier contents.
    if(errBuff.length() != 0)
    {
      try
      {
        // write the error information to a log file
        String logFile = pBuildFolder + fileSeparator + "ant.log";            
        BufferedWriter errLog = new BufferedWriter(new FileWriter(logFile));
        errLog.write(errBuff);
        errLog.close();
      }
      catch(Exception e)
      {
        System.out.println(e.toString());
      }            
    }

    return lresult;
  }

  public String getLastError()
  {
    return mLastError;
  }
}
