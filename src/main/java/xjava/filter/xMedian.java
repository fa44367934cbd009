/*
 * Filters 2D images or a 3D volume with a median filter: each pixel or voxel becomes the median of
 * a size-wide square or cube around it. main parses the options and reads the data through
 * xImageVolIO. It then either treats the input path as one volume for med3D or loops over the
 * listed files and calls med2D on each. RGB data is split into three channels that are filtered
 * separately and then repacked. Every filter method returns a new array of the input's length: the
 * interior is filled from full windows and the borders from windows clipped to the data. Optional
 * boolean masks pick the positions that change, and the threaded 3D path shares one claim array
 * and one output array between workers that each own a scratch window.
 */
package xjava.filter;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**
 * This program can perform median filtering of 2D images or 3D volumes.
 *
 */
public class xMedian {

/**
 * Stream for the settings, progress and mismatch messages printed by main and by the filter
 * methods, including those printed from worker threads. It is public and static, so a caller can
 * reassign it to redirect all of that output at once.
 */
public static PrintStream ps = System.out;

/** The main method.

<pre>

Default for argv is "-u"

Option "-i  <inputPath>" sets the input image path.  (Default: null)

Option "-o  <outputPath>" sets the output image path.  (Default: null)

Option "-p  <preamble>" sets the preamble for the output image name.  (Default: x)

Option "-m  <maskPath>" sets the path for the mask image.  (Default: null)

Option "-s  <size>" set the size of the median filter window.  (Default: 3)

Option "-q  <#process>" sets the number of parallel processes.  (Default: 1)

Option "-z" sets 3D filtering mode if checked.  (Default: false)

Option "-d" sets "display image" mode if checked.  (Default: false)

Option "-v" sets "verbose" mode if checked.  (Default: false)

</pre>

*/
public static void main(
  String[] argv) 
{
  // These defaults are the values used when an option is absent. They are also built into the help
  // texts passed to xArgs below, so they must be assigned before that call.
  String inputPath = null;
  String outputPath = null;
  String preamble = "x";
  String maskPath = null;
  int filterSize = 3;
  int numProcesses = 1;
  boolean is3D = false;
  boolean display = false;
  boolean verbose = false;

  // With no arguments at all, the single "-u" is handed to xArgs.getArgs instead; what that option
  // does is decided inside xArgs.
  if (argv.length == 0) { argv = new String[] {"-u"}; }

  // Open the argument list:
  Object[] args = xArgs.getArgs(argv, "xjava.filter.xMedian",
    "This program provides median filtering of 2D images or 3D image volumes.",
    (new xArgs())
    .put("-i  <inputPath>", 's', "Input image or volume.  (Default: '" + inputPath + "')")
    .put("-o  <outPath>", 's', "Path for output image or  volume.  (Default: '" + outputPath + "')")
    .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + preamble + "')")
    .put("-m  <maskPath>", 's', "Path for mask image (folder, or file name if multiple image mode is selected): if a mask image is defined, the thresholding is applied to the masked regions only.  (Default: '" + maskPath + "')")
    .put("-s  <size>", 'i', "Size of median filter.  (Default: '" + filterSize + "')")
    .put("-q <#process>", 'i', "Number of parallel processes (Tschumperle 3D only).  (Default: '" + numProcesses + "')")
    .put("-z", 'b', "Evaluation of 3D volume (instead of slice-wise)?  (Default: '" + is3D + "')")
    .put("-d", 'b', "Display images?  (Default: '" + display + "')")
    .put("-v", 'b', "Verbose?  (Default: '" + verbose + "')"));

  // Parse parameters from the argument list:
  int argIndex = 0;
  // getArgs returns one slot per put call, in the same order, holding null when that option was
  // not given. argIndex must therefore advance in exactly the order of the puts above, and adding
  // or moving an option means changing both lists together.
  if (args[argIndex++] != null) { inputPath = (String)args[argIndex - 1]; }
  if (args[argIndex++] != null) { outputPath = (String)args[argIndex - 1]; }
  if (args[argIndex++] != null) { preamble = (String)args[argIndex - 1]; }
  // The mask path has its backslashes turned into forward slashes, so later path handling only
  // needs to deal with '/'.
  if (args[argIndex++] != null) { maskPath = ((String)args[argIndex - 1]).replace('\\', '/'); }
  // Integer options arrive as Integer objects. The -s value becomes the window edge used by every
  // filter method, which derives its reach from size / 2 and size - size / 2 - 1.
  if (args[argIndex++] != null) { filterSize = ((Integer)args[argIndex - 1]).intValue(); }
  if (args[argIndex++] != null) { numProcesses = ((Integer)args[argIndex - 1]).intValue(); }
  // Flag options carry no value: a non-null slot means the flag was present, and it flips the
  // false default to true.
  if (args[argIndex++] != null) { is3D = !is3D; }
  if (args[argIndex++] != null) { display = !display; }
  if (args[argIndex++] != null) { verbose = !verbose; }

  // Rebuilds the command line from the raw argv, so the echo shows the arguments as typed rather
  // than the parsed values.
  if (verbose) {
    String callLine = "java xjava.filter.xMedian";
    for (int k = 0; k < argv.length; k++) { callLine += " " + argv[k]; }
    ps.println("Call: " + callLine);
  }

  // Check defaults:
  if (numProcesses <= 0) { numProcesses = Runtime.getRuntime().availableProcessors(); }

  // Prints the effective settings after defaults are applied, so numProcesses already shows the
  // processor count when -q was 0 or negative.
  if (verbose) {
    ps.println("Path to input image:          " + inputPath);
    ps.println("Path to mask image:           " + maskPath);
    ps.println("Path for output image:        " + outputPath);
    ps.println("Preamble:                     " + preamble);
    ps.println("Median filter size:           " + filterSize);
    ps.println("Number of parallel processes: " + numProcesses);
    ps.println("3D processing:                " + is3D);
    ps.println("Display images:               " + display);
    ps.println("Verbose:                      " + verbose);
  }

  // Lists the input entries through xList with the xImageFileFilter_Median filter and false as the
  // third argument. The length of this array decides below between volume mode and the per-image
  // loop.
  String[] inputFiles = xList.listFiles(inputPath, new xImageFileFilter_Median(), false);
  String[] maskFiles = null;
  // Mask files are listed in the same way, but only when -m was given. Otherwise maskFiles stays
  // null, and the 2D loop then skips masking entirely.
  if (maskPath != null) { maskFiles = xList.listFiles(maskPath, new xImageFileFilter_Median(), false); }

  // Start time for the total duration that is printed at the very end in verbose mode.
  long startTime = System.currentTimeMillis();
  if (verbose) { ps.println("Start at " + Calendar.getInstance().getTime()); }

