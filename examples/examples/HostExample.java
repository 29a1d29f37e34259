/*
 * The host's part: Omnis Studio loads webcore in its JVM and makes these calls; it cannot run
 * here, so this example makes them, on the stand-in service (stubs/StubService), and prints
 * what comes back. Run it from the project root after `bash stubs/studio-home.sh` (the README).
 *   --console   opens webcore's debug console window (codegen.smOpenConsole) for the run,
 *               and closes it 10 seconds after (it needs a display: xvfb-run -a where there is none)
 */
package examples;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.alrato.webcore.webservices.callservice;
import net.alrato.webcore.webservices.serialise;
import stubs.StubService;
import webcore.codegen;

public class HostExample
{
  /**
   * The Studio home that the Axis2 build runs under: the studio.home property, or target/studio
   * when it is unset. It is made absolute against the working folder when the class loads.
   */
  static final String STUDIO_HOME = new File(System.getProperty("studio.home", "target/studio")).getAbsolutePath();
  /**
   * A relative folder for everything this example writes itself: the Axis 1 omnis, build and
   * deploy folders and the test WSDL files.
   */
  static final String WORK = "target/example";

  public static void main(String[] pArgs) throws Exception
  {
    // the host sets this property when it starts its JVM
    System.setProperty("omnis.state.ineclipse", "0");
    boolean lconsole = Arrays.asList(pArgs).contains("--console");
    // A static switch, so it holds for every codegen in this JVM. It is set before the first
    // codegen is made.
    codegen.smOpenConsole = lconsole;

    // The port comes from the stub.port property, or 0 when that is unset. The two strings are the
    // credentials that fetchWSDLs sends again to the NTLM-protected url.
    StubService lservice = new StubService(Integer.getInteger("stub.port", 0), "omnis", "secret");
    lservice.start();
    try
    {
      codegen lcodegen = new codegen();
      fetchWSDLs(lcodegen, lservice);
      String ljar = generateAxis2Client(lcodegen, lservice);
      // The Axis2 stub calls are skipped when generation failed or left no jar. The Axis 1 builds
      // below run either way.
      if (ljar != null)
      {
        callThroughStub(lcodegen, lservice, ljar);
      }
      // First false, then true: both forms of the generated OmClient are built one after the other
      // into the same WORK folders.
      buildOmnisClient(lcodegen, lservice, false);
      buildOmnisClient(lcodegen, lservice, true);
      buildWithoutService(lcodegen, lservice);
    }
    finally
    {
      lservice.stop();
    }
    if (lconsole)
    {
      // Keeps the console window up 10 seconds after the service has stopped. mConsole is closed
      // only when --console opened it.
      Thread.sleep(10000);
      codegen.mConsole.close();
    }
    // Ends the JVM with status 0, whatever threads are still running.
    System.exit(0);
  }

  /** The WSDL's source from a file, over http, over NTLM-protected http, and an empty url. */
  static void fetchWSDLs(codegen pCodegen, StubService pService)
  {
    System.out.println("== getWSDLSource");
    byte[] lfile = pCodegen.getWSDLSource("stubs/calculator.wsdl", "", "");
    byte[] lhttp = pCodegen.getWSDLSource(pService.getWSDLURL(), "", "");
    // Only this source is fetched with the credentials that were given to StubService.
    byte[] lntlm = pCodegen.getWSDLSource(pService.getNTLMWSDLURL(), "omnis", "secret");
    System.out.println("file: " + lfile.length + " bytes, service " + serviceName(lfile));
    System.out.println("http: " + lhttp.length + " bytes, service " + serviceName(lhttp));
    System.out.println("ntlm: " + lntlm.length + " bytes, service " + serviceName(lntlm));
    // The result for the empty url is dropped; only the error text it leaves behind is printed.
    pCodegen.getWSDLSource("", "", "");
    System.out.println("empty url: " + pCodegen.getLastError());
  }

  static String serviceName(byte[] pWSDL)
  {
    String lsource = new String(pWSDL, StandardCharsets.UTF_8);
    int lstart = lsource.indexOf("service name=\"");
    // 14 is the length of `service name="`, so the substring starts at the first character of the
    // name and stops before its closing quote. The search also matches a prefixed tag such as
    // wsdl:service. With no match the method gives (none).
    return lstart < 0 ? "(none)" : lsource.substring(lstart + 14, lsource.indexOf('"', lstart + 14));
  }

