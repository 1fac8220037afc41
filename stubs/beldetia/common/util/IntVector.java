// Stands in for the maker's toolkit class beldetia.common.util.IntVector, written from its callers:
// a growable list of ints.
package beldetia.common.util;

import java.util.Arrays;

public class IntVector {
    private int[] data;
    private int size;

    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public void add(int v) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = v;
    }

    /** Sorts the elements in ascending order. */
    public void sort() {
        Arrays.sort(data, 0, size);
    }

    public int size() {
        return size;
    }

    public int get(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }
}
