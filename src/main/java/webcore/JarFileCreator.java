/*
 * Packs each sub-folder of a given folder into a jar with an empty manifest; plain files at the
 * top level are left out. createJarArchive walks the top level and hands each sub-folder to
 * addFiles, which recurses and writes every file as an entry named by its path below the top
 * folder, with "/" separators. Progress and errors go to the console shared through codegen, and
 * failures return false rather than throw.
 */
package webcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Packs the sub-folders of a folder into a jar archive.
 */
public class JarFileCreator
{
  /**
   * Copy buffer size in bytes; it is public and not final, so other code can change it before a
   * call.
   */
  public static int BUFFER_SIZE = 10240;

  private final iConsole mConsole = codegen.mConsole;

  /**
   * Returns true only when every sub-folder was added; if pArchiveFolder is not a readable
   * directory, listFiles gives null and the resulting exception also ends in false.
   */
  protected boolean createJarArchive(File archiveFile, String pArchiveFolder)
  {
    try (FileOutputStream    stream = new FileOutputStream(archiveFile);
         JarOutputStream     out = new JarOutputStream(stream, new Manifest()))
    {
      File                dir = new File(pArchiveFolder);
      File                files[] = dir.listFiles();
      int                 i, size = files.length;

      for (i = 0; i < size; i++)
      {
        if (files[i].exists())
        {
          if (files[i].isDirectory())
          {
            // The prefix ends with "/" so entries nest under the folder, e.g. sub-folder "lib"
            // holding a.class gives entry "lib/a.class".
            String path = files[i].getName() + "/";
            addFiles(stream, out, files[i].toString(), path);
          }
        }
      }

      mConsole.println("Adding completed OK");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      mConsole.println("Error: " + ex.getMessage());
      return false;
    }
    return true;
  }
  /**
   * Depth-first; pPath is the entry prefix built so far, e.g. "lib/x/". Folders get no entry of
   * their own, only the files under them, and a missing folder throws, which the caller turns into
   * false.
   */
  private void addFiles(FileOutputStream stream, JarOutputStream out, String pArchiveFolder, String pPath) throws Exception
  {
    File    sourceDir;
    File    tobeJared[] = null;
    
    sourceDir = new File(pArchiveFolder);
    if (sourceDir.exists())
    {
      tobeJared = sourceDir.listFiles();
      // One buffer per folder level, reused for every file copied at that level.
      byte[] buffer = new byte[BUFFER_SIZE];
      
      for (File file : tobeJared)
      {
        if (file != null && file.exists())
        {
          mConsole.println("Adding " + file.getName());
          
          if (file.isDirectory())
          {
            String path = pPath + file.getName() + "/";
            addFiles(stream, out, file.getPath(), path);
          }
          else
          {
            String entryName = pPath + file.getName();
            
            JarEntry jarAdd = new JarEntry(entryName);
            // Keeps the file's modification time on the entry instead of the time of packing.
            jarAdd.setTime(file.lastModified());
            out.putNextEntry(jarAdd);
            
            try (FileInputStream in = new FileInputStream(file))
            {
              int nRead;
              while(true)
              {
                nRead = in.read(buffer, 0, buffer.length);
                // read returns -1 at end of file, which ends the copy of this entry.
                if (nRead <= 0)
                {
                  break;
                }
                out.write(buffer, 0, nRead);
              }
            }
          }
        }
      }
    }
    else
    {
      throw new Exception("Unable to find Folder " + pArchiveFolder);
    }
  }
}
