// Reads the SMARTS subset that ConfigUtils.getQueryMolecule needs (part of the stand-in for the maker's toolkit).
package beldetia.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.config.Elements;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * SMARTS subset: atoms in brackets ([isotope] element symbol or #n, chirality @/@@ (kept as the atom's parity), H
 * count, charge, atom map) or from the organic subset; ring closures (digits and %nn), branches, the bonds - = # : ~
 * (also the lists "-,=" and "=,:"), "/" and "\" (single bonds that give a double bond with one at each end its cis/trans
 * value, as in SMILES), the unwritten bond as single or aromatic (query type 6), '.' between components
 * and the reaction form "reactants>agents>products", which gives an RxnMolecule with each '.'-separated part as a
 * component.
 * A lower-case symbol sets the query property "a" to 1, an upper-case one to 0; an H count sets the query
 * property "H" (the total H count asked for) and the atom's implicit H count; atoms without it get none.
 */
final class SmartsReader {
    private static final int ANY = 0;
    private static final int SINGLE_OR_DOUBLE = 5;
    private static final int SINGLE_OR_AROMATIC = 6;
    private static final int DOUBLE_OR_AROMATIC = 7;
    private static final MolAtom RING_BOND = new MolAtom(0);

    private final String s;
    private int pos;
    private final Molecule mol;
    private final Map<Integer, MolAtom> ringAtoms = new HashMap<Integer, MolAtom>();
    private final Map<Integer, Integer> ringBondTypes = new HashMap<Integer, Integer>();
    // the neighbours of each chiral atom in SMILES order (null for its implicit hydrogen or lone pair, RING_BOND for
    // a ring bond not yet closed), whether they run clockwise (@@), and the place of each open ring bond
    private final Map<MolAtom, List<MolAtom>> stereoNeighbours = new LinkedHashMap<MolAtom, List<MolAtom>>();
    private final Map<MolAtom, Boolean> clockwise = new HashMap<MolAtom, Boolean>();
    private final Map<Integer, Integer> ringSlots = new HashMap<Integer, Integer>();
    // the "/" and "\" bonds: whether their second atom stands above the first; and those of the open ring bonds
    private final Map<MolBond, Boolean> rise = new HashMap<MolBond, Boolean>();
    private final Map<Integer, Character> ringDirections = new HashMap<Integer, Character>();

    private SmartsReader(String s, Molecule mol) {
        this.s = s;
        this.mol = mol;
    }

