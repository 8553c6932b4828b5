// Stand-in for the host program's start: Felix with the host's API, the plug-in bundle and a main window.
package net.dalvavo.host;

import com.change_vision.jude.api.inf.project.Host;
import com.change_vision.jude.api.inf.ui.IPluginActionDelegate;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** {@code Main <bundle.jar> [edition] [--no-project]}: the edition is "sysML" unless another is named. */
public final class Main {
    private static final String API = "com.change_vision.jude.api.inf.model,com.change_vision.jude.api.inf.presentation,"
        + "com.change_vision.jude.api.inf.ui,com.change_vision.jude.api.inf.project,"
        + "com.change_vision.jude.api.gsn.model,com.change_vision.jude.api.stpa.model";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String edition = args.length > 1 && !args[1].startsWith("--") ? args[1] : "sysML";
        JFrame frame = start(new File(args[0]), edition, !List.of(args).contains("--no-project"));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /** Opens the project, starts the bundle in Felix and shows the main window with its menu. */
    public static JFrame start(File bundleFile, String edition, boolean withProject) throws Exception {
        Host.open(edition, withProject ? SampleProject.build(edition) : null);
        Framework framework = new FrameworkFactory().newFramework(Map.of(
            Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, API,
            Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        framework.start();
        Bundle bundle = framework.getBundleContext().installBundle(bundleFile.toURI().toString());
        bundle.start();

        JFrame frame = new JFrame("Dalvavo");
        JMenu tools = new JMenu("Tools");
        try (InputStream in = bundle.getEntry("/plugin.xml").openStream()) {
            NodeList actions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("action");
            for (int i = 0; i < actions.getLength(); i++) {
                Element action = (Element) actions.item(i);
                IPluginActionDelegate delegate = (IPluginActionDelegate) bundle.loadClass(action.getAttribute("class"))
                    .getDeclaredConstructor().newInstance();
                JMenuItem item = new JMenuItem(action.getAttribute("label"));
                item.addActionListener(e -> delegate.run(() -> frame));
                tools.add(item);
            }
        }
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(tools);
        frame.setJMenuBar(menuBar);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                try {
                    framework.stop();
                } catch (BundleException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        });
        frame.setSize(480, 320);
        frame.setVisible(true);
        return frame;
    }
}
