package beldetia.reaction;

import static beldetia.reaction.Reactions.canon;
import static beldetia.reaction.Reactions.react;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A reaction without atom maps is mapped by Reaction.setReaction and then reacts as its mapped form. */
class UnmappedReactionTest {

    @Test
    void unmappedReactionReactsAsItsMappedForm() throws Exception {
        // The template was written with ethylamine; propylamine must react through the mapped form
        // and give the propyl amide.
        List<String> results = canon(react("CC(=O)Cl.NCC>>CC(=O)NCC", "CC(=O)Cl", "NCCC"));
        assertEquals(List.of(canon("CCCNC(C)=O")), results);
    }
}
