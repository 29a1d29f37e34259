/*
 * Turns a WSDL into compiled client code and deployable artifacts. The WSDL is fetched over
 * HTTP(S) or read from a local path, and Axis generates Java sources under the build folder. The
 * generated binding stubs are then patched and compiled, and for every service port an OmClient
 * stub plus the output of generateOmnisStub is produced. The build folder is finally jarred into
 * the deploy folder. Callers must set the build, gen and deploy folders, run the four-argument
 * generateAndCompileAxisCode (it fills mWSDL and mBuildPaths), and only then call buildServices;
 * most methods report failure through the shared mLastError and mErrorList rather than by
 * throwing.
 */
package webcore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;

import net.alrato.webcore.authentication.NTLMSchemeFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class codegen
{
	/**
	 * Shared by every instance. It starts as a NullConsole and is replaced at most once by
	 * setThreadConsole.
	 */
	public static iConsole	mConsole = new NullConsole();
	/**
	 * Once set, the console choice is fixed, so the logging flags are only read when the first
	 * codegen is constructed.
	 */
	public static boolean   smGotSystemProperties = false;
	public static boolean   smOpenConsole = false;
	public static boolean   smThreadLogging = false;
	public static boolean   smClassLoaderLogging = false;
	
	String mDeployFolder = null;
	String mBuildFolder = null;
	String mOmnisGenFolder = null;
	/**
	 * Message of the latest failure. Most methods reset it to null on entry, and callers test it
	 * right after a call, so a nested call can overwrite the message an outer method set.
	 */
	String mLastError = null;
	/**
	 * Location returned by callAxis: either the caller's WSDL string or the path of the downloaded
	 * service.wsdl. getWSDLPortType reads it, and it is passed on while stubs are generated.
	 */
	String mWSDL = null;
	/**
	 * Set by generateAndCompileJavaStub to "Locator" or "_ServiceLocator", depending on which
	 * service class file name was found.
	 */
	String mLocator = null;
	/**
	 * Current build directory. It is reassigned in the compile loop and again for each port, and
	 * deployJavaCode uses whatever value it was left with.
	 */
	String mBuildPath = null;
	/**
	 * Every directory under mBuildFolder that directly holds .java files. It must be filled before
	 * getBuildPathForFile or getPackages runs, because both dereference it.
	 */
	ArrayList<String> mBuildPaths = null;
	/**
	 * Services from WSDLContentHandler, walked by the cursor methods. mportlist is the port list
	 * of the service at mserviceidx.
	 */
	ArrayList<ServiceNode> mservicelist;
	ArrayList<PortNode> mportlist = null;
	
	/**
	 * Both lists are recreated by buildServices and exported as arrays by getServiceFolderList and
	 * getDeployFolderList.
	 */
	ArrayList<String>   mServiceFolderList = null;
	ArrayList<String>   mDeployList = null;
	
	/**
	 * Cursor pair: mserviceidx indexes mservicelist and mportidx indexes mportlist.
	 * getCurrentService resets the port cursor whenever it loads a service.
	 */
	int mserviceidx = 0;
	int mportidx = 0;

	/**
	 * Messages or log file paths for the caller after a failed public call. It is null on success
	 * or when no detail exists.
	 */
	String[] mErrorList = null;
	
	/**
	 * Replaced by a fresh, newly parsed instance in buildServices, setAxisSoapActionProperty and
	 * setSoapResponseCode, so getDocumentation reflects whichever parse ran last.
	 */
	WSDLContentHandler	mWSDLHandler = null;
	
	Vector mMethodList = null;
	
	public codegen() {
		setThreadConsole();
		mConsole.println("Web Core Loaded");
	}
	
	/**
	 * Chooses a ThreadConsole when any of the three logging flags is set at first construction,
	 * otherwise a NullConsole. The lock is on this instance while the flags are static.
	 */
	private synchronized void setThreadConsole() {
		if (!smGotSystemProperties) {
			smGotSystemProperties = true;
			if (smThreadLogging || smClassLoaderLogging || smOpenConsole) {
				mConsole = new ThreadConsole();
			} else {
				mConsole = new NullConsole();
			}
		}
	}

	/**
	 * getWSDL -- Download the WSDL at url into service.wsdl in the build folder
	 * @return the path of the written file, or null on failure
	 */
	private String getWSDL(String url, String userId, String pswd)
	{
		// The catch below replaces any message fetchWSDL recorded with a fixed one naming the url.
		mLastError = null;
		
		// The file lands directly in mBuildFolder, so that folder must be set and must have no
		// trailing separator. For example, "/b" gives "/b/service.wsdl".
		String lsep = System.getProperty("file.separator");	
		String lfilename = mBuildFolder + lsep + "service.wsdl";
		String lresult = lfilename;
		
		try {
			String wsdl = fetchWSDL(url, userId, pswd);
			// An empty string is fetchWSDL's only failure signal. An empty response body is
			// therefore treated as a failure too.
			if (wsdl.length() == 0) {
				throw new IOException(mLastError);
			}
			
		    // Any earlier service.wsdl is overwritten. println adds one more newline after the
		    // text's own final newline.
		    PrintWriter loutput = new PrintWriter(new BufferedWriter(new FileWriter(lfilename)));
		   	loutput.println(wsdl);
			loutput.flush();
		 	loutput.close();
		}
		catch (Exception e) {
			// A null result tells callAxis to stop, and callAxis then returns null to its caller.
			mLastError = "getWSDL exception in cligen: Unable to download WSDL for url " + url;
			lresult = null;
		}

		return lresult;
	}
	
	/**
	 * Returns the WSDL at url as UTF-8 bytes.
	 */	
	public byte[] getWSDLSource(String url, String userId, String pswd) {
		// Failure is not reported here: an empty array means the fetch failed, and the reason is
		// left in mLastError.
		String wsdl = fetchWSDL(url, userId, pswd);
		try {
			return wsdl.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Every Java platform must support UTF-8, so this fallback to the default charset is
			// not expected to run.
			return wsdl.getBytes();
		}
	}
	/**
	 * Returns the WSDL text with each line ended by '\n', or "" with the reason in mLastError.
	 * URLs with an http or https scheme go through HttpClient; any other string is opened as a
	 * local file path and read as UTF-8.
	 */
	private String fetchWSDL(String url, String userId, String pswd)
	{
		if (url.matches("(?i)https?:.*")) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// userId must not be null because it is read outside the try. An empty id means an
			// anonymous request. Otherwise NTCredentials with an empty workstation and domain
			// apply to any host and realm.
			if (userId.length() > 0) {
				credsProvider.setCredentials( AuthScope.ANY, new NTCredentials( userId, pswd, "", "") );
				localContext.setAttribute("http.auth.credentials-provider", credsProvider);
			}
			try {
				// Challenges are answered in the order NTLM, Digest, Basic, for both proxy and
				// target authentication.
				List<String> authpref = new ArrayList<String>();
				authpref.add(AuthPolicy.NTLM);
				authpref.add(AuthPolicy.DIGEST);
				authpref.add(AuthPolicy.BASIC);
				// Registering under the "ntlm" key makes this client build its NTLM scheme from
				// NTLMSchemeFactory.
				httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
				httpclient.getParams().setParameter(AuthPNames.PROXY_AUTH_PREF, authpref);
				httpclient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpget, localContext);
				HttpEntity entity = response.getEntity();
				// With no entity, mLastError is left untouched, so getWSDL reports only its
				// generic message.
				if (entity == null) return "";
				// The body is always decoded as UTF-8, whatever charset the response declares, and
				// the status code is not examined.
				BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
				StringBuilder wsdl = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) wsdl.append(line).append('\n');
				// Consuming the entity before closing the reader releases the connection back to
				// the manager.
				EntityUtils.consume(entity);
				try { in.close(); } catch (IOException e) { }
				return wsdl.toString();
			} catch (Throwable t) {
				mLastError = t.getMessage();
			} finally {
				// Runs on both success and failure. A new client is built per call, so no
				// connection outlives it.
				httpclient.getConnectionManager().shutdown();
			}
			return "";
		}
		BufferedReader buff = null;		
		StringBuilder source = new StringBuilder();

		// An empty path is rejected before any File is opened, and "" is returned.
		if (url.length() < 1) {
			mLastError = "url is empty= " + url;
			mConsole.println(mLastError);
			return source.toString();
		}

		try {
			// "UTF8" is Java's alias for UTF-8. Lines are rejoined with '\n', so a CRLF file comes
			// back with LF endings.
			buff = new BufferedReader(new InputStreamReader(new FileInputStream(new File(url)), "UTF8"));
		  	for (;;) {
		  		String nextLine = buff.readLine();
		  		if (nextLine == null)
		  			break;
	  			source.append(nextLine).append('\n');
		  	}
		} 
		catch (IOException e1) {
			// A missing file yields FileNotFoundException and empty text. A failure mid-read keeps
			// what was already appended, so a non-empty partial result can come back with
			// mLastError set.
			mLastError = e1.toString();
		}

		// The count is in characters, not bytes, and the whole text is echoed to the console.
		mConsole.println(source.length() + " byte(s) copied");
		mConsole.println(source.toString());
 	  	//Close streams
 	  	try {
			if (buff != null) {
 	  			buff.close();
			}
		}
		catch (IOException e1) {
			mConsole.println("Can't free streams: " + e1.toString());
		}
		
		return source.toString();
	}	
	/**
	 * callAxis -- Call axis to generate client java files
	 */
	private String callAxis(String pDestFolder, String pWSDL, String pUsername, String pPassword, String pPackageName, String portName)
	{
	    if (pUsername.length() > 0 && pPassword.length() > 0)
	    {
	        String lhttp = null;

	        if (pWSDL.indexOf(":") != -1){
	            // Takes the text before the first colon. A Windows path "C:\a.wsdl" gives "C",
	            // which matches neither scheme.
	            lhttp = pWSDL.substring(0, pWSDL.indexOf(":"));
	        }

	        if (lhttp != null && (lhttp.equalsIgnoreCase("http") || lhttp.equalsIgnoreCase("https")) ){
	            pWSDL = getWSDL(pWSDL, pUsername, pPassword);
	        }
	    }

	    // pWSDL can only be null here after a failed download, and mLastError already holds the
	    // reason.
	    if (pWSDL == null){
	        return pWSDL;
	    }

	    // Both runners are built on every call. portName reaches only axisrunner.
	    axisrunner laxis = new axisrunner(pDestFolder, pWSDL, portName);
	    // no package: Axis 1's WSDL2Java, for the Omnis client route
	    axisinvoker linvoker = new axisinvoker(pDestFolder, pWSDL);
	    // A null package selects axisinvoker.callAxis. Any non-null package, even an empty one,
	    // selects axisrunner.callAxis with that package.
	    boolean lresult = (pPackageName == null) ? linvoker.callAxis(pDestFolder, pWSDL) : laxis.callAxis(pPackageName);

	    if (lresult == false)
	    {
	        // A message already present is kept, so the runner's error is used only when nothing
	        // earlier was recorded.
	        if (mLastError == null){
	            mLastError = (pPackageName == null) ? linvoker.getLastError() : laxis.getLastError();
	        }
	        pWSDL = null;
	    }

	    // Returns the WSDL location Axis actually read, which the four-argument
	    // generateAndCompileAxisCode stores as mWSDL.
	    return pWSDL;
	}
	
	/**
	 * Post-order walk: child directories are added before their parent, and each directory holding
	 * at least one direct .java file is added once. For build/a/b/X.java and build/a/Y.java, the
	 * result is [build/a/b, build/a]. Sibling order follows listFiles, which is unspecified.
	 */
	private void getBuildFolder(File pDir,ArrayList<String> pName)
	{
		try {
			if (pDir.exists() == false){
				return;
	        }
	
			boolean containsJavaFiles = false;
	
			// listFiles returns null for an unreadable directory. The resulting exception is
			// caught below and recorded in mLastError.
			File[] files = pDir.listFiles();
			int size = files.length;
			for (int i = 0; i < size; i++)
			{
				String lname = files[i].toString();
	
				if (files[i].isDirectory()){
					getBuildFolder(files[i],pName);
	
					// The walk stops as soon as a nested call records an error. This relies on the
					// public overload clearing mLastError first.
					if (mLastError != null){
						return;
	                }
				}else{
	
					// The test is case-insensitive on the full path, so "X.JAVA" counts.
					if (lname.toLowerCase().endsWith(".java")){
	                    containsJavaFiles = true;
                    }
				}
			}
	
			if (containsJavaFiles){
	            pName.add(pDir.toString());
	        }
		} catch (Exception e) {
			mLastError = "getBuildFolder exception in codegen: " +  e;
		}
	}
	
	/**
	 * Returns an empty list when pStart does not exist, a list of directories on success, and null
	 * when the walk recorded an error. mLastError is cleared only when pStart exists.
	 */
	public ArrayList<String> getBuildFolder(String pStart)
	{
	    ArrayList<String> lvname = new ArrayList<String>();
	    File lfile = new File(pStart);
	
	    if (lfile.exists())
	    {
	        mLastError = null;
	
	        getBuildFolder(lfile, lvname);
	
	        if (mLastError != null){
	            return null;
	        }
	    }
	
        
	    return lvname;
	}
	
	private void deleteFolder(File dir)
	{
	    mLastError = null;
	
	    try {
	        if (dir.exists() == false){
	            return;
	        }
	
	        // A null listing from an I/O error raises an exception inside the try, which is
	        // recorded in mLastError.
	        File[] files = dir.listFiles();
	
	        int size = files.length;
	
	        for (int i = 0; i < size; i++) {
	            if (files[i].isDirectory()){
	                deleteFolder(files[i]);
	            }else{
	                files[i].delete();
	            }
	        }
	
	        // The directory goes last because File.delete removes only empty directories. Results
	        // of delete are not examined.
	        dir.delete();
	
	    }catch (Exception e) {
	        mLastError = "deleteFolder exception in codegen: " + e;
	    }
	
	    return;
	}
	
	/**
	 * Empties a folder by deleting it and, when pMakeDir is true, creating it again. A folder that
	 * did not exist stays absent even with pMakeDir true.
	 */
	private void clearFolder(String pFolder,boolean pMakeDir)
	{
	    mLastError = null;
	
	    try {
	        File lfile = new File(pFolder);
	
	        if (lfile.exists())
	        {
	            deleteFolder(lfile);
	
	            File lf = new File(pFolder);
	
	            if (pMakeDir){
	                lf.mkdir();
	            }
	        }
	
	    }catch (Exception e) {
	        mLastError = "clearFolder exception in codegen: " + e;
	    }
	
	    return;
	}
	
	private boolean deployClient(String pSrcFolder,String pDestFolder,String pObjectName)
	{
	    boolean lresult = true;
	    String  lsep = System.getProperty("file.separator");
	    mLastError = null;
	    File[] filelist;
	
	    try {
	        File lsrc = new File(pSrcFolder);
	
	        if (lsrc.exists() == false){
	            mLastError = "deployClient exception in codegen: " + pSrcFolder + " not found";
	            return false;
	        }
	
	        filelist = lsrc.listFiles();
	    }catch (Exception e) {
	        mLastError = "deployClient exception in codegen: " + e;
	        return false;
	    }
	
	    // Only the first subdirectory found is recorded, as pDestFolder plus its name. For
	    // example, source "/b" holding "/b/com" with dest "/d" adds "/d/com". mDeployList must
	    // already exist; buildServices creates it.
	    for (int i=0;i < filelist.length ; i++)
	    {
	        if (filelist[i].isDirectory()){
	            String lRootName = filelist[i].toString();
	            // Keeps the last path segment: "/b/com" becomes "com".
	            lRootName = lRootName.substring(lRootName.lastIndexOf(lsep) + 1
	                    ,lRootName.length());
	
	            String ldst = pDestFolder + lsep + lRootName;
	            
	            mDeployList.add(ldst);
	            break;
	        }
	    }
	    
	    JarFileCreator creator = new JarFileCreator();
	    	        
	    // The jar is first written inside the source folder, named after pObjectName, and then
	    // moved to the destination.
	    String jarFilePath = pSrcFolder + lsep + pObjectName +".jar";
        File jarFile = new File(jarFilePath);
	    if (!creator.createJarArchive(jarFile, pSrcFolder)) {
	        mLastError = "deployClient exception in codegen: could not create " + jarFilePath;
	        return false;
	    }
	    String destPath = pDestFolder + lsep + pObjectName +".jar";
	    File lfile = new File(destPath);
	    // An old jar at the destination is removed first because File.renameTo can fail onto an
	    // existing file on some platforms.
	    if (lfile.exists()) { 
	    	lfile.delete();
	    }
	 	jarFile.renameTo(lfile);
	    File lSourcefile = new File(pSrcFolder);
	    // Deleting and recreating the source folder empty leaves it ready for the next generation.
	    // This also clears mLastError through deleteFolder.
	    deleteFolder(lSourcefile);
	    lSourcefile.mkdir();
	
	    return lresult;
	}
	
	/**
	 * The three folder setters must run before generation. Paths are expected without a trailing
	 * separator, because the code appends one and computes relative paths by skipping one
	 * character after the folder.
	 */
	public void setBuildFolder(String pBuild)
	{
	    mBuildFolder = pBuild;
	}
	
	public void setOmnisGenFolder(String pBuild)
	{
	    mOmnisGenFolder = pBuild;
	}
	
	
	public void setDeployFolder(String pDeploy)
	{
	    mDeployFolder = pDeploy;
	}

	
    /**
     * Filename filter built from a pattern like "*.log". "*.*" accepts every name; any other
     * pattern drops its first character and matches the lowercased rest.
     */
    static class ffilter implements FilenameFilter
    {
        String mFilter;

        ffilter(String pString)
        {
            String all = "*.*";

            if (all.compareTo(pString) == 0){
                mFilter = pString;
            }else{
                // "*.log" becomes ".log", and "*.JAVA" becomes ".java".
                mFilter = pString.substring(1,pString.length());
                mFilter = mFilter.toLowerCase();
            }
        }

        public boolean accept(File dir, String name){
            String all = "*.*";
            boolean allowfile = false;

            if (all.compareTo(mFilter) == 0){
                return true;
            }

            String lname = name.toLowerCase();

            // The suffix may appear anywhere after the first character, not only at the end.
            // "a.log.bak" is accepted, while ".log" itself (found at index 0) is rejected.
            if (lname.indexOf(mFilter) > 0){
                allowfile = true;
            }

            return allowfile;
        }

    }
    
	
	/**
	 * Returns the absolute paths of matching .log files directly in pPath. It returns null when
	 * the path is missing, is not a directory, or holds no such files.
	 */
	private String[] getErrorLogs(String pPath)
	{
	    String[] lresult = null;
	
	    File lfile = new File(pPath);
	
	    if (lfile.exists() == false){
	        return lresult;
	    }
	
	    if (lfile.isDirectory() == false){
	        return lresult;
	    }
	
	    File[] lfilelist = lfile.listFiles(new ffilter("*.log"));
	
	    if (lfilelist != null && lfilelist.length > 0)
	    {
	        lresult = new String[lfilelist.length];
	
	        for (int i=0;i < lfilelist.length ;i++){
	            lresult[i] = lfilelist[i].getAbsolutePath();
	        }
	    }
	
	    return lresult;
	}
	
	/**
	 * Wraps one message as a one-element array. A null message gives null, which clears mErrorList
	 * when assigned.
	 */
	private String[] clientError(String pString)
	{
	    String[] lresult = null;
	
	    if (pString == null){
	        return lresult;
	    }
	
	    lresult = new String[1];
	    lresult[0] = pString;
	
	    return lresult;
	}
	
	
	/**
	 * Finds the generated Java file for a port type in pBuildPath. It tries the port type name,
	 * then the binding's port type from mWSDLHandler, then that name with "PortType" and with
	 * "_PortType" appended. It returns a plain path for the first match, "path,portType" for the
	 * later matches, or null. pWSDL is only logged.
	 */
	private String getSourceFileNameForClientGeneration(String pBuildPath,String pWSDL,String pPortName,String pPortBinding)
	{
	    mConsole.println("getSourceFileNameForClientGeneration In (" + pBuildPath + "," + pWSDL + "," + pPortName + "," + pPortBinding + ")");
	    
	    // Dots are removed by joining the tokens, so "my.port.Type" becomes "myportType".
	    StringTokenizer st = new StringTokenizer(pPortName, ".", false);
		String t="";
	    while (st.hasMoreElements()){
			t += st.nextElement();
		}
	    pPortName=t;
	    
	    mConsole.println("pPortName: " + pPortName);
	    
	    boolean lfound = false;
	    
	    String lsep = System.getProperty("file.separator");
	    // The whole path is lowercased, but the comparison ignores case, and a match is replaced
	    // by the file's real path.
	    String lsrcname = pBuildPath + lsep +  pPortName + ".java";
	    lsrcname = lsrcname.toLowerCase();
	    
	    mConsole.println("lsrcname: " + lsrcname);
	    
	    try {
	        File lfile = new File(pBuildPath);
	
	        // A null or missing build path makes File or the listing throw. The exception is
	        // caught below, and the method returns null.
	        File[] lfilelist = lfile.listFiles(new ffilter("*.java"));
	
	        int i;
	        for (i=0;i < lfilelist.length ;i++)
	        {
	            String lfilename = lfilelist[i].getAbsolutePath();
	
	            if (lfilename.compareToIgnoreCase(lsrcname) == 0){
	            	mConsole.println("File Found");
	            	
	                lsrcname = lfilename;
	                lfound = true;
	                break;
	            }
	        }
	        
	        // Couldn't find the file, check the porttype
	        if (lfound == false){
	        	mConsole.println("File NOT Found");
	        	
	        	// getPortType must return a non-null name. The prefix before ':' is dropped, so
	        	// "tns:OrderPT" becomes "OrderPT"; then dots are removed as above.
	        	String lporttype = mWSDLHandler.getPortType(pPortBinding);
	        	lporttype = lporttype.substring(lporttype.indexOf(":") + 1, lporttype.length());
	        	st = new StringTokenizer(lporttype, ".", false);
	        	t="";
	        	while (st.hasMoreElements()){
	        		t += st.nextElement();
	        	}
	        	lporttype=t;
	        	
	        	mConsole.println("lporttype: " + lporttype);
	        	
	        	lsrcname = pBuildPath + lsep +  lporttype + ".java";
	    	    lsrcname = lsrcname.toLowerCase();
	    	    
	    	    lfilelist = lfile.listFiles(new ffilter("*.java"));
	            for (i=0;i < lfilelist.length ;i++)
	            {
	                String lfilename = lfilelist[i].getAbsolutePath();

	                if (lfilename.compareToIgnoreCase(lsrcname) == 0){
	                    // The resolved port type is appended after a comma so that
	                    // generateAndCompileJavaStub uses it instead of the port name.
	                    lsrcname = lfilename + "," + lporttype;
	                    lfound = true;
	                    break;
	                }
	            }
	            
	            // Couldn't find the file, check for PortType or _PortType 
		        if (lfound == false){
		        	// The last two attempts look for "<type>PortType.java" and then
		        	// "<type>_PortType.java", each with a fresh listing.
		        	lsrcname = pBuildPath + lsep +  lporttype + "PortType" + ".java";
			    	lsrcname = lsrcname.toLowerCase();
			    	
			    	  lfilelist = lfile.listFiles(new ffilter("*.java"));
		              for (i=0;i < lfilelist.length ;i++)
		              {
		                  String lfilename = lfilelist[i].getAbsolutePath();

		                  if (lfilename.compareToIgnoreCase(lsrcname) == 0){
		                      lsrcname = lfilename + "," + lporttype;
		                      lfound = true;
		                      break;
		                  }
		              }
			    	
			    	if (lfound == false){
			    		lsrcname = pBuildPath + lsep +  lporttype + "_PortType" + ".java";
				    	lsrcname = lsrcname.toLowerCase();
				    	
			              lfilelist = lfile.listFiles(new ffilter("*.java"));
			              for (i=0;i < lfilelist.length ;i++)
			              {
			                  String lfilename = lfilelist[i].getAbsolutePath();

			                  if (lfilename.compareToIgnoreCase(lsrcname) == 0){
			                      lsrcname = lfilename + "," + lporttype;
			                      lfound = true;
			                      break;
			                  }
			              }
			    	}
		        }
	        }
	    }catch (Exception e){
	        mLastError = "getSourceFileNameForClientGeneration exception in codegen: " + e;
	        e.printStackTrace();
	        mConsole.println("Exception: " + mLastError);
	        lsrcname = null; 
	    }

	    // Any path that found no file ends here with null, even without an exception, and
	    // mLastError may still be null.
	    if (lfound == false){
	        lsrcname = null;
	    }
	       
	    mConsole.println("getSourceFileNameForClientGeneration Out");
	    
	    return lsrcname;
	}
	
	
	/**
	 * Returns the name of the service at mserviceidx and loads its ports into mportlist. It always
	 * rewinds the port cursor, and returns null once the index passes the end.
	 */
	private String getCurrentService()
	{
	    String lresult = null;
	    mportidx = 0;
	
	    if (mservicelist ==  null){
	        return null;
	    }
	
	    if (mserviceidx >= mservicelist.size()){
	        return null;
	    }
	    
	    ServiceNode lnode = mservicelist.get(mserviceidx);
	    if (lnode != null){
	    	lresult =lnode.getName();
	    	mportlist = lnode.getPorts();
	    }
	    
	    return lresult;
	}
	
	/**
	 * Ports are named "port,binding", and this returns the part before the comma. For example,
	 * "SoapPort,SoapBinding" gives "SoapPort". It returns null when the port cursor is past the
	 * end.
	 */
	private String getCurrentServicePort()
	{
	    String lresult = null;
	
	    if (mportlist == null){
	        return lresult;
	    }
	
	    if (mportidx >= mportlist.size()){
	        return lresult;
	    }
	    
	    lresult = mportlist.get(mportidx).getName();
	    if (lresult != null) {
	    	lresult = lresult.substring(0, lresult.indexOf(","));
	    }
	    return lresult;
	}
	/**
	 * Returns the part after the comma, so "SoapPort,SoapBinding" gives "SoapBinding". Bounds are
	 * not checked, so it is only called after getCurrentServicePort returned non-null.
	 */
	private String getCurrentPortBinding(){
	    String lresult = null;
	
	    if (mportlist == null){
	        return lresult;
	    }
	    lresult = mportlist.get(mportidx).getName();
	    if (lresult != null) {
	    	lresult = lresult.substring(lresult.indexOf(",") + 1, lresult.length());
	    }
	    return lresult;
	}
	
	/**
	 * Advances to the next service and loads it. mservicelist must be non-null.
	 */
	private String getNextService()
	{
	    mserviceidx ++;
	
	    if (mserviceidx >= mservicelist.size()){
	        return null;
	    }
	
	    return getCurrentService();
	}
	
	private void resetServiceList()
	{
	    mserviceidx = 0;
	}
	
	/**
	 * Advances to the next port of the current service. mportlist must have been loaded by
	 * getCurrentService.
	 */
	private String getNextPort()
	{
	    mportidx ++;
	
	    if (mportidx >= mportlist.size()){
	        return null;
	    }
	
	    return getCurrentServicePort();
	}
	
	private void resetPortList(){
	    mportidx = 0;
	}
	
	/**
	 * Line-scans mWSDL for the binding element and returns its type without the prefix. For
	 * example, <binding name="B" type="tns:PT"> gives "PT". The type must be the last quoted value
	 * on that line.
	 */
	private String getWSDLPortType(String pPortBinding)
	{
	    interfacereader lreader = new interfacereader();
	    mLastError = null;
	
	    String lporttypekey = "binding name=" + '"' + pPortBinding + '"';
	    lreader.openSource(mWSDL);
	    mLastError = lreader.getLastError();
	
	    if (mLastError != null){
	        return null;
	    }
	
	    lreader.readUntilFound(lporttypekey);
	    mLastError = lreader.getLastError();
	
	    if (mLastError != null){
	        return null;
	    }
	
	    String lresult = lreader.getCurrentLine();
	    
	    if (lresult != null) {
	    	String ltype = "type=\"";
	    	lresult = lresult.substring(lresult.indexOf(ltype) + ltype.length(), lresult.lastIndexOf("\""));
	    	lresult = lresult.substring(lresult.indexOf(":") + 1, lresult.length());
	    }
	    	    
	    return lresult;
	}
	
	/**
	 * Scans the WSDL text line by line and returns a Vector of service entries. Each entry holds
	 * the service name and a Vector of "port,binding" strings. It returns null when no service is
	 * found or when any service has no ports.
	 */
	private Vector getWSDLServiceData(String pWSDL)
	{
		mConsole.println("getWSDLServiceData In (" + pWSDL + ")");
		
		String lservice = null;
		boolean lfoundservice = true;
		boolean lfoundport = true;
		String lq = "\"";
		
	    interfacereader lreader = new interfacereader();
	    String lservicekey = "service name";
		String lportkey = "port name";
	
	    mLastError = null;
	    lreader.openSource(pWSDL);
	    mLastError = lreader.getLastError();
	
	    if (mLastError != null){
	        return null;
	    }
	
	    lreader.readUntilFound(lservicekey);
	    mLastError = lreader.getLastError();
	
	    if (mLastError != null)
	    {
	        mLastError = "getWSDLServiceData exception in cligen. WSDL has no services. ";
	
	        lreader.closeSource();
	        
	        mConsole.println(mLastError);
	        mConsole.println("getWSDLServiceData Out");
	        
	        return null;
	    }
	    
	    Vector lservicelist = new Vector();
        while (lfoundservice){
        	mConsole.println("Found Service");
        	Vector lservicenode = new Vector();
        	String lline = lreader.getCurrentLine();
        	mConsole.println("Line: " + lline);
    			
        	// Get the service name
        	int spos = lline.indexOf(lq);
			// A quote at index 0 counts as not found. In that case lservice keeps the previous
			// service's name, or null for the first service.
			if (spos > 0) spos++;
			int epos = lline.lastIndexOf(lq);
			if (epos > 0 && spos > 0) lservice = lline.substring(spos,epos);
			else mConsole.println("Spos: " + spos + " & Epos: " + epos);
			mConsole.println("Service: " + lservice);
			lservicenode.add(lservice);

			// Find all ports for this service
			lfoundport = lreader.readUntilFound(lportkey);
			mConsole.println("lfoundport: " + lfoundport);
			lline = lreader.getCurrentLine();
			mConsole.println("Port Line: " + lline);
			Vector lportnode = new Vector();
			while (lfoundport) {
				mConsole.println("Found port");
				if (lline.indexOf(lportkey) != -1) {
					// The substring starts one character after the start of "binding=\"" and stops
					// at the last quote. For <wsdl:port name="P" binding="tns:B">, it yields
					// inding="tns:B, and cutting after ':' leaves "B".
					String lbinding = lline.substring(lline.indexOf("binding=\"") + 1, lline.lastIndexOf(lq));
					lbinding = lbinding.substring(lbinding.indexOf(":") + 1, lbinding.length());
					// For the same line, taking text from after the first quote up to "binding"
					// gives P" plus a space, and cutting at the quote leaves "P"; so the entry is
					// "P,B".
					String lportname = lline.substring(lline.indexOf(lq) + 1, lline.indexOf("binding"));
				    lportname = lportname.substring(0, lportname.indexOf(lq));
				    lportname = lportname + "," + lbinding; 
					lportnode.add(lportname);
				}
				lline = lreader.readLine();
				if (lline == null){
					lfoundport = false;
				}
				// A service's port scan ends at end of file or at a line containing
				// "/wsdl:service". Only a closing tag with the wsdl prefix stops it early.
				if (lfoundport && (lline.indexOf("/wsdl:service") != -1)){
					lfoundport = false;
				}
			}
			// One service without ports fails the whole scan, and services already collected are
			// discarded.
			if (lportnode.isEmpty()){
				mLastError = "getWSDLServiceData exception in cligen. WSDL contains no ports for service " + lservice;
				
				lreader.closeSource();
				
				mConsole.println(mLastError);
				mConsole.println("getWSDLServiceData Out");
		        
				return null;
			}
			lservicenode.add(lportnode);
			lservicelist.add(lservicenode);
			lfoundservice =  lreader.readUntilFound(lservicekey);
		}
        
        lreader.closeSource();
        
        mConsole.println("getWSDLServiceData Out - Success");
		
	    return lservicelist;
	}
	
	/**
	 * Returns the first quoted value through the last quoted value on the first portType line. For
	 * <wsdl:portType name="PT">, that is "PT". It returns null if the file cannot be opened or has
	 * no portType.
	 */
	private String getWSDLPortName(String pWSDL)
	{
	    String lresult = null;
	    String  lq = "\"";
	    interfacereader lreader = new interfacereader();
	    String lporttype = "portType name";
	
	    if (lreader.openSource(pWSDL) && lreader.readUntilFound(lporttype))
	    {
	        mLastError = lreader.getLastError();
	
	        if (mLastError == null)
	        {
	            lresult = lreader.getCurrentLine();
	            lresult = lresult.substring(lresult.indexOf(lq) + 1,lresult.lastIndexOf(lq));
	        }
	
	        lreader.closeSource();
	    }
	
	    return lresult;
	}
	
	/**
	 * Same line-scan as getWSDLPortName, applied to the first "service name" line.
	 */
	private String getWSDLServiceName(String pWSDL)
	{
	    String lresult = null;
	    String  lq = "\"";
	    interfacereader lreader = new interfacereader();
	    String lporttype = "service name";
	
	    if (lreader.openSource(pWSDL) && lreader.readUntilFound(lporttype))
	    {
	        mLastError = lreader.getLastError();
	
	        if (mLastError == null)
	        {
	            lresult = lreader.getCurrentLine();
	            lresult = lresult.substring(lresult.indexOf(lq) + 1,lresult.lastIndexOf(lq));
	        }
	
	        lreader.closeSource();
	    }
	
	    return lresult;
	}

	
	/**
	 * getLastError and getLastErrorText return the same field.
	 */
	public String getLastError()
	{
	    return mLastError;
	}
	
	public String getLastErrorText()
	{
	    return mLastError;
	}
	
	public String[] getErrorList()
	{
	    return mErrorList;
	}
	
	/**
	 * Copies the recorded deploy paths. It returns null both before buildServices has run and when
	 * nothing was recorded.
	 */
	public String[] getDeployFolderList(){
	    if (mDeployList == null){
	        return null;
	    }
	
	    if (mDeployList.isEmpty()){
	        return null;
	    }
	
	    String[] lresult = new String[mDeployList.size()];
	
	    for (int i=0;i < lresult.length ; i++){
	        lresult[i] = mDeployList.get(i);
	    }
	
	    return lresult;
	}
	
	public String[] getServiceFolderList(){
	    if (mServiceFolderList == null){
	        return null;
	    }
	
	    if (mServiceFolderList.isEmpty()){
	        return null;
	    }
	
	    String[] lresult = new String[mServiceFolderList.size()];
	
	    for (int i=0;i < lresult.length ; i++){
	        lresult[i] = mServiceFolderList.get(i);
	    }
	
	    return lresult;
	}
	
	
	/**
	 * "/a/b/c.wsdl" gives "c.wsdl". A path with no separator is returned whole, since lastIndexOf
	 * gives -1 and adding 1 makes 0.
	 */
	public String getFileNameFromPath(String pPath)
	{
	    String lsep = System.getProperty("file.separator");
	    return pPath.substring(pPath.lastIndexOf(lsep) + 1,pPath.length());
	}
	
	/**
	 * Keeps the trailing separator: "/a/b/c.wsdl" gives "/a/b/". A path with no separator gives
	 * "".
	 */
	public String getServiceNamePath(String pPath){
	    String lsep = System.getProperty("file.separator");
	    return pPath.substring(0,pPath.lastIndexOf(lsep) + 1);
	}
	
	/**
	 * "/a/b/c.wsdl" gives "c". The file name must contain a dot.
	 */
	public String getServiceNameFromPath(String pPath){
	    String lsep = System.getProperty("file.separator");
	
	    String lname = pPath.substring(pPath.lastIndexOf(lsep) + 1,pPath.length());
	    return lname.substring(0,lname.lastIndexOf("."));
	}
	
	public String getWSDLFileName()
	{
	    return mWSDL;
	}
	
	/**
	 * Generates the client into <studio home>/java/build and builds it with build.callAnt, using
	 * <studio home>/java/axis. The build step runs only when callAxis succeeded.
	 */
	public boolean generateAndCompileAxisCode
	(
	    String pWSDL, 
	    String pUserName, 
	    String pPassword, 
	    String pStudioHome, 
	    String pJavaHome, 
	    String pPackageName,
	    String portName
	)
	{
	    mLastError = null;
	    String osSeparator = System.getProperty("file.separator");
	    boolean needSepAfterStudioHome = false;
	    
	    // A separator is added only when the studio home does not already end with one.
	    // "C:\Studio" gives "C:\Studio\java\build". An empty home gives -1 on both sides, so no
	    // separator is added and the paths become relative.
	    if (pStudioHome.lastIndexOf(osSeparator) != pStudioHome.length()-1) {
	        needSepAfterStudioHome=true;
	    }
	    
	    String buildFolder = pStudioHome + (needSepAfterStudioHome?osSeparator:"") + "java" + osSeparator + "build";
	    String axis2home   = pStudioHome + (needSepAfterStudioHome?osSeparator:"") + "java" + osSeparator + "axis";
	    
	    String done = callAxis(buildFolder, pWSDL, pUserName, pPassword, pPackageName, portName);
	    if (done != null) {
	        if (build.callAnt(axis2home, pJavaHome, buildFolder)) {
	            return true;
	        }
	        // The message points the caller at ant.log in the build folder.
	        mLastError = "callAnt in codegen: the client did not build, see " + buildFolder + osSeparator + "ant.log";
	    }
	    return false;
	}

	/**
	 * Generates sources with axisinvoker (null package), then, for every directory of generated
	 * sources, patches the binding stubs and compiles them. It sets mWSDL and mBuildPaths, which
	 * buildServices needs.
	 */
	public boolean generateAndCompileAxisCode(String pWSDL, String pUsername, String pPassword, boolean pOmClient)
	{	    
	    mConsole.println("generateAndCompileAxisCode In (" + pWSDL  + ")");
		
	    boolean lresult = true;
	    mLastError = null;
	    mErrorList = null;
	    
	    mConsole.println("Generate Java Code...");
	    // The empty port name is passed on, but axisinvoker never receives it.
	    mWSDL = callAxis(mBuildFolder,pWSDL,pUsername,pPassword, null, "");
	
	    if (mWSDL != null)
	    {
	    	mConsole.println("Java Code Generated");
	    	
	        mBuildPaths = getBuildFolder(mBuildFolder);
	        if (mBuildPaths == null){
	            mErrorList = clientError(mLastError);
	            return false;
	        }
	        // The loop keeps going after a compile failure. The result is then false, and
	        // mErrorList holds the details of the last failing directory.
	        long bpSize = mBuildPaths.size();
	        for (int i=0; i<bpSize; i++) {
	        	mBuildPath = mBuildPaths.get(i);
	        	mConsole.println("Build Path: " + mBuildPath);
	        	
		        if (mBuildPath == null){
		            mErrorList = clientError(mLastError);
		            return false;
		        }
		
		        // Set SoapActionURI for the stub
		        if (pOmClient && !setAxisSoapActionProperty(mBuildPath, mWSDL)){
		                return false;
		        }
		
		        // Set SOAPResponse
		        if (!setSoapResponseCode(mBuildPath, mWSDL)){
		        		return false;
		        }
		                    
		        build lbuild = new build();
		        
		        mConsole.println("Compile Java Code...");
		        
		        if (lbuild.buildFiles(mBuildPath,mBuildFolder) == false)
		        {
		        	mConsole.println("Java Code Failed to Compile");
		        	lresult = false;
		
		            String lerrstr = lbuild.getLastError();
		
		            if (lerrstr == null){
		                // With no error text from build, the .log files found in that build
		                // directory become the error list.
		                mErrorList = getErrorLogs(mBuildPath);
		            }else{
		                mErrorList = clientError(lerrstr);
		            }
		        }
	        }
	        // This line is logged even when one of the directories failed to compile.
	        mConsole.println("Java Code Compiled Successfully");
	    }else{
	    	mConsole.println("Java Code Generation Failed");
	        
	    	// The array has two slots, and only the first is filled.
	    	mErrorList = new String[2];
	        lresult = false;
	        mErrorList[0] = mLastError;
	    }
	
	    mConsole.println("generateAndCompileAxisCode Out");
	    
	    return lresult;
	}
	
	
	/**
	 * Requires a prior run of the four-argument generateAndCompileAxisCode. It parses pWSDL
	 * afresh, generates and compiles an OmClient stub for each service port, and runs
	 * generateOmnisStub on its method list. Deployment runs once, after every port has succeeded.
	 */
	public boolean buildServices(String pWSDL,String pObjectName, boolean pOmClient)
	{
		mConsole.println("buildServices In (" + pWSDL  + ")");
		
	    Vector lmethodlist = null;
	
	    // The cursors and result lists are reset so that a repeated call starts from the first
	    // service.
	    mservicelist = null;
	    mportlist = null;
	    mserviceidx = 0;
	    mportidx = 0;
	
	    mServiceFolderList = new ArrayList<String>();
	    mDeployList = new ArrayList<String>();
	
	    mWSDLHandler = new WSDLContentHandler();
	    int serviceListSize = 0;
	    // A failed parse or a null service list leaves the size at 0, which is reported below as
	    // having no services.
	    if(mWSDLHandler.parseWSDL(pWSDL)){
	    	mservicelist = mWSDLHandler.getServiceList();
	    	if (mservicelist != null) serviceListSize = mservicelist.size();
	    }
	    	    
	    mConsole.println("Service List Size: " + serviceListSize);
	    
	    // This loop only logs the services and ports.
	    for (int i=0; i<serviceListSize; i++) {
	    	ServiceNode serviceNode = mservicelist.get(i);
	    	ArrayList<PortNode> ports = serviceNode.getPorts();
	    	mConsole.println("Service: " + serviceNode.getName());
	    	mConsole.println("Port Node Size: " + ports.size());
	    	for (int k=0; k<ports.size(); k++) {
	    		PortNode portNode = ports.get(k);
	    		String portname = portNode.getName();
	    		mConsole.println("  Port: " + portname);
	    	}
	    }    
	    if (serviceListSize == 0) {
	    	mConsole.println("ERROR: No Services found in this WSDL.");
	    	mLastError = "No Services found in this WSDL.";
	        mErrorList = clientError(mLastError);
	        
	        mConsole.println("buildServices Out");
	        
	        return false;
	    }
	
	    if (mservicelist != null)
	    {
	        boolean lextendname = true;
	
	        mConsole.println("Get Current Service");
	        String lservice = getCurrentService();
	        while (lservice != null)
	        {
	        	mConsole.println("Service: " + lservice);
	        	
	            String lport = getCurrentServicePort();
	            while (lport != null)
	            {
	            	mConsole.println("Port: " + lport);
	                // A service with one port gets names without the port. Service "S" with port
	                // "P" gives "SOmClient.java" and folder "S"; with two or more ports, it gives
	                // "S_POmClient.java" and "S_P".
	                if (mportlist.size()== 1){
	                    lextendname = false;
	                }else{
	                    lextendname = true;
	                }
		
	            	mConsole.println("Get Binding");
	                String lbinding = getCurrentPortBinding();
	                String lPortTypeName = mWSDLHandler.getPortType(lbinding);
	                mConsole.println("Binding: " + lbinding);
	                mConsole.println("lPortTypeName: " + lPortTypeName);
	                
	            	mConsole.println("generateAndCompileJavaStub");
	                lmethodlist = generateAndCompileJavaStub(lservice,lport,lbinding,lextendname,pOmClient,lPortTypeName);
		
	                // Any failing port stops the whole run before deployment. Files already
	                // generated for earlier ports stay where they are.
	                if (lmethodlist == null){
	                	mConsole.println("ERROR: No Methodlist");
	                    mConsole.println("buildServices Out");
	                    return false;
	                }
		
	            	mConsole.println("generateOmnisStub");
	                if (generateOmnisStub(lservice,lport,lmethodlist,lextendname,pObjectName,pOmClient) == false)
	                {
	                	mConsole.println("ERROR: generateOmnisStub failed");
	                    mConsole.println("buildServices Out");
	                    return false;
	                }
	
	                lport = getNextPort();
	            }
	
	            lservice = getNextService();
	        }
	
	    	mConsole.println("deployJavaCode");
	        // Deployment uses mBuildPath as left by the last stub generated.
	        if (deployJavaCode(pObjectName) == false)
	        {
	        	mConsole.println("ERROR: deployJavaCode failed");
	            mConsole.println("buildServices Out");
            	return false;
	        }
	
	        mConsole.println("buildServices Out Success");
	        
	        return true;
	    }
	
    	mConsole.println("ERROR: getWSDLServiceData failed");
    	mConsole.println("buildServices Out");
        return false;
	}
	
	/**
	 * Returns false without a message when the folder was never set. Otherwise it recreates the
	 * folder empty, provided it existed.
	 */
	public boolean clearOmnisFolder()
	{
	    boolean lresult = true;
	    mLastError = null;
	    mErrorList = null;
	
	    if (mOmnisGenFolder == null){
	        return false;
	    }
	
	    clearFolder(mOmnisGenFolder,true);
	
	    if (mLastError != null)
	    {
	        mErrorList = clientError(mLastError);
	        lresult = false;
	    }
	
	    return lresult;
	}
	
	public boolean clearBuildFolder()
	{
	    boolean lresult = true;
	    mLastError = null;
	    mErrorList = null;
	
	    if (mBuildFolder == null){
	        return false;
	    }
	
	    clearFolder(mBuildFolder,true);
	
	    if (mLastError != null){
	        mErrorList = clientError(mLastError);
	        lresult = false;
	    }
	
	    return lresult;
	}
	
	/**
	 * Generates and compiles the Java client stub for one port of a service.
	 * Returns the stub's method list, or null on failure.
	 */
	private Vector generateAndCompileJavaStub(String pServiceName, String pPortName, String pPortBinding, boolean pExtendName, boolean pOmClient, String pPortTypeName)
	{
		mConsole.println("generateAndCompileJavaStub In (" + pServiceName + ", " + pPortName + ", " + pPortBinding + ", " + pExtendName + ")");
		   	
	    // Dots are removed from the service name the same way as from port names, so "a.Svc"
	    // becomes "aSvc".
	    StringTokenizer st = new StringTokenizer(pServiceName, ".", false);
		String t="";
	    while (st.hasMoreElements()){
			t += st.nextElement();
		}
	    pServiceName=t;
	    
	    mConsole.println("pServiceName: " + pServiceName);
	    
	    String lsep = System.getProperty("file.separator");
        String lporttype = pPortName;
	 
	    mLastError = null;
	    mErrorList = null;
	
	    String lfilename= pServiceName + ".java";
	        
	    // Find the build path holding the service class
	    mBuildPath = getBuildPathForFile(lfilename);
	    mLocator = "Locator";
	    
	    if ( mBuildPath == null){
	        lfilename= pServiceName + "_Service.java";
	        mBuildPath = getBuildPathForFile(lfilename);
	        mLocator = "_ServiceLocator";
	    }
        
	    String lsrcname = getSourceFileNameForClientGeneration(mBuildPath,mWSDL, pPortTypeName,pPortBinding);
	
	    if (lsrcname == null)
	    {
	    	mConsole.println("Failed to get source name: " + mLastError);
	    	
	    	mConsole.println("generateAndCompileJavaStub Out");
	    	
	        mErrorList = clientError(mLastError);
	        return null;
	    }
	      
	    // A comma means the source was found through the binding's port type, so that name
	    // replaces the port name passed to cligen.
	    if (lsrcname.indexOf(",") != -1) {
	    	lporttype = lsrcname.substring(lsrcname.indexOf(",") + 1, lsrcname.length());
	    	lsrcname = lsrcname.substring(0, lsrcname.indexOf(",")); 
	    }
	    
	    // Build Java Stub source name from pServiceName
	    String lstubname = null;
	    if (pExtendName)
	    {
	        lstubname = mBuildPath + lsep + pServiceName + "_" + pPortName + "OmClient.java"; 
	    }else{
	        lstubname = mBuildPath + lsep + pServiceName + "OmClient.java"; 
	    }
	    
	    mConsole.println("Source Name :" + lsrcname);
	    mConsole.println("Port Type :" + lporttype);
	    mConsole.println("Stub Name :" + lstubname);
	    
	    mConsole.println("lsrcname = " + lsrcname);
	    mConsole.println("lstubname = " + lstubname);
	    
	    mConsole.println("Getting list of method lines..");
	    
	    // Get method list from source name
        mConsole.println("Getting method lines");
	    methodlist lmlist = new methodlist();
	    // getClients reads the method lines from the generated port type source; null means it
	    // failed, and its reason is reported.
	    ArrayList<methodline> llist = lmlist.getClients(lsrcname);
	
	    if (llist == null)
	    {
	    	mConsole.println("Failed to get method list: " + lmlist.getLastError());
	    	
            mConsole.println("generateAndCompileJavaStub Out");
	    	
	        mErrorList = clientError(lmlist.getLastError());
	        return null;
	    }
	    
    	mConsole.println("Generating source to " + mBuildFolder);
    	mConsole.println("Generating source to " + mBuildFolder);
    	
	    // Generate Java Stub
	    cligen srcgen = new cligen(llist,mBuildFolder,pPortName,lporttype,pServiceName,pPortBinding,pOmClient,this);
	     
	     mConsole.println("Generating Java Stub");
	     
	     if (srcgen.generateJava(lstubname) == false)
	     {
	    	mConsole.println("Failed to generateJava: " + srcgen.getLastError());
	     	
            mConsole.println("generateAndCompileJavaStub Out");
	     	
	         mErrorList = clientError(srcgen.getLastError());
	         return null;
	     }
	     
	     mConsole.println("Generation complete..");
	     mConsole.println("Generation complete..");
	     
	     // Compile these files 
	     build lbuild = new build();
	     
	     mConsole.println("Compile Java Stub.");
	     
	     // Only the new stub file is compiled, against the existing build folder.
	     if (lbuild.buildJava(mBuildPath,mBuildFolder,lstubname) == false)
	     {
	 
	         String lerrstr = lbuild.getLastError();
	 
	         if (lerrstr == null)
	         {
	             // The log sits beside the stub: ".../SOmClient.java" gives ".../SOmClient.log".
	             String llogname = lstubname.substring(0,lstubname.lastIndexOf("."));
	             llogname = llogname + ".log";
	             
	        	 mConsole.println("Failed to compile java stub: see " + llogname);
	        	 
	             mErrorList = clientError(llogname);
	         }else{
	        	 mConsole.println("Failed to compile java stub: " + lerrstr);
	        	 
	             mErrorList = clientError(lerrstr);
	         }
	 
	         mConsole.println("generateAndCompileJavaStub Out");
	         
	         return null;
	     }
	 
	     mConsole.println("generateAndCompileJavaStub Out - Success");
	     
	     // The list is copied into a Vector for generateOmnisStub and the buildServices loop.
	     return new Vector<methodline>(llist);
	}
	
	private boolean deployJavaCode(String pObjectName)
	{
	    String lsep = System.getProperty("file.separator");
	    // Takes mBuildPath relative to mBuildFolder. With build "/b" and path "/b/com/acme/ws",
	    // this gives "com/acme/ws"; its first segment "com" selects "/d/com" under the deploy
	    // folder.
	    String lservicefolder = mBuildPath.substring(mBuildPath.indexOf(mBuildFolder) + mBuildFolder.length() + 1,mBuildPath.length());
	
	    mLastError = null;
	    mErrorList = null;
	
	    if (lservicefolder.indexOf(lsep) != -1){
	        lservicefolder = mDeployFolder + lsep + lservicefolder.substring(0,lservicefolder.indexOf(lsep));
	    }else{
	        lservicefolder = mDeployFolder + lsep + lservicefolder;
	    }
	
	    // That deploy subfolder is deleted and not recreated before the new jar is written.
	    clearFolder(lservicefolder,false);
	
	    if (mLastError != null)
	    {
	        mErrorList = clientError(mLastError);
	        return false;
	    }
	
	    // The whole build folder is jarred as pObjectName.jar into the deploy folder, then
	    // emptied.
	    if (deployClient(mBuildFolder,mDeployFolder, pObjectName) == false){
	        mErrorList = clientError(mLastError);
	        return false;
	    }
	   
	    
	    return true;
	}
	
	private boolean generateOmnisStub(String pServiceName,String pPortName,Vector pMethodList,boolean pExtendName,String pObjectName, boolean pOmClient)
	{
	    String lsep = System.getProperty("file.separator");
	
	    mLastError = null;
	    mErrorList = null;
	
	    // Omnis output folder
	    String lgenfolder = null;
	
	    // The folder name follows the same rule as the stub name, so each port's output stays
	    // separate when a service has several ports.
	    if (pExtendName){
	        lgenfolder = mOmnisGenFolder + lsep + pServiceName + "_" + pPortName;
	    }else{
	        lgenfolder = mOmnisGenFolder + lsep + pServiceName;
	    }
	
	    try {
	        File lfile = new File(lgenfolder);
	        // mkdir creates only the last level, so mOmnisGenFolder must exist. A false result is
	        // not an exception and does not stop generation.
	        lfile.mkdir();
	    }catch (Exception e){
	        mLastError = "generateOmnisStub exception in cligen: Could not create folder " + lgenfolder;
	        mErrorList = clientError(mLastError);
	        return false;
	    }
	  
	    // Build Java Stub source name from pServiceName
	    String lstubname = null;
	
	    if (pExtendName){
	        lstubname = mBuildPath + lsep + pServiceName + "_" + pPortName + "OmClient.java";
	    }else{
	        lstubname = mBuildPath + lsep + pServiceName + "OmClient.java";
	    }
	
	    // Path of the stub relative to the build folder, without extension.
	    // "/b/com/acme/SOmClient.java" gives "com/acme/SOmClient" with platform separators.
	    String lservicepath = lstubname.substring(lstubname.indexOf(mBuildFolder) + mBuildFolder.length() + 1, lstubname.lastIndexOf("."));

	    omcligen omsrcgen = new omcligen(pMethodList,lgenfolder,pPortName,pServiceName,lservicepath,pObjectName, pOmClient);

	    if (omsrcgen.generateOmnis() == false)
	    {
	        mErrorList = clientError(omsrcgen.getLastError());
	        return false;
	    }
	
	    // Recorded only after omcligen succeeds, for getServiceFolderList.
	    mServiceFolderList.add(lgenfolder);
	
	    return true;
	}
	
	/**
	 * Ignores both arguments and returns a one-element Vector holding "Test".
	 */
	public Vector testVector(char[] pChars, byte[] pBytes){
	    Vector lresult = new Vector();
	    lresult.addElement("Test");
	
	    return lresult;
	}
	
	/**
	 * For each port binding, rewrites "<binding>Stub.java" in pBuildPath through temp.java. Each
	 * setSOAPActionURI call is redirected to a settable field, and a setter is added. It returns
	 * false when the WSDL fails to parse or an existing stub cannot be rewritten.
	 */
	private boolean setAxisSoapActionProperty(String pBuildPath, String pWSDL)
	{
		boolean status=true;
        // Replacing the shared handler here changes what getDocumentation returns afterwards.
        mWSDLHandler = new WSDLContentHandler();
        if(mWSDLHandler.parseWSDL(pWSDL)){
        	ArrayList<String> portBindings = mWSDLHandler.getPortBindings();
        	for (int i=0; i<portBindings.size(); i++) {
                String	lsep = System.getProperty("file.separator");
        	    String stubFile = pBuildPath + lsep + portBindings.get(i) + "Stub" + ".java"; 
        	    String tempFile = pBuildPath + lsep + "temp" + ".java"; 
                
                File f = new File(tempFile);
                try
                {
                    FileReader fr = new FileReader(stubFile);
                    BufferedReader br = new BufferedReader(fr);
                    
                    String line;
                    
                    f.createNewFile();
                    FileWriter fw = new FileWriter(f);
                    BufferedWriter bw = new BufferedWriter(fw);
                    PrintWriter pw = new PrintWriter(bw);

                    StringBuilder stubCode = new StringBuilder();
                    line = br.readLine();
                    String nextline;
                    while(line != null) {
                        // A matching line is replaced whole, so its indentation and anything else
                        // on it are lost. A match at column 0 is not replaced, because the test is
                        // greater than 0.
                        if(line.indexOf("_call.setSOAPActionURI")>0){
                            line = "_call.setSOAPActionURI(mSoapActionURI);";
                        }
                        // With one line of lookahead, the file's last line, expected to be the
                        // class's closing brace, is never copied. It is written again after the
                        // new members.
                        nextline=br.readLine();
                        if (nextline != null) {
                            pw.println(line);
                        }
                        line = nextline;
                    }
                    // The field and setter are written on one line inside the class body, just
                    // before the re-added closing brace.
                    stubCode.append("  private String mSoapActionURI = null; ");
                    stubCode.append("  public void setSoapActionURI(String pSoapActionURI){ ");
                    stubCode.append("  mSoapActionURI = pSoapActionURI;");
                    stubCode.append("  }");
                    
                    pw.println(stubCode.toString());
                    pw.println("  }");
                    pw.flush();
                    // PrintWriter hides write failures, so checkError is the only way to detect
                    // them before the original is replaced.
                    if (pw.checkError()) {
                        throw new IOException("Could not write " + tempFile);
                    }

                    fr.close();
                    fw.close();
                    
                    File lOldfile = new File(stubFile);
                    lOldfile.delete();
                    // The original is deleted and the temp file renamed in its place. The next
                    // binding reuses the same temp.java name.
                    f.renameTo(new File(stubFile));
                }
                catch (IOException exc){
                    // a build path without this binding's stub (a types package) is passed over
                    if (new File(stubFile).exists()) {
                        mLastError = "setAxisSoapActionProperty exception in codegen: " + exc;
                        status = false;
                    }
                }
            }   
        }else {
    		status=false;
    	}
        return status;
	    
	}
	
	/**
	 * Like setAxisSoapActionProperty, but it captures the SOAP response. It falls back from
	 * "<binding>Stub.java" to "<binding>_BindingStub.java". It adds an Axis import before the
	 * class line, a response capture after every invoke, and a getter for the captured text.
	 */
	private boolean setSoapResponseCode(String pBuildPath, String pWSDL)
	{
		boolean status=true;
		mWSDLHandler = new WSDLContentHandler();
		if (mWSDLHandler.parseWSDL(pWSDL)) {
			ArrayList<String> portBindings = mWSDLHandler.getPortBindings();
			for (int i=0; i< portBindings.size(); i++) {
                String	lsep = System.getProperty("file.separator");
                String  stubFile = pBuildPath + lsep + portBindings.get(i) + "Stub" + ".java"; 
                String  tempFile = pBuildPath + lsep + "temp" + ".java"; 
                                                     
                File f = new File(tempFile);
                try
                {
                    FileReader fr=null;
                    boolean usingBindingStub = false;
			        try {
                        fr = new FileReader(stubFile);
			        } catch (FileNotFoundException fnfe) {
			        	stubFile = pBuildPath + lsep + portBindings.get(i) + "_BindingStub" + ".java";
                        fr = new FileReader(stubFile);
                        usingBindingStub = true;
			        }
                    BufferedReader br = new BufferedReader(fr);
                    
                    String line;
                    
                    f.createNewFile();
                    FileWriter fw = new FileWriter(f);
                    BufferedWriter bw = new BufferedWriter(fw);
                    PrintWriter pw = new PrintWriter(bw);

                    StringBuilder stubCode = new StringBuilder();
                    line = br.readLine();
                    // The declaration text to find: "class OrderBindingStub", or "class
                    // Order_BindingStub" for the fallback file. It is matched case-insensitively.
                    String classHeader = "class "+portBindings.get(i)+(usingBindingStub?"_BindingStub":"Stub");
                    mConsole.println("ClassHeader: " + classHeader);
                    String nextline;
                    while (line != null) {
                        boolean printed = false;
                        // The import is written just before the class line. It must appear after
                        // column 0, as in "public class ...", to be found.
                        if(line.toLowerCase().indexOf(classHeader.toLowerCase())>0) {
                            String include = "import org.apache.axis.*;";
                            pw.println(include);
                            pw.println(line);
                            printed = true;
                        }
                        if(line.indexOf("_call.invoke")>0){
                            pw.println(line);
                            line = "Message response = _call.getResponseMessage();";
                            pw.println(line);
                            line = "mSoapResponse = response.getSOAPPartAsString();";
                            pw.println(line);
                            printed = true;
                        }
                        nextline=br.readLine();
                        if (nextline != null) {
                            // Lines already written by a branch above are not written again. The
                            // held-back last line is the closing brace, re-added below.
                            if (!printed) {
                                pw.println(line);
                            }
                        }
                        line = nextline;
                    }
                    // Appended members: the field the invoke capture fills and its getter.
                    stubCode.append("  private String mSoapResponse = null; ");
                    stubCode.append("  public String getSoapResponse(){ ");
                    stubCode.append("  \treturn mSoapResponse;");
                    stubCode.append("  }");
                                        
                    pw.println(stubCode.toString());
                    pw.println("  }");
                    pw.flush();
                    if (pw.checkError()) {
                        throw new IOException("Could not write " + tempFile);
                    }

                    fr.close();
                    fw.close();
                    
                    File lOldfile = new File(stubFile);
                    lOldfile.delete();
                    f.renameTo(new File(stubFile));
                }
                catch (IOException exc){
                    // a build path without this binding's stub (a types package) is passed over
                    if (new File(stubFile).exists()) {
                        mLastError = "setSoapResponseCode exception in codegen: " + exc;
                        status = false;
                    }
                }
			}
        }else{
    		status=false;
    	}
	    return status;
	}	
		
	/**
	 * mWSDLHandler must already have been set by buildServices or by one of the stub patches.
	 */
	public Object[] getDocumentation() {
		if (smThreadLogging) mConsole.println("In Codegen getDocumentation()");
		return mWSDLHandler.getDocumentation();
	}
	
	/**
	 * Returns the first directory in mBuildPaths with a regular file of that name, ignoring case,
	 * or null. mBuildPaths must be set.
	 */
	public String getBuildPathForFile(String pFileName) {
		long bpSize = mBuildPaths.size();
		for (int i=0; i<bpSize; i++) {
			String lBuildPath = mBuildPaths.get(i);
			File lDir = new File(lBuildPath);
			File[] files = lDir.listFiles();
			int size = files.length;
			for (int j = 0; j < size; j++)
			{
				String lname = files[j].getName();
				if (files[j].isDirectory() == true){
					continue;
				}
				
				if (lname.equalsIgnoreCase(pFileName)){
					return lBuildPath;
				}
			}
		}
		return null;
	}
	public ArrayList<String> getPackages() {
		ArrayList<String> packages = new ArrayList<String>();
	    char lsepstr = System.getProperty("file.separator").charAt(0);
		long bpSize = mBuildPaths.size();
		for (int i=0; i<bpSize; i++) {
			String lBuildPath = mBuildPaths.get(i);
			// Turns a build path into a package name: with build folder "/b", "/b/com/acme" gives
			// "com.acme".
			String lpackage = lBuildPath.substring(lBuildPath.indexOf(this.mBuildFolder) + this.mBuildFolder.length() + 1);
			lpackage = lpackage.replace(lsepstr, '.');
			packages.add(lpackage);
		}
		return packages;
	}
	
	/**
	 * Returns the first jar entry ending in "Stub.class" whose name contains no '$', which
	 * excludes nested classes. Slashes become backslashes and ".class" is dropped, so
	 * "com/acme/XStub.class" gives "com\acme\XStub". It returns "" when there is no match or any
	 * error.
	 */
	public String getStubClassName(String pJarFile)
	{
		String stubName="";
		try {
			File jarFile = new File(pJarFile);
			JarFile jf = new JarFile(jarFile);
			Enumeration jarFileEntries = jf.entries();
			while (jarFileEntries.hasMoreElements()) {
				String className = jarFileEntries.nextElement().toString();
				if (className.endsWith("Stub.class")){
					if (className.indexOf("$")==-1){
						stubName=className.replace('/', '\\');
						stubName=stubName.substring(0, stubName.lastIndexOf(".class"));
						jf.close();
						return stubName;
					}
				}
			}
			jf.close();
		}catch (Exception e) {
			// Do nothing
		}
		return stubName;
	}
}
