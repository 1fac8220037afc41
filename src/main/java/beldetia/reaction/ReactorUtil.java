/*
 * Works out what a reaction changes by comparing reactant and product molecules through a map from
 * product-side atoms to AtomIdentifier values, which locate the mapped reactant atom and carry a
 * reaction schema map number. Atom collectors report changed product and reactant atoms, and the
 * unchanged lists are built by removing the changed ones from a list of all atoms. Bond collectors
 * report added, removed and changed bonds. collectModifiedBonds runs them on aromatized clones and
 * translates the results back to the original bonds; markReactionCenter flags those bonds, and
 * extractReactionCenter keeps only the atoms they touch. mapReaction writes atom map numbers and
 * updates the shared identifiers in the caller's map as it goes.
 */
package beldetia.reaction;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for finding changed atoms and bonds, perceiving and marking
 * reaction center, mapping unmapped atoms, etc.
 */
public class ReactorUtil {

    /**
     * Collects the product atoms which are new or changed compared to their
     * mapped reactant atoms. Bond, property and cis-trans changes are all checked.
     */
    public static List<AtomIdentifier> collectChangedProductAtoms(
            Map<MolAtom, AtomIdentifier> atomMappings,
            Molecule[] reactants, Molecule[] products) {
        // Delegates with bond, property and cis-trans checks all turned on.
        return collectChangedProductAtoms(true, true, true, atomMappings, reactants, products);
    }

