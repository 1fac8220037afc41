// Stands in for the maker's toolkit class beldetia.struc.Molecule, written from its callers.
// Aromaticity goes to the CDK through CDKBridge; Sgroups are plain data kept in memory only.
package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    MPropertyContainer props = new MPropertyContainer();
    List<Sgroup> sgroups = new ArrayList<Sgroup>();
    int dim;
    boolean absStereo;
    boolean guiContracted;

    public Molecule() {
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /** Index of the atom, -1 if it is not in this molecule. */
    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    /** Index of the bond, -1 if it is not in this molecule. */
    public int indexOf(MolBond b) {
        return bonds.indexOf(b);
    }

    /** Deep copy: atoms, bonds, properties and Sgroups. */
    @Override
    public Molecule clone() {
        Molecule m = (Molecule) newInstance();
        copyInto(m);
        return m;
    }

    /** Copies this molecule's graph and data into the empty molecule m, returns the atom copies. */
    Map<MolAtom, MolAtom> copyInto(Molecule m) {
        Map<MolAtom, MolAtom> map = new HashMap<MolAtom, MolAtom>();
        for (MolAtom a : atoms) {
            MolAtom c = a.clone();
            map.put(a, c);
            m.add(c);
        }
        for (MolBond b : bonds) {
            m.add(b.copy(map.get(b.atom1), map.get(b.atom2)));
        }
        m.props.map.putAll(props.map);
        for (Sgroup sg : sgroups) {
            m.sgroups.add(sg.copy(m, map));
        }
        m.dim = dim;
        m.absStereo = absStereo;
        m.guiContracted = guiContracted;
        return map;
    }

    /** Sets a string property; a null value removes it. */
    public void setProperty(String key, String value) {
        if (value == null) {
            props.map.remove(key);
        } else {
            props.map.put(key, value);
        }
    }

    public String getProperty(String key) {
        Object v = props.map.get(key);
        return v == null ? null : v.toString();
    }

    public MPropertyContainer properties() {
        return props;
    }

    public int getPropertyCount() {
        return props.map.size();
    }

    public String getPropertyKey(int i) {
        return props.getKeys()[i];
    }

    public Object getPropertyObject(String key) {
        return props.map.get(key);
    }

    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            props.map.remove(key);
        } else {
            props.map.put(key, value);
        }
    }

    /** A number that depends on the structure only (not on the atom order). */
    public long getGrinvCC() {
        int n = getAtomCount();
        long[] inv = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            inv[i] = ((((a.atno * 31L + a.charge) * 31 + a.massno) * 31 + a.radical) * 31 + a.implicitH) * 31
                    + a.getBondCount();
        }
        for (int round = 0; round < 4; round++) {
            long[] next = new long[n];
            for (int i = 0; i < n; i++) {
                MolAtom a = getAtom(i);
                long[] nb = new long[a.getBondCount()];
                for (int j = 0; j < nb.length; j++) {
                    nb[j] = inv[indexOf(a.getLigand(j))] * 7 + a.getBond(j).getType();
                }
                Arrays.sort(nb);
                long h = inv[i];
                for (long v : nb) {
                    h = h * 1000003L + v;
                }
                next[i] = h;
            }
            inv = next;
        }
        Arrays.sort(inv);
        long h = n;
        for (long v : inv) {
            h = h * 1000003L + v;
        }
        return h;
    }

    public boolean isReaction() {
        return false;
    }

    /** Dimension of the coordinates, 0 for none. */
    public int getDim() {
        return dim;
    }

    public void setDim(int d) {
        dim = d;
    }

    /** A new empty molecule of the same class. */
    public MoleculeGraph newInstance() {
        return new Molecule();
    }

    /** Daylight aromaticity through the CDK: the bonds of aromatic rings become aromatic (type 4). */
    public void aromatize() {
        IAtomContainer ac = CDKBridge.toCDK(this);
        for (IBond b : ac.bonds()) {
            if (b.getOrder() == IBond.Order.UNSET && !b.isAromatic()) {
                b.setOrder(IBond.Order.SINGLE); // a query bond takes no part in an aromatic ring
            }
        }
        try {
            AROMATICITY.apply(ac);
        } catch (CDKException | IllegalArgumentException e) {
            return;
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            if (ac.getBond(i).isAromatic() && !b.isQuery()) {
                b.setType(MolBond.AROMATIC);
            }
        }
    }

    /** Kekulé form of the aromatic bonds through the CDK; left aromatic where no Kekulé form exists. */
    public void dearomatize() {
        boolean aromatic = false;
        for (MolBond b : bonds) {
            aromatic |= b.getType() == MolBond.AROMATIC;
        }
        if (!aromatic) {
            return;
        }
        IAtomContainer ac = CDKBridge.toCDK(this);
        for (IBond b : ac.bonds()) {
            if (b.isAromatic()) {
                b.setOrder(IBond.Order.UNSET);
            }
        }
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                b.setType(ac.getBond(i).getOrder().numeric());
            }
        }
    }

    /**
     * Chirality of the atom: 8 (odd parity) or 16 (even parity) for an atom with a configuration, 0 for none.
     * The two values tell the configurations apart but are not CIP R and S, which the CDK gives only with its
     * cdk-cip module.
     */
    public int getChirality(int i) {
        int p = getParity(i);
        return p == 1 ? 8 : p == 2 ? 16 : 0;
    }

    /** The same as getParity: parities are stored, not computed from coordinates. */
    public int getLocalParity(int i) {
        return getParity(i);
    }

    /**
     * Parity of the atom: 1 odd, 2 even, 3 either, 0 none (also for an atom that cannot carry one). A parity is read
     * against the ligands in ascending atom index order, a hydrogen (implicit or explicit) or lone pair counting as
     * the highest: seen with the highest ligand pointing away, the other three in ascending order run clockwise for
     * 1 and anticlockwise for 2 (the MDL atom parity).
     */
    public int getParity(int i) {
        MolAtom a = getAtom(i);
        return a.canHaveParity() ? a.parity & 3 : 0;
    }

    /** Sets the parity of each atom (0 none, 1 odd, 2 even, 3 either). */
    public void setParity(int[] p) {
        for (int i = 0; i < p.length && i < getAtomCount(); i++) {
            getAtom(i).parity = p[i] & 3;
        }
    }

    /** Cis/trans value of the double bond read against the two ligands (one at each atom): 64 cis, 128 trans. */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a2) {
        return b.relative(a1, a2, getStereo2(b));
    }

    public void removeBond(MolBond b) {
        removeBond0(b);
    }

    /** Adds the atom (an atom of another molecule is taken over). */
    public void add(MolAtom a) {
        if (a.parent != this) {
            a.parent = this;
            atoms.add(a);
        }
    }

    /** Adds a bond between two atoms of this molecule. */
    public void add(MolBond b) {
        b.parent = this;
        bonds.add(b);
        b.atom1.bonds.add(b);
        b.atom2.bonds.add(b);
    }

    public MolAtom[] getAtomArray() {
        MolAtom[] a = new MolAtom[getAtomCount()];
        for (int i = 0; i < a.length; i++) {
            a[i] = getAtom(i);
        }
        return a;
    }

    public MolBond[] getBondArray() {
        MolBond[] b = new MolBond[getBondCount()];
        for (int i = 0; i < b.length; i++) {
            b[i] = getBond(i);
        }
        return b;
    }

    /** Number of connected fragments. */
    public int getFragCount(int opts) {
        return fragments().size();
    }

    private List<List<MolAtom>> fragments() {
        List<List<MolAtom>> frags = new ArrayList<List<MolAtom>>();
        Map<MolAtom, Boolean> seen = new HashMap<MolAtom, Boolean>();
        for (MolAtom a : atoms) {
            if (seen.containsKey(a)) {
                continue;
            }
            List<MolAtom> frag = new ArrayList<MolAtom>();
            frag.add(a);
            seen.put(a, true);
            for (int k = 0; k < frag.size(); k++) {
                MolAtom c = frag.get(k);
                for (MolBond b : c.bonds) {
                    MolAtom o = b.getOtherAtom(c);
                    if (!seen.containsKey(o)) {
                        seen.put(o, true);
                        frag.add(o);
                    }
                }
            }
            frag.sort((x, y) -> atoms.indexOf(x) - atoms.indexOf(y));
            frags.add(frag);
        }
        return frags;
    }

    /** Each connected part becomes a new molecule that owns its atoms and bonds. */
    public Molecule[] convertToFrags() {
        List<List<MolAtom>> parts = fragments();
        Molecule[] frags = new Molecule[parts.size()];
        for (int i = 0; i < frags.length; i++) {
            Molecule f = new Molecule();
            f.dim = dim;
            for (MolAtom a : parts.get(i)) {
                a.parent = f;
                f.atoms.add(a);
            }
            frags[i] = f;
        }
        for (MolBond b : bonds) {
            Molecule f = (Molecule) b.atom1.parent;
            b.parent = f;
            f.bonds.add(b);
        }
        for (Sgroup sg : sgroups) {
            if (!sg.atoms.isEmpty()) {
                Molecule f = (Molecule) sg.atoms.get(0).parent;
                sg.parent = f;
                f.sgroups.add(sg);
            }
        }
        return frags;
    }

    /** Sets the implicit H count of each atom whose bonds, charge and radical no longer fit its valence. */
    public void valenceCheck() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).valenceCheck();
        }
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    /** Nothing is cached by this stand-in. */
    public void clearCachedInfo(int what) {
    }

    /** Only records the flag: Sgroups are plain data here. */
    public void setGUIContracted(boolean b) {
        guiContracted = b;
    }

    public boolean isGUIContracted() {
        return guiContracted;
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    /** Adds the atom to the Sgroup, and the Sgroup to this molecule. */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean b) {
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
        if (!sg.atoms.contains(a)) {
            sg.atoms.add(a);
        }
    }

    public Sgroup findSgroupContaining(MolAtom a) {
        for (Sgroup sg : sgroups) {
            if (sg.hasAtom(a)) {
                return sg;
            }
        }
        return null;
    }

    /** Removes the Sgroup; its atoms stay in the molecule. */
    public void ungroupSgroup(Sgroup sg) {
        sgroups.remove(sg);
    }

    /** The molecule without abbreviations: this stand-in has none to expand. */
    public Molecule getSimplifiedMolecule() {
        return this;
    }
}
