/*
 * Exercises the Axis 1 path that produces the Omnis client, with each test in its own folder under
 * target so that outputs do not collide. The main test generates and compiles the client. It loads
 * a compiled class from the build tree with FileClassLoader, builds the Omnis scripts and deployed
 * jar, and calls the service through the deployed OmClient by reflection. Other tests cover a WSDL
 * with no service, folder naming when one service has several ports, and a stub that cannot be
 * rewritten. methodline is checked on its own, turning a port-type method line into its
 * definition, return type, name, parameter arrays and throws clause. omcligen is checked on its
 * own too, writing method scripts and Omnis variable definitions from a list of methodlines.
 */
package webcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import examples.HostExample;

public class OmnisClientTest
{
  /**
   * The three folders are created before they are set. Each test passes its own root.
   */
  private static codegen newCodegen(String pRoot)
  {
    codegen lcodegen = new codegen();
    for (String lname : new String[] { "omnis", "build", "deploy" })
    {
      new File(pRoot, lname).mkdirs();
    }
    lcodegen.setOmnisGenFolder(new File(pRoot, "omnis").getAbsolutePath());
    lcodegen.setBuildFolder(new File(pRoot, "build").getAbsolutePath());
    lcodegen.setDeployFolder(new File(pRoot, "deploy").getAbsolutePath());
    return lcodegen;
  }

  @Test
  public void buildsTheOmnisClientThatCallsTheService() throws Exception
  {
    codegen lcodegen = newCodegen("target/omnis-client");
    String lwsdl = Fixtures.service().getWSDLURL();
    // false selects the client form that HostExample.newOmClient builds with its four-argument
    // constructor.
    assertTrue(lcodegen.generateAndCompileAxisCode(lwsdl, "", "", false));

    // cligen loads a compiled class so: the classes it refers to come from the same build tree
    String lclassfile = "target/omnis-client/build/org/example/calculator/CalculatorServiceLocator.class";
    // With a null parent, MultiClassLoader uses its own loader as parent. FileClassLoader works
    // out the build root from the path, which ends in the class's package path.
    Class<?> llocator = new FileClassLoader(lclassfile, null).loadClass("org.example.calculator.CalculatorServiceLocator");
    // This holds only when the parent does not find the class first.
    assertTrue(llocator.getClassLoader() instanceof FileClassLoader);
    assertSame(llocator.getClassLoader(), llocator.getMethod("getCalculatorPort").getReturnType().getClassLoader());
    assertSame(String.class, llocator.getMethod("getCalculatorPortAddress").getReturnType());

    assertTrue(Arrays.toString(lcodegen.getErrorList()), lcodegen.buildServices(lwsdl, "CalcObject", false));

    List<String> lservice = Files.readAllLines(new File(lcodegen.getServiceFolderList()[0], "service.txt").toPath());
    assertTrue(lservice.contains("Do $cinst.$addservicemethod(\"$add\",\"addVars.txt\",\"addBody.txt\")"));
    assertTrue(lservice.contains("Do $cinst.$addservicemethod(\"$greet\",\"greetVars.txt\",\"greetBody.txt\")"));

    // The deployed jar takes its name from the CalcObject object name passed to buildServices.
    Object lclient = HostExample.newOmClient(new File("target/omnis-client/deploy/CalcObject.jar"), Fixtures.service().getServiceURL(), false);
    assertEquals(42, lclient.getClass().getMethod("add", int.class, int.class).invoke(lclient, 20, 22));
    assertEquals("Hello, Omnis!", lclient.getClass().getMethod("greet", String.class).invoke(lclient, "Omnis"));
    assertTrue(((String) lclient.getClass().getMethod("getSoapResponse").invoke(lclient)).contains("<c:result>Hello, Omnis!</c:result>"));
  }

