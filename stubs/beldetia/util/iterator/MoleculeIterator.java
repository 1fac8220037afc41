// Stands in for the maker's toolkit interface beldetia.util.iterator.MoleculeIterator, written from its callers.
package beldetia.util.iterator;

import java.util.Iterator;

import beldetia.struc.Molecule;

public interface MoleculeIterator extends Iterator<Molecule> {

    @Override
    Molecule next();

    @Override
    boolean hasNext();

    /** The error that ended the iteration early, or null. */
    Throwable getThrowable();

    /** The part of the input read so far, between 0 and 1. */
    double estimateProgress();
}
