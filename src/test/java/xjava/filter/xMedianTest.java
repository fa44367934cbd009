/*
 * Tests xMedian end to end by running main on small images and volumes that the tests write with
 * javax.imageio, then reading the outputs back and checking pixels whose medians are worked out by
 * hand. It also checks the med2D, med3D and med3Dslice methods against a brute-force clipped
 * median. save, saveVolume and scaled build the inputs, run captures what main prints, and raster
 * and sorted inspect the outputs. reference and check compare library results. Each test writes
 * only inside its own TemporaryFolder. run restores System.out and xMedian.ps afterwards, so one
 * test's capture does not carry over into the next.
 */
package xjava.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.utilities.xTimer;

/**
 * Runs xMedian the way a user does, through main, on images that the tests make with javax.imageio,
 * and its filter methods the way a library user calls them.
 */
public class xMedianTest {

/**
 * JUnit makes a fresh folder before each test and deletes it afterwards, so output files and
 * folders from one test never reach another.
 */
@Rule
public TemporaryFolder tmp = new TemporaryFolder();

/** A 4 x 3 image with an outlier at (1, 1): the 3 x 3 median there is 7, at corner (0, 0) (2 + 5) / 2 = 3. */
private static final double[] IMAGE = {1, 2, 3, 4, 5, 99, 7, 8, 9, 10, 11, 12};

/** Runs main with System.out and xMedian.ps captured, and returns what it printed. */
private String run(String... argv) {
  // Both streams are redirected because usage and error text go to System.out through xArgs, while
  // progress goes to xMedian.ps; autoflush on the PrintStream keeps the buffer complete when main
  // throws.
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  PrintStream capture = new PrintStream(bytes, true);
  PrintStream old = System.out;
  System.setOut(capture);
  xMedian.ps = capture;
  // The finally block puts the old streams back even when main throws, which the failing-write and
  // missing-file tests rely on.
  try { xMedian.main(argv); }
  finally { System.setOut(old); xMedian.ps = old; }
  return bytes.toString();
}

/** Path of name in the temporary folder. */
private String path(String name) {
  return new File(tmp.getRoot(), name).getPath();
}

/** Saves a w x h image of the given BufferedImage type (-1: 32-bit float grey), bands interleaved in samples. */
private String save(String name, int type, int w, int h, double... samples) throws IOException {
  // Type -1 builds a one-band float grey image, so 32-bit inputs reach xMedian as TYPE_FLOAT
  // rasters that readImaX returns as float[].
  BufferedImage img = (type < 0)
    ? ImageTypeSpecifier.createInterleaved(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] {0}, DataBuffer.TYPE_FLOAT, false, false).createBufferedImage(w, h)
    : new BufferedImage(w, h, type);
  // setPixels converts the doubles to the raster's sample type, so scaled values such as 3.5 stay
  // exact only in the float case.
  img.getRaster().setPixels(0, 0, w, h, samples);
  File file = new File(path(name));
  // Making the parent folders lets names like "in/a.tif" create sub-folders of inputs and masks.
  file.getParentFile().mkdirs();
  // ImageIO.write returns false when no writer handles the format, so this assertion stops a test
  // from running on a file that was never written.
  assertTrue(ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), file));
  return file.getPath();
}

/** Reads an image's raster. */
private static Raster raster(String path) throws IOException {
  return ImageIO.read(new File(path)).getRaster();
}

/** Samples times factor; with (offset, multiplier) pairs, one interleaved band per pair: offset + multiplier * sample * factor. */
private static double[] scaled(double[] samples, double factor, double... bandOffsets) {
  // With three (offset, multiplier) pairs, entry k = 4 is band 1 of sample 1: out[4] =
  // bandOffsets[2] + bandOffsets[3] * samples[1] * factor.
  int bands = Math.max(1, bandOffsets.length / 2);
  double[] out = new double[samples.length * bands];
  for (int k = 0; k < out.length; k++) {
    int b = k % bands;
    out[k] = (bandOffsets.length == 0) ? samples[k] * factor : bandOffsets[2 * b] + bandOffsets[2 * b + 1] * samples[k / bands] * factor;
  }
  return out;
}

