/*
 * Parses the react command line, builds one Reactor and a reactant-set enumeration from the
 * inputs, and writes the reaction results to a file or to standard output. Control runs from main
 * through run to react, which checks each option in turn and returns 1 after printing any problem.
 * Reactant sets then go through ReactantSetProducer into a ConcurrentProcessor whose work units
 * each hold a Reactor copy made by newInstance. ResultIterator takes Outcome objects back, reports
 * failed sets and flattens their result arrays, with EqualableIterator and
 * ConcurrentDuplicateFilter layered on top when duplicates must be dropped. An error that has
 * already been printed unwinds as StopException so that run stays silent about it.
 */
package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.ConfigUtils;
import beldetia.util.MolFilter;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.iterator.MoleculeIterator;

import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

/**
 * The react command: runs a reaction on the reactant sets read from the inputs and writes the results. The reactant
 * sets are enumerated in the calling thread; the reactions run on worker threads, each with its own copy of the
 * set-up Reactor, and the results are written in input order.
 */
public class ConcurrentReactorProcessor {

    /**
     * Platform line separator, so the help text prints with native line breaks.
     */
    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Built once when the class loads, with the version fetched at that point; it is printed for
     * -h, for an empty argument list and when -r is missing.
     */
    private static final String helptext =
        "Reactor " + VersionInfo.getVersion() +
        ", (C) 1999-2021 Examplesoft Ltd." + lineSep +
        "Reaction enumerator." + lineSep +
        "Usage:"+lineSep+
        "  react [options] [reactant file(s)/string(s)]"+lineSep+lineSep+
        "Options: "+lineSep+
        "  -h, --help                           this help message"+lineSep+
        "  -r, --reaction <file/string>         reaction file or reaction SMARTS (required),"+lineSep+
        "                                       optionally followed by rules:"+lineSep+
        "                                          <reaction>..r:<reactivity>..s:<selectivity>"+lineSep+
        "                                          ..t:<tolerances>"+lineSep+
        "  -m, --mode <mode>                    reactant set enumeration mode:"+lineSep+
        "                                       sequential: the i-th molecules of the inputs"+lineSep+
        "                                          form the i-th reactant set"+lineSep+
        "                                       combinatorial: all combinations of the"+lineSep+
        "                                          input molecules that can react"+lineSep+
        "                                       (default: sequential; a single input for a"+lineSep+
        "                                       reaction with more reactants holds one"+lineSep+
        "                                       reactant set)"+lineSep+
        "  -t, --type <type>                    result type:"+lineSep+
        "                                       products: the product sets"+lineSep+
        "                                       reactions: a reaction for each product set"+lineSep+
        "                                       fused: one reaction for each reactant set"+lineSep+
        "                                       (default: products)"+lineSep+
        "  -R, --reverse                        run the reaction backwards"+lineSep+
        "  -M, --max-products <n>               at most n product sets for each reactant set"+lineSep+
        "  -S, --standardize <file/string>      standardize the reactants according to"+lineSep+
        "                                       configuration"+lineSep+
        "  -u, --unique                         write each result only once"+lineSep+
        "  -e, --ignore-error                   report a reactant set whose reaction fails"+lineSep+
        "                                       and go on (default: stop there)"+lineSep+
        "  -T, --threads <n>                    number of worker threads"+lineSep+
        "                                       (default: number of processors)"+lineSep+
        "  -f, --format <format>                output file format (default: smiles)"+lineSep+
        "  -o, --output <filepath>              output file (default: standard output)"+lineSep+
        lineSep+
        "Examples:"+lineSep+
        "  react -r \"[C:1](=[O:2])[Cl:3].[NH2:4]>>[C:1](=[O:2])[N:4]\" acids.smi amines.smi"+lineSep+
        "  react -m combinatorial -u -t reactions -r amidation.rxn acids.sdf amines.sdf"+lineSep;

    /** Reactant sets taken ahead for each worker thread. */
    private static final int REACTANT_SETS_PER_THREAD = 2;

    /** Cache settings of the combinatorial enumeration (those of CombinatorialModeReactantSetEnumerator). */
    private static final String CACHE_FORMAT = "mrv";
    private static final double CACHE_MEMORY_SIZE = 64;

    /**
     * Runs the react command and ends the JVM with its exit status.
     */
    public static void main(String[] args) {
        // run catches every Exception, so the status passed on is 0 or 1 unless an Error escapes.
        System.exit(run(args, System.out, System.err));
    }

