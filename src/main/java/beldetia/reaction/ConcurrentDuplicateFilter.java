/*
 * Removes repeated elements from an iterator by running each element through a ConcurrentProcessor
 * whose work units record it in a shared concurrent set. A work unit returns the element the first
 * time it is added and null for a repeat, and next skips those nulls. Processing starts in the
 * constructor. Once the processor runs dry, the filter marks itself ended and cleans up the
 * processor.
 */
package beldetia.reaction;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Iterates over the elements of an iterator and skips the duplicates, using a concurrent processor.
 */
class ConcurrentDuplicateFilter<E> {

    /**
     * All work units share this set; it is backed by ConcurrentHashMap, which rejects null keys,
     * so elements must be non-null.
     */
    private Set<E> chs = null;
    private ConcurrentProcessor cwup;
    private final int workerThreadCount = 0;
    private boolean ended = false;
    private class ElementIterator implements InputProducer<Object> {
        
        private Iterator<E> it = null;
        
        public ElementIterator(Iterator<E> it) {
            this.it = it;
        }
        
        public boolean hasNext() throws InterruptedException, ExecutionException {
            return it.hasNext();
        }

        @Override
        public Object getNext() throws InterruptedException, ExecutionException {
            return it.next();
        }
    }
    
    private class FilterWorkUnit implements WorkUnit {

        private Object obj = null;

        public void setInput(Object obj) throws ExecutionException {
            this.obj = obj;
        }

        public Object call() throws Exception {
            // Set.add returns false when an equal element is already present, so only the unit
            // that adds it first passes it on.
            boolean added = chs.add((E)obj);
            if ( !added ) {
                return null;
            }
            return obj;
        }
    }

    private class FilterWorkUnitFactory implements WorkUnitFactory {

        public WorkUnit createWorkUnit() throws Exception {
            return new FilterWorkUnit();
        }

    }
    
    private Iterator<E> it = null;
    
    public ConcurrentDuplicateFilter(Iterator<E> it) {
        this.it = it;
        this.chs =  Collections.newSetFromMap(new ConcurrentHashMap<E,Boolean>());
        init();
    }
    
    /**
     * Creates and starts the processor only once; a start failure is rethrown unchecked.
     */
    private void init() {
        if (cwup == null) {
            cwup = ConcurrentProcessors.create(1, new ElementIterator(it),  new FilterWorkUnitFactory());
            cwup.setWorkerThreadCount(workerThreadCount);
            try {
                cwup.start();
            }
            catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * May return true even when every remaining element is a duplicate; in that case next returns
     * null.
     */
    public synchronized boolean hasNext() {
        if (ended) {
            return false;
        }
        try {
            return cwup.hasNext();
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized with hasNext, so callers on several threads use the processor and the ended
     * flag one at a time; after the end, every call returns null.
     */
    public synchronized Object next() {
        if (ended) {
            return null;
        }
        E next = null;
        try {
            while (cwup.hasNext()) {
                next = (E)cwup.getNext();
                if(next != null){ // null: a duplicate, skipped
                    return next;
                }
            }
            ended = true;
            cwup.cleanup();
            return null;
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        catch (TimeoutException e) {
            throw new RuntimeException(e);
        }
    }
}
