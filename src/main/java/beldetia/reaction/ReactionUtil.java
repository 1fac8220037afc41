package beldetia.reaction;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ReactionUtil {


    private static class MultiReact{

        private ReactionResultEnumerator rre = null;

        private MultiReact(ReactionResultEnumerator rre){
            this.rre = rre;
        }

        private ArrayList<Molecule[]> reactAll(Collection<Molecule[]> reactantSets,boolean filterDuplicates)
            throws ReactionException{
            return reactAllSingle(reactantSets,filterDuplicates);
        }

        private ArrayList<Molecule[]> reactAllSingle(Collection<Molecule[]> reactantSets,boolean filterDuplicates)
            throws ReactionException{
            //collects the product sets of every reactant set
            Collection<EqualableMoleculeArray> productList = initProductListFilter(filterDuplicates);
            Iterator<Molecule[]> reactantSetIterator = reactantSets.iterator();
            while(reactantSetIterator.hasNext()){
                // The same enumerator is reused. Setting new reactants restarts enumeration, and
                // react() returns null once that set is exhausted.
                rre.setReactants(reactantSetIterator.next());
                Molecule[] products = null;
                while((products=rre.react())!=null){
                    productList.add(new EqualableMoleculeArray(products));
                }
            }
            ArrayList<Molecule[]> returnMolsList = new ArrayList<Molecule[]>();
            Iterator<EqualableMoleculeArray> iterator = productList.iterator();
            while(iterator.hasNext()){
                returnMolsList.add((iterator.next()).getMoleculeArray());
            }
            return returnMolsList;
        }

        /**
         * LinkedHashSet keeps the first-seen order and drops product sets that
         * EqualableMoleculeArray considers equal. ArrayList keeps every product set.
         */
        private static Collection<EqualableMoleculeArray> initProductListFilter(boolean filterDuplicates){
            Collection<EqualableMoleculeArray> productListFilter = null;
            if(filterDuplicates){
                productListFilter = new LinkedHashSet<EqualableMoleculeArray>();
            }
            else{
                productListFilter = new ArrayList<EqualableMoleculeArray>();
            }
            return productListFilter;
        }

    }


    static ArrayList<Molecule[]> reactAll(ReactionResultEnumerator rre, Collection<Molecule[]> reactantSets)
                                                                                        throws ReactionException{
        // default: filter duplicates
        return reactAll(rre, reactantSets, true);
    }

    static ArrayList<Molecule[]> reactAll(ReactionResultEnumerator rre, Collection<Molecule[]> reactantSets, boolean filterDuplicates)
                                                                                        throws ReactionException{
        MultiReact mr = new MultiReact(rre);
        return mr.reactAll(reactantSets,filterDuplicates);
    }

    /**
     * Unlike the collection overload, duplicate product sets are not filtered here.
     */
    static ArrayList<Molecule[]> reactAll(ReactionResultEnumerator rre, Molecule[] reactants)
                                                                                        throws ReactionException{
        ArrayList<Molecule[]> productList = new ArrayList<Molecule[]>();
        rre.setReactants(reactants);
        Molecule[] products = null;
        while((products=rre.react())!=null){
            productList.add(products);
        }
        return productList;
    }

    /*
     * Creates a RxnMolecule with the given reactants, products and agents
     * and cleans the result.
     */
    static RxnMolecule createReactionMolecule(Molecule[] reactants,
                    Molecule[] products,Molecule[] agents){
        return createReactionMolecule(reactants, products, agents, true);
    }

    /*
     * Creates a RxnMolecule with the given reactants, products and agents.
     * If indicated, the result is cleaned.
     */
    static RxnMolecule createReactionMolecule(Molecule[] reactants,
                    Molecule[] products,Molecule[] agents,boolean clean){
        // Null arrays and null entries are skipped, so any side may end up empty.
        RxnMolecule rxn = new RxnMolecule();
        rxn.setDim(0);
        if(reactants!=null){
            for(int i=0;i<reactants.length;i++){
                Molecule mol=reactants[i];
                if(mol!=null){
                    rxn.addComponent(mol,RxnMolecule.REACTANTS);
                }
            }
        }
        if(products!=null){
            for(int i=0;i<products.length;i++){
                Molecule mol=products[i];
                if(mol!=null){
                    rxn.addComponent(products[i],RxnMolecule.PRODUCTS);
                }
            }
        }
        if(agents!=null){
            for(int i=0;i<agents.length;i++){
                Molecule mol=agents[i];
                if(mol!=null){
                    rxn.addComponent(agents[i],RxnMolecule.AGENTS);
                }
            }
        }
        if(clean){
            Cleaner.clean(rxn,2,null);
        }
        return rxn;
    }

    static Molecule[] getAgents(RxnMolecule rxn){
        Molecule[] agents = new Molecule[rxn.getAgentCount()];
        for(int i=0;i<agents.length;i++){
            // Clones are returned, so changes to them do not reach rxn.
            agents[i] = rxn.getAgent(i).clone();
        }
        return agents;
    }


    /*
        Fuses the reactants into a single Molecule and the products into a single Molecule:
        if reactants == {mol1,mol2,mol3,mol4}
        then  -> new reactants == {mol1+2+3+4} where + = Molecule.fuse()

        Returns the input itself if neither side has more than one component,
        otherwise the input is cloned to prevent side effects.
     */
    public static RxnMolecule fuseReactionMolecule(RxnMolecule rxn){
        if(rxn.getReactantCount() <= 1 && rxn.getProductCount() <= 1)
            return rxn;
        else{
            rxn = rxn.clone();
            RxnMolecule fusedrxn = (RxnMolecule)rxn.newInstance();
            Molecule reactant = fuseStructures(rxn,RxnMolecule.REACTANTS);
            Molecule product = fuseStructures(rxn,RxnMolecule.PRODUCTS);
            if(reactant!=null){
                fusedrxn.addComponent(reactant,RxnMolecule.REACTANTS);
            }
            if(product!=null){
                fusedrxn.addComponent(product,RxnMolecule.PRODUCTS);
            }
            int n = rxn.getAgentCount();
            for(int i=0;i<n;i++){
                fusedrxn.addComponent(rxn.getAgent(i),RxnMolecule.AGENTS);
            }
            return fusedrxn;
        }
    }

    /*
     * Fuses the specified components of the given reaction.
     * Fuses the structures in order of occurrence.
     * Returns null if there are no such components.
     */
    public static Molecule fuseStructures(RxnMolecule rxn, int type){
        Molecule m = null;
        int n = rxn.getComponentCount(type);
        // The count is taken with the unmodified type, while components are fetched with type
        // combined with 4.
        type |= 4;
        for(int i=0;i<n;i++){
            Molecule structure = rxn.getComponent(type, i);
            if(m==null){
                m = (Molecule)structure.newInstance();
            }
            m.fuse(structure);
        }
        return m;
    }

    /*
     * Fuses the specified molecules in order of occurrence.
     */
    static Molecule fuseStructures(Molecule[] mols){
        // mols must be non-empty and its first element non-null, because the result is created
        // from mols[0].
        Molecule m = (Molecule)mols[0].newInstance();
        for(int i=0;i<mols.length;i++){
            m.fuse(mols[i]);
        }
        return m;
    }

    /*
     * Returns the specified components from a reaction as Molecule[].
     * The count is taken for the given type, the components are
     * fetched with the given flags.
     */
    static Molecule[] getStructures(RxnMolecule rxn, int type, int flags){
        int size = rxn.getComponentCount(type);
        Molecule[] res = new Molecule[size];
        for(int i=0;i<size;i++){
            res[i] = rxn.getComponent(flags, i);
        }
        return res;
    }

    public static String toFormat(Molecule mol, String[] formats) {
        if (mol == null || formats == null) {
            return null;
        }
        try {
            // Only the first format is tried here. If the export throws, the call repeats with the
            // remaining formats, so the first format that exports without an exception wins. An
            // empty array yields null.
            return formats.length >= 1 ?
                    MolExporter.exportToFormat(mol, formats[0]) : null;
        } catch (Exception e) {
            if (formats.length >= 2) {
                String[] remainingFormats = new String[formats.length - 1];
                System.arraycopy(formats, 1, remainingFormats, 0, formats.length - 1);
                return toFormat(mol, remainingFormats);
            } else {
                return null;
            }
        }
    }


    public static String toFormat(Molecule[] mols, String[] formats) {

        //joins the exported molecules with spaces
        StringBuilder sb = new StringBuilder();
        for (Molecule mol : mols) {
            String text = toFormat(mol,formats);
            if (text != null) { // a molecule that none of the formats can hold is skipped
                sb.append(text);
                sb.append(" ");
            }
        }
        // trim removes the separator after the last text. It also strips whitespace at the start
        // of the first export and at the end of the last one. If no molecule can be exported, the
        // result is an empty string.
        return sb.toString().trim();
    }

    /*
     * Makes atom maps on the reactant side unique.
     * Each repeated reactant map is replaced with a new unused map, and
     * one product atom having the old map gets the new map as well.
     *
     * The specified map2map array is reset to -1 by this method.
     */
    static void makeUniqueMaps(RxnMolecule rxn,int[] map2map) throws ReactionException{
        //maps already existing on product side
        ArrayList<MolAtom> plist = new ArrayList<MolAtom>(rxn.getAtomCount());
        for(int i=rxn.getProductCount()-1;i>=0;i--){
            Molecule product = rxn.getProduct(i);
            for(int j=product.getAtomCount()-1;j>=0;j--){
                MolAtom atom = product.getAtom(j);
                if(atom.getAtomMap()!=0){
                    plist.add(atom);
                }
            }
        }
        //marks every map as unused, except the maps on the product side
        Arrays.fill(map2map,-1);
        // Product-only maps are marked as used so they are never handed out as new maps. map2map
        // must be longer than every map present and have at least Reaction.MAXMAPS entries.
        for(MolAtom atom : plist){
            map2map[atom.getAtomMap()] = 0;
        }
        for(int i=rxn.getReactantCount()-1;i>=0;i--){
            Molecule reactant = rxn.getReactant(i);
            for(int j=reactant.getAtomCount()-1;j>=0;j--){
                int map = reactant.getAtom(j).getAtomMap();
                if(map!=0){
                    map2map[map] = 0;
                }
            }
        }
        // Each reactant map is linked into a circular chain through map2map. The first atom
        // visited with a map sets map2map[map] = map. Every later atom with that map gets a new
        // map, which is appended to the chain. Example: map 3 on three reactant atoms, with 4 and
        // 5 free, gives the chain 3->4->5->3. The atoms end up with 3, 4 and 5, and the last atom
        // in the reactant side keeps 3 because atoms are visited from the end.
        for(int i=rxn.getReactantCount()-1;i>=0;i--){
            Molecule reactant = rxn.getReactant(i);
            for(int j=reactant.getAtomCount()-1;j>=0;j--){
                int map = reactant.getAtom(j).getAtomMap();
                if(map!=0){
                    if(map2map[map]!=0){
                        //searches for the end of the map chain
                        int pmap = map;
                        // Walks the chain until the entry that points back to the original map.
                        // The new map is appended there, so the chain stays closed.
                        while(map2map[pmap]!=map){
                            pmap = map2map[pmap];
                        }
                        //finds an unused map.
                        int m = map + 1;
                        while(m<Reaction.MAXMAPS){
                            if(map2map[m]==-1){
                                map2map[pmap] = m;
                                map2map[m] = map;
                                break;
                            }
                            m++;
                        }
                        // The loop reaches MAXMAPS only when no break happened, so this is the
                        // only case where no free map exists.
                        if(m==Reaction.MAXMAPS){
                            throw new ReactionException(
                                "There is not enough free maps.");
                        }
                        reactant.getAtom(j).setAtomMap(m);
                        //sets the new map on one product atom having the old map
                        for(int k=plist.size()-1;k>=0;k--){
                            MolAtom atom = plist.get(k);
                            if(atom.getAtomMap()==map){
                                atom.setAtomMap(m);
                                break;
                            }
                        }
                    }
                    else{
                        map2map[map] = map;
                    }
                }
            }
        }
    }

    /*
     * Checks if each reactant and product has at least one atom map.
     */
    public static boolean areAllReactionComponentsMapped(RxnMolecule rxn){
        //reactants
        Molecule[] reactants = getStructures(rxn,RxnMolecule.REACTANTS,4);
        // A component with no atoms counts as unmapped and makes the result false. With no
        // reactants and no products the result is true.
        for(int i=0;i<reactants.length;i++){
            if(isUnmapped(reactants[i])) return false;
        }
        //products
        Molecule[] products = getStructures(rxn,RxnMolecule.PRODUCTS,5);
        for(int i=0;i<products.length;i++){
            if(isUnmapped(products[i])) return false;
        }
        return true;
    }

    /*
     * Checks if a non-zero atom map is used at least twice on the product
     * side of the reaction.
     */
    static boolean hasIdenticalMapsOnProductSide(RxnMolecule rxn){
        //maps already existing on product side
        HashSet<Integer> mapset = new HashSet<Integer>();
        for(int i=rxn.getProductCount()-1;i>=0;i--){
            Molecule product = rxn.getProduct(i);
            for(int j=product.getAtomCount()-1;j>=0;j--){
                int map = product.getAtom(j).getAtomMap();
                // HashSet.add returns false for a map already seen, which stops at the first
                // repeat.
                if(map!=0 && !mapset.add(map)) return true;
            }
        }
        return false;
    }

    /*
     * Check if all reacting atoms are mapped.
     * After removing the bonds between mapped atoms on both sides, the
     * remaining parts of the reactant and product side must match.
     */
    public static boolean areAllChangingAtomsMapped(RxnMolecule rxn){
        // A reaction missing either side is never considered fully mapped.
        if((rxn.getReactantCount() == 0) || (rxn.getProductCount() == 0))
            return false;
        
        RxnMolecule rxnmol = fuseReactionMolecule(rxn);
        // fuseReactionMolecule returns the input itself when no fusing is needed. Cloning here
        // keeps removeChangingBonds from altering the caller's reaction. A fused result is already
        // a separate copy.
        Molecule reactant = (rxnmol==rxn) ? rxnmol.getReactant(0).clone() : rxnmol.getReactant(0);
        Molecule product = (rxnmol==rxn) ? rxnmol.getProduct(0).clone() : rxnmol.getProduct(0);
        // Short-circuit: the product side is not processed when the reactant side has a repeated
        // map.
        if(removeChangingBonds(reactant) && removeChangingBonds(product)){
            //nothing remained on either side
            if(reactant.getAtomCount() == 0 && product.getAtomCount() == 0)
                return true;
            else if(reactant.getAtomCount() != product.getAtomCount())
                return false;
            //uses sss to compare
            else{
                MolSearchOptions options = new MolSearchOptions(5);
                options.setUndefinedRAtom(0);
                SimpleSearcher perfectSearcher = SimpleSearcherFactory
                        .createAromatizedSearcher(AromatizationMethod.GENERAL, options);
                perfectSearcher.setQuery(reactant);
                perfectSearcher.setTarget(product);
                try{ //the atom order of the two sides may differ, so a search is used
                    // The query must be found in the product. Because the atom counts are equal, a
                    // hit covers every remaining atom.
                    return perfectSearcher.findNextHit() != null;
                }catch(SearchException se){
                    // A failed search is treated as a mismatch.
                    return false;
                }
            }
        }
        //a side has duplicate atom maps
        else
            return false;
    }

    /*
     * For every mapped atom and every unmapped hydrogen, removes its bonds
     * to mapped neighbours, and removes the atom if it has no bonds left.
     * Returns {@code false} if an atom map occurs more than once.
     */
    private static boolean removeChangingBonds(Molecule mol){
        HashSet<Integer> mapset = new HashSet<Integer>();
        // Atoms are visited from the last index down, so removing an atom does not shift the
        // indices still to be visited. The same reasoning applies to the bond loop below.
        for(int i=mol.getAtomCount()-1;i>=0;i--){
            MolAtom atom = mol.getAtom(i);
            int map = atom.getAtomMap();
            // Unmapped heavy atoms are left untouched. An unmapped hydrogen loses only its bonds
            // to mapped atoms. Example: in a C(map 1)-O(map 2) bond, the bond is removed and both
            // atoms are dropped if they have no other bonds.
            if(map!=0 || (map==0 && atom.getAtno()==1)){
                // Returns at the first repeated map. Atoms already processed stay modified, so the
                // molecule is left partially stripped.
                if(map!=0 && !mapset.add(map)){
                    return false;
                }
                for(int j=atom.getBondCount()-1;j>=0;j--){
                    MolBond bond = atom.getBond(j);
                    if(bond.getOtherAtom(atom).getAtomMap()!=0){
                        mol.removeBond(bond);
                    }
                }
                if(atom.getBondCount()==0)
                    mol.removeAtom(atom);
            }
        }
        return true;
    }

    /*
     * Checks if the absolute configuration in the specified molecule cannot be
     * reproduced without 3D information.
     */
    public static boolean isAbsoluteStereoRelevant(Molecule mol){
        for(int i=mol.getAtomCount()-1;i>=0;i--){
            int ch = mol.getChirality(i);
            if((ch == 8 || ch == 16) && mol.getAtom(i).getStereoGroupType()==0){
                return true;
            }
        }
        return false;
    }

    /*
     * Checks if a molecule has no atoms or every atom is unmapped.
     */
    public static boolean isUnmapped(Molecule mol){
        // A molecule without atoms is reported as unmapped.
        for(int i=mol.getAtomCount()-1;i>=0;i--){
            if(mol.getAtom(i).getAtomMap()!=0) return false;
        }
        return true;
    }

    static boolean isHProblematicAtno(int atno){
        //nitrogen or phosphorus
        return atno == 7 || atno == 15;
    }

    /**
     * Clones each molecule separately (unlike {@code Arrays.clone(Object[])}),
     * null entries stay null.
     */
    static Molecule[] cloneMoleculeArray(Molecule[] mols){
        Molecule[] clone = new Molecule[mols.length];
        for(int i=0;i<mols.length;i++){
            clone[i] = mols[i]==null ? null : mols[i].clone();
        }
        return clone;
    }

    /**
     * Entries must be non-null. The same array is returned after being changed in place.
     */
    static Molecule[] clearCachedInfo(Molecule[] mols){
        for(Molecule molecule : mols){
            molecule.clearCachedInfo(0);
        }
        return mols;
    }

    /**
     * Returns all properties (all==true) or only selected properties
     *  from a molecule set where selection[reactantIndex][propertyIndex] defines the reactant and property.
     *  Returns null if all==false and selection==null.
     *
     * @param propertyNames if null, selection is used as property names as well
     * @return properties
     *
     */

    static Properties getSelectedMoleculeProperties(Molecule[] mols,boolean all,
        String[][] selection,String[][] propertyNames)throws ReactionException{

        Properties properties = new Properties();

        if(all){
            String[] keys;
            for (int i = 0; i < mols.length; i++){
                keys = mols[i].properties().getKeys();
                for(String key:keys){
                    // A key present on two molecules is an error, not an overwrite.
                    if(properties.containsKey(key)){
                        throw new ReactionException("Property key collision, property key \""+key+"\" found more than once in reactants.");
                    }
                    else{
                        properties.put(key, ReactorUtil.getMoleculeProperty(mols[i],key));
                    }
                }
            }
        }else{
            if(selection == null){
                return null;
            }
            String key;
            for(int r=0;r<mols.length;r++){
                // Molecules beyond the end of selection contribute nothing. Each selection row
                // used must be non-null.
                if(r < selection.length){
                    for(int p=0;p < selection[r].length;p++){
                        // The value is always read under the selection name but stored under the
                        // matching propertyNames entry when one exists. Example: selection {{"a"}}
                        // with propertyNames {{"x"}} reads "a" from mols[0] and stores it as "x".
                        if((propertyNames!=null) && (propertyNames.length > r) && (propertyNames[r] != null)
                            && (propertyNames[r].length > p) && (propertyNames[r][p] != null))
                            key = propertyNames[r][p];
                        else
                            key = selection[r][p];
                        String value = ReactorUtil.getMoleculeProperty(mols[r],selection[r][p]);
                        // Absent values are skipped and never take part in the collision check.
                        if(value!=null){
                            if(properties.containsKey(key)){
                                throw new ReactionException("Property key collision, property key \""+key+"\" found more than once in reactants.");
                            }
                            else{
                                properties.put(key,value);
                            }
                        }
                    }
                }
            }
        }
        return properties;
    }

    static Properties getSelectedMoleculeProperties(Molecule[] mols,boolean all,
                                                    String[][] selection,String[][] propertyNames,
                                                    Molecule reaction,
                                                    Map<String,String> patternBasedProperties)throws ReactionException{
        Properties properties = getSelectedMoleculeProperties(mols,all,selection,propertyNames);

        if(patternBasedProperties==null){
            return properties;
        }
        else{
            // With all false and a null selection, the result then holds only the pattern-based
            // properties.
            if(properties==null){
                properties = new Properties();
            }
            Iterator iterator = patternBasedProperties.keySet().iterator();
            while(iterator.hasNext()){
                String key = (String)iterator.next();
                PatternProperty property = new PatternProperty(patternBasedProperties.get(key));
                // put replaces any selected property with the same key, without a collision check.
                properties.put(key, property.getValue(reaction,mols));
            }
            return properties;
        }
    }

    static void setProperties(Molecule mol, Properties properties){
        // A null properties object leaves the molecule unchanged.
        if(properties!=null){
            Iterator propertyKeyIterator = properties.keySet().iterator();
            while(propertyKeyIterator.hasNext()){
                String propertyKey = (String)propertyKeyIterator.next();
                mol.setProperty(propertyKey,properties.getProperty(propertyKey));
            }
        }
    }

    /**
     * Clears the atom maps of agent atoms whose map does not occur on any
     * product atom, i.e. atom maps remain only where they can be propagated
     * to another component.
     */
    static void clearOrphanAtomMapsFromAgents(RxnMolecule rxn){
        Molecule[] agents = rxn.getAgents();
        Molecule[] products = rxn.getProducts();
        // The orphan set is computed before any map is cleared, so clearing cannot change which
        // maps count as orphans.
        Set<Integer> orphanAgentMaps = collectOrphanAgentAtomMaps(agents, products);
        for(Molecule agent : agents){
            for(int i=0; i<agent.getAtomCount(); i++){
                if(orphanAgentMaps.contains(agent.getAtom(i).getAtomMap())){
                    agent.getAtom(i).setAtomMap(0);
                }
            }
        }
    }

    private static Set<Integer> collectOrphanAgentAtomMaps(Molecule[] agents, Molecule[] products){
        Set<Integer> maps = new HashSet<Integer>();
        for(Molecule agent : agents){
            for(int i=0; i<agent.getAtomCount(); i++){
                // Map 0 is collected as well. Setting 0 to 0 leaves unmapped atoms as they were.
                maps.add(agent.getAtom(i).getAtomMap());
            }
        }
        for(Molecule product : products){
            for(int i=0; i<product.getAtomCount(); i++){
                maps.remove(product.getAtom(i).getAtomMap());
            }
        }
        return maps;
    }
}
