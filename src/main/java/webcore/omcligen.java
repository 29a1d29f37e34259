/*
 * Generates Omnis script text files that wrap the methods of a Java web service client. For each
 * entry in the method list, generateOmnis writes a Vars file of $lvardefs.$add lines (through
 * generateVarDefs and generateVarDefLine) and a Body file of script lines (through generateBody).
 * Each Body file marshals parameters into Java objects, calls mObj, frees temporary references and
 * converts the return value. The typetable lookups decide per Java type whether a value passes
 * straight through, is wrapped in a Java object, or goes through generated list conversion
 * methods. Every generated method adds an $addservicemethod line to mScript, which is written to
 * service.txt last.
 */
package webcore;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;

/**
 * State is accumulated across calls: mScript and mDateMethodsAdded grow while generateOmnis runs,
 * so one instance is meant to produce one build folder's output.
 */
public class omcligen
{

	/**
	 * Each element is cast to methodline in generateOmnis, which reads its name, return type and
	 * parameters.
	 */
	Vector mMethodList = null;
	String mBuildFolder = null;
	String mLastError = null;
	String mPortName = null;
	String mServiceName = null;
	String mServicePath = null;
	String mObjectName = null;
	/**
	 * isObject is called on this table before each getCurrentTableEntry; getCurrentTableEntry is
	 * given no type, so the code keeps those calls paired and in that order.
	 */
	typetable mTypeTable = null;
	/**
	 * Ordered $addservicemethod lines and other script lines; duplicates are avoided by the
	 * contains checks in addConversionMethod and by mDateMethodsAdded, and the list is written
	 * verbatim to service.txt.
	 */
	ArrayList<String> mScript = null;
	/**
	 * When set, the constructor script creates and passes an extra SOAP action URI string object
	 * to $createobject.
	 */
	boolean mOmClient = false;

	private final iConsole mConsole;

	/**
	 * Guards against adding the $createdatetimemethods line to mScript more than once, however
	 * many methods use Calendar or Time.
	 */
	boolean mDateMethodsAdded = false;

	/**
	 * Values compared with the int returned by typetable.isObject and passed to
	 * getCurrentTableEntry to select a column; any positive isObject result means the type was
	 * recognised.
	 */
	public static final int kJavaObjectTypes = 1;
	public static final int kOmnisJavaObjectTypes = 2;
	public static final int kJavaBaseTypes = 3;
	public static final int kOmnisJavaBaseTypes = 4;

	/**
	 * Writes generated lines to a file; on Mac OS X each line ends with CR LF explicitly, on other
	 * platforms with PrintWriter's platform line separator.
	 */
	public class omPrintBuffer
	{
		PrintWriter mPrinter = null;

		public omPrintBuffer(String pFileName) throws IOException
		{
			mPrinter = new PrintWriter(new BufferedWriter(new FileWriter(pFileName)));
		}

		/**
		 * For example on Mac OS X, println("End For") writes "End For\r\n" rather than the
		 * platform default "\n".
		 */
		public void println(String pString)
		{
			String lplatform = System.getProperty("os.name");
			if (lplatform.compareToIgnoreCase("Mac OS X") == 0)
			{
				mPrinter.print(pString);
				mPrinter.print("\r\n");
			}
			else
			{
				mPrinter.println(pString);
			}
		}


		public void flush()
		{
			mPrinter.flush();
		}

		public void close()
		{
			mPrinter.close();
		}
	}

	/**
	 * mVars is opened and closed around each generateVarDefs call; mBody is never assigned in this
	 * class.
	 */
	omPrintBuffer mVars = null;
	omPrintBuffer mBody = null;

	/**
	 * Only stores the arguments; nothing is written until generateOmnis or the generate methods
	 * run.
	 */
	public omcligen(	Vector pMethodList,
						String pBuildDir,
						String pPortName,
						String pServiceName,
						String pServicePath,
						String pObjectName,
						boolean pOmClient )
	{
		mMethodList = pMethodList;
		mBuildFolder = pBuildDir;
		mPortName = pPortName;
		mServiceName = pServiceName;
		mServicePath = pServicePath;
		mObjectName = pObjectName;
		mTypeTable = new typetable();
		mScript = new ArrayList<String>();
		mOmClient = pOmClient;
		mConsole = codegen.mConsole;
	}

	/**
	 * If a Vars buffer is already open it is reused and pFileName is ignored; on failure the
	 * exception text goes to mLastError.
	 */
	public boolean openVars(String pFileName)
	{
		if (mVars != null)
		{
			return true;
		}

		try
		{
			mVars = new omPrintBuffer(pFileName);
		}
		catch(Exception e)
		{
			mLastError = "cligen exception in openGenerator: " + e;
			return false;
		}

		return true;
	}

	/**
	 * Requires a successful openVars first; resetting mVars to null lets the next openVars open a
	 * new file.
	 */
	public void closeVars()
	{
		mVars.flush();
		mVars.close();
		mVars = null;
	}

