package net.alrato.webcore.webservices;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import javax.activation.DataHandler;

import org.apache.axis2.databinding.types.Time;
import org.apache.axis2.databinding.types.Token;
import org.apache.axis2.databinding.types.UnsignedInt;

/**
 * Serialises an object's getter values into typed, length-prefixed byte items and decodes such
 * bytes back into plain Java values; multi-byte numbers are little-endian throughout.
 */
public class serialise {
  /**
   * Map between Java fully qualified type names and the data type they are serialised as.
   */
  public TreeMap<String, DataTypes> mTypeMappings = new TreeMap<String, DataTypes>();

  private String  mStubClassName;
  private String  mLastError;

  /**
   * Enum to list the data types the class will serialise.
   * Anything not in the list will be assumed to be a class, and therefore, a group
   * of data elements.
   */
  public enum DataTypes {
    typeBoolean, typeByte, typeCharacter, typeDouble, typeInteger, typeDate, typeTime, typeDateTime, typeComplex, typeArray, typeLong
  };

  public serialise() {
    // Initialise the type mappings.
    try {
      /** Define mappings between java class types and what they map to. */
      this.mTypeMappings.put("java.lang.Boolean", DataTypes.typeBoolean);
      this.mTypeMappings.put("java.lang.Byte", DataTypes.typeByte);
      this.mTypeMappings.put("javax.activation.DataHandler", DataTypes.typeByte);
      this.mTypeMappings.put("java.lang.Character", DataTypes.typeCharacter);
      this.mTypeMappings.put("java.lang.Double", DataTypes.typeDouble);
      this.mTypeMappings.put("java.lang.Integer", DataTypes.typeInteger);
      this.mTypeMappings.put("java.lang.String", DataTypes.typeCharacter);
      this.mTypeMappings.put("java.util.Date", DataTypes.typeDate);
      this.mTypeMappings.put("java.util.GregorianCalendar", DataTypes.typeDateTime);
      this.mTypeMappings.put("org.apache.axis2.databinding.types.Time", DataTypes.typeTime);
      this.mTypeMappings.put("java.lang.Long", DataTypes.typeLong);

      this.mTypeMappings.put("org.apache.axis2.databinding.types.Token", DataTypes.typeCharacter);

      /* BigDecimal values are serialised as doubles */
      this.mTypeMappings.put("java.math.BigDecimal", DataTypes.typeDouble);

      /* Map UnsignedInt to a type that can represent 4 bytes unsigned */
      this.mTypeMappings.put("org.apache.axis2.databinding.types.UnsignedInt", DataTypes.typeLong);
    }
    catch (Exception E) {
      // Any exception here is kept in mLastError rather than thrown, leaving the map partly
      // filled.
      this.mLastError = E.toString();
    }
  }

  public serialise(String pClassName) {
    // Chain first so the type mappings are filled before the stub name is stored.
    this();
    mStubClassName = pClassName;
  }

//----------------------------------------------------------------------------
//  Serialisation consts
//----------------------------------------------------------------------------
  private static int blockSize = 1024;

  private static final byte fftBoolean   = 0;
  private static final byte fftByte      = 1;
  private static final byte fftCharacter = 2;
  private static final byte fftDouble    = 3;
  private static final byte fftInteger   = 4;
  private static final byte fftString    = 5;
  private static final byte fftDate      = 6;
  private static final byte fftCalendar  = 7;
  private static final byte fftTime      = 8;
  private static final byte fftComplex   = 9;
  private static final byte fftArray     = 10;

//=====================================================================================================
// Private Static Methods
//=====================================================================================================
  /**
   * Expand an Integer value into a 4-byte array, least significant byte first.
   * @param pInt The Integer value to convert to a byte array
   * @return byte[4] 4-byte representation of passed integer.
   */
  private static byte[] toByteArray(Integer pInt) {
    return (new byte[] {(byte) (pInt.intValue() & 0xff), (byte) ((pInt.intValue() >> 8) & 0xff),
                        (byte) ((pInt.intValue() >> 16) & 0xff), (byte) ((pInt.intValue() >> 24) & 0xff)});
  }

//-----------------------------------------------------------------------------------------------------
   /**
    * Expand a Double value into an 8-byte array for write to a byte buffer.
    * @param pDouble The Double value to convert to a byte array
    * @return byte[8]    8-byte representation of passed double.
    */
   private static byte[] toByteArray(Double pDouble) {
     Long lLong = Double.doubleToRawLongBits(pDouble.doubleValue());

     return (new byte[]{(byte) (lLong & 0xff), (byte) ((lLong >> 8) & 0xff), (byte) ((lLong >> 16) & 0xff),
                        (byte) ((lLong >> 24) & 0xff), (byte) ((lLong >> 32) & 0xff),
                        (byte) ((lLong >> 40) & 0xff), (byte) ((lLong >> 48) & 0xff),
                        (byte) ((lLong >> 56) & 0xff)});
   }

//-----------------------------------------------------------------------------------------------------