@Test
public void noArgumentsPrintsUsage() {
  String out = run();
  // The test expects main with no arguments to print the usage with the class name and
  // description.
  assertTrue(out, out.contains("xjava.filter.xMedian") && out.contains("median filtering of 2D images or 3D image volumes"));
  for (String flag : new String[] {"-i <inputPath>", "-o <outPath>", "-p <preamble>", "-m <maskPath>", "-s <size>", "-q <#process>", "-z ", "-d ", "-v ", "-u "}) {
    assertTrue(flag, out.contains(flag));
  }
  assertTrue(out.contains("Size of median filter.  (Default: '3')"));
}

@Test
public void badCommandLineNamesTheOptionAndWritesNothing() throws IOException {
  String in = save("in.tif", BufferedImage.TYPE_BYTE_GRAY, 4, 3, IMAGE);
  // The three command lines give a non-number to -s, an undeclared option, and -s with no value;
  // xArgs reports each one on the first line, followed by the usage.
  String[][] lines = {{"-i", in, "-o", path("out.tif"), "-s", "abc"}, {"-i", in, "-o", path("out.tif"), "-x"}, {"-i", in, "-o", path("out.tif"), "-s"}};
  String[] named = {"-s", "-x", "-s"};
  for (int k = 0; k < lines.length; k++) {
    String[] out = run(lines[k]).split("\n");
    // Only the first case has the bad value 'abc' to show in the message.
    assertTrue(out[0], out[0].contains(named[k]) && (k > 0 || out[0].contains("abc")));
    assertTrue(out[1].startsWith("Usage: java xjava.filter.xMedian"));
  }
  assertFalse(new File(path("out.tif")).exists());
}

@Test
public void filtersAnEightBitImageIntoNewFolders() throws IOException {
  run("-i", save("in.tif", BufferedImage.TYPE_BYTE_GRAY, 4, 3, IMAGE), "-o", path("new/sub/out.tif"), "-s", "3");
  Raster out = raster(path("new/sub/out.tif"));
  assertEquals(8, out.getSampleModel().getSampleSize(0));
  // The (1, 1) window holds 1, 2, 3, 5, 99, 7, 9, 10, 11, whose median is 7; the corner window 1,
  // 2, 5, 99 gives 3.5, which 8-bit output stores as 3.
  assertEquals(7, out.getSample(1, 1, 0));
  assertEquals(3, out.getSample(0, 0, 0));
  // At (2, 1) the window sorts to 2, 3, 4, 7, 8, 10, 11, 12, 99, so the median is 8.
  assertEquals(8, out.getSample(2, 1, 0));
  // A write that fails leaves no folder in the output file's name, so a second run writes the file.
  String in16 = save("in16.tif", BufferedImage.TYPE_USHORT_GRAY, 4, 3, IMAGE);
  // The test expects this run to throw, because writing the 16-bit grey result as JPEG fails.
  assertThrows(RuntimeException.class, () -> run("-i", in16, "-o", path("new/out.jpg")));
  assertFalse(new File(path("new/out.jpg")).exists());
}

@Test
public void keepsSixteenAndThirtyTwoBitDepth() throws IOException {
  run("-i", save("in16.tif", BufferedImage.TYPE_USHORT_GRAY, 4, 3, scaled(IMAGE, 500)), "-o", path("out16.tif"));
  Raster out = raster(path("out16.tif"));
  assertEquals(16, out.getSampleModel().getSampleSize(0));
  // With samples times 500, the (1, 1) median is 7 * 500 = 3500, and the 16-bit depth must survive
  // the round trip.
  assertEquals(3500, out.getSample(1, 1, 0));
  run("-i", save("in32.tif", -1, 4, 3, scaled(IMAGE, 0.5)), "-o", path("out32.tif"));
  out = raster(path("out32.tif"));
  assertEquals(DataBuffer.TYPE_FLOAT, out.getDataBuffer().getDataType());
  assertEquals(3.5f, out.getSampleFloat(1, 1, 0), 0f);
  // With samples halved, the corner values 0.5, 1, 2.5, 49.5 average their middle pair to 1.75,
  // kept exactly in float.
  assertEquals(1.75f, out.getSampleFloat(0, 0, 0), 0f);
}