	/**
	 * Writes one $lvardefs.$add line for a variable, plus a second helper variable line for
	 * non-foreign Java object types, and returns false with mLastError set when the type is not
	 * recognised. The added line has the form name, Omnis type, subtype, length, parameter flag.
	 */
	public boolean generateVarDefLine(String pParmName, String pJavaType)
	{
		String lextra = null;

		mConsole.println(": pParmName = " + pParmName + " : pJavaType = " +
																pJavaType);

		// The result variable is added as a local (kFalse); every parameter name gets kTrue,
		// matching the p-prefixed parameters in the constructor Vars file.
		String lparmflagstr;
		if (pParmName.equalsIgnoreCase("lresult"))
		{
			lparmflagstr = "kFalse";
		}
		else
		{
			lparmflagstr = "kTrue";
		}

		String ljavatype = pJavaType;
		String lline = "Do imethod.$lvardefs.$add(\"" + pParmName + "\",";

		// An array type such as "Integer[]" is reduced to its element type "Integer" before
		// lookup.
		boolean lisarray = mTypeTable.isArray(ljavatype);
		if (lisarray)
		{
			ljavatype = ljavatype.substring(0,ljavatype.indexOf("["));
		}

		boolean lisobject;
		// Only kJavaObjectTypes entries are checked for being foreign; a foreign object is passed
		// as-is and needs no helper variable.
		int lobjflag = mTypeTable.isObject(ljavatype);
		if (lobjflag == kJavaObjectTypes)
		{
			lisobject = mTypeTable.isForeignObject(ljavatype);
		}
		else
		{
			lisobject = false;
		}
		// A zero or negative flag means the element type was not found, which ends in the error
		// branch below.
		if (lobjflag > 0)
		{
			String lomnistype;
			if (lobjflag == kJavaObjectTypes)
			{
				lomnistype = mTypeTable.getCurrentTableEntry(kOmnisJavaObjectTypes);
			}
			else
			{
				lomnistype = mTypeTable.getCurrentTableEntry(kOmnisJavaBaseTypes);
				// A char or byte array is defined as a single variable of the base type's Omnis
				// type, not as a list.
				if (lisarray)
				{
					if (ljavatype.equalsIgnoreCase("char") ||
							ljavatype.equalsIgnoreCase("byte"))
					{
						lisarray = false;
					}
				}
			}

			// Arrays become kList variables; for non-foreign object element types a local
			// l<name>list list holds the converted values and the two conversion methods are
			// registered and written.
			if (lisarray)
			{
				lline = lline + "kList,0,0," + lparmflagstr + ")";
				//if object create a vardef for the "l...list"
				//AND the conversion method TO an object
				if (lobjflag == kJavaObjectTypes)
				{
					if (!lisobject)
					{
						lextra = "Do imethod.$lvardefs.$add(\"l" + pParmName + "list\",kList,0,0,kFalse)";

						if (!addConversionMethod(ljavatype, lomnistype))
						{
							return false;
						}
					}
				}
			}
			else
			{
				//if object create a vardef for the "l...ref"
				if (lobjflag == kJavaObjectTypes)
				{
					if (!lisobject)
					{
						lextra = "Do imethod.$lvardefs.$add(\"l" + pParmName + "\",kObjectref,0,0,kFalse)";
					}
				}
				// An Omnis type entry may carry a subtype after "|"; for example
				// "kNumber|kFloatdp" yields "kNumber,kFloatdp," and "kInteger" yields
				// "kInteger,0,".
				if (lomnistype.indexOf("|") != -1)
				{
					String lsubtype = lomnistype.substring(lomnistype.indexOf("|")+1,
															lomnistype.length());
					lomnistype = lomnistype.substring(0,lomnistype.indexOf("|"));
					lline = lline + lomnistype + "," + lsubtype + ",";
				}
				else
				{
					lline = lline + lomnistype + ",0,";
				}
				// Character variables get a length of 10000000; every other type gets 0.
				if (lline.indexOf("kCharacter") != -1)
				{
					lline = lline + "10000000," + lparmflagstr + ")";
				}
				else
				{
					lline = lline + "0," + lparmflagstr + ")";
				}
			}

			mVars.println(lline);
			if (lextra != null)
			{
				mVars.println(lextra);
			}
		}
		else
		{
			mLastError = ("generateVarDefs exception in omcligen: " +
				"Java Type " + ljavatype + " not recognised.");
			return false;
		}

		return true;
	}

	/**
	 * pParms, when present, holds three parallel String arrays: names, declared types and
	 * replacement types, where a non-null replacement overrides the declared type. pRetType uses
	 * the same rule, with index 1 overriding index 0.
	 */
	public boolean generateVarDefs(String pFileName, Vector pRetType, Vector pParms)
	{
		String[] parmName = null;
		String[] parmType = null;
		String[] newType = null;
		boolean lresult = true;

		mLastError = null;

		if (!openVars(pFileName))
		{
			return false;
		}

		if (pParms != null)
		{
			// The three arrays are assumed to be the same length; parmName drives the loop.
			parmName = (String[]) pParms.get(0);
			parmType = (String[]) pParms.get(1);
			newType = (String[]) pParms.get(2);
		}

		String lrettype = (String) pRetType.get(1);
		if (lrettype == null)
		{
			lrettype = (String) pRetType.get(0);
		}

		if (pParms != null)
		{
			// Stops at the first type that fails, closing the Vars file before returning so the
			// next openVars starts fresh.
			for (int i = 0; i < parmName.length; i++)
			{
				String lnewtype = newType[i];
				if (lnewtype == null)
				{
					lnewtype = parmType[i];
				}

				mConsole.println(parmName[i] + ": parmType = " + parmType[i] +
							" : newType = " + newType[i]);

				lresult = generateVarDefLine(parmName[i], lnewtype);
				if (!lresult)
				{
					closeVars();
					return lresult;
				}
			}
		}

		// A void return adds no variable; any other return type adds "lresult" as a local.
		if (!lrettype.equalsIgnoreCase("void"))
		{
			lresult = generateVarDefLine("lresult", lrettype);
		}

		closeVars();
		return lresult;
	}

