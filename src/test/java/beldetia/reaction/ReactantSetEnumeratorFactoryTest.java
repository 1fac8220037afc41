/*
 * Tests ReactantSetEnumeratorFactory.createReactantSetEnumerator in sequential and combinatorial
 * modes, with and without reactant filters. Each test builds in-memory MoleculeIterators from
 * newline-separated SMILES with read and asks for an enumerator of two reactants. It then drains
 * that enumerator with sets, which turns every reactant set into one string of SMILES joined by "
 * + ". The expected lists fix both which sets appear and the order in which they come.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import beldetia.util.iterator.MoleculeIterator;

import com.beldetia.search.SimpleSearcher;

class ReactantSetEnumeratorFactoryTest {

    @Test
    void sequentialModeKeepsTheLastMoleculeOfAShorterInput() throws Exception {
        // The first input has two molecules and the second has one. Sequential mode pairs them by
        // position, and once the second input runs out its last molecule is used again, as the
        // expected second set shows.
        ReactantSetEnumeration e = ReactantSetEnumeratorFactory.createReactantSetEnumerator(
                new MoleculeIterator[] {read("CCO\nCCCO"), read("CC(=O)O")}, 2,
                ReactantSetEnumeratorFactory.MODE_SEQUENTIAL, null, null, "mrv", 64, false);
        assertEquals(List.of("CCO + CC(=O)O", "CCCO + CC(=O)O"), sets(e));
    }

    @Test
    void combinatorialModeEnumeratesOnlyReactantsTheReactionMatches() throws Exception {
        Reaction reaction = Reactions.reaction("[C:1](=[O:2])[Cl:3].[NH2:4]>>[C:1](=[O:2])[N:4]");
        // the filters as Reactor.getReactantFilters() builds them from the performer's reactant searchers
        SimpleSearcher[] searchers = new ReactionPerformer(reaction).getReactantSearchers();
        MolFilter[] filters = new MolFilter[searchers.length];
        for (int i = 0; i < filters.length; i++) {
            // Each filter wraps the searcher at the same index. filters[0] tests the first input
            // against the template's first component, [C:1](=[O:2])[Cl:3], and filters[1] tests
            // the second input against [NH2:4].
            ReactantFilter filter = new ReactantFilter();
            filter.setMolSearch(searchers[i]);
            filters[i] = filter;
        }
        ReactantSetEnumeration e = ReactantSetEnumeratorFactory.createReactantSetEnumerator(
                new MoleculeIterator[] {read("CC(=O)Cl\nCCO\nClC(=O)C=C"), read("NCC\nCCC\nNC")}, 2,
                ReactantSetEnumeratorFactory.MODE_COMBINATORIAL, filters, null, "mrv", 64, false);
        // CCO has no C(=O)Cl and CCC has no NH2, so the 3 × 3 grid shrinks to 2 × 2. The first
        // input's molecule varies slowest in the listed order.
        assertEquals(List.of("CC(=O)Cl + NCC", "CC(=O)Cl + NC", "ClC(=O)C=C + NCC", "ClC(=O)C=C + NC"), sets(e));
    }

    @Test
    void combinatorialModeGivesNoSetWhenAnInputIsEmpty() throws Exception {
        ReactantSetEnumeration e = ReactantSetEnumeratorFactory.createReactantSetEnumerator(
                new MoleculeIterator[] {read("CCO\nCCCO"), read("")}, 2,
                ReactantSetEnumeratorFactory.MODE_COMBINATORIAL, null, null, "mrv", 64, false);
        // read("") gives an empty iterator. With one input empty the cross product has no member,
        // so no set comes out even though the first input holds two molecules.
        assertEquals(List.of(), sets(e));
    }

    @Test
    void singleInputGivesOneSetOfAllReactants() throws Exception {
        ReactantSetEnumeration e = ReactantSetEnumeratorFactory.createReactantSetEnumerator(
                new MoleculeIterator[] {read("CCO\nCC(=O)O")}, 2, ReactantSetEnumeratorFactory.MODE_COMBINATORIAL,
                null, null, "mrv", 64, false);
        // With a single input for a two-reactant reaction, both of its molecules form one set, in
        // reading order.
        assertEquals(List.of("CCO + CC(=O)O"), sets(e));
    }

    private static List<String> sets(ReactantSetEnumeration e) throws Exception {
        List<String> sets = new ArrayList<String>();
        while (e.hasNext()) {
            List<String> smiles = new ArrayList<String>();
            for (Molecule m : e.next()) {
                // Each molecule is written back as SMILES so the set can be compared with the
                // expected strings.
                smiles.add(MolExporter.exportToFormat(m, "smiles"));
            }
            sets.add(String.join(" + ", smiles));
        }
        return sets;
    }

    // the molecules that MolImporter reads from the text, as the iterator that the enumerators take
    private static MoleculeIterator read(String text) throws Exception {
        MolImporter importer = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        List<Molecule> mols = new ArrayList<Molecule>();
        // importer.read returns null at the end of the input, which ends the loop, and an empty
        // text gives an empty list.
        for (Molecule m = importer.read(); m != null; m = importer.read()) {
            mols.add(m);
        }
        importer.close();
        Iterator<Molecule> it = mols.iterator();
        // The iterator only walks the list read up front, reporting no throwable and zero
        // progress.
        return new MoleculeIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Molecule next() {
                return it.next();
            }

            @Override
            public Throwable getThrowable() {
                return null;
            }

            @Override
            public double estimateProgress() {
                return 0;
            }
        };
    }
}
