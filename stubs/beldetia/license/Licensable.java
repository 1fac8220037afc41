// Stands in for the maker's toolkit interface beldetia.license.Licensable, written from its callers.
package beldetia.license;

public interface Licensable {
    boolean isLicensed();
}