    /**
     * Runs the react command.
     *
     * @return the exit status: 0 on success, 1 on an error (reported on <code>err</code>)
     */
    static int run(String[] args, PrintStream out, PrintStream err) {
        // StopException extends RuntimeException, so its catch has to come before the catch of
        // Exception or the compiler rejects the later one as unreachable.
        try {
            return react(args, out, err);
        } catch (LicenseException e) {
            // Licence problems are printed as they are, without the "Error: " prefix that other
            // failures get.
            err.println(e.getMessage());
        } catch (StopException e) {
            // already reported
        } catch (Exception e) {
            err.println("Error: " + message(e));
        }
        // Reached only after one of the catches above.
        return 1;
    }

    private static int react(String[] args, PrintStream out, PrintStream err) throws Exception {
        CLQ clq = new CLQ(args, null);
        // With no arguments at all the help is shown and the status is 0.
        if ((args.length == 0) ||
            clq.lookup("-h", "--help", "", 1, false, false) != null ) {
            out.println(helptext);
            return 0;
        }

        CLQ.Parameter pReaction = clq.lookup("-r", "--reaction", "", 2, false, false);
        // Without -r the help is still printed, but on out and with status 1.
        if (pReaction == null) {
            out.println(helptext);
            return 1;
        }
        String sReaction = pReaction.getString();

        CLQ.Parameter pMode = clq.lookup("-m", "--mode", "", 2, false, false);
        // Values are compared ignoring case, so "Combinatorial" is accepted; anything else stops
        // with status 1.
        int mode = ReactantSetEnumeratorFactory.MODE_SEQUENTIAL;
        if (pMode != null) {
            String sMode = pMode.getString();
            if (sMode.equalsIgnoreCase("sequential")) {
                mode = ReactantSetEnumeratorFactory.MODE_SEQUENTIAL;
            } else if (sMode.equalsIgnoreCase("combinatorial")) {
                mode = ReactantSetEnumeratorFactory.MODE_COMBINATORIAL;
            } else {
                err.println("Invalid mode: " + sMode + " - should be 'sequential' or 'combinatorial'.");
                return 1;
            }
        }

        CLQ.Parameter pType = clq.lookup("-t", "--type", "", 2, false, false);
        // Same case-insensitive matching as the mode.
        int type = Reactor.PRODUCT_OUTPUT;
        if (pType != null) {
            String sType = pType.getString();
            if (sType.equalsIgnoreCase("products")) {
                type = Reactor.PRODUCT_OUTPUT;
            } else if (sType.equalsIgnoreCase("reactions")) {
                type = Reactor.REACTION_OUTPUT;
            } else if (sType.equalsIgnoreCase("fused")) {
                type = Reactor.FUSED_REACTION_OUTPUT;
            } else {
                err.println("Invalid result type: " + sType + " - should be 'products', 'reactions' or 'fused'.");
                return 1;
            }
        }

        boolean reverse = clq.lookup("-R", "--reverse", "", 1, false, false) != null;

        CLQ.Parameter pMax = clq.lookup("-M", "--max-products", "", 2, false, false);
        // -1 means no limit was given; the Reactor is only given a limit when the value is above
        // zero.
        int maxProducts = -1;
        if (pMax != null) {
            // parsePositive also rejects zero, so "-M 0" is reported as invalid.
            maxProducts = parsePositive(pMax.getString());
            if (maxProducts < 0) {
                err.println("Invalid maximum number of product sets: " + pMax.getString() +
                        " - should be a positive integer.");
                return 1;
            }
        }

        CLQ.Parameter pStandardize = clq.lookup("-S", "--standardize", "", 2, false, false);
        String stconfig = pStandardize == null ? null : pStandardize.getString();

        boolean unique = clq.lookup("-u", "--unique", "", 1, false, false) != null;
        boolean ignoreError = clq.lookup("-e", "--ignore-error", "", 1, false, false) != null;

        CLQ.Parameter pThreads = clq.lookup("-T", "--threads", "", 2, false, false);
        // parsePositive never returns 0, so 0 reaches setWorkerThreadCount only when -T is absent.
        int threads = 0; // as many as processors
        if (pThreads != null) {
            threads = parsePositive(pThreads.getString());
            if (threads < 0) {
                err.println("Invalid number of threads: " + pThreads.getString() +
                        " - should be a positive integer.");
                return 1;
            }
        }

        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        String format = pFormat == null ? "smiles" : pFormat.getString();

        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        // null selects standard output below.
        String output = pOutput == null ? null : pOutput.getString();

        // inputs are read before the Reactor is created; the reaction as Reactor.setReactionString reads it
        Molecule reactionMol = null;
        try {
            // Only the first item from ConfigTools.getItems is parsed here, while the whole
            // string, rules included, goes to setReactionString later. An empty item array throws
            // inside this try and is reported as an unreadable reaction.
            reactionMol = ConfigUtils.getQueryMolecule(ConfigTools.getItems(sReaction)[0], "string", null);
        } catch (Exception e) {
            err.println("Cannot read reaction " + sReaction + ": " + message(e));
            return 1;
        }
        if (reactionMol == null || !reactionMol.isReaction()) {
            err.println("Not a reaction: " + sReaction);
            return 1;
        }

        Standardizer standardizer = null;
        if (stconfig != null) {
            try {
                File file = new File(stconfig);
                // An existing file of that name wins; any other value is handed to the
                // Standardizer as configuration text.
                if (file.exists()) {
                    standardizer = new Standardizer(file);
                } else {
                    standardizer = new Standardizer(stconfig);
                }
            } catch (Exception e) {
                err.println("Cannot read standardizer configuration " + stconfig + ": " + message(e));
                return 1;
            }
        }

        MolImporter[] in = ConfigUtils.getTargetMolImporters(clq);
        MoleculeIterator[] reactantIterators = new MoleculeIterator[in.length];
        for (int i = 0; i < in.length; i++) {
            try {
                // The 1-based input number appears in messages. The constructor already reads the
                // first molecule, so an unreadable input fails here instead of on a worker thread.
                reactantIterators[i] = new ImporterIterator(in[i], i + 1);
            } catch (Exception e) {
                err.println("Cannot read reactant input " + (i + 1) + ": " + message(e));
                return 1;
            }
        }

        // the licence is checked here
        final Reactor reactor = new Reactor();
        reactor.setReverse(reverse); // before the reaction, whose reactant searchers (the filters) follow it
        reactor.setResultType(type);
        reactor.setStandardizer(standardizer);
        try {
            reactor.setReactionString(sReaction);
        } catch (ReactionException e) {
            err.println("Invalid reaction " + sReaction + ": " + message(e));
            return 1;
        }
        // A zero or absent limit leaves the Reactor's own default in place.
        if (maxProducts > 0) {
            reactor.setMaxNumberOfProductSets(maxProducts);
        }

        int reactantCount = reactor.getReactantCount();
        // A single input is accepted for any reactant count. For a two-reactant reaction, one or
        // two inputs pass and three are rejected.
        if (in.length != 1 && in.length != reactantCount) {
            err.println("The reaction has " + reactantCount + " reactant(s), but " + in.length +
                    " reactant inputs are given.");
            return 1;
        }

        // Reactant filters are used only for combinatorial enumeration; sequential mode passes
        // null.
        MolFilter[] filters = mode == ReactantSetEnumeratorFactory.MODE_COMBINATORIAL ?
                reactor.getReactantFilters() : null;
        ReactantSetEnumeration reactantSets = ReactantSetEnumeratorFactory.createReactantSetEnumerator(
                reactantIterators, reactantCount, mode, filters, standardizer, CACHE_FORMAT, CACHE_MEMORY_SIZE,
                ignoreError);

        // Standard output is wrapped so that closing the exporter flushes it without closing out,
        // whereas a file stream is really closed.
        OutputStream os = (output == null) ? new UnclosedOutputStream(out) : new FileOutputStream(output);
        MolExporter exporter = new MolExporter(new BufferedOutputStream(os), format);
        // Stays null if create throws, so the finally block skips cleanup for a processor that
        // never existed.
        ConcurrentProcessor processor = null;
        try {
            processor = ConcurrentProcessors.create(REACTANT_SETS_PER_THREAD,
                    new ReactantSetProducer(reactantSets), new ReactionWorkUnitFactory(reactor));
            processor.setWorkerThreadCount(threads);
            processor.start();

            // A failed reactant set throws StopException from this iterator unless errors are
            // ignored. That passes through the finally block, so results written before it are
            // still flushed.
            Iterator<Molecule[]> results = new ResultIterator(processor, ignoreError, err);
            if (unique) {
                ConcurrentDuplicateFilter<EqualableMoleculeArray> filter =
                        new ConcurrentDuplicateFilter<>(new EqualableIterator(results));
                while (filter.hasNext()) {
                    // A null element from the filter is skipped and writes nothing.
                    EqualableMoleculeArray result = (EqualableMoleculeArray) filter.next();
                    if (result != null) {
                        write(exporter, result.getMoleculeArray());
                    }
                }
            } else {
                while (results.hasNext()) {
                    write(exporter, results.next());
                }
            }
        } finally {
            // Runs on success and on every exception alike, closing the exporter before the
            // processor's cleanup.
            exporter.close();
            if (processor != null) {
                processor.cleanup();
            }
        }
        return 0;
    }

