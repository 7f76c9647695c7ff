/*
 * Reads the manifest of the jar or class directory this class was loaded from and exposes its
 * build date, version and title, each falling back to "-" when unavailable.
 */
package pl.bralelix.integrum.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Info {

    public static Manifest getManifest() {
        try {
            // Path of the code source: a jar file when packaged, a class directory when run from
            // an IDE.
            String path = Info.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File jarfile = new File(path);
            if (!jarfile.exists()) {
                return null;
            } else if (jarfile.isDirectory()) { // Run with IDE
                jarfile = new File(path + "/../../manifest.mf");
                if (jarfile.exists()) {
                    try (InputStream is = new FileInputStream(jarfile)) {
                        return new Manifest(is);
                    }
                }
            } else { // Run with Jar, loading the manifest from the jar stream
                try (JarInputStream jarInputStream = new JarInputStream(new FileInputStream(jarfile))) {
                    return jarInputStream.getManifest();
                }
            }
        } catch (URISyntaxException | IOException ex) {
            // A bad URI or unreadable file is logged and null returned, which getValue turns into
            // the default.
            Logger.getLogger(Info.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * A null manifest or a missing attribute both yield the given default.
     */
    public static String getValue(Manifest manifest, String attributeName, String defaultVersion) {
        if (manifest == null) {
            return defaultVersion;
        }
        String value = manifest.getMainAttributes().getValue(attributeName);
        if (value == null) {
            return defaultVersion;
        }
        return value;
    }

    /**
     * Each getter re-reads the manifest from disk on every call.
     */
    public static String getDate() {
        return getValue(getManifest(), "Implementation-Build-Date", "-");
    }

    public static String getVersion() {
        return getValue(getManifest(), "Implementation-Version", "-");
    }

    public static String getTitle() {
        return getValue(getManifest(), "Implementation-Title", "-");
    }

}
