/*
 * Rebuilds Java objects from an Omnis binary stream in which each item is a one-byte type code, a
 * four-byte little-endian length and the payload. InitInputObject creates the target with its
 * public no-argument constructor, then reads one item per setter and passes each to
 * initObjectFromBinary. That method recurses into InitInputObject for rows and list elements and
 * hands scalars to initSimpleFromBinary. Values that don't exactly match a setter's parameter type
 * are converted where a conversion is known (Date to Calendar, Double to BigDecimal, Number to
 * UnsignedInt, single-setter holders, enums, Token holders) or rejected. The only shared state is
 * the stream position and the object being built.
 */
package net.alrato.webcore.webservices;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.activation.DataHandler;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axis2.databinding.types.Time;
import org.apache.axis2.databinding.types.Token;
import org.apache.axis2.databinding.types.UnsignedInt;

public class Deserialiser
{		
	/**************************/
	/*** Input Data Methods ***/
	/**************************/

	// Omnis binary return datatypes
	static final int fftDateTime        =  1;
	static final int fftTime           =  2;
	static final int fftNull           = 20;
	static final int fftCharacter      = 21;
	static final int fftBoolean        = 22;
	static final int fftDate           = 23;
	static final int fftNumber         = 25;
	static final int fftInteger        = 26;
	static final int fftBinary         = 28;
	static final int fftList           = 29;
	static final int fftRow            = 36;
	static final int fftLong           = 64;
	
