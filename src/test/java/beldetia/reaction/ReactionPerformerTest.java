/*
 * Exercises ReactionPerformer and the enumerators around it on small amide-formation and nitration
 * templates, mostly through the Reactions helpers, and compares products as canonical SMILES. The
 * tests cover duplicate filtering, reverse mode, product selection, reactant ratios, cached
 * searching, fused and reaction output, single mode, product IDs and properties, mapping with
 * reacting-centre marks, and the licence check. Where a test builds a performer directly, it calls
 * setReactants and then calls react until react returns null, the same order Reactions.react uses.
 */
package beldetia.reaction;

import static beldetia.reaction.Reactions.canon;
import static beldetia.reaction.Reactions.mol;
import static beldetia.reaction.Reactions.react;
import static beldetia.reaction.Reactions.reaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.reaction.tester.ReactionExampleTester;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.sss.search.ReactionSearch;
import beldetia.sss.search.molstack.MolStack;

/** The reaction job behind the licence check: Reaction and ReactionPerformer as Reactor hands them the work. */
class ReactionPerformerTest {
    /**
     * Acid chloride plus amine NH2: atoms mapped 1, 2 and 4 stay in the product, and the chlorine
     * mapped 3 does not appear on the product side.
     */
    static final String AMIDE = "[C:1](=[O:2])[Cl:3].[NH2:4]>>[C:1](=[O:2])[N:4]";
    /**
     * Puts a nitro group on any aromatic CH. On toluene this matches five CH atoms, which give
     * three distinct products once equivalent ones are merged.
     */
    static final String NITRATION = "[cH:1]>>[c:1][N+:2](=[O:3])[O-:4]";

    @Test
    void acidChlorideAndAmineGiveTheAmide() throws Exception {
        List<String> results = canon(react(AMIDE, "CC(=O)Cl", "NCC"));
        assertEquals(List.of(canon("CCNC(C)=O")), results);
    }

    @Test
    void duplicateFilteringMergesEquivalentSites() throws Exception {
        // Ethylenediamine has two equivalent NH2 groups. Default filtering merges the two
        // identical amides into one result, and with filtering off both come back.
        assertEquals(1, react(AMIDE, "CC(=O)Cl", "NCCN").size());
        ReactorOptions options = new ReactorOptions();
        options.setDuplicateFilteringMethod(ReactionPerformer.NO_DUPLICATE_FILTERING);
        assertEquals(2, react(reaction(AMIDE), options, false, "CC(=O)Cl", "NCCN").size());
    }

    @Test
    void reverseReactionSplitsTheAmide() throws Exception {
        ReactorOptions options = new ReactorOptions();
        options.setReverse(true);
        // In reverse the template runs from product to reactants, so the amide gives one result
        // holding the acid chloride and ethylamine.
        List<String> results = canon(react(reaction(AMIDE), options, false, "CCNC(C)=O"));
        assertEquals(List.of(canon("CC(=O)Cl") + " + " + canon("CCN")), results);
    }

    @Test
    void aromaticSubstitutionGivesThreeNitrotoluenes() throws Exception {
        // The five aromatic CH positions of toluene give the ortho, meta and para products.
        // TreeSet removes order, so only the set of structures is compared.
        Set<String> results = new TreeSet<String>(canon(react(NITRATION, "Cc1ccccc1")));
        Set<String> expected = new TreeSet<String>(Arrays.asList(canon("Cc1ccccc1[N+](=O)[O-]"),
                canon("Cc1cccc(c1)[N+](=O)[O-]"), canon("Cc1ccc(cc1)[N+](=O)[O-]")));
        assertEquals(expected, results);
    }