  @Test
  public void aWSDLWithoutServiceIsReported() throws Exception
  {
    codegen lcodegen = newCodegen("target/omnis-noservice");
    String lsource = new String(lcodegen.getWSDLSource("stubs/calculator.wsdl", "", ""), "UTF-8");
    File lwsdl = new File("target/omnis-noservice/noservice.wsdl");
    Files.write(lwsdl.toPath(), lsource.replaceAll("(?s)<wsdl:service.*</wsdl:service>", "").getBytes("UTF-8"));
    assertTrue(lcodegen.generateAndCompileAxisCode(lwsdl.getPath(), "", "", false));
    assertFalse(lcodegen.buildServices(lwsdl.getPath(), "NoService", false));
    assertArrayEquals(new String[] { "No Services found in this WSDL." }, lcodegen.getErrorList());
  }

  @Test
  public void aServiceWithSeveralPortsAfterOneWithOnePortKeepsItsPortNames() throws Exception
  {
    codegen lcodegen = newCodegen("target/omnis-ports");
    String lsource = new String(lcodegen.getWSDLSource("stubs/calculator.wsdl", "", ""), "UTF-8");
    String lport = "<wsdl:port name=\"%s\" binding=\"tns:CalculatorBinding\"><soap:address location=\"http://localhost:8080/%s\"/></wsdl:port>";
    File lwsdl = new File("target/omnis-ports/ports.wsdl");
    // Appends a second service with two ports after the original service.
    Files.write(lwsdl.toPath(), lsource.replace("</wsdl:definitions>", "<wsdl:service name=\"MirrorService\">"
      + String.format(lport, "PortA", "a") + String.format(lport, "PortB", "b") + "</wsdl:service></wsdl:definitions>").getBytes("UTF-8"));
    assertTrue(lcodegen.generateAndCompileAxisCode(lwsdl.getPath(), "", "", false));
    assertTrue(Arrays.toString(lcodegen.getErrorList()), lcodegen.buildServices(lwsdl.getPath(), "Ports", false));
    List<String> lfolders = Arrays.asList(lcodegen.getServiceFolderList());
    // The one-port service keeps its plain name. Each port of the two-port service gets a folder
    // named service_port.
    assertEquals(Arrays.asList("CalculatorService", "MirrorService_PortA", "MirrorService_PortB"),
      lfolders.stream().map(pFolder -> new File(pFolder).getName()).collect(java.util.stream.Collectors.toList()));
  }

  @Test
  public void aStubThatCannotBeRewrittenFailsTheBuild() throws Exception
  {
    codegen lcodegen = newCodegen("target/omnis-rewrite");
    // the rewritten stub goes to temp.java beside it: a folder of that name cannot be written
    new File("target/omnis-rewrite/build/org/example/calculator/temp.java").mkdirs();
    assertFalse(lcodegen.generateAndCompileAxisCode(Fixtures.service().getWSDLURL(), "", "", false));
    assertTrue(lcodegen.getLastError(), lcodegen.getLastError().startsWith("setSoapResponseCode exception in codegen"));
  }

  @Test
  public void methodlineParsesAPortTypeLine()
  {
    methodline lline = new methodline("    public java.lang.String[] find(int count, java.lang.String name) throws java.rmi.RemoteException;");
    assertNull(lline.getLastError());
    assertEquals("public", lline.getDefinition());
    // The return type is given twice as the simple name; qualified names are cut to the last part.
    assertEquals(Arrays.asList("String[]", "String[]"), lline.getRetType());
    assertEquals("find", lline.getName());
    assertArrayEquals(new String[] { "count", "name" }, (String[]) lline.getParms().get(0));
    assertArrayEquals(new String[] { "int", "String" }, (String[]) lline.getParms().get(1));
    // The third parallel array holds null for the int parameter and String for the String
    // parameter.
    assertArrayEquals(new String[] { null, "String" }, (String[]) lline.getParms().get(2));
    assertEquals("throws java.rmi.RemoteException", lline.getThrows());

    methodline lvoid = new methodline("public void ping();");
    // void gives a null second entry. With no parameters and no throws clause, both getters return
    // null.
    assertEquals(Arrays.asList("void", null), lvoid.getRetType());
    assertNull(lvoid.getParms());
    assertNull(lvoid.getThrows());

    methodline lbare = new methodline("int add(int a, int b);");
    assertNull(lbare.getLastError());
    // A line with no modifier gives an empty definition, not null.
    assertEquals("", lbare.getDefinition());
    assertEquals("add", lbare.getName());
    // A line with no parameter list fails with an error instead of throwing.
    assertTrue(new methodline("public int add;").getLastError().startsWith("methodline exception in parseDefinition"));
  }