  /** The Axis2 client jar; returns its path, or null. */
  static String generateAxis2Client(codegen pCodegen, StubService pService) throws IOException
  {
    System.out.println("== generateAndCompileAxisCode (Axis2)");
    boolean lresult = pCodegen.generateAndCompileAxisCode(pService.getWSDLURL(), "", "", STUDIO_HOME,
      System.getProperty("java.home"), "org.example.calculator.client", "");
    // The call does not return the jar path, so it is fixed here under the Studio home. Its
    // existence is checked apart from the boolean result.
    String ljar = STUDIO_HOME + "/java/build/build/lib/CalculatorService-test-client.jar";
    System.out.println("result: " + lresult + ", jar: " + ljar + " (exists: " + new File(ljar).exists() + ")");
    System.out.println("stub class: " + pCodegen.getStubClassName(ljar));

    File lbroken = write(WORK + "/broken.wsdl", "this is not a WSDL");
    // The string is built left to right, so getLastError is read after the failed generation.
    System.out.println("broken WSDL: " + pCodegen.generateAndCompileAxisCode(lbroken.getPath(), "", "", STUDIO_HOME,
      System.getProperty("java.home"), "org.example.broken", "") + ", " + pCodegen.getLastError());
    // Both tests must pass, so a jar left over from an earlier run does not count after a failed
    // generation.
    return lresult && new File(ljar).exists() ? ljar : null;
  }

  /** Calls through the generated stub as the host does, with the host's binary parameters. */
  static void callThroughStub(codegen pCodegen, StubService pService, String pJar) throws Exception
  {
    System.out.println("== callservice.callService");
    // The jar is loaded by a child loader of this class's loader, so classes that are not in the
    // jar come from the example's own class path.
    URLClassLoader lloader = new URLClassLoader(new URL[] { new File(pJar).toURI().toURL() }, HostExample.class.getClassLoader());
    // getStubClassName returns the name with backslashes, for example
    // org\example\calculator\client\CalculatorServiceStub. Replacing them with dots makes it
    // loadable.
    String lclass = pCodegen.getStubClassName(pJar).replace('\\', '.');
    Object lstub = lloader.loadClass(lclass).getConstructor(String.class).newInstance(pService.getServiceURL());

    callservice lcall = new callservice();
    // One options block serves every call: 30 as the timeout, 1 as the SOAP version, and every
    // proxy and auth field empty or 0.
    byte[] loptions = options(30, 1);
    for (int[] lvalues : new int[][] { { 2, 40 }, { -7, 100 } })
    {
      // The two int arguments go in as items joined in parameter order. {2, 40} prints Result=42,
      // as CallServiceTest asserts.
      byte[] lresult = lcall.callService(lstub, "add", params(item(26, lvalues[0]), item(26, lvalues[1])), loptions);
      System.out.println("add(" + lvalues[0] + ", " + lvalues[1] + ") = " + decode(lresult));
    }
    for (String lname : new String[] { "Ann", "Zoë" })
    {
      // A single parameter needs no params wrapper. The second name checks that non-ASCII text
      // goes through as UTF-8.
      byte[] lresult = lcall.callService(lstub, "greet", item(21, lname), loptions);
      System.out.println("greet(" + lname + ") = " + decode(lresult));
    }
    // These reserved names are not service operations. They return the SOAP request and response
    // of the previous call in the same serialised form, so decode can show them.
    System.out.println("last request: " + decode(lcall.callService(lstub, "__GETLASTSOAPREQUEST__", new byte[0], loptions)));
    System.out.println("last response: " + decode(lcall.callService(lstub, "__GETLASTSOAPRESPONSE__", new byte[0], loptions)));
    // An operation the stub lacks returns null and leaves the reason in getLastErrorText.
    // Left-to-right evaluation reads that text after the call.
    System.out.println("unknown method: " + lcall.callService(lstub, "divide", new byte[0], loptions) + ", " + lcall.getLastErrorText());
  }

