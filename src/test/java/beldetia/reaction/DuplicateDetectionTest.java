/*
 * Tests the structural equality that duplicate filtering relies on. EqualableMolecule must treat
 * SMILES of one structure, written in different atom order, as equal with equal hash codes, and
 * different structures as unequal. distinctProductSets builds four two-product sets with a given
 * filtering method and runs ReactionPerformer.removeDuplicates on them. The size of the list
 * afterwards shows how that method treats sets that differ only in product order.
 */
package beldetia.reaction;

import static beldetia.reaction.Reactions.mol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import beldetia.struc.Molecule;

/** Structure equality as duplicate filtering uses it: EqualableMolecule and ProductSet. */
class DuplicateDetectionTest {

    @Test
    void equalableMoleculesAreEqualByStructure() throws Exception {
        EqualableMolecule ethanol = new EqualableMolecule(mol("OCC"));
        EqualableMolecule reordered = new EqualableMolecule(mol("CCO"));
        assertEquals(ethanol, reordered);
        assertEquals(ethanol.hashCode(), reordered.hashCode());
        assertNotEquals(new EqualableMolecule(mol("OCCC")), ethanol); // ethanol is in propanol, but not equal
    }

    @Test
    void orderSensitiveFilteringKeepsSwappedProducts() throws Exception {
        // Sets 0 and 1 hold the same products in the same order, set 2 holds them swapped, and set
        // 3 differs. Order-sensitive filtering merges only sets 0 and 1, which leaves 3.
        assertEquals(3, distinctProductSets(ReactionPerformer.ORDER_SENSITIVE_DUPLICATE_FILTERING));
    }

    @Test
    void orderInsensitiveFilteringMergesSwappedProducts() throws Exception {
        // When product order is ignored, sets 0, 1 and 2 collapse into one, which leaves that set
        // plus set 3.
        assertEquals(2, distinctProductSets(ReactionPerformer.ORDER_INSENSITIVE_DUPLICATE_FILTERING));
    }

    /** Filters four product sets, two of them the first one reordered, as ReactionPerformer filters them. */
    private static int distinctProductSets(int filteringMethod) throws Exception {
        String[][] sets = {{"CCO", "CC(=O)O"}, {"OCC", "OC(C)=O"}, {"OC(C)=O", "OCC"}, {"CCO", "CCC(=O)O"}};
        List<ProductSet> productSets = new ArrayList<ProductSet>();
        for (String[] set : sets) {
            productSets.add(ProductSet.createProductSet(new Molecule[] {mol(set[0]), mol(set[1])}, filteringMethod));
        }
        // The test reads productSets.size() after this call, so the count it returns is the number
        // of sets left in the list.
        ReactionPerformer.removeDuplicates(productSets);
        return productSets.size();
    }
}
