/*
 * Checks the command-line entry ConcurrentReactorProcessor.run and the ConcurrentDuplicateFilter
 * iterator. The first test takes the refusal message from the Reactor constructor's
 * LicenseException. It then expects run to return status 1, print that same message on the error
 * stream and write nothing to standard output. The other two tests feed the filter runs of
 * repeated integers and check that it yields each value once, in input order.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.license.LicenseException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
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

        // Both PrintStreams flush automatically into byte buffers, so the test can read what run
        // wrote as soon as run returns.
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
            // Value i is added i % 3 + 1 times: 0 once, 1 twice, 2 three times, 3 once again. The
            // expected list holds each of 0 to 299 once.
            for (int k = 0; k <= i % 3; k++) {
                input.add(i);
            }
        }
        ConcurrentDuplicateFilter<Integer> filter = new ConcurrentDuplicateFilter<>(input.iterator());
        List<Object> result = new ArrayList<>();
        while (filter.hasNext()) {
            Object next = filter.next();
            // The loop discards null values from next, so the comparison sees only the non-null
            // elements.
            if (next != null) {
                result.add(next);
            }
        }
        assertEquals(expected, result);
    }

    @Test
    void duplicateFilterSkipsALongRunOfDuplicates() {
        // A hundred thousand copies of 1 are followed by a single 2, so the second call to next
        // must get past the whole run before it can return 2.
        List<Integer> input = new ArrayList<>(Collections.nCopies(100000, 1));
        input.add(2);
        ConcurrentDuplicateFilter<Integer> filter = new ConcurrentDuplicateFilter<>(input.iterator());
        assertEquals(1, filter.next());
        assertEquals(2, filter.next());
    }
}
