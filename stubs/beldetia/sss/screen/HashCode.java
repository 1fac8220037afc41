// Stands in for the maker's toolkit class beldetia.sss.screen.HashCode, written from its callers.
package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Structure hash code that agrees with the whole-structure search of the aromatized searchers:
 * molecules that search calls equal get the same code, whatever their atom order.
 * <p>
 * The code is computed on an aromatized copy. Plain hydrogens (uncharged, natural, single bonded
 * to a non-hydrogen atom) count only in their neighbour's hydrogen count. Each other atom starts
 * from its element, charge, mass number, radical, hydrogen count (implicit and explicit) and
 * aromaticity; then, <code>level</code> times, each atom's code is mixed with the sorted codes of
 * its bonds and neighbours (a Morgan-type iteration). The hash combines the sorted atom codes.
 */
public class HashCode {

    public HashCode() {
    }

    /**
     * @param m     the molecule (not changed)
     * @param level number of neighbourhood iterations
     */
    public int getHashCode(Molecule m, int level) {
        Molecule mol = m.clone();
        mol.aromatize();
        int n = mol.getAtomCount();
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < n; i++) {
            index.put(mol.getAtom(i), i);
        }
        int nb = mol.getBondCount();
        int[] a1 = new int[nb];
        int[] a2 = new int[nb];
        int[] degree = new int[n];
        int[] hcount = new int[n];
        boolean[] aromatic = new boolean[n];
        for (int b = 0; b < nb; b++) {
            MolBond bond = mol.getBond(b);
            a1[b] = index.get(bond.getAtom1());
            a2[b] = index.get(bond.getAtom2());
            degree[a1[b]]++;
            degree[a2[b]]++;
            if (bond.getType() == MolBond.AROMATIC) {
                aromatic[a1[b]] = true;
                aromatic[a2[b]] = true;
            }
            if (mol.getAtom(a1[b]).getAtno() == 1) {
                hcount[a2[b]]++;
            }
            if (mol.getAtom(a2[b]).getAtno() == 1) {
                hcount[a1[b]]++;
            }
        }
        boolean[] plainH = new boolean[n];
        for (int b = 0; b < nb; b++) {
            markPlainH(mol, a1[b], a2[b], mol.getBond(b), degree, plainH);
            markPlainH(mol, a2[b], a1[b], mol.getBond(b), degree, plainH);
        }
        long[] code = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            long c = a.getAtno();
            c = c * 31 + a.getCharge();
            c = c * 31 + a.getMassno();
            c = c * 31 + a.getRadical();
            c = c * 31 + Math.max(0, a.getImplicitHcount()) + hcount[i];
            code[i] = c * 31 + (aromatic[i] ? 1 : 0);
        }
        long[][] around = new long[n][];
        for (int i = 0; i < n; i++) {
            around[i] = new long[degree[i]];
        }
        for (int r = 0; r < level; r++) {
            int[] fill = new int[n];
            for (int b = 0; b < nb; b++) {
                if (plainH[a1[b]] || plainH[a2[b]]) {
                    continue;
                }
                long type = mol.getBond(b).getType();
                around[a1[b]][fill[a1[b]]++] = mix(type, code[a2[b]]);
                around[a2[b]][fill[a2[b]]++] = mix(type, code[a1[b]]);
            }
            long[] newCode = new long[n];
            for (int i = 0; i < n; i++) {
                long[] neighbourCodes = Arrays.copyOf(around[i], fill[i]);
                Arrays.sort(neighbourCodes);
                long c = code[i];
                for (long x : neighbourCodes) {
                    c = mix(c, x);
                }
                newCode[i] = c;
            }
            code = newCode;
        }
        long[] heavy = new long[n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (!plainH[i]) {
                heavy[count++] = code[i];
            }
        }
        heavy = Arrays.copyOf(heavy, count);
        Arrays.sort(heavy);
        return Arrays.hashCode(heavy);
    }

    /**
     * Marks atom h as a plain hydrogen if it is one, bonded to atom other by the given bond.
     */
    private static void markPlainH(Molecule mol, int h, int other, MolBond bond, int[] degree, boolean[] plainH) {
        MolAtom a = mol.getAtom(h);
        plainH[h] = a.getAtno() == 1 && a.getCharge() == 0 && a.getMassno() == 0 && a.getRadical() == 0
                && degree[h] == 1 && mol.getAtom(other).getAtno() != 1 && bond.getType() == MolBond.SINGLE;
    }

    private static long mix(long a, long b) {
        long x = a * 0x9E3779B97F4A7C15L + b;
        x ^= x >>> 29;
        x *= 0xBF58476D1CE4E5B9L;
        return x ^ x >>> 32;
    }
}