@Test
public void filtersRgbChannelByChannel() throws IOException {
  // The bands are R = v, G = 2v and B = 255 - v; at (1, 1) this gives 7, 14 and 255 - 7 = 248, so
  // each channel is filtered on its own.
  run("-i", save("rgb.png", BufferedImage.TYPE_INT_RGB, 4, 3, scaled(IMAGE, 1, 0, 1, 0, 2, 255, -1)), "-o", path("out.png"));
  assertArrayEquals(new int[] {7, 14, 248}, raster(path("out.png")).getPixel(1, 1, (int[])null));
}

@Test
public void filtersAFolderImageByImage() throws IOException {
  save("in/a.tif", BufferedImage.TYPE_BYTE_GRAY, 4, 3, IMAGE);
  save("in/b.png", BufferedImage.TYPE_BYTE_GRAY, 4, 3, IMAGE);
  // The text file tests that only image files in the folder are filtered.
  new File(path("in/notes.txt")).createNewFile();
  tmp.newFolder("out");
  run("-i", path("in"), "-o", path("out"), "-p", "f_");
  // Each output keeps its input's name and extension behind the preamble.
  assertArrayEquals(new String[] {"f_a.tif", "f_b.png"}, sorted(path("out")));
  assertEquals(7, raster(path("out/f_b.png")).getSample(1, 1, 0));
}

@Test
public void masksFilteringIn2D() throws IOException {
  save("in/a.tif", BufferedImage.TYPE_BYTE_GRAY, 4, 3, IMAGE);
  save("in/b.tif", BufferedImage.TYPE_BYTE_GRAY, 4, 3, IMAGE);
  double[] mask = new double[12];
  // Only pixel (1, 1) is inside the mask, so it is filtered to 7 while (0, 0) keeps its original
  // 1.
  mask[5] = 255;
  save("masks/m.tif", BufferedImage.TYPE_BYTE_GRAY, 4, 3, mask);
  tmp.newFolder("out");
  // One mask in the folder serves both images.
  run("-i", path("in"), "-o", path("out"), "-m", path("masks"));
  // Without -p the output names start with "x".
  for (String name : new String[] {"xa.tif", "xb.tif"}) {
    Raster out = raster(path("out/" + name));
    assertEquals(7, out.getSample(1, 1, 0));
    assertEquals(1, out.getSample(0, 0, 0));
  }
  String printed = run("-i", path("in/a.tif"), "-o", path("none.tif"), "-m", save("small.tif", BufferedImage.TYPE_BYTE_GRAY, 3, 3, new double[9]));
  // A 3 x 3 mask against a 4 x 3 image must give this message and no output file.
  assertTrue(printed, printed.contains("******** mask size (3, 3) does not match image size (4, 3) ********"));
  assertFalse(new File(path("none.tif")).exists());
}

/** Voxels x + 3y + 9z of a 3 x 3 x 3 volume, with 200 at the centre: its 3 x 3 x 3 median is 14, at corner (0, 0, 0) (4 + 9) / 2 = 6. */
private static double[] volume() {
  double[] v = new double[27];
  // Without the outlier, the centre's window is 0 to 26 without 13; with 200 added, the fourteenth
  // of the 27 sorted values is 14. The corner window 0, 1, 3, 4, 9, 10, 12, 200 gives (4 + 9) / 2
  // = 6.5, stored as 6.
  for (int k = 0; k < 27; k++) { v[k] = (k == 13) ? 200 : k; }
  return v;
}

/** Saves the slices of a 3 x 3 volume as folder/s0.tif, s1.tif, ... */
private String saveVolume(String folder, int type, int depth, double[] samples) throws IOException {
  // The band count follows from the sample count, so one helper saves grey and RGB volumes alike.
  int bands = samples.length / (9 * depth);
  for (int z = 0; z < depth; z++) {
    save(folder + "/s" + z + ".tif", type, 3, 3, Arrays.copyOfRange(samples, z * 9 * bands, (z + 1) * 9 * bands));
  }
  return path(folder);
}