  // Volume mode needs both -z and more than one listed file. A single listed file, or any listing
  // without -z, goes through the per-image loop instead.
  if ((inputFiles.length > 1) && is3D) {
    if (verbose) { ps.println(); ps.println("get image volume..."); }

    // Exit if input path not found:
    if (inputPath == null) { return; }
    // The whole input path, not a single listed file, is handed to readVolX as the volume
    // location.
    String inputVolPath = inputPath.replace('\\', '/');

    // Read volume:
    Object[] volData = xImageVolIO.readVolX(inputVolPath);
    // readVolX returns the voxel array, then {width, height, depth}, then {bits per sample, band
    // count}; the casts that follow rely on that layout.
    Object volume = volData[0];
    int width = ((int[])volData[1])[0];
    int height = ((int[])volData[1])[1];
    int depth = ((int[])volData[1])[2];
    int bits = ((int[])volData[2])[0];
    int bands = ((int[])volData[2])[1];

    if (verbose) {
      ps.println("Image volume: " + inputVolPath);
      ps.println("mx, my, mz: (" + width + ", " + height + ", " + depth + ")");
      ps.println("numBits, numBands: (" + bits + ", " + bands + ")");
    }
    // Single-band volumes go to DispVol. Any other band count is shown as packed RGB, which casts
    // the volume to int[].
    if (display) {
      if (bands == 1) { xDisplay.DispVol(width, height, 1024, 1024, 2, volume, "original volume", true, 2); }
      else { xDisplay.DispRgbVol(width, height, depth, 1024, 1024, 2, (int[])volume, "original volume", true); }
    }

    // Read mask volume as a boolean array:
    boolean[] volMask = null;
    // readMskVol returns width, height and depth as Integer objects, followed by the boolean mask.
    // If any axis differs from the image, a message is printed and main returns without filtering
    // or writing anything.
    if (maskPath != null) {
      if (verbose) { ps.println("get mask..."); }
      Object[] maskData = xImageVolIO.readMskVol(maskPath, 1, Integer.MAX_VALUE);
      int maskWidth = ((Integer)maskData[0]).intValue();
      int maskHeight = ((Integer)maskData[1]).intValue();
      int maskDepth = ((Integer)maskData[2]).intValue();
      volMask = (boolean[])maskData[3];
      if ((maskWidth != width) || (maskHeight != height) || (maskDepth != depth)) {
        ps.println("******** mask size (" + maskWidth + ", " + maskHeight + ", " + maskDepth + ") does not match image size (" + width + ", " + height + ", " + depth + ") ********");
        return;
      }
    }

    if (verbose) { ps.println("median filtering..."); }
    // Stays null for band counts other than 1 and 3, since only those two cases are filtered
    // below.
    Object filtered = null;
    // One band is filtered directly with numProcesses workers. Whether readVolX produced int[] or
    // float[] selects the branch inside med3D.
    if (bands == 1) {
      filtered = med3D(filterSize, width, height, depth, volume, volMask, verbose, numProcesses);
    } else if (bands == 3) {
      // Packed RGB voxels are split with java.awt.Color into three channel arrays holding values
      // 0..255. A median of values in that range stays in it, so the Color(r, g, b) constructor
      // used to repack them cannot be handed an out-of-range channel. The repacked pixels come out
      // fully opaque.
      int[] red = new int[width * height * depth];
      int[] green = new int[width * height * depth];
      int[] blue = new int[width * height * depth];
      for (int k = 0; k < width * height * depth; k++) {
        red[k] = (new Color(((int[])volume)[k])).getRed();
        green[k] = (new Color(((int[])volume)[k])).getGreen();
        blue[k] = (new Color(((int[])volume)[k])).getBlue();
      }
      // The three channel passes run one after another, each with its own pool of workers and the
      // same mask, so peak memory holds the three input channels plus the outputs made so far.
      int[] redOut = (int[])med3D(filterSize, width, height, depth, red, volMask, verbose, numProcesses);
      int[] greenOut = (int[])med3D(filterSize, width, height, depth, green, volMask, verbose, numProcesses);
      int[] blueOut = (int[])med3D(filterSize, width, height, depth, blue, volMask, verbose, numProcesses);
      filtered = new int[width * height * depth];
      for (int k = 0; k < width * height * depth; k++) {
        ((int[])filtered)[k] = (new Color(redOut[k], greenOut[k], blueOut[k])).getRGB();
      }
    }

    // The volume writers take a folder and the preamble rather than a file name, so mkdir creates
    // the folder first. How the slice files are named is left to xImageVolIO.
    if (outputPath != null) {
      outputPath = outputPath.replace('\\', '/');
      if (verbose) { ps.println("write image volume to " + outputPath); }
      xFile.mkdir(outputPath);
      if (bands == 1) {
        if (bits == 8) {
          int[] buf = new int[width * height * depth];
          // Copies the int result into a new buffer for the writer. For 8- and 16-bit sample
          // values, passing each one through Math.round returns it unchanged.
          for (int k = 0; k < width * height * depth; k++) { buf[k] = Math.round(((int[])filtered)[k]); }
          xImageVolIO.writeVol(outputPath, preamble, buf, new int[] {width, height, depth}, null);
        } else if (bits == 16) {
          int[] buf = new int[width * height * depth];
          for (int k = 0; k < width * height * depth; k++) { buf[k] = Math.round(((int[])filtered)[k]); }
          xImageVolIO.writeVol16(outputPath, preamble, buf, new int[] {width, height, depth}, null);
        } else if (bits == 32) {
          // 32-bit single-band data is cast to float[], matching the float[] that med3D returns
          // for float input.
          xImageVolIO.writeVol32(outputPath, preamble, (float[])filtered, new int[] {width, height, depth}, null);
        }
      } else if (bands == 3) {
        // Only 8-bit RGB volumes are written. Any other bit depth prints a message to System.out,
        // not to ps, and writes nothing.
        if (bits == 8) {
          int[] buf = new int[width * height * depth];
          for (int k = 0; k < width * height * depth; k++) { buf[k] = Math.round(((int[])filtered)[k]); }
          xImageVolIO.writeVolRGB(outputPath, preamble, buf, new int[] {width, height, depth}, null);
        } else { System.out.println("unknown image format!"); }
      }
    }
    // The filtered volume is shown with the same viewer choice as the original, so the two windows
    // can be compared.
    if (display) {
      if (bands == 1) { xDisplay.DispVol(width, height, 1024, 1024, 2, filtered, "filtered volume", true, 2); }
      else { xDisplay.DispRgbVol(width, height, depth, 1024, 1024, 2, (int[])filtered, "filtered volume", true); }
    }
  } else {
    // Per-image mode: each listed file is read, optionally masked, filtered in 2D and written
    // before the next file starts. A mismatched mask ends main and leaves the remaining files
    // unprocessed.
    for (int k = 0; k < inputFiles.length; k++) {
      String inPath = inputFiles[k];
      if (verbose) { ps.println(); ps.println("get image..."); }

      // Exit if image is not found:
      if (inPath == null) { return; }
      // Normalising the path here matters because the output name is later cut at the last '/'.
      inPath = inPath.replace('\\', '/');

      // Read input image:
      Object[] imgData = xImageVolIO.readImaX(inPath);
      // readImaX uses the same layout as readVolX without depth: pixels, then {width, height},
      // then {bits, bands}.
      Object img = imgData[0];
      int w = ((int[])imgData[1])[0];
      int h = ((int[])imgData[1])[1];
      int bits = ((int[])imgData[2])[0];
      int bands = ((int[])imgData[2])[1];
      if (inPath != null) { inPath = inPath.replace('\\', '/'); }
      // outputPath is reassigned, so later iterations already see the slash-converted form.
      if (outputPath != null) { outputPath = outputPath.replace('\\', '/'); }
      if (verbose) {
        ps.println("Image: " + inPath);
        ps.println("mx, my: (" + w + ", " + h + ")");
        ps.println("numBits, numBands: (" + bits + ", " + bands + ")");
      }
      // Shows the unfiltered image first, choosing the grey or the RGB viewer by band count.
      if (display) {
        if (bands == 1) { xDisplay.DispIma(w, h, img, "original image", true, 2); }
        else { xDisplay.DispRgbIma(w, h, (int[])img, "original image", true); }
      }

      // Read mask image:
      boolean[] imgMask = null;
      if (maskFiles != null) {
        if (verbose) { ps.println("get mask..."); }
        // With fewer mask files than images, the last mask is reused for all remaining images. For
        // example, three images and one mask all use maskFiles[0].
        Object[] mskData = xImageVolIO.readMsk(maskFiles[(k < maskFiles.length) ? k : (maskFiles.length - 1)]);
        imgMask = (boolean[])mskData[0];
        int[] mskSize = (int[])mskData[1];
        // A mask must match the image exactly in width and height, because med2D indexes both with
        // the same x + y * w.
        if ((mskSize[0] != w) || (mskSize[1] != h)) {
          ps.println("******** mask size (" + mskSize[0] + ", " + mskSize[1] + ") does not match image size (" + w + ", " + h + ") ********");
          return;
        }
      }

      if (verbose) { ps.println("median filtering..."); }
      Object filtered = null;
      // Single-band images go to the masked med2D overload, which passes a null mask on to the
      // unmasked version.
      if (bands == 1) {
        filtered = med2D(filterSize, w, h, img, imgMask);
      } else if (bands == 3) {
        // Same channel split as in volume mode: three 0..255 arrays are filtered separately and
        // repacked into opaque RGB values.
        int[] red = new int[w * h];
        int[] green = new int[w * h];
        int[] blue = new int[w * h];
        for (int j = 0; j < w * h; j++) {
          red[j] = (new Color(((int[])img)[j])).getRed();
          green[j] = (new Color(((int[])img)[j])).getGreen();
          blue[j] = (new Color(((int[])img)[j])).getBlue();
        }
        int[] redOut = (int[])med2D(filterSize, w, h, red, imgMask);
        int[] greenOut = (int[])med2D(filterSize, w, h, green, imgMask);
        int[] blueOut = (int[])med2D(filterSize, w, h, blue, imgMask);
        filtered = new int[w * h];
        for (int j = 0; j < w * h; j++) {
          ((int[])filtered)[j] = (new Color(redOut[j], greenOut[j], blueOut[j])).getRGB();
        }
      }
      if (outputPath != null) {
        String baseName = inPath;
        // The output name is the preamble plus the input file name without its folders. For
        // example, inPath "in/cell.tif", an existing folder "out" and preamble "x" give
        // "out/xcell.tif".
        if (inPath.indexOf('/') >= 0) { baseName = inPath.substring(inPath.lastIndexOf('/') + 1); }
        String outFile = outputPath + "/" + preamble + baseName;
        // When outputPath is not an existing folder, it is used as the output file name itself.
        if ((new File(outputPath)).isDirectory() == false) { outFile = outputPath; }
        outputPath = outputPath.replace('\\', '/');
        if (verbose) { ps.println("write image to " + outputPath); }
        // Creates the parent folder of the final file, which covers both the folder case and the
        // plain file-name case.
        xFile.mkdir((new File(outFile)).getAbsoluteFile().getParent());
        if (bands == 1) {
          if (bits == 8) {
            int[] buf = new int[w * h];
            for (int j = 0; j < w * h; j++) { buf[j]  = Math.round(((int[])filtered)[j]); }
            xImageVolIO.writeIma(outFile, buf, w, h);
          } else if (bits == 16) {
            int[] buf = new int[w * h];
            for (int j = 0; j < w * h; j++) { buf[j]  = Math.round(((int[])filtered)[j]); }
            xImageVolIO.writeIma16(outFile, buf, w, h);
          } else if (bits == 32) {
            // 32-bit single-band images are written as float[], the type med2D returns for float
            // input.
            xImageVolIO.writeIma32(outFile, (float[])filtered, w, h);
          }
        } else if (bands == 3) {
          // As in volume mode, only 8-bit RGB is written, and other depths print a message to
          // System.out.
          if (bits == 8) {
            int[] buf = new int[w * h];
            for (int j = 0; j < w * h; j++) { buf[j]  = Math.round(((int[])filtered)[j]); }
            xImageVolIO.writeRgbIma(outFile, buf, w, h);
          } else { System.out.println("unknown image format!"); }
        }
      }
      if (display) {
        if (bands == 1) { xDisplay.DispIma(w, h, filtered, "filtered image", true, 2); }
        else { xDisplay.DispRgbIma(w, h, (int[])filtered, "filtered image", true); }
      }
    }
  }

