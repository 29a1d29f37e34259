package webcore;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * This class parses method definitions found in the interface files read by
 * the methodlist class.
 */
public class methodline {

	String mMethodLine;
	String mDefinition;
	/**
	 * Two elements: the return type as written, without package prefix, and its converted form,
	 * which is null for base types.
	 */
	Vector mRetType;
	String mName;
	/**
	 * Null when the method has no parameters. Otherwise it holds three parallel String arrays:
	 * names, types and converted types.
	 */
	Vector mParms;
	String mThrows;
	PrintWriter mGenerate;
	String mLastError;
	
	private final iConsole mConsole;

	/**
	 * Table selectors passed to typetable; this class looks up only kJavaBaseTypes.
	 */
	public static final int kJavaObjectTypes = 1;
	public static final int kOmnisJavaObjectTypes = 2;
	public static final int kJavaBaseTypes = 3;
	public static final int kOmnisJavaBaseTypes = 4;
	
	
	/**
	 * Parsing runs inside the constructor, so callers must check getLastError afterwards. Parsing
	 * stops at the first failing step and leaves later fields null.
	 */
	public methodline(String pMethodLine) {
		mConsole = codegen.mConsole;
		mConsole.println("methodline Constructor In (" + pMethodLine + ")");
		mMethodLine = pMethodLine;
		mDefinition = null;
		mRetType = null;
		mName = null;
		mParms = null;
		mThrows = null;
		mGenerate = null;
		mLastError = null;
		/*
		 * This must be called in order for methodline to function
		 */
		mConsole.println("Parsing Line");
		parseLine(mMethodLine);
		mConsole.println("methodline Constructor Out");
	}
	
	public String getDefinition() {
		return mDefinition;
	}

	public Vector getRetType() {
		return mRetType;
	}

	public String getName() {
		return mName;
	}

	public Vector getParms() {
		return mParms;
	}

	public String getThrows() {
		return mThrows;
	}

	/*
	 * Given a Java Type (String pOldType), check whether it is a base Java type
	 * or an array of a base Java type.  If it is neither, the type is returned
	 * as a string to the calling method, otherwise null is returned.
	 * The calling method is responsible for assignment.
	 */
	private String convertTypes(String pOldType) {
		// For a base-table entry E, both E and E[] give null, and any other type name is returned
		// unchanged. An empty table returns every name unchanged.
		typetable ltypetable = new typetable();
		String lresult = null;
		String ltmp = null;
		mLastError = null;
		try {
			int j = 0;

			for (j=0;j<ltypetable.getTableLength(kJavaBaseTypes);j++) {
				if (ltypetable.checkType(pOldType,kJavaBaseTypes,j))
						break;
				else {
					String lentry = ltypetable.getTableEntry(kJavaBaseTypes,j);
					ltmp = lentry + "[]";
					if (pOldType.equals(ltmp))
						break;
				}
			}
			// The loop ends by a direct match, by an array match or by running out. Rechecking
			// entry j picks out the direct match, and after an array match ltmp equals pOldType.
			boolean lisbase = (j < ltypetable.getTableLength(kJavaBaseTypes))
					&& ltypetable.checkType(pOldType,kJavaBaseTypes,j);
			if (!lisbase) {
				boolean lisbasearray = pOldType.equals(ltmp);
				if (!lisbasearray) {
					lresult = pOldType;
				}
			}
		}
		catch (Exception e) {
			mLastError = "methodline exception in convertTypes: " + e;
		}
		return lresult;
	}

	/*
	 * This method uses convertTypes() to build a vector holding the original
	 * return type and the converted type (null if no conversion applies).
	 */
	private Vector convertReturnType(String pRet) {
		String newType = convertTypes(pRet);
		if (mLastError != null)
			return null;
		Vector lresult = new Vector<>();
		lresult.addElement(pRet);
		lresult.addElement(newType);
		return lresult;		
	}
	
	/**
	 * Fills the third array of pParms in place and returns a new Vector over the same arrays.
	 * Slots of base types stay null.
	 */
	private Vector convertParameters(Vector pParms) {
		String parmName[] = (String[]) pParms.get(0);
		String parmType[] = (String[]) pParms.get(1);
		String newType[] =  (String[]) pParms.get(2);
		for (int i= 0;i<parmType.length;i++) {
			String ltype = convertTypes(parmType[i]);
			if (mLastError != null)
				return null;
			if (ltype != null)
				newType[i] = ltype;
		}
		Vector lresult = new Vector<>();
		lresult.addElement(parmName);
		lresult.addElement(parmType);
		lresult.addElement(newType);
		return lresult;		
	}