@Test
public void filtersAVolumeIn3D() throws IOException {
  // -z filters in 3D, -q 2 asks for two processes, and -p sets the slice name prefix before the
  // four-digit z.
  run("-i", saveVolume("vol", BufferedImage.TYPE_BYTE_GRAY, 3, volume()), "-o", path("out/vol"), "-z", "-q", "2", "-p", "p_");
  assertArrayEquals(new String[] {"p_0000.tif", "p_0001.tif", "p_0002.tif"}, sorted(path("out/vol")));
  assertEquals(6, raster(path("out/vol/p_0000.tif")).getSample(0, 0, 0));
  assertEquals(14, raster(path("out/vol/p_0001.tif")).getSample(1, 1, 0));
  // A dot in the output folder name must still give a folder of slices with the default "x"
  // prefix.
  run("-i", path("vol"), "-o", path("out/vol.v2"), "-z");
  assertEquals(14, raster(path("out/vol.v2/x0001.tif")).getSample(1, 1, 0));
}

/** Names in a folder, sorted. */
private static String[] sorted(String folder) {
  String[] names = new File(folder).list();
  Arrays.sort(names);
  return names;
}

@Test
public void keepsDepthAndChannelsOfVolumes() throws IOException {
  run("-i", saveVolume("v16", BufferedImage.TYPE_USHORT_GRAY, 3, scaled(volume(), 100)), "-o", path("o16"), "-z");
  Raster out = raster(path("o16/x0001.tif"));
  assertEquals(16, out.getSampleModel().getSampleSize(0));
  // Samples times 100 give a centre median of 1400 in a 16-bit slice.
  assertEquals(1400, out.getSample(1, 1, 0));
  run("-i", saveVolume("v32", -1, 3, scaled(volume(), 0.5)), "-o", path("o32"), "-z");
  out = raster(path("o32/x0000.tif"));
  assertEquals(DataBuffer.TYPE_FLOAT, out.getDataBuffer().getDataType());
  // The corner median 6.5 halved is 3.25, which float keeps exactly.
  assertEquals(3.25f, out.getSampleFloat(0, 0, 0), 0f);
  run("-i", saveVolume("rgb", BufferedImage.TYPE_INT_RGB, 3, scaled(volume(), 1, 0, 1, 255, -1, 9, 0)), "-o", path("orgb"), "-z");
  // The bands are R = v, G = 255 - v and B = 9; at the centre G is 255 - 14 = 241.
  assertArrayEquals(new int[] {14, 241, 9}, raster(path("orgb/x0001.tif")).getPixel(1, 1, (int[])null));
  // The corner G values are 55, 243, 245, 246, 251, 252, 254, 255, so the median is (246 + 251) /
  // 2 = 248.5, stored as 248, while the constant band stays 9.
  assertArrayEquals(new int[] {6, 248, 9}, raster(path("orgb/x0000.tif")).getPixel(0, 0, (int[])null));
}

@Test
public void masksFilteringIn3D() throws IOException {
  String vol = saveVolume("vol", BufferedImage.TYPE_BYTE_GRAY, 3, volume());
  double[] mask = new double[27];
  // Only the centre voxel is masked, so it becomes 14 while the corner keeps its value 0.
  mask[13] = 1;
  run("-i", vol, "-o", path("out"), "-z", "-m", saveVolume("mask", BufferedImage.TYPE_BYTE_GRAY, 3, mask));
  assertEquals(14, raster(path("out/x0001.tif")).getSample(1, 1, 0));
  assertEquals(0, raster(path("out/x0000.tif")).getSample(0, 0, 0));
  String printed = run("-i", vol, "-o", path("none"), "-z", "-m", saveVolume("thin", BufferedImage.TYPE_BYTE_GRAY, 2, new double[18]));
  // A mask two slices deep fails against a three-slice volume, and the output folder must not be
  // made.
  assertTrue(printed, printed.contains("******** mask size (3, 3, 2) does not match image size (3, 3, 3) ********"));
  assertFalse(new File(path("none")).exists());
}

