// Stands in for the maker's toolkit class beldetia.license.LicenseException, written from its callers.
package beldetia.license;

public class LicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
