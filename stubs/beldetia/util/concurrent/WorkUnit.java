// Stands in for the maker's toolkit interface beldetia.util.concurrent.WorkUnit, written from its caller
// (ConcurrentDuplicateFilter.FilterWorkUnit).
package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Processes one input at a time on a worker thread of a {@link ConcurrentProcessor}: the processor hands it the input
 * with {@link #setInput(Object)}, then takes the result of {@link #call()}. A work unit is used by one worker thread
 * at a time, so it may keep state between inputs.
 */
public interface WorkUnit {

    void setInput(Object input) throws ExecutionException;

    Object call() throws Exception;
}
