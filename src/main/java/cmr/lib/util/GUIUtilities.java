package cmr.lib.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Static helpers for the user interface: message dialogs, file choosers, fonts and images.
 */
public class GUIUtilities {
  /** URL prefix (ending in "/") of the image folder; images missing there come from the jar's /images/. */
  public static String imageURLBase = null;

  private GUIUtilities() {}

  /** The named image from imageURLBase when it is there, else the one shipped in the jar (or null). */
  public static Image getImage(String name) {
    if (imageURLBase != null) {
      try {
        Image image = ImageIO.read(new URL(imageURLBase + name));
        if (image != null) return image;
      } catch (Exception e) {
        // Not in the image folder: fall back on the shipped copy.
      }
    }
    try {
      URL shipped = GUIUtilities.class.getResource("/images/" + name);
      return (shipped == null) ? null : ImageIO.read(shipped);
    } catch (Exception e) {
      return null;
    }
  }

  /** The named image as an icon with the description, or null when there is no such image. */
  public static ImageIcon getImageIcon(String name, String description) {
    Image image = getImage(name);
    return (image == null) ? null : new ImageIcon(image, description);
  }

  /** Shows the error in a dialog (on stderr in a headless JVM) and returns when it is read. */
  public static void displayException(Throwable e) {
    String text = (e.getMessage() != null) ? e.getMessage() : e.toString();
    if (GraphicsEnvironment.isHeadless()) e.printStackTrace();
    else JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.ERROR_MESSAGE);
  }

  /** Shows the message in a dialog (on stderr in a headless JVM). */
  public static void displayMessage(String message) {
    if (GraphicsEnvironment.isHeadless()) System.err.println(message);
    else JOptionPane.showMessageDialog(null, message, "Message", JOptionPane.INFORMATION_MESSAGE);
  }

  /** Asks for a file with one of the extensions (given without dots); null when cancelled. */
  public static File selectFileForOpening(String title, String[] extensions, String filterDescription) {
    JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
    chooser.setDialogTitle(title);
    chooser.setFileFilter(new FileNameExtensionFilter(filterDescription, extensions));
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null;
    return chooser.getSelectedFile();
  }

  public static Font standardFont() {
    return standardFont(Font.PLAIN, 12);
  }

  public static Font standardFont(int style, int size) {
    return new Font(Font.SANS_SERIF, style, size);
  }
}