  /**
   * Expand a Date into a 9-byte array.
   * @param pDate A Date value to be converted into a 9-byte Byte array
   * @return byte[9] A representation of a Date as a byte array
   */
  private static byte[] toByteArray(Calendar pDate) {
    byte[] pReturn = new byte[9];

    // The year takes two bytes, low byte first; years above 65535 lose their upper bits.
    pReturn[0] = (byte) (pDate.get(Calendar.YEAR) & 0xff);
    pReturn[1] = (byte) ((pDate.get(Calendar.YEAR) >> 8) & 0xff);
    pReturn[2] = (byte) (pDate.get(Calendar.MONTH) & 0xff);
    pReturn[3] = (byte) (pDate.get(Calendar.DATE) & 0xff);
    pReturn[4] = (byte) (pDate.get(Calendar.HOUR) & 0xff);
    // HOUR runs 0 to 11, so PM adds 12 to store a 0 to 23 hour; 3 PM is stored as 15 and noon,
    // HOUR 0, as 12.
    if (pDate.get(Calendar.AM_PM) == Calendar.PM) {
      pReturn[4] += 12;
    }

    pReturn[5] = (byte) (pDate.get(Calendar.MINUTE) & 0xff);
    pReturn[6] = (byte) (pDate.get(Calendar.SECOND) & 0xff);
    // Only hundredths of a second fit in the byte: 987 ms is stored as 98 and read back as 980.
    pReturn[7] = (byte) ((pDate.get(Calendar.MILLISECOND) / 10) & 0xff);

    // Flag field length
    if (pDate.isSet(Calendar.YEAR) & pDate.isSet(Calendar.MONTH) & pDate.isSet(Calendar.DATE)) {
      pReturn[8] = 1;
    }

    if (pDate.isSet(Calendar.HOUR) & pDate.isSet(Calendar.MINUTE)) {
      pReturn[8] = (byte) (pReturn[8] | 2);
    }

    if (pDate.isSet(Calendar.SECOND)) {
      pReturn[8] = (byte) (pReturn[8] | 4);
    }

    if (pDate.isSet(Calendar.MILLISECOND)) {
      pReturn[8] = (byte) (pReturn[8] | 8);
    }

    return (pReturn);
  }

//-----------------------------------------------------------------------------------------------------
   /**
    * Expand a byte array of 8-bytes into a Long value
    * @param pByteArray A 8-byte representation of a long.
    * @return Long      Long value taken from bytes 0 to 7 of passed byte array.
    */
   private static Long byteArrayToLong(byte[] pByteArray) {
     long value = 0;

     // Walk from index 7 down to 0, shifting left each time, to rebuild the little-endian value;
     // bytes {2,1,0,0,0,0,0,0} give 258.
     for (int x = 7; x >= 0; x--) {
       value <<= 8;
       // Masking with 0xFF stops a negative byte from sign-extending over the higher bits.
       value |= pByteArray[x] & 0xFF;
     }

     return new Long(value);
   }

//-----------------------------------------------------------------------------------------------------
  /**
   * Expand a byte array of 4-bytes into an Integer value
   * @param pByteArray A 4-byte representation of an integer.
   * @return Integer   Integer value taken from bytes 0 to 3 of passed byte array.
   */
  private static Integer byteArrayToInteger(byte[] pByteArray) {
    // Each byte is masked before shifting so 0xFF adds 255 rather than -1; {0xFF,0,0,0} gives 255.
    return (new Integer(0xff & pByteArray[0] | (0xff & pByteArray[1]) << 8 | (0xff & pByteArray[2]) << 16 |
                        (0xff & pByteArray[3]) << 24));
  }

//-----------------------------------------------------------------------------------------------------
  /**
   * Expand a byte array of 8-bytes into a Double value
   * @param pByteArray A 8-byte representation of a double.
   * @return Double    Double value taken from bytes 0 to 7 of passed byte array.
   */
  private static Double byteArrayToDouble(byte[] pByteArray) {
    // Each byte is widened to long before shifting; an int shifted by 32 or more uses only the low
    // five bits of the count and wraps.
    return (Double.longBitsToDouble(
        (long) (pByteArray[0] & 0xff) | (long) (pByteArray[1] & 0xff) << 8 |
        (long) (pByteArray[2] & 0xff) << 16 | (long) (pByteArray[3] & 0xff) << 24 |
        (long) (pByteArray[4] & 0xff) << 32 | (long) (pByteArray[5] & 0xff) << 40 |
        (long) (pByteArray[6] & 0xff) << 48 | (long) (pByteArray[7] & 0xff) << 56));
  }

//-----------------------------------------------------------------------------------------------------
  /**
   * Expand a byte array of 9 bytes into a Date value.  This is consistent with the format returned
   * from toByteArray(Calendar).
   * @param pByteArray The 9-byte array to convert into a Java Calendar.
   * @return Calendar the date returned from characters 0 to 8 of passed byte array.
   */
  private static Calendar  byteArrayToDate(byte[] pByteArray) {
    Calendar  lDate = Calendar.getInstance();

    // Clear the current time set by getInstance so groups whose flag bit is unset stay unset
    // instead of carrying the current values.
    lDate.clear();

    if ((pByteArray[8] & 1) == 1) {
      lDate.set(Calendar.YEAR, 0xff & pByteArray[0] | (0xff & pByteArray[1]) << 8);
      // Month is base 0!!!!
      lDate.set(Calendar.MONTH, 0xff & pByteArray[2]);
      lDate.set(Calendar.DATE, 0xff & pByteArray[3]);
    }

    if ((pByteArray[8] & 2) == 2) {
      lDate.set(Calendar.HOUR, 0xff & pByteArray[4]);
      lDate.set(Calendar.MINUTE, 0xff & pByteArray[5]);
    }

    if ((pByteArray[8] & 4) == 4) {
      lDate.set(Calendar.SECOND, 0xff & pByteArray[6]);
    }

    if ((pByteArray[8] & 8) == 8) {
      lDate.set(Calendar.MILLISECOND, (0xff & pByteArray[7]) * 10);
    }

    return (lDate);
  }

//=====================================================================================================
//  Serialise methods
//=====================================================================================================
  /**
   * Serialise an Object using the fields that have getters defined.  Datatypes must be those in mTypeMappings.
   * If the serialise encounters a Busines Object field, the object is serialised and added to the main byte buffer.
   * Note that the deserialise method does NOT know about internal objects and will deserialise as an unknown
   * object outside the original object and therefore lose context.
   * @param pAxisRtnObject The object to serialise.
   * @param pStubName The class name prefix identifying Business Object values.
   * @return A byte array containing the serialised object.
   * @throws Exception
   */
public byte[] serialiseThis(Object pAxisRtnObject, String pStubName)
                     throws Exception {
  Method[] lGetterMeths = null;
  Method curGetterMethod = null;
  byte[] arrayData = null;
  SerialisedData curArray = null;

  /**
   * SerialisedData Object implements the serial format with helper methods
   * as necessary to add the optional header and add the trailing element name
   */

  SerialisedData outBuffer = new SerialisedData();

  // Getters are found by reflection on the runtime class, and each is invoked with no arguments.
  lGetterMeths = callservice.getMethods(pAxisRtnObject.getClass(), "get", true);

  for (int x = 0; x < lGetterMeths.length; x++) {
    curGetterMethod = lGetterMeths[x];
    Object curVal = curGetterMethod.invoke(pAxisRtnObject);
    Class curClass = null;
    byte[] complexData = null;

    // A null getter result is written as the string "NULL", so on reading it cannot be told apart
    // from a real "NULL" string.
    if (curVal == null) {
      curVal = "NULL";
    }

    curClass = curVal.getClass();

    if (curClass.isArray()) {
      // Create the buffer for the array list's items
      curArray = new SerialisedData();

      // Component classes whose names start with pStubName are treated as Business Objects and
      // serialised recursively, one typeComplex item per element.
      if (curClass.getComponentType().getName().startsWith(pStubName)) {
        Object[] BoArray = (Object[]) curVal;

        for (Object curObject : BoArray) {
          // The nested object is serialised first so its byte length is known for the header.
          arrayData = this.serialiseThis(curObject, pStubName);

          // And this array item into the array buffer
          curArray.addHeader(DataTypes.typeComplex, arrayData.length);
          curArray.addData(arrayData);
          // substring(3) strips the getter prefix, so getOrderLines is tagged "OrderLines".
          curArray.addTrailer(curGetterMethod.getName().substring(3));
        }
      } else {
        // Not a getter for a "Business Object", so serialise the data itself
        if (curClass.getComponentType().isPrimitive()) {
          // Primitive Array
          curArray.addData(serialisePrimitiveArray(curVal, curGetterMethod.getName().substring(3)));
        } else {
          Object[] BoArray = (Object[]) curVal;

          for (Object curObject : BoArray) {
            curArray
            .addData(serialiseElement(curObject,
                                      curGetterMethod.getName().substring(3)));
          }
        }
      }

      // Add the array to the output buffer
      outBuffer.addHeader(DataTypes.typeArray, curArray.length());
      outBuffer.addData(curArray.toByteArray());
      outBuffer.addTrailer(curGetterMethod.getName().substring(3));
    } else {
      // We've got a single BO
      if (curVal.getClass().getName().startsWith(pStubName)) {
        // Single "Business Object" value

        complexData = this.serialiseThis(curVal, pStubName);
        outBuffer.addHeader(DataTypes.typeComplex, complexData.length);
        outBuffer.addData(complexData);
        outBuffer.addTrailer(curGetterMethod.getName().substring(3));
      } else {
        outBuffer.addData(serialiseElement(curVal,
                                           curGetterMethod.getName().substring(3)));
      }
    }
  }

  return (outBuffer.toByteArray());
}