    /**
     * Collects the product atoms which are new or changed compared to their
     * mapped reactant atoms.
     *
     * @param collectBondChanges whether bond changes are checked
     * @param collectPropertyChanges whether atom property changes are checked
     * @param collectCTChanges whether cis-trans changes are checked
     */
    public static List<AtomIdentifier> collectChangedProductAtoms(
            boolean collectBondChanges,
            boolean collectPropertyChanges,
            boolean collectCTChanges,
            Map<MolAtom, AtomIdentifier> atomMappings,
            Molecule[] reactants, Molecule[] products) {
        // Each entry is built from the product index j, the atom index i and the mapped schema
        // number. A product's cis-trans results are appended after its atom pass, so the list is
        // grouped product by product.
        final List<AtomIdentifier> result = new ArrayList<AtomIdentifier>();
        for (int j = 0; j < products.length; j++) {
            Molecule product = products[j];
            for (int i = 0; i < product.getAtomCount(); i++) {
                MolAtom productAtom = product.getAtom(i);
                // Every product atom must be a key of atomMappings, because the identifier is used
                // without a null check. An atom whose identifier reports isOrphanAtom is reported
                // without any comparison.
                AtomIdentifier identifier = atomMappings.get(productAtom);
                if (identifier.isOrphanAtom()) {
                    result.add(new AtomIdentifier(j, i, identifier.getReactionSchemaMap()));
                } else { // check for changes            
                    MolAtom reactantAtom = identifier.getAtom(reactants);
                    // The property test runs first, and the else-if skips the bond checks once it
                    // fires, so this branch adds the atom at most once.
                    if (collectPropertyChanges && isPropertyChanged(productAtom, reactantAtom)) {
                        result.add(new AtomIdentifier(j, i, identifier.getReactionSchemaMap()));
                    } else if (collectBondChanges) {
                        // A different bond count marks the atom as changed outright. Only equal
                        // counts go on to the bond-by-bond check.
                        if (reactantAtom.getBondCount() != productAtom.getBondCount()) {
                            result.add(new AtomIdentifier(j, i, identifier.getReactionSchemaMap()));
                        } else {
                            // Bonds are paired by position, the k-th reactant bond against the
                            // k-th product bond, so equal bond sets listed in a different order
                            // count as changed. Each mismatching position adds its own entry: if
                            // two of three positions differ, the atom is listed twice.
                            for (int k = 0; k < reactantAtom.getBondCount(); k++) {
                                if (reactantAtom.getBond(k).getType() != productAtom.getBond(k).getType()) {
                                    result.add(new AtomIdentifier(j, i, identifier.getReactionSchemaMap()));
                                } else {
                                    MolAtom productLigand = productAtom.getLigand(k);
                                    // A neighbour with no mapping cannot be traced back to the
                                    // reactant, so the atom counts as changed.
                                    if (!atomMappings.containsKey(productLigand)) {
                                        result.add(new AtomIdentifier(j, i, identifier.getReactionSchemaMap()));
                                    } else {
                                        AtomIdentifier ligandIdentifier = atomMappings.get(productLigand);
                                        MolAtom reactantLigand = ligandIdentifier.getAtom(reactants);
                                        // The k-th product neighbour must map to the very same
                                        // object as the k-th reactant neighbour. A bond of the
                                        // same type that leads to a different reactant atom still
                                        // counts as a change.
                                        if (reactantLigand != reactantAtom.getLigand(k)) {
                                            result.add(new AtomIdentifier(j, i, identifier.getReactionSchemaMap()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs once per product, after every atom of that product has been checked.
            if (collectCTChanges) {
                result.addAll(collectCisTransChangedProduct(atomMappings, reactants, j, product));
            }
        }
        return result;
    }

    /**
     * Looks for product double bonds that can be cis-trans and whose getStereo2 value differs from
     * that of the bond between the mapped reactant atoms. When one is found, it reports both bond
     * atoms and all their other neighbours. These identifiers use the two-argument constructor, so
     * they carry no schema number. Both bond atoms must be keys of atomMappings.
     */
    private static List<AtomIdentifier> collectCisTransChangedProduct(Map<MolAtom, AtomIdentifier> atomMappings, Molecule[] reactants, int productIndex, Molecule product) {
        List<AtomIdentifier> result = new ArrayList<AtomIdentifier>();
        for (int i = 0; i < product.getBondCount(); i++) {
            MolBond bond = product.getBond(i);
            if (bond.getType() == MolBond.DOUBLE) {
                if (product.canBeCT(bond)) {
                    int productValue = product.getStereo2(bond);
                    // The reactant molecule is taken from atom1's identifier, and the reactant
                    // bond is found through atom1 inside it.
                    int moleculeIndex = atomMappings.get(bond.getAtom1()).getMoleculeIndex();
                    MolAtom atom1 = atomMappings.get(bond.getAtom1()).getAtom(reactants);
                    MolAtom atom2 = atomMappings.get(bond.getAtom2()).getAtom(reactants);
                    // With no reactant atom on either end, or no bond between the two reactant
                    // atoms, there is nothing to compare, so the bond is skipped.
                    if (atom1 == null || atom2 == null || atom1.getBondTo(atom2) == null) {
                        continue;
                    }
                    int reactantValue = reactants[moleculeIndex].getStereo2(atom1.getBondTo(atom2));
                    if (productValue != reactantValue) {
                        // For example, a C=C whose carbons each have two other neighbours gives 2
                        // + 2 + 2 = 6 entries. The same atom can be added again by another double
                        // bond it belongs to.
                        result.add(new AtomIdentifier(productIndex, product.indexOf(bond.getAtom1())));
                        result.add(new AtomIdentifier(productIndex, product.indexOf(bond.getAtom2())));
                        for (MolAtom atom : bond.getAtom1().getLigands()) {
                            if (atom != bond.getAtom2()) {
                                result.add(new AtomIdentifier(productIndex, product.indexOf(atom)));
                            }
                        }
                        for (MolAtom atom : bond.getAtom2().getLigands()) {
                            if (atom != bond.getAtom1()) {
                                result.add(new AtomIdentifier(productIndex, product.indexOf(atom)));
                            }
                        }
                    }
                    
                }                
            }           
        }
        return result;
    }
    
    /**
     * Compares properties of two atoms. Returns true if any of the following criteria is fulfilled:<br>
     * <ul>
     * <li>Charges differ</li>
     * <li>Radicals differ</li>
     * <li>Either atom has a stereo group assignment</li>
     * <li>Either atom has a hydrogen count query property</li>
     * <li>Mass numbers differ</li>
     * <li>Valence settings differ</li>
     * </ul>
     * Properties not listed above are not taken into consideration.
     *
     * @param productAtom an atom from the product
     * @param reactantAtom an atom from the reactant
     * @return true if atoms have different properties
     */
    private static boolean isPropertyChanged(MolAtom productAtom, MolAtom reactantAtom) {
        if (reactantAtom.getCharge() != productAtom.getCharge()) {
            return true;
        }
        if (reactantAtom.getRadicalValue() != productAtom.getRadicalValue()) {
            return true;
        }
        // A stereo group on either atom, or an H query on either atom, counts as a change even
        // when both sides carry the same value. Mass number and valence are compared only when
        // neither of these is set.
        if (reactantAtom.getStereoGroupType() == 0 &&
            productAtom.getStereoGroupType() == 0) {    // no stereo assignment on both atoms
            if (reactantAtom.getQPropAsInt("H") == -1 && productAtom.getQPropAsInt("H") == -1) {    // no hydrogen counts masked
                if (reactantAtom.getMassno() != productAtom.getMassno()) {
                    return true;
                }
                if (reactantAtom.getValenceProp() != productAtom.getValenceProp()) {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
        
        return false;
    }

    /**
     * Delegates with all three checks turned on, matching the default overload of the changed-atom
     * collector.
     */
    public static List<AtomIdentifier> collectUnchangedProductAtoms(
            Map<MolAtom, AtomIdentifier> atomMappings,
            Molecule[] reactants, Molecule[] products) {
        return collectUnchangedProductAtoms(true, true, true, atomMappings, reactants, products);
    }
    
    /**
     * Returns the product atoms which are not changed by the reaction.
     */
    public static List<AtomIdentifier> collectUnchangedProductAtoms(
            boolean collectBondChanges,
            boolean collectPropertyChanges,
            boolean collectCTChanges,
            Map<MolAtom, AtomIdentifier> atomMappings,
            Molecule[] reactants, Molecule[] products) {
        // Starts from every product atom and copies the schema number where a mapping exists.
        // Unlike the changed collector, this loop tolerates product atoms that have no mapping.
        final List<AtomIdentifier> skippedProductAtoms = new ArrayList<AtomIdentifier>();
        for (int i = 0; i < products.length; i++) {
            Molecule product = products[i];
            for (int j = 0; j < product.getAtomCount(); j++) {
                AtomIdentifier productID = new AtomIdentifier(i, j);
                AtomIdentifier old = atomMappings.get(product.getAtom(j));
                if (old != null) {
                    productID.setReactionSchemaMap(old.getReactionSchemaMap());
                }
                skippedProductAtoms.add(productID);
            }
        }
        // The same flags are passed on, so "unchanged" is exactly the complement of "changed"
        // under the same checks.
        final List<AtomIdentifier> atomIDs = collectChangedProductAtoms(
                collectBondChanges, collectPropertyChanges, collectCTChanges, atomMappings, reactants, products);
        for (AtomIdentifier atomID : atomIDs) {
            // List.remove drops the first element that is equal under AtomIdentifier.equals. A
            // duplicate in the changed list finds nothing left to drop and leaves the list as it
            // is.
            skippedProductAtoms.remove(atomID);
        }
        return skippedProductAtoms;
    }

    /**
     * Returns the reactant atoms affected by the reaction: the mapped atoms
     * without a parent molecule, and the reactant atoms mapped to the given
     * modified product atoms.
     */
    public static List<AtomIdentifier> collectChangedReactantAtoms(
            Map<MolAtom, AtomIdentifier> atomMappings,
            Molecule[] reactants, Molecule[] products,
            List<AtomIdentifier> modifiedProductAtoms) {

        // Duplicates are kept. An atom listed twice in modifiedProductAtoms, which the changed
        // collector can produce, adds its reactant identifier twice.
        final List<AtomIdentifier> result = new ArrayList<AtomIdentifier>();
        for (MolAtom atom : atomMappings.keySet()) {
            if (atom.getParent() == null) {
                result.add(atomMappings.get(atom));
            }
        }
        for (AtomIdentifier productID : modifiedProductAtoms) {
            MolAtom productAtom = productID.getAtom(products);
            // Product positions that resolve to no atom, and atoms without a mapping, add nothing.
            if (productAtom != null) {
                AtomIdentifier reactantID = atomMappings.get(productAtom);
                if (reactantID != null) {
                    result.add(reactantID);
                }
            }
        }
        return result;
    }

    /**
     * Returns the mapped reactant atoms which are not changed by the reaction.
     */
    public static List<AtomIdentifier> collectUnchangedReactantAtoms(
            Map<MolAtom, AtomIdentifier> atomMappings,
            Molecule[] reactants, Molecule[] products,
            List<AtomIdentifier> modifiedProductAtoms) {
        // One entry per mapping value, and so one per mapped product-side atom. Removing the
        // changed identifiers works the same way as in collectUnchangedProductAtoms.
        final List<AtomIdentifier> skippedReactantAtoms = new ArrayList<AtomIdentifier>();
        for (MolAtom atom : atomMappings.keySet()) {
            skippedReactantAtoms.add(atomMappings.get(atom));
        }
        final List<AtomIdentifier> atomIDs = collectChangedReactantAtoms(atomMappings, reactants, products, modifiedProductAtoms);
        for (AtomIdentifier atomID : atomIDs) {
            skippedReactantAtoms.remove(atomID);
        }
        return skippedReactantAtoms;
    }

    /**
     * Sets atom map numbers on the reaction components according to the
     * mapping style: 1 keeps the existing map numbers, 2 numbers the other
     * atoms above the highest existing map number, 3 clears the existing map
     * numbers and numbers the other atoms from 1, any other value clears the
     * existing map numbers.
     */
    public static void mapReaction(Map<MolAtom, AtomIdentifier> atomMappings,
            Molecule[] reactants, Molecule[] products, final int mappingStyle) {
        // Starts at -1 and takes the maximum over both sides. For example, if the highest product
        // number is 4 and the highest reactant number is 7, the result is 7 and the complete style
        // numbers new atoms from 8.
        int maxMapIndex = -1;
        // Atoms that already carry a number. Every branch that calls map passes these lists in as
        // the atoms for map to skip.
        final List<MolAtom> mappedProducts = new ArrayList<MolAtom>();
        for (int i = 0; i < products.length; i++) {
            Molecule product = products[i];
            for (int j = 0; j < product.getAtomCount(); j++) {
                if (product.getAtom(j).getAtomMap() != 0) {
                    MolAtom atom = product.getAtom(j);
                    mappedProducts.add(atom);
                    if (atom.getAtomMap() > maxMapIndex) {
                        maxMapIndex = atom.getAtomMap();
                    }
                }
            }
        }
        final List<MolAtom> mappedReactants = new ArrayList<MolAtom>();
        for (int i = 0; i < reactants.length; i++) {
            Molecule reactant = reactants[i];
            for (int j = 0; j < reactant.getAtomCount(); j++) {
                if (reactant.getAtom(j).getAtomMap() != 0) {
                    MolAtom atom = reactant.getAtom(j);
                    mappedReactants.add(atom);
                    if (atom.getAtomMap() > maxMapIndex) {
                        maxMapIndex = atom.getAtomMap();
                    }
                }
            }
        }
        switch (mappingStyle) {
            // Existing numbers stay as they are, and nothing new is assigned.
            case Reactor.MAPPING_STYLE_CHANGING:
                break;
            case Reactor.MAPPING_STYLE_COMPLETE:
                map(atomMappings, reactants, products, mappedReactants, mappedProducts, maxMapIndex);
                break;
            // The numbers are cleared first. map still skips these atoms, so they stay at 0 while
            // the others are numbered from 1.
            case Reactor.MAPPING_STYLE_MATCHING:
                for (MolAtom atom : mappedProducts) {
                    atom.setAtomMap(0);
                }
                for (MolAtom atom : mappedReactants) {
                    atom.setAtomMap(0);
                }
                map(atomMappings, reactants, products, mappedReactants, mappedProducts, 0);
                break;
            // Only clears numbers and assigns none.
            default:
                for (MolAtom reactantAtom : mappedReactants) {
                    reactantAtom.setAtomMap(0);
                }
                for (MolAtom productAtom : mappedProducts) {
                    productAtom.setAtomMap(0);
                }
                break;
        }
    }

    /**
     * Runs in two passes whose order matters. The reactant pass writes numbers to reactant atoms
     * and stores any newly drawn number on the shared AtomIdentifier. The product pass then reads
     * that number, so a mapped product atom gets the same number as its reactant. For example,
     * with highestMapped 5, a mapped pair with schema number 0 gets 6 on both sides, and an
     * unmapped product atom then gets 7.
     */
    private static void map(Map<MolAtom, AtomIdentifier> atomMappings, Molecule[] reactants, Molecule[] products,
            final List<MolAtom> notMappedReactantAtoms, final List<MolAtom> notMappedProductAtoms,
            final int highestMapped) {
        int currentlyHighestMapped = highestMapped;
        // New reactant numbers follow the HashMap's iteration order. The identifiers in the
        // caller's map are changed in place.
        for (MolAtom atom : atomMappings.keySet()) {
            AtomIdentifier id = atomMappings.get(atom);
            MolAtom reactantAtom = id.getAtom(reactants);
            // Reactant atoms in the skip list keep whatever number they have, which may be one
            // cleared to 0.
            if (reactantAtom != null && !notMappedReactantAtoms.contains(reactantAtom)) {
                if (id.getReactionSchemaMap() == 0) {
                    currentlyHighestMapped++;
                    id.setReactionSchemaMap(currentlyHighestMapped);
                    reactantAtom.setAtomMap(currentlyHighestMapped);
                } else {
                    reactantAtom.setAtomMap(id.getReactionSchemaMap());
                }
            }
        }

        for (Molecule product : products) {
            for (int i = 0; i < product.getAtomCount(); i++) {
                MolAtom atom = product.getAtom(i);
                // Product atoms with no identifier, or whose identifier still has schema number 0,
                // get fresh numbers that continue after the reactant ones.
                if (!notMappedProductAtoms.contains(atom)) {
                    AtomIdentifier id = atomMappings.get(atom);
                    if (id == null || id.getReactionSchemaMap() == 0) {
                        currentlyHighestMapped++;
                        atom.setAtomMap(currentlyHighestMapped);
                    } else {
                        atom.setAtomMap(id.getReactionSchemaMap());
                    }
                }
            }
        }
    }

    /**
     * Marks reaction center bonds: added and removed bonds get flag 8192,
     * changed bonds on both sides get flag 12288 (bits 12 and 13 turned on).
     * Flags can be removed by turning off these two bits with the setFlags method.
     */
    public static void markReactionCenter(Map<MolAtom, AtomIdentifier> atomMap, RxnMolecule reaction) {
        // Uses the five-argument collectModifiedBonds, which aromatizes clones. The bonds it
        // returns are the reaction's own bonds, so the flags land on the caller's molecules.
        Map<MolBond, MolBond> bondMap = new HashMap<MolBond, MolBond>();
        List<MolBond> addedBonds = new ArrayList<MolBond>();
        List<MolBond> removedBonds  = new ArrayList<MolBond>();
        collectModifiedBonds(atomMap, reaction, addedBonds, removedBonds, bondMap);
        for (MolBond bond : addedBonds) {
            // 8192 is bit 13 alone, and 61440 is bits 12 to 15 together, the range the written
            // value falls in.
            bond.setFlags(8192, 61440);
        }
        for (MolBond bond : removedBonds) {
            bond.setFlags(8192, 61440);
        }
        // Both bonds of each changed pair are flagged: the reactant bond (the key) and the product
        // bond (the value).
        for (MolBond bond : bondMap.keySet()) {
            bond.setFlags(12288, 61440);
            bondMap.get(bond).setFlags(12288, 61440);
        }
    }

    /**
     * A product bond counts as added when both ends are mapped but their reactant atoms are not
     * bonded, or when only one end is mapped and neither end is a hydrogen. Bonds with neither end
     * mapped are ignored. Bonds to hydrogens with one mapped end are handled by comparing hydrogen
     * counts.
     */
    private static List<MolBond> collectAddedBonds(
            Map<MolAtom, AtomIdentifier> atomMap,
            Molecule[] reactants, Molecule[] products) {
        List<MolBond> result = new ArrayList<MolBond>();

        final List<MolAtom> hydrogenHandled = new ArrayList<MolAtom>();
        for (Molecule product : products) {
            for (MolBond bond : product.getBondArray()) {
                // An end counts as contained only when its identifier resolves to an actual
                // reactant atom.
                boolean contains1 = (atomMap.containsKey(bond.getAtom1()) && atomMap.get(bond.getAtom1()) != null &&
                        atomMap.get(bond.getAtom1()).getAtom(reactants) != null);
                boolean contains2 = (atomMap.containsKey(bond.getAtom2()) && atomMap.get(bond.getAtom2()) != null &&
                        atomMap.get(bond.getAtom2()).getAtom(reactants) != null);
                if (contains1 || contains2) {
                    if (contains1 && contains2) { // both atoms contained in the mapping - bond might be new
                        MolAtom atom1 = atomMap.get(bond.getAtom1()).getAtom(reactants);
                        MolAtom atom2 = atomMap.get(bond.getAtom2()).getAtom(reactants);

                        if (atom1.getBondTo(atom2) == null) {
                            result.add(bond);
                        }
                    } else {
                        // Exactly one end is mapped: productAtom is that end and reactantAtom is
                        // its counterpart.
                        MolAtom productAtom = contains1 ? bond.getAtom1()   : bond.getAtom2();
                        MolAtom reactantAtom = contains1 ?
                                atomMap.get(bond.getAtom1()).getAtom(reactants) :
                                atomMap.get(bond.getAtom2()).getAtom(reactants);

                        if (bond.getAtom1().getAtno() == 1 || bond.getAtom2().getAtno() == 1) {
                            // Keyed by reactant atom, so a heavy atom's hydrogens are counted
                            // once, even though each of its hydrogen bonds reaches this branch.
                            if (hydrogenHandled.contains(reactantAtom)) {
                                //do nothing
                            }
                            else {
                                final int reactantHCount = calculateHCount(reactantAtom);
                                final int productHCount = calculateHCount(productAtom);
                                
                                // For example, a reactant carbon with 2 hydrogens and its product
                                // with 3 gives i = 1, so one new hydrogen bond is recorded.
                                if (productHCount > reactantHCount) { // new hydrogens
                                    int i = productHCount - reactantHCount;
                                    for (MolAtom atom : productAtom.getLigands()) {
                                        // A product hydrogen counts as new when it has no mapping,
                                        // maps to no reactant atom, or maps to a reactant atom
                                        // that is not bonded to reactantAtom.
                                        if (atom.getAtno() == 1 && (atomMap.get(atom) == null ||
                                            atomMap.get(atom).getAtom(reactants) == null ||
                                            atomMap.get(atom).getAtom(reactants).getBondTo(reactantAtom) == null)) {
                                            result.add(atom.getBondTo(productAtom));
                                            i--;
                                        }
                                        // Stops once the surplus is used up. If fewer hydrogens
                                        // qualify, fewer bonds are added than the difference in
                                        // counts.
                                        if (i == 0) {
                                            break;
                                        }
                                    }
                                }
                                
                                hydrogenHandled.add(reactantAtom);                                
                            }
                        } else { // neither atom is a hydrogen
                            // A heavy-atom bond with one unmapped end is new.
                            result.add(bond); // add the new bond
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts implicit plus explicit hydrogens. For example, 1 implicit hydrogen and 2 hydrogen
     * ligands give 3.
     */
    private static int calculateHCount(MolAtom atom) {
        int count = atom.getImplicitHcount();
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand.getAtno() == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Mirrors collectAddedBonds from the reactant side. A reactant bond counts as removed when
     * both ends survive in the product but are no longer bonded, or when only one end survives and
     * neither end is a hydrogen. Bonds to hydrogens are decided by comparing hydrogen counts.
     */
    private static List<MolBond> collectRemovedBonds(
            Map<MolAtom, AtomIdentifier> atomMap,
            Molecule[] reactants, Molecule[] products) {
        List<MolBond> result = new ArrayList<MolBond>();
        final List<MolAtom> hydrogenHandled = new ArrayList<MolAtom>();
        for (int i = 0; i < reactants.length; i++) {
            Molecule reactant = reactants[i];
            for (int j = 0; j < reactant.getBondCount(); j++) {
                MolBond reactantBond = reactant.getBond(j);
                // Position-based identifiers for the bond's ends, compared with the mapping values
                // through equals.
                AtomIdentifier atom1 = new AtomIdentifier(i, reactant.indexOf(reactantBond.getAtom1()));
                AtomIdentifier atom2 = new AtomIdentifier(i, reactant.indexOf(reactantBond.getAtom2()));
                MolAtom productAtom1 = null;
                MolAtom productAtom2 = null;

                // Scans every product atom for every reactant bond, so the cost grows with the
                // number of bonds times the number of product atoms.
                for (Molecule product : products) {
                    for (MolAtom productAtom : product.getAtomArray()) {
                        AtomIdentifier id = atomMap.get(productAtom);
                        if (id != null) {
                            if (id.equals(atom1)) {
                                productAtom1 = productAtom;
                            } else if (id.equals(atom2)) {
                                productAtom2 = productAtom;
                            }
                        }
                    }
                }

                if (productAtom1 != null || productAtom2 != null) {
                    if (productAtom1 != null && productAtom2 != null) {
                        // Both ends survive but are no longer bonded, so the bond was removed.
                        if (productAtom1.getBondTo(productAtom2) == null) {
                            result.add(reactantBond);
                        }
                    } else {
                        MolAtom productAtom = productAtom1 == null ? productAtom2 : productAtom1;
                        if (reactantBond.getAtom2().getAtno() == 1 || reactantBond.getAtom1().getAtno() == 1) {
                            MolAtom reactantAtom = productAtom1 == null ? reactantBond.getAtom2() : reactantBond.getAtom1();
                            if (reactantAtom.getAtno() == 1) { // the reactant atom kept in the product is a hydrogen
                                // Records the hydrogen's first bond.
                                result.add(reactantAtom.getBond(0));
                            } else {
                                // Keyed by product atom here, whereas collectAddedBonds keys by
                                // reactant atom.
                                if (hydrogenHandled.contains(productAtom)) {
                                    //do nothing
                                }
                                else {
                                    final int reactantHCount = calculateHCount(reactantAtom);
                                    final int productHCount = calculateHCount(productAtom);
                                    // For example, 3 hydrogens in the reactant and 1 in the
                                    // product give k = 2, so up to two hydrogen bonds are recorded
                                    // as removed.
                                    if (productHCount < reactantHCount) { // some hydrogens are missing from the product
                                        int k = reactantHCount - productHCount;
                                        for (MolAtom atom : reactantAtom.getLigands()) {
                                            // A reactant hydrogen qualifies only if it has no
                                            // entry of its own in atomMap.
                                            if (atom.getAtno() == 1 &&
                                                    atomMap.get(atom) == null) {
                                                result.add(atom.getBondTo(reactantAtom));
                                                k--;
                                            }
                                            if (k == 0) {
                                                break;
                                            }
                                        }
                                    }
                                    
                                    hydrogenHandled.add(productAtom);
                                }
                            }
                        } else { // neither atom is a hydrogen
                            // A heavy-atom bond with only one surviving end is removed.
                            result.add(reactantBond);
                        }                                
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks every mapped product atom and its ligands, so each product bond is reached from both
     * ends. The second put stores the same pair again. Keys are reactant bonds and values are the
     * matching product bonds. Only pairs present on both sides and judged different by the
     * comparator are kept.
     */
    private static Map<MolBond, MolBond> collectChangedBonds(
            Map<MolAtom, AtomIdentifier> atomMap,
            Molecule[] reactants, Molecule[] products,
            Comparator<MolBond> bondComparator) {

        Map<MolBond, MolBond> result = new HashMap<MolBond, MolBond>();

        for (MolAtom productAtom1 : atomMap.keySet()) {
            if (productAtom1 != null) {
                for (MolAtom productAtom2 : productAtom1.getLigands()) {
                    if (atomMap.get(productAtom1) != null && atomMap.get(productAtom2) != null) {
                        MolAtom reactantAtom1 = atomMap.get(productAtom1).getAtom(reactants);
                        MolAtom reactantAtom2 = atomMap.get(productAtom2).getAtom(reactants);
                        if (reactantAtom1 != null && reactantAtom2 != null) {
                            MolBond reactantBond = reactantAtom1.getBondTo(reactantAtom2);
                            if (reactantBond != null) {
                                MolBond productBond = productAtom1.getBondTo(productAtom2);
                                // A non-zero comparison means changed; only zero counts as equal.
                                if (bondComparator.compare(reactantBond, productBond) != 0) {
                                    result.put(reactantBond, productBond);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private static Map<MolBond, MolBond> collectChangedBonds(
            Map<MolAtom, AtomIdentifier> atomMap,
            Molecule[] reactants, Molecule[] products) {
        // The default compares bond types only.
        return collectChangedBonds(atomMap, reactants, products, TYPE_BASED_BOND_COMPARATOR);
    }

    /**
     * Returns a clone of the reaction that keeps only the changed atoms and both ends of every
     * added, removed or changed bond. The original reaction is not modified.
     */
    public static RxnMolecule extractReactionCenter(Map<MolAtom, AtomIdentifier> atomMap, RxnMolecule reaction) {
        RxnMolecule result = reaction.clone();
        Molecule[] reactants = reaction.getReactants();
        Molecule[] products = reaction.getProducts();
        Map<MolAtom, MolAtom> cloneAtomMap = new HashMap<MolAtom, MolAtom>();
        MolAtom[] atoms = reaction.getAtomArray();
        MolAtom[] clonedAtoms = result.getAtomArray();
        // Pairs original and cloned atoms by their position in getAtomArray, so this relies on the
        // clone keeping the atom order.
        for (int j = 0; j < atoms.length; j++) {
            cloneAtomMap.put(atoms[j], clonedAtoms[j]);
        }

        List<MolAtom> atomsToKeep = new ArrayList<MolAtom>();
        List<AtomIdentifier> changedProductAtoms = collectChangedProductAtoms(atomMap, reactants, products);
        List<AtomIdentifier> changedReactantAtoms = collectChangedReactantAtoms(atomMap, reactants, products, changedProductAtoms);
        for (AtomIdentifier id : changedProductAtoms) {
            MolAtom atom = id.getAtom(products);
            if (!atomsToKeep.contains(atom)) {
                atomsToKeep.add(atom);
            }
        }
        for (AtomIdentifier id : changedReactantAtoms) {
            MolAtom atom = id.getAtom(reactants);
            if (!atomsToKeep.contains(atom)) {
                atomsToKeep.add(atom);
            }
        }

        // Unlike collectModifiedBonds, these helpers run on the reaction's own molecules without
        // aromatizing them.
        List<MolBond> bonds = collectAddedBonds(atomMap,
                reaction.getReactants(), reaction.getProducts());
        bonds.addAll(collectRemovedBonds(atomMap,
                reaction.getReactants(), reaction.getProducts()));
        Map<MolBond, MolBond> changedBonds = collectChangedBonds(atomMap,
                reaction.getReactants(), reaction.getProducts());
        bonds.addAll(changedBonds.keySet());
        bonds.addAll(changedBonds.values());
        // Both ends of each affected bond are kept, even when the atom itself was not reported as
        // changed.
        for (MolBond bond : bonds) {
            if (!atomsToKeep.contains(bond.getAtom1())) {
                atomsToKeep.add(bond.getAtom1());
            }
            if (!atomsToKeep.contains(bond.getAtom2())) {
                atomsToKeep.add(bond.getAtom2());
            }
        }

        // Iterates the original atoms and removes their clones, so the removals do not disturb the
        // arrays being walked.
        for (int i = 0; i < reaction.getReactantCount(); i++) {
            Molecule reactant = reaction.getReactants()[i];
            for (MolAtom atom : reactant.getAtomArray()) {
                if (!atomsToKeep.contains(atom)) {
                    result.getReactant(i).removeAtom(cloneAtomMap.get(atom));
                }
            }
        }
        for (int i = 0; i < reaction.getProductCount(); i++) {
            Molecule product = reaction.getProduct(i);
            for (MolAtom atom : product.getAtomArray()) {
                if (!atomsToKeep.contains(atom)) {
                    result.getProduct(i).removeAtom(cloneAtomMap.get(atom));
                }
            }
        }

        return result;
    }

    /**
     * Orders bonds by the difference of their types and returns 0 only when the types match.
     */
    public static final Comparator<MolBond> TYPE_BASED_BOND_COMPARATOR = new Comparator<MolBond>() {
        public int compare(MolBond bond1, MolBond bond2) {
            if (bond1.getType() != bond2.getType()) {
                return bond1.getType() - bond2.getType();
            }

            return 0;
        }
    };

    /**
     * Past the type check, any difference in flags, properties or double-bond stereo returns -1.
     * The result tells equal from different but does not give a consistent order.
     */
    public static final Comparator<MolBond> COMPLETE_BOND_COMPARATOR = new Comparator<MolBond>() {
        public int compare(MolBond bond1, MolBond bond2) {
            if (bond1.getType() != bond2.getType()) {
                return bond1.getType() - bond2.getType();
            }

            if (bond1.getFlags() != bond2.getFlags()) {
                return -1;
            }
            
            // Property counts are compared first, and then each of bond1's keys is checked against
            // bond2.
            if (bond1.propertyCount() != bond2.propertyCount()) {
                return -1;
            }
            
            for (String key : bond1.propertyKeySet()) {
                if (bond1.getProperty(key) == null) {
                    if (bond2.getProperty(key) != null) {
                        return -1;
                    }
                } else if (!bond1.getProperty(key).equals(bond2.getProperty(key))) {
                    return -1;
                }
            }
            
            // For double bonds, whether each bond can be cis-trans and its stereo value must match
            // in the bond's own parent molecule.
            if (bond1.getType() == MolBond.DOUBLE) { // double bond
                if (bond1.getParent().canBeCT(bond1) != bond2.getParent().canBeCT(bond2)) {
                    return -1;
                }
                if (bond1.getParent().getStereo2(bond1) != bond2.getParent().getStereo2(bond2)) {
                    return -1;
                }                
            }
            
            return 0;
        }
    };

    /**
     * Fills the caller's added list, removed list and changed map with the original reaction's
     * bonds. The comparisons themselves run on clones, so aromatizing leaves the reaction
     * untouched. The collections are appended to and never cleared.
     */
    public static void collectModifiedBonds(
            Map<MolAtom, AtomIdentifier> atomMap,
            RxnMolecule reaction,
            List<MolBond> added,
            List<MolBond> removed,
            Map<MolBond, MolBond> changed,
            boolean alreadyAromatized) {

        final Molecule[] originalReactants = reaction.getReactants();
        final Molecule[] originalProducts = reaction.getProducts();
        final Molecule[] reactants = new Molecule[originalReactants.length];
        final Molecule[] products = new Molecule[originalProducts.length];
        final Map<MolBond, MolBond> cloneBondMap = new HashMap<MolBond, MolBond>();
        final Map<MolAtom, MolAtom> cloneAtomMap = new HashMap<MolAtom, MolAtom>();
        final Map<MolAtom, AtomIdentifier> cloneMap = new HashMap<MolAtom, AtomIdentifier>();

        for (int i = 0; i < originalReactants.length; i++) {
            reactants[i] = originalReactants[i].clone();
            for (int j = 0; j < reactants[i].getBondCount(); j++) {
                // Maps clone bonds back to original bonds by index, so results found on the clones
                // can be reported as the caller's bonds.
                cloneBondMap.put(reactants[i].getBond(j), originalReactants[i].getBond(j));
            }
            for (int j = 0; j < reactants[i].getAtomCount(); j++) {
                cloneAtomMap.put(originalReactants[i].getAtom(j), reactants[i].getAtom(j));
            }
            // Unless the caller says the molecules are already aromatic, bond types are compared
            // in aromatic form rather than as drawn.
            if (!alreadyAromatized) {
                reactants[i].aromatize();
            }
        }
        for (int i = 0; i < originalProducts.length; i++) {
            products[i] = originalProducts[i].clone();
            for (int j = 0; j < products[i].getBondCount(); j++) {
                cloneBondMap.put(products[i].getBond(j), originalProducts[i].getBond(j));
            }
            for (int j = 0; j < products[i].getAtomCount(); j++) {
                cloneAtomMap.put(originalProducts[i].getAtom(j), products[i].getAtom(j));
            }
            if (!alreadyAromatized) {
                products[i].aromatize();
            }

        }
        // Only the keys need translating. The AtomIdentifier values locate atoms by position, so
        // they resolve to the matching clone atoms in the cloned arrays.
        for (MolAtom atom : atomMap.keySet()) {
            cloneMap.put(cloneAtomMap.get(atom), atomMap.get(atom));
        }

        // The three collectors are independent of each other; each one reads the same clones and
        // the same mapping.
        Map<MolBond, MolBond> bondMap = collectChangedBonds(cloneMap, reactants, products);
        List<MolBond> addedBonds = collectAddedBonds(cloneMap, reactants, products);
        List<MolBond> removedBonds  = collectRemovedBonds(cloneMap, reactants, products);
        for (MolBond bond : addedBonds) {
            added.add(cloneBondMap.get(bond));
        }
        for (MolBond bond : removedBonds) {
            removed.add(cloneBondMap.get(bond));
        }
        for (MolBond bond : bondMap.keySet()) {
            changed.put(cloneBondMap.get(bond), cloneBondMap.get(bondMap.get(bond)));
        }
    }

    public static void collectModifiedBonds(
            Map<MolAtom, AtomIdentifier> atomMap,
            RxnMolecule reaction,
            List<MolBond> added,
            List<MolBond> removed,
            Map<MolBond, MolBond> changed) {
        // Aromatizes the clones before comparing.
        collectModifiedBonds(atomMap, reaction, added, removed, changed, false);
    }

    public static String getMoleculeProperty(Molecule mol, String key) {
        // Reads the named molecule property as a string through MPropHandler.
        return MPropHandler.convertToString(mol.properties(), key);
    }

}
