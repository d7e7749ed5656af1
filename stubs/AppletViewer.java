// Stand-in for the browser or applet viewer that hosts the applet; it is not part of the applet.
// It reads an HTML page, creates each <applet> with its <param> tags in one Frame, calls
// init() and start(), and prints on standard output what a browser would show or open.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletViewer implements AppletContext {
    private static final Pattern TAG = Pattern.compile(
        "<(applet|param|/applet)((?:\\s+[\\w-]+(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?)*)\\s*/?>",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
        "([\\w-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    public final Frame frame;
    public final Vector<Applet> applets = new Vector<>();
    private final Map<Applet, Map<String, String>> parameters = new HashMap<>();

    public static void main(String[] args) throws Exception {
        open(args[0]);
    }

    // Reads the page, creates its applets in one Frame, shows it, then calls init() and start().
    public static AppletViewer open(String page) throws Exception {
        File file = new File(page).getAbsoluteFile();
        AppletViewer viewer = new AppletViewer(file.getName());
        URL documentBase = file.toURI().toURL();
        Applet applet = null;
        Matcher tag = TAG.matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        while (tag.find()) {
            Map<String, String> attributes = attributes(tag.group(2));
            String name = tag.group(1).toLowerCase();
            if (name.equals("applet")) {
                String code = attributes.get("code").replaceAll("\\.class$", "");
                applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
                applet.setStub(viewer.new Stub(applet, documentBase));
                applet.setSize(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
                applet.setPreferredSize(applet.getSize());
                // As in a browser, the tag's attributes are parameters too.
                viewer.parameters.put(applet, attributes);
                viewer.applets.add(applet);
                viewer.frame.add(applet);
            } else if (name.equals("param") && applet != null)
                viewer.parameters.get(applet).put(attributes.get("name").toLowerCase(), attributes.get("value"));
            else if (name.equals("/applet"))
                applet = null;
        }
        viewer.frame.pack();
        viewer.frame.setVisible(true);
        for (Applet each : viewer.applets) {
            each.init();
            each.start();
        }
        return viewer;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(text);
        while (attribute.find()) {
            String value = attribute.group(2) != null ? attribute.group(2)
                : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            attributes.put(attribute.group(1).toLowerCase(), value == null ? "" : value);
        }
        return attributes;
    }

    private AppletViewer(String title) {
        frame = new Frame(title);
        frame.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                for (Applet each : applets) {
                    each.stop();
                    each.destroy();
                }
                System.exit(0);
            }
        });
    }

    private class Stub implements AppletStub {
        private final Applet applet;
        private final URL documentBase;

        Stub(Applet applet, URL documentBase) {
            this.applet = applet;
            this.documentBase = documentBase;
        }

        /**
         * Here isActive follows the frame's visibility, whereas the applet API ties it to start()
         * having run and stop() not yet; applets hidden after a test report inactive even though
         * they were never stopped.
         */
        public boolean isActive() {
            return frame.isVisible();
        }

        public URL getDocumentBase() {
            return documentBase;
        }

        public URL getCodeBase() {
            try {
                return new URL(documentBase, ".");
            } catch (Exception e) {
                return documentBase;
            }
        }

        public String getParameter(String name) {
            return parameters.get(applet).get(name.toLowerCase());
        }

        public AppletContext getAppletContext() {
            return AppletViewer.this;
        }

        public void appletResize(int width, int height) {
            applet.setSize(width, height);
            frame.pack();
        }
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        for (Applet each : applets)
            if (name.equals(each.getParameter("name")))
                return each;
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return applets.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("showStatus " + status);
    }

    /**
     * The stream methods do nothing here: setStream discards the stream, while getStream and
     * getStreamKeys return null, unlike a context that keeps streams by key and lists their keys.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}