  /**
   * Serialise a primitive java array with base type int, boolean, double, float or long.
   *
   * @param    pPrimArray The Java Array that contains some data
   * @param    pArrayName The element name added after each item
   * @return    byte[] The Java data complete with the Serialise Data Format headers and trailers
   */
  public byte[] serialisePrimitiveArray(Object pPrimArray, String pArrayName) {

    SerialisedData outBuffer = new SerialisedData();

    // Each element is boxed before serialiseElement: int, boolean, double and long map directly,
    // while Float has no mapping and is sent as text. Arrays of byte, char or short match no
    // branch and give an empty buffer.
    if (pPrimArray instanceof int[]) {
      int[] intArray = (int[]) pPrimArray;

      for (int curInt : intArray) {
        outBuffer.addData(serialiseElement(curInt, pArrayName));
      }
    } else if (pPrimArray instanceof boolean[]) {
      boolean[] boolArray = (boolean[]) pPrimArray;

      for (boolean curBool : boolArray) {
        outBuffer.addData(serialiseElement(curBool, pArrayName));
      }
    } else if (pPrimArray instanceof double[]) {
      double[] doubleArray = (double[]) pPrimArray;

      for (double curDouble : doubleArray) {
        outBuffer.addData(serialiseElement(curDouble, pArrayName));
      }
    } else if (pPrimArray instanceof float[]) {
      float[] floatArray = (float[]) pPrimArray;

      for (float curFloat : floatArray) {
        outBuffer.addData(serialiseElement(curFloat, pArrayName));
      }
    } else if (pPrimArray instanceof long[]) {
      long[] longArray = (long[]) pPrimArray;

      for (long curLong : longArray) {
        outBuffer.addData(serialiseElement(curLong, pArrayName));
      }
    }

    return (outBuffer.toByteArray());
  }

