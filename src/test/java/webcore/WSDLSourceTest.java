/*
 * Checks that codegen.getWSDLSource returns the same WSDL bytes whether read from a file path, a
 * plain URL or an NTLM-protected URL with the right user and password, and an empty array with an
 * error otherwise.
 */
package webcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WSDLSourceTest
{
  @Test
  public void ntlmAddressGivesTheWSDLToTheRightPasswordOnly() throws Exception
  {
    codegen lcodegen = new codegen();
    byte[] lfile = lcodegen.getWSDLSource("stubs/calculator.wsdl", "", "");
    assertTrue(new String(lfile, "UTF-8").contains("<wsdl:binding name=\"CalculatorBinding\" type=\"tns:CalculatorPortType\">\n"));

    assertArrayEquals(lfile, lcodegen.getWSDLSource(Fixtures.service().getWSDLURL(), "", ""));
    assertArrayEquals(lfile, lcodegen.getWSDLSource(Fixtures.service().getNTLMWSDLURL(), Fixtures.USER, Fixtures.PASSWORD));
    // A wrong password or an unknown user gives an empty array rather than an exception.
    assertEquals(0, lcodegen.getWSDLSource(Fixtures.service().getNTLMWSDLURL(), Fixtures.USER, "wrong").length);
    assertEquals(0, lcodegen.getWSDLSource(Fixtures.service().getNTLMWSDLURL(), "someone", Fixtures.PASSWORD).length);
  }

  @Test
  public void emptyUrlIsReported()
  {
    codegen lcodegen = new codegen();
    // An empty URL also gives an empty array, and getLastError must begin with the reason.
    assertEquals(0, lcodegen.getWSDLSource("", "", "").length);
    assertTrue(lcodegen.getLastError().startsWith("url is empty"));
  }
}