    @Test
    void productIndexesSelectProducts() throws Exception {
        String esterification = "[C:1](=[O:2])[OH:3].[OH:4][C:5]>>[C:1](=[O:2])[O:4][C:5].[OH2:3]";
        // The esterification has two products, ester and water, joined with " + ". Product index 0
        // keeps only the ester.
        assertEquals(List.of(canon("CCOC(C)=O") + " + " + canon("O")),
                canon(react(esterification, "CC(=O)O", "OCC")));
        ReactorOptions options = new ReactorOptions();
        options.setProductIndexes(new int[] {0});
        assertEquals(List.of(canon("CCOC(C)=O")),
                canon(react(reaction(esterification), options, false, "CC(=O)O", "OCC")));
    }

    @Test
    void ratioReactsBothAmines() throws Exception {
        ReactorOptions options = new ReactorOptions();
        // Ratio {2, 1} takes two acid chlorides per amine, so both NH2 groups of ethylenediamine
        // are acylated in a single product.
        options.setRatio(new int[] {2, 1});
        List<String> results = canon(react(reaction(AMIDE), options, false, "CC(=O)Cl", "NCCN"));
        assertEquals(List.of(canon("CC(=O)NCCNC(C)=O")), results);
    }

    @Test
    void optionsGivenToTheConstructorAreUsed() throws Exception {
        ReactorOptions options = new ReactorOptions();
        options.setDuplicateFilteringMethod(ReactionPerformer.NO_DUPLICATE_FILTERING);
        ReactionPerformer performer = new ReactionPerformer(reaction(AMIDE), options);
        performer.setReactants(new Molecule[] {mol("CC(=O)Cl"), mol("NCCN")});
        int sets = 0;
        // react returns null once the reactants give no more results, which ends the count.
        while (performer.react() != null) {
            sets++;
        }
        assertEquals(2, sets); // the options' filtering, not the default, which merges the two
    }

    @Test
    void eachRatioProductSetHasItsOwnReactionMap() throws Exception {
        ReactorOptions options = new ReactorOptions();
        options.setRatio(new int[] {2});
        // The ratio handler wraps the performer, and a ratio of 2 for the single reactant nitrates
        // toluene twice, giving six dinitrotoluene results.
        ReactionResultEnumerator rre = new ReactantRatioHandlerEnumerator(new ReactionPerformer(reaction(NITRATION), options));
        rre.setOptions(options);
        rre.setReactants(new Molecule[] {mol("Cc1ccccc1")});
        int sets = 0;
        // After each react, the keys of getReactionMap must be exactly the atoms of the product
        // just returned, so the map must follow the current result.
        for (Molecule[] r = rre.react(); r != null; r = rre.react(), sets++) {
            assertEquals(Set.of(r[0].getAtomArray()), rre.getReactionMap().keySet()); // the dinitrotoluene's atoms
        }
        assertEquals(6, sets);
    }

    @Test
    void cachedHitsAreNotFoundAgain() throws Exception {
        ReactorOptions options = new ReactorOptions();
        options.setCached(true);
        ReactionSearcher searcher = new ReactionSearcher(reaction(NITRATION), options);
        Molecule toluene = mol("Cc1ccccc1");
        searcher.setTargets(new Molecule[] {toluene});
        searcher.find(); // the enumeration stops after the first hit, which is cached on the target
        // Setting the same toluene again starts a new search on it. The assertions below then
        // require five distinct hits with no repeats.
        searcher.setTargets(new Molecule[] {toluene});
        List<String> hits = new ArrayList<String>();
        while (searcher.find()) {
            hits.add(searcher.getHitData()[0].toString());
        }
        assertEquals(5, new TreeSet<String>(hits).size()); // the five aromatic CH
        assertEquals(5, hits.size());
    }