    private static void write(MolExporter exporter, Molecule[] result) throws IOException {
        // Each non-null molecule of a result is written as its own record, so a product set of two
        // molecules gives two output entries.
        for (Molecule mol : result) {
            if (mol != null) {
                exporter.write(mol);
            }
        }
    }

    /**
     * Returns a positive integer, or -1 if the string is not one.
     */
    private static int parsePositive(String s) {
        try {
            // Surrounding spaces are trimmed, so " 3 " gives 3. "0", "-2", "abc" and out-of-range
            // text such as "99999999999" all give -1.
            int n = Integer.parseInt(s.trim());
            return n > 0 ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String message(Throwable e) {
        // Only ExecutionException and the exact class RuntimeException are unwrapped, not its
        // subclasses. A RuntimeException wrapping an ExecutionException that wraps a
        // ReactionException therefore reports the ReactionException's message, while an
        // UncheckedIOException keeps its own message with the input number.
        while ((e instanceof ExecutionException || e.getClass() == RuntimeException.class) && e.getCause() != null) {
            e = e.getCause();
        }
        // With no message, toString supplies at least the exception's class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Stops the command after an error that has been reported.
     */
    private static class StopException extends RuntimeException {

        private static final long serialVersionUID = 1L;
    }

    /**
     * Reads the molecules of one reactant input, one ahead, so that an unreadable input is found when it is opened.
     */
    private static class ImporterIterator implements MoleculeIterator {

        private final MolImporter importer;
        private final int number;
        /**
         * The molecule read ahead; null means the input is exhausted.
         */
        private Molecule next = null;

        public ImporterIterator(MolImporter importer, int number) throws IOException {
            this.importer = importer;
            this.number = number;
            // An IOException here reaches react, which reports the input by number. An empty input
            // makes hasNext false from the start.
            next = importer.read();
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Molecule next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            Molecule mol = next;
            try {
                // next cannot throw a checked exception, so a read failure is rethrown unchecked
                // with the input number attached.
                next = importer.read();
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read reactant input " + number + ": " + e.getMessage(), e);
            }
            // The importer is closed as soon as its last molecule has been read; a failure while
            // closing is ignored.
            if (next == null) {
                try {
                    importer.close();
                } catch (Exception e) {
                    // the input has been read
                }
            }
            return mol;
        }

        @Override
        public double estimateProgress() {
            // Progress is reported only as 0 before the end and 1 at the end.
            return next == null ? 1.0 : 0.0;
        }

        @Override
        @Deprecated
        public Throwable getThrowable() {
            // Read errors are thrown from next, so none is kept here.
            return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A reactant set and its position among the reactant sets (1-based).
     */
    private static class ReactantSet {

        /**
         * Taken from ReactantSetProducer's counter, so the first set is 1.
         */
        private final int number;
        private final Molecule[] reactants;

        public ReactantSet(int number, Molecule[] reactants) {
            this.number = number;
            this.reactants = reactants;
        }
    }

    /**
     * The results of a reactant set, or the error that stopped its reaction.
     */
    private static class Outcome {

        private final List<Molecule[]> results = new ArrayList<Molecule[]>();
        /**
         * Stays null when the reaction ran without an exception.
         */
        private String error = null;
    }

    private static class ReactantSetProducer implements InputProducer<Object> {

        private final ReactantSetEnumeration reactantSets;
        /**
         * Pre-incremented in getNext, so numbering starts at 1.
         */
        private int count = 0;

        public ReactantSetProducer(ReactantSetEnumeration reactantSets) {
            this.reactantSets = reactantSets;
        }

        @Override
        public boolean hasNext() {
            return reactantSets.hasNext();
        }

        @Override
        public Object getNext() {
            // Pairs each enumerated reactant set with its sequence number for error messages.
            return new ReactantSet(++count, reactantSets.next());
        }
    }

    /**
     * Runs the reaction on one reactant set at a time with its own copy of the Reactor.
     */
    private static class ReactionWorkUnit implements WorkUnit {

        /**
         * Each work unit's own copy from ReactionWorkUnitFactory; setReactants and react change
         * it, so it is not shared between units.
         */
        private final Reactor reactor;
        private ReactantSet reactantSet = null;

        public ReactionWorkUnit(Reactor reactor) {
            this.reactor = reactor;
        }

        @Override
        public void setInput(Object obj) {
            // ReactantSetProducer only yields ReactantSet objects, so this cast holds for every
            // input.
            reactantSet = (ReactantSet) obj;
        }

        @Override
        public Object call() {
            Outcome outcome = new Outcome();
            try {
                reactor.setReactants(reactantSet.reactants);
                Molecule[] result = null;
                // react is called until it returns null, and every non-null array (a product set
                // or reaction, by result type) is kept.
                while ((result = reactor.react()) != null) {
                    outcome.results.add(result);
                }
            } catch (Exception e) {
                // Partial results are dropped, so a failed set contributes nothing. If the third
                // react call throws, the two results already kept are discarded.
                outcome.results.clear();
                outcome.error = "Error at reactant set " + reactantSet.number + ": " + message(e);
            }
            return outcome;
        }
    }

    private static class ReactionWorkUnitFactory implements WorkUnitFactory {

        private final Reactor reactor;

        public ReactionWorkUnitFactory(Reactor reactor) {
            this.reactor = reactor;
        }

        @Override
        public WorkUnit createWorkUnit() {
            // A fresh Reactor copy for each work unit, made from the one configured in react.
            return new ReactionWorkUnit(reactor.newInstance());
        }
    }

    /**
     * The results of the processor one by one, in input order. A failed reactant set is reported; unless errors are
     * ignored, the command stops there.
     */
    private static class ResultIterator implements Iterator<Molecule[]> {

        private final ConcurrentProcessor processor;
        private final boolean ignoreError;
        private final PrintStream err;
        /**
         * Iterator over the results of the latest Outcome; null before the first outcome is taken.
         */
        private Iterator<Molecule[]> current = null;

        public ResultIterator(ConcurrentProcessor processor, boolean ignoreError, PrintStream err) {
            this.processor = processor;
            this.ignoreError = ignoreError;
            this.err = err;
        }

        @Override
        public boolean hasNext() {
            try {
                // Outcomes with no results, such as a set that did not react or a failed set when
                // errors are ignored, are skipped until one has results or the processor runs out.
                while (current == null || !current.hasNext()) {
                    if (!processor.hasNext()) {
                        return false;
                    }
                    Outcome outcome = (Outcome) processor.getNext();
                    if (outcome.error != null) {
                        err.println(outcome.error);
                        if (!ignoreError) {
                            // The message is already printed, so run catches this without printing
                            // anything more.
                            throw new StopException();
                        }
                    }
                    // A failed outcome has an empty result list, so with ignoreError the loop just
                    // moves on.
                    current = outcome.results.iterator();
                }
                return true;
            } catch (InterruptedException | ExecutionException e) {
                // A plain RuntimeException is used here so that message() unwraps it back to the
                // underlying cause.
                throw new RuntimeException(e);
            }
        }

        @Override
        public Molecule[] next() {
            // hasNext fetches further outcomes as needed, so next works without a prior hasNext
            // call.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return current.next();
        }
    }

    private static class EqualableIterator implements Iterator<EqualableMoleculeArray> {

        private final Iterator<Molecule[]> it;

        public EqualableIterator(Iterator<Molecule[]> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public EqualableMoleculeArray next() {
            // Each array is wrapped so the duplicate filter can compare results by equality.
            return new EqualableMoleculeArray(it.next());
        }
    }

    /**
     * Standard output for the exporter: closing it only flushes.
     */
    private static class UnclosedOutputStream extends FilterOutputStream {

        public UnclosedOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void close() throws IOException {
            // Only flushes; the wrapped stream stays open after the exporter and its
            // BufferedOutputStream are closed.
            flush();
        }
    }
}
