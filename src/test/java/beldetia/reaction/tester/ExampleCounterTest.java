package beldetia.reaction.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleCounterTest {

    @TempDir
    Path dir;

    // reactions.rdf: a named reaction with two reaction SMILES examples, an unnamed one whose example is an
    // $RXN block, and a named one without examples
    @Test
    void countsExamplesOfEachReaction() throws Exception {
        Path rdf = Path.of(ExampleCounterTest.class.getResource("reactions.rdf").toURI());
        Path out = dir.resolve("out.txt");
        // One line per reaction in file order, as "name: count". The unnamed reaction appears as
        // Reaction1, and its $RXN example counts once.
        ExampleCounter.main(new String[] {rdf.toString(), "-o", out.toString()});
        assertEquals(List.of("Amide formation: 2", "Reaction1: 1", "Esterification: 0"), Files.readAllLines(out));
    }
}
