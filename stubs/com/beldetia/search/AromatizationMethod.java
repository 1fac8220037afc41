// Stands in for the maker's toolkit enum com.beldetia.search.AromatizationMethod, written from its callers.
package com.beldetia.search;

/**
 * How SimpleSearcherFactory aromatizes the query and the target: GENERAL is Molecule.aromatize().
 */
public enum AromatizationMethod {
    GENERAL
}
