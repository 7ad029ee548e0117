// Stands in for the browser's Java plug-in and the page's JavaScript: creates AESTestApplet, hands it the page's
// params (each from the system property of its name, such as -DRSAPublicKey=...), starts it, calls formUIDData
// with the command-line arguments (template1 template2 deviceType xmlVersion) and stops it.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * Stands in for the plug-in and page script so the applet runs from the command line with its
 * usual lifecycle order.
 */
public class AppletPage {
	public static void main(String[] args) {
		AESTestApplet applet = new AESTestApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				// A param with no matching system property comes back null.
				return System.getProperty(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();
		// Needs four arguments; fewer throw ArrayIndexOutOfBoundsException here.
		System.out.println("UIDData::" + applet.formUIDData(args[0], args[1], args[2], args[3]));
		// Read after formUIDData, as the test's unpack does.
		System.out.println("DE127::" + AESTestApplet.getStUIDDE127());
		applet.stop();
		applet.destroy();
	}
}
