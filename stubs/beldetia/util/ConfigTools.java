// Stands in for the maker's toolkit class beldetia.util.ConfigTools, written from its callers.
package beldetia.util;

import java.util.regex.Pattern;

public class ConfigTools {

    // ".." followed by a one-letter code and ':' starts a new item, so "../file" stays one item
    private static final Pattern SEPARATOR = Pattern.compile("\\.\\.(?=[A-Za-z]:)");

    /**
     * Splits a configuration string "item0..c:item1..c:item2" into its trimmed items; item 0 is the structure
     * (a file name or a structure string), the others have the form "code:text".
     */
    public static String[] getItems(String s) {
        String[] items = SEPARATOR.split(s, -1);
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }
}
