// Stands in for the maker's toolkit class beldetia.struc.MolAtom, written from its callers.
package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MolAtom implements Serializable {
    private static final long serialVersionUID = 1L;

    int atno;
    int charge;
    int massno;
    int radical;
    int implicitH;
    int atomMap;
    int flags;
    int valenceProp = -1;
    int parity;
    int reactionStereo;
    int stereoGroupType;
    int stereoGroupNumber;
    double x, y, z;
    Map<String, Integer> qprops;
    List<MolBond> bonds = new ArrayList<MolBond>();
    MoleculeGraph parent;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    /** Reaction stereo: 0 none, 1 inverted, 2 retained. */
    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int s) {
        reactionStereo = s;
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int h) {
        implicitH = h;
    }

    /** Number of hydrogen atoms bonded to this atom. */
    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this).atno == 1) {
                n++;
            }
        }
        return n;
    }

    public int getAtno() {
        return atno;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] ligands = new MolAtom[bonds.size()];
        for (int i = 0; i < ligands.length; i++) {
            ligands[i] = getLigand(i);
        }
        return ligands;
    }

    /** The bond between this atom and the other one, null if they are not bonded. */
    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    /** A copy of the atom without bonds and parent. */
    @Override
    public MolAtom clone() {
        MolAtom a = new MolAtom(atno);
        a.copyFrom(this);
        return a;
    }

    void copyFrom(MolAtom o) {
        atno = o.atno;
        charge = o.charge;
        massno = o.massno;
        radical = o.radical;
        implicitH = o.implicitH;
        atomMap = o.atomMap;
        flags = o.flags;
        valenceProp = o.valenceProp;
        parity = o.parity;
        reactionStereo = o.reactionStereo;
        stereoGroupType = o.stereoGroupType;
        stereoGroupNumber = o.stereoGroupNumber;
        x = o.x;
        y = o.y;
        z = o.z;
        qprops = o.qprops == null ? null : new LinkedHashMap<String, Integer>(o.qprops);
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
    }

    /** Number of unpaired electrons of the radical (0 for none). */
    public int getRadicalValue() {
        return radical;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
    }

    /** Enhanced stereo group type: 0 none, 2 and 3 the numbered groups (OR, AND). */
    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    /** Integer query property, -1 if not set. */
    public int getQPropAsInt(String name) {
        Integer v = qprops == null ? null : qprops.get(name);
        return v == null ? -1 : v;
    }

    /** Sets an integer query property; -1 removes it. */
    public void setQProp(String name, int value) {
        if (value == -1) {
            if (qprops != null) {
                qprops.remove(name);
            }
            return;
        }
        if (qprops == null) {
            qprops = new LinkedHashMap<String, Integer>();
        }
        qprops.put(name, value);
    }

    public void clearQProps() {
        qprops = null;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        massno = m;
    }

    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
    }

    /**
     * True for a plain hydrogen atom that can be turned into an implicit one:
     * no isotope, charge or radical, at most one single bond, to an atom that is not a hydrogen.
     */
    public boolean isImplicitizableH(int opts) {
        if (atno != 1 || massno != 0 || charge != 0 || radical != 0 || bonds.size() > 1) {
            return false;
        }
        if (bonds.size() == 1) {
            MolBond b = bonds.get(0);
            return b.getType() == MolBond.SINGLE && b.getOtherAtom(this).atno != 1;
        }
        return true;
    }

    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    /**
     * Gives the atom the implicit H count of the smallest valence of its element that fits
     * its bonds, charge and radical, unless its present H count already fits one.
     * An aromatic atom fits with its aromatic bonds counted as their number or one more
     * (pyrrole N with its H and pyridine N both fit).
     */
    public void valenceCheck() {
        int[] valences = Valences.of(atno, charge);
        if (valences == null) {
            return;
        }
        int sum = radical;
        int aromatic = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == MolBond.AROMATIC) {
                aromatic++;
            } else {
                sum += t >= 1 && t <= 3 ? t : 1;
            }
        }
        // aromatic bonds count as their number, or one more where the atom takes a double bond of the
        // Kekule form; a neutral B, C or Si always takes one
        int high = aromatic > 0 ? sum + aromatic + 1 : sum;
        boolean noLonePair = charge == 0 && (atno == 5 || atno == 6 || atno == 14);
        int low = aromatic > 0 && noLonePair ? high : sum + aromatic;
        for (int v : valences) {
            if (v == low + implicitH || v == high + implicitH) {
                return;
            }
        }
        for (int v : valences) {
            if (v >= low) {
                implicitH = v - (v >= high ? high : low);
                return;
            }
        }
        implicitH = 0;
    }

    /**
     * Index of the atom in its molecule as parities and cis/trans marks read it: a hydrogen counts as the highest
     * (Integer.MAX_VALUE, as Reaction.storeParities takes it).
     */
    int stereoRank() {
        return atno == 1 || parent == null ? Integer.MAX_VALUE : parent.atoms.indexOf(this);
    }

    /**
     * True if the atom can carry a parity: four ligands (implicit hydrogens included) with at most one hydrogen, or
     * three ligands without hydrogen (a lone pair is the fourth, read as the highest like a hydrogen).
     */
    boolean canHaveParity() {
        int n = bonds.size() + implicitH;
        int h = implicitH + getExplicitHcount();
        return n == 4 && h <= 1 || n == 3 && h == 0;
    }

    /** The ligands in ascending stereo rank (a hydrogen last). */
    MolAtom[] ligandsByStereoRank() {
        MolAtom[] ligands = getLigands();
        Arrays.sort(ligands, Comparator.comparingInt(MolAtom::stereoRank));
        return ligands;
    }

    /** +1 if the ligand indices (a, b, c, d) are in an even permutation of ascending order, -1 if odd. */
    public static int paritySign(int a, int b, int c, int d) {
        int[] p = {a, b, c, d};
        int inversions = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (p[i] > p[j]) {
                    inversions++;
                }
            }
        }
        return inversions % 2 == 0 ? 1 : -1;
    }

    /** True if the two ligand quadruples have the same parity class. */
    public static boolean isSameParityClass(int a1, int b1, int c1, int d1, int a2, int b2, int c2, int d2) {
        return paritySign(a1, b1, c1, d1) == paritySign(a2, b2, c2, d2);
    }
}