    @Test
    void fusedReactionAndSingleOutput() throws Exception {
        // Fused output gathers all the nitration products into one reaction molecule, so there is
        // one result, and it holds three products.
        List<Molecule[]> fused = react(reaction(NITRATION), new ReactorOptions(), true, "Cc1ccccc1");
        assertEquals(1, fused.size());
        RxnMolecule rxn = RxnMolecule.getReaction(fused.get(0)[0]);
        assertEquals(3, rxn.getProductCount());

        ReactorOptions options = new ReactorOptions();
        // With REACTION_OUTPUT each result is a reaction whose reactants are the two inputs and
        // whose first product is the amide.
        options.setResultType(Reactor.REACTION_OUTPUT);
        List<Molecule[]> reactions = react(reaction(AMIDE), options, false, "CC(=O)Cl", "NCC");
        RxnMolecule r = RxnMolecule.getReaction(reactions.get(0)[0]);
        assertEquals(2, r.getReactantCount());
        assertEquals(canon("CCNC(C)=O"), canon(r.getProduct(0)));

        ReactorOptions single = new ReactorOptions();
        single.setSingle(true);
        // Single mode keeps the one amide result but returns nothing for toluene, whose nitration
        // has three distinct products.
        assertEquals(1, react(reaction(AMIDE), single, false, "CC(=O)Cl", "NCC").size());
        assertTrue(react(reaction(NITRATION), single, false, "Cc1ccccc1").isEmpty());
    }

    @Test
    void idAndCopiedPropertiesArriveOnTheProducts() throws Exception {
        Reaction reaction = reaction(AMIDE);
        reaction.setID("amide");
        ReactorOptions options = new ReactorOptions();
        options.setReactantIDProps(new String[] {"ID"});
        options.setCopyReactantProperties(new String[][] {{"SUPPLIER"}}, null);
        options.setPatternBasedProperties(Map.of("PAIR", "#{reactant1.ID}-#{reactant2.ID}"));
        Molecule chloride = mol("CC(=O)Cl");
        chloride.setProperty("ID", "A1");
        chloride.setProperty("SUPPLIER", "x");
        Molecule amine = mol("NCC");
        amine.setProperty("ID", "B7");
        Molecule product = Reactions.react(reaction, options, false, chloride, amine).get(0)[0];
        // The ID is built from the reaction ID, the reactant IDs taken from their ID properties,
        // and a result number, as in "amide(A1, B7):1". The pattern fills each #{reactantN.ID}
        // from the matching reactant's ID.
        assertEquals("amide(A1, B7):1", product.getProperty("ID"));
        assertEquals("x", product.getProperty("SUPPLIER"));
        assertEquals("A1-B7", product.getProperty("PAIR"));
    }

    @Test
    void reactionOutputIsMappedAndItsCentreMarked() throws Exception {
        ReactorOptions options = new ReactorOptions();
        options.setResultType(Reactor.REACTION_OUTPUT);
        options.setMapResult(true); // as Reactor.setOutputReactionMappingStyle sets it
        options.setReactionCenterMarkEnabled(true);
        ReactionPerformer performer = new ReactionPerformer(reaction(AMIDE), options);
        performer.setOptions(options);
        performer.setReactants(new Molecule[] {mol("CC(=O)Cl"), mol("NCC")});
        RxnMolecule rxn = RxnMolecule.getReaction(performer.react()[0]);

        // Complete mapping numbers every product atom. N-ethylacetamide has six heavy atoms, so
        // six distinct nonzero map numbers are expected.
        ReactorUtil.mapReaction(performer.getReactionMap(), rxn.getReactants(), rxn.getProducts(),
                Reactor.MAPPING_STYLE_COMPLETE);
        Molecule product = rxn.getProduct(0);
        Set<Integer> maps = new TreeSet<Integer>();
        for (MolAtom atom : product.getAtomArray()) {
            maps.add(atom.getAtomMap());
        }
        assertEquals(6, maps.size()); // every product atom has a number of its own
        assertTrue(!maps.contains(0));
        for (MolAtom atom : rxn.getReactant(0).getAtomArray()) {
            // Every reactant atom except chlorine (atomic number 17), which has no product
            // counterpart, must share a map number with the product.
            assertTrue(atom.getAtno() == 17 || maps.contains(atom.getAtomMap()));
        }
        ReactorUtil.markReactionCenter(performer.getReactionMap(), rxn);
        // The C-Cl bond broken in the acid chloride and the C-N bond made in the amide each carry
        // the value 8192 in the 0xf000 bits of their flags.
        assertEquals(8192, mark(rxn.getReactant(0), 6, 17));
        assertEquals(8192, mark(product, 6, 7));

        // the marks travel through RXN and take effect in a reaction search
        RxnMolecule read = RxnMolecule.getReaction(mol(MolExporter.exportToFormat(rxn, "rxn")));
        // Writing the reaction to RXN and reading it back must keep the mark, and the read
        // reaction, used as a query, must match the original.
        assertEquals(8192, mark(read.getProduct(0), 6, 7));
        ReactionSearch search = new ReactionSearch();
        search.setQueryMolStack(new MolStack(read, MolStack.LayerName.SEARCHER_ORIG_INPUT));
        search.setTargetMolStack(new MolStack(rxn, MolStack.LayerName.SEARCHER_ORIG_INPUT));
        assertTrue(search.isMatching());
    }

