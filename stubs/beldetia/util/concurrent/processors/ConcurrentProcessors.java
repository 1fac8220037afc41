// Stands in for the maker's toolkit class beldetia.util.concurrent.processors.ConcurrentProcessors, written from its
// caller (ConcurrentDuplicateFilter); the meanings its callers leave open are chosen in the class comment.
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates concurrent processors on java.util.concurrent. Not implied by the callers, chosen here: the first argument
 * of {@link #create} is the number of inputs taken ahead for each worker thread (ConcurrentDuplicateFilter passes 1:
 * one input in flight per thread), and a worker thread count of 0 means as many threads as available processors.
 */
public final class ConcurrentProcessors {

    private ConcurrentProcessors() {
    }

    /**
     * Creates a processor that runs the factory's work units over the producer's inputs and returns the results in
     * input order.
     *
     * @param n number of inputs taken ahead for each worker thread (at least 1)
     * @param producer the inputs
     * @param factory creates one work unit for each worker thread
     * @return the processor, to be started
     */
    public static ConcurrentProcessor create(int n, InputProducer<Object> producer, WorkUnitFactory factory) {
        if (n < 1) {
            throw new IllegalArgumentException("Inputs per worker thread must be at least 1: " + n);
        }
        return new OrderedProcessor(n, producer, factory);
    }

    /**
     * Keeps up to n inputs per worker thread submitted to a fixed thread pool; the futures are queued in input order,
     * so results come back in that order whatever order the work units finish in. Idle work units wait in a queue:
     * a task takes one, so no two threads ever use the same unit.
     */
    private static final class OrderedProcessor implements ConcurrentProcessor {

        private static final long STOP_TIMEOUT_SECONDS = 60;

        private final int inputsPerThread;
        private final InputProducer<Object> producer;
        private final WorkUnitFactory factory;

        private int threadCount = 0;
        private int capacity;
        private ExecutorService executor;
        private BlockingQueue<WorkUnit> idleUnits;
        private final Deque<Future<Object>> pending = new ArrayDeque<>();
        private boolean inputEnded = false;
        private boolean stopped = false;

        OrderedProcessor(int inputsPerThread, InputProducer<Object> producer, WorkUnitFactory factory) {
            this.inputsPerThread = inputsPerThread;
            this.producer = producer;
            this.factory = factory;
        }

        @Override
        public void setWorkerThreadCount(int n) {
            if (n < 0) {
                throw new IllegalArgumentException("Worker thread count must not be negative: " + n);
            }
            if (executor != null) {
                throw new IllegalStateException("Processor already started.");
            }
            threadCount = n;
        }

        @Override
        public void start() throws ExecutionException {
            if (executor != null) {
                throw new IllegalStateException("Processor already started.");
            }
            int threads = threadCount == 0 ? Runtime.getRuntime().availableProcessors() : threadCount;
            idleUnits = new ArrayBlockingQueue<>(threads);
            for (int i = 0; i < threads; i++) {
                try {
                    idleUnits.add(factory.createWorkUnit());
                } catch (Exception e) {
                    throw new ExecutionException("Cannot create work unit: " + e.getMessage(), e);
                }
            }
            AtomicInteger threadNumber = new AtomicInteger();
            executor = Executors.newFixedThreadPool(threads, r -> {
                Thread t = new Thread(r, "ConcurrentProcessor-worker-" + threadNumber.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            capacity = threads * inputsPerThread;
        }

        @Override
        public boolean hasNext() throws InterruptedException, ExecutionException {
            if (stopped) {
                return false;
            }
            fill();
            return !pending.isEmpty();
        }

        @Override
        public Object getNext() throws InterruptedException, ExecutionException {
            if (stopped) {
                throw new NoSuchElementException("Processor stopped.");
            }
            fill();
            Future<Object> head = pending.poll();
            if (head == null) {
                throw new NoSuchElementException("No more results.");
            }
            fill();
            return head.get();
        }

        @Override
        public void cleanup() throws TimeoutException {
            if (executor == null || stopped) {
                return;
            }
            stopped = true;
            for (Future<Object> f : pending) {
                f.cancel(true);
            }
            pending.clear();
            executor.shutdownNow();
            try {
                if (!executor.awaitTermination(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    throw new TimeoutException("Worker threads did not stop within " + STOP_TIMEOUT_SECONDS + " s.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void fill() throws InterruptedException, ExecutionException {
            if (executor == null) {
                throw new IllegalStateException("Processor not started.");
            }
            while (!inputEnded && pending.size() < capacity) {
                if (!producer.hasNext()) {
                    inputEnded = true;
                    break;
                }
                final Object input = producer.getNext();
                pending.add(executor.submit(() -> process(input)));
            }
        }

        private Object process(Object input) throws Exception {
            WorkUnit unit = idleUnits.take();
            try {
                unit.setInput(input);
                return unit.call();
            } finally {
                idleUnits.put(unit);
            }
        }
    }
}
