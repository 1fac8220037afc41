// Stands in for the maker's toolkit interface beldetia.util.concurrent.WorkUnitFactory, written from its caller
// (ConcurrentDuplicateFilter.FilterWorkUnitFactory).
package beldetia.util.concurrent;

/**
 * Creates the work units of a {@link ConcurrentProcessor}, one for each worker thread, when the processor starts.
 */
public interface WorkUnitFactory {

    WorkUnit createWorkUnit() throws Exception;
}