@Test
public void readingAMissingImageNamesIt() {
  Exception ex = assertThrows(RuntimeException.class, () -> run("-i", path("missing.tif"), "-o", path("out.tif")));
  // readImaX puts the path into its exception message, so the missing file's name reaches the
  // caller.
  assertTrue(ex.getMessage(), ex.getMessage().contains("missing.tif"));
}

@Test
public void displaysImagesAndVolumes() throws IOException {
  // -d shows the original and the filtered data; JFrame needs a display, so this test cannot run
  // headless.
  run("-i", save("in.tif", BufferedImage.TYPE_BYTE_GRAY, 4, 3, IMAGE), "-d");
  run("-i", saveVolume("rgb", BufferedImage.TYPE_INT_RGB, 3, scaled(volume(), 1, 0, 1, 0, 1, 0, 1)), "-z", "-d");
  ArrayList<String> titles = new ArrayList<String>();
  for (Frame frame : Frame.getFrames()) {
    if (frame.isShowing()) { titles.add(frame.getTitle()); }
    // Every frame is disposed, shown or not, so no window outlives the test.
    frame.dispose();
  }
  Collections.sort(titles);
  assertEquals(Arrays.asList("filtered image", "filtered volume", "original image", "original volume"), titles);
}

@Test
public void verboseLogsSettingsAndTime() throws IOException {
  String out = run("-i", save("in.tif", BufferedImage.TYPE_BYTE_GRAY, 4, 3, IMAGE), "-v");
  assertTrue(out, out.contains("Call: java xjava.filter.xMedian -i ") && out.contains("Median filter size:           3"));
  assertTrue(out, out.contains("median filtering..."));
  assertTrue(out, out.matches("(?s).*total processing time: 0d 0h 0m \\d+\\.\\d{3}s\\s*"));
  // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, one of each unit.
  assertEquals("1d 1h 1m 1.001s", xTimer.calcDHMS(90061001L));
}

/** Median of each voxel's window, clipped to the volume, over voxels whose mask is true (all if null). */
private static double[] reference(int size, int w, int h, int d, double[] v, boolean[] mask) {
  // For size 4 the window reaches 2 before and 1 after each pixel; for size 3 it reaches 1 on each
  // side.
  int before = size / 2;
  int after = size - before - 1;
  // A depth of 1 means a 2D image, so the window gets no z extent.
  int zBefore = (d == 1) ? 0 : before;
  int zAfter = (d == 1) ? 0 : after;
  double[] out = new double[v.length];
  for (int k = 0; k < v.length; k++) {
    int x = k % w;
    int y = (k / w) % h;
    int z = k / (w * h);
    ArrayList<Double> window = new ArrayList<Double>();
    for (int dz = -zBefore; dz <= zAfter; dz++) {
      for (int dy = -before; dy <= after; dy++) {
        for (int dx = -before; dx <= after; dx++) {
          // Neighbours outside the volume are skipped rather than padded, so edge windows are
          // smaller, as in the corner examples.
          if ((x + dx >= 0) && (x + dx < w) && (y + dy >= 0) && (y + dy < h) && (z + dz >= 0) && (z + dz < d)) {
            window.add(v[(x + dx) + (y + dy) * w + (z + dz) * w * h]);
          }
        }
      }
    }
    Collections.sort(window);
    int n = window.size();
    // Pixels outside a given mask keep their value; an even count averages the two middle values.
    out[k] = ((mask != null) && !mask[k]) ? v[k] : (n % 2 > 0) ? window.get(n / 2) : (window.get(n / 2) + window.get(n / 2 - 1)) / 2;
  }
  return out;
}

/** Checks a filter result against reference values: int[] results are truncated, float[] exact. */
private static void check(String what, Object got, double[] expected) {
  for (int k = 0; k < expected.length; k++) {
    double value = (got instanceof int[]) ? ((int[])got)[k] : ((float[])got)[k];
    // Integer results are compared with the floor of the reference, because x.5 medians of
    // integers are stored as x; float results are compared with the reference rounded to float.
    double wanted = (got instanceof int[]) ? Math.floor(expected[k]) : (float)expected[k];
    assertEquals(what + " at " + k, wanted, value, 1e-4);
  }
}

