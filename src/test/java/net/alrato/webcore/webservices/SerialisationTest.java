/*
 * Tests the host's binary format in both directions. deserialiseThis turns a run of host items
 * into one Java value per item. Malformed items are expected to throw with a message naming the
 * fault. serialiseThis and serialiseElement write beans, arrays, nulls, calendars and names in the
 * element form that the helper below builds. Deserialiser.InitInputObject feeds items to a bean's
 * setters in order and rejects an item of the wrong type.
 */
package net.alrato.webcore.webservices;

import static examples.HostExample.item;
import static examples.HostExample.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class SerialisationTest
{
  /**
   * Bean fields follow the local-prefix plus getter pattern that serialiseThis reads.
   */
  public static class Inner
  {
    private Integer localCount = 7;
    public Integer getCount() { return localCount; }
  }

  public static class Outer
  {
    private String localName = "ab";
    private Inner localInner = new Inner();
    private int[] localValues = { 1, 2 };
    public String getName() { return localName; }
    public Inner getInner() { return localInner; }
    public int[] getValues() { return localValues; }
  }

  public static class Person
  {
    private int localAge;
    private String localName;
    public void setAge(int pAge) { localAge = pAge; }
    public void setName(String pName) { localName = pName; }
  }

  /**
   * A setter that takes an Axis2 UnsignedInt. The test shows that a plain int item fills it.
   */
  public static class Counter
  {
    private org.apache.axis2.databinding.types.UnsignedInt localHits;
    public void setHits(org.apache.axis2.databinding.types.UnsignedInt pHits) { localHits = pHits; }
  }

  public static class Tagged
  {
    /**
     * The null entry is serialised as the text NULL.
     */
    private String[] localTags = { "a", null };
    public String[] getTags() { return localTags; }
  }

  /** One value as serialiseThis writes it: DataTypes ordinal, 4-byte little-endian length, data, name. */
  private static byte[] element(serialise.DataTypes pType, byte[] pData, String pName)
  {
    // The name length is written as pName.length(), a char count. It matches the byte count only
    // for the ASCII names used here.
    return params(new byte[] { (byte) pType.ordinal() }, serialise.serialiseInteger(pData.length), pData,
      new byte[] { (byte) pName.length() }, pName.getBytes());
  }

  @Test
  public void deserialisesEachTypeTheHostSends() throws Exception
  {
    byte[] ldate = { (byte) 0xea, 0x07, 11, 10, 0, 0, 0, 0, 1 };
    // One result per item, in order. The nested 0x1d item comes back as an ArrayList and the 0x24
    // item as an Object[].
    Object[] lvalues = serialise.deserialiseThis(params(item(0x15, "Zoë"), item(0x19, "2.5"), item(0x16, new byte[] { 2 }),
      item(0x16, new byte[] { 0 }), item(0x17, ldate), item(0x1c, new byte[] { 5 }), item(0x1c, new byte[] { 5, 6 }),
      item(0x40, new byte[0]), item(0x1a, -3), item(0x1a, new byte[0]), item(0x1d, params(item(0x1a, 1), item(0x15, "x"))),
      item(0x24, item(0x15, "y")), item(0x40, serialise.serialiseLong(300L)), item(0x17, new byte[] { (byte) 0xea, 0x07, 11, 10, 9, 30, 15, 75, 15 })));
    assertEquals("Zoë", lvalues[0]);
    assertEquals(2.5, lvalues[1]);
    assertEquals(Boolean.TRUE, lvalues[2]);
    assertEquals(Boolean.FALSE, lvalues[3]);
    Calendar lcalendar = (Calendar) lvalues[4];
    assertEquals(Arrays.asList(2026, 11, 10), Arrays.asList(lcalendar.get(Calendar.YEAR), lcalendar.get(Calendar.MONTH), lcalendar.get(Calendar.DATE)));
    assertEquals(Byte.valueOf((byte) 5), lvalues[5]);
    assertArrayEquals(new byte[] { 5, 6 }, (byte[]) lvalues[6]);
    assertEquals(0L, lvalues[7]);
    assertEquals(-3, lvalues[8]);
    // An integer item with no data reads as 0; the empty item at lvalues[7] likewise reads as 0L.
    assertEquals(0, lvalues[9]);
    assertEquals(new ArrayList<Object>(Arrays.asList(1, "x")), lvalues[10]);
    assertArrayEquals(new Object[] { "y" }, (Object[]) lvalues[11]);
    assertEquals(300L, lvalues[12]);
    assertEquals(750, ((Calendar) lvalues[13]).get(Calendar.MILLISECOND));
  }

  @Test
  public void cutOffOrMissizedItemsThrow()
  {
    // In order: a 3-byte header where 5 are needed; a length of 10 with one data byte; then
    // boolean, date, integer and long items of the wrong size; and a valid item followed by one of
    // an unknown type.
    byte[][] lbad = { { 0x15, 1, 0 }, { 0x15, 10, 0, 0, 0, 'a' }, item(0x16, new byte[] { 2, 2 }), item(0x17, new byte[3]),
      item(0x1a, new byte[2]), item(0x40, new byte[4]), params(item(0x15, "a"), item(0x07, "b")) };
    String[] lmessages = { "Incomplete item header", "exceeds", "Boolean type expected 1 byte", "Date type expected 9 bytes",
      "Integer type expected 4 bytes", "Long type expected 8 bytes", "Unknown type 7 at offset 6" };
    for (int i = 0; i < lbad.length; i++)
    {
      try
      {
        serialise.deserialiseThis(lbad[i]);
        fail("no exception for " + lmessages[i]);
      }
      catch (Exception e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains(lmessages[i]));
      }
    }
  }

  @Test
  public void serialisesABeanWithANestedBeanAndAnArray() throws Exception
  {
    byte[] linner = element(serialise.DataTypes.typeInteger, serialise.serialiseInteger(7), "Count");
    byte[] lvalues = params(element(serialise.DataTypes.typeInteger, serialise.serialiseInteger(1), "Values"),
      element(serialise.DataTypes.typeInteger, serialise.serialiseInteger(2), "Values"));
    // The expected order is Inner, Name, Values, not the order the fields are declared in. Each
    // int of the array becomes its own element, and both carry the array's name.
    byte[] lexpected = params(element(serialise.DataTypes.typeComplex, linner, "Inner"),
      element(serialise.DataTypes.typeCharacter, "ab".getBytes(), "Name"),
      element(serialise.DataTypes.typeArray, lvalues, "Values"));
    String lstub = SerialisationTest.class.getName();
    assertArrayEquals(lexpected, new serialise(lstub).serialiseThis(new Outer(), lstub));
  }

  @Test
  public void serialisesNullsMillisecondsAndNonAsciiNames() throws Exception
  {
    String lstub = SerialisationTest.class.getName();
    byte[] ltags = params(element(serialise.DataTypes.typeCharacter, "a".getBytes(), "Tags"),
      element(serialise.DataTypes.typeCharacter, "NULL".getBytes(), "Tags"));
    assertArrayEquals(element(serialise.DataTypes.typeArray, ltags, "Tags"), new serialise().serialiseThis(new Tagged(), lstub));
    Calendar lcalendar = Calendar.getInstance();
    lcalendar.set(Calendar.MILLISECOND, 750);
    // Index 5+7 is the eighth data byte after the 5-byte header. The assertion expects 75 where
    // the calendar holds 750 milliseconds, the same scale that lvalues[13] reads back.
    assertEquals(75, new serialise().serialiseElement(lcalendar, "At")[5 + 7]);
    byte[] lnamed = new serialise().serialiseElement("x", "Zoë");
    // The data x takes one byte after the 5-byte header, so the name length is at index 6. It is 4
    // because ë is two bytes in UTF-8.
    assertEquals(4, lnamed[6]);
    assertEquals("Zoë", new String(lnamed, 7, 4, "UTF-8"));
  }

  @Test
  public void initialisesABeanFromTheHostsParameters() throws Exception
  {
    Person lperson = (Person) Deserialiser.InitInputObject(Person.class,
      new OmnisToJavaInputStream(params(item(26, 42), item(21, "Ann"))), false);
    // The items fill setAge and then setName in that order.
    assertEquals(42, lperson.localAge);
    assertEquals("Ann", lperson.localName);
    Counter lcounter = (Counter) Deserialiser.InitInputObject(Counter.class, new OmnisToJavaInputStream(item(26, 7)), false);
    assertEquals(7L, lcounter.localHits.longValue());
    try
    {
      // A boolean item where setAge needs an int must throw, not be converted.
      Deserialiser.InitInputObject(Person.class, new OmnisToJavaInputStream(params(item(22, new byte[] { 2 }), item(21, "Ann"))), false);
      fail("a boolean for an int setter was taken");
    }
    catch (Exception e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Type mismatch when processing input for setAge"));
    }
  }
}