  // xTimer.calcDHMS formats the elapsed milliseconds measured since startTime.
  if (verbose) { ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - startTime)); }
}

// MEDIAN FILTER METHODS:

/** Median filtering of 2D image (as a 1D array).
*
* @param size (int) Size of the median filter.
* @param w (int) Image width.
* @param h (int) Image height.
* @param data (Object) 1D image array.
*
*/
public static Object med2D(
  int size, 
  int w, 
  int h, 
  Object data) 
{
  // Handles int[] and float[] only. Each branch fills out in five passes: the interior, where the
  // whole window fits; the left and right edge columns of the interior rows; then the top rows and
  // the bottom rows across the full width. Together the passes cover every pixel, so out needs no
  // initial fill.
  if (data instanceof int[]) {
    // before and after are the window's reach on each side of the centre. For size 3 both are 1,
    // and for size 4 they are 2 and 1, so an even window reaches one step further towards lower
    // indices. For example, size 4 at x = 5 spans x = 3..6.
    int before = size / 2;
    int after = size - before - 1;
    int[] out = new int[w * h];
    // One buffer serves every interior pixel. It is refilled completely each time, so sorting it
    // in place loses nothing.
    int[] window = new int[size * size];
    // An odd size gives an odd count, whose middle element is the median. For example, 3 x 3 gives
    // 9 values and index 9 / 2 = 4.
    if ((size % 2) > 0) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              // The row-major index (x + dx) + (y + dy) * w stays inside the image because the
              // loop bounds keep the centre at least before and after steps from every edge.
              window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)];
            }
          }
          Arrays.sort(window);
          out[x + (y * w)] = window[window.length / 2];
        }
      }
    } else {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)];
            }
          }
          Arrays.sort(window);
          // An even count takes the mean of the two middle values, truncated by integer division.
          // For example, 16 values with sorted[7] = 3 and sorted[8] = 4 give 3.
          out[x + (y * w)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
        }
      }
    }
    // Left edge of the interior rows: only the x side can leave the image here, so only x + dx is
    // tested.
    for (int y = before; y < h - after; y++) {
      for (int x = 0; x < before; x++) {
        int cnt = 0;
        for (int dy = -before; dy <= after; dy++) {
          for (int dx = -before; dx <= after; dx++) {
            // Kept values are packed at the front of window, and cnt counts them. For size 3 at x
            // = 0, dx = -1 is skipped, leaving 2 columns x 3 rows = 6 values.
            if (0 <= x + dx) { window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)]; }
          }
        }
        // The tail of window still holds values from earlier pixels, so only the first cnt values
        // are copied out before sorting.
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        // The median rule follows cnt, not size. The 6 values from the left-edge example form an
        // even count, so the mean of sorted[2] and sorted[3] is used even for an odd window.
        if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
        else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
    // Right edge: x runs over the last after columns. For size 4 that is only x = w - 1, and for
    // size 2 (after 0) the loop does not run at all.
    for (int y = before; y < h - after; y++) {
      for (int x = w - after; x < w; x++) {
        int cnt = 0;
        for (int dy = -before; dy <= after; dy++) {
          for (int dx = -before; dx <= after; dx++) {
            if (x + dx < w) { window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)]; }
          }
        }
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
        else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
    // Top rows span the full width, so x is clipped on both sides and y only from below. The
    // corner x = 0, y = 0 with size 3 keeps 2 x 2 = 4 values and averages sorted[1] and sorted[2].
    for (int y = 0; y < before; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dy = -before; dy <= after; dy++) {
          for (int dx = -before; dx <= after; dx++) {
            if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy)) { window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)]; }
          }
        }
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
        else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
    // Bottom rows mirror the top rows: y + dy is clipped against h, and x is clipped on both
    // sides.
    for (int y = h - after; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dy = -before; dy <= after; dy++) {
          for (int dx = -before; dx <= after; dx++) {
            if ((0 <= x + dx) && (x + dx < w) && (y + dy < h)) { window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)]; }
          }
        }
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
        else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
    return out;
  } else if (data instanceof float[]) {
    // Float branch with the same five passes. The interior allocates a fresh window for each
    // pixel, and even counts are averaged without truncation, so 3.0 and 4.0 give 3.5.
    int before = size / 2;
    int after = size - before - 1;
    float[] out = new float[w * h];
    if ((size % 2) > 0) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          float[] window = new float[size * size];
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)];
            }
          }
          Arrays.sort(window);
          out[x + (y * w)] = window[window.length / 2];
        }
      }
    } else {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          float[] window = new float[size * size];
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)];
            }
          }
          Arrays.sort(window);
          out[x + (y * w)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
        }
      }
    }
    // The float left edge also tests y + dy against 0 and h. For interior rows that test always
    // passes, so the counts match the int branch.
    for (int y = before; y < h - after; y++) {
      for (int x = 0; x < before; x++) {
        float[] window = new float[size * size];
        int cnt = 0;
        for (int dy = -before; dy <= after; dy++) {
          for (int dx = -before; dx <= after; dx++) {
            if ((0 <= x + dx) && (0 <= y + dy) && (y + dy < h)) { window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)]; }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
        else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
    // Right edge for float data: x + dx < w is the clipping test that matters, and the y tests
    // again always pass.
    for (int y = before; y < h - after; y++) {
      for (int x = w - after; x < w; x++) {
        float[] window = new float[size * size];
        int cnt = 0;
        for (int dy = -before; dy <= after; dy++) {
          for (int dx = -before; dx <= after; dx++) {
            if ((x + dx < w) && (0 <= y + dy) && (y + dy < h)) { window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)]; }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
        else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
    // Top rows of the float image, clipped on both x sides and from below in y, as in the int
    // branch.
    for (int y = 0; y < before; y++) {
      for (int x = 0; x < w; x++) {
        float[] window = new float[size * size];
        int cnt = 0;
        for (int dy = -before; dy <= after; dy++) {
          for (int dx = -before; dx <= after; dx++) {
            if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy)) { window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)]; }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
        else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
    // Bottom rows of the float image; y + dy < h drops the rows below the image.
    for (int y = h - after; y < h; y++) {
      for (int x = 0; x < w; x++) {
        float[] window = new float[size * size];
        int cnt = 0;
        for (int dy = -before; dy <= after; dy++) {
          for (int dx = -before; dx <= after; dx++) {
            if ((0 <= x + dx) && (x + dx < w) && (y + dy < h)) { window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)]; }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
        else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
    return out;
  }
  // Any other array type, such as byte[] or short[], gets null.
  return null;
}

/** Median filtering of 2D image (as a 1D array).
*
* @param size (int) Size of the median filter.
* @param w (int) Image width.
* @param h (int) Image height.
* @param data (Object) 1D image array.
* @param mask (boolean[]) 1D mask array.
*
*/
public static Object med2D(
  int size, 
  int w, 
  int h, 
  Object data, 
  boolean[] mask) 
{
  // A null mask means no masking, and the call falls through to the unmasked overload, so callers
  // can pass whatever mask they hold.
  if (mask == null) { return med2D(size, w, h, data); }
  // Same five passes as the unmasked version, but a pixel whose mask entry is false copies its
  // input value, so out still has every pixel written. The window of a masked pixel still reads
  // neighbours whose mask is false; the mask only picks which centres change.
  if (data instanceof int[]) {
    int before = size / 2;
    int after = size - before - 1;
    int[] out = new int[w * h];
    // This single buffer also serves the edge passes, which is why they copy only its first cnt
    // values before sorting.
    int[] window = new int[size * size];
    if ((size % 2) > 0) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          // mask uses the same row-major index as data, so it must hold at least w * h entries.
          if (mask[x + (y * w)]) {
            int cnt = 0;
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)];
              }
            }
            Arrays.sort(window);
            out[x + (y * w)] = window[window.length / 2];
          } else { out[x + (y * w)] = ((int[])data)[x + (y * w)]; }
        }
      }
    } else {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          if (mask[x + (y * w)]) {
            int cnt = 0;
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)];
              }
            }
            Arrays.sort(window);
            out[x + (y * w)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
          } else { out[x + (y * w)] = ((int[])data)[x + (y * w)]; }
        }
      }
    }
    // Left edge columns: clipping and counts follow the unmasked version. For example, a masked
    // pixel at x = 0 with size 3 gets the mean of the middle two of 6 values.
    for (int y = before; y < h - after; y++) {
      for (int x = 0; x < before; x++) {
        if (mask[x + (y * w)]) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if (0 <= x + dx) { window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)]; }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
          else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w)] = ((int[])data)[x + (y * w)]; }
      }
    }
    // Right edge columns, clipped by x + dx < w. Unmasked pixels keep their input value.
    for (int y = before; y < h - after; y++) {
      for (int x = w - after; x < w; x++) {
        if (mask[x + (y * w)]) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if (x + dx < w) { window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)]; }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
          else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w)] = ((int[])data)[x + (y * w)]; }
      }
    }
    // Top rows of the masked int image, clipped in x on both sides and in y from below.
    for (int y = 0; y < before; y++) {
      for (int x = 0; x < w; x++) {
        if (mask[x + (y * w)]) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy)) { window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)]; }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
          else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w)] = ((int[])data)[x + (y * w)]; }
      }
    }
    // Bottom rows of the masked int image, clipped in x on both sides and in y against h.
    for (int y = h - after; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (mask[x + (y * w)]) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if ((0 <= x + dx) && (x + dx < w) && (y + dy < h)) { window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w)]; }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
          else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w)] = ((int[])data)[x + (y * w)]; }
      }
    }
    return out;
  } else if (data instanceof float[]) {
    // Float counterpart of the masked filter. Unlike the unmasked float branch, one window buffer
    // serves all pixels, with the same front-packing and copy of the first cnt values at the
    // borders.
    int before = size / 2;
    int after = size - before - 1;
    float[] out = new float[w * h];
    float[] window = new float[size * size];
    if ((size % 2) > 0) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          if (mask[x + (y * w)]) {
            int cnt = 0;
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)];
              }
            }
            Arrays.sort(window);
            out[x + (y * w)] = window[window.length / 2];
          } else { out[x + (y * w)] = ((float[])data)[x + (y * w)]; }
        }
      }
    } else {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          if (mask[x + (y * w)]) {
            int cnt = 0;
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)];
              }
            }
            Arrays.sort(window);
            out[x + (y * w)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
          } else { out[x + (y * w)] = ((float[])data)[x + (y * w)]; }
        }
      }
    }
    // Masked float left edge: only x + dx is tested, as the rows are interior ones.
    for (int y = before; y < h - after; y++) {
      for (int x = 0; x < before; x++) {
        if (mask[x + (y * w)]) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if (0 <= x + dx) { window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)]; }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
          else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w)] = ((float[])data)[x + (y * w)]; }
      }
    }
    // Masked float right edge, clipped by x + dx < w.
    for (int y = before; y < h - after; y++) {
      for (int x = w - after; x < w; x++) {
        if (mask[x + (y * w)]) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if (x + dx < w) { window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)]; }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
          else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w)] = ((float[])data)[x + (y * w)]; }
      }
    }
    // Masked float top rows; the corner pixel with size 3 averages the middle two of 4 values.
    for (int y = 0; y < before; y++) {
      for (int x = 0; x < w; x++) {
        if (mask[x + (y * w)]) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy)) { window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)]; }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
          else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w)] = ((float[])data)[x + (y * w)]; }
      }
    }
    // Masked float bottom rows, clipped against h and on both x sides.
    for (int y = h - after; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (mask[x + (y * w)]) {
          int cnt = 0;
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if ((0 <= x + dx) && (x + dx < w) && (y + dy < h)) { window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w)]; }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w)] = sorted[cnt / 2]; }
          else { out[x + (y * w)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w)] = ((float[])data)[x + (y * w)]; }
      }
    }
    return out;
  }
  return null;
}

