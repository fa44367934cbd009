package xjava.file;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;

import javax.imageio.ImageIO;

import xjava.filter.xImageFileFilter_Median;
import xjava.utilities.xList;

/**
 * Reads and writes images, and volumes as folders of slices, with javax.imageio. Pixel (x, y) is
 * at x + y*width, voxel (x, y, z) at x + y*width + z*width*height. 8- and 16-bit grey pixels are
 * int[], 32-bit float grey pixels float[], and colour pixels packed RGB in int[].
 */
public class xImageVolIO {

/** Reads an image.
*
* @param path (String) Image file.
* @return (Object[]) {pixels, int[] {width, height}, int[] {bitsPerSample, bands}}: int[] with
* bands 1 for 8- or 16-bit grey, float[] with bits 32 for float grey, and packed RGB int[] with
* bits 8 and bands 3 for any other image.
*
*/
public static Object[] readImaX(
  String path) 
{
  BufferedImage img;
  try { img = ImageIO.read(new File(path)); }
  catch (IOException ex) { throw new UncheckedIOException("cannot read image " + path, ex); }
  if (img == null) { throw new IllegalArgumentException("cannot read image " + path); }
  int w = img.getWidth();
  int h = img.getHeight();
  Raster raster = img.getRaster();
  if ((raster.getNumBands() == 1) && !(img.getColorModel() instanceof IndexColorModel)) {
    if (raster.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
      return new Object[] {raster.getSamples(0, 0, w, h, 0, (float[])null), new int[] {w, h}, new int[] {32, 1}};
    }
    return new Object[] {raster.getSamples(0, 0, w, h, 0, (int[])null), new int[] {w, h}, new int[] {raster.getSampleModel().getSampleSize(0), 1}};
  }
  return new Object[] {img.getRGB(0, 0, w, h, null, 0, w), new int[] {w, h}, new int[] {8, 3}};
}

/** Reads a mask image.
*
* @param path (String) Image file.
* @return (Object[]) {boolean[] mask, int[] {width, height}}: true where the pixel is not 0.
*
*/
public static Object[] readMsk(
  String path) 
{
  Object[] img = readImaX(path);
  boolean[] mask = new boolean[((int[])img[1])[0] * ((int[])img[1])[1]];
  for (int k = 0; k < mask.length; k++) { mask[k] = value(img, k) != 0; }
  return new Object[] {mask, img[1]};
}

/** Reads a volume from a folder of slices: its image files, sorted by name, stacked in z.
*
* @param folder (String) Folder of slices.
* @return (Object[]) {voxels, int[] {width, height, depth}, int[] {bits, bands}}, typed as by
* readImaX.
*
*/
public static Object[] readVolX(
  String folder) 
{
  String[] files = xList.listFiles(folder, new xImageFileFilter_Median(), false);
  if (files.length == 0) { throw new IllegalArgumentException("no image files in " + folder); }
  Object[] first = readImaX(files[0]);
  int[] size = (int[])first[1];
  int[] type = (int[])first[2];
  int plane = size[0] * size[1];
  Object voxels = Array.newInstance(first[0].getClass().getComponentType(), plane * files.length);
  for (int z = 0; z < files.length; z++) {
    Object[] slice = (z == 0) ? first : readImaX(files[z]);
    int[] sliceSize = (int[])slice[1];
    int[] sliceType = (int[])slice[2];
    if ((sliceSize[0] != size[0]) || (sliceSize[1] != size[1]) || (sliceType[0] != type[0]) || (sliceType[1] != type[1])) {
      throw new IllegalArgumentException("slice " + files[z] + " does not match the size or type of " + files[0]);
    }
    System.arraycopy(slice[0], 0, voxels, z * plane, plane);
  }
  return new Object[] {voxels, new int[] {size[0], size[1], files.length}, type};
}

/** Reads a mask volume from a folder of slices.
*
* @param folder (String) Folder of slices.
* @param min (int) Lowest voxel value inside the mask.
* @param max (int) Highest voxel value inside the mask.
* @return (Object[]) {Integer width, Integer height, Integer depth, boolean[] mask}: true where
* min <= voxel value <= max.
*
*/
public static Object[] readMskVol(
  String folder, 
  int min, 
  int max) 
{
  Object[] vol = readVolX(folder);
  int[] size = (int[])vol[1];
  boolean[] mask = new boolean[size[0] * size[1] * size[2]];
  for (int k = 0; k < mask.length; k++) {
    double value = value(vol, k);
    mask[k] = (min <= value) && (value <= max);
  }
  return new Object[] {size[0], size[1], size[2], mask};
}

/** Writes an 8-bit grey image; the format follows the file's extension. */
public static void writeIma(
  String path, 
  int[] pixels, 
  int w, 
  int h) 
{
  write(path, pixels, w, h, BufferedImage.TYPE_BYTE_GRAY);
}

/** Writes a 16-bit grey image; the format follows the file's extension. */
public static void writeIma16(
  String path, 
  int[] pixels, 
  int w, 
  int h) 
{
  write(path, pixels, w, h, BufferedImage.TYPE_USHORT_GRAY);
}

/** Writes a 32-bit float grey image; the format follows the file's extension. */
public static void writeIma32(
  String path, 
  float[] pixels, 
  int w, 
  int h) 
{
  write(path, pixels, w, h, BufferedImage.TYPE_CUSTOM);
}

/** Writes a packed RGB image, 8 bits a channel; the format follows the file's extension. */
public static void writeRgbIma(
  String path, 
  int[] pixels, 
  int w, 
  int h) 
{
  write(path, pixels, w, h, BufferedImage.TYPE_INT_RGB);
}

/** Writes an 8-bit grey volume, one file per slice named folder/preamble + z in four digits + "." + format (TIFF if null). */
public static void writeVol(
  String folder, 
  String preamble, 
  int[] voxels, 
  int[] dims, 
  String format) 
{
  writeSlices(folder, preamble, voxels, dims, format, BufferedImage.TYPE_BYTE_GRAY);
}

/** Writes a 16-bit grey volume, one file per slice as writeVol does. */
public static void writeVol16(
  String folder, 
  String preamble, 
  int[] voxels, 
  int[] dims, 
  String format) 
{
  writeSlices(folder, preamble, voxels, dims, format, BufferedImage.TYPE_USHORT_GRAY);
}

/** Writes a 32-bit float grey volume, one file per slice as writeVol does. */
public static void writeVol32(
  String folder, 
  String preamble, 
  float[] voxels, 
  int[] dims, 
  String format) 
{
  writeSlices(folder, preamble, voxels, dims, format, BufferedImage.TYPE_CUSTOM);
}

/** Writes a packed RGB volume, one file per slice as writeVol does. */
public static void writeVolRGB(
  String folder, 
  String preamble, 
  int[] voxels, 
  int[] dims, 
  String format) 
{
  writeSlices(folder, preamble, voxels, dims, format, BufferedImage.TYPE_INT_RGB);
}

/** Value of pixel k of an image or volume read by readImaX or readVolX; the RGB value of a colour pixel. */
private static double value(
  Object[] data, 
  int k) 
{
  if (((int[])data[2])[1] == 3) { return ((int[])data[0])[k] & 0xFFFFFF; }
  return Array.getDouble(data[0], k);
}

/** Writes the slices of a volume, each with write. */
private static void writeSlices(
  String folder, 
  String preamble, 
  Object voxels, 
  int[] dims, 
  String format, 
  int type) 
{
  int plane = dims[0] * dims[1];
  for (int z = 0; z < dims[2]; z++) {
    Object slice = Array.newInstance(voxels.getClass().getComponentType(), plane);
    System.arraycopy(voxels, z * plane, slice, 0, plane);
    write(folder + "/" + preamble + String.format("%04d", z) + "." + ((format == null) ? "tif" : format), slice, dims[0], dims[1], type);
  }
}

/** Writes int[] pixels as a BufferedImage of the given type, or float[] pixels as float grey, in
* the format that the file's extension names (TIFF without extension).
*/
private static void write(
  String path, 
  Object pixels, 
  int w, 
  int h, 
  int type) 
{
  BufferedImage img;
  if (pixels instanceof float[]) {
    ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
    img = new BufferedImage(model, model.createCompatibleWritableRaster(w, h), false, null);
    img.getRaster().setSamples(0, 0, w, h, 0, (float[])pixels);
  } else {
    img = new BufferedImage(w, h, type);
    if (type == BufferedImage.TYPE_INT_RGB) { img.setRGB(0, 0, w, h, (int[])pixels, 0, w); }
    else { img.getRaster().setSamples(0, 0, w, h, 0, (int[])pixels); }
  }
  String name = new File(path).getName();
  String format = (name.lastIndexOf('.') > 0) ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "tif";
  boolean written;
  try { written = ImageIO.write(img, format, new File(path)); }
  catch (IOException | RuntimeException ex) { throw new IllegalArgumentException("cannot write image " + path, ex); }
  if (!written) { throw new IllegalArgumentException("cannot write this image as " + format + ": " + path); }
}

}
