// Stands in for the maker's toolkit class beldetia.common.util.ArrayTools, written from its callers.
package beldetia.common.util;

import java.util.Arrays;

public class ArrayTools {
    private ArrayTools() {
    }

    /** A new array of the given length filled with the value. */
    public static int[] createArray(int length, int value) {
        int[] a = new int[length];
        Arrays.fill(a, value);
        return a;
    }
}