    /** Reads a SMARTS molecule or reaction; a syntax error or an unsupported feature is an IllegalArgumentException. */
    static Molecule read(String smarts) {
        if (smarts.indexOf('>') < 0) {
            Molecule mol = new Molecule();
            new SmartsReader(smarts, mol).parse();
            return mol;
        }
        String[] sides = smarts.split(">", -1);
        if (sides.length != 3) {
            throw new IllegalArgumentException("A reaction needs the form reactants>agents>products: " + smarts);
        }
        RxnMolecule rxn = new RxnMolecule();
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int i = 0; i < 3; i++) {
            if (sides[i].isEmpty()) {
                continue;
            }
            for (String part : sides[i].split("\\.", -1)) {
                Molecule mol = new Molecule();
                new SmartsReader(part, mol).parse();
                rxn.addComponent(mol, types[i]);
            }
        }
        return rxn;
    }

    private void parse() {
        if (s.isEmpty()) {
            throw error("empty structure");
        }
        Deque<MolAtom> branches = new ArrayDeque<MolAtom>();
        MolAtom prev = null;
        int bond = -1;
        char direction = 0;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == '(') {
                if (prev == null) {
                    throw error("branch without an atom");
                }
                branches.push(prev);
                pos++;
            } else if (c == ')') {
                if (branches.isEmpty() || bond != -1) {
                    throw error("unbalanced ')'");
                }
                prev = branches.pop();
                pos++;
            } else if (c == '.') {
                if (bond != -1 || !branches.isEmpty()) {
                    throw error("misplaced '.'");
                }
                prev = null;
                pos++;
            } else if (isBondChar(c)) {
                if (prev == null || bond != -1) {
                    throw error("misplaced bond");
                }
                direction = c;
                bond = readBond();
            } else if (Character.isDigit(c) || c == '%') {
                if (prev == null) {
                    throw error("ring closure without an atom");
                }
                ringClosure(prev, readRingNumber(), bond, bond == MolBond.SINGLE ? direction : 0);
                bond = -1;
            } else {
                MolAtom atom = c == '[' ? readBracketAtom() : readOrganicAtom();
                mol.add(atom);
                if (prev != null) {
                    addBond(prev, atom, bond == -1 ? SINGLE_OR_AROMATIC : bond, bond == MolBond.SINGLE ? direction : 0);
                    addStereoNeighbour(prev, atom);
                    addStereoNeighbour(atom, prev);
                }
                // an implicit hydrogen or lone pair comes right after the preceding atom
                addStereoNeighbour(atom, null);
                prev = atom;
                bond = -1;
            }
        }
        if (!branches.isEmpty() || bond != -1 || !ringAtoms.isEmpty()) {
            throw error("unexpected end");
        }
        setParities();
        setCisTrans();
    }

    // a double bond with a "/" or "\" bond at each end: cis if their other atoms stand on the same side of it
    private void setCisTrans() {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            MolBond b1 = directional(b.getAtom1(), b);
            MolBond b2 = directional(b.getAtom2(), b);
            if (b.getType() == MolBond.DOUBLE && b1 != null && b2 != null) {
                boolean cis = above(b1, b.getAtom1()) == above(b2, b.getAtom2());
                b.setStereo2Flags(b1.getOtherAtom(b.getAtom1()), b2.getOtherAtom(b.getAtom2()), cis ? 64 : 128);
            }
        }
    }

    private MolBond directional(MolAtom atom, MolBond except) {
        for (int k = 0; k < atom.getBondCount(); k++) {
            if (atom.getBond(k) != except && rise.containsKey(atom.getBond(k))) {
                return atom.getBond(k);
            }
        }
        return null;
    }

    // whether the other atom of the "/" or "\" bond stands above the atom
    private boolean above(MolBond bond, MolAtom atom) {
        return rise.get(bond) == (bond.getAtom1() == atom);
    }

    private void addStereoNeighbour(MolAtom atom, MolAtom neighbour) {
        List<MolAtom> neighbours = stereoNeighbours.get(atom);
        if (neighbours != null) {
            neighbours.add(neighbour);
        }
    }

    // @ and @@ become parities: read against the neighbours in ascending index order, a hydrogen or lone pair last;
    // an atom without four neighbours (at most one of them a hydrogen) gets none
    private void setParities() {
        if (stereoNeighbours.isEmpty()) {
            return;
        }
        int[] parities = new int[mol.getAtomCount()];
        for (Map.Entry<MolAtom, List<MolAtom>> e : stereoNeighbours.entrySet()) {
            List<MolAtom> neighbours = e.getValue();
            if (neighbours.size() == 5) {
                neighbours.remove(null); // four atoms: neither implicit hydrogen nor lone pair
            }
            if (neighbours.size() != 4 || e.getKey().getQPropAsInt("H") > (neighbours.contains(null) ? 1 : 0)) {
                continue;
            }
            int[] ranks = new int[4];
            for (int k = 0; k < 4; k++) {
                MolAtom n = neighbours.get(k);
                ranks[k] = n == null || n.getAtno() == 1 ? Integer.MAX_VALUE : mol.indexOf(n);
            }
            int sign = MolAtom.paritySign(ranks[0], ranks[1], ranks[2], ranks[3]);
            parities[mol.indexOf(e.getKey())] = clockwise.get(e.getKey()) == (sign > 0) ? 1 : 2;
        }
        mol.setParity(parities);
    }

    private static boolean isBondChar(char c) {
        return c == '-' || c == '=' || c == '#' || c == ':' || c == '~' || c == '/' || c == '\\';
    }

    // one bond symbol or a ','-separated list of them
    private int readBond() {
        int set = 0;
        while (true) {
            char c = s.charAt(pos++);
            switch (c) {
                case '-', '/', '\\' -> set |= 1;
                case '=' -> set |= 2;
                case '#' -> set |= 8;
                case ':' -> set |= 4;
                case '~' -> set |= 16;
                default -> throw error("unsupported bond '" + c + "'");
            }
            if (pos < s.length() && s.charAt(pos) == ',' && pos + 1 < s.length() && isBondChar(s.charAt(pos + 1))) {
                pos++;
            } else {
                break;
            }
        }
        switch (set) {
            case 1: return MolBond.SINGLE;
            case 2: return MolBond.DOUBLE;
            case 8: return 3;
            case 4: return MolBond.AROMATIC;
            case 3: return SINGLE_OR_DOUBLE;
            case 5: return SINGLE_OR_AROMATIC;
            case 6: return DOUBLE_OR_AROMATIC;
            default:
                if ((set & 16) != 0) {
                    return ANY;
                }
                throw error("unsupported bond list");
        }
    }

    private int readRingNumber() {
        if (s.charAt(pos) == '%') {
            if (pos + 2 >= s.length() || !Character.isDigit(s.charAt(pos + 1)) || !Character.isDigit(s.charAt(pos + 2))) {
                throw error("bad ring number");
            }
            int n = Integer.parseInt(s.substring(pos + 1, pos + 3));
            pos += 3;
            return n;
        }
        return s.charAt(pos++) - '0';
    }

    // a "/" or "\" reads as if the other ring atom came right after the atom where it is written
    private void ringClosure(MolAtom atom, int n, int bond, char direction) {
        MolAtom open = ringAtoms.remove(n);
        if (open == null) {
            ringAtoms.put(n, atom);
            ringBondTypes.put(n, bond);
            ringDirections.put(n, direction);
            if (stereoNeighbours.containsKey(atom)) {
                ringSlots.put(n, stereoNeighbours.get(atom).size());
                addStereoNeighbour(atom, RING_BOND);
            }
            return;
        }
        int openBond = ringBondTypes.remove(n);
        if (bond != -1 && openBond != -1 && bond != openBond) {
            throw error("conflicting ring bond " + n);
        }
        int type = bond != -1 ? bond : openBond;
        char openDirection = ringDirections.remove(n);
        char flipped = direction == '/' ? '\\' : direction == '\\' ? '/' : 0;
        addBond(open, atom, type == -1 ? SINGLE_OR_AROMATIC : type, flipped != 0 ? flipped : openDirection);
        Integer slot = ringSlots.remove(n);
        if (slot != null) {
            stereoNeighbours.get(open).set(slot, atom);
        }
        addStereoNeighbour(atom, open);
    }

    // direction: the "/" or "\" written between a1 and a2 in this order, or 0
    private void addBond(MolAtom a1, MolAtom a2, int type, char direction) {
        MolBond b = new MolBond(a1, a2);
        b.setType(type);
        mol.add(b);
        if (direction == '/' || direction == '\\') {
            rise.put(b, direction == '/');
        }
    }

    private MolAtom readOrganicAtom() {
        char c = s.charAt(pos);
        String symbol;
        if (s.startsWith("Cl", pos) || s.startsWith("Br", pos)) {
            symbol = s.substring(pos, pos + 2);
        } else if ("BCNOPSFI".indexOf(c) >= 0 || "bcnops".indexOf(c) >= 0) {
            symbol = String.valueOf(c);
        } else {
            throw error("unsupported atom '" + c + "'");
        }
        pos += symbol.length();
        return newAtom(symbol);
    }

    private MolAtom newAtom(String symbol) {
        boolean aromatic = Character.isLowerCase(symbol.charAt(0));
        int atno = atomicNumber(symbol);
        MolAtom atom = new MolAtom(atno);
        atom.setQProp("a", aromatic ? 1 : 0);
        atom.setImplicitHcount(0);
        return atom;
    }

    private MolAtom readBracketAtom() {
        pos++; // '['
        int massno = readNumber(0);
        MolAtom atom;
        if (peek() == '#') {
            pos++;
            int atno = readNumber(-1);
            if (atno < 0) {
                throw error("atomic number expected");
            }
            atom = new MolAtom(atno);
            atom.setImplicitHcount(0);
        } else {
            atom = newAtom(readBracketSymbol());
        }
        if (massno > 0) {
            atom.setMassno(massno);
        }
        int chirality = 0;
        while (peek() == '@') {
            pos++;
            chirality++;
        }
        if (chirality > 2) {
            throw error("unsupported chirality");
        } else if (chirality > 0) {
            stereoNeighbours.put(atom, new ArrayList<MolAtom>());
            clockwise.put(atom, chirality == 2);
        }
        if (peek() == 'H') {
            pos++;
            int h = readNumber(1);
            atom.setQProp("H", h);
            atom.setImplicitHcount(h);
        }
        if (peek() == '+' || peek() == '-') {
            char sign = s.charAt(pos++);
            int charge = 1;
            if (Character.isDigit(peek())) {
                charge = readNumber(1);
            } else {
                while (peek() == sign) {
                    pos++;
                    charge++;
                }
            }
            atom.setCharge(sign == '+' ? charge : -charge);
        }
        if (peek() == ':') {
            pos++;
            int map = readNumber(-1);
            if (map < 0) {
                throw error("atom map number expected");
            }
            atom.setAtomMap(map);
        }
        if (peek() != ']') {
            throw error("unsupported atom primitive");
        }
        pos++;
        return atom;
    }

    private String readBracketSymbol() {
        char c = peek();
        if (Character.isUpperCase(c)) {
            if (pos + 1 < s.length() && Character.isLowerCase(s.charAt(pos + 1))
                    && Elements.ofString(s.substring(pos, pos + 2)).number() > 0) {
                pos += 2;
                return s.substring(pos - 2, pos);
            }
            pos++;
            return String.valueOf(c);
        }
        for (String aromatic : new String[] {"se", "as", "te", "b", "c", "n", "o", "p", "s"}) {
            if (s.startsWith(aromatic, pos)) {
                pos += aromatic.length();
                return aromatic;
            }
        }
        throw error("element symbol expected");
    }

    private int atomicNumber(String symbol) {
        String name = Character.toUpperCase(symbol.charAt(0)) + symbol.substring(1);
        int atno = Elements.ofString(name).number();
        if (atno <= 0) {
            throw error("unknown element " + symbol);
        }
        return atno;
    }

    private int readNumber(int none) {
        int start = pos;
        while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
            pos++;
        }
        return pos == start ? none : Integer.parseInt(s.substring(start, pos));
    }

    private char peek() {
        return pos < s.length() ? s.charAt(pos) : 0;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Cannot read SMARTS \"" + s + "\" at " + pos + ": " + message);
    }
}
