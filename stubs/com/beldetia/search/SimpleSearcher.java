// Stands in for the maker's toolkit interface com.beldetia.search.SimpleSearcher, written from its callers.
package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * Finds a query molecule in a target molecule, one hit after the other.
 * Setting the query or the target starts the search again.
 */
public interface SimpleSearcher {

    void setTarget(Molecule t);

    /**
     * Sets the target; the target atoms with the given indices take no part in the hits
     * (negative entries are ignored).
     */
    void setTarget(Molecule t, int[] excludedAtomIndices);

    void setQuery(Molecule q);

    /**
     * Returns the next hit, <code>null</code> when there are no more.
     */
    SearchHit findNextHit() throws SearchException;
}
