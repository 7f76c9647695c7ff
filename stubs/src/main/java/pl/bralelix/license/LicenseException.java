/*
 * Stand-in for the maker's licence library: the exception that License.createFromBytes throws.
 */
package pl.bralelix.license;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