	/**
	 * Returns null when no setter was called and no single String was read, so a row whose items
	 * were all empty, skipped or rejected gives null rather than an empty object.
	 * pCheckBuiltinClass turns on the trailing check that reads a whole character item as a
	 * String.
	 */
	public static Object InitInputObject(Class pClassToInit, OmnisToJavaInputStream omnisStream, boolean pCheckBuiltinClass) throws Exception
	{
		if (callservice.enableLogging) callservice.log("InitInputObject: " + pClassToInit);
		
		Object		curObject;
		Object      inputObject			= null;
		boolean		bUpdated			= false;
		int			curType;
		int			typeLen;
		// With DONT_SEND_EMPTY_PARAMS set, zero-length items are skipped; otherwise only a
		// negative length is skipped.
		int			minLen				= callservice.DONT_SEND_EMPTY_PARAMS ? 1 : 0;
		
		try
		{
			inputObject = pClassToInit.getConstructor().newInstance();
		}
		catch (Exception e)
		{
			// could not instantiate - try to instantiate as an enum
		    curType = omnisStream.readByteAsInt();
		    if (curType == fftCharacter)
		    {
		        typeLen		= omnisStream.readInt();
		        byte[] typeData     = new byte[typeLen];
		        omnisStream.read(typeData, 0, typeLen); // Read the data
		        String enumKey = new String(typeData);
		        // A name that matches no declared field throws NoSuchFieldException out of this
		        // method.
		        inputObject = pClassToInit.getDeclaredField(enumKey).get(null);
		    }
		    if (inputObject != null)
		    	return inputObject;
			throw new Exception ("Unable to instantiate " + pClassToInit.getName() + " - could not find supported constructor and unable to instantiate as enum.");
		}

		// Each setter consumes exactly one item, so items must appear in the stream in the same
		// order that getMethods returns the setters.
		Method[] objectSetterMethods = callservice.getMethods(pClassToInit, "set", false);
		
		for (Method curSetterMethod : objectSetterMethods)
		{
			Class setterClass = curSetterMethod.getParameterTypes()[0];
			// Read the type and the length of the data
			curType = omnisStream.readByteAsInt();
			typeLen			= omnisStream.readInt();
			// Only the five header bytes are consumed here; with minLen at most 1, a skipped item
			// has no payload to read.
			if (typeLen < minLen)
			{ 
				// skip items shorter than the minimum length
				continue;
			}					
			byte[] typeData     = new byte[typeLen];
			omnisStream.read(typeData, 0, typeLen); // Read the data
		    // An empty payload yields null for every setter type except String, so that setter is
		    // not called; an empty String item still goes through initObjectFromBinary, where a
		    // character item becomes an empty string.
		    if ((typeLen <= 0) && (!setterClass.getName().equals("java.lang.String")))
		        // Handle the case when an empty item is binary data
		        curObject = null;
		    else
		    	curObject	= initObjectFromBinary(new OmnisToJavaInputStream(typeData), curType, setterClass);
			// A null result (empty item or unhandled type code) leaves the setter uncalled and
			// does not count as an update.
			if (curObject != null)
			{
				// Don't update if set method is not of the same class type as the returned data
				if (checkTypes(curObject, setterClass))
				{
					try {
						curSetterMethod.invoke(inputObject, curObject);
						if (callservice.enableLogging) callservice.log("    Set: " + curSetterMethod + ": " + curObject);
						bUpdated	= true;
				    } catch (InvocationTargetException e) {
				    	Throwable t = e.getTargetException();
				    	if ((t instanceof RuntimeException) && (typeLen > 0))
				    		// The setter rejected non-empty data, rethrow
				    		throw e;
				    } 
					continue;
				}
				else if (setterClass.getCanonicalName().equals("java.util.Calendar") && (curObject instanceof Date))
				{
					GregorianCalendar curCal = new GregorianCalendar();
					curCal.setTime((Date) curObject);
					curSetterMethod.invoke(inputObject, curCal);
					if (callservice.enableLogging) callservice.log("    Set: " + curSetterMethod + ": " + curCal);
					bUpdated	= true;
					continue;
				}
				else if (setterClass.getCanonicalName().equals("java.math.BigDecimal"))
				{
					if (curObject instanceof Double)
					{
						// DECIMAL64 keeps 16 significant digits, so 0.1 becomes 0.1000000000000000
						// rather than its full binary expansion. A non-Double value for a
						// BigDecimal setter matches no branch and is dropped.
						BigDecimal bd = new BigDecimal((Double) curObject, MathContext.DECIMAL64);
						curSetterMethod.invoke(inputObject, bd);
						if (callservice.enableLogging) callservice.log("    Set: " + curSetterMethod + ": " + bd);
						bUpdated = true;
						continue;
					}
				}
				else if (setterClass.getCanonicalName().equals("org.apache.axis2.databinding.types.UnsignedInt"))
				{
					// The value must be a Number or the cast throws ClassCastException; a Long
					// from an fftLong item keeps values above Integer.MAX_VALUE.
					curSetterMethod.invoke(inputObject, new UnsignedInt(((Number) curObject).longValue()));
					bUpdated = true;
					continue;
				}
				else if (!bUpdated)
				{
					// If there's only one setter on the setter class, it might be a wrapper object
					bUpdated = checkWrapper(inputObject, curSetterMethod, curObject);
					if (!bUpdated)
					    throw new Exception("Type mismatch when processing input for " + curSetterMethod.getName() + ", expected '" + setterClass.getName()  + "' got '" +  curObject.getClass().getName() +  "'");
				    else
				    	continue;
				}				
			}
		}
		// If we can't find setters then it could be a single String item
		omnisStream.mark(2);
		curType	= omnisStream.readByteAsInt();
		// A class with no setters, such as String, can arrive as one character item; more than
		// four bytes after the type byte means a length plus at least one byte of text. When the
		// condition fails, reset returns the type byte to the stream for the caller.
		if ((objectSetterMethods.length == 0) && (pCheckBuiltinClass) && (omnisStream.available() > 4) && (curType == fftCharacter))
		{
			if(pClassToInit.getName().equals("java.lang.String"))
			{
				int len = omnisStream.readInt();
				// A zero length leaves bUpdated false, so the method returns null.
				if (len > 0)
				{
					byte[] bytes = new byte[len];
					omnisStream.read(bytes, 0, len); // Read the data
					inputObject = new String(bytes);
					bUpdated	= true;
				}
			}
		}
		else
			omnisStream.reset();

		if (bUpdated)
			return inputObject;
		else
			return null;
	}

