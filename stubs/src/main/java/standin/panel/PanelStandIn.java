/*
 * Stand-in for the device: a program that plays one or more alarm control panels with their
 * network modules in one JVM, one Panel per properties file (see stubs/settings/panel-*.properties).
 * Usage: java -cp integrum-stubs-1.0.0.jar standin.panel.PanelStandIn panel-1.properties [...]
 */
package standin.panel;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PanelStandIn {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %5$s%6$s%n");
        }
        Logger log = Logger.getLogger(PanelStandIn.class.getName());
        if (args.length == 0) {
            System.err.println("usage: PanelStandIn panel.properties [panel.properties ...]");
            System.exit(2);
        }
        List<Panel> panels = new ArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (panels) {
                panels.forEach(Panel::close);
            }
        }, "Panel shutdown"));
        for (String file : args) {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                p.load(r);
            }
            Panel panel = new Panel(p);
            synchronized (panels) {
                panels.add(panel);
            }
            try {
                panel.start();
            } catch (IOException ex) {
                log.log(Level.SEVERE, "panel from " + file + " could not start", ex);
                System.exit(1);
            }
            log.log(Level.INFO, "started panel from {0}", file);
        }
        Thread.currentThread().join();
    }
}
