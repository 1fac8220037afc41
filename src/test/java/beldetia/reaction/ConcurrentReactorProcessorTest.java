package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigUtils;
import beldetia.util.MolFilter;
import beldetia.util.iterator.MoleculeIterator;

import com.beldetia.search.SimpleSearcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConcurrentReactorProcessorTest {

    private static final String AMIDATION = "[C:1](=[O:2])[Cl:3].[NH2:4]>>[C:1](=[O:2])[N:4]";

    @Test
    void reactCommandStopsAtTheLicenceCheck() {
        String refusal = assertThrows(LicenseException.class, () -> new Reactor()).getMessage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        String[] args = { "-r", AMIDATION, "CC(=O)Cl", "CCN" };

        int status = ConcurrentReactorProcessor.run(args, new PrintStream(out, true), new PrintStream(err, true));

        assertEquals(1, status);
        assertEquals(refusal, err.toString().trim());
        assertEquals("", out.toString());
    }

    @Test
    void duplicateFilterReturnsEachElementOnceInOrder() {
        List<Integer> input = new ArrayList<>();
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            expected.add(i);
            for (int k = 0; k <= i % 3; k++) {
                input.add(i);
            }
        }
        ConcurrentDuplicateFilter<Integer> filter = new ConcurrentDuplicateFilter<>(input.iterator());
        List<Object> result = new ArrayList<>();
        while (filter.hasNext()) {
            Object next = filter.next();
            if (next != null) {
                result.add(next);
            }
        }
        assertEquals(expected, result);
    }

    @Test
    void combinatorialModeEnumeratesOnlyReactantsTheReactionMatches() throws Exception {
        Reaction reaction = new Reaction();
        reaction.setReaction(ConfigUtils.getQueryMolecule(AMIDATION, "string", null));
        // the filters as Reactor.getReactantFilters() builds them
        SimpleSearcher[] searchers = new ReactionPerformer(reaction).getReactantSearchers();
        MolFilter[] filters = new MolFilter[searchers.length];
        for (int i = 0; i < filters.length; i++) {
            ReactantFilter filter = new ReactantFilter();
            filter.setMolSearch(searchers[i]);
            filters[i] = filter;
        }
        List<Molecule> acids = read("CC(=O)Cl\nCCO\nO=C(Cl)c1ccccc1\n");
        List<Molecule> amines = read("CCN\nCCC\nNC1CCCCC1\n");
        List<String> expected = new ArrayList<>();
        for (Molecule acid : new Molecule[] { acids.get(0), acids.get(2) }) {
            for (Molecule amine : new Molecule[] { amines.get(0), amines.get(2) }) {
                expected.add(smiles(acid) + " " + smiles(amine));
            }
        }

        ReactantSetEnumeration sets = ReactantSetEnumeratorFactory.createReactantSetEnumerator(
                new MoleculeIterator[] { iterator(acids), iterator(amines) }, 2,
                ReactantSetEnumeratorFactory.MODE_COMBINATORIAL, filters, null, "mrv", 64, false);
        List<String> result = new ArrayList<>();
        while (sets.hasNext()) {
            Molecule[] set = sets.next();
            result.add(smiles(set[0]) + " " + smiles(set[1]));
        }
        assertEquals(expected, result);
    }

    private static List<Molecule> read(String smiles) throws Exception {
        MolImporter importer = new MolImporter(new ByteArrayInputStream(smiles.getBytes(StandardCharsets.UTF_8)));
        List<Molecule> mols = new ArrayList<>();
        Molecule mol;
        while ((mol = importer.read()) != null) {
            mols.add(mol);
        }
        importer.close();
        return mols;
    }

    private static String smiles(Molecule mol) throws Exception {
        return MolExporter.exportToFormat(mol, "smiles");
    }

    private static MoleculeIterator iterator(List<Molecule> mols) {
        return new MoleculeIterator() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < mols.size();
            }

            @Override
            public Molecule next() {
                return mols.get(next++);
            }

            @Override
            public double estimateProgress() {
                return (double) next / mols.size();
            }

            @Override
            public Throwable getThrowable() {
                return null;
            }
        };
    }
}
