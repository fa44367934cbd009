package xjava.file;

import java.io.File;

/**
 * Prepares the folders that output files are written to.
 */
public class xFile {

/** Makes the folders that a write to path needs. Existing folders stay as they are.
*
* @param path (String) A file name with an extension, whose parent folders are made, or a folder,
* which is made itself.
*
*/
public static void mkdir(
  String path) 
{
  File folder = new File(path).getAbsoluteFile();
  if (folder.getName().lastIndexOf('.') > 0) { folder = folder.getParentFile(); }
  folder.mkdirs();
}

}