  /**
   * Serialise a Long value into an 8-byte array in little-endian (Intel format).
   *
   *   index 0 contains the least significant byte
   *   index 7 contains the most significant byte
   *
   * @param lValue The Long to convert into a byte array
   * @return byte[] byte array containing the serialised Long.
   */
  public static byte[] serialiseLong(Long lValue) {
    int byteIndex = 0;
    byte[] serialLong = new byte[8];

    // shiftVal steps 0, 8, ... 56 and stops at 64, which still fits in a byte; 258 gives
    // {2,1,0,0,0,0,0,0}.
    for (byte shiftVal = 0; shiftVal < 64; shiftVal += 8) {
      serialLong[byteIndex++] = (byte) ((lValue.longValue() >> shiftVal) & 0xff);
    }

    return (serialLong);
  }
  /**
   * Serialise an integer value into a 4-byte array in little-endian (Intel format).
   * The byte format is platform independent.
   *
   *   index 0 contains the least significant byte
   *   index 3 contains the most significant byte
   *
   * @param pInt The Integer to convert into a byte array
   * @return byte[] byte array containing the serialised Integer.
   */
  public static byte[] serialiseInteger(Integer pInt) {
    int byteIndex = 0;
    byte[] serialInt = new byte[4];

    for (byte shiftVal = 0; shiftVal < 32; shiftVal += 8) {
      serialInt[byteIndex++] = (byte) ((pInt.intValue() >> shiftVal) & 0xff);
    }

    return (serialInt);
  }

