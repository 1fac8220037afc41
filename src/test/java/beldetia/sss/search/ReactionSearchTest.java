/*
 * These tests check ReactionSearch on small reaction SMILES. Each query and target is read with
 * MolImporter, wrapped in a MolStack at the SEARCHER_ORIG_INPUT layer, and passed to isMatching.
 * The tests expect a match only when the query's reactant and product patterns are found on the
 * corresponding target sides, with the mapped atoms corresponding and each query reactant on its
 * own target reactant.
 */
package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

/** Reaction substructure search through ReactionSearch. */
class ReactionSearchTest {
    /**
     * Map number 1 ties the acyl carbon of the acid chloride to the amide carbon of the product.
     */
    private static final String AMIDE_QUERY = "[C:1](=O)Cl>>[C:1](=O)N";
    private static final String AMIDE_TARGET =
            "[CH3:1][C:2](=[O:3])Cl.[CH3:4][CH2:5][NH2:6]>>[CH3:1][C:2](=[O:3])[NH:6][CH2:5][CH3:4]";

    @Test
    void findsTheReactionQueryInTheTargetReaction() throws Exception {
        assertTrue(matches(AMIDE_QUERY, AMIDE_TARGET));
    }

    @Test
    void productPatternMustMatchAtomsAndBonds() throws Exception {
        // The ester target has O where the query's product has N.
        String ester = "[CH3:1][C:2](=[O:3])Cl.[CH3:4][CH2:5][OH:6]>>[CH3:1][C:2](=[O:3])[O:6][CH2:5][CH3:4]";
        assertFalse(matches(AMIDE_QUERY, ester));
        // Here the product keeps the C-N bond, but the carbonyl O is single-bonded, so the product
        // bond type differs.
        String singleBondedO = "[CH3:1][C:2](=[O:3])Cl.[CH3:4][CH2:5][NH2:6]>>[CH3:1][C:2]([OH:3])[NH:6][CH2:5][CH3:4]";
        assertFalse(matches(AMIDE_QUERY, singleBondedO));
    }

    @Test
    void mappedProductAtomMustBeTheCounterpartOfTheMappedReactantAtom() throws Exception {
        // The amide in the product comes from carbon 5, not from carbon 2 of the acid chloride, so
        // the carbon mapped 1 in the query has no matching counterpart.
        String unchangedAmide = "[CH3:1][C:2](=[O:3])Cl.[CH3:4][C:5](=[O:7])[NH2:6]>>[CH3:4][C:5](=[O:7])[NH2:6]";
        assertFalse(matches(AMIDE_QUERY, unchangedAmide));
    }

    @Test
    void reactantPatternIsNotSearchedInTheProducts() throws Exception {
        // The extra Cl lies only among the products. The query with C(=O)N on the reactant side
        // fails because that amide exists only in the products.
        String target = AMIDE_TARGET + ".Cl";
        assertTrue(matches("C(=O)Cl>>Cl", target));
        assertFalse(matches("C(=O)N>>Cl", target));
    }

    @Test
    void queryReactantsNeedSeparateTargetReactants() throws Exception {
        // The acyl chloride and the amine are in one reactant molecule, while the query needs two
        // separate reactants.
        String lactam = "Cl[C:1](=[O:2])[CH2:3][CH2:4][NH2:5].[CH3:6][OH:7]"
                + ">>[C:1]1(=[O:2])[CH2:3][CH2:4][NH:5]1.[CH3:6][OH:7]";
        assertFalse(matches("[C:1](=O)Cl.[N:2]>>[C:1](=O)[N:2]", lactam));
    }

    @Test
    void queryWithMoreReactantsDoesNotMatch() throws Exception {
        // The query has three reactants, but the target has only two.
        assertFalse(matches("[C:1](=O)Cl.N.O>>[C:1](=O)N", AMIDE_TARGET));
    }

    @Test
    void reactionQueryDoesNotMatchAMolecule() throws Exception {
        assertFalse(matches(AMIDE_QUERY, "CC(=O)Cl"));
    }

    private static boolean matches(String query, String target) throws Exception {
        ReactionSearch search = new ReactionSearch();
        search.setQueryMolStack(new MolStack(read(query), MolStack.LayerName.SEARCHER_ORIG_INPUT));
        search.setTargetMolStack(new MolStack(read(target), MolStack.LayerName.SEARCHER_ORIG_INPUT));
        return search.isMatching();
    }

    /**
     * Reads only the first record of the string and closes the importer even if reading fails.
     */
    private static Molecule read(String smiles) throws Exception {
        MolImporter importer = new MolImporter(new ByteArrayInputStream(smiles.getBytes(StandardCharsets.UTF_8)));
        try {
            return importer.read();
        } finally {
            importer.close();
        }
    }
}
