/*
 * Manual driver that points codegen at fixed Windows folders and a local WSDL file, then generates
 * and compiles Axis code and builds services. main does nothing, so this runs only when the
 * constructor is called.
 */
package webcore;

/**
 * test generation code.
 */
public class TestCodeGen
{
  public static void main(String args[])
  {
  }

  public TestCodeGen()
  {
    codegen codeGen = new codegen();
    
    String corepath = "C:\\builds\\420-001\\";
    String wsdl = "C:\\Bugs\\Webservices\\Sample\\villes.wsdl";
    String omnisPath = corepath + "java\\omnis";
    String buildPath = corepath + "java\\build";
    String deployPath = corepath + "java\\webservices";
    String objectName = "JavaTest";
    String username = "";
    String password = "";
    
    codeGen.setOmnisGenFolder(omnisPath);
    codeGen.setBuildFolder(buildPath);
    codeGen.setDeployFolder(deployPath);
    
    codeGen.mWSDL = wsdl;
    // The build path gets its own sub-folder ending in a separator, set on the field after
    // setBuildFolder.
    codeGen.mBuildPath = buildPath + "\\myPath\\";

    codeGen.generateAndCompileAxisCode(wsdl, username, password, false);
    codeGen.buildServices(wsdl, objectName, false);
  }
}