	/**
	 * Writes the variables of the shared deletelistrefs helper, which frees every object reference
	 * held in a list.
	 */
	private boolean generateDeleteListVars()
	{
		String lsep = System.getProperty("file.separator");
		String lfilename = mBuildFolder + lsep + "deletelistrefsVars.txt";

		try
		{
			omPrintBuffer lvars = new omPrintBuffer(lfilename);

			lvars.println("Do imethod.$lvardefs.$add(\"plist\",kList,0,0,kTrue)");
			lvars.println("Do imethod.$lvardefs.$add(\"lci\",kInteger,0,0,kFalse)");
			lvars.println("Do imethod.$lvardefs.$add(\"lobjref\",kObjectref,0,0,kFalse)");

			lvars.flush();
			lvars.close();
		}
		catch(Exception e)
		{
			mLastError = "cligen exception in generateDeleteListVars: " + e;
			return false;
		}
		return true;
	}

  /**
   * The loop deletes the reference in column 1 of each list line, releasing the Java objects
   * created by a list-to-array conversion.
   */
  private boolean generateDeleteListBody()
  {
	    String lsep = System.getProperty("file.separator");
	    String lfilename = mBuildFolder + lsep + "deletelistrefsBody.txt";

	    try
	    {
	      omPrintBuffer lvars = new omPrintBuffer(lfilename);

	      lvars.println("For lci from 1 to plist.$linecount() step 1");
	      lvars.println("Calculate lobjref as pList.[lci].1");
	      lvars.println("Do lobjref.$deleteref()");
	      lvars.println("End For");

	      lvars.flush();
	      lvars.close();
	    }
	    catch (Exception e)
	    {
	      mLastError = ("cligen exception in generateDeleteListVars: " + e);
	      return false;
	    }

	    return true;
  }

	/**
	 * Both conversion methods for a type share this variable layout; only lval takes the element's
	 * Omnis type, so it can hold one converted value.
	 */
	private boolean generateConversionVars(String pName, String pType, String pSubType)
	{
		String lsep = System.getProperty("file.separator");
		String lfilename = mBuildFolder + lsep + pName + "Vars.txt";

		try
		{
			omPrintBuffer lvars = new omPrintBuffer(lfilename);

			lvars.println("Do imethod.$lvardefs.$add(\"plist\",kList,0,0,kTrue)");
			lvars.println("Do imethod.$lvardefs.$add(\"lclist\",kList,0,0,kFalse)");
			lvars.println("Do imethod.$lvardefs.$add(\"lobjref\",kObjectref,0,0,kFalse)");
			lvars.println("Do imethod.$lvardefs.$add(\"lci\",kInteger,0,0,kFalse)");
			lvars.println("Do imethod.$lvardefs.$add(\"lint\",kInteger,0,0,kFalse)");
			lvars.println("Do imethod.$lvardefs.$add(\"lfloat\",kNumber,kFloatdp,0,kFalse)");
			lvars.println("Do imethod.$lvardefs.$add(\"lnumber\",kObjectref,0,0,kFalse)");

			// Same rules as generateVarDefLine: subtype or 0, then length 10000000 for kCharacter,
			// otherwise 0.
			String lline = "Do imethod.$lvardefs.$add(\"lval\"," + pType + ",";
			if (pSubType != null)
			{
				lline = lline + pSubType + ",";
			}
			else
			{
				lline = lline + "0,";
			}
			// For example pType "kCharacter" with no subtype gives
			// "...\"lval\",kCharacter,0,10000000,kFalse)".
			if (lline.indexOf("kCharacter") != -1)
			{
				lline = lline + "10000000,kFalse)";
			}
			else
			{
				lline = lline + "0,kFalse)";
			}
			lvars.println(lline);

			lvars.flush();
			lvars.close();
		}
		catch(Exception e)
		{
			mLastError = "cligen exception in generateConversionVars: " + e;
			return false;
		}
		return true;
	}

	/**
	 * Generated body copies each object's value into lval, deletes that reference, and returns a
	 * new list of plain values.
	 */
	private boolean generateArrayToListBody(String pName)
	{
		String lsep = System.getProperty("file.separator");
		String lfilename = mBuildFolder + lsep + pName + "Body.txt";

		try
		{
			omPrintBuffer lvars = new omPrintBuffer(lfilename);

			lvars.println("Do lclist.$define(lval)");
			lvars.println("For lci from 1 to plist.$linecount() step 1");
			lvars.println("Calculate lobjref as pList.[lci].1");
			lvars.println("Do lobjref.$getobjectvalue(lval)");
			lvars.println("Do lobjref.$deleteref()");
			lvars.println("Do lclist.$add(lval)");
			lvars.println("End For");
			lvars.println("Quit method lclist");

			lvars.flush();
			lvars.close();
		}
		catch(Exception e)
		{
			mLastError = "cligen exception in generateArrayToListBody: " + e;
			return false;
		}
		return true;
	}

