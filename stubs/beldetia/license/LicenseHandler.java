// Stands in for the maker's licence handler, written from its callers. A plain stand-in for a licence
// service that cannot be had here: it ALWAYS refuses. No key, file, property, date or setting changes that.
package beldetia.license;

public class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** Always false: no licence can be had from this stand-in. */
    public boolean isLicensed(String product, String environment) {
        // Ignores both arguments; the toolkit's handler checks its licences.
        return false;
    }

    /** Always throws LicenseException naming the product and the environment. */
    public void checkLicense(String product, String environment) {
        throw new LicenseException("No valid license found for " + product
                + (environment == null || environment.isEmpty() ? "" : " (environment: " + environment + ")")
                + ": the license handler of this build refuses every request.");
    }
}
