// Writes SMARTS for MolExporter (part of the stand-in for the maker's toolkit).
package beldetia.formats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.openscience.cdk.config.Elements;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * SMARTS in the subset that ConfigUtils reads back: every atom in brackets (element, lower case if it must be or
 * is aromatic, chirality from the parity, H count from the query property "H", charge, atom map), every bond
 * written except single-or-aromatic (query type 6), which is the unwritten SMARTS bond; a double bond with cis/trans
 * gets "/" or "\" on a single bond at each end, as in SMILES.
 */
final class SmartsWriter {
    private static final Set<String> AROMATIC_SYMBOLS = Set.of("b", "c", "n", "o", "p", "s", "se", "as", "te");

    private final Molecule mol;
    private final StringBuilder sb;
    private final Set<MolAtom> visited = new HashSet<MolAtom>();
    private final Set<MolBond> treeBonds = new HashSet<MolBond>();
    // ring bonds, listed at the atom that is written first (opening) and at the other one (closing)
    private final Map<MolAtom, List<MolBond>> ringBonds = new HashMap<MolAtom, List<MolBond>>();
    private final Map<MolBond, Integer> ringNumbers = new HashMap<MolBond, Integer>();
    private final TreeSet<Integer> freeNumbers = new TreeSet<Integer>();
    // the "/" and "\" bonds: whether their second atom stands above the first
    private final Map<MolBond, Boolean> rise = new HashMap<MolBond, Boolean>();

    private SmartsWriter(Molecule mol, StringBuilder sb) {
        this.mol = mol;
        this.sb = sb;
        for (int i = 1; i < 100; i++) {
            freeNumbers.add(i);
        }
    }

