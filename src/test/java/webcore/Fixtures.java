package webcore;

import java.io.File;

import stubs.StubService;

/**
 * What the tests share: the stand-in service, the stand-in Studio install, the Axis2 client jar.
 */
public class Fixtures
{
  public static final String USER = "omnis";
  public static final String PASSWORD = "secret";
  private static StubService smService = null;

  /**
   * One service for the whole JVM, started on first use and shared by every test.
   */
  public static synchronized StubService service() throws Exception
  {
    if (smService == null)
    {
      smService = new StubService(0, USER, PASSWORD);
      smService.start();
    }
    return smService;
  }

  /** The Studio home that stubs/studio-home.sh lays out, made when it is missing. */
  public static String studioHome() throws Exception
  {
    File lhome = new File("target/studio");
    // java/axis/ant is taken as the sign the layout exists. The script runs only when it is
    // missing, and a non-zero exit fails.
    if (!new File(lhome, "java/axis/ant").exists())
    {
      Process lscript = new ProcessBuilder("bash", "stubs/studio-home.sh", lhome.getPath()).inheritIO().start();
      if (lscript.waitFor() != 0)
      {
        throw new IllegalStateException("stubs/studio-home.sh failed");
      }
    }
    // the host sets this property when it starts its JVM
    System.setProperty("omnis.state.ineclipse", "0");
    return lhome.getAbsolutePath();
  }

  /** Generates and builds the Axis2 client of the stand-in's WSDL; returns the codegen that did it. */
  public static codegen generateAxis2Client() throws Exception
  {
    codegen lcodegen = new codegen();
    lcodegen.setBuildFolder(studioHome() + "/java/build");
    // Cleared first, so the jar comes from this generation.
    lcodegen.clearBuildFolder();
    if (!lcodegen.generateAndCompileAxisCode(service().getWSDLURL(), "", "", studioHome(), System.getProperty("java.home"), "org.example.calculator.client", ""))
    {
      throw new IllegalStateException(lcodegen.getLastError());
    }
    return lcodegen;
  }

  public static File axis2ClientJar()
  {
    // The lib folder of the build under studioHome, relative to the project root.
    return new File("target/studio/java/build/build/lib/CalculatorService-test-client.jar");
  }
}
