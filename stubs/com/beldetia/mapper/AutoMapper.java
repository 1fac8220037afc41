// Stands in for the maker's toolkit class com.beldetia.mapper.AutoMapper, written from its callers:
// a small mapper of its own that matches reactant and product atoms through greedy common substructures.
package com.beldetia.mapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a reaction: each product atom gets the map number of the reactant atom that it comes from.
 * The reactant and product atoms are matched by growing the largest common connected substructure
 * (element, charge, bond order, aromaticity) of the still unmatched atoms, largest first, until no
 * atom pair is left to match; then the same by element only, through bonds of any type, so that atoms
 * changing charge, hydrogen count, aromaticity or bond types keep their numbers. Map numbers that the
 * reaction already has are kept (atoms carrying the same number on both sides stay paired); only
 * unmapped atoms get new numbers.
 * {@link Mapper.MappingStyle#MATCHING} numbers only the matched atoms, {@link Mapper.MappingStyle#COMPLETE}
 * (the default) numbers the leaving reactant atoms and the appearing product atoms as well.
 * Agents are not mapped.
 */
public class AutoMapper {

    private Mapper.MappingStyle style = Mapper.MappingStyle.COMPLETE;

    public AutoMapper() {
    }

    public void setMappingStyle(Mapper.MappingStyle style) {
        if (style == null) {
            throw new IllegalArgumentException("Mapping style is null.");
        }
        this.style = style;
    }

    /**
     * Maps the reaction in place.
     * @param reaction the reaction molecule
     * @throws IllegalArgumentException if it is not a reaction
     */
    public void map(Molecule reaction) {
        RxnMolecule rxn = reaction instanceof RxnMolecule ? (RxnMolecule) reaction
                                                           : RxnMolecule.getReaction(reaction);
        if (rxn == null) {
            throw new IllegalArgumentException("Not a reaction molecule.");
        }
        Matching m = new Matching(components(rxn, RxnMolecule.REACTANTS),
                                  components(rxn, RxnMolecule.PRODUCTS));
        m.pairExistingMaps();
        m.matchAll();
        m.loose = true;
        m.matchAll();
        m.number(style == Mapper.MappingStyle.COMPLETE, maxMap(rxn) + 1);
    }

    private static List<Molecule> components(RxnMolecule rxn, int type) {
        List<Molecule> list = new ArrayList<>();
        for (int i = 0; i < rxn.getComponentCount(type); i++) {
            list.add(rxn.getComponent(type, i));
        }
        return list;
    }

    private static int maxMap(RxnMolecule rxn) {
        int max = 0;
        for (int type : new int[] {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS}) {
            for (Molecule mol : components(rxn, type)) {
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    max = Math.max(max, mol.getAtom(i).getAtomMap());
                }
            }
        }
        return max;
    }

    /** The atoms of one side of the reaction as a graph of indices. */
    private static final class Side {
        final MolAtom[] atoms;
        final int[][] nb;        // neighbour indices
        final int[][] bt;        // bond types, parallel to nb
        final int[] maps;        // atom maps on entry
        final boolean[] arom;    // aromatic bond, or a query atom that must be aromatic

        Side(List<Molecule> mols) {
            List<MolAtom> list = new ArrayList<>();
            for (Molecule mol : mols) {
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    list.add(mol.getAtom(i));
                }
            }
            atoms = list.toArray(new MolAtom[0]);
            Map<MolAtom, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < atoms.length; i++) {
                index.put(atoms[i], i);
            }
            int n = atoms.length;
            nb = new int[n][];
            bt = new int[n][];
            maps = new int[n];
            arom = new boolean[n];
            for (int i = 0; i < n; i++) {
                MolAtom a = atoms[i];
                maps[i] = a.getAtomMap();
                arom[i] = a.getQPropAsInt("a") == 1;
                List<int[]> adj = new ArrayList<>();
                for (int k = 0; k < a.getBondCount(); k++) {
                    int type = a.getBond(k).getType();
                    if (type == MolBond.AROMATIC && a.getQPropAsInt("a") != 0) {
                        arom[i] = true;
                    }
                    Integer j = index.get(a.getLigand(k));
                    if (j != null) {
                        adj.add(new int[] {j, type});
                    }
                }
                nb[i] = new int[adj.size()];
                bt[i] = new int[adj.size()];
                for (int k = 0; k < adj.size(); k++) {
                    nb[i][k] = adj.get(k)[0];
                    bt[i][k] = adj.get(k)[1];
                }
            }
        }

        /** Type of the bond between i and j, -1 if they are not bonded. */
        int bondType(int i, int j) {
            for (int k = 0; k < nb[i].length; k++) {
                if (nb[i][k] == j) {
                    return bt[i][k];
                }
            }
            return -1;
        }

        /** Sizes of the connected parts formed by the atoms that are still free. */
        int[] freeComponentSizes(int[] partner) {
            int[] comp = new int[atoms.length];
            Arrays.fill(comp, -1);
            List<Integer> sizes = new ArrayList<>();
            int[] stack = new int[atoms.length];
            for (int s = 0; s < atoms.length; s++) {
                if (comp[s] >= 0 || partner[s] >= 0) {
                    continue;
                }
                int id = sizes.size();
                int size = 0;
                int top = 0;
                stack[top++] = s;
                comp[s] = id;
                while (top > 0) {
                    int i = stack[--top];
                    size++;
                    for (int j : nb[i]) {
                        if (comp[j] < 0 && partner[j] < 0) {
                            comp[j] = id;
                            stack[top++] = j;
                        }
                    }
                }
                sizes.add(size);
            }
            int[] result = new int[atoms.length];
            for (int i = 0; i < atoms.length; i++) {
                result[i] = comp[i] < 0 ? 0 : sizes.get(comp[i]);
            }
            return result;
        }
    }

    /** Reactant-product atom matching. */
    private static final class Matching {
        private final Side r;
        private final Side p;
        private final int[] r2p;
        private final int[] p2r;
        private boolean loose;     // pair by element only, grow through bonds of any type

        Matching(List<Molecule> reactants, List<Molecule> products) {
            r = new Side(reactants);
            p = new Side(products);
            r2p = new int[r.atoms.length];
            p2r = new int[p.atoms.length];
            Arrays.fill(r2p, -1);
            Arrays.fill(p2r, -1);
        }

        /** Pairs the atoms that carry the same map number on both sides. */
        void pairExistingMaps() {
            Map<Integer, Integer> byMap = new HashMap<>();
            for (int i = r.atoms.length - 1; i >= 0; i--) {
                if (r.maps[i] != 0) {
                    byMap.put(r.maps[i], i);
                }
            }
            for (int j = 0; j < p.atoms.length; j++) {
                Integer i = p.maps[j] == 0 ? null : byMap.get(p.maps[j]);
                if (i != null && r2p[i] < 0) {
                    pair(i, j);
                }
            }
        }

        /** Takes common substructures, largest first, while any atom pair matches. */
        void matchAll() {
            while (true) {
                int[] rSize = r.freeComponentSizes(r2p);
                int[] pSize = p.freeComponentSizes(p2r);
                int[] best = null;
                long bestScore = Long.MIN_VALUE;
                for (int i = 0; i < r.atoms.length; i++) {
                    for (int j = 0; j < p.atoms.length; j++) {
                        if (!canPair(i, j)
                                || (best != null && Math.min(rSize[i], pSize[j]) * 2 < best.length)) {
                            continue;
                        }
                        long[] score = new long[1];
                        int[] grown = grow(i, j, score);
                        if (best == null || grown.length > best.length
                                || (grown.length == best.length && score[0] > bestScore)) {
                            best = grown;
                            bestScore = score[0];
                        }
                    }
                }
                if (best == null) {
                    return;
                }
                for (int k = 0; k < best.length; k += 2) {
                    pair(best[k], best[k + 1]);
                }
            }
        }

        /**
         * Grows a common connected substructure from the seed pair, each step taking the bond-wise
         * extension that agrees best with the pairs made so far. The pairs are undone at the end.
         * @return the pairs as reactant, product index alternately; score[0] gets the agreement sum
         */
        private int[] grow(int seedR, int seedP, long[] score) {
            List<Integer> pairs = new ArrayList<>();
            pair(seedR, seedP);
            pairs.add(seedR);
            pairs.add(seedP);
            long total = fit(seedR, seedP);
            while (true) {
                int bestR = -1;
                int bestP = -1;
                long bestFit = Long.MIN_VALUE;
                for (int k = 0; k < pairs.size(); k += 2) {
                    int a = pairs.get(k);
                    int b = pairs.get(k + 1);
                    for (int x = 0; x < r.nb[a].length; x++) {
                        int ra = r.nb[a][x];
                        if (r2p[ra] >= 0) {
                            continue;
                        }
                        for (int y = 0; y < p.nb[b].length; y++) {
                            int pb = p.nb[b][y];
                            if ((!loose && r.bt[a][x] != p.bt[b][y]) || !canPair(ra, pb)) {
                                continue;
                            }
                            long f = fit(ra, pb);
                            if (f > bestFit) {
                                bestFit = f;
                                bestR = ra;
                                bestP = pb;
                            }
                        }
                    }
                }
                if (bestR < 0) {
                    break;
                }
                pair(bestR, bestP);
                pairs.add(bestR);
                pairs.add(bestP);
                total += bestFit;
            }
            int[] result = new int[pairs.size()];
            for (int k = 0; k < result.length; k++) {
                result[k] = pairs.get(k);
            }
            for (int k = 0; k < result.length; k += 2) {
                r2p[result[k]] = -1;
                p2r[result[k + 1]] = -1;
            }
            score[0] = total;
            return result;
        }

        /**
         * How well pairing reactant atom i with product atom j agrees with the pairs already made
         * (kept bonds count for, broken or new ones against) and with the atoms' surroundings.
         */
        private long fit(int i, int j) {
            long agree = 0;
            for (int x = 0; x < r.nb[i].length; x++) {
                int q = r2p[r.nb[i][x]];
                if (q >= 0) {
                    agree += p.bondType(j, q) == r.bt[i][x] ? 1 : -1;
                }
            }
            for (int y = 0; y < p.nb[j].length; y++) {
                int q = p2r[p.nb[j][y]];
                if (q >= 0 && r.bondType(i, q) < 0) {
                    agree--;
                }
            }
            // neighbours alike in element and bond type
            int common = 0;
            boolean[] used = new boolean[p.nb[j].length];
            for (int x = 0; x < r.nb[i].length; x++) {
                int atno = r.atoms[r.nb[i][x]].getAtno();
                for (int y = 0; y < p.nb[j].length; y++) {
                    if (!used[y] && p.bt[j][y] == r.bt[i][x] && p.atoms[p.nb[j][y]].getAtno() == atno) {
                        used[y] = true;
                        common++;
                        break;
                    }
                }
            }
            int degreeDiff = Math.abs(r.nb[i].length - p.nb[j].length);
            int hDiff = Math.abs(r.atoms[i].getImplicitHcount() - p.atoms[j].getImplicitHcount());
            return agree * 1000 + common * 10 - degreeDiff - hDiff;
        }

        private boolean canPair(int i, int j) {
            if (r2p[i] >= 0 || p2r[j] >= 0 || (r.maps[i] != 0 && p.maps[j] != 0)) {
                return false;
            }
            MolAtom a = r.atoms[i];
            MolAtom b = p.atoms[j];
            return a.getAtno() == b.getAtno() && (loose || a.getCharge() == b.getCharge() && r.arom[i] == p.arom[j]);
        }

        private void pair(int i, int j) {
            r2p[i] = j;
            p2r[j] = i;
        }

        /** Writes the map numbers: kept ones, shared ones for new pairs and, if complete, the rest. */
        void number(boolean complete, int next) {
            for (int i = 0; i < r.atoms.length; i++) {
                int j = r2p[i];
                if (j >= 0) {
                    int map = r.maps[i] != 0 ? r.maps[i] : p.maps[j] != 0 ? p.maps[j] : next++;
                    r.atoms[i].setAtomMap(map);
                    p.atoms[j].setAtomMap(map);
                } else if (complete && r.maps[i] == 0) {
                    r.atoms[i].setAtomMap(next++);
                }
            }
            if (complete) {
                for (int j = 0; j < p.atoms.length; j++) {
                    if (p2r[j] < 0 && p.maps[j] == 0) {
                        p.atoms[j].setAtomMap(next++);
                    }
                }
            }
        }
    }
}