    @Test
    void doubleBondBetweenAtomsOfTwoReactantsIsAChange() throws Exception {
        ReactorOptions options = new ReactorOptions();
        options.setResultType(Reactor.REACTION_OUTPUT);
        // The template makes a C=C between atoms of two different reactants, so the product has a
        // bond that neither reactant had.
        ReactionPerformer performer = new ReactionPerformer(reaction("[C:1][Cl:2].[C:3][Br:4]>>[C:1]=[C:3].[Cl:2][Br:4]"), options);
        performer.setOptions(options);
        performer.setReactants(new Molecule[] {mol("CCCl"), mol("CCBr")});
        RxnMolecule rxn = RxnMolecule.getReaction(performer.react()[0]);
        Set<MolAtom> changed = new HashSet<MolAtom>();
        for (AtomIdentifier id : ReactorUtil.collectChangedProductAtoms(performer.getReactionMap(), rxn.getReactants(),
                rxn.getProducts())) {
            changed.add(id.getAtom(rxn.getProducts()));
        }
        for (MolBond b : rxn.getProduct(0).getBondArray()) { // but-2-ene, its C=C formed from two reactants
            // A bond counts as changed when both of its ends are changed atoms. The new double
            // bond must pass this test, and the single bonds to the methyl carbons must not.
            assertEquals(b.getType() == MolBond.DOUBLE, changed.contains(b.getAtom1()) && changed.contains(b.getAtom2()));
        }
    }

    /** The sum of the reacting-centre marks of the bonds between the two elements. */
    private static int mark(Molecule m, int atno1, int atno2) {
        int sum = 0;
        for (MolBond b : m.getBondArray()) {
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            if (a1.getAtno() == atno1 && a2.getAtno() == atno2 || a1.getAtno() == atno2 && a2.getAtno() == atno1) {
                // Only the top four flag bits hold the mark, and a bond between the two elements
                // counts in either atom order.
                sum += b.getFlags() & 0xf000;
            }
        }
        return sum;
    }

    @Test
    void licenceCheckStaysInForce() throws Exception {
        // Creating a Reactor must fail with LicenseException. A molecule that is not a reaction
        // and a reaction without examples get plain messages, while a reaction that has examples
        // fails with LicenseException.
        assertThrows(LicenseException.class, Reactor::new);
        assertEquals("Unnamed reaction: not a reaction.", ReactionExampleTester.testReactionExamples(mol("CCO")));
        Molecule rxn = mol("CC(=O)Cl.NCC>>CCNC(C)=O");
        assertEquals("Unnamed reaction: reaction has no examples.", ReactionExampleTester.testReactionExamples(rxn));
        rxn.setProperty(ReactionExampleTester.EXAMPLE_PROPERTY_NAME, "CC(=O)Cl.NCCC>>CCCNC(C)=O");
        assertThrows(LicenseException.class, () -> ReactionExampleTester.testReactionExamples(rxn));
    }
}