  /**
   * Serialise a double value into a 8-byte array in little-endian (Intel format).
   * The byte format is platform independent.
   *
   *   index 0 contains the least significant byte
   *   index 7 contains the most significant byte
   *
   * @param pDouble The Double to convert into a byte array
   * @return byte[] byte array containing the serialised Double.
   */
  private byte[] serialiseDouble(Double pDouble) {
    int byteIndex = 0;
    byte[] serialDouble = new byte[8];

    // The 8 bytes are the IEEE 754 bit layout, low byte first, with NaN bits kept as they are.
    long rawVal = Double.doubleToRawLongBits(pDouble.doubleValue());

    for (byte shiftVal = 0; shiftVal < 64; shiftVal += 8) {
      serialDouble[byteIndex++] = (byte) ((rawVal >> shiftVal) & 0xff);
    }

    return (serialDouble);
  }
  /**
   * Serialise a single Java value according to its mapped data type.
   * Values that cannot be converted are serialised as their string representation.
   *
   * @param pElement    The element to convert into its serialised representation
   * @param pOptVarName The element name added as trailer
   * @return    byte[]    The serialised element with header and trailer
   */
  public byte[] serialiseElement(Object pElement, String pOptVarName) {
    byte[] payload = null;
    if (pElement == null) {
      pElement = "NULL";
    }
    String clsName = pElement.getClass().getName();

    // The lookup uses the exact runtime class name, so subclasses of mapped classes, or Calendar
    // classes other than GregorianCalendar, are not found.
    DataTypes elemType = this.mTypeMappings.get(clsName);
    SerialisedData outBuffer = new SerialisedData();

    try {
      // A class name missing from mTypeMappings gives a null elemType, and switching on null
      // throws NullPointerException; the catch below then re-serialises the value as its
      // toString() text, so unmapped types end up as character data.
      switch (elemType) {
      case typeBoolean:
        // Single byte boolean true or false
        payload = new byte[] { (Boolean) pElement ? (byte) 1 : (byte) 0 };
        break;
      /**
       * Read all the bytes of the data handler's stream.
       */
      case typeByte:
        // DataHandler content is read fully into memory. java.lang.Byte is also mapped to
        // typeByte, fails this cast and falls back to its string form.
        InputStream dataStream = ((DataHandler) pElement).getInputStream();

        payload = dataStream.readAllBytes();
        dataStream.close();
        break;
      case typeCharacter:
        // Token is mapped to typeCharacter but is not a String, so it is converted before the cast
        // below.
        if (pElement.getClass().equals(Token.class)) {
          pElement = pElement.toString();
        }

        try {
          payload = ((String) pElement).getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
          this.mLastError = e.toString();
          return null;
        }
        break;
      case typeDouble:
        if (pElement instanceof Double) {
          payload = this.serialiseDouble((Double) pElement);
        } else if (pElement instanceof BigDecimal) {
          // A BigDecimal keeps only the precision of a double once converted.
          payload = serialiseDouble(((BigDecimal) pElement).doubleValue());
        }
        break;
      case typeInteger:
        payload = serialiseInteger((Integer) pElement);
        break;
      case typeLong:
        if (clsName.equals("org.apache.axis2.databinding.types.UnsignedInt")) {
          // UnsignedInt reaches 4294967295, beyond Integer, so it travels as an 8-byte long.
          payload = serialiseLong(new Long(((UnsignedInt) pElement).longValue()));
        } else {
          payload = serialiseLong((Long) pElement);
        }
        break;
      case typeDate:
        // The Date is split into fields in the default time zone, so the stored fields depend on
        // the host's zone.
        Calendar dateObj = Calendar.getInstance();
        dateObj.setTime((Date) pElement);
        payload = toByteArray(dateObj);
        // Overwrite the flags so only the date group counts; the time bytes are still written but
        // ignored on reading.
        payload[8] = 1;
        break;
      case typeDateTime:
        payload = toByteArray((Calendar) pElement);
        break;
      case typeTime:
        Calendar timeObj = ((Time) pElement).getAsCalendar();
        payload = toByteArray(timeObj);
        // 14 marks hour and minute, second and millisecond; the date bytes from the Time's
        // calendar are written but ignored on reading.
        payload[8] = 2 + 4 + 8; // Set time indicator flag on
        break;
      }

      // With no payload no header is written, only the trailer.
      if (payload != null) {
        outBuffer.addHeader(elemType, payload.length);
        outBuffer.addData(payload);
      }

      outBuffer.addTrailer(pOptVarName);
    }
    catch (Exception E)
    {
      try {
        // Get here we've had conversion errors. Return a serialised string object.
        return(serialiseElement(pElement.toString(), pOptVarName));
      }
      catch (Exception E2) {
        // Last resort when even the string form fails: the element becomes a message naming its
        // class and the first exception.
        return(serialiseElement("Serialisation Exception with type " +
                                clsName +
                                ", " +
                                E.toString() +
                                "reported.",
                                pOptVarName));
      }
    }

    return(outBuffer.toByteArray());
  }

//=====================================================================================================
//  Deserialise methods
//=====================================================================================================

/**
 * Return an Object Array of the deserialised data.
 *
 * @param    pByteArray    Byte array containing the data to decode
  * @throws Exception
 */
  public static Object[] deserialiseThis(byte[] pByteArray)
                                   throws Exception {

    ArrayList<Object> rtnList = deserialise(pByteArray);
    Object[]          returnArray  = new Object[rtnList.size()];

    rtnList.toArray(returnArray);

    return(returnArray);
  }

/**
 * Return an ArrayList of the deserialised data.
 * Each item is a type byte, a 4-byte little-endian length and the data itself.
 *
 * @param    pByteArray    Byte array containing the data to decode
 * @throws Exception
 */
  public static ArrayList deserialise(byte[] pByteArray)
                               throws Exception {

    short  dataType;
    int   dataLength;
    Object objectToAdd = null;
    ArrayList<Object>       unserialisedData = new ArrayList<Object>(0);

    for (int i = 0; i < pByteArray.length; ) {
      // Every item starts with a 5-byte header: one type byte and a 4-byte little-endian length.
      if (pByteArray.length - i < 5) {
        throw new Exception(
          "Serialisation Exception : Incomplete item header at offset " + i);
      }

      // The type byte is sign-extended, so values above 127 become negative and reach the default
      // branch.
      dataType   = pByteArray[i++];
      dataLength = (pByteArray[i++] & 0xff) | ((pByteArray[i++] & 0xff) << 8) | ((pByteArray[i++] & 0xff) << 16) |
                   ((pByteArray[i++] & 0xff) << 24);

      // A length byte at offset 4 with its top bit set makes dataLength negative, so both checks
      // are needed before allocating; length bytes 10 01 00 00 give 272, which must not exceed the
      // bytes left after the header.
      if (dataLength < 0 || dataLength > pByteArray.length - i) {
        throw new Exception(
          "Serialisation Exception : Item length " + dataLength + " exceeds the " + (pByteArray.length - i) +
          " bytes remaining");
      }

      byte[] data = new byte[dataLength];

      System.arraycopy(pByteArray, i, data, 0, dataLength);

      switch (dataType) {
      case Deserialiser.fftCharacter:
        objectToAdd = new String(data, "UTF-8");
        break;

      case Deserialiser.fftNumber:
        // Numbers arrive as UTF-8 text and are parsed; malformed text throws NumberFormatException
        // out of deserialise.
        String doubVal = new String(data, "UTF-8");
        objectToAdd = new Double(doubVal);
        break;

      case Deserialiser.fftBoolean:
        if (dataLength != 1) {
          throw new Exception(
            "Serialisation Exception : Boolean type expected 1 byte, got " + dataLength + " bytes");
        }

        // Only the byte value 2 yields TRUE; any other value gives FALSE.
        if (data[0] == 2) {
          objectToAdd = Boolean.TRUE;
        } else {
          objectToAdd = Boolean.FALSE;
        }

        break;

      case Deserialiser.fftDate:
        if (dataLength != 9) {
          throw new Exception(
            "Serialisation Exception : Date type expected 9 bytes, got " + dataLength + " bytes");
        }
        objectToAdd = byteArrayToDate(data);
        break;

      case Deserialiser.fftBinary:
        // A single data byte becomes a Byte; any other length, including zero, stays a byte array.
        if (dataLength == 1) {
          objectToAdd =  new Byte(data[0]);
        }
        else {
          objectToAdd = data;
        }
        break;

      case Deserialiser.fftLong:
        // An empty item decodes to zero; any length other than 0 or 8 is rejected.
        if (dataLength == 0) {
          objectToAdd = new Long(0);
        }
        else {
          if (dataLength == 8) {
            objectToAdd = byteArrayToLong(data);
          }
          else {
            throw new Exception(
            "Serialisation Exception : Long type expected 8 bytes, got " + dataLength + " bytes");
          }
        }
        break;

      case Deserialiser.fftList:
        // A list item decodes recursively to a nested ArrayList, while a row item decodes to an
        // Object[].
        objectToAdd = deserialise(data);
        break;

      case Deserialiser.fftRow:
        objectToAdd = deserialiseThis(data);
        break;

      case Deserialiser.fftInteger:
        // An empty item decodes to zero; any length other than 0 or 4 is rejected.
        if (dataLength == 0) {
          objectToAdd  = new Integer(0);
        }
        else {
          if (dataLength == 4) {
            objectToAdd = byteArrayToInteger(data);
          }
          else {
            throw new Exception(
              "Serialisation Exception : Integer type expected 4 bytes, got " + dataLength + " bytes");
          }
        }
        break;

      default:
        throw new Exception(
          "Serialisation Exception : Unknown type " + dataType + " at offset " + (i - 5));
      }

      unserialisedData.add(objectToAdd);
      i += dataLength;
    }

    unserialisedData.trimToSize();
    return (unserialisedData);
  }
}
