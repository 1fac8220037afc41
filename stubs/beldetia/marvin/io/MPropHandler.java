// Stands in for the maker's toolkit class beldetia.marvin.io.MPropHandler, written from its callers.
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

public class MPropHandler {

    /** The value of the property as a string, or null if there is none. */
    public static String convertToString(MPropertyContainer c, String key) {
        Object value = c.get(key);
        return value == null ? null : value.toString();
    }
}
