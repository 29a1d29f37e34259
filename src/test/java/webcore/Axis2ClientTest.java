/*
 * Covers codegen's Axis2 client generation. A fresh build must produce the jar, whose stub class
 * name comes back with backslashes and must be present in the jar. A file that is not a WSDL must
 * fail with a parsing error. A Studio home first without a build folder and then without Ant must
 * fail at the stage each lack reaches.
 */
package webcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.jar.JarFile;

import org.junit.Test;

public class Axis2ClientTest
{
  @Test
  public void generatesAndBuildsTheClientJar() throws Exception
  {
    File ljar = Fixtures.axis2ClientJar();
    // The jar is deleted first, so the assertion below shows that this run built it.
    ljar.delete();
    codegen lcodegen = Fixtures.generateAxis2Client();
    assertTrue(ljar.exists());
    String lstub = lcodegen.getStubClassName(ljar.getPath());
    assertEquals("org\\example\\calculator\\client\\CalculatorServiceStub", lstub);
    try (JarFile ljarfile = new JarFile(ljar))
    {
      assertNotNull(ljarfile.getEntry(lstub.replace('\\', '/') + ".class"));
    }
  }

  @Test
  public void aBrokenWSDLFails() throws Exception
  {
    File lbroken = new File("target/broken.wsdl");
    try (FileWriter lout = new FileWriter(lbroken))
    {
      lout.write("this is not a WSDL");
    }
    codegen lcodegen = new codegen();
    // The empty url sets a last error first. The startsWith check below passes only if the failed
    // generation replaced that error.
    lcodegen.getWSDLSource("", "", "");
    assertFalse(lcodegen.generateAndCompileAxisCode(lbroken.getPath(), "", "", Fixtures.studioHome(), System.getProperty("java.home"), "org.example.broken", ""));
    assertTrue(lcodegen.getLastError(), lcodegen.getLastError().startsWith("Error parsing WSDL"));
  }

  @Test
  public void aStudioHomeWithoutBuildFolderOrAntFails() throws Exception
  {
    // the host sets this property when it starts its JVM
    System.setProperty("omnis.state.ineclipse", "0");
    // A new temporary home that has only a java folder, so the first run stops before any build.
    File lhome = java.nio.file.Files.createTempDirectory(new File("target").toPath(), "nostudio").toFile();
    new File(lhome, "java").mkdirs();
    codegen lcodegen = new codegen();
    String lwsdl = Fixtures.service().getWSDLURL();
    assertFalse(lcodegen.generateAndCompileAxisCode(lwsdl, "", "", lhome.getAbsolutePath(), System.getProperty("java.home"), "org.example.nostudio", ""));
    assertTrue(lcodegen.getLastError(), lcodegen.getLastError().endsWith("Could not create axislog.txt"));
    // With the build folder present, the run gets past the log file and fails when the client is
    // built.
    new File(lhome, "java/build").mkdirs();
    assertFalse(lcodegen.generateAndCompileAxisCode(lwsdl, "", "", lhome.getAbsolutePath(), System.getProperty("java.home"), "org.example.nostudio", ""));
    assertTrue(lcodegen.getLastError(), lcodegen.getLastError().startsWith("callAnt in codegen: the client did not build"));
  }
}
