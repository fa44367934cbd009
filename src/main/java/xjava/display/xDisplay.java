package xjava.display;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.lang.reflect.Array;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Shows images and volumes in windows. Grey values are stretched from their minimum (black) to
 * their maximum (white); the slices of a volume are shown side by side.
 */
public class xDisplay {

/** Shows a grey image (int[] or float[]) at its own size.
*
* @param w (int) Image width.
* @param h (int) Image height.
* @param pixels (Object) 1D image array.
* @param title (String) Window title.
* @param visible (boolean) Shows the window at once if true.
* @param closeOperation (int) The window's default close operation.
*
*/
public static void DispIma(
  int w, 
  int h, 
  Object pixels, 
  String title, 
  boolean visible, 
  int closeOperation) 
{
  show(picture(w, h, 1, Integer.MAX_VALUE, 0, pixels, false), Integer.MAX_VALUE, Integer.MAX_VALUE, title, visible, closeOperation);
}

/** Shows a packed RGB image at its own size; the window is disposed on close. */
public static void DispRgbIma(
  int w, 
  int h, 
  int[] rgb, 
  String title, 
  boolean visible) 
{
  show(picture(w, h, 1, Integer.MAX_VALUE, 0, rgb, true), Integer.MAX_VALUE, Integer.MAX_VALUE, title, visible, WindowConstants.DISPOSE_ON_CLOSE);
}

/** Shows all slices of a grey volume (int[] or float[]) side by side.
*
* @param w (int) Volume width.
* @param h (int) Volume height.
* @param maxWidth (int) Largest window width; as many slices as fit in it share a row.
* @param maxHeight (int) Largest window height; scroll bars show the rest.
* @param gap (int) Pixels between the slices.
* @param voxels (Object) 1D volume array, of depth voxels length / (w*h).
* @param title (String) Window title.
* @param visible (boolean) Shows the window at once if true.
* @param closeOperation (int) The window's default close operation.
*
*/
public static void DispVol(
  int w, 
  int h, 
  int maxWidth, 
  int maxHeight, 
  int gap, 
  Object voxels, 
  String title, 
  boolean visible, 
  int closeOperation) 
{
  show(picture(w, h, Array.getLength(voxels) / (w * h), maxWidth, gap, voxels, false), maxWidth, maxHeight, title, visible, closeOperation);
}

/** Shows all slices of a packed RGB volume side by side, as DispVol does; the window is disposed on close. */
public static void DispRgbVol(
  int w, 
  int h, 
  int d, 
  int maxWidth, 
  int maxHeight, 
  int gap, 
  int[] rgb, 
  String title, 
  boolean visible) 
{
  show(picture(w, h, d, maxWidth, gap, rgb, true), maxWidth, maxHeight, title, visible, WindowConstants.DISPOSE_ON_CLOSE);
}

/** Draws d slices of w x h pixels in rows that fit in maxWidth, gap pixels apart. */
private static BufferedImage picture(
  int w, 
  int h, 
  int d, 
  int maxWidth, 
  int gap, 
  Object pixels, 
  boolean rgb) 
{
  double min = Double.MAX_VALUE;
  double max = -Double.MAX_VALUE;
  for (int k = 0; !rgb && (k < w * h * d); k++) {
    double value = Array.getDouble(pixels, k);
    min = Math.min(min, value);
    max = Math.max(max, value);
  }
  double scale = (max > min) ? 255 / (max - min) : 0;
  int columns = Math.max(1, Math.min(d, (maxWidth - w) / (w + gap) + 1));
  int rows = (d + columns - 1) / columns;
  BufferedImage img = new BufferedImage(columns * (w + gap) - gap, rows * (h + gap) - gap, BufferedImage.TYPE_INT_RGB);
  for (int z = 0; z < d; z++) {
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int k = x + (y * w) + (z * w * h);
        int grey = rgb ? 0 : (int)Math.round((Array.getDouble(pixels, k) - min) * scale);
        int value = rgb ? ((int[])pixels)[k] : ((grey << 16) | (grey << 8) | grey);
        img.setRGB(((z % columns) * (w + gap)) + x, ((z / columns) * (h + gap)) + y, value);
      }
    }
  }
  return img;
}

/** Shows a picture in a window no larger than maxWidth x maxHeight, with scroll bars beyond that. */
private static void show(
  BufferedImage img, 
  int maxWidth, 
  int maxHeight, 
  String title, 
  boolean visible, 
  int closeOperation) 
{
  JFrame frame = new JFrame(title);
  frame.setDefaultCloseOperation(closeOperation);
  frame.add(new JScrollPane(new JLabel(new ImageIcon(img))));
  frame.pack();
  frame.setSize(new Dimension(Math.min(frame.getWidth(), maxWidth), Math.min(frame.getHeight(), maxHeight)));
  frame.setVisible(visible);
}

}