	/**
	 * This method decodes the parameters portion of the method declaration.
	 * 
	 * @param pParms
	 *            This is the parameter portion of the declaration. 
	 * @return
	 * 			If no parameters, null else a vector of parameter names,
	 * 			parameter types and converted types.
	 */
	private Vector decodeParameters(String pParms) {
		Vector lresult = null;
		int parmcount = 1;

		mLastError = null;
		try {
			if (pParms == null)
				return lresult; //null
			
			if (pParms.length() == 0)
				return lresult;
			
			
			// Parameters are counted by commas: "int a, String b" gives 2.
			String ltmp = pParms;
			int idx = ltmp.indexOf(",");
			while (idx > 0) {
				parmcount += 1;
				ltmp = ltmp.substring(ltmp.indexOf(",") + 1, ltmp.length());
				idx = ltmp.indexOf(",");
			}
			String parmName[] = new String[parmcount];
			String parmType[] = new String[parmcount];
			String newType[] = new String[parmcount];
			
			ltmp = pParms;
			String lpntmp;
			String lpttmp;
			// Each parameter is split at its first space: "java.lang.String name" gives type
			// String, with the package prefix removed, and name "name".
			for (int i = 0; i < parmcount; i++) {
				idx = ltmp.indexOf(",");
				if (idx > 0) {
					lpntmp = ltmp.substring(0,idx);
					lpntmp = lpntmp.trim();
					lpntmp = lpntmp.substring(lpntmp.indexOf(" ")+1,lpntmp.length());
					parmName[i] = lpntmp;
					lpttmp = ltmp.substring(0,idx);
					lpttmp = lpttmp.trim();
					lpttmp = lpttmp.substring(0,lpttmp.indexOf(" "));
					if (lpttmp.indexOf(".") > 0)
						lpttmp = lpttmp.substring(lpttmp.lastIndexOf(".")+1,lpttmp.length());
					parmType[i] = lpttmp;
					ltmp = ltmp.substring(idx + 1, ltmp.length());
				} else {
					// The last parameter has no comma after it.
					if (ltmp.length() > 0) {
						ltmp = ltmp.trim();
						parmName[i] = ltmp.substring(ltmp.indexOf(" ")+1,ltmp.length());
						ltmp = ltmp.substring(0,ltmp.indexOf(" "));
						if (ltmp.indexOf(".") > 0)
							ltmp = ltmp.substring(ltmp.lastIndexOf(".")+1,ltmp.length());
						parmType[i] = ltmp;
					}
				}
			}
			lresult = new Vector<>();
			lresult.addElement(parmName);
			lresult.addElement(parmType);
			lresult.addElement(newType);
		}
		catch (Exception e) {
			mLastError = "methodline exception in decodeParameters: " + e;
		}
		return lresult;
	}

	/**
	 * Needs a parsed return type, because mRetType is null if parsing failed before that step.
	 * mParms may be null.
	 */
	public void methodReport() {
		String parmName[] = null;
		String parmType[] = null;
		String  newType[] = null;

		if (mParms != null) {
			parmName = (String[]) mParms.get(0);
			parmType = (String[]) mParms.get(1);
			newType = (String[]) mParms.get(2);
		}
		String rettype;	
		String newrettype;

		rettype = (String) mRetType.get(0);
		newrettype = (String) mRetType.get(1);
		
		mConsole.println(" ");
		mConsole.println("mMethodLine = " + mMethodLine);
		mConsole.println("mDefinition = " + mDefinition);
		mConsole.println ("mRetType[0] = " + rettype);
		if (newrettype != null)
			mConsole.println("mRetType[1] = " + newrettype);
		mConsole.println("mName = " + mName);
		if (mParms != null) {
			mConsole.println("mParms = ");
			for (int i = 0; i < parmName.length; i++) {
				mConsole.println("   parmName = " + parmName[i]);
				mConsole.println("   parmType = " + parmType[i]);
				if (newType[i] != null)
					mConsole.println("    newType = " + newType[i]);
			}
		}
		mConsole.println("mThrows = " + mThrows);
	}

	/**
	 * This method extracts the part of the method declaration that precedes
	 * the return type.
	 * 
	 * @param pMethod -
	 *           A string handed to the method by the calling class that contains 
	 *              the full method declaration.
	 * @return
	 *           Returns a string containing the declaration without return type,
	 *           name and parameters.
	 */
	private String parseDefinition(String pMethod) {
		// For "public static int add(int a)" the cuts give "public static int add", then "public
		// static int", then "public static".
		String lresult;
		lresult = pMethod.trim();
		mLastError = null;
		try {
			// remove parms so we can find return type and name easily
			lresult = lresult.substring(0, lresult.lastIndexOf("("));
			//remove the method name by parsing white space
			lresult = lresult.substring(0, lresult.lastIndexOf(" "));
			//remove the return type by parsing white space (nothing is left without modifiers)
			lresult = lresult.substring(0, Math.max(lresult.lastIndexOf(" "), 0));
			lresult = lresult.trim();
		}
		catch (Exception e) {
			mLastError = "methodline exception in parseDefinition: " + e;
		}
		return lresult;
	}
	