	/**
	 * Handles a setter whose parameter is a holder class with exactly one setter taking a
	 * primitive or String: a new holder is built, filled with the raw value, then passed to the
	 * outer setter. Only int holders given an Integer and String holders given a String are
	 * filled; every other case, including any exception, returns false so the caller raises its
	 * type-mismatch error.
	 */
	private static boolean checkWrapper(Object inputObject, Method setterMethod, Object curObject) 
	{
		boolean bUpdated = false;
		Class setterParam = setterMethod.getParameterTypes()[0];
		Method paramMethods[] = callservice.getMethods(setterParam, "set", false);
		if (paramMethods.length == 1)
		{
			Method wrapperMethod = paramMethods[0];
			Class wrapperParam = wrapperMethod.getParameterTypes()[0];
			if (wrapperParam.isPrimitive() || wrapperParam.getName().equals("java.lang.String"))
			{
				Object setterObj;
				try 
				{
					// Class.newInstance needs an accessible no-argument constructor; any failure
					// is caught below and reported as false.
					setterObj = setterParam.newInstance();
					if ((wrapperParam.equals(int.class) && (curObject instanceof Integer)) || (wrapperParam.equals(String.class) && (curObject instanceof String)))
					{
						wrapperMethod.invoke(setterObj, curObject);
						setterMethod.invoke(inputObject, setterObj);
						if (callservice.enableLogging) callservice.log("    Set: " + setterMethod + ": " + setterObj);
						bUpdated = true;
					}			
				} 
				catch (Throwable e) 
				{
					bUpdated = false;
				}
			}
		}

		return bUpdated;
	}
	
	/**
	 * Compares the value's exact runtime class; for primitive parameters the boxed class is used,
	 * e.g. an Integer matches int but a Long does not. Primitives other than int, double, boolean,
	 * long and float throw instead of returning false.
	 */
	private static boolean checkTypes(Object pObject, Class pClass) throws Exception
	{
	    if (pClass.isPrimitive())
	    {
    		if (pClass.equals(int.class))
    			return pObject instanceof Integer;	
    		if (pClass.equals(double.class))
    			return pObject instanceof Double;
    		if (pClass.equals(boolean.class))
    			return pObject instanceof Boolean;	
    		if (pClass.equals(long.class))
    			return pObject instanceof Long;	
    		if (pClass.equals(float.class))
    			return pObject instanceof Float;
	    	// New primitive type?
	        throw new Exception("Type " + pClass.getName() + " not supported");
	    }
	    return pObject.getClass().equals(pClass);
	}
	

