/*
 * Stand-in for the maker's licence library. No licence can be read here: createFromBytes always
 * refuses, so nothing makes a panel licensed.
 */
package pl.bralelix.license;

import java.io.IOException;
import java.util.Date;

public abstract class License implements Comparable<License> {

    private License() {
    }

    public static License createFromBytes(byte[] data) throws IOException, LicenseException {
        throw new LicenseException("Licence refused");
    }

    public abstract Date getExpired();

    public abstract License getParent();
}
