/*
 * Records snapshots of molecules during a reaction transformation, but only while the logger is
 * active. log clones a molecule, sets the clone's "ID" property to a message, and files it under
 * the original molecule. logAll puts tagged clones in one shared list instead. writeLogs exports
 * in mrv format: for each logged molecule, in first-logged order, it writes the shared entries and
 * then that molecule's own entries, all stamped with a 1-based "Index". Calls made before
 * setActive(true) record nothing.
 */
package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for logs. Used during a reaction process.
 */
class ReactorLogger implements Serializable {

    enum LogType {
        // Generic data
        START,
        // For adding ,removing and changing atoms and/or bonds
        ADDATOM, REMOVEATOM, ADDBOND, REMOVEBOND, STEREO, HYDROGEN, ATOM_PROPERTY,
        // End of the transformation
        FINISH;
    }

    /**
     * Keyed by the molecule passed to log, so lookups depend on Molecule's equals and hashCode;
     * insertion order sets the Index numbering in writeLogs.
     */
    private final Map<Molecule, List<Molecule>> logs;
    /**
     * These entries are written again for every key of logs, so if no per-molecule entry exists,
     * writeLogs writes none of them.
     */
    List<Molecule> commonLogs = new ArrayList<>();
    private boolean active = false;

    protected ReactorLogger() {
        logs = new LinkedHashMap<>();
    }

    void logAll(final LogType type, final Molecule molecule) {
        if (!active) {
            return;
        }
        logAll(getValue(type), molecule);
    }

    void logAll(final String value, final Molecule molecule) {
        if (!active) {
            return;
        }
        final Molecule newMolecule = molecule.clone();
        newMolecule.setProperty("ID", value);
        commonLogs.add(newMolecule);
    }

    void log(final LogType type, final Molecule molecule) {
        if (!active) {
            return;
        }
        log(getValue(type), molecule);
    }

    void log(final String value, final Molecule molecule) {
        if (!active) {
            return;
        }
        final Molecule newMolecule = molecule.clone();
        newMolecule.setProperty("ID", value);
        if (!logs.containsKey(molecule)) {
            logs.put(molecule, new ArrayList<>());
        }
        logs.get(molecule).add(newMolecule);
    }

    String getValue(final LogType type) {
        String value = "";
        // Every LogType constant has a case, so the empty default is never returned; a null type
        // throws NullPointerException at the switch.
        switch (type) {
            case ATOM_PROPERTY:
                value = "Atom property has changed";
                break;
            case HYDROGEN:
                value = "Hydrogens changed";
                break;
            case REMOVEATOM:
                value = "Atom has been removed";
                break;
            case STEREO:
                value = "Stereo information has changed";
                break;
            case ADDATOM:
                value = "Atom has been added";
                break;
            case ADDBOND:
                value = "Bond has been added";
                break;
            case REMOVEBOND:
                value = "Bond has been removed";
                break;
            case START:
                value = "Transformation has started";
                break;
            case FINISH:
                value = "Transformation has finished";
                break;
        }
        return value;
    }

    void setActive(final boolean active) {
        this.active = active;
    }

    void writeLogs(final OutputStream outs) throws IOException {
        final MolExporter exporter = new MolExporter(outs, "mrv");
        int i = 1;
        for (final Molecule m : logs.keySet()) {
            for (final Molecule logMol : commonLogs) {
                // The shared molecules are the same objects on every pass, so their Index is
                // overwritten before each write; with two keys they are written with Index 1, then
                // again with Index 2.
                logMol.setProperty("Index", String.valueOf(i));
                exporter.write(logMol);
            }
            for (final Molecule logMol : logs.get(m)) {
                logMol.setProperty("Index", String.valueOf(i));
                exporter.write(logMol);
            }
            i++;
        }
        exporter.close();
    }

    boolean isActive() {
        return active;
    }
}
