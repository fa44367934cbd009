package xjava.utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the files that a program processes.
 */
public class xList {

/** Lists the files of a folder that a filter accepts, sorted by path.
*
* @param path (String) A folder, or any other path, which is listed as it is.
* @param filter (FileFilter) Selects the files of a folder.
* @param recursive (boolean) Searches the subfolders too if true.
* @return (String[]) The paths, with '/' as separator; an empty array for a null path.
*
*/
public static String[] listFiles(
  String path, 
  FileFilter filter, 
  boolean recursive) 
{
  if (path == null) { return new String[0]; }
  File folder = new File(path);
  if (!folder.isDirectory()) { return new String[] {path.replace('\\', '/')}; }
  ArrayList<String> list = new ArrayList<String>();
  for (File file : folder.listFiles()) {
    if (file.isDirectory()) {
      if (recursive) { Collections.addAll(list, listFiles(file.getPath(), filter, true)); }
    } else if (filter.accept(file)) { list.add(file.getPath().replace('\\', '/')); }
  }
  Collections.sort(list);
  return list.toArray(new String[0]);
}

}