    static String write(Molecule mol) {
        StringBuilder sb = new StringBuilder();
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn == null) {
            new SmartsWriter(mol, sb).writeAll();
            return sb.toString();
        }
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int k = 0; k < 3; k++) {
            if (k > 0) {
                sb.append('>');
            }
            for (int i = 0; i < rxn.getComponentCount(types[k]); i++) {
                if (i > 0) {
                    sb.append('.');
                }
                new SmartsWriter(rxn.getComponent(types[k], i), sb).writeAll();
            }
        }
        return sb.toString();
    }

    private void writeAll() {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (!visited.contains(mol.getAtom(i))) {
                findRings(mol.getAtom(i), null);
            }
        }
        visited.clear();
        setDirections();
        boolean first = true;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (!visited.contains(atom)) {
                sb.append(first ? "" : ".");
                first = false;
                writeFrom(atom, null);
            }
        }
    }

    // for each cis/trans double bond, a side of it for a single bond at each end, that of a bond already given one kept
    private void setDirections() {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int value = b.getType() == MolBond.DOUBLE ? mol.getStereo2(b) : 0;
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            MolBond b1 = directable(a1, b);
            MolBond b2 = directable(a2, b);
            if (value != 64 && value != 128 || b1 == null || b2 == null) {
                continue;
            }
            boolean cis = mol.getStereo2(b, b1.getOtherAtom(a1), b2.getOtherAtom(a2)) == 64;
            if (!rise.containsKey(b1) && rise.containsKey(b2)) {
                rise.put(b1, (cis == above(b2, a2)) == (b1.getAtom1() == a1));
            }
            rise.putIfAbsent(b1, true);
            rise.putIfAbsent(b2, (cis == above(b1, a1)) == (b2.getAtom1() == a2));
        }
    }

    // a single bond of the atom other than the double bond, one with a side already if there is one
    private MolBond directable(MolAtom atom, MolBond doubleBond) {
        MolBond found = null;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond != doubleBond && bond.getType() == MolBond.SINGLE && (found == null || rise.containsKey(bond))) {
                found = bond;
            }
        }
        return found;
    }

    // whether the other atom of the "/" or "\" bond stands above the atom
    private boolean above(MolBond bond, MolAtom atom) {
        return rise.get(bond) == (bond.getAtom1() == atom);
    }

    private void findRings(MolAtom atom, MolBond from) {
        visited.add(atom);
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            MolAtom other = atom.getLigand(i);
            if (bond == from || treeBonds.contains(bond) || ringNumbers.containsKey(bond)) {
                continue;
            }
            if (visited.contains(other)) {
                ringNumbers.put(bond, 0);
                ringBonds.computeIfAbsent(other, a -> new ArrayList<MolBond>()).add(bond);
                ringBonds.computeIfAbsent(atom, a -> new ArrayList<MolBond>()).add(bond);
            } else {
                treeBonds.add(bond);
                findRings(other, bond);
            }
        }
    }

    private void writeFrom(MolAtom atom, MolAtom from) {
        visited.add(atom);
        List<Integer> branches = new ArrayList<Integer>();
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (treeBonds.contains(atom.getBond(i)) && !visited.contains(atom.getLigand(i))) {
                branches.add(i);
            }
        }
        sb.append(atomText(atom, chirality(atom, from, branches)));
        for (MolBond bond : ringBonds.getOrDefault(atom, List.of())) {
            int n = ringNumbers.get(bond);
            if (n == 0) {
                n = freeNumbers.pollFirst();
                ringNumbers.put(bond, n);
                sb.append(bondText(bond, atom));
            } else {
                freeNumbers.add(n);
            }
            sb.append(n < 10 ? String.valueOf(n) : "%" + n);
        }
        for (int k = 0; k < branches.size(); k++) {
            int i = branches.get(k);
            boolean last = k == branches.size() - 1;
            sb.append(last ? "" : "(").append(bondText(atom.getBond(i), atom));
            writeFrom(atom.getLigand(i), atom);
            sb.append(last ? "" : ")");
        }
    }

    // @ or @@ for an atom with a parity, from its neighbours in SMARTS order: the atom written before it, its implicit
    // hydrogen or lone pair, its ring bond partners and its branches
    private String chirality(MolAtom atom, MolAtom from, List<Integer> branches) {
        int parity = mol.getParity(mol.indexOf(atom));
        if (parity != 1 && parity != 2) {
            return "";
        }
        List<MolAtom> neighbours = new ArrayList<MolAtom>();
        if (from != null) {
            neighbours.add(from);
        }
        if (atom.getBondCount() == 3) {
            neighbours.add(null);
        }
        for (MolBond bond : ringBonds.getOrDefault(atom, List.of())) {
            neighbours.add(bond.getOtherAtom(atom));
        }
        for (int i : branches) {
            neighbours.add(atom.getLigand(i));
        }
        if (neighbours.size() != 4) {
            return "";
        }
        int[] ranks = new int[4];
        for (int k = 0; k < 4; k++) {
            MolAtom n = neighbours.get(k);
            ranks[k] = n == null || n.getAtno() == 1 ? Integer.MAX_VALUE : mol.indexOf(n);
        }
        int sign = MolAtom.paritySign(ranks[0], ranks[1], ranks[2], ranks[3]);
        return (parity == 1) == (sign > 0) ? "@@" : "@";
    }

    private static String atomText(MolAtom atom, String chirality) {
        StringBuilder a = new StringBuilder("[");
        if (atom.getMassno() > 0) {
            a.append(atom.getMassno());
        }
        int atno = atom.getAtno();
        String symbol = atno > 0 && atno <= 118 ? Elements.ofNumber(atno).symbol() : null;
        if (symbol == null || atno == 1) {
            a.append('#').append(Math.max(atno, 0));
        } else if (isAromatic(atom) && AROMATIC_SYMBOLS.contains(symbol.toLowerCase())) {
            a.append(symbol.toLowerCase());
        } else {
            a.append(symbol);
        }
        a.append(chirality);
        int h = atom.getQPropAsInt("H");
        if (h >= 0) {
            a.append('H').append(h);
        }
        int charge = atom.getCharge();
        if (charge != 0) {
            a.append(charge > 0 ? '+' : '-').append(Math.abs(charge));
        }
        if (atom.getAtomMap() > 0) {
            a.append(':').append(atom.getAtomMap());
        }
        return a.append(']').toString();
    }

    private static boolean isAromatic(MolAtom atom) {
        int a = atom.getQPropAsInt("a");
        if (a != -1) {
            return a == 1;
        }
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    // from: the atom written before the bond ("/" if the other atom stands above it)
    private String bondText(MolBond bond, MolAtom from) {
        if (rise.containsKey(bond)) {
            return above(bond, from) ? "/" : "\\";
        }
        switch (bond.getType()) {
            case 1: return "-";
            case 2: return "=";
            case 3: return "#";
            case 4: return ":";
            case 5: return "-,=";
            case 6: return "";
            case 7: return "=,:";
            default: return "~";
        }
    }
}
