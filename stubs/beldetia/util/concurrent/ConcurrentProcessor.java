// Stands in for the maker's toolkit type beldetia.util.concurrent.ConcurrentProcessor, written from its caller
// (ConcurrentDuplicateFilter); an interface here, obtained from ConcurrentProcessors.create.
package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Runs work units on worker threads over the inputs of an {@link InputProducer} and returns their results in input
 * order. {@link #hasNext()}, {@link #getNext()} and {@link #cleanup()} are called from one thread, after
 * {@link #start()}.
 */
public interface ConcurrentProcessor {

    /**
     * Sets the number of worker threads; 0 (the default) means as many as there are available processors. Must be
     * called before {@link #start()}.
     */
    void setWorkerThreadCount(int n);

    /**
     * Creates one work unit for each worker thread and starts the threads.
     *
     * @throws ExecutionException if the factory fails to create a work unit
     */
    void start() throws ExecutionException;

    /**
     * Tells whether a result is left, taking inputs from the producer as needed.
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * Returns the result of the next input, waiting for it if needed.
     *
     * @throws ExecutionException if the work unit failed on that input; the processor goes on with the next one
     */
    Object getNext() throws InterruptedException, ExecutionException;

    /**
     * Stops the worker threads, abandoning the inputs not returned yet.
     *
     * @throws TimeoutException if a worker thread does not stop within a minute
     */
    void cleanup() throws TimeoutException;
}