  /** The Omnis client object, its method scripts and its deployed jar, then a call through it. */
  static void buildOmnisClient(codegen pCodegen, StubService pService, boolean pOmClient) throws Exception
  {
    System.out.println("== buildServices (Axis 1, omClient " + pOmClient + ")");
    setFolders(pCodegen);
    boolean lgenerated = pCodegen.generateAndCompileAxisCode(pService.getWSDLURL(), "", "", pOmClient);
    // The && skips buildServices when generation failed. The object name passed here also names
    // the jar that is deployed and read below.
    boolean lbuilt = lgenerated && pCodegen.buildServices(pService.getWSDLURL(), "CalcObject", pOmClient);
    System.out.println("generated: " + lgenerated + ", built: " + lbuilt + ", errors: " + Arrays.toString(pCodegen.getErrorList()));
    System.out.println("service folders: " + Arrays.toString(pCodegen.getServiceFolderList()));
    System.out.println("deploy folders: " + Arrays.toString(pCodegen.getDeployFolderList()));
    if (!lbuilt)
    {
      return;
    }
    // Only the first service folder's scripts are listed. File.list gives no fixed order, so they
    // are sorted.
    String[] lscripts = new File(pCodegen.getServiceFolderList()[0]).list();
    Arrays.sort(lscripts);
    System.out.println("scripts: " + Arrays.toString(lscripts));
    for (String lline : Files.readAllLines(new File(pCodegen.getServiceFolderList()[0], "service.txt").toPath()))
    {
      System.out.println("  service.txt: " + lline);
    }
    // getDocumentation returns three parallel arrays. They are walked by the length of the first,
    // and entry i of each makes one line.
    Object[] ldocs = pCodegen.getDocumentation();
    for (int i = 0; i < ((Object[]) ldocs[0]).length; i++)
    {
      System.out.println("  documentation: " + ((Object[]) ldocs[0])[i] + " (" + ((Object[]) ldocs[1])[i] + "): " + ((Object[]) ldocs[2])[i]);
    }

    File ljar = new File(WORK + "/deploy/CalcObject.jar");
    System.out.println("deployed jar: " + ljar + " (exists: " + ljar.exists() + ")");
    // pOmClient picks the constructor that matches the form just built.
    Object lclient = newOmClient(ljar, pService.getServiceURL(), pOmClient);
    Class<?> lclass = lclient.getClass();
    for (int[] lvalues : new int[][] { { 20, 22 }, { 5, -9 } })
    {
      System.out.println("OmClient add(" + lvalues[0] + ", " + lvalues[1] + ") = "
        + lclass.getMethod("add", int.class, int.class).invoke(lclient, lvalues[0], lvalues[1]));
    }
    for (String lname : new String[] { "Omnis", "Studio" })
    {
      System.out.println("OmClient greet(" + lname + ") = " + lclass.getMethod("greet", String.class).invoke(lclient, lname));
    }
    System.out.println("OmClient getSoapResponse: " + lclass.getMethod("getSoapResponse").invoke(lclient));
  }

  /** buildServices' error path: a WSDL with no service. */
  static void buildWithoutService(codegen pCodegen, StubService pService) throws IOException
  {
    System.out.println("== buildServices on a WSDL with no service");
    String lsource = new String(pCodegen.getWSDLSource(pService.getWSDLURL(), "", ""), StandardCharsets.UTF_8);
    // (?s) lets . cross line ends, and the greedy .* removes everything from the first
    // <wsdl:service to the last </wsdl:service>. So every service element is removed.
    File lwsdl = write(WORK + "/noservice.wsdl", lsource.replaceAll("(?s)<wsdl:service.*</wsdl:service>", ""));
    setFolders(pCodegen);
    // Its result is not checked here; what this step prints is the error list that buildServices
    // leaves on the next line.
    pCodegen.generateAndCompileAxisCode(lwsdl.getPath(), "", "", false);
    System.out.println("built: " + pCodegen.buildServices(lwsdl.getPath(), "NoService", false)
      + ", errors: " + Arrays.toString(pCodegen.getErrorList()));
    System.out.println("clearBuildFolder: " + pCodegen.clearBuildFolder() + ", clearOmnisFolder: " + pCodegen.clearOmnisFolder());
  }

  static void setFolders(codegen pCodegen)
  {
    // mkdirs creates missing folders and leaves existing ones alone. Each build points codegen at
    // the same three folders.
    for (String lname : new String[] { "omnis", "build", "deploy" })
    {
      new File(WORK, lname).mkdirs();
    }
    pCodegen.setOmnisGenFolder(new File(WORK, "omnis").getAbsolutePath());
    pCodegen.setBuildFolder(new File(WORK, "build").getAbsolutePath());
    pCodegen.setDeployFolder(new File(WORK, "deploy").getAbsolutePath());
  }