	/**
	 * "public java.util.Vector list()" gives "Vector". With no "(" or no space before the name,
	 * substring throws, mLastError is set and null is returned.
	 */
	private Vector parseReturnType(String pMethod) {
		String lrettype;
		lrettype = pMethod.trim();
		mLastError = null;
		try {
			lrettype = lrettype.substring(0, lrettype.lastIndexOf("("));
			//remove the method name by parsing white space
			lrettype = lrettype.substring(0,lrettype.lastIndexOf(" "));
			//keep only the return type by parsing white space
			lrettype = lrettype.substring(lrettype.lastIndexOf(" ")+1,lrettype.length());
			if (lrettype.indexOf(".") >= 0)
				lrettype = lrettype.substring(lrettype.lastIndexOf(".")+1, lrettype.length());
			lrettype = lrettype.trim();
		}
		catch (Exception e) {
			mLastError = "methodline exception in parseReturnType: " + e;
			return null;
		}
		return convertReturnType(lrettype);
	}
	
	/**
	 * 
	 * @param pMethod -
	 *           A string handed to the method by the calling class that contains 
	 *              the full method declaration.
	 * @return
	 *           Returns a string containing the name of the method.
	 */
	private String parseMethodName(String pMethod) {
		// The name must touch "(". For "int add (int a)" the last space ends the cut text, so the
		// name comes out empty.
		String lresult;
		lresult = pMethod.trim();
		mLastError = null;
		try {
			lresult = lresult.substring(0, lresult.lastIndexOf("("));
			lresult = lresult.substring(lresult.lastIndexOf(" ")+1,lresult.length());
			lresult = lresult.trim();
		}
		catch (Exception e) {
			mLastError = "methodline exception in parseMethodName: " + e;
		}
		return lresult;
	}
	
	private void dumpParmVector(Vector pParms) {
		mConsole.println("dumpParmVector");
		if (pParms == null) {
			mConsole.println("pParms is NULL");
			return;
		}
		else {
			String parmName[] = (String[]) pParms.get(0);
			String parmType[] = (String[]) pParms.get(1);
			String newType[] =  (String[]) pParms.get(2);

			for (int i =0;i<parmName.length;i++) {
				mConsole.println("parmName =" + parmName[i]);
				mConsole.println("parmType =" + parmType[i]);
				if (newType[i] != null)
					mConsole.println("newType =" + newType[i]);
			}
		}
	}
	
	private Vector parseParameters(String pMethod) {
		Vector lresult = null;
		Vector lvparms = null;
		String lparms;
		
		lparms = pMethod.trim();
		// "(" must not be the first character. Empty parentheses leave lresult null, which is how
		// a method without parameters is represented.
		int spos = lparms.indexOf("(");
		if (spos > 0)
			spos += 1;
		int epos = lparms.lastIndexOf(")");
		if ( (epos > 0) && (spos > 0) ) {
			lparms = lparms.substring(spos,epos);
			lparms = lparms.trim();
			if ((lparms != null) && (lparms.length() > 0)) {
				lvparms = decodeParameters(lparms);
				// mLastError is null on entry, because parseLine stops at any earlier error. A
				// non-null value here therefore comes from decodeParameters.
				if (mLastError != null) {
					if (codegen.smThreadLogging)
						codegen.mConsole.println("ERROR: " + mLastError);
					if (codegen.smThreadLogging)
						codegen.mConsole.println("parseParameters Out");
					return null;
				}
			}
			
			if (lvparms != null) {
				lresult = convertParameters(lvparms);
				if (mLastError != null) {
					mConsole.println("ERROR: " + mLastError);
					mConsole.println("parseParameters Out");
					return null;
				}
			}
		}
		mConsole.println("parseParameters Out - Success");
		return lresult;
	}

	private String parseThrows(String pMethod) {
		String lthrows;
		lthrows = pMethod.trim();
		mLastError = null;
		try {
			// The end index drops the last character, expected to be the declaration's ";". "void
			// f() throws IOException;" gives "throws IOException", and "void f();" gives null.
			lthrows = lthrows.substring(lthrows.lastIndexOf(")")+1, lthrows.length()-1);
			lthrows = lthrows.trim();
			if ((lthrows != null) && (lthrows.length() == 0))
				lthrows = null;
		}
		catch (Exception e) {
			mLastError = "methodline exception in parseThrows: " + e;
		}
		return lthrows;
	}

	private void parseLine(String pLine) {
		mConsole.println("parseLine In (" + pLine + ")");
		if (pLine == null) {
			mLastError = "methodline exception in parseLine: pLine is null.";
			return;
		}

		mConsole.println("Parsing Definition");
		mDefinition = parseDefinition(pLine);                           // Getting Definition
		if (mLastError != null)
			return;                                                    // each step clears the error: stop at the first
		mConsole.println("Parsing Return Type");
		mRetType = parseReturnType(pLine);                             // Decoding and converting Return Type.
		if (mLastError != null)
			return;
		mConsole.println("Parsing Method Name");
		mName = parseMethodName(pLine);                              // Getting Method Name
		if (mLastError != null)
			return;
		mConsole.println("Parsing Parameters");
		mParms = parseParameters(pLine);
		if (mLastError != null)
			return;
		mConsole.println("Parsing Throws");
		// Errors from parseThrows are left in mLastError for the caller.
		mThrows = parseThrows(pLine);                                // Getting Throws Clause If Present.
		mConsole.println("parseLine Out");
	}
	
	public String getLastError() {
		return mLastError;
	}
}
