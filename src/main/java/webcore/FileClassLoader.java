package webcore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads a compiled class from its .class file, and the classes it refers to
 * from the same folder tree (the folder that holds its package root).
 */
public class FileClassLoader extends MultiClassLoader
{
  private final File mFile;
  private File mRoot = null;

  public FileClassLoader(String pFileName, ClassLoader pParent)
  {
    super(pParent);
    mFile = new File(pFileName);
  }

  @Override
  protected byte[] loadClassBytes(String pClassName)
  {
    String lrelative = pClassName.replace('.', File.separatorChar) + ".class";
    String lpath = mFile.getPath();
    // The root is fixed by the first requested class whose path ends the file's path, so the
    // file's own class must be loaded first. Until then every lookup returns null.
    if (mRoot == null && lpath.endsWith(File.separator + lrelative))
    {
      mRoot = new File(lpath.substring(0, lpath.length() - lrelative.length()));
    }
    if (mRoot == null)
    {
      return null;
    }
    // Classes the file refers to resolve against that root. A missing file reads as not found,
    // which leaves the class to the parent.
    File lfile = new File(mRoot, lrelative);
    if (!lfile.isFile())
    {
      return null;
    }
    try
    {
      return Files.readAllBytes(lfile.toPath());
    }
    catch (IOException e)
    {
      if (codegen.smClassLoaderLogging)
      {
        codegen.mConsole.println("FileClassLoader: could not read " + lfile + ": " + e);
      }
      return null;
    }
  }
}
