package xjava.file;

import java.io.File;

/**
 * Prepares the folders that output files are written to.
 */
public class xFile {

/** Makes a folder and its missing parent folders. Existing folders stay as they are.
*
* @param path (String) Folder to make.
*
*/
public static void mkdir(
  String path) 
{
  new File(path).mkdirs();
}

}
