package pl.bralelix.integrum.server;

import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Gets resources bundle from the 'bundle' file.
 */
public class NbBundle {

    /**
     * Bundles are cached by resource path, so each is loaded once.
     */
    private static final HashMap<String, ResourceBundle> bundles = new HashMap<>();

    /**
     * Retrieves the text localized from given class
     *
     * @param c class to get associated text
     * @param message text of message
     * @return message in given property
     */
    public static String getMessage(@SuppressWarnings("rawtypes") Class c, String message) {
        // For a class in pl.bralelix.integrum.server, this gives "pl/bralelix/integrum/server/Bundle".
        String file = c.getPackage().getName().replace(".", "/") + "/Bundle";
        ResourceBundle bundle = bundles.get(file);
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(file);
            bundles.put(file, bundle);
        }
        // A missing key throws MissingResourceException.
        return bundle.getString(message);
    }
}
