import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the applet host (a browser or applet viewer, none of which runs on JDK 17): answers
 * the applet's parameters from name=value arguments, shows it in a Frame and starts it.
 */
public class RippleAppletViewer implements AppletStub {
	private Map<String, String> parameters = new HashMap<String, String>();
	private URL codeBase;

	public RippleAppletViewer(String[] args) throws MalformedURLException {
		for (String arg : args) {
			int equals = arg.indexOf('=');
			parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		// The current directory, so image names resolve from where the viewer is started.
		codeBase = new File("").getAbsoluteFile().toURI().toURL();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	/**
	 * Hosts a RippleApplet as a browser would: init(), then the frame is shown, and only then
	 * start(), since Ripple draws through getGraphics().
	 */
	public static RippleApplet open(String[] args) throws MalformedURLException {
		final RippleApplet applet = new RippleApplet();
		applet.setStub(new RippleAppletViewer(args));
		Frame frame = new Frame("Ripple");
		frame.add(applet);
		applet.init();
		if (applet.rippleAnimation != null)
			applet.setPreferredSize(applet.rippleAnimation.getSize());
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws MalformedURLException {
		open(args);
	}
}