  @Test
  public void generatesTheScriptsOfEveryMethod() throws Exception
  {
    File lfolder = new File("target/omnis-scripts");
    lfolder.mkdirs();
    Vector<methodline> lmethods = new Vector<methodline>(Arrays.asList(
      new methodline("public java.lang.String[] find(java.lang.String[] names, java.util.Calendar when, java.lang.String name) throws java.rmi.RemoteException;"),
      new methodline("public void ping() throws java.rmi.RemoteException;")));
    assertTrue(new omcligen(lmethods, lfolder.getPath(), "Port", "Service", "org/example/ServiceOmClient", "Obj", false).generateOmnis());
    assertTrue(Files.readAllLines(new File(lfolder, "service.txt").toPath()).contains(
      "Do $cinst.$addservicemethod(\"deletelistrefs\",\"deletelistrefsVars.txt\",\"deletelistrefsBody.txt\")"));
    assertTrue(new File(lfolder, "deletelistrefsBody.txt").exists());
    assertTrue(Files.readAllLines(new File(lfolder, "findBody.txt").toPath()).contains("Do lname.$createobject(name)"));
    assertTrue(Files.readAllLines(new File(lfolder, "conv_ListOfCharacterToStringArrayBody.txt").toPath()).contains(
      "Calculate lnumber as $extobjects.JavaObjs Library.$objects.//JavaObjs\\System\\java\\lang\\Float//.$newref()"));
    // A folder that does not exist makes generateOmnis return false.
    assertFalse(new omcligen(lmethods, "target/omnis-scripts/missing", "Port", "Service", "org/example/ServiceOmClient", "Obj", false).generateOmnis());
  }

  @Test
  public void varsMapBaseObjectAndArrayTypes() throws Exception
  {
    File lfolder = new File("target/omnis-vars");
    lfolder.mkdirs();
    methodline lline = new methodline("public java.lang.String[] find(int count, java.lang.String name, int[] ids, java.util.Calendar when, double[] weights, org.example.Person owner);");
    omcligen lgen = new omcligen(new Vector<methodline>(Arrays.asList(lline)), lfolder.getPath(), "Port", "Service", "org/example/ServiceOmClient", "Obj", false);
    File lvars = new File(lfolder, "findVars.txt");
    assertTrue(lgen.generateVarDefs(lvars.getPath(), lline.getRetType(), lline.getParms()));
    String ladd = "Do imethod.$lvardefs.$add(";
    // Parameters end in kTrue and added locals in kFalse. Lines are written in parameter order,
    // and a local follows its parameter where one is needed: String gets lname and Calendar gets
    // lwhen. The String[] return adds lresult and llresultlist at the end.
    assertEquals(Arrays.asList(ladd + "\"count\",kInteger,0,0,kTrue)",
      ladd + "\"name\",kCharacter,0,10000000,kTrue)", ladd + "\"lname\",kObjectref,0,0,kFalse)",
      ladd + "\"ids\",kList,0,0,kTrue)",
      ladd + "\"when\",kDate,kDatetime,0,kTrue)", ladd + "\"lwhen\",kObjectref,0,0,kFalse)",
      ladd + "\"weights\",kList,0,0,kTrue)",
      ladd + "\"owner\",kObjectref,0,0,kTrue)",
      ladd + "\"lresult\",kList,0,0,kFalse)", ladd + "\"llresultlist\",kList,0,0,kFalse)"),
      Files.readAllLines(lvars.toPath()));
    // The String[] return also makes its conversion script appear in the folder.
    assertTrue(new File(lfolder, "conv_StringArrayToListOfCharacterBody.txt").exists());
  }
}
