// Stands in for the maker's toolkit type com.beldetia.mapper.Mapper, written from its callers
// (plain stand-in: only the mapping styles that AutoMapper takes).
package com.beldetia.mapper;

public interface Mapper {

    /** How many atoms a mapper numbers. */
    enum MappingStyle {
        /** only the atoms that match between reactants and products */
        MATCHING,
        /** the matching atoms and every other reactant and product atom */
        COMPLETE
    }
}
