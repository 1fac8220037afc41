// Stands in for the maker's toolkit class beldetia.sss.search.MoleculePropertiesUtil, written from its callers.
package beldetia.sss.search;

import java.util.Locale;

public class MoleculePropertiesUtil {

    /** True for the line formats without coordinates (SMILES and SMARTS, with or without options). */
    public static boolean isDaylightFormat(String format) {
        String name = format.toLowerCase(Locale.ROOT);
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(0, colon);
        }
        return name.equals("smiles") || name.equals("cxsmiles") || name.equals("smarts") || name.equals("cxsmarts");
    }
}
