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

class ReactantSetEnumeratorFactoryTest {

    @Test
    void sequentialModeKeepsTheLastMoleculeOfAShorterInput() throws Exception {
        ReactantSetEnumeration e = ReactantSetEnumeratorFactory.createReactantSetEnumerator(
                new MoleculeIterator[] {read("CCO\nCCCO"), read("CC(=O)O")}, 2,
                ReactantSetEnumeratorFactory.MODE_SEQUENTIAL, null, null, "mrv", 64, false);
        assertEquals(List.of("CCO + CC(=O)O", "CCCO + CC(=O)O"), sets(e));
    }

    @Test
    void combinatorialModeEnumeratesAllAcceptedPairs() throws Exception {
        MolFilter noPropanol = m -> m.getAtomCount() != 4;
        ReactantSetEnumeration e = ReactantSetEnumeratorFactory.createReactantSetEnumerator(
                new MoleculeIterator[] {read("CCO\nCCCO\nCO"), read("CC(=O)O\nOC=O")}, 2,
                ReactantSetEnumeratorFactory.MODE_COMBINATORIAL, new MolFilter[] {noPropanol, m -> true}, null, "mrv",
                64, false);
        assertEquals(List.of("CCO + CC(=O)O", "CCO + OC=O", "CO + CC(=O)O", "CO + OC=O"), sets(e));
    }

    @Test
    void singleInputGivesOneSetOfAllReactants() throws Exception {
        ReactantSetEnumeration e = ReactantSetEnumeratorFactory.createReactantSetEnumerator(
                new MoleculeIterator[] {read("CCO\nCC(=O)O")}, 2, ReactantSetEnumeratorFactory.MODE_COMBINATORIAL,
                null, null, "mrv", 64, false);
        assertEquals(List.of("CCO + CC(=O)O"), sets(e));
    }

    private static List<String> sets(ReactantSetEnumeration e) throws Exception {
        List<String> sets = new ArrayList<String>();
        while (e.hasNext()) {
            List<String> smiles = new ArrayList<String>();
            for (Molecule m : e.next()) {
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
        for (Molecule m = importer.read(); m != null; m = importer.read()) {
            mols.add(m);
        }
        importer.close();
        Iterator<Molecule> it = mols.iterator();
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
