// Stands in for the maker's toolkit class com.beldetia.search.SimpleSearcherFactory, written from its callers.
package com.beldetia.search;

import beldetia.sss.search.MolSearchOptions;

public class SimpleSearcherFactory {

    private SimpleSearcherFactory() {
    }

    /**
     * Returns a searcher that searches aromatized copies of the query and the target
     * (see Molecule.aromatize()); the caller's molecules and their atom order stay as they are.
     *
     * @param m the aromatization method (GENERAL)
     * @param o the search options, used as they are when the search runs
     */
    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod m, MolSearchOptions o) {
        return new AromatizedSearcher(o);
    }
}