/** Median filtering of 3D volume (as a 1D array).
*
* @param size (int) Size of the median filter.
* @param w (int) Volume width.
* @param h (int) Volume height.
* @param d (int) Volume depth.
* @param data (Object) 1D volume array.
* @param verbose (boolean) "verbose mode" if true.
*
*/
public static Object med3D(
  int size, 
  int w, 
  int h, 
  int d, 
  Object data, 
  boolean verbose) 
{
  // Serial 3D filter over a size x size x size cube. The volume is stored slice after slice with
  // plane = w * h values each, so a voxel sits at x + y * w + z * plane. Seven regions are filled
  // in turn: the interior, the two x faces and two y faces of the interior slices, and then the
  // first and last slices across their whole area. In verbose mode each region prints its name
  // followed by the z values it visits.
  if (data instanceof int[]) {
    // For size 3, before = after = 1 and the cube holds 27 values, so the interior median is at
    // index 13.
    int before = size / 2;
    int after = size - before - 1;
    int plane = w * h;
    int[] out = new int[w * h * d];
    // Shared by all regions. The interior sorts it whole, and the border regions copy only their
    // first cnt values.
    int[] window = new int[size * size * size];
    if (verbose) { ps.print("center"); }
    if ((size % 2) > 0) {
      for (int z = before; z < d - after; z++) {
        if (verbose) { ps.print(" " + z); }
        for (int y = before; y < h - after; y++) {
          for (int x = before; x < w - after; x++) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  // No bounds checks are needed here, because x, y and z all stay at least before
                  // from the low side and after from the high side.
                  window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
            Arrays.sort(window);
            out[x + (y * w) + (z * plane)] = window[window.length / 2];
          }
        }
      }
      if (verbose) { ps.println(); }
    } else {
      for (int z = before; z < d - after; z++) {
        if (verbose) { ps.print(" " + z); }
        for (int y = before; y < h - after; y++) {
          for (int x = before; x < w - after; x++) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
            Arrays.sort(window);
            // For even sizes, the mean of the two middle values, truncated. For size 2 the cube
            // has 8 values and sorted[3] and sorted[4] are averaged.
            out[x + (y * w) + (z * plane)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
          }
        }
      }
      if (verbose) { ps.println(); }
    }
    if (verbose) { ps.print("lower x"); }
    // x faces of the interior slices and rows: y and z cannot leave the volume here, so only x is
    // tested.
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = before; y < h - after; y++) {
        for (int x = 0; x < before; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                // For size 3 at x = 0, the dx = -1 column is dropped, leaving 2 x 3 x 3 = 18
                // values. That is an even count, so sorted[8] and sorted[9] are averaged.
                if ((0 <= x + dx) && (x + dx < w)) {
                  window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          // A fresh array sized to cnt keeps stale values in the tail of window out of the sort.
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper x"); }
    // Upper x face: x covers the last after columns. With after 0, as for size 2, the loop is
    // empty.
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = before; y < h - after; y++) {
        for (int x = w - after; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w)) {
                  window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower y"); }
    // y faces cover every x of the first rows of the interior slices, so both x and y are clipped
    // while z needs no test. A corner column at x = 0, y = 0 with size 3 keeps 2 x 2 x 3 = 12
    // values.
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < before; y++) {
        for (int x = 0; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                  window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper y"); }
    // Upper y face: rows from h - after to h - 1, clipped by y + dy < h, with z still interior.
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = h - after; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                  window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower z"); }
    // The first before slices are done in full, clipping all three axes. The z + dz < d test also
    // guards volumes thinner than the window. The corner voxel (0,0,0) with size 3 keeps 2 x 2 x 2
    // = 8 values.
    for (int z = 0; z < before; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                  window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper z"); }
    // The last after slices are done in full with the same clipping on all axes. Together with the
    // first slices, they cover every z that the interior loops skip.
    for (int z = d - after; z < d; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                  window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    return out;
  } else if (data instanceof float[]) {
    // Float counterpart with the same seven regions and the same verbose labels. Even counts are
    // averaged exactly, so 2.0 and 5.0 give 3.5.
    int before = size / 2;
    int after = size - before - 1;
    int plane = w * h;
    float[] out = new float[w * h * d];
    float[] window = new float[size * size * size];
    if (verbose) { ps.print("center"); }
    if ((size % 2) > 0) {
      for (int z = before; z < d - after; z++) {
        if (verbose) { ps.print(" " + z); }
        for (int y = before; y < h - after; y++) {
          for (int x = before; x < w - after; x++) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
            Arrays.sort(window);
            out[x + (y * w) + (z * plane)] = window[window.length / 2];
          }
        }
      }
    } else {
      for (int z = before; z < d - after; z++) {
        if (verbose) { ps.print(" " + z); }
        for (int y = before; y < h - after; y++) {
          for (int x = before; x < w - after; x++) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
            Arrays.sort(window);
            out[x + (y * w) + (z * plane)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
          }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower x"); }
    // Float lower x face: 18 values for size 3 at x = 0, as in the int branch.
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = before; y < h - after; y++) {
        for (int x = 0; x < before; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w)) {
                  window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          // Copies only the cnt kept values so that earlier voxels' samples do not enter the sort.
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper x"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = before; y < h - after; y++) {
        for (int x = w - after; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w)) {
                  window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower y"); }
    // Float lower y face across the full width of the first rows of each interior slice.
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < before; y++) {
        for (int x = 0; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                  window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper y"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = h - after; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                  window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower z"); }
    // Float first slices, clipped on every axis, including the far z side for thin volumes.
    for (int z = 0; z < before; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                  window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper z"); }
    // Float last slices, which complete the cover of every voxel.
    for (int z = d - after; z < d; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                  window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        }
      }
    }
    if (verbose) { ps.println(); }
    return out;
  }
  return null;
}

/** Median filtering of 3D volume (as a 1D array), slice-wise with multiple parallel processes.
*
* @param size (int) Size of the median filter.
* @param w (int) Volume width.
* @param h (int) Volume height.
* @param d (int) Volume depth.
* @param data (Object) 1D volume array.
* @param verbose (boolean) "verbose mode" if true.
* @param threadCount (int) Number of parallel processes.
*
*/
public static Object med3D(
  int size, 
  int w, 
  int h, 
  int d, 
  Object data, 
  boolean verbose, 
  int threadCount)
{
  // xMedian keeps no instance fields, so a fresh instance only serves as the receiver for med3Da,
  // which hands itself to each worker.
  xMedian med = new xMedian();
  return med.med3Da(size, w, h, d, data, verbose, threadCount);
}

/**
 * Unmasked slice-parallel 3D filter. Each slice z goes to med3Dslice, which reads neighbouring
 * slices from data but writes only the voxels of plane z. Slices can therefore be done in any
 * order and by different threads without overlapping writes. With one thread the slices run in
 * order on the calling thread; with more, workers share them through a claim array.
 */
public Object med3Da(
  int size, 
  int w, 
  int h, 
  int d, 
  Object data, 
  boolean verbose, 
  int threadCount)
{
  // A thread count of 0 or less means one thread per available processor; for example, -q 0 on an
  // 8-processor machine gives 8.
  if (threadCount <= 0) { threadCount = Runtime.getRuntime().availableProcessors(); }
  // The single-thread path avoids creating any threads and reuses one window across all slices.
  if (threadCount == 1) {
    if (data instanceof int[]) {
      int[] out = new int[w * h * d];
      // Exactly size^3 entries, because med3Dslice sorts and indexes the whole buffer for interior
      // voxels.
      int[] window = new int[size * size * size];
      if (verbose) {
        int z;
        ps.print("med3D int[] at z: ");
        // Each z is printed before its slice is filtered, so the last number shown is the slice in
        // progress.
        for (z = 0; z < d; z++) { ps.print(" " + z);
          med3Dslice(w, h, d, z, size, (int[])data, window, out);
        }
      } else {
        for (int z = 0; z < d; z++) { med3Dslice(w, h, d, z, size, (int[])data, window, out); }
      }
      return out;
    } else if (data instanceof float[]) {
      float[] out = new float[w * h * d];
      float[] window = new float[size * size * size];
      if (verbose) {
        int z;
        ps.print("med3D float[] at z: ");
        for (z = 0; z < d; z++) { ps.print(" " + z);
          med3Dslice(w, h, d, z, size, (float[])data, window, out);
        }
      } else {
        for (int z = 0; z < d; z++) { med3Dslice(w, h, d, z, size, (float[])data, window, out); }
      }
      return out;
    }
    return null;
  }

  // If data is neither int[] nor float[], out stays null; the workers still claim every slice but
  // filter nothing, and null is returned.
  Object out = null;
  // Each thread gets its own window, since windows are sorted in place. data and out are shared,
  // because each thread writes only the planes it claimed.
  Object[] buffers = new Object[threadCount];
  if (data instanceof int[]) {
    out = new int[w * h * d];
    for (int k = 0; k < threadCount; k++) { buffers[k] = new int[size * size * size]; }
    if (verbose) { ps.print("med3D int[] at z: "); }
  } else if (data instanceof float[]) {
    out = new float[w * h * d];
    for (int k = 0; k < threadCount; k++) { buffers[k] = new float[size * size * size]; }
    if (verbose) { ps.print("med3D float[] at z: "); }
  }
  // One flag per slice, all false at the start. A worker sets claimed[z] when it takes slice z,
  // and it stops once it finds no false entry.
  boolean[] claimed = new boolean[d];

  Med3DThread[] threads = new Med3DThread[threadCount];
  for (int k = 0; k < threadCount; k++) {
    // The null mask makes every worker use the unmasked slice filter.
    threads[k] = new Med3DThread(this, w, h, d, size, data, null, buffers[k], out, verbose, claimed);
    threads[k].start();
  }
  try {
    // join makes the caller wait for each worker before the newline is printed and out is
    // returned.
    for (int k = 0; k < threadCount; k++) { threads[k].join(); }
  } catch (InterruptedException ex) {}
  if (verbose) { ps.println(); }
  return out;
}

/** Median filtering of a slice from a 3D volume (as a 1D array). 
* This method is used to perform slice-wise median filtering of a volume.
*
* @param w (int) Volume width.
* @param h (int) Volume height.
* @param d (int) Volume depth.
* @param z (int) Slice number.
* @param size (int) Size of the median filter.
* @param data (int[]) 1D volume array.
* @param window (int[]) Buffer to hold values from neighboring pixels.
* @param out (int[]) Output volume array.
*
*/
public static void med3Dslice(
  int w, 
  int h, 
  int d, 
  int z, 
  int size, 
  int[] data, 
  int[] window, 
  int[] out) 
{
  // Filters the voxels of slice z only, with the same region rules as the serial med3D. An
  // interior slice gets its interior rectangle plus the x and y border strips, while the first
  // before and last after slices are done whole with clipping on all axes. window must have
  // exactly size^3 entries, as every caller allocates, because the centre sorts and indexes its
  // full length.
  int before = size / 2;
  int after = size - before - 1;
  int plane = w * h;
  // slice center part:
  if ((size % 2) > 0) {
    // Interior-slice test. Every region below repeats it, and the last two regions cover exactly
    // the slices it rejects: z < before and z >= d - after.
    if ((before <= z) && (z < d - after)) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                // Reads size slices around z. This is why threads working on different slices
                // still read overlapping parts of data but never write them.
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
          Arrays.sort(window);
          out[x + (y * w) + (z * plane)] = window[window.length / 2];
        }
      }
    }
  } else {
    if ((before <= z) && (z < d - after)) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
          Arrays.sort(window);
          // Even sizes average the two middle values with integer truncation; for example, 5 and 8
          // give 6.
          out[x + (y * w) + (z * plane)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
        }
      }
    }
  }
  // slice lower x part:
  if ((before <= z) && (z < d - after)) {
    for (int y = before; y < h - after; y++) {
      for (int x = 0; x < before; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              // Only x is clipped for the x strips. For size 3 at x = 0 this keeps 18 of 27
              // values.
              if ((0 <= x + dx) && (x + dx < w)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        // Allocating a fresh array for each border voxel keeps the shared window free of sort side
        // effects.
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice upper x part:
  if ((before <= z) && (z < d - after)) {
    for (int y = before; y < h - after; y++) {
      for (int x = w - after; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              // Upper x strip: values with x + dx >= w are dropped, leaving the same 18 values for
              // size 3 at x = w - 1.
              if ((0 <= x + dx) && (x + dx < w)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice lower y part:
  if ((before <= z) && (z < d - after)) {
    for (int y = 0; y < before; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              // The y strips run across the whole width, so x and y are both clipped, while z
              // stays interior.
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice upper y part:
  if ((before <= z) && (z < d - after)) {
    for (int y = h - after; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              // Upper y strip: rows beyond h are dropped, and x is clipped on both sides.
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice lower z part:
  if (z < before) {
    // The first slices are done across their full area with all three axes clipped. For z = 0 and
    // size 3, the slice below is dropped entirely.
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice upper z part:
  if (d - after <= z) {
    // The last slices mirror the first ones, with z + dz < d dropping the missing slices above.
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        int[] sorted = new int[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
}

/** Median filtering of a slice from a 3D volume (as a 1D array). 
* This method is used to perform slice-wise median filtering of a volume.
*
* @param w (int) Volume width.
* @param h (int) Volume height.
* @param d (int) Volume depth.
* @param z (int) Slice number.
* @param size (int) Size of the median filter.
* @param data (float[]) 1D volume array.
* @param window (float[]) Buffer to hold values from neighboring pixels.
* @param out (float[]) Output volume array.
*
*/
public static void med3Dslice(
  int w, 
  int h, 
  int d, 
  int z, 
  int size, 
  float[] data, 
  float[] window, 
  float[] out) 
{
  // Float twin of the int slice filter, with the same region tests and buffer rules. Even counts
  // are averaged exactly; for example, middle values 2.0 and 5.0 give 3.5.
  int before = size / 2;
  int after = size - before - 1;
  int plane = w * h;
  // slice center part:
  if ((size % 2) > 0) {
    if ((before <= z) && (z < d - after)) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
          // Sorting the whole window is only correct because the caller allocated exactly size^3
          // floats.
          Arrays.sort(window);
          out[x + (y * w) + (z * plane)] = window[window.length / 2];
        }
      }
    }
  } else {
    if ((before <= z) && (z < d - after)) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
          Arrays.sort(window);
          out[x + (y * w) + (z * plane)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
        }
      }
    }
  }
  // slice lower x part:
  if ((before <= z) && (z < d - after)) {
    for (int y = before; y < h - after; y++) {
      for (int x = 0; x < before; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              // Float lower x strip, clipped in x only; the other axes are interior for this
              // slice.
              if ((0 <= x + dx) && (x + dx < w)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice upper x part:
  if ((before <= z) && (z < d - after)) {
    for (int y = before; y < h - after; y++) {
      for (int x = w - after; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if ((0 <= x + dx) && (x + dx < w)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice lower y part:
  if ((before <= z) && (z < d - after)) {
    for (int y = 0; y < before; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              // Float y strips clip x and y, across the full width.
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice upper y part:
  if ((before <= z) && (z < d - after)) {
    for (int y = h - after; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice lower z part:
  if (z < before) {
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              // Float first slices, clipped on all three axes.
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
  // slice upper z part:
  if (d - after <= z) {
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int cnt = 0;
        for (int dz = -before; dz <= after; dz++) {
          for (int dy = -before; dy <= after; dy++) {
            for (int dx = -before; dx <= after; dx++) {
              // Float last slices, clipped on all three axes.
              if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
              }
            }
          }
        }
        float[] sorted = new float[cnt];
        System.arraycopy(window, 0, sorted, 0, cnt);
        Arrays.sort(sorted);
        if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
        else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
      }
    }
  }
}

/** Masked median filtering of 3D volume (as a 1D array).
*
* @param size (int) Size of the median filter.
* @param w (int) Volume width.
* @param h (int) Volume height.
* @param d (int) Volume depth.
* @param data (Object) 1D volume array.
* @param mask (boolean[]) 1D mask array.
* @param verbose (boolean) "verbose mode" if true.
*
*/
public static Object med3D(
  int size, 
  int w, 
  int h, 
  int d, 
  Object data, 
  boolean[] mask, 
  boolean verbose) 
{
  // A null mask falls back to the unmasked serial filter. Otherwise every voxel is still written:
  // true mask entries get the median of their clipped cube, and false ones copy their input value.
  if (mask == null) { return med3D(size, w, h, d, data, verbose); }
  // mask is indexed exactly like data, so it needs at least w * h * d entries.
  if (data instanceof int[]) {
    int before = size / 2;
    int after = size - before - 1;
    int plane = w * h;
    int[] out = new int[w * h * d];
    int[] window = new int[size * size * size];
    if (verbose) { ps.print("center"); }
    if ((size % 2) > 0) {
      for (int z = before; z < d - after; z++) {
        if (verbose) { ps.print(" " + z); }
        for (int y = before; y < h - after; y++) {
          for (int x = before; x < w - after; x++) {
            // The window of a masked voxel still includes neighbours whose mask is false; only the
            // centre's mask entry is consulted.
            if (mask[x + (y * w) + (z * plane)]) {
              int cnt = 0;
              for (int dz = -before; dz <= after; dz++) {
                for (int dy = -before; dy <= after; dy++) {
                  for (int dx = -before; dx <= after; dx++) {
                    window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
              Arrays.sort(window);
              out[x + (y * w) + (z * plane)] = window[window.length / 2];
            } else { out[x + (y * w) + (z * plane)] = ((int[])data)[x + (y * w) + (z * plane)]; }
          }
        }
      }
    } else {
      for (int z = before; z < d - after; z++) {
        if (verbose) { ps.print(" " + z); }
        for (int y = before; y < h - after; y++) {
          for (int x = before; x < w - after; x++) {
            if (mask[x + (y * w) + (z * plane)]) {
              int cnt = 0;
              for (int dz = -before; dz <= after; dz++) {
                for (int dy = -before; dy <= after; dy++) {
                  for (int dx = -before; dx <= after; dx++) {
                    window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
              Arrays.sort(window);
              // Even sizes give the truncated mean of the two middle values, as in the unmasked
              // filter.
              out[x + (y * w) + (z * plane)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
            } else { out[x + (y * w) + (z * plane)] = ((int[])data)[x + (y * w) + (z * plane)]; }
          }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower x"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = before; y < h - after; y++) {
        for (int x = 0; x < before; x++) {
          // x faces of the masked volume: a masked voxel at x = 0 with size 3 uses 18 values,
          // while an unmasked one keeps its input.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w)) {
                    window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            int[] sorted = new int[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((int[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper x"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = before; y < h - after; y++) {
        for (int x = w - after; x < w; x++) {
          // Upper x face, clipped by x + dx < w, with the mask checked before any window is built.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w)) {
                    window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            int[] sorted = new int[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((int[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower y"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < before; y++) {
        for (int x = 0; x < w; x++) {
          // y faces: x and y clipped, z interior. A masked corner column with size 3 gets the
          // median of 12 values.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                    window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            int[] sorted = new int[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((int[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper y"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = h - after; y < h; y++) {
        for (int x = 0; x < w; x++) {
          // Upper y face of the masked int volume, clipped against h.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                    window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            int[] sorted = new int[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((int[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower z"); }
    for (int z = 0; z < before; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          // First slices in full, clipped on all axes. Unmasked voxels here are copied just like
          // those in the interior.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                    window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            int[] sorted = new int[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((int[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper z"); }
    for (int z = d - after; z < d; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          // Last slices in full. Together with the first slices they finish the cover, so out has
          // no unwritten voxels.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                    window[cnt++] = ((int[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            int[] sorted = new int[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((int[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    return out;
  } else if (data instanceof float[]) {
    // Float counterpart of the masked serial filter, with exact averaging for even counts.
    int before = size / 2;
    int after = size - before - 1;
    int plane = w * h;
    float[] out = new float[w * h * d];
    float[] window = new float[size * size * size];
    if (verbose) { ps.print("center"); }
    if ((size % 2) > 0) {
      for (int z = before; z < d - after; z++) {
        if (verbose) { ps.print(" " + z); }
        for (int y = before; y < h - after; y++) {
          for (int x = before; x < w - after; x++) {
            // Only voxels whose mask entry is true are filtered; the rest copy their float input
            // unchanged.
            if (mask[x + (y * w) + (z * plane)]) {
              int cnt = 0;
              for (int dz = -before; dz <= after; dz++) {
                for (int dy = -before; dy <= after; dy++) {
                  for (int dx = -before; dx <= after; dx++) {
                    window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
              Arrays.sort(window);
              out[x + (y * w) + (z * plane)] = window[window.length / 2];
            } else { out[x + (y * w) + (z * plane)] = ((float[])data)[x + (y * w) + (z * plane)]; }
          }
        }
      }
    } else {
      for (int z = before; z < d - after; z++) {
        if (verbose) { ps.print(" " + z); }
        for (int y = before; y < h - after; y++) {
          for (int x = before; x < w - after; x++) {
            if (mask[x + (y * w) + (z * plane)]) {
              int cnt = 0;
              for (int dz = -before; dz <= after; dz++) {
                for (int dy = -before; dy <= after; dy++) {
                  for (int dx = -before; dx <= after; dx++) {
                    window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
              Arrays.sort(window);
              out[x + (y * w) + (z * plane)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
            } else { out[x + (y * w) + (z * plane)] = ((float[])data)[x + (y * w) + (z * plane)]; }
          }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower x"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = before; y < h - after; y++) {
        for (int x = 0; x < before; x++) {
          // Masked float lower x face, clipped in x only.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w)) {
                    window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            float[] sorted = new float[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((float[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper x"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = before; y < h - after; y++) {
        for (int x = w - after; x < w; x++) {
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w)) {
                    window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            float[] sorted = new float[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((float[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower y"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < before; y++) {
        for (int x = 0; x < w; x++) {
          // Masked float y faces, clipped in x and y.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                    window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            float[] sorted = new float[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((float[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper y"); }
    for (int z = before; z < d - after; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = h - after; y < h; y++) {
        for (int x = 0; x < w; x++) {
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                    window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            float[] sorted = new float[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((float[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("lower z"); }
    for (int z = 0; z < before; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          // Masked float first slices, clipped on all three axes.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                    window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            float[] sorted = new float[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((float[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    if (verbose) { ps.print("upper z"); }
    for (int z = d - after; z < d; z++) {
      if (verbose) { ps.print(" " + z); }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          // Masked float last slices, clipped on all three axes.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                    window[cnt++] = ((float[])data)[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                  }
                }
              }
            }
            float[] sorted = new float[cnt];
            System.arraycopy(window, 0, sorted, 0, cnt);
            Arrays.sort(sorted);
            if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
            else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
          } else { out[x + (y * w) + (z * plane)] = ((float[])data)[x + (y * w) + (z * plane)]; }
        }
      }
    }
    if (verbose) { ps.println(); }
    return out;
  }
  return null;
}

/** Masked median filtering of 3D volume (as a 1D array), slice-wise with multiple parallel processes.
*
* @param size (int) Size of the median filter.
* @param w (int) Volume width.
* @param h (int) Volume height.
* @param d (int) Volume depth.
* @param data (Object) 1D volume array.
* @param mask (boolean[]) 1D mask array.
* @param verbose (boolean) "verbose mode" if true.
* @param threadCount (int) Number of parallel processes.
*
*/
public static Object med3D(
  int size, 
  int w, 
  int h, 
  int d, 
  Object data, 
  boolean[] mask, 
  boolean verbose, 
  int threadCount)
{
  // A fresh instance again serves only as the receiver for the masked med3Da, which passes itself
  // to its workers.
  xMedian med = new xMedian();
  return med.med3Da(size, w, h, d, data, mask, verbose, threadCount);
}

/**
 * Masked slice-parallel filter. It uses the same scheme as the unmasked med3Da, but passes the
 * mask to each slice call and to each worker, so unmasked voxels come out equal to their input.
 */
public Object med3Da(
  int size, 
  int w, 
  int h, 
  int d, 
  Object data, 
  boolean[] mask, 
  boolean verbose, 
  int threadCount)
{
  // The thread count is normalised before the null-mask check, so the unmasked delegate always
  // receives a positive count.
  if (threadCount <= 0) { threadCount = Runtime.getRuntime().availableProcessors(); }
  // Without a mask, the work goes to the unmasked threaded version instead of the masked slice
  // filters.
  if (mask == null) { return med3D(size, w, h, d, data, verbose, threadCount); }
  if (threadCount == 1) {
    if (data instanceof int[]) {
      int[] out = new int[w * h * d];
      // A single window reused across slices, sized exactly size^3 for the whole-buffer sort.
      int[] window = new int[size * size * size];
      if (verbose) {
        int z;
        ps.print("med3D int[] at z: ");
        for (z = 0; z < d; z++) { ps.print(" " + z);
          med3Dslice(w, h, d, z, size, (int[])data, mask, window, out);
        }
      } else {
        for (int z = 0; z < d; z++) { med3Dslice(w, h, d, z, size, (int[])data, mask, window, out); }
      }
      return out;
    } else if (data instanceof float[]) {
      float[] out = new float[w * h * d];
      float[] window = new float[size * size * size];
      if (verbose) {
        int z;
        ps.print("med3D float[] at z: ");
        for (z = 0; z < d; z++) { ps.print(" " + z);
          med3Dslice(w, h, d, z, size, (float[])data, mask, window, out);
        }
      } else {
        for (int z = 0; z < d; z++) { med3Dslice(w, h, d, z, size, (float[])data, mask, window, out); }
      }
      return out;
    }
    return null;
  }

  // As in the unmasked version, out stays null for unsupported data types, and the workers then
  // claim slices without writing anything.
  Object out = null;
  // Per-thread scratch windows: the only memory a worker does not share with its siblings.
  Object[] buffers = new Object[threadCount];
  if (data instanceof int[]) {
    out = new int[w * h * d];
    for (int k = 0; k < threadCount; k++) { buffers[k] = new int[size * size * size]; }
    if (verbose) { ps.print("med3D int[] at z: "); }
  } else if (data instanceof float[]) {
    out = new float[w * h * d];
    for (int k = 0; k < threadCount; k++) { buffers[k] = new float[size * size * size]; }
    if (verbose) { ps.print("med3D float[] at z: "); }
  }
  // A fresh claim array for this call, so two runs never share slice flags.
  boolean[] claimed = new boolean[d];

  Med3DThread[] threads = new Med3DThread[threadCount];
  for (int k = 0; k < threadCount; k++) {
    // A non-null mask makes each worker call the masked slice filter.
    threads[k] = new Med3DThread(this, w, h, d, size, data, mask, buffers[k], out, verbose, claimed);
    threads[k].start();
  }
  try {
    for (int k = 0; k < threadCount; k++) { threads[k].join(); }
  } catch (InterruptedException ex) {}
  if (verbose) { ps.println(); }
  return out;
}

/** Masked median filtering of a slice from a 3D volume (as a 1D array). 
* This method is used to perform slice-wise median filtering of a volume.
*
* @param w (int) Volume width.
* @param h (int) Volume height.
* @param d (int) Volume depth.
* @param z (int) Slice number.
* @param size (int) Size of the median filter.
* @param data (int[]) 1D volume array.
* @param mask (boolean[]) 1D mask array.
* @param window (int[]) Buffer to hold values from neighboring pixels.
* @param out (int[]) Output volume array.
*
*/
public static void med3Dslice(
  int w, 
  int h, 
  int d, 
  int z, 
  int size, 
  int[] data, 
  boolean[] mask, 
  int[] window, 
  int[] out) 
{
  // Masked slice filter. The region split matches the unmasked slice version, and within each
  // region a voxel with a false mask entry copies data, so plane z is fully written whatever the
  // mask holds. window must have exactly size^3 entries.
  int before = size / 2;
  int after = size - before - 1;
  int plane = w * h;
  // slice center part:
  if ((size % 2) > 0) {
    if ((before <= z) && (z < d - after)) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          // Only the centre's mask entry is read; neighbours enter the window whether or not they
          // are masked.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
            Arrays.sort(window);
            out[x + (y * w) + (z * plane)] = window[window.length / 2];
          } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
        }
      }
    }
  } else {
    if ((before <= z) && (z < d - after)) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
            Arrays.sort(window);
            out[x + (y * w) + (z * plane)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
          } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
        }
      }
    }
  }
  // slice lower x part:
  if ((before <= z) && (z < d - after)) {
    for (int y = before; y < h - after; y++) {
      for (int x = 0; x < before; x++) {
        // Masked lower x strip: clipped in x only, with unmasked voxels copied.
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice upper x part:
  if ((before <= z) && (z < d - after)) {
    for (int y = before; y < h - after; y++) {
      for (int x = w - after; x < w; x++) {
        // Masked upper x strip, clipped by x + dx < w.
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice lower y part:
  if ((before <= z) && (z < d - after)) {
    for (int y = 0; y < before; y++) {
      for (int x = 0; x < w; x++) {
        // Masked y strips span the full width and clip x and y.
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice upper y part:
  if ((before <= z) && (z < d - after)) {
    for (int y = h - after; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice lower z part:
  if (z < before) {
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // First slices: all axes clipped. A masked corner voxel with size 3 takes the mean of the
        // middle two of 8 values.
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice upper z part:
  if (d - after <= z) {
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Last slices: all axes clipped, completing plane z when z >= d - after.
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          int[] sorted = new int[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
}

/** Masked median filtering of a slice from a 3D volume (as a 1D array). 
* This method is used to perform slice-wise median filtering of a volume.
*
* @param w (int) Volume width.
* @param h (int) Volume height.
* @param d (int) Volume depth.
* @param z (int) Slice number.
* @param size (int) Size of the median filter.
* @param data (float[]) 1D volume array.
* @param mask (boolean[]) 1D mask array.
* @param window (float[]) Buffer to hold values from neighboring pixels.
* @param out (float[]) Output volume array.
*
*/
public static void med3Dslice(
  int w, 
  int h, 
  int d, 
  int z, 
  int size, 
  float[] data, 
  boolean[] mask, 
  float[] window, 
  float[] out) 
{
  // Float twin of the masked int slice filter, with the same mask rule and exact averaging for
  // even counts.
  int before = size / 2;
  int after = size - before - 1;
  int plane = w * h;
  // slice center part:
  if ((size % 2) > 0) {
    if ((before <= z) && (z < d - after)) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          // A false mask entry leaves the float input value in place.
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
            Arrays.sort(window);
            out[x + (y * w) + (z * plane)] = window[window.length / 2];
          } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
        }
      }
    }
  } else {
    if ((before <= z) && (z < d - after)) {
      for (int y = before; y < h - after; y++) {
        for (int x = before; x < w - after; x++) {
          if (mask[x + (y * w) + (z * plane)]) {
            int cnt = 0;
            for (int dz = -before; dz <= after; dz++) {
              for (int dy = -before; dy <= after; dy++) {
                for (int dx = -before; dx <= after; dx++) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
            Arrays.sort(window);
            out[x + (y * w) + (z * plane)] = (window[window.length / 2] + window[(window.length / 2) - 1]) / 2;
          } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
        }
      }
    }
  }
  // slice lower x part:
  if ((before <= z) && (z < d - after)) {
    for (int y = before; y < h - after; y++) {
      for (int x = 0; x < before; x++) {
        // Masked float lower x strip, clipped in x only.
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice upper x part:
  if ((before <= z) && (z < d - after)) {
    for (int y = before; y < h - after; y++) {
      for (int x = w - after; x < w; x++) {
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice lower y part:
  if ((before <= z) && (z < d - after)) {
    for (int y = 0; y < before; y++) {
      for (int x = 0; x < w; x++) {
        // Masked float y strips, clipped in x and y.
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice upper y part:
  if ((before <= z) && (z < d - after)) {
    for (int y = h - after; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice lower z part:
  if (z < before) {
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Masked float first slices, clipped on every axis.
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
  // slice upper z part:
  if (d - after <= z) {
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Masked float last slices, clipped on every axis.
        if (mask[x + (y * w) + (z * plane)]) {
          int cnt = 0;
          for (int dz = -before; dz <= after; dz++) {
            for (int dy = -before; dy <= after; dy++) {
              for (int dx = -before; dx <= after; dx++) {
                if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
                  window[cnt++] = data[(x + dx) + ((y + dy) * w) + ((z + dz) * plane)];
                }
              }
            }
          }
          float[] sorted = new float[cnt];
          System.arraycopy(window, 0, sorted, 0, cnt);
          Arrays.sort(sorted);
          if ((cnt % 2) > 0) { out[x + (y * w) + (z * plane)] = sorted[cnt / 2]; }
          else { out[x + (y * w) + (z * plane)] = (sorted[cnt / 2] + sorted[(cnt / 2) - 1]) / 2; }
        } else { out[x + (y * w) + (z * plane)] = data[x + (y * w) + (z * plane)]; }
      }
    }
  }
}

/**
 * Slice worker that claims slices from a shared claimed array like Med3DThread, but always calls
 * the masked slice filters, so it needs a non-null mask. In verbose mode it prints a type label
 * for each slice without the slice number.
 */
private static class Med3D extends Thread {

  private int w;
  private int h;
  private int d;
  private int size;
  /**
   * Input volume, an int[] or float[] shared with the caller and with other workers. It is only
   * read.
   */
  private Object data;
  private boolean[] mask;
  /**
   * This worker's own scratch window, of the same element type as data and exactly size^3 long.
   */
  private Object window;
  /**
   * Output volume shared by all workers; each one writes only the planes of the slices it claimed.
   */
  private Object out;
  private boolean verbose;
  /**
   * Flag per slice shared by all workers; a true entry means some worker has taken that slice.
   */
  private boolean[] claimed;
  private final xMedian outer;

  /**
   * Stores references only: the arrays are the ones the caller allocated, and data, out and
   * claimed stay shared with the other workers.
   */
  public Med3D(xMedian par, int width, int height, int depth, int sz, Object dat, boolean[] msk, 
    Object buf, Object res, boolean verb, boolean[] flag) 
  {
    super();
    outer = par;
    w = width;
    h = height;
    d = depth;
    size = sz;
    data = dat;
    mask = msk;
    window = buf;
    out = res;
    verbose = verb;
    claimed = flag;
  }

  /**
   * Repeats a cycle: find the first unclaimed slice, mark it and filter it. It stops once a full
   * scan finds none, and each scan restarts at slice 0, so slices are handed out from the front of
   * the volume.
   */
  public void run() {
    boolean done = false;
    while (!done) {
      // claim the next slice not yet taken by any thread:
      int z;
      // The empty-bodied loop stops at the first false flag; z equals claimed.length when every
      // slice is taken.
      for (z = 0; (z < claimed.length) && (claimed[z] == true); z++) {}
      if (z >= claimed.length) { done = true; }
      else {
        claimed[z] = true;
      }
      if (!done) {
        // The data type picks the int or float slice filter, and the window and out casts must
        // match it.
        if (data instanceof int[]) {
          if (verbose) { ps.print("med3D int[] at z"); }
          med3Dslice(w, h, d, z, size, (int[])data, mask, (int[])window, (int[])out);
        }
        if (data instanceof float[]) {
          if (verbose) { ps.print("med3D float[] at z"); }
          med3Dslice(w, h, d, z, size, (float[])data, mask, (float[])window, (float[])out);
        }
      }
    }
  }
}

/**
 * Worker used by both med3Da methods. It shares claimed, data and out with its sibling threads and
 * owns only its window. It picks the masked or unmasked slice filter by whether mask is null.
 */
private static class Med3DThread extends Thread {

  private int w;
  private int h;
  private int d;
  private int size;
  private Object data;
  private boolean[] mask;
  private Object window;
  private Object out;
  private boolean verbose;
  private boolean[] claimed;
  private final xMedian outer;

  public Med3DThread(xMedian par, int width, int height, int depth, int sz, Object dat, boolean[] msk, 
    Object buf, Object res, boolean verb, boolean[] flag) 
  {
    super();
    outer = par;
    w = width;
    h = height;
    d = depth;
    size = sz;
    data = dat;
    mask = msk;
    window = buf;
    out = res;
    verbose = verb;
    claimed = flag;
  }

  /**
   * Claims slices in the same way as Med3D until none are left. Because each slice writes only its
   * own plane of out, the order in which workers finish does not change the result.
   */
  public void run() {
    boolean done = false;
    while (!done) {
      // claim the next slice not yet taken by any thread:
      int z;
      // Scans from slice 0 each time and stops at the first flag still false.
      for (z = 0; (z < claimed.length) && (claimed[z] == true); z++) {}
      if (z >= claimed.length) { done = true; }
      else {
        claimed[z] = true;
      }
      if (!done) {
        // Slice numbers are printed in claim order, so with several threads they can appear
        // interleaved and out of sequence.
        if (verbose) { ps.print(" " + z); }
        if (data instanceof int[]) {
          // A null mask selects the unmasked int slice filter; otherwise the mask is passed on.
          if (mask == null) { med3Dslice(w, h, d, z, size, (int[])data, (int[])window, (int[])out); }
          else { med3Dslice(w, h, d, z, size, (int[])data, mask, (int[])window, (int[])out); }
          // Goes straight to the next claim and skips the float test, which cannot match int data
          // anyway.
          continue;
        }
        if (data instanceof float[]) {
          // The float path chooses between masked and unmasked filtering in the same way as the
          // int path.
          if (mask == null) { med3Dslice(w, h, d, z, size, (float[])data, (float[])window, (float[])out); }
          else { med3Dslice(w, h, d, z, size, (float[])data, mask, (float[])window, (float[])out); }
        }
      }
    }
  }
}

}
