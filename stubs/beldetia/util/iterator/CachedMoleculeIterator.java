// Stands in for the maker's toolkit class beldetia.util.iterator.CachedMoleculeIterator, written from its callers.
// Plain stand-in for the cache: the molecules are kept in memory (the cache format and the memory size are not
// used), and each next() gives a copy, as a re-read from a cache would.
package beldetia.util.iterator;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import beldetia.struc.Molecule;

public class CachedMoleculeIterator {
    private final MoleculeIterator source;
    private final List<Molecule> cache = new ArrayList<Molecule>();
    private boolean sourceDone;
    private int pos;

    public CachedMoleculeIterator(MoleculeIterator it, String format, double reservedMemorySize) {
        this.source = it;
    }

    public boolean hasNext() {
        if (pos < cache.size()) {
            return true;
        }
        if (!sourceDone) {
            while (source.hasNext()) {
                Molecule m = source.next();
                if (m != null) {
                    cache.add(m);
                    return true;
                }
            }
            sourceDone = true;
        }
        return false;
    }

    public Molecule next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return cache.get(pos++).clone();
    }

    /** Starts again from the first molecule. */
    public void restart() {
        pos = 0;
    }

    public double estimateProgress() {
        if (!sourceDone) {
            return source.estimateProgress();
        }
        return cache.isEmpty() ? 1.0 : (double) pos / cache.size();
    }
}
