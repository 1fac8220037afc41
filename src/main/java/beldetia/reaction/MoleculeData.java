/*
 * Holds a single long value, grinvCC, set by the subclass constructor and read through a getter
 * that subclasses cannot override.
 */
package beldetia.reaction;

import java.io.Serializable;

/**
 * Abstract base for serializable molecule data.
 */
abstract public class MoleculeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long grinvCC = -1;
    
    protected MoleculeData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    public final long getGrinvCC() {
        return grinvCC;
    }
}
