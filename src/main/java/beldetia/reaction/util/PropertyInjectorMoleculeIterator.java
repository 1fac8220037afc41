/*
 * Wraps another molecule iterator and sets one property on each non-null molecule it returns,
 * optionally suffixed with a running count; every other call passes through to the wrapped
 * iterator, and remove is refused.
 */
package beldetia.reaction.util;

import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

/**
 * Proxy MoleculeIterator for adding property to data records.
 */
public final class PropertyInjectorMoleculeIterator implements MoleculeIterator {
    private final MoleculeIterator iterator;
    private final String propertyName;
    private final String propertyValue;
    /**
     * Begins at 1 and advances only for tagged molecules when counting is on, so null results
     * leave no gaps in the suffixes.
     */
    private long counter = 1;
    private final boolean addCountToPropertyValue;

    public PropertyInjectorMoleculeIterator(final MoleculeIterator iterator, 
            final String propertyName, final String propertyValue, final boolean addCountToPropertyValue) {
        this.iterator = iterator;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        this.addCountToPropertyValue = addCountToPropertyValue;
    }

    @Override
    public Molecule next() {
        final Molecule mol = iterator.next();
        if (mol != null) {
            // With value "batch" and counting on, successive molecules get "batch1", "batch2";
            // with counting off each gets "batch".
            mol.setProperty(propertyName, propertyValue + (addCountToPropertyValue ? String.valueOf(counter++) : ""));
        }
        return mol;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    @Deprecated
    public Throwable getThrowable() {
        return iterator.getThrowable();
    }

    @Override
    public double estimateProgress() {
        return iterator.estimateProgress();
    }


    public void remove() {
        throw new UnsupportedOperationException();
    }
}
