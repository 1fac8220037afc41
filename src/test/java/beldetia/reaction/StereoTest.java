/*
 * Checks that stereo configuration is kept or changed as the template dictates when reactions run
 * through the Reactions helpers, and that EqualableMolecule tells stereoisomers apart. Centres and
 * double bonds that the amide template does not touch keep their parity or cis/trans relation, so
 * each pair of isomeric inputs gives two different products. Templates that write a configuration
 * on the product side impose that configuration instead.
 */
package beldetia.reaction;

import static beldetia.reaction.ReactionPerformerTest.AMIDE;
import static beldetia.reaction.Reactions.canon;
import static beldetia.reaction.Reactions.mol;
import static beldetia.reaction.Reactions.react;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Configurations through ReactionPerformer (parities and cis/trans) and the duplicate filter's equality. */
class StereoTest {

    @Test
    void unchangedCentreKeepsItsConfiguration() throws Exception {
        // Only the amine N is in the template. The stereocentre next to it is left alone, so the @
        // and @@ amines give @ and @@ amides.
        List<String> s = canon(react(AMIDE, "CC(=O)Cl", "C[C@H](N)c1ccccc1"));
        List<String> r = canon(react(AMIDE, "CC(=O)Cl", "C[C@@H](N)c1ccccc1"));
        assertEquals(List.of(canon("C[C@H](NC(C)=O)c1ccccc1")), s);
        assertEquals(List.of(canon("C[C@@H](NC(C)=O)c1ccccc1")), r);
        assertNotEquals(s, r);
    }

    @Test
    void unchangedDoubleBondKeepsItsConfiguration() throws Exception {
        List<String> e = canon(react(AMIDE, "C/C=C/C(=O)Cl", "NCC"));
        List<String> z = canon(react(AMIDE, "C/C=C\\C(=O)Cl", "NCC"));
        assertEquals(List.of(canon("C/C=C/C(=O)NCC")), e);
        assertEquals(List.of(canon("C/C=C\\C(=O)NCC")), z);
        assertNotEquals(e, z);
    }

    @Test
    void smartsTemplateSetsTheProductDoubleBond() throws Exception {
        // Both double-bond carbons and their neighbours are mapped, and the product side writes
        // the opposite relation, so trans-but-2-ene becomes cis.
        List<String> results = canon(react("[C:1]/[C:2]=[C:3]/[C:4]>>[C:1]/[C:2]=[C:3]\\[C:4]", "C/C=C/C"));
        assertEquals(List.of(canon("C/C=C\\C")), results);
    }

    @Test
    void equalityTellsStereoisomersApart() throws Exception {
        assertNotEquals(new EqualableMolecule(mol("C[C@H](NC(C)=O)c1ccccc1")),
                new EqualableMolecule(mol("C[C@@H](NC(C)=O)c1ccccc1")));
        // These two SMILES list the centre's first two neighbours in swapped order with the
        // opposite @ mark, so they describe one configuration and must compare equal.
        assertEquals(new EqualableMolecule(mol("C[C@H](N)c1ccccc1")), new EqualableMolecule(mol("N[C@@H](C)c1ccccc1")));
    }

    @Test
    void templateSetsTheProductConfiguration() throws Exception {
        // Centre 1 goes from @@ to @ with its neighbours written in the same order, so the
        // template inverts the configuration.
        List<String> results = canon(react("[F:2][C@@H:1]([Cl:3])[Br:4]>>[F:2][C@H:1]([Cl:3])[Br:4]", "F[C@@H](Cl)Br"));
        assertEquals(List.of(canon("F[C@H](Cl)Br")), results);
        assertNotEquals(List.of(canon("F[C@@H](Cl)Br")), results);
    }
}
