/*
 * Turns a Java interface source file into a list of parsed methodline objects. getClients derives
 * the interface name from the file name, uses interfacereader to skip to the line declaring it,
 * then parses each later non-blank, non-comment line as one method declaration. The first open,
 * read or parse failure closes the file and returns null, keeping the message for getLastError;
 * getClientList wraps the same result in a Vector.
 */
package webcore;

import java.util.ArrayList;
import java.util.Vector;

public class methodlist {

	String mLastError = null;
	iConsole mConsole;
	
	/**
	 * Messages go to the shared codegen console only while thread logging is on; otherwise they go
	 * to a NullConsole.
	 */
	public methodlist() {
		if (codegen.smThreadLogging)
			mConsole = codegen.mConsole;
		else
			mConsole = new NullConsole();
	}

	public Vector<methodline> getClientList(String pSourceFile) {
		ArrayList<methodline> lclients = getClients(pSourceFile);
		return (lclients == null) ? null : new Vector<methodline>(lclients);
	}



	public ArrayList<methodline> getClients(String pSourceFile) {
		mConsole.println("getClientList In (" + pSourceFile + ")");
		ArrayList<methodline> lresult = null;
		String lsep = System.getProperty("file.separator");
		String ldot = ".";
		// The path needs a dot after its last separator: for "src/Shape.java" with separator "/",
		// the search text is "interface Shape".
		String linterface = "interface "
				+ pSourceFile.substring(pSourceFile.lastIndexOf(lsep) + 1,
						pSourceFile.lastIndexOf(ldot));

		mLastError = null;
		mConsole.println("pSourceFile = " + pSourceFile);
		mConsole.println("linterface = " + linterface);

		mConsole.println("linterface = " + linterface);
		interfacereader lsource = new interfacereader();

		// The search runs only on an opened file, and the declaration line it finds is consumed,
		// never parsed as a method.
		if (lsource.openSource(pSourceFile)	&& (lsource.readUntilFound(linterface))) {
			mConsole.println("Source File Open");
			lresult = new ArrayList<methodline>();
			mLastError = lsource.getLastError();
			if (mLastError != null) {
				mConsole.println("ERROR: " + mLastError);
				mConsole.println("getClientList Out");
				lsource.closeSource();
				return null;
			}
			mConsole.println("Reading Line");
			String lbuf = lsource.readLine();
			mLastError = lsource.getLastError();
			if (mLastError != null) {
				mConsole.println("ERROR: " + mLastError);
				mConsole.println("getClientList Out");
				lsource.closeSource();
				return null;
			}

			mConsole.println("READING " + pSourceFile);
			while (lbuf != null) {
				// One-character lines such as a lone closing brace are skipped, which also gives
				// isComment the two characters it reads.
				if (lbuf.trim().length() > 1) {
					mConsole.println("Line Read: " + lbuf);
					if (!isComment(lbuf)) {
						methodline lmethod = new methodline(lbuf); // each
						// element of lresult contains a line from the interface
						// i.e. methodline
						mConsole.println("Got Methodline");
						mLastError = lmethod.getLastError();
						if (mLastError != null) {
							mConsole.println("ERROR: " + mLastError);
							mConsole.println("getClientList Out");
							lsource.closeSource();
							mConsole.println("Error: " + mLastError);
							return null;
						}
						mConsole.println("Add Line to List");
						lresult.add(lmethod);
					}
				}
				// readLine returns null both at end of file and on error, so the error is checked
				// to tell them apart.
				lbuf = lsource.readLine();
				mLastError = lsource.getLastError();
				if (mLastError != null) {
					lsource.closeSource();
					mConsole.println("Error: " + mLastError);
					return null;
				}
			}
			mConsole.println("Close Source File");
			lsource.closeSource();
		} else {
			// A missing file also ends here with a null result and a null error.
			mLastError = lsource.getLastError();
			mConsole.println("ERROR: " + mLastError);
			mConsole.println("getClientList Out");
			mConsole.println("Error: " + mLastError);
		}
		mConsole.println("getClientList Out- Success");
		return lresult;
	}
	
	public String getLastError() {
		return mLastError;
	}
	
	private boolean isComment(String pLine) {
		boolean isComment = false;
		String SlashSlash = "//";
		String SlashStar = "/*";
		String Star = "*";
		String StarSlash = "*/";

		String lline = pLine.trim();
		mConsole.println(lline);
		if (lline.substring(0,1).equals(Star)) {
			isComment = true;
			mConsole.println("2: " + lline.substring(0,1));
		} else {
			mConsole.println("2: " + lline.substring(0,2));
			if (lline.substring(0,2) .equals(SlashSlash))
				isComment = true;
			else if (lline.substring(0,2).equals(SlashStar))
				isComment = true;
			else if (lline.substring(0,2).equals(StarSlash))
				isComment = true;
			mConsole.println("Is Comment-" + isComment);
		}
		return isComment;
	}
}