	/**
	 * Dispatches on the item's type code: lists become arrays (optionally passed into a
	 * single-setter holder or mapped to an enum), rows become objects through InitInputObject, and
	 * the rest go to initSimpleFromBinary. The stream holds only this item's payload.
	 */
	private static Object initObjectFromBinary(OmnisToJavaInputStream omnisStream, int pDataType, Class pClassToInit) throws Exception
	{
		Object rtnObject		= null;
		switch (pDataType)
		{
		case fftList:
		{
			// An empty list yields null, which the caller treats as a field to leave unset.
			if (omnisStream.available() == 0)
			   break;
			omnisStream.mark(1);
			int oType = omnisStream.readByteAsInt();
			omnisStream.reset();
			switch (oType)
			{
			default:
			{
				//pClassToInit is the array class, or a class with a single array setter
				ArrayList<Object> curArray = new ArrayList<Object>();
				// getComponentType is null when the target is not an array; the class must then
				// have exactly one setter taking an array, and the built array is set on a new
				// instance of it.
				Class arrayElementClass = pClassToInit.getComponentType(); 
			    Method setter = null;
			    boolean noSetter = false;
			    boolean primitiveArray = false;
			    if (arrayElementClass == null)
			    {
	                Method[] objectSetterMethods = callservice.getMethods(pClassToInit, "set", false);
	                if (objectSetterMethods.length > 1)
                    {
                        if (callservice.enableLogging) callservice.log("    More than one setter: " + pClassToInit);
                        throw new Exception("Type " + pClassToInit + "has more than one setter. Arrays of complex types are not supported.");
                    }
	                else 
	                {
	                    if (objectSetterMethods.length == 0) 
                        {
	                        // no setter on the object's class? Hmm, is this enum class?
	                        if (callservice.enableLogging) callservice.log("    No setter: " + pClassToInit);
	                        // With no setter the target is treated as enum-like, and the list must
	                        // hold exactly one character element.
	                        noSetter = true;
                        }
	                    else
	                    {
	                        setter = objectSetterMethods[0];
	                        Class[] paramTypes = setter.getParameterTypes();
	                        if (paramTypes.length != 1)
	                            throw new Exception("Type " + pClassToInit + "setter does not have a single parameter");
	                        arrayElementClass = paramTypes[0].getComponentType(); 
	                        if (arrayElementClass == null)
	                            throw new Exception("Type " + pClassToInit + "setter does not have an array parameter");
	                    }
                    }
			    }
				while (omnisStream.available() > 0)
				{
					// Extract field type
					omnisStream.mark(5);					
					oType	= omnisStream.readByteAsInt();
					// Extract field len
					int elemLen = omnisStream.readInt();
					// if not a row, push back
					if (oType != fftRow)
					{
						omnisStream.reset();
						// Adding the five header bytes keeps the header inside the element stream,
						// e.g. a character element of length 3 gives an 8-byte stream that
						// InitInputObject reads as one item; a row keeps only its payload so its
						// fields feed the setters.
						elemLen += 5;
					}
					byte[] elemData = new byte[elemLen];
					omnisStream.read(elemData, 0, elemLen); // Read the data
					OmnisToJavaInputStream elemStream = new OmnisToJavaInputStream(elemData);
					if (noSetter)
					{   // enum class
					    // Any bytes left after the first element mean more than one enum value,
					    // which is rejected.
					    if (omnisStream.available() > 0)
					        throw new Exception("Type " + pClassToInit + "has no setter");
					    oType = elemStream.readByteAsInt();
					    elemLen = elemStream.readInt();
					    if (oType != fftCharacter)
					        throw new Exception("Type " + pClassToInit + " has incorrect enum data");
					    // readAll takes the rest of the element after its header, so elemLen is
					    // not used here.
					    String value = new String(elemStream.readAll(), "UTF-8");
					    rtnObject = initEnum(pClassToInit, value);
					    return rtnObject;
					}
					// An int component type requires every element to be an fftInteger item; the
					// boxed values are copied into an int[] below.
					if (arrayElementClass.toString().equals("int"))
					{
					    oType = elemStream.readByteAsInt();
		                elemLen = elemStream.readInt();
		                if (oType != fftInteger)
		                    throw new Exception("Type " + pClassToInit + " has incorrect enum data");
					    curArray.add(elemStream.readInt());
					    primitiveArray = true;
					    continue;
					}
					else if (primitiveArray)
					    throw new Exception("Type " + pClassToInit + " has mixed types");
					// Other elements are built recursively; the single-String check is enabled
					// only when the list feeds a holder setter.
					curArray.add(InitInputObject(arrayElementClass, elemStream, (setter != null)));
				}
				// Convert to known type
				curArray.trimToSize();
				// Create an array
				rtnObject = Array.newInstance(arrayElementClass, curArray.size());
				if (!primitiveArray)
				    rtnObject = curArray.toArray((Object[]) rtnObject);
				else
				{
				    int[] intArray = new int[curArray.size()];
				    for (int i = 0; i < curArray.size(); ++i)
				        intArray[i] = (Integer) curArray.get(i);
				    rtnObject = intArray;
				}
				// The holder needs an accessible no-argument constructor and receives the array
				// through its single setter.
				if (setter != null)
				{
				    Object actualRtnObject = pClassToInit.newInstance();
				    setter.invoke(actualRtnObject, rtnObject);
				    rtnObject = actualRtnObject;
				}
				// If the data is of type Double, convert to double[]
				omnisStream.mark(2);
				// A following fftNumber byte converts a String[] result to double[]; otherwise
				// reset pushes the peeked byte back.
				if (omnisStream.readByteAsInt() == fftNumber)
				{
					rtnObject = stringToDoubleArray((String[])rtnObject);
					break;
				}
				else
					omnisStream.reset();
			}	
			}; // end switch
		}
		break;
		case fftRow :
		{
			// The row payload is read field by field into the target's setters, with the
			// single-String check disabled.
			rtnObject	= InitInputObject(pClassToInit, omnisStream, false);
			break;
		}
		default:
		{
			// Simple types
			rtnObject 	= initSimpleFromBinary(omnisStream, pDataType, pClassToInit);
		}
 		}
		return rtnObject;
	}

