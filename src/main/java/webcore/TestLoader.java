/*
 * Reflection check that looks up a no-argument method named start on String, creates an instance
 * and invokes it, reporting each failure. Messages appear only while codegen.smThreadLogging is
 * set.
 */
package webcore;

import java.lang.reflect.Method;

public class TestLoader
{
  
  public TestLoader()
  {
    Class testClass = String.class;

    print("Loaded class " + testClass.getName());
    
    Method setId;
    try
    {
      setId = testClass.getMethod("start", (Class[]) null);
    }
    catch (Exception getMethodEx)
    {
      print("Failed to get method with exception: " + getMethodEx);
      getMethodEx.printStackTrace();
      return;
    }
    
    try
    {
      Object hello = testClass.newInstance();
      setId.invoke(hello, "");
    }
    catch (Exception ex)
    {
      print("Failed to instantiate");
      ex.printStackTrace();
    }
  }
  
  /**
   * print to the codegen console.
   *
   * @param   pText A string.
   */
  private static void print(String pText)
  {
    if (codegen.smThreadLogging)
    {
      codegen.mConsole.println(pText);
    }
  }
}
