// Stands in for the maker's toolkit class beldetia.standardizer.Standardizer, written from its callers
// (plain stand-in: a fixed list of actions instead of the maker's configuration language).
package beldetia.standardizer;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Standardizes molecules in place. The configuration is a list of actions separated by "..":
 * "aromatize", "dearomatize" and "removeexplicith" (removes the ordinary explicit hydrogen atoms:
 * those with one heavy neighbour and no charge, isotope, radical or atom map, adding them to the
 * neighbour's implicit hydrogen count). A reaction is standardized component by component.
 * There are no action groups, so every action runs whatever groups are active.
 */
public class Standardizer {

    private static final String AROMATIZE = "aromatize";
    private static final String DEAROMATIZE = "dearomatize";
    private static final String REMOVE_EXPLICIT_H = "removeexplicith";

    private final List<String> actions = new ArrayList<>();
    private boolean finalClean;
    private String licenseEnvironment;

    /**
     * @param config file holding the configuration text
     * @throws IOException if the file cannot be read
     * @throws IllegalArgumentException for an unknown action
     */
    public Standardizer(File config) throws IOException {
        this(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * @param config the actions separated by ".."
     * @throws IllegalArgumentException for an unknown action
     */
    public Standardizer(String config) {
        for (String item : config.split("\\.\\.")) {
            String action = item.trim().toLowerCase(Locale.ROOT);
            if (action.isEmpty()) {
                continue;
            }
            if (!action.equals(AROMATIZE) && !action.equals(DEAROMATIZE) && !action.equals(REMOVE_EXPLICIT_H)) {
                throw new IllegalArgumentException("Unknown standardizer action: " + item.trim());
            }
            actions.add(action);
        }
    }

    public Standardizer(Standardizer other) {
        actions.addAll(other.actions);
        finalClean = other.finalClean;
        licenseEnvironment = other.licenseEnvironment;
    }

    public void standardize(Molecule m) {
        if (m instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) m;
            for (int type : new int[] {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS}) {
                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    runActions(rxn.getComponent(type, i));
                }
            }
        } else {
            runActions(m);
        }
        if (finalClean) {
            Cleaner.clean(m, 2, null);
        }
    }

    /** Every action runs: this form of configuration has no groups to select. */
    public void setActiveGroups(String[] groups) {
    }

    /** Makes {@link #standardize(Molecule)} finish with a 2D clean. */
    public void setFinalClean() {
        finalClean = true;
    }

    /** Only recorded; this stand-in has no licences. */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    private void runActions(Molecule m) {
        for (String action : actions) {
            if (action.equals(AROMATIZE)) {
                m.aromatize();
            } else if (action.equals(DEAROMATIZE)) {
                m.dearomatize();
            } else {
                removeExplicitH(m);
            }
        }
    }

    private static void removeExplicitH(Molecule m) {
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom h = m.getAtom(i);
            if (h.getAtno() != 1 || h.getBondCount() != 1 || h.getCharge() != 0 || h.getMassno() != 0
                    || h.getRadical() != 0 || h.getAtomMap() != 0) {
                continue;
            }
            MolAtom heavy = h.getLigand(0);
            if (heavy.getAtno() == 1) {
                continue;
            }
            heavy.setImplicitHcount(heavy.getImplicitHcount() + 1);
            m.removeAtom(h);
        }
    }
}
