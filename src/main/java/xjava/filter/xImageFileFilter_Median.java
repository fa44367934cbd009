package xjava.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the image files that xMedian reads: files, not folders, whose name ends in .tif, .tiff,
 * .png, .jpg, .jpeg, .bmp or .gif, in any letter case.
 */
public class xImageFileFilter_Median implements FileFilter {

public boolean accept(
  File file) 
{
  return file.isFile() && file.getName().toLowerCase().matches(".*\\.(tif|tiff|png|jpg|jpeg|bmp|gif)");
}

}
