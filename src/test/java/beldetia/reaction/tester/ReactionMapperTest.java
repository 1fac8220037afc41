/*
 * These tests run ReactionMapper.main on reaction SMILES or on an input file and then check the
 * reactions it writes out. The automap helper puts "-o <temp dir>/out" ahead of the test's
 * arguments, runs main, and reads every record of that file back as an RxnMolecule. The checks
 * look at map numbers and at bond keys built from them. Comparing the bond keys of the reactant
 * and product sides shows which bonds break and which form. The capture helper temporarily swaps
 * System.out or System.err so that messages printed by main can be checked.
 */
package beldetia.reaction.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReactionMapperTest {

    /**
     * JUnit injects a new directory for each test, so the "out" file used by automap never carries
     * over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void mapsUnmappedReactionCompletely() throws Exception {
        // None of the input atoms has a map number, so a nonzero number on every atom of the
        // reaction shows that the mapper assigned them all.
        RxnMolecule rxn = automap("CC(=O)Cl.NCC>>CC(=O)NCC").get(0);
        for (int i = 0; i < rxn.getAtomCount(); i++) {
            assertNotEquals(0, rxn.getAtom(i).getAtomMap(), "atom " + i + " unmapped");
        }
        // kept bonds join the same map numbers on both sides: only C-Cl goes and C-N comes
        assertOneBondGoesAndOneComes(rxn);
    }

    @Test
    void atomsChangingChargeKeepTheirNumbers() throws Exception {
        RxnMolecule rxn = automap("CCN.CI>>CC[NH2+]C.[I-]").get(0);
        assertEquals(maps(rxn, RxnMolecule.REACTANTS), maps(rxn, RxnMolecule.PRODUCTS));
        // only C-I goes and C-N comes
        assertOneBondGoesAndOneComes(rxn);
    }

    @Test
    void atomsBecomingAromaticKeepTheirNumbersAndNeighbours() throws Exception {
        // Exactly the numbers 1 to 6 on both sides means that all six ring carbons are mapped and
        // that no zero (unmapped atom) appears.
        RxnMolecule rxn = automap("C1=CCCC=C1>>c1ccccc1").get(0);
        assertEquals(Set.of(1, 2, 3, 4, 5, 6), maps(rxn, RxnMolecule.REACTANTS));
        assertEquals(Set.of(1, 2, 3, 4, 5, 6), maps(rxn, RxnMolecule.PRODUCTS));
        Set<String> ring = new HashSet<>();
        // Each reactant key keeps its atom pair and takes the aromatic type, so "1-2:2" becomes
        // "1-2:" + AROMATIC. The product keys must equal this set, which means the same six ring
        // bonds, all aromatic.
        for (String bond : bonds(rxn, RxnMolecule.REACTANTS)) {
            ring.add(bond.substring(0, bond.indexOf(':')) + ":" + MolBond.AROMATIC);
        }
        assertEquals(ring, bonds(rxn, RxnMolecule.PRODUCTS));
    }

    @Test
    void matchingMapsOnlyMatchedAtomsAndPartialMapsAll() throws Exception {
        // Only the methyl carbon is premapped. Matching mode is expected to leave the chlorine at
        // 0 but number every product atom.
        String partial = "[CH3:1]C(=O)Cl.NCC>>[CH3:1]C(=O)NCC";
        RxnMolecule matching = automap("-a", "matching", partial).get(0);
        assertEquals(0, chlorine(matching).getAtomMap());
        for (int i = 0; i < matching.getProduct(0).getAtomCount(); i++) {
            assertNotEquals(0, matching.getProduct(0).getAtom(i).getAtomMap());
        }
        // Exactly one product bond is new (the C-N bond). The C-Cl bond has key "0-x", but it
        // exists only among the reactants, so it cannot appear in this difference.
        Set<String> newBonds = minus(bonds(matching, RxnMolecule.PRODUCTS), bonds(matching, RxnMolecule.REACTANTS));
        assertEquals(1, newBonds.size(), newBonds.toString());

        // In partial mode, the same input is expected to give the chlorine a number as well.
        assertNotEquals(0, chlorine(automap("-a", "partial", partial).get(0)).getAtomMap());

        // An unknown style must be reported on standard output and main must return normally,
        // because an exception would fail the test.
        String out = capture(false, () -> ReactionMapper.main(new String[] {"-a", "foo", partial}));
        assertTrue(out.contains("Invalid mapping style: foo - should be 'changing', 'matching' or 'partial'."), out);
    }

    @Test
    void unmappedComponentIsRemovedOrMadeAgent() throws Exception {
        // The water is unmapped and has no counterpart among the products, so it is the component
        // that the -u option acts on.
        String rxn = "[CH3:1][C:2](=[O:3])[Cl:4].[NH2:5][CH2:6][CH3:7].O"
                + ">>[CH3:1][C:2](=[O:3])[NH:5][CH2:6][CH3:7]";
        RxnMolecule removed = automap("-u", "remove", rxn).get(0);
        assertEquals(2, removed.getReactantCount());
        assertEquals(0, removed.getAgentCount());

        RxnMolecule agent = automap("-u", "agent", rxn).get(0);
        assertEquals(2, agent.getReactantCount());
        assertEquals(1, agent.getAgentCount());
        // This reads the raw file of the second run. Water between the two '>' signs is the agent
        // slot of reaction SMILES.
        String text = new String(Files.readAllBytes(dir.resolve("out")), StandardCharsets.UTF_8);
        assertTrue(text.contains(">O>"), text);
    }

    @Test
    void standardizesAndWritesRdfWithCoordinates() throws Exception {
        // The ring is written in Kekulé form with explicit maps, and the water is again unmapped.
        // The checks expect the water to become an agent, the components to get 2D coordinates in
        // the RDF output, and the first product bond as read back to be aromatic after
        // standardization.
        String kekule = "[CH:1]1=[CH:2][CH:3]=[CH:4][CH:5]=[C:6]1[Cl:7].O"
                + ">>[CH:1]1=[CH:2][CH:3]=[CH:4][CH:5]=[C:6]1[OH:8]";
        RxnMolecule rxn = automap("-S", "aromatize", "-u", "agent", "-f", "rdf", kekule).get(0);
        assertEquals(1, rxn.getAgentCount());
        assertEquals(2, rxn.getReactant(0).getDim());
        assertEquals(MolBond.AROMATIC, rxn.getProduct(0).getBond(0).getType());
    }

    @Test
    void reportsNonReactionAndGoesOn() throws Exception {
        Path in = dir.resolve("in.smiles");
        // The second of the three lines is a plain molecule, not a reaction.
        Files.write(in, "CC(=O)Cl.NCC>>CC(=O)NCC\nCCO\nCCBr>>CCO\n".getBytes(StandardCharsets.UTF_8));
        String err = capture(true, () -> automap(in.toString()));
        // Both file and molecule are counted from 1 in the message. The two records in the output
        // show that processing went on past the bad record.
        assertTrue(err.contains("Error at file 1 molecule 2: "), err);
        assertTrue(err.contains("Not a reaction molecule."), err);
        assertEquals(2, readBack(dir.resolve("out")).size());
    }

    /** Runs automap with output to the file "out" in the temporary directory and reads that back. */
    private List<RxnMolecule> automap(String... args) throws Exception {
        // The output path comes first, and the test's own arguments follow unchanged, whether they
        // are options, reaction SMILES or an input file path.
        Path out = dir.resolve("out");
        String[] all = new String[args.length + 2];
        all[0] = "-o";
        all[1] = out.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        ReactionMapper.main(all);
        return readBack(out);
    }

    /**
     * Reads records until read() returns null, so an empty file gives an empty list. Each record
     * is turned into a reaction with RxnMolecule.getReaction.
     */
    private static List<RxnMolecule> readBack(Path file) throws IOException {
        List<RxnMolecule> list = new ArrayList<>();
        try (InputStream is = new FileInputStream(file.toFile())) {
            MolImporter importer = new MolImporter(is);
            Molecule mol;
            while ((mol = importer.read()) != null) {
                list.add(RxnMolecule.getReaction(mol));
            }
        }
        return list;
    }

    /** Bonds of one side as "map-map:type". */
    private static Set<String> bonds(RxnMolecule rxn, int side) {
        Set<String> set = new HashSet<>();
        for (int c = 0; c < rxn.getComponentCount(side); c++) {
            Molecule m = rxn.getComponent(side, c);
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                int m1 = b.getAtom1().getAtomMap();
                int m2 = b.getAtom2().getAtomMap();
                set.add(Math.min(m1, m2) + "-" + Math.max(m1, m2) + ":" + b.getType());
            }
        }
        return set;
    }

    /**
     * Exactly one key present only among the reactants and exactly one present only among the
     * products. A bond whose type changes counts on both sides.
     */
    private static void assertOneBondGoesAndOneComes(RxnMolecule rxn) {
        Set<String> reactantBonds = bonds(rxn, RxnMolecule.REACTANTS);
        Set<String> productBonds = bonds(rxn, RxnMolecule.PRODUCTS);
        assertEquals(1, minus(reactantBonds, productBonds).size(), reactantBonds + " vs " + productBonds);
        assertEquals(1, minus(productBonds, reactantBonds).size(), reactantBonds + " vs " + productBonds);
    }

    /**
     * A zero in the result means some atom is unmapped. Repeated numbers collapse, so the set does
     * not show that the numbers are unique.
     */
    private static Set<Integer> maps(RxnMolecule rxn, int side) {
        Set<Integer> set = new HashSet<>();
        for (int c = 0; c < rxn.getComponentCount(side); c++) {
            Molecule m = rxn.getComponent(side, c);
            for (int i = 0; i < m.getAtomCount(); i++) {
                set.add(m.getAtom(i).getAtomMap());
            }
        }
        return set;
    }

    private static Set<String> minus(Set<String> a, Set<String> b) {
        // Works on a copy, so neither argument is changed.
        Set<String> d = new HashSet<>(a);
        d.removeAll(b);
        return d;
    }

    /**
     * Returns the first atom with atomic number 17 in the first reactant only. If there is none,
     * it fails the test with an AssertionError.
     */
    private static MolAtom chlorine(RxnMolecule rxn) {
        Molecule r = rxn.getReactant(0);
        for (int i = 0; i < r.getAtomCount(); i++) {
            if (r.getAtom(i).getAtno() == 17) {
                return r.getAtom(i);
            }
        }
        throw new AssertionError("no Cl");
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns what it printed on standard output (err false) or standard error. */
    private static String capture(boolean err, Action action) throws Exception {
        PrintStream saved = err ? System.err : System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(bytes, true, "UTF-8");
        if (err) {
            System.setErr(stream);
        } else {
            System.setOut(stream);
        }
        // The finally block restores the original stream even when the action throws. In that case
        // the exception propagates and the captured text is not returned.
        try {
            action.run();
        } finally {
            if (err) {
                System.setErr(saved);
            } else {
                System.setOut(saved);
            }
        }
        return bytes.toString("UTF-8");
    }
}
