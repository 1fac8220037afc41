package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import beldetia.struc.Molecule;
import beldetia.util.ConfigUtils;

class ReactionUtilFormatTest {

    @Test
    void toFormatFallsBackPastFailingFormats() throws Exception {
        // SMILES cannot hold the unwritten SMARTS bond (single or aromatic), "mrv" is not written at all
        Molecule query = ConfigUtils.getQueryMolecule("[C:1](=O)Cl>>[C:1](=O)[NH2]", "string", null);
        String[] formats = {"cxsmiles", "cxsmarts", "mrv"};
        // The cxsmarts text wins as the first listed format that can be written.
        assertEquals("[C:1](=[O])[Cl]>>[C:1](=[O])[NH2]", ReactionUtil.toFormat(query, formats));
        // Null when no listed format can be written.
        assertNull(ReactionUtil.toFormat(query, new String[] {"smiles", "mrv"}));
    }
}
