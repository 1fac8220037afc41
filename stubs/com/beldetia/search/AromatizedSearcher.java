// Part of the stand-in for the maker's toolkit (package-private): the SimpleSearcher that
// SimpleSearcherFactory.createAromatizedSearcher hands out.
package com.beldetia.search;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.StructureSearch;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

/**
 * A StructureSearch of aromatized copies of the query and the target. The copies keep the atom
 * order, so the hits index the caller's molecules, which stay as they are.
 */
final class AromatizedSearcher extends StructureSearch implements SimpleSearcher {

    private boolean[] excluded = new boolean[0];
    private int excludedCount;

    AromatizedSearcher(MolSearchOptions options) {
        searchOptionsAlgOnly = options;
    }

    @Override
    public void setQuery(Molecule q) {
        setQueryMolStack(new MolStack(aromatizedCopy(q), MolStack.LayerName.SEARCHER_ORIG_INPUT));
    }

    @Override
    public void setTarget(Molecule t) {
        setTarget(t, null);
    }

    @Override
    public void setTarget(Molecule t, int[] excludedAtomIndices) {
        excluded = new boolean[t.getAtomCount()];
        excludedCount = 0;
        if (excludedAtomIndices != null) {
            for (int i : excludedAtomIndices) {
                if (i >= 0 && i < excluded.length && !excluded[i]) {
                    excluded[i] = true;
                    excludedCount++;
                }
            }
        }
        setTargetMolStack(new MolStack(aromatizedCopy(t), MolStack.LayerName.SEARCHER_ORIG_INPUT));
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        return findFirst0();
    }

    @Override
    protected boolean compareAtoms(int q, int t) throws SearchException {
        return !(t < excluded.length && excluded[t]) && super.compareAtoms(q, t);
    }

    @Override
    protected int excludedTargetAtomCount() {
        return excludedCount;
    }

    /**
     * Returns an aromatized copy; a query that states aromaticity itself (SMARTS-like: query
     * bonds or the query properties "a" / "H") is copied as it is.
     */
    private static Molecule aromatizedCopy(Molecule m) {
        Molecule copy = m.clone();
        for (int i = 0; i < copy.getBondCount(); i++) {
            if (copy.getBond(i).isQuery()) {
                return copy;
            }
        }
        for (int i = 0; i < copy.getAtomCount(); i++) {
            if (copy.getAtom(i).getQPropAsInt("a") >= 0 || copy.getAtom(i).getQPropAsInt("H") >= 0) {
                return copy;
            }
        }
        copy.aromatize();
        return copy;
    }
}
