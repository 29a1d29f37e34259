/*
 * Reads a text file line by line through one BufferedReader, keeping the latest line and error
 * message. openSource must succeed before readLine, readUntilFound or closeSource, and each public
 * call first clears the error, so getLastError describes only the latest call.
 */
package webcore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class interfacereader {

	String	mLine;
	File			mFile;
	BufferedReader	mReader;
	String			mLastError;
	
	public interfacereader() {
		mLine = null;
		mFile = null;
		mReader = null;
		mLastError = null;
	}

	
	
	/**
	 * Returns false with no error message when the file does not exist; other open failures are
	 * caught and kept as the last error.
	 */
	public boolean openSource(String pName) {
		mLastError = null;
		try {
			mFile = new File(pName);
			if (!mFile.exists())
				return false;
			mReader = new BufferedReader(new FileReader(mFile));
			if (mReader != null)
				return true;
			else {
				if (codegen.smThreadLogging)
					codegen.mConsole.println("interfacereader Exception: could not create BufferedReader");
				mLastError = "interfacereader Exception: could not create BufferedReader";
				return false;
			}
		}
		catch (Exception e) {
			if (codegen.smThreadLogging)
				codegen.mConsole.println("interfacereader Exception in openSource: " + e);
			mLastError = "interfacereader Exception in openSource: " + e;
			return false;
		}
	}
	
	public String readLine(){
		mLastError = null;
		try {
			mLine = mReader.readLine();
			return mLine;
		}
		catch (Exception e) {
			mLastError = "interfacereader Exception in readLine: " + e;
			mLine = null;
			return mLine;
		}
	}
	
	/**
	 * Stops on the first line containing pString, which stays in getCurrentLine and is not
	 * returned by the next readLine; at end of file the current line is null.
	 */
	public boolean readUntilFound(String pString) {
		mLastError = null;
		boolean lfound = false;
		try {
			mLine = mReader.readLine();
			while (mLine != null) {
				int lidx = mLine.indexOf(pString);
				if (lidx != -1) {
					lfound = true;
					break;
				}
				else
					mLine = mReader.readLine();
			}
		}
		catch (Exception e) {
			mLastError = "interfacereader Exception in readUntilFound: " + e;
			lfound = false;
		}
		if (!lfound)
			mLastError = "interfacereader Exception in readUntilFound: could not find " + pString;
		return lfound;
	}
		
		
	public void closeSource() {
		mLastError = null;
		try {
			mReader.close();
		}
		catch (Exception e) {
			mLastError = "interfacereader Exception in readLine: " + e;
		}
	}
	
	public String getCurrentLine() {
		return mLine;
	}
	
	public String getLastError() {
		return mLastError;
	}
}