	/**
	 * Generated body builds a list of newly created Java objects from plain values in plist; the
	 * caller later frees them through deletelistrefs.
	 */
	private boolean generateListToArrayBody(String pName, String pJavaType)
	{
		String lsep = System.getProperty("file.separator");
		String lfilename = mBuildFolder + lsep + pName + "Body.txt";

		try
		{
			omPrintBuffer lvars = new omPrintBuffer(lfilename);

			lvars.println("Do lclist.$define(lobjref)");
			lvars.println("For lci from 1 to plist.$linecount() step 1");
			lvars.println("Calculate lval as pList.[lci].1");

			// For String arrays, numeric values are first created as Float when they contain "."
			// or as Integer otherwise, then turned into a string object through $tostring;
			// non-numeric values become String objects directly.
			if (pJavaType.equalsIgnoreCase("String"))
			{
				lvars.println("If isnumber(lval)");
				lvars.println("If pos(\".\",lval)");
				lvars.println("Calculate lnumber as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\Float//.$newref()");
				lvars.println("Calculate lfloat as lval");
				lvars.println("Do lnumber.$createobject(lfloat)");
				lvars.println("Else");
				lvars.println("Calculate lnumber as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\Integer//.$newref()");
				lvars.println("Calculate lint as lval");
				lvars.println("Do lnumber.$createobject(lint)");
				lvars.println("End If");
				lvars.println("Do lnumber.$tostring() Returns lobjref");
				lvars.println("Do lnumber.$deleteref()");
				lvars.println("Else");
				lvars.println("Calculate lobjref as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\String//.$newref()");
				lvars.println("Do lobjref.$createobject(lval)");
				lvars.println("End If");
			}
			else
			{
				// Any other element type is created from the java.lang class of the same name.
				lvars.println("Calculate lobjref as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\" + pJavaType + "//.$newref()");
				lvars.println("Do lobjref.$createobject(lval)");
			}
			lvars.println("Do lclist.$add(lobjref)");
			lvars.println("End For");
			lvars.println("Quit method lclist");

			lvars.flush();
			lvars.close();
		}
		catch(Exception e)
		{
			mLastError = "cligen exception in generateArrayToListBody: " + e;
			return false;
		}
		return true;
	}

	/**
	 * Writes mScript to generate_func.txt, skipping null entries.
	 */
	private boolean generateFuncListContent()
	{
		String lsep = System.getProperty("file.separator");
		String lfilename = mBuildFolder + lsep + "generate_func.txt";

		try
		{
			omPrintBuffer lvars = new omPrintBuffer(lfilename);

			if (!mScript.isEmpty())
			{
				for (int i = 0; i < mScript.size(); i++)
				{
					String lline = mScript.get(i);
					if (lline != null)
					{
						lvars.println(lline);
					}
				}
			}
			lvars.flush();
			lvars.close();
		}
		catch(Exception e)
		{
			mLastError = "cligen exception in generateArrayToListBody: " + e;
			return false;
		}
		return true;
	}


	/**
	 * Derives two conversion method names from the Java element type and the Omnis type, registers
	 * them in mScript if not yet present, and writes their Vars and Body files. Returns false if
	 * any file cannot be written.
	 */
	public boolean addConversionMethod(String pJavaType, String pOmnisType)
	{
		String lomnistype = pOmnisType;
		String lsubtype = null;
		String ltmp;
		if (lomnistype.indexOf("|") != -1)
		{
			lsubtype = lomnistype.substring(lomnistype.indexOf("|")+1,
													lomnistype.length());
			lomnistype = lomnistype.substring(0,lomnistype.indexOf("|"));
		}

		if (lsubtype != null)
		{
			// Takes the text after the first "k"; if there is no "k", indexOf gives -1 and the
			// whole string is kept.
			ltmp = lsubtype.substring(lsubtype.indexOf("k")+1,
											lsubtype.length());
		}
		else
		{
			ltmp = lomnistype.substring(lomnistype.indexOf("k")+1,
										lomnistype.length());
		}
		// For example "Integer" with Omnis type "kInteger" gives conv_IntegerArrayToListOfInteger
		// and conv_ListOfIntegerToIntegerArray.
		String larraytolistname = "conv_" + pJavaType + "ArrayToListOf" + ltmp;
		String llisttoarrayname = "conv_ListOf" + ltmp + "To" + pJavaType + "Array";

		String ldeletelistrefs = "Do $cinst.$addservicemethod(\"deletelistrefs\",\"" +
					"deletelistrefsVars.txt\",\"deletelistrefsBody.txt\")";
		// The first conversion request also writes and registers deletelistrefs, so it precedes
		// every conversion entry in mScript.
		if (!mScript.contains(ldeletelistrefs))
		{
			if (!generateDeleteListVars())
			{
				return false;
			}

      		if (!generateDeleteListBody())
      		{
      			return false;
      		}

			mScript.add(ldeletelistrefs);
			ltmp = "Do $cinst.$addservicemethod(\"" + larraytolistname +
					"\",\"" + larraytolistname + "Vars.txt\",\"" +
					larraytolistname + "Body.txt\")";
			mScript.add(ltmp);

			ltmp = "Do $cinst.$addservicemethod(\"" + llisttoarrayname +
					"\",\"" + llisttoarrayname + "Vars.txt\",\"" +
					llisttoarrayname + "Body.txt\")";
			mScript.add(ltmp);
		}
		else
		{
			// the conversion methods for this type are already registered
			if (mScript.contains("Do $cinst.$addservicemethod(\"" + larraytolistname +
					"\",\"" + larraytolistname + "Vars.txt\",\"" +
					larraytolistname + "Body.txt\")"))
			{
				// An already registered type returns without rewriting its four files.
				return true;
			}
			else
			{
				ltmp = "Do $cinst.$addservicemethod(\"" + larraytolistname +
						"\",\"" + larraytolistname + "Vars.txt\",\"" +
						larraytolistname + "Body.txt\")";
				mScript.add(ltmp);

				ltmp = "Do $cinst.$addservicemethod(\"" + llisttoarrayname +
						"\",\"" + llisttoarrayname + "Vars.txt\",\"" +
						llisttoarrayname + "Body.txt\")";
				mScript.add(ltmp);
			}
		}

		// Reached only for a newly registered type; the Vars files are written first, then the two
		// bodies.
		if (!generateConversionVars(larraytolistname, lomnistype,lsubtype))
		{
			return false;
		}
		if (!generateConversionVars(llisttoarrayname, lomnistype, lsubtype))
		{
			return false;
		}
		if (!generateArrayToListBody(larraytolistname))
		{
			return false;
		}
		if (!generateListToArrayBody(llisttoarrayname, pJavaType))
		{
			return false;
		}

		return true;
	}

	/**
	 * Rewrites constructVars.txt and constructBody.txt, which every generated method shares.
	 * generateBody calls this once per method, so the same files are written repeatedly.
	 */
	private boolean generateBodyConstructor()
	{
		ArrayList<String> lsource = new ArrayList<String>();
		ArrayList<String> lvarscript = new ArrayList<String>();
		String lfilename;

		String lsep = System.getProperty("file.separator");

		char[] lsepc = lsep.toCharArray();

		// Replaces the platform separator with a backslash for the Omnis object path; on Unix
		// "a/b/Port" becomes "a\b\Port".
		String lservicepath = mServicePath;
		lservicepath = lservicepath.replace(lsepc[0], '\\');

		//Generate the Vars file
		lfilename = mBuildFolder + lsep + "constructVars.txt";
		lvarscript.add("Do imethod.$lvardefs.$add(\"lEPStr\",kObjectref,0,0,kFalse)");
		lvarscript.add("Do imethod.$lvardefs.$add(\"lUserStr\",kObjectref,0,0,kFalse)");
		lvarscript.add("Do imethod.$lvardefs.$add(\"lPassStr\",kObjectref,0,0,kFalse)");
		// The SOAP action variable and parameter are added only for mOmClient, matching the extra
		// argument passed to $createobject below.
		if (mOmClient)
		{
			lvarscript.add("Do imethod.$lvardefs.$add(\"lSoapActionURIStr\",kObjectref,0,0,kFalse)");
		}
		lvarscript.add("Do imethod.$lvardefs.$add(\"pEndpoint\",kCharacter,0,10000000,kTrue)");
		lvarscript.add("Do imethod.$lvardefs.$add(\"pUsername\",kCharacter,0,10000000,kTrue)");
		lvarscript.add("Do imethod.$lvardefs.$add(\"pPassword\",kCharacter,0,10000000,kTrue)");
		lvarscript.add("Do imethod.$lvardefs.$add(\"pProxyPort\",kInteger, kLongint,0,kTrue)");
		lvarscript.add("Do imethod.$lvardefs.pProxyPort.$objinitval.$assign(0)");
		if (mOmClient)
		{
			lvarscript.add("Do imethod.$lvardefs.$add(\"pSoapActionURI\",kCharacter,0,10000000,kTrue)");
		}
		generateBodyFile(lfilename, lvarscript);

		//Generate the Service Method events for the Body file.
		lsource.add("If isnull($cinst.$objref)");
		lsource.add(";- WARNING -");
		lsource.add(";Use of this Object with Object variables may lead to a memory leak in the JVM.");
		lsource.add(";This object is best used with Object reference variables as $deleteref() of the variable will release the Java Object in the JVM.");
		lsource.add("If sys(2)=2|sys(2)=18     ;; runtime check");
		lsource.add("Send to trace log {Error: Use of Web Service Object as an Object variable may lead to memory leak in JVM}");
		lsource.add("Open trace log");
		lsource.add("Else");
		lsource.add("Send to trace log {Error: Use of Web Service Object as an Object variable may lead to memory leak in JVM}");
		lsource.add("Breakpoint {Use of Web Service Object as an Object variable may lead to memory leak in JVM. You instantiate this object as an Object Reference variable and call $deleteref() when complete}");
		lsource.add("End If");
		lsource.add("Else");
		lsource.add("Calculate lEPStr as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\String//.$newref()");
		lsource.add("Do lEPStr.$createobject(pEndpoint)");
		lsource.add("Calculate lUserStr as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\String//.$newref()");
		lsource.add("Do lUserStr.$createobject(pUsername)");
		lsource.add("Calculate lPassStr as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\String//.$newref()");
		lsource.add("Do lPassStr.$createobject(pPassword)");
		if (mOmClient)
		{
			lsource.add("Calculate lSoapActionURIStr as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\String//.$newref()");
			lsource.add("Do lSoapActionURIStr.$createobject(pSoapActionURI)");
		}
		// The Java object path combines the object name's jar with the converted service path.
		lsource.add("Calculate mObj as $extobjects.JavaObjs Library.$objects.//JavaObjs\\WebServices\\" + mObjectName + ".jar\\" + lservicepath + "//.$newref()");
		lsource.add("Do mObj.$threaded.$assign(kTrue)");
		lsource.add("Do mObj.$javareturnsnative.$assign(kJavaObjsReturnsNativeNo)");
		if (mOmClient)
		{
			lsource.add("Do mObj.$createobject(lEPStr, lUserStr, lPassStr, lSoapActionURIStr, pProxyPort)");
		}
		else
		{
			lsource.add("Do mObj.$createobject(lEPStr, lUserStr, lPassStr, pProxyPort)");
		}
		// The temporary string objects are deleted right after $createobject, once the constructor
		// has received them.
		lsource.add("Do lEPStr.$deleteref()");
		lsource.add("Do lUserStr.$deleteref()");
		lsource.add("Do lPassStr.$deleteref()");
		if (mOmClient)
		{
			lsource.add("Do lSoapActionURIStr.$deleteref()");
		}
		lsource.add("End If");

		lfilename = mBuildFolder + lsep + "constructBody.txt";

		return generateBodyFile(lfilename, lsource);
	}

	/**
	 * Returns the conversion method name only for arrays of non-foreign Java object types, and
	 * null for every other recognised type. For an unrecognised type it also returns null but sets
	 * mLastError, so callers clear and then test mLastError.
	 */
	private String getConversionMethodName(String pJavaType, boolean pToArray)
	{
		String lresult = null;
		String lsubtype = null;
		String ljavatype = pJavaType;
		int lobjflag;

		mLastError = null;

		boolean lisarray = mTypeTable.isArray(ljavatype);
		if (lisarray)
		{
			ljavatype = ljavatype.substring(0,ljavatype.indexOf("["));
		}

		boolean lisobject;
		lobjflag = mTypeTable.isObject(ljavatype);
		if (lobjflag == kJavaObjectTypes)
		{
			lisobject = mTypeTable.isForeignObject(ljavatype);
		}
		else
		{
			lisobject = false;
		}
		if (lobjflag > 0)
		{
			if (lobjflag == kJavaObjectTypes)
			{
				if (lisarray)
				{//if not foreign object
					if (!lisobject)
					{
						String lomnistype = mTypeTable.getCurrentTableEntry(kOmnisJavaObjectTypes);

						if (lomnistype.indexOf("|") != -1)
						{
							lsubtype = lomnistype.substring(lomnistype.indexOf("|")+1,
																	lomnistype.length());
							lomnistype = lomnistype.substring(0,lomnistype.indexOf("|"));
						}

						String ltmp;
						if (lsubtype != null)
						{
							ltmp = lsubtype.substring(lsubtype.indexOf("k")+1,
															lsubtype.length());
						}
						else
						{
							ltmp = lomnistype.substring(lomnistype.indexOf("k")+1,
														lomnistype.length());
						}
						// pToArray picks the list-to-array name used for parameters; false gives
						// the array-to-list name used for return values, matching the names built
						// in addConversionMethod.
						if (pToArray)
						{
							lresult = "conv_ListOf" + ltmp + "To" + ljavatype + "Array";
						}
						else
						{
							lresult = "conv_" + ljavatype + "ArrayToListOf" + ltmp;
						}
					}
				}
			}
		}
		else
		{
			mLastError = ("generateBody exception in omcligen: " +
				"Java Type " + ljavatype + " not recognised.");
		}

		return lresult;
	}

	/**
	 * Writes each non-null line; an empty list still creates an empty file. Failures set
	 * mLastError and return false.
	 */
	private boolean generateBodyFile(String pFileName, ArrayList<String> pContent)
	{
		try
		{
			omPrintBuffer lvars = new omPrintBuffer(pFileName);

			if (!pContent.isEmpty())
			{
				for (int i = 0; i < pContent.size(); i++)
				{
					String lline = pContent.get(i);
					if (lline != null)
					{
						lvars.println(lline);
					}
				}
			}


			lvars.flush();
			lvars.close();
		}
		catch(Exception e)
		{
			mLastError = "cligen exception in generateBodyFile: " + e;
			return false;
		}
		return true;
	}

	/**
	 * Builds the Body file for one service method. Parameters that need conversion get setup lines
	 * first, then comes the mObj call, then the cleanup lines from ldellist, then return value
	 * conversion and the Quit line. Also adds the method's service entry.
	 */
	public boolean generateBody(String pFileName, String pMethodName, Vector pRetType, Vector pParms)
	{
		int lobjflag = 0;
		String[] parmName = null;
		String[] parmType = null;
		String[] newType = null;
		boolean lresult = false;
		boolean lisarray = false;
		boolean lisobject = false;
		String lparms = null;
		ArrayList<String> lsource = new ArrayList<String>();
		ArrayList<String> ldellist = new ArrayList<String>();

		boolean lAddDateMethods = false;

		// The constructor files are regenerated before each method body, and a failure there
		// aborts this method.
		if (!generateBodyConstructor())
		{
			return false;
		}

		mLastError = null;

		if (pParms != null)
		{
			parmName = (String[]) pParms.get(0);
			parmType = (String[]) pParms.get(1);
			newType = (String[]) pParms.get(2);
		}

		String lrettype = (String) pRetType.get(1);
		if (lrettype == null)
		{
			lrettype = (String) pRetType.get(0);
		}

		if (pParms != null)
		{
			String ljavatype;
			lparms = "(";
			for (int i = 0; i < parmName.length; i++)
			{
				ljavatype = newType[i];
				if (ljavatype == null)
				{
					ljavatype = parmType[i];
				}

				// Array parameters of non-foreign object types pass the converted list, and that
				// list's references are freed after the call through deletelistrefs.
				String llisttoarrayname = getConversionMethodName(ljavatype, true);

				// mLastError was cleared above and is set only for an unrecognised type here,
				// which aborts generation.
				if (mLastError != null)
				{
					return false;
				}
				if (llisttoarrayname != null)
				{
					String llisttoarrayparm = "l" + parmName[i] + "list";
					lsource.add("Do method " + llisttoarrayname + "(" + parmName[i] + ") Returns " + llisttoarrayparm);
					lparms = lparms + llisttoarrayparm + ",";
					ldellist.add("Do method deletelistrefs(" + llisttoarrayparm + ")");
				}
				else
				{
					// Not every path through this block assigns lisobject, lisarray and lobjflag,
					// so values from the previous parameter may carry into the next one.
					lisarray = mTypeTable.isArray(ljavatype);
					if (lisarray)
					{
						ljavatype = ljavatype.substring(0,ljavatype.indexOf("["));
					}

					lobjflag = mTypeTable.isObject(ljavatype);
					if (lobjflag == kJavaObjectTypes)
					{
						lisobject = mTypeTable.isForeignObject(ljavatype);
					}
					else
					{
						lisobject = false;
					}

					// Char and byte arrays are passed as plain values, not lists.
					if (lisarray)
					{
						if (ljavatype.equalsIgnoreCase("char") ||
								ljavatype.equalsIgnoreCase("byte"))
						{
							lisarray = false;
						}
					}

					if (lobjflag == kJavaObjectTypes)
					{//if object etc.
						if (!lisarray)
						{//if not an array
							if (!lisobject)
							{
								String llisttoarrayparm = "l" + parmName[i];
								String lline;
								// Non-foreign object scalars are wrapped in a temporary Java
								// object named l<param>. Date uses $createfromomnisdate, Calendar
								// and Time use generated helper methods, and other types use the
								// java.lang class of the same name.
								if (ljavatype.equals("Date"))
								{
									lline = "Calculate " + llisttoarrayparm + " as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\util\\Date//.$newref()";
								}
								else if (ljavatype.equals("Calendar"))
								{
									lline = "Do method getdatetimeobject (" + parmName[i] + ") Returns " + llisttoarrayparm;
									lAddDateMethods = true;
								}
								else if (ljavatype.equals("Time"))
								{
									lline = "Do method gettimeobject (" + parmName[i] + ") Returns " + llisttoarrayparm;
									lAddDateMethods = true;
								}
								else
								{
									lline = "Calculate " + llisttoarrayparm + " as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\" + ljavatype + "//.$newref()";
								}
								lsource.add(lline);
								if (!ljavatype.equals("Calendar") && !ljavatype.equals("Time"))
								{
									if (ljavatype.equals("Date"))
									{
										lline = "Do " + llisttoarrayparm + ".$createfromomnisdate(" + parmName[i] + ")";
									}
									else
									{
										lline = "Do " + llisttoarrayparm + ".$createobject(" + parmName[i] + ")";
									}
									lsource.add(lline);
								}

								// Each wrapper is deleted after the call; the cleanup lines follow
								// the call line in the body.
								ldellist.add("Do " + llisttoarrayparm + ".$deleteref()");
								lparms = lparms + llisttoarrayparm + ",";
							}
							else
							{
								lparms = lparms + parmName[i] + ",";
							}
						}
						else
						{
							lparms = lparms + parmName[i] + ",";
						}
					}
					else
					{
						lparms = lparms + parmName[i] + ",";
					}
				}
			}
			// Drops the trailing comma: "(a,lb," becomes "(a,lb)"; with no parameters "(" becomes
			// "()".
			if (lparms.lastIndexOf(",") != -1)
			{
				lparms = lparms.substring(0, lparms.lastIndexOf(","));
			}
			lparms = lparms + ")";
		}

		String lline;
		if (lparms != null)
		{
			lline = "Do mObj.$" + pMethodName + lparms;
		}
		else
		{
			lline = "Do mObj.$" + pMethodName + "()";
		}

		String ltmp;
		// Reanalyses the return type, and these lisarray, lisobject and lobjflag values are reused
		// below when the result is converted.
		if (lrettype.equalsIgnoreCase("void"))
		{
			;
			//Do nothing on a void.
		}
		else
		{
			//Now deal with conversion if reqd.
			ltmp = lrettype;
			lisarray = mTypeTable.isArray(ltmp);
			if (lisarray)
			{
				ltmp = ltmp.substring(0,ltmp.indexOf("["));
			}

			lobjflag = mTypeTable.isObject(ltmp);
			if (lobjflag == kJavaObjectTypes)
			{
				lisobject = mTypeTable.isForeignObject(ltmp);
			}
			else
			{
				lisobject = false;
			}

			if (lisarray)
			{
				if (ltmp.equalsIgnoreCase("char") ||
						ltmp.equalsIgnoreCase("byte"))
				{
					lisarray = false;
				}
			}

			// A non-foreign object scalar result is received into llresult and copied into lresult
			// after the call; every other result goes straight into lresult.
			if (lobjflag == kJavaObjectTypes)
			{
				if (!lisarray)
				{
					if (!lisobject)
					{
						lline = lline + " Returns llresult";
					}
					else
					{
						lline = lline + " Returns lresult";
					}
				}
				else
				{
					lline = lline + " Returns lresult";
				}
			}
			else
			{
				lline = lline + " Returns lresult";
			}

		}

		lsource.add(lline);

		// Cleanup lines are added after the call so the wrapper objects live for the call's
		// duration.
		if (!ldellist.isEmpty())
		{
			for (int i = 0; i < ldellist.size(); i++)
			{
				lsource.add(ldellist.get(i));
			}
		}

		mConsole.println("lrettype : " + lrettype);

		//check the return to see if we need to turn it into a list variable.
		if (!lrettype.equalsIgnoreCase("void"))
		{
			// An array of non-foreign objects is converted to a plain-value list and returned
			// directly, skipping the Quit method lresult below.
			String larraytolistname = getConversionMethodName(lrettype, false);
			if (mLastError != null)
			{
				return false;
			}
			if (larraytolistname != null)
			{
				String larraytolistparm = "llresultlist";
				lsource.add("Do method " + larraytolistname + "(lresult) Returns " + larraytolistparm);
				lsource.add("Quit method llresultlist");
			}
			else
			{
				// Calendar and Time results go through generated helper methods; other object
				// results copy their value with $getobjectvalue. The reference is deleted only
				// when valid.
				if (lobjflag == kJavaObjectTypes)
				{
					if (!lisarray)
					{
						if (!lisobject)
						{
							lsource.add("If llresult.$validref()");
							if (lrettype.equalsIgnoreCase("calendar"))
							{
								lline = "Do method getdatetimevar(llresult) Returns lresult";
							}
							else if (lrettype.equalsIgnoreCase("time"))
							{
								lline = "Do method gettimevar(llresult) Returns lresult";
							}
							else
							{
								lline = "Do llresult.$getobjectvalue(lresult)";
							}
							lsource.add(lline);
							lsource.add("Do llresult.$deleteref()");
							lsource.add("End If");
						}
					}
				}
				lsource.add("Quit method lresult");
			}
		}

		//Once all lines are added write the file out....
		if (!lsource.isEmpty())
		{
			boolean lgenvars = false;
			lresult = generateBodyFile(pFileName, lsource);

			// A Vars file is named in the service entry only when generateVarDefs would have
			// written lines into it, meaning there are parameters or a non-void return.
			if ((pParms != null) || !lrettype.equalsIgnoreCase("void"))
			{
				lgenvars = true;
			}
			generateServiceScriptEntry(pMethodName, lgenvars, true);

			// The date/time helper methods are registered once for the whole service, on the first
			// method that needs them.
			if (lAddDateMethods)
			{
				if (!mDateMethodsAdded)
				{
					mScript.add("Do $cinst.$createdatetimemethods(iClassRef)");
					mDateMethodsAdded = true;
				}
			}
		}

		return lresult;
	}

	/**
	 * The script method name gets a "$" prefix, for example ("foo", true, true) gives Do
	 * $cinst.$addservicemethod("$foo","fooVars.txt","fooBody.txt"); a false flag leaves an empty
	 * file name.
	 */
	public void generateServiceScriptEntry(String pMethodName, boolean pHasVars, boolean pHasBody)
	{
		String lline = "Do $cinst.$addservicemethod(\"$" + pMethodName + "\",";
		if (pHasVars)
		{
			lline = lline + "\"" + pMethodName + "Vars.txt\",";
		}
		else
		{
			lline = lline + "\"\",";
		}
		if (pHasBody)
		{
			lline = lline + "\"" + pMethodName + "Body.txt\")";
		}
		else
		{
			lline = lline + "\"\")";
		}

		mScript.add(lline);
	}



	/**
	 * Writes the files and service entry for $getlasterror, which returns the text of mObj's last
	 * exception.
	 */
	private void generateLastErrorFunc()
	{
		ArrayList<String> lscript = new ArrayList<String>();
		String lfilename;

		String lsep = System.getProperty("file.separator");

		//Create the Vars.txt file
		lfilename = mBuildFolder + lsep + "getlasterrorVars.txt";
		lscript.add("Do imethod.$lvardefs.$add(\"lerrtxt\",kCharacter,0,10000000,kFalse)");
		lscript.add("Do imethod.$lvardefs.$add(\"lobjref\",kObjectref,0,0,kFalse)");
		generateBodyFile(lfilename, lscript);

		//Create the Body.txt file
		lfilename = mBuildFolder + lsep + "getlasterrorBody.txt";
		lscript = new ArrayList<String>();
		lscript.add("Do mObj.$getlastexception() Returns lobjref");
		lscript.add("If lobjref.$validref()");
		lscript.add("Do lobjref.$getobjectvalue(lerrtxt)");
		lscript.add("Do lobjref.$deleteref()");
		lscript.add("End If");
		lscript.add("Quit method lerrtxt");
		generateBodyFile(lfilename, lscript);

		generateServiceScriptEntry("getlasterror",true,true);
	}

	/**
	 * Writes the files and service entry for $getsoapresponse, which returns mObj's SOAP response
	 * as text.
	 */
	private void generateSoapResponseFunc()
	{
		ArrayList<String> lscript = new ArrayList<String>();
		String lfilename;

		String lsep = System.getProperty("file.separator");

		//Create the Vars.txt file
		lfilename = mBuildFolder + lsep + "getsoapresponseVars.txt";
		lscript.add("Do imethod.$lvardefs.$add(\"lSoapResponse\",kCharacter,0,10000000,kFalse)");
		lscript.add("Do imethod.$lvardefs.$add(\"lobjref\",kObjectref,0,0,kFalse)");
		generateBodyFile(lfilename, lscript);

		//Create the Body.txt file
		lfilename = mBuildFolder + lsep + "getsoapresponseBody.txt";
		lscript = new ArrayList<String>();
		lscript.add("Do mObj.$getsoapresponse() Returns lobjref");
		lscript.add("If lobjref.$validref()");
		lscript.add("Do lobjref.$getobjectvalue(lSoapResponse)");
		lscript.add("Do lobjref.$deleteref()");
		lscript.add("End If");
		lscript.add("Quit method lSoapResponse");
		generateBodyFile(lfilename, lscript);

		generateServiceScriptEntry("getsoapresponse",true,true);
	}


	/**
	 * Top-level entry point that returns false as soon as any method's Vars or Body generation
	 * fails, leaving mLastError set by the failing step.
	 */
	public boolean generateOmnis()
	{
		String lfilename;


		String lsep = System.getProperty("file.separator");

		mLastError = null;

		// The construct entry is added first so it leads service.txt; its files are written by
		// each generateBody call.
		generateServiceScriptEntry("construct",true,true);
		methodline lmethod;
		for (int i = 0; i < mMethodList.size(); i++)
		{
			lmethod = (methodline) mMethodList.get(i);
			Vector lRetType = lmethod.getRetType();
			String lName = lmethod.getName();
			Vector lParms = lmethod.getParms();

			// Prints a console marker for a method named findpeople when thread logging is on; no
			// output file changes.
			if (lName.equalsIgnoreCase("findpeople") && codegen.smThreadLogging)
			{
				codegen.mConsole.println("breakpoint");
			}
			//generate the VarDef method
			lfilename = mBuildFolder + lsep + lName + "Vars.txt";
			if (!generateVarDefs(lfilename, lRetType, lParms))
			{
				return false;
			}

			lfilename = mBuildFolder + lsep + lName + "Body.txt";
			if (!generateBody(lfilename, lName, lRetType, lParms))
			{
				return false;
			}
		}

		// service.txt is written last, after getlasterror and getsoapresponse have added their
		// entries to mScript.
		lfilename = mBuildFolder + lsep + "service.txt";

		//Generate the $getlasterror
		generateLastErrorFunc();

		//Generate the $getsoapresponse
		generateSoapResponseFunc();

		return generateBodyFile(lfilename, mScript);
	}

	/**
	 * Holds the message from the most recent failure. It is null after a successful step that
	 * cleared it; some methods, such as generateServiceScriptEntry, never set or clear it.
	 */
	public String getLastError()
	{
		return mLastError;
	}
}
