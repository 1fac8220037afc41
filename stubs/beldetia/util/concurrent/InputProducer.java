// Stands in for the maker's toolkit interface beldetia.util.concurrent.InputProducer, written from its caller
// (ConcurrentDuplicateFilter.ElementIterator).
package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Supplies the inputs of a {@link ConcurrentProcessor}, one at a time and in order. The processor calls it from the
 * thread that asks the processor for results, never from a worker thread.
 */
public interface InputProducer<T> {

    boolean hasNext() throws InterruptedException, ExecutionException;

    T getNext() throws InterruptedException, ExecutionException;
}