	/**
	 * Converts one scalar payload. Type codes not handled here, such as fftNull, return null,
	 * which callers treat as leaving the field unset.
	 */
	private static Object initSimpleFromBinary(OmnisToJavaInputStream omnisStream, int pDataType, Class pClassToInit) throws Exception
	{
		Object rtnObject		= null;
		switch (pDataType)
		{
		case fftBinary:
		{
	    	// The whole payload becomes an attachment DataHandler.
	    	ByteArrayDataSource binStream = new ByteArrayDataSource(omnisStream.readAll());				
			rtnObject = new DataHandler(binStream);
			break;
		}
		case fftInteger:
			// An empty payload means zero; otherwise the first four bytes are read little-endian.
			if (omnisStream.available() == 0)
				rtnObject	= new Integer(0);
			else
				rtnObject	= omnisStream.readInt();
			break;
		case fftLong:
			if (omnisStream.available() == 0)
				rtnObject	= new Long(0);
			else
				rtnObject	= omnisStream.readLong();
			break;
		// fftDate gives a java.util.Date taken from the decoded Calendar; fftTime wraps the
		// Calendar in the Axis2 Time type.
		case fftDate:
			rtnObject = binaryToCalendar(omnisStream.readAll()).getTime();
			break;			
		case fftDateTime:
			// Date objects do not include the time portion
			rtnObject = binaryToCalendar(omnisStream.readAll());
			break;
		case fftTime:
			rtnObject = new Time(binaryToCalendar(omnisStream.readAll()));
			break; 
		case fftBoolean :
			// Empty means false; otherwise only a first byte equal to 2 is true, so 0 and 1 both
			// give false.
			if (omnisStream.available() == 0)
				rtnObject	= false;
			else
				rtnObject = omnisStream.readByteAsInt() == 2;
			break;
		case fftNumber:
		{
			// Numbers arrive as UTF-8 decimal text, e.g. "12.5" becomes 12.5; text that Double
			// cannot parse throws NumberFormatException.
			String doubVal	= new String(omnisStream.readAll(), "UTF-8");
			rtnObject		= new Double(doubVal);
			break;
		}
		case fftCharacter:
		{
			rtnObject		= new String(omnisStream.readAll(), "UTF-8");
			// The text is shaped to the target: Token wraps it, long and float parse it, a class
			// with no setters and no public constructors goes through initEnum, and anything else
			// may be wrapped by checkForToken or stays a String.
			if (pClassToInit.equals(Token.class))
			{
				rtnObject = new Token((String)rtnObject);
			}
			else if (pClassToInit.equals(long.class))
				rtnObject = Long.valueOf((String) rtnObject);
			else if (pClassToInit.equals(float.class))
				rtnObject = Float.valueOf((String) rtnObject);
			else if (!pClassToInit.equals(String.class) && IsEnum(pClassToInit))
	            rtnObject = initEnum(pClassToInit, (String)rtnObject);
			else
			    rtnObject = checkForToken(pClassToInit, rtnObject);
			break;
		}	
		default:
			// unknown type
		}
		return rtnObject;
	}

	public Object[] binarayToObjectArray()
	{
		return null;		
	}	

	/**
	 * Each string is parsed with Double; a non-numeric entry throws NumberFormatException.
	 */
	private static double[] stringToDoubleArray(String[] pStringArray)
	{
		double[] doubArray = new double[pStringArray.length];
		int index = 0;
		for (String curDoub : pStringArray)
			doubArray[index++] = new Double(curDoub);

		return doubArray;
	}

	/**
	 * Expects at least nine bytes; byte 8 is a bit mask choosing which groups to set (1 date, 2
	 * hour and minute, 4 seconds, 8 hundredths). The year is byte 0 (low) and byte 1 (high); bytes
	 * 2 to 6 each hold one field; byte 7 counts hundredths, e.g. 25 becomes 250 ms.
	 */
	private static Calendar binaryToCalendar(byte[] pByteArray)
	{
		Calendar lDate = Calendar.getInstance();
		// Clearing first keeps fields whose bit is off at their cleared defaults rather than the
		// current time, e.g. a mask of 1 gives midnight on the decoded day.
		lDate.clear();
		
		if ((pByteArray[8] & 1) == 1) 
		{
			// Date
			lDate.set(Calendar.YEAR, 0xff & pByteArray[0] | (0xff & pByteArray[1]) << 8);
			lDate.set(Calendar.MONTH, (0xff & pByteArray[2]));
			lDate.set(Calendar.DAY_OF_MONTH, (0xff & pByteArray[3]));
		}
		if ((pByteArray[8] & 2) == 2) 
		{						
			// Time
			lDate.set(Calendar.HOUR, (0xff & pByteArray[4]));
			lDate.set(Calendar.MINUTE, (0xff & pByteArray[5]));
		}
		if ((pByteArray[8] & 4) == 4) 
		{
			// Seconds
			lDate.set(Calendar.SECOND, (0xff & pByteArray[6]));
		}
		if ((pByteArray[8] & 8) == 8) 
		{
			// Millisecs
			lDate.set(Calendar.MILLISECOND, (0xff & pByteArray[7]) * 10);
		}
		return lDate;
	}
	
