package net.alrato.webcore.webservices;

import static examples.HostExample.decode;
import static examples.HostExample.item;
import static examples.HostExample.options;
import static examples.HostExample.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

import webcore.Fixtures;
import webcore.codegen;

public class CallServiceTest
{
  private static Object smStub;

  @BeforeClass
  public static void makeStub() throws Exception
  {
    // An existing client jar is reused. Otherwise Fixtures generates it and returns the codegen
    // that did the work.
    codegen lcodegen = Fixtures.axis2ClientJar().exists() ? new codegen() : Fixtures.generateAxis2Client();
    String lclass = lcodegen.getStubClassName(Fixtures.axis2ClientJar().getPath()).replace('\\', '.');
    URLClassLoader lloader = new URLClassLoader(new URL[] { Fixtures.axis2ClientJar().toURI().toURL() }, CallServiceTest.class.getClassLoader());
    smStub = lloader.loadClass(lclass).getConstructor(String.class).newInstance(Fixtures.service().getServiceURL());
  }

  @Test
  public void callsThroughTheGeneratedStub() throws Exception
  {
    callservice lcall = new callservice();
    assertEquals("Result=42", decode(lcall.callService(smStub, "add", params(item(26, 2), item(26, 40)), options(30, 1))));
    assertEquals("Result=Hello, Zoë!", decode(lcall.callService(smStub, "greet", item(21, "Zoë"), options(30, 1))));
    // An empty options array is accepted. The request read back is the one from the greet call
    // just above on the same callservice.
    assertTrue(decode(lcall.callService(smStub, "__GETLASTSOAPREQUEST__", new byte[0], new byte[0])).contains("<ns1:name>Zoë</ns1:name>"));
    assertTrue(decode(lcall.callService(smStub, "__GETLASTSOAPRESPONSE__", new byte[0], new byte[0])).contains("<c:result>Hello, Zoë!</c:result>"));
  }

  @Test
  public void unknownMethodAndServiceFaultGiveNull() throws Exception
  {
    callservice lcall = new callservice();
    // divide is not an operation of the stub, so the call gives null rather than throwing.
    assertNull(lcall.callService(smStub, "divide", new byte[0], new byte[0]));
    assertEquals("Unable to find service Name", lcall.getLastErrorText());
    // An empty name makes the service fault. The fault text is passed on in the error after an
    // exception prefix.
    assertNull(lcall.callService(smStub, "greet", item(21, ""), new byte[0]));
    assertEquals("Exception when calling service: Cannot read request: name is empty", lcall.getLastErrorText());
  }

  @Test
  public void badOptionsAreReportedFromClient() throws Exception
  {
    callservice lcall = new callservice();
    // Two bytes cannot hold an item header (a type byte plus a 4-byte length), so reading the
    // options fails on the client side.
    assertNull(lcall.callService(smStub, "add", params(item(26, 1), item(26, 2)), new byte[] { 0x1a, 1 }));
    assertTrue(lcall.getLastErrorText().endsWith("(reported from client)"));
  }

  @Test
  public void hostSwitchTurnsLoggingOn() throws Exception
  {
    final List<String> llines = new ArrayList<String>();
    AppenderSkeleton lappender = new AppenderSkeleton()
    {
      protected void append(LoggingEvent pEvent) { llines.add(pEvent.getRenderedMessage()); }
      public void close() {}
      public boolean requiresLayout() { return false; }
    };
    Logger.getLogger("net.alrato.webcore.webservices").addAppender(lappender);
    // A static flag, reset in the finally block so that tests run later in this JVM do not log.
    callservice.enableLogging = true;
    try
    {
      assertEquals("Result=5", decode(new callservice().callService(smStub, "add", params(item(26, 2), item(26, 3)), new byte[0])));
    }
    finally
    {
      callservice.enableLogging = false;
      Logger.getLogger("net.alrato.webcore.webservices").removeAppender(lappender);
    }
    assertTrue(llines.get(0).startsWith("CALL SERVICE METHOD: "));
    // The trace names each setter the call fills, with its value; here the second argument, 3.
    assertTrue(llines.stream().anyMatch(pLine -> pLine.endsWith("CalculatorServiceStub$Add.setB(int): 3")));
  }
}