@Test
public void libraryFiltersMatchTheClippedMedian() {
  // A fixed seed makes the random data, and so any failure, repeat from run to run.
  Random random = new Random(1);
  // Different sizes in x, y and z expose any swapped index.
  int w = 6;
  int h = 5;
  int d = 4;
  int[] ints = new int[w * h * d];
  float[] floats = new float[w * h * d];
  double[] intValues = new double[w * h * d];
  double[] floatValues = new double[w * h * d];
  boolean[] mask = new boolean[w * h * d];
  for (int k = 0; k < ints.length; k++) {
    ints[k] = random.nextInt(256);
    intValues[k] = ints[k];
    floats[k] = random.nextFloat() * 100;
    floatValues[k] = floats[k];
    mask[k] = random.nextBoolean();
  }
  int n = w * h;
  // Size 3 tests an odd window, size 4 an even window whose median averages two values.
  for (int size = 3; size <= 4; size++) {
    String s = "size " + size + ": ";
    // med2D gets the whole arrays, but check compares only the first w * h values, which match the
    // first slice.
    check(s + "med2D int", xMedian.med2D(size, w, h, ints), reference(size, w, h, 1, Arrays.copyOf(intValues, n), null));
    check(s + "med2D float mask", xMedian.med2D(size, w, h, floats, mask), reference(size, w, h, 1, Arrays.copyOf(floatValues, n), Arrays.copyOf(mask, n)));
    check(s + "med2D int mask", xMedian.med2D(size, w, h, ints, mask), reference(size, w, h, 1, Arrays.copyOf(intValues, n), Arrays.copyOf(mask, n)));
    check(s + "med2D float", xMedian.med2D(size, w, h, floats), reference(size, w, h, 1, Arrays.copyOf(floatValues, n), null));
    double[] plain = reference(size, w, h, d, intValues, null);
    double[] masked = reference(size, w, h, d, intValues, mask);
    double[] plainFloat = reference(size, w, h, d, floatValues, null);
    double[] maskedFloat = reference(size, w, h, d, floatValues, mask);
    check(s + "med3D", xMedian.med3D(size, w, h, d, ints, false), plain);
    check(s + "med3D float", xMedian.med3D(size, w, h, d, floats, false), plainFloat);
    check(s + "med3D mask", xMedian.med3D(size, w, h, d, ints, mask, false), masked);
    check(s + "med3D float mask", xMedian.med3D(size, w, h, d, floats, mask, false), maskedFloat);
    // One and three threads are tried, and three threads cannot split four slices evenly.
    for (int threads = 1; threads <= 3; threads += 2) {
      check(s + "med3D threads", xMedian.med3D(size, w, h, d, ints, false, threads), plain);
      check(s + "med3D float threads", xMedian.med3D(size, w, h, d, floats, false, threads), plainFloat);
      check(s + "med3D mask threads", xMedian.med3D(size, w, h, d, ints, mask, false, threads), masked);
      check(s + "med3D float mask threads", xMedian.med3D(size, w, h, d, floats, mask, false, threads), maskedFloat);
    }
    int[] slice = new int[ints.length];
    // Only slice z = 1 is filled, with a work array as large as a full size-cubed window, so only
    // that slice is compared.
    xMedian.med3Dslice(w, h, d, 1, size, ints, new int[size * size * size], slice);
    check(s + "med3Dslice", Arrays.copyOfRange(slice, n, 2 * n), Arrays.copyOfRange(plain, n, 2 * n));
  }
}

@Test
public void libraryProgressGoesToPs() {
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  PrintStream old = xMedian.ps;
  xMedian.ps = new PrintStream(bytes, true);
  try { xMedian.med3D(3, 3, 3, 4, new int[36], true, 2); }
  finally { xMedian.ps = old; }
  String out = bytes.toString();
  // With two threads the slices may be reported in any order, so only the start of the output and
  // the presence of each z are checked.
  assertTrue(out, out.startsWith("med3D int[] at z: "));
  for (int z = 0; z < 4; z++) { assertTrue(out, out.contains(" " + z)); }
}

}