	/**
	 * Finds a nested class whose name ends in "Factory" and calls its static fromValue, first with
	 * a String parameter and, when that method is missing, with an Axis2 Token. An
	 * IllegalArgumentException from fromValue is rethrown naming the value and class; other
	 * failures move on to the next nested class. An empty value returns null without searching.
	 */
	private static Object initEnum(Class pEnumClass, String pEnumVal) throws IllegalArgumentException, NoSuchMethodException 
	{
	    Class[] enumSubClasses = pEnumClass.getDeclaredClasses();
	    Object enumVal = null;
	    if (pEnumVal.length() > 0)
	    {
	        try {
	            for (int i = 0; i <= enumSubClasses.length; i++) {
	                if (enumSubClasses[i].getName().endsWith("Factory"))
	                {
	                    try
	                    {
	                        Class[] paramTypes = {String.class};
	                        Class<?> factoryClass = enumSubClasses[i];
	                        Method enumInit = factoryClass.getMethod("fromValue", paramTypes);
	                        Object enumPars[] = {pEnumVal};
	                        enumVal = enumInit.invoke(null, enumPars);
	                        return enumVal;
	                    } catch (NoSuchMethodException e) {
	                        Class[] paramTypes = {Token.class};
	                        Class<?> factoryClass = enumSubClasses[i];
	                        try 
	                        {
	                            Method enumInit = factoryClass.getMethod("fromValue", paramTypes);
	                            Token token = new Token (pEnumVal);
	                            Object enumPars[] = {token};
	                            enumVal = enumInit.invoke(null, enumPars);
	                            return enumVal;
	                        } catch (Exception ex)
	                        {
	                            if (ex.getCause() instanceof IllegalArgumentException)
	                                throw new IllegalArgumentException("String: " + pEnumVal + " not a valid completion of " + pEnumClass.getName());
	                        }
	                    } catch (Exception e) {
	                        if (e.getCause() instanceof IllegalArgumentException)
	                            throw new IllegalArgumentException("String: " + pEnumVal + " not a valid completion of " + pEnumClass.getName());
	                    }
	                }
	            }
	        } catch (ArrayIndexOutOfBoundsException e)
	        {
	            // Reached when the index passes the last nested class, meaning no Factory class
	            // returned a value.
	            throw new NoSuchMethodException("Unable to find Factory class for " + pEnumClass.getName());
	        }
	    }
	    return enumVal;
	}

	/**
	 * For each setter whose name ends with the class's simple name and takes a Token, tries to
	 * return a new instance holding the value as a Token; if none qualifies or construction or
	 * invocation fails, the original value is returned unchanged.
	 */
	private static Object checkForToken(Class classToInit, Object value) 
	{
		String simpleName = classToInit.getSimpleName();
		Method[] methods = callservice.getMethods(classToInit, "set", false);
		for (Method method:methods)
		{
			String methodName = method.getName();
			if (methodName.endsWith(simpleName))
			{
				Class paramClass = method.getParameterTypes()[0];
				if (paramClass.getCanonicalName().equals("org.apache.axis2.databinding.types.Token"))
				{
					try
					{
						Token token = new Token (value.toString());
						Object tokenObject = classToInit.newInstance();
						method.invoke(tokenObject, token);
						return tokenObject;
					} catch (Throwable t) {
						//if something breaks here just ignore; so the value will be returned
					}
				}
			}
		}
		return value;
	}

	/**
	 * A class with neither setters nor public constructors can't be built field by field, so
	 * callers resolve it through initEnum.
	 */
	public static boolean IsEnum(Class pClass) 
	{
		Method [] methods = callservice.getMethods(pClass, "set", false);
		Constructor [] constructors = pClass.getConstructors();
		return (0 == methods.length && 0 == constructors.length);
	}
}
