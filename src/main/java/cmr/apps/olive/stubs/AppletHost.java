package cmr.apps.olive.stubs;

import cmr.apps.olive.Olive;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Stand-in for a browser's applet host: runs Olive as an applet in a frame, with the DATA_FILE
 * parameter given as the first argument (none: Olive asks for a file) and the working directory
 * as code base.
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
  private final String dataFile;

  private AppletHost(String dataFile) {
    this.dataFile = dataFile;
  }

  public static void main(String[] args) {
    Olive applet = new Olive();
    applet.setStub(new AppletHost(args.length > 0 ? args[0] : null));
    JFrame frame = new JFrame("Olive applet");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(applet);
    frame.setSize(1000, 750);
    applet.init();
    frame.setVisible(true);
  }

  public String getParameter(String name) {
    return name.equals("DATA_FILE") ? dataFile : null;
  }

  public URL getCodeBase() {
    try {
      return new File(System.getProperty("user.dir")).toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  public URL getDocumentBase() {return getCodeBase();}

  public boolean isActive() {return true;}

  public AppletContext getAppletContext() {return null;}

  public void appletResize(int width, int height) {}
}