  /** Constructs <Service>OmClient from the deployed jar, as the host's construct script does. */
  public static Object newOmClient(File pJar, String pEndPoint, boolean pOmClient) throws Exception
  {
    URLClassLoader lloader = new URLClassLoader(new URL[] { pJar.toURI().toURL() }, HostExample.class.getClassLoader());
    Class<?> lclass = lloader.loadClass("org.example.calculator.CalculatorServiceOmClient");
    // With pOmClient the class has a five-argument constructor (the endpoint, three strings and an
    // int); without it, a four-argument one. Both get empty strings and 0 after the endpoint.
    if (pOmClient)
    {
      Constructor<?> lmake = lclass.getConstructor(String.class, String.class, String.class, String.class, int.class);
      return lmake.newInstance(pEndPoint, "", "", "", 0);
    }
    return lclass.getConstructor(String.class, String.class, String.class, int.class).newInstance(pEndPoint, "", "", 0);
  }

  /** One parameter in the host's binary form: type byte, 4-byte little-endian length, data. */
  public static byte[] item(int pType, Object pValue)
  {
    byte[] ldata = pValue instanceof Integer ? serialise.serialiseInteger((Integer) pValue)
      : pValue instanceof byte[] ? (byte[]) pValue : pValue.toString().getBytes(StandardCharsets.UTF_8);
    // For example, item(26, 2) is 9 bytes: 26, then 4,0,0,0 for the length, then 2,0,0,0.
    return params(new byte[] { (byte) pType }, serialise.serialiseInteger(ldata.length), ldata);
  }

  public static byte[] params(byte[]... pParts)
  {
    // Parts are written in argument order with nothing between them. So one params result can be
    // nested as the data of another item.
    ByteArrayOutputStream lout = new ByteArrayOutputStream();
    for (byte[] lpart : pParts)
    {
      lout.writeBytes(lpart);
    }
    return lout.toByteArray();
  }

  /** The call options as the host sends them: timeout, user, password, proxy host, port, user, password, SOAP version. */
  public static byte[] options(int pTimeout, int pSoapVersion)
  {
    return params(item(26, pTimeout), item(21, ""), item(21, ""), item(21, ""), item(26, 0), item(21, ""), item(21, ""), item(26, pSoapVersion));
  }

  /** Decodes serialiseThis's output: per value its DataTypes ordinal, length, data, then its name. */
  public static String decode(byte[] pData)
  {
    if (pData == null)
    {
      return null;
    }
    StringBuilder lresult = new StringBuilder();
    for (int i = 0; i < pData.length;)
    {
      // The first byte is an ordinal into serialise.DataTypes, so the enum's order must match the
      // order the writer uses.
      serialise.DataTypes ltype = serialise.DataTypes.values()[pData[i]];
      int llength = (pData[i + 1] & 0xff) | (pData[i + 2] & 0xff) << 8 | (pData[i + 3] & 0xff) << 16 | (pData[i + 4] & 0xff) << 24;
      byte[] lvalue = Arrays.copyOfRange(pData, i + 5, i + 5 + llength);
      i += 5 + llength;
      // After the data come a 1-byte name length and the name. For example, a typeInteger value 42
      // named Result takes 1+4+4+1+6 bytes and decodes to Result=42.
      String lname = new String(pData, i + 1, pData[i], StandardCharsets.UTF_8);
      i += 1 + pData[i];
      lresult.append(lresult.length() > 0 ? ", " : "").append(lname).append('=');
      if (ltype == serialise.DataTypes.typeInteger)
      {
        lresult.append(lvalue[0] & 0xff | (lvalue[1] & 0xff) << 8 | (lvalue[2] & 0xff) << 16 | (lvalue[3] & 0xff) << 24);
      }
      else if (ltype == serialise.DataTypes.typeComplex || ltype == serialise.DataTypes.typeArray)
      {
        // Complex and array values hold nested elements in the same form. They are decoded
        // recursively and shown inside braces.
        lresult.append('{').append(decode(lvalue)).append('}');
      }
      else
      {
        lresult.append(new String(lvalue, StandardCharsets.UTF_8));
      }
    }
    return lresult.toString();
  }

  static File write(String pPath, String pText) throws IOException
  {
    File lfile = new File(pPath);
    // Creates the parent folders so that WORK need not exist beforehand. An existing file is
    // overwritten.
    lfile.getParentFile().mkdirs();
    try (FileWriter lout = new FileWriter(lfile, StandardCharsets.UTF_8))
    {
      lout.write(pText);
    }
    return lfile;
  }
}
