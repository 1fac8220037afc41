// Stands in for the maker's toolkit class beldetia.util.iterator.FilteredMoleculeIterator, written from its callers:
// the molecules of another iterator that the filter accepts.
package beldetia.util.iterator;

import java.util.NoSuchElementException;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

public class FilteredMoleculeIterator implements MoleculeIterator {
    private final MoleculeIterator it;
    private final MolFilter filter;
    private Molecule next;

    public FilteredMoleculeIterator(MoleculeIterator it, MolFilter filter) {
        this.it = it;
        this.filter = filter;
    }

    @Override
    public boolean hasNext() {
        while (next == null && it.hasNext()) {
            Molecule m = it.next();
            if (m != null && (filter == null || filter.accept(m))) {
                next = m;
            }
        }
        return next != null;
    }

    @Override
    public Molecule next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Molecule m = next;
        next = null;
        return m;
    }

    @Override
    public Throwable getThrowable() {
        return it.getThrowable();
    }

    @Override
    public double estimateProgress() {
        return it.estimateProgress();
    }
}
