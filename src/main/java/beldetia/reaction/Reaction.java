package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.ReactionContext;
import org.nfunk.jep.ParseException;
import beldetia.sss.search.ReactionSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a chemical reaction. The structure of the reaction is
 * a so-called <i>reaction molecule</i>.
 */
public class Reaction implements Serializable {

    /**
     * Keep this value unchanged to stay compatible with reactions serialized earlier.
     */
    private static final long serialVersionUID = -3004308308384113541L;

    /**
     * Size of the arrays indexed by atom map numbers.
     */
    protected static final int MAXMAPS = 1024; 
    /**
     * Initial capacity of the changing bond arrays.
     */
    protected static final int LEN = 16;
    /**
     * Bit-pattern representing an atom whose charge has changed.
     */
    protected static final int PROP_CHARGE = 1;
    /**
     * Bit-pattern representing an atom whose radical has changed.
     */
    protected static final int PROP_RADICAL = 1 << 1;
    /**
     * Bit-pattern representing an atom that has a stereo group.
     */
    protected static final int PROP_STGRP = 1 << 2;
    /**
     * Bit-pattern representing an atom that has a hydrogen count query property.
     */
    protected static final int PROP_HCOUNT = 1 << 3;
    /**
     * Bit-pattern representing an atom whose mass number has changed.
     */
    protected static final int PROP_MASSNO = 1 << 5;
    /**
     * Bit-pattern representing an atom whose valence has changed.
     */
    protected static final int PROP_VALENCE = 1 << 6;
    /**
     * Constant to be used with <code>getChangingAtoms()</code> methods, that
     * indicates the side of the reaction, on which the atoms are needed.
     * @see #getChangingAtoms(boolean,int)
     */
    public static final int REACTANT_SIDE = 0x1;
    /**
     * Constant to be used with <code>getChangingAtoms()</code> methods, that
     * indicates the side of the reaction, on which the atoms are needed.
     * @see #getChangingAtoms(boolean,int)
     */
    public static final int PRODUCT_SIDE = 0x2;
    /**
     * Constant to be used with <code>getChangingAtoms()</code> methods, that
     * indicates the side of the reaction, on which the atoms are needed.
     * @see #getChangingAtoms(boolean,int)
     */
    public static final int ALL_SIDE = 0x0;

    /**
     * Constant for data on atom changes in reaction mappings.
     * @see #setRequiredData(int)
     */
    public static final int DATA_ATOMS = 0x01;
    /**
     * Constant for data on bond changes in reaction mappings.
     * @see #setRequiredData(int)
     */
    public static final int DATA_BONDS = 0x02;
    /**
     * Constant for stereo data in reaction mappings.
     * @see #setRequiredData(int)
     */
    public static final int DATA_PARITY = 0x04;
    /**
     * Constant for double bond stereo data in reaction mappings.
     * @see #setRequiredData(int)
     */
    public static final int DATA_DOUBLE_BOND_STEREO = 0x08;
    /**
     * Constant for all data in reaction mappings.
     * @see #setRequiredData(int)
     */
    public static final int DATA_ALL = 0x0f;
    
    /**
     * Properties matching these keys, ignoring case, are cleared from the cloned reaction
     * molecule.
     */
    private static final String[] UNUSED_RXN_MOL_PROPERTIES = new String[] 
        { "DESCRIPTION"
        , "EXAMPLE"
        , "EXPLAIN_REACTIVITY"
        , "EXPLAIN_EXCLUDE"
        , "EXPLAIN_SELECTIVITY"
        , "EXPLAIN_TOLERANCE"
        , "PREPARATION"
        , "SOLVENT"
        , "REFERENCES"
        };
    
    private static Logger logger = Logger.getLogger(Reaction.class.getName());

    /**
     * Read by setReaction and storeAtomProperties. A change takes effect at the next setReaction
     * call.
     */
    private int data = DATA_ALL;
    //id
    private String id = null;

    //The reaction represented by a bipartite graph.
    protected RxnMolecule rxn = null;

    //Reactant matching rule.
    private String reactantMatchingRule = null;
    //Reactivity rule.
    private String reactivityRule = null;
    //Rules and parameters for selective reactions.
    private String selectivityRule = null;

    /**
     * Compiled evaluators are cached per rule and reset by the matching setter.
     */
    private transient ChemJEP reactantMatchingRuleEvaluator = null;
    private transient ChemJEP reactivityRuleEvaluator = null;
    private transient ChemJEP selectivityRuleEvaluator = null;
    
    //Tolerances for selectivity simulation.
    protected double[] tolerances = null;
    
    //sides (1: reactant, 2: product) where the mapped atom has no parity
    private final int[] map2nopar = new int[MAXMAPS];
    //map equivalences set by ReactionUtil.makeUniqueMaps
    protected int[] map2map = new int[MAXMAPS];
    //start and end maps of the changing bonds
    protected int[] smaps = new int[LEN];
    /**
     * smaps, emaps, rbondtypes and pbondtypes are parallel and valid only below bcount.
     */
    protected int[] emaps = new int[LEN];
    //bond types
    protected int[] rbondtypes = new int[LEN];
    protected int[] pbondtypes = new int[LEN];
    
    //Number of changing bonds
    protected int bcount = 0;
    /**
     * The list of properties that changes on the reactant side
     * and the corresponding product side 
     */
    protected transient ArrayList<Integer> proptypes = new ArrayList<Integer>();
    /**
     * The list of atoms whose properties changes on the reactant side. 
     */
    protected transient ArrayList<MolAtom> ratomprops = null;
    /**
     * The list of atoms whose properties changes on the product side. 
     */
    protected transient ArrayList<MolAtom> patomprops = null;

    /** Map stereo. Index: map. */
    protected int[] map2stereo = new int[MAXMAPS];
    
    /** 
     * Mapping of atom map numbers to the reactant atom indexes:
     * {atom-map, atom-index}. Index: rindex.
     */
    private List<int[]>[] rmaps = new ArrayList[4];
    /** 
     * Mapping of atom map numbers to the product atom indexes:
     * {atom-map, atom-index}. Index: pindex.
     */
    private List<int[]>[] pmaps = new ArrayList[4];
    
    /**
     * These lists are filled lazily by collectReactantAndProductSideAtoms and reset by
     * setReaction.
     */
    private transient List<MolAtom> ratoms = null;
    private transient List<MolAtom> patoms = null;
    
    //atom index in reactants
    private final int[] map2raindex = new int[MAXMAPS];
    //atom index in products
    private final int[] map2paindex = new int[MAXMAPS];
    //reactant index
    protected int[] map2rindex = new int[MAXMAPS];
    //product index
    protected int[] map2pindex = new int[MAXMAPS];
    //the atom map corresponds to each molecule
    protected int[] rindex2map = new int[4];
    /**
     * Index: component. Value: one representative map of the component, or -1 if the component has
     * no mapped atom.
     */
    protected int[] pindex2map = new int[4];

    //stereo center configurations:
    //atom-map, ligand map, ligand map, ligand map, ligand map, sign, parity
    //or only the atom-map if the atom has parity on the other side only
    protected ArrayList<int[]> rparities = new ArrayList<int[]>(10);
    /**
     * Full entries have seven elements. One-element entries {map} mark atoms that have parity on
     * the other side only.
     */
    protected ArrayList<int[]> pparities = new ArrayList<int[]>(10);
    //
    //cistrans configuration for mapped double bonds
    //
    protected ArrayList<int[]> rcistrans = new ArrayList<int[]>(10);
    /**
     * Entries: {ligand1 map, map1, map2, ligand2 map, stereo}.
     */
    protected ArrayList<int[]> pcistrans = new ArrayList<int[]>(10);
    
    //Reactants or products
    private Molecule[] reactants = null;
    private Molecule[] products = null;

    /**
     * Creates a new, empty reaction.
     * @see #setReaction(Molecule)
     * @see #setReaction(Molecule,boolean)
     */
    public Reaction() {
    }

    /**
     * Creates a new, empty reaction with the given id.
     *
     * @param id    the id of the reaction
     *
     * @see #setID(String)
     */
    public Reaction(String id) {
        this.id = id;
    }
    
    /**
     * Set data required during calculations.
     *
     * @param data the required data
     */
    public void setRequiredData(int data) {
        this.data = data;
    }

    /**
     * Returns the indexes of the changing bonds and their atoms in the
     * reaction molecule: [reactant bond, reactant atom1, reactant atom2,
     * product bond, product atom1, product atom2]. If no bond or
     * corresponding atom is found then -1 is used.
     *
     * @param all    if <code>true</code> then <i>all</i> bonds are returned,
     *               otherwise only those bonds that have at least one atom
     *               present on both sides of the reaction
     *
     * @return  the indexes of the bonds and the corresponding reactant and
     *          product atoms
     */
    public int[][] getChangingBondData(boolean all) {
        int[][] result = getChangingBondData();
        if (all) {
            return result;
        }

        ArrayList<int[]> list = new ArrayList<int[]>(result.length);
        for (int i = 0; i < result.length; i++) {
            // Bonds are dropped in this mode only when neither end atom exists on both sides.
            // Keeping one atom on both sides is enough to keep the bond.
            if ((result[i][1] == -1 || result[i][4] == -1)
                    && (result[i][2] == -1 || result[i][5] == -1)) {
                continue;
            }
            list.add(result[i]);
        }
        // A new array is built only when something was dropped. Otherwise the full result is
        // returned as is.
        if (list.size() < result.length) {
            result = new int[list.size()][];
            list.toArray(result);
        }
        return result;
    }

    private int[][] getChangingBondData() {
        int[][] result = new int[bcount][6];
        for (int i = 0; i < bcount; i++) {
            int smap = smaps[i];
            int emap = emaps[i];
            // A map absent from a side gives a null atom there, and the bond and atom indexes
            // become -1.
            MolAtom ra1 = map2rindex[smap] != -1
                          ? getReactant(map2rindex[smap])
                            .getAtom(map2raindex[smap])
                          : null;
            MolAtom ra2 = map2rindex[emap] != -1
                          ? getReactant(map2rindex[emap])
                            .getAtom(map2raindex[emap])
                          : null;
            MolAtom pa1 = map2pindex[smap] != -1
                          ? getProduct(map2pindex[smap])
                            .getAtom(map2paindex[smap])
                          : null;
            MolAtom pa2 = map2pindex[emap] != -1
                          ? getProduct(map2pindex[emap])
                            .getAtom(map2paindex[emap])
                          : null;
            MolBond redge = (ra1 != null && ra2 != null)
                                ? ra1.getBondTo(ra2)
                                : null;
            MolBond pedge = (pa1 != null && pa2 != null)
                                ? pa1.getBondTo(pa2)
                                : null;
            // All indexes refer to atoms and bonds of rxn, not of the component molecules.
            result[i][0] = redge != null ? rxn.indexOf(redge) : -1;
            result[i][1] = ra1 != null ? rxn.indexOf(ra1) : -1;
            result[i][2] = ra2 != null ? rxn.indexOf(ra2) : -1;
            result[i][3] = pedge != null ? rxn.indexOf(pedge) : -1;
            result[i][4] = pa1 != null ? rxn.indexOf(pa1) : -1;
            result[i][5] = pa2 != null ? rxn.indexOf(pa2) : -1;
        }
        return result;
    }

    /**
     * Returns the indexes of the changing atoms in the reaction molecule.
     * All-, reactant- or product-side atoms can be selected with the
     * <code>ALL_SIDE</code>, <code>REACTANT_SIDE</code> and
     * <code>PRODUCT_SIDE</code> constants.
     * The indexes are sorted in increasing order.
     *
     * @param all    if <code>true</code> then <i>all</i> changing atoms are
     *               returned, otherwise atoms present on only one side are
     *               kept only if they have an unmapped ligand or a ligand
     *               present on both sides
     * @param side the side to get the changing atoms of
     *
     * @return the indexes of the changing atoms
     */
    public int[] getChangingAtoms(boolean all, int side) {        
        // Needs setReaction to have run first, because rxn is null before that.
        HashSet<MolAtom> set = new HashSet<MolAtom>(rxn.getAtomCount());
        getChangingAtoms(set, side);
        if (!all) {
            for (Iterator<MolAtom> it = set.iterator(); it.hasNext();) {
                MolAtom atom = it.next();
                int map = atom.getAtomMap();
                // Only atoms present on one side are filtered. Atoms on both sides are always
                // kept.
                if (!(map2rindex[map] == -1 && map2pindex[map] != -1
                        || map2rindex[map] != -1 && map2pindex[map] == -1)) {
                    continue;
                }
                boolean keep = false;
                for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                    MolAtom ligand = atom.getLigand(i);
                    int lmap = ligand.getAtomMap();
                    // An atom on one side is kept if some ligand is unmapped or is mapped on both
                    // sides.
                    if (lmap == 0 || map2rindex[lmap] != -1 
                            && map2pindex[lmap] != -1) {
                        keep = true;
                        break;
                    }
                }
                if (!keep) {
                    it.remove();
                }
            }
        }        
        // Duplicates are merged by the set, and the indexes come back sorted in increasing order.
        return getAtomIndexes(set);
    }

    private int[] getAtomIndexes(Set<MolAtom> set) {
        int k = 0;
        int[] indexes = new int[set.size()];
        for (Iterator<MolAtom> it = set.iterator(); it.hasNext();) {
            MolAtom atom = it.next();
            indexes[k++] = rxn.indexOf(atom);
        }
        Arrays.sort(indexes);
        return indexes;
    }

    /**
     * Returns all changing atoms from the specified side of the mapping
     * in the rxn molecule.
     */
    private void getChangingAtoms(Set<MolAtom> set, int side) {
        // Sides are compared with ==, so a combined value such as REACTANT_SIDE | PRODUCT_SIDE (3)
        // selects nothing and yields an empty set.
        if (side == ALL_SIDE || side == REACTANT_SIDE) {
            addAtoms(set, getReactantSideAtoms());
        }
        if (side == ALL_SIDE || side == PRODUCT_SIDE) {
            addAtoms(set, getProductSideAtoms());
        }
        // Both end atoms of every changed bond are included on each requested side where their map
        // exists.
        for (int i = 0; i < bcount; i++) {
            int smap = smaps[i];
            int emap = emaps[i];
            if ((side == ALL_SIDE || side == REACTANT_SIDE)
                    && map2rindex[smap] != -1) {
                set.add(getReactant(map2rindex[smap]).getAtom(map2raindex[smap]));
            }
            if ((side == ALL_SIDE || side == REACTANT_SIDE)
                    && map2rindex[emap] != -1) {
                set.add(getReactant(map2rindex[emap]).getAtom(map2raindex[emap]));
            }
            if ((side == ALL_SIDE || side == PRODUCT_SIDE)
                    && map2pindex[smap] != -1) {
                set.add(getProduct(map2pindex[smap]).getAtom(map2paindex[smap]));
            }
            if ((side == ALL_SIDE || side == PRODUCT_SIDE)
                    && map2pindex[emap] != -1) {
                set.add(getProduct(map2pindex[emap]).getAtom(map2paindex[emap]));
            }
        }
        // These calls build the property lists lazily on first use.
        if (side == ALL_SIDE || side == REACTANT_SIDE) {
            set.addAll(getReactantAtomProps());
        }
        if (side == ALL_SIDE || side == PRODUCT_SIDE) {
            set.addAll(getProductAtomProps());
        }
    }

    private List<MolAtom> getReactantSideAtoms() {
        collectReactantAndProductSideAtoms();
        return ratoms;
    }

    private List<MolAtom> getProductSideAtoms() {
        collectReactantAndProductSideAtoms();
        return patoms;
    }

    private void collectReactantAndProductSideAtoms() {
        // The cache is rebuilt only after setReaction resets it or after deserialization, because
        // the lists are transient.
        if (ratoms == null || patoms == null) {
            ratoms = new ArrayList<MolAtom>();
            patoms = new ArrayList<MolAtom>();
            for (int i = rxn.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = rxn.getAtom(i);
                int map = atom.getAtomMap();
                if (map <= 0) {
                    continue;
                }
                // A mapped atom goes to patoms if its map exists only in products, and to ratoms
                // if only in reactants. Hydrogens mapped on both sides go to both lists.
                if (map2rindex[map] == -1) {
                    patoms.add(atom);
                } else if (map2pindex[map] == -1) {
                    ratoms.add(atom);
                } else if (atom.getAtno() == 1) {
                    ratoms.add(atom);
                    patoms.add(atom);
                }
            }
        }
    }

    ArrayList<Integer> getPropertyTypes() {
        if (proptypes == null) {
            storeAtomProperties();
        }
        return proptypes;
    }

    ArrayList<MolAtom> getReactantAtomProps() {
        if (ratomprops == null) {
            storeAtomProperties();
        }
        return ratomprops;
    }

    ArrayList<MolAtom> getProductAtomProps() {
        if (patomprops == null) {
            storeAtomProperties();
        }
        return patomprops;
    }

    /**
     * Adds those atoms of <em>atoms</em> whose map is present on only one
     * side of the reaction.
     */
    private void addAtoms(Set<MolAtom> set, List<MolAtom> atoms) {
        // Only one-sided atoms are added. Hydrogens mapped on both sides, which are in both cached
        // lists, are skipped here.
        for (int i = atoms.size() - 1; i >= 0; i--) {
            MolAtom atom = atoms.get(i);
            int map = atom.getAtomMap();
            if (map2rindex[map] == -1 || map2pindex[map] == -1) {
                set.add(atom);
            }
        }
    }

    //combines the reactivity rule and the exclude rule into one expression
    static String getReactivity(String reactivity, String exclude) {
            if (exclude != null) {
                if (reactivity != null) {
                    // Both parts are parenthesised so their own operators keep their grouping. For
                    // example, "a" and "b" give "(a) && !(b)". With a null exclude, reactivity is
                    // returned as is, even if it is null.
                    reactivity = "("+reactivity+") && "
                                +"!("+exclude+")";
                } else {
                    reactivity = "!("+exclude+")";
                }
            }
            return reactivity;
        }

    //returns selectivity tolerances
    static double[] getTolerances(String tolerances)
        throws NumberFormatException {
        if (tolerances == null) {
            return null;
        }
        //tolerance values separated by ";"s
        StringTokenizer st = new StringTokenizer(" " + tolerances, ";");
        // The leading space makes a leading ";" yield an empty first field. StringTokenizer merges
        // consecutive ";"s and ignores a trailing one, so only the first field can be empty. For
        // example, ";0.5" gives {DEF_TOLERANCE, 0.5}, while "0.1;;0.3" gives {0.1, 0.3}.
        double[] t = new double[st.countTokens()];
        for (int i=0;i<t.length;i++) {
            String token = st.nextToken().trim();
            if (token.length() == 0) {
                t[i]=Reactor.DEF_TOLERANCE;
            } else {
                try {
                    t[i]=Double.parseDouble(token);
                } catch (NumberFormatException e) {
                    throw new NumberFormatException("Tolerance value"
                                                    +" is not a real number: "
                                                    +token);
                }
            }
        }
        return t;
    }
    
    /**
     * Sets the reactant matching rule. It also resets the compiled evaluator.
     * @param rule reactant matching rule
     */
    public void setReactantMatchingRule(String rule) {
        reactantMatchingRule = rule;
        reactantMatchingRuleEvaluator = null;
    }

    protected ChemJEP getReactantMatchingRuleEvaluator() 
                                                throws ReactionException {
        // The rule is compiled lazily and cached. Parse errors surface here as ReactionException,
        // not in the setter. A null or blank rule gives a null evaluator. The evaluator fields are
        // transient, so a deserialized reaction recompiles on first use.
        if (    reactantMatchingRuleEvaluator == null
            &&  reactantMatchingRule          != null
            &&  reactantMatchingRule.trim().length() > 0) {
            try {
                Evaluator evaluator = new Evaluator();
                reactantMatchingRuleEvaluator = 
                    evaluator.compile(reactantMatchingRule, ReactionContext.class);
            } catch (ParseException e) {
                throw new ReactionException("Error while setting reactant matching rule.", e);
            }
        }
        return reactantMatchingRuleEvaluator;
    }

    /**
     * Sets the reactivity rule. It also resets the compiled evaluator.
     * @param rule reactivity rule
     */
    public void setReactivityRule(String rule) {
        reactivityRule = rule;
        reactivityRuleEvaluator = null;
    }

    protected ChemJEP getReactivityRuleEvaluator() throws ReactionException {
        if (    reactivityRuleEvaluator == null
            &&  reactivityRule          != null
            &&  reactivityRule.trim().length() > 0) {
            try {
                Evaluator evaluator = new Evaluator();
                reactivityRuleEvaluator = evaluator.compile(reactivityRule, ReactionContext.class);
            } catch (ParseException e) {
                throw new ReactionException("Error while setting reactivity rule.", e);
            }
        }
        return reactivityRuleEvaluator;
    }

    /**
     * Sets the selectivity rule. It also resets the compiled evaluator.
     * @param rule selectivity rule
     * @param tolerances selectivity tolerances separated by ";"s
     */
    @Deprecated
    public void setSelectivityRule(String rule, String tolerances) {
        // A malformed tolerance throws NumberFormatException before any field is changed.
        setSelectivityRule(rule, getTolerances(tolerances));
    }

    public void setSelectivityRule(String rule, double[] tolerances) {
        selectivityRule = rule;
        this.tolerances = tolerances;
        selectivityRuleEvaluator = null;
    }

    protected ChemJEP getSelectivityRuleEvaluator() 
                                                throws ReactionException {
        if (    selectivityRuleEvaluator == null
            &&  selectivityRule          != null
            &&  selectivityRule.trim().length() > 0) {
            try {
                Evaluator evaluator = new Evaluator();
                selectivityRuleEvaluator = evaluator.compile(selectivityRule, ReactionContext.class);
            } catch (ParseException e) {
                throw new ReactionException("Error while setting selectivity rule.", e);
            }
        }
        return selectivityRuleEvaluator;
    }
    
    /**
     * Sets the ID of the reaction.
     *
     * @param id    the ID of the reaction
     */
    public void setID(String id) {
        this.id = id;
    }

    /**
     * Returns the ID of the reaction.
     *
     * @return the ID of the reaction
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the <i>i</i>th reactant.
     *
     * @param i index of the reactant molecule to return
     *
     * @return the i-th reactant molecule
     */
    public Molecule getReactant(int i) {
        return reactants[i];
    }

    /**
     * Returns the array of the reactant components of the reaction.
     * Do not modify the array.
     *
     * @return the array of reactant components
     */
    protected Molecule[] getReactants() {
        return reactants;
    }

    /**
     * Returns the count of reactants.
     *
     * @return the number of reactants
     */
    public int getReactantCount() {
        return reactants.length;
    }

    /**
     * Returns the <code>i</code>th product molecule.
     *
     * @param i index of the product molecule to return
     *
     * @return the i-th product molecule
     */
    protected Molecule getProduct(int i) {
        return products[i];
    }

    /**
     * Returns the array of the product components of the reaction.
     * Do not modify the array.
     *
     * @return the array of product components
     */
    protected Molecule[] getProducts() {
        return products;
    }

    /**
     * Returns the count of product molecules in the reaction.
     *
     * @return the number of product molecules
     */
    protected int getProductCount() {
        return products.length;
    }

    protected int getProductAtomCount() {
        return getProductSideAtoms().size();
    }

    protected MolAtom getProductAtom(int i) {
        // Clones are returned so callers cannot change the cached atoms.
        return getProductSideAtoms().get(i).clone();
    }

    protected int getReactantAtomCount() {
        return getReactantSideAtoms().size();
    }

    protected MolAtom getReactantAtom(int i) {
        return getReactantSideAtoms().get(i).clone();
    }

    /**
     * Returns a copy of the reaction molecule of the reaction.
     *
     * @return the reaction molecule
     */
    public RxnMolecule getReaction() {
        // A copy is returned, so changes by the caller do not affect this reaction.
        return rxn == null ? null : rxn.clone();
    }

    /**
     * Sets the molecular representation of the reaction.
     * The specified molecule is duplicated, and the reactant matching,
     * reactivity and selectivity rules are read from its properties
     * if they have not been set before.
     *
     * @param mol    reaction molecule
     *
     * @throws ReactionException if the molecule is not a reaction or
     *                           the reaction data could not be set
     *
     * @see #getReaction()
     */
    public void setReaction(Molecule mol)
                    throws ReactionException {
        setReaction(mol, false, false, true);
    }

    /**
     * Sets the molecular representation of the reaction.
     *
     * @param mol    reaction molecule
     * @param fuse   if <code>true</code> the reaction molecule is fused
     *
     * @throws ReactionException if the molecule is not a reaction or
     *                           the reaction data could not be set
     */
    @Deprecated
    public void setReaction(Molecule mol, boolean fuse) throws ReactionException {
        setReaction(mol, fuse, false, true);
    }

    /**
     * Sets the molecular representation of the reaction.
     *
     * @param mol    reaction molecule
     * @param fuse   if <code>true</code> the reaction molecule is fused
     * @param skipMappingCheck if <code>true</code> a reaction with all
     *                         components mapped is not remapped
     *
     * @throws ReactionException if the molecule is not a reaction or
     *                           the reaction data could not be set
     */
    @Deprecated
    public void setReaction(Molecule mol, boolean fuse, boolean skipMappingCheck) throws ReactionException {
        setReaction(mol, fuse, skipMappingCheck, true);
    }

    /**
     * Sets the molecular representation of the reaction.
     *
     * @param mol    reaction molecule
     * @param fuse   if <code>true</code> the reaction molecule is fused
     * @param skipMappingCheck if <code>true</code> a reaction with all
     *                         components mapped is not remapped
     * @param visualOrder if <code>true</code> the structures are rebuilt
     *                    for reactions with coordinates
     *
     * @throws ReactionException if the molecule is not a reaction or
     *                           the reaction data could not be set
     */
    public void setReaction(Molecule mol, boolean fuse, boolean skipMappingCheck, boolean visualOrder)
            throws ReactionException {
        setReaction(mol, fuse, skipMappingCheck, visualOrder, true);
    }

    /**
     * Sets the molecular representation of the reaction.
     * The input reaction molecule is duplicated, so the original molecule
     * is not modified. The reactant matching, reactivity and selectivity
     * rules are read from its properties if they have not been set before.
     *
     * @param mol    reaction molecule
     * @param fuse   if <code>true</code> the reaction molecule is fused
     * @param skipMappingCheck if <code>true</code> a reaction with all
     *                         components mapped is not remapped
     * @param visualOrder if <code>true</code> the structures are rebuilt
     *                    for reactions with coordinates
     * @param performAromatization if <code>true</code> the reactants are
     *                             aromatized
     *
     * @throws ReactionException if the molecule is not a reaction or
     *                           the reaction data could not be set
     *
     * @see #getReaction()
     */
    public void setReaction(Molecule mol, boolean fuse, boolean skipMappingCheck, boolean visualOrder,
            boolean performAromatization) throws ReactionException {

        //duplicate the input reaction, so the original molecule
        //is not modified
        mol = mol.clone();

        //sets the reactant matching, reactivity and selectivity rules
        setReactionRulesFromProperties(mol);

        //remove properties not needed after reading the rules
        clearUnusedProperties(mol);
        
        //set the reaction molecule
        rxn = RxnMolecule.getReaction(mol);
        // The input was cloned above, so reading and clearing its properties never touches the
        // caller's molecule. Rules are read before unused properties are removed.
        if (rxn == null) {
            throw new ReactionException(
                    "Not a reaction molecule: "
                    + ReactionUtil.toFormat(mol, new String[]{"smiles", "cxsmiles", "smarts", "cxsmarts", "mrv"})
            );
        }
        
        if (fuse) {
            rxn = ReactionUtil.fuseReactionMolecule(rxn);
        }
        
        //contract (this method has to be called after fusing)
        contract(rxn);
        
        //map the reaction unless it is already mapped
        boolean areAllReactionComponentsMapped = ReactionUtil.areAllReactionComponentsMapped(rxn);
        // Remapping happens unless every component is mapped and either skipMappingCheck is set or
        // all changing atoms are mapped. In that case AutoMapper replaces the maps with a complete
        // mapping.
        if (areAllReactionComponentsMapped && skipMappingCheck) {
            //do not set atom maps        
        } else if (areAllReactionComponentsMapped && ReactionUtil.areAllChangingAtomsMapped(rxn)) {
            //do not set atom maps
        } else { 
            AutoMapper mapper = new AutoMapper();
            mapper.setMappingStyle(Mapper.MappingStyle.COMPLETE);
            mapper.map(rxn);
        }
        
        //remove orphan maps from agents and make the maps unique
        ReactionUtil.clearOrphanAtomMapsFromAgents(rxn);
        // This fills map2map, which getBaseMap follows later.
        ReactionUtil.makeUniqueMaps(rxn, map2map);
        
        // Rebuilding comes before getStructures, so the component order reflects the rebuilt
        // structures.
        if (visualOrder && rxn.getDim() != 0) {
            rxn.rebuildStructures();
        }

        // Only reactants are aromatized, so product components keep their input bond types.
        reactants = ReactionUtil.getStructures(rxn, RxnMolecule.REACTANTS, 4);
        products = ReactionUtil.getStructures(rxn, RxnMolecule.PRODUCTS, 5);

        if (performAromatization) {            
            for (Molecule reactant : reactants) {
                reactant.aromatize();        
            }
        }

        // This runs after the components are extracted and aromatized.
        if (    (data & DATA_PARITY) != 0
             || (data & DATA_DOUBLE_BOND_STEREO) != 0)
        {
            rxn.setDim(0);
        }

        //reset the cached data

        //reactant side atoms
        ratoms = null;
        //product side atoms
        patoms = null;

        proptypes = null;
        
        ratomprops = null;
        patomprops = null;

        // -1 marks a map absent on that side. Map 0 always stays -1 on both sides, because
        // unmapped atoms are skipped below.
        Arrays.fill(map2raindex, -1);
        Arrays.fill(map2paindex, -1);

        Arrays.fill(map2rindex, -1);
        Arrays.fill(map2pindex, -1);
        
        // The per-component arrays only grow and never shrink. Slots beyond the current component
        // count may hold lists from an earlier reaction, but they are never read for the current
        // one.
        if (rindex2map.length < reactants.length) {
            rindex2map = new int[reactants.length];
            rmaps = new ArrayList[reactants.length];
        }

        if (pindex2map.length < products.length) {
            pindex2map = new int[products.length];
            pmaps = new ArrayList[products.length];
        }
        Arrays.fill(rindex2map, -1);
        Arrays.fill(pindex2map, -1);

        //set rmaps, pmaps
        for (int i = 0; i < reactants.length; i++) {
            // Lists are reused across setReaction calls and cleared so no entries from an earlier
            // reaction remain.
            if (rmaps[i] == null) {
                rmaps[i] = new ArrayList<int[]>();
            } else {
                rmaps[i].clear();
            }
        }
        for (int i = 0; i < products.length; i++) {
            if (pmaps[i] == null) {
                pmaps[i] = new ArrayList<int[]>();
            } else {
                pmaps[i].clear();
            }
        }
        for (int i = 0; i < reactants.length; i++) {
            for (int j = reactants[i].getAtomCount()-1; j >= 0; j--) {
                MolAtom atom = reactants[i].getAtom(j);
                int map = atom.getAtomMap();
                if (map != 0) {
                    // Map numbers must lie between 1 and MAXMAPS - 1, otherwise this throws
                    // ArrayIndexOutOfBoundsException. If a map occurs twice on one side, the
                    // lowest atom index wins because the loop runs downward.
                    map2raindex[map] = j;
                    map2rindex[map] = i;
                    // The first mapped atom always sets the map. Later atoms override it only if
                    // they are not implicitizable hydrogens. Atoms are visited from the highest
                    // index down, so the result is the map of the lowest-index non-hydrogen mapped
                    // atom, or of a hydrogen when only hydrogens are mapped.
                    if (rindex2map[i] == -1 || !atom.isImplicitizableH(16)) {
                        //use H map only if it is the only map
                         rindex2map[i] =  map;
                    }
                    // rmaps entries are {map, atom index}, listed in decreasing atom index order.
                    rmaps[i].add(new int[]{ map, j });
                }
            }
        }
        for (int i = 0; i < products.length; i++) {
            for (int j = products[i].getAtomCount()-1; j >= 0; j--) {
                MolAtom atom = products[i].getAtom(j);
                int map = atom.getAtomMap();
                if (map != 0) {
                    map2paindex[map] = j;
                    map2pindex[map] = i;
                    if (pindex2map[i] == -1 || !atom.isImplicitizableH(16)) {
                        //use H map only if it is the only map
                        pindex2map[i] =  map;
                    }
                    pmaps[i].add(new int[]{ map, j });
                }
            }
        }
        // fix index2map if it does not have product and there is another            
        // reactant map
        for (int i = 0; i < reactants.length; i++) {
            if ((rindex2map[i] >= 0) && (map2pindex[rindex2map[i]] == -1)) {
                // If the chosen representative map has no product counterpart, it is replaced by
                // another map of the same component that does occur in products, when one exists.
                // Otherwise the original map is kept.
                for (int j = rmaps[i].size() - 2; j >= 0; j--) {
                    int map = rmaps[i].get(j)[0];
                    if (map2pindex[map] != -1) {
                        rindex2map[i] = map;
                        break;
                    }
                }
            }
        }
        
        for (int i = 0; i < products.length; i++) {
            if ((pindex2map[i] >= 0) && (map2rindex[pindex2map[i]] == -1)) {
                for (int j = pmaps[i].size() - 2; j >= 0; j--) {
                    int map = pmaps[i].get(j)[0];
                    if (map2rindex[map] != -1) {
                        pindex2map[i] = map;
                        break;
                    }
                }
            }
        }
        
        //
        //set parities
        //
        if ((data & DATA_PARITY) != 0) {
            // Parities are stored before storeStereo runs, because storeStereo counts entries in
            // rparities and pparities.
            storeParities();
            storeStereo();
        }
        //
        //set cis-trans mark data
        //
        if ((data & DATA_DOUBLE_BOND_STEREO) != 0) {
            storeCisTrans();
        }
        //
        //store bond data
        //
        bcount = 0;
        // bcount is reset even when DATA_BONDS is off, so no bond data from an earlier reaction
        // survives.
        if ((data & DATA_BONDS) != 0) {
            for (int i = rxn.getBondCount()-1; i >= 0; i--) {
                MolBond bond = rxn.getBond(i);
                int smap = bond.getAtom1().getAtomMap();
                int emap = bond.getAtom2().getAtomMap();

                // Bond data exists only for bonds whose two atoms are both mapped.
                if (smap == 0 || emap == 0) {
                    //bonds of unmapped atoms are skipped
                    continue;
                }

                //sort the map numbers
                if (smap > emap) {
                    int map = smap;
                    smap = emap;
                    emap = map;
                }
                //test if data are already collected
                boolean bprocessed = false;
                // This linear duplicate check makes bond collection quadratic in the number of
                // changed bonds.
                for (int j = 0; j<bcount; j++) {
                    if (smaps[j] == smap && emaps[j] == emap) {
                        bprocessed = true;
                        break;
                    }
                }
                if (bprocessed) continue;

                //grow the arrays if full
                if (bcount == smaps.length) {
                    realloc();
                }

                // The slot is written before the unchanged test. If the bond is skipped, bcount is
                // not incremented and the slot is overwritten by the next bond. Skipped bonds are
                // also invisible to the duplicate check, so their second copy in rxn is evaluated
                // again with the same result.
                smaps[bcount] = smap;
                emaps[bcount] = emap;

                //get the potential bond-partner
                int rindex = map2rindex[smap];
                // The search uses the component of smap only. A bond whose atoms lie in different
                // product components is not found there, so pbond stays null and the bond is
                // recorded as broken.
                int pindex = map2pindex[smap];
                MolBond rbond = null;
                MolBond pbond = null;

                //in reactants
                if (rindex != -1) {
                    for (int j = reactants[rindex].getBondCount()-1; j >= 0; j--) {
                        MolBond rb = reactants[rindex].getBond(j);
                        int map1 = rb.getAtom1().getAtomMap();
                        int map2 = rb.getAtom2().getAtomMap();
                        if (   smap == map1 && emap == map2
                            || smap == map2 && emap == map1
                           ) {
                            rbond = rb;
                            break;
                        }
                    }
                }
                //in products
                if (pindex != -1) {
                    for (int j = products[pindex].getBondCount()-1; j >= 0; j--) {
                        MolBond pb = products[pindex].getBond(j);
                        int map1 = pb.getAtom1().getAtomMap();
                        int map2 = pb.getAtom2().getAtomMap();
                        if (   smap == map1 && emap == map2
                            || smap == map2 && emap == map1
                           ) {
                            pbond = pb;
                            break;
                        }
                    }
                }

                // Both bonds must exist for the bond to count as unchanged. A bond present on one
                // side only is always recorded.
                if (rbond != null && pbond != null) {
                    // The unchanged test compares raw types, while the stored types are
                    // generalized. A bond going from type 5 to SINGLE is therefore still recorded,
                    // with SINGLE on both sides. Bonds with a hydrogen on the reactant side are
                    // recorded even if unchanged.
                    if (rbond.getType() == pbond.getType()
                         //bonds of hydrogens are always kept
                         && rbond.getAtom1().getAtno() != 1
                         && rbond.getAtom2().getAtno() != 1
                       ) {
                        continue;
                    }
                }

                //changed bond
                rbondtypes[bcount] = rbond != null ? getBondType(rbond) : -1;
                // -1 means the bond is absent on that side: -1 in rbondtypes marks a formed bond
                // and -1 in pbondtypes a broken one.
                pbondtypes[bcount] = pbond != null ? getBondType(pbond) : -1;

                bcount++;
            }
        }
    }
    
    private void contract(Molecule mol) {
        mol.setGUIContracted(true);
    }
    
    /**
     * Sets the reactant matching rule, reactivity and selectivity rules
     * from the molecule properties if they are not set yet.
     */
    private void setReactionRulesFromProperties(Molecule rxmol) {
        // The guard avoids converting the molecule to text when CONFIG logging is off.
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config(
                    "Reaction: " 
                    + ReactionUtil.toFormat(rxmol, new String[]{"smarts", "cxsmarts", "mrv"})
            );
        }
        
        // Rules already set, by a setter or by an earlier setReaction, take precedence over
        // molecule properties.
        if (reactantMatchingRule == null)
        {
            String reactantMatching = ReactorUtil.getMoleculeProperty(rxmol, "REACTANT MATCHING");
            if (reactantMatching != null) {
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.config("Reactant matching rule: " + reactantMatching.replaceAll("\n", " "));
                }
                setReactantMatchingRule(reactantMatching);
            }
        }

        if (reactivityRule == null) {
            String reactivity = getReactivity(
                                    ReactorUtil.getMoleculeProperty(
                                            rxmol, "REACTIVITY"),
                                    ReactorUtil.getMoleculeProperty(
                                            rxmol, "EXCLUDE"));
            if (reactivity != null) {
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.config("Reactivity rule: " + reactivity.replaceAll("\n", " "));
                }
                setReactivityRule(reactivity);
            }
        }

        if (selectivityRule == null) {
            String selectivity = ReactorUtil.getMoleculeProperty(
                                        rxmol, "SELECTIVITY");
            String tolerances = ReactorUtil.getMoleculeProperty(rxmol, "TOLERANCE");
            // Tolerances are taken from the molecule only together with a selectivity rule.
            if (selectivity != null) {
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.config("Selectivity rule: " + selectivity.replaceAll("\n", " "));
                }
                setSelectivityRule(selectivity, tolerances);
            }
        }
    }
    
    private static void clearUnusedProperties(Molecule mol) {
        for (String propertyKey : UNUSED_RXN_MOL_PROPERTIES) {
            for (int i = 0; i < mol.getPropertyCount(); i++) {
                // Property keys are matched case-insensitively.
                if (mol.getPropertyKey(i).equalsIgnoreCase(propertyKey)) {
                    mol.setProperty(mol.getPropertyKey(i), null);
                }
            }
        }
    }

    //generalizes some bond types to single or double bonds
    private static int getBondType(MolBond bond) {
        int type = bond.getType();
        switch (type) {
        // Types 0, 5 and 6 are reported as SINGLE and 7 as DOUBLE. All other types pass through
        // unchanged.
        case 0:
        case 5:
        case 6:
            return MolBond.SINGLE;
        case 7:
            return MolBond.DOUBLE;
        }
        return type;
    }

    //sets proptypes, ratomprops, patomprops
    private void storeAtomProperties() {
        // The lists may be null after deserialization or after setReaction reset them. Once
        // created, they are non-null, so the lazy getters below do not call back here.
        if (proptypes == null) {
            //set the proptypes arraylist if needed
            proptypes = new ArrayList<Integer>(16);
        }
        if (ratomprops == null) {
            ratomprops = new ArrayList<MolAtom>(16);
        }
        if (patomprops == null) {
            patomprops = new ArrayList<MolAtom>(16);
        }

        // Without DATA_ATOMS the lists stay empty. The flag is read at the first property query,
        // not at setReaction.
        if ((data & DATA_ATOMS) == 0) {
            return;
        }

        //get the changed atom properties
        for (int i = rxn.getAtomCount()-1; i >= 0; i--) {
            MolAtom patom = rxn.getAtom(i);
            int map = patom.getAtomMap();
            int pindex = map2pindex[map];
            int rindex = map2rindex[map];
            // Each rxn atom whose map is on both sides is compared with the reactant atom of the
            // same map. Unmapped atoms fall out here because map 0 is -1 on both sides.
            if (rindex == -1 || pindex == -1) {
                //only atoms present on both sides are compared
                continue;
            }

            //get the atom in the reactant side that is mapped
            //with a potentially changed atom on the product side
            MolAtom ratom = null;
            for (int j = reactants[rindex].getAtomCount()-1; j >= 0; j--) {
                MolAtom atom0 = reactants[rindex].getAtom(j);
                if (atom0.getAtomMap() == map) {
                    ratom = atom0;
                    break;
                }
            }

            if (ratom == null || patom == null) {
                continue;
            }

            int proptype = getChangingAtomPropType(ratom, patom);                    
            if (proptype != 0) {
                //some atoms properties are changed
                getPropertyTypes().add(Integer.valueOf(proptype));
                // proptypes, ratomprops and patomprops are parallel: entry i in each describes the
                // same mapped pair.
                getReactantAtomProps().add(ratom);
                getProductAtomProps().add(patom);
            }
        }
    }
    
    private static int getChangingAtomPropType(MolAtom ratom, MolAtom patom) {
        int proptype = 0;
        if (ratom.getCharge() != patom.getCharge()) {
            proptype |= PROP_CHARGE;
        }
        if (ratom.getRadicalValue() != patom.getRadicalValue()) {
            proptype |= PROP_RADICAL;
        }
        // Stereo group and hydrogen-count flags mark presence on either side, not a change.
        // Charge, radical, mass number and valence flags mark a difference.
        if (ratom.getStereoGroupType() != 0
           || patom.getStereoGroupType() != 0) {
            proptype |= PROP_STGRP;
        }
        //hydrogen count query property
        if (ratom.getQPropAsInt("H") != -1
             || patom.getQPropAsInt("H") != -1) {
            proptype |= PROP_HCOUNT;
        }
        if (ratom.getMassno() != patom.getMassno()) {
            proptype |= PROP_MASSNO;
        }
        if (ratom.getValenceProp() != patom.getValenceProp()) {
            proptype |= PROP_VALENCE;
        }
        return proptype;
    }

    //sets the parity information of mapped atoms
    //having at most 4 ligands
    private void storeParities() {
        //init at the beginning of each store
        Arrays.fill(map2nopar, 0);

        storeParities(rparities, reactants, REACTANT_SIDE);
        storeParities(pparities, products, PRODUCT_SIDE);

        //record the atoms that have no parity on only one side
        for (int map = 1; map < MAXMAPS; map++) {
            if (map2nopar[map] == REACTANT_SIDE) {
                rparities.add(new int[]{ map });
            }
            if (map2nopar[map] == PRODUCT_SIDE) {
                pparities.add(new int[]{ map });
            }
        }
    }

    //helper for setting the parity information of mapped atoms
    //that have at most 4 ligands
    private void storeParities(ArrayList<int[]> parities,
                               Molecule[] mols,
                               int nopar)
    {
        parities.clear();

        int[] indices = new int[4];
        int[] maps = new int[4];
        for (int i = 0; i < mols.length; i++) {
            Molecule mol = mols[i];
            for (int j = mol.getAtomCount()-1; j >= 0; j--) {
                MolAtom atom = mol.getAtom(j);
                int map = atom.getAtomMap();
                if (map == 0) {
                    continue;
                }
                int lcount = atom.getBondCount();
                if (lcount > 4) {
                    //atoms with more than 4 ligands are skipped
                    continue;
                }
                int parity = mol.getLocalParity(j);
                if (parity != 1 && parity != 2)
                {
                    //no odd or even parity
                    map2nopar[map] |= nopar;
                    continue;
                }
                // Unused ligand slots keep MAX_VALUE as index and -1 as map. Atoms with fewer than
                // four heavy ligands still produce a seven-element entry.
                Arrays.fill(indices, Integer.MAX_VALUE);
                Arrays.fill(maps, -1);
                int k = 0;
                int unmapped = -1;
                for (int l = 0; l < lcount; l++) {
                    MolAtom ligand = atom.getLigand(l);
                    if (ligand.getAtno() == 1) {
                        continue;
                    }
                    maps[k] = ligand.getAtomMap();
                    if (maps[k] != 0) {//mapped ligand
                        indices[k++] = mol.indexOf(ligand);
                    } else {//unmapped ligands
                        if (unmapped == -1) {
                            unmapped = mol.indexOf(ligand);
                        } else {
                            // Map is reused as a flag here: zero drops the atom from the parity
                            // list. An atom with two or more unmapped heavy ligands gets no entry
                            // on this side.
                            map = 0;
                            break; //have more than one unmapped neighbour
                        }
                    }
                }//for(l)
                if (map != 0) {
                    // At most one unmapped heavy ligand is kept. It goes after the mapped ones
                    // with map 0. Since lcount is at most 4 and the unmapped ligand takes one of
                    // them, k is at most 3 here, so maps[k] stays in range.
                    if (unmapped != -1) {//override the zero value
                        maps[k] = 0;
                        indices[k] = unmapped;
                    }

                    //calculate the parity sign of the ligand atoms
                    int sign = MolAtom.paritySign(indices[0],
                                                  indices[1],
                                                  indices[2],
                                                  indices[3]);
                    parities.add
                            (
                                new int[]
                                {
                                    map,
                                    maps[0],
                                    maps[1],
                                    maps[2],
                                    maps[3],
                                    sign,
                                    parity
                                }
                            );
                }
            }//for(j)
        }//for(i)
    }

    private void storeStereo()
    throws ReactionException {
        //init at the beginning of each store

        Arrays.fill(map2stereo, 0);
        boolean searched = false;

        // Only maps present on both sides get a value. map2stereo stays 0 when nothing can be
        // determined.
        for (int map = 1; map < MAXMAPS; map++) {
            int rindex = map2rindex[map];
            int pindex = map2pindex[map];
            if (rindex != -1 && pindex != -1) {
                int ra = map2raindex[map];
                int pa = map2paindex[map];
                MolAtom ratom = reactants[rindex].getAtom(ra);
                MolAtom patom = products[pindex].getAtom(pa);
                int rstereo = ratom.getReactionStereo();
                int pstereo = patom.getReactionStereo();
                int stereo = 0;
                // An explicit reaction stereo mark wins, reactant side first. Parity is consulted
                // only when neither side has a mark.
                if (rstereo != 0) {//set in reactant side
                    stereo = rstereo;
                } else if (pstereo != 0) {//set in product side
                    stereo = pstereo;
                } else {//not set up to now
                    int rparity = reactants[rindex].getLocalParity(ra);
                    int pparity = products[pindex].getLocalParity(pa);
                    if ((rparity == 1
                            || rparity == 2)
                         && (pparity == 1
                            || pparity == 2))
                    {

                        //count the sides having a parity entry for the atom
                        int d = 0;
                        // Visits rparities, then pparities, then stops: the update step turns
                        // rparities into pparities and pparities into null.
                        for (ArrayList<int[]> parities = rparities; parities != null; parities = (parities == rparities ? pparities : null)) {
                            for (int i = parities.size()-1; i >= 0; i--) {
                                int[] parity = parities.get(i);
                                if (parity[0] == map) {
                                    d++;
                                    break;
                                }
                            }
                        }
                        // Fewer than two full entries means the atom has parity on both sides but
                        // was left out of at least one parity list, for example because it has two
                        // unmapped heavy ligands. Such an atom needs a reaction search.
                        if (d < 2) {
                            // Only one reaction search is allowed per call. A second stereo center
                            // that needs one fails the whole setReaction with a ReactionException,
                            // and map2stereo is left partly filled.
                            if (searched) {
                                throw new ReactionException(
                                        "The reaction stereo type could not be determined:"
                                                + " multiple stereo centers with unmapped ligands - "
                                                + "map more ligands around stereo centers."
                                );
                            }
                            // The search runs on the whole reaction molecule, using rxn atom
                            // indexes.
                            ReactionSearch rs = new ReactionSearch();
                            rs.setTargetMolStack(new MolStack(rxn, MolStack.LayerName.SEARCHER_ORIG_INPUT));
                            try {
                                stereo = rs.reactionStereoType(
                                                rxn.indexOf(ratom),
                                                rxn.indexOf(patom));
                                searched = true;
                            } catch (SearchException e) {
                                throw new ReactionException("The reaction stereo type could not be determined", e);
                            }
                        }
                    }
                }//else
                map2stereo[map] = stereo;
            }//if(rindex,pindex != -1)
        }//for(map)
    }

    private void storeCisTrans() {
        storeCisTrans(rcistrans, reactants);
        storeCisTrans(pcistrans, products);        
    }
    
    private void storeCisTrans(ArrayList<int[]> cistrans, Molecule[] mols) {
        cistrans.clear();

        for (int i = 0; i < mols.length; i++) {
            Molecule mol = mols[i];
            for (int j = mol.getBondCount()-1; j >= 0; j--) {
                MolBond bond = mol.getBond(j);
                // Only double bonds with both ends mapped, and with another mapped ligand at each
                // end, are recorded. Each entry is {ligand1 map, map1, map2, ligand2 map, stereo}.
                if (bond.getType() != MolBond.DOUBLE) {
                    continue;
                }
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                int map1 = atom1.getAtomMap();
                int map2 = atom2.getAtomMap();
                if (map1 == 0 || map2 == 0) {
                    continue;
                }
                MolAtom ligand1 = getMappedLigand(atom1, atom2);
                MolAtom ligand2 = getMappedLigand(atom2, atom1);
                if (ligand1 == null || ligand2 == null) {
                    continue;
                }
                cistrans.add
                    (
                        new int[]
                        {
                            ligand1.getAtomMap(),
                            map1,
                            map2,
                            ligand2.getAtomMap(),
                            mol.getStereo2(bond, ligand1, ligand2)
                        }
                    );
            }//for(j)
        }//for(i)

    }
    
    private static MolAtom getMappedLigand(MolAtom atom1, MolAtom atom2) {
        // Ligands are scanned from the highest index down, so the last mapped ligand other than
        // atom2 is returned. Null means atom1 has no other mapped neighbour.
        for (int i = atom1.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = atom1.getLigand(i);
            if (ligand != atom2 && ligand.getAtomMap() != 0) {
                return ligand;
            }
        }
        return null;
    }
    
    //returns the ligand index of the "amap" atom at the "sgmap" atom
    //if the latter is an attachment point atom, -1 otherwise
    int getSgroupAtomAttachmentPointIndex(int sgmap, int amap, boolean reverse) {

        //get the atom in question
        MolAtom sgatom = !reverse
                ? products[map2pindex[sgmap]].getAtom(map2paindex[sgmap])
                : reactants[map2rindex[sgmap]].getAtom(map2raindex[sgmap]);
        //get the atom that should be a ligand in question
        MolAtom atom = !reverse
                ? products[map2pindex[amap]].getAtom(map2paindex[amap])
                : reactants[map2rindex[amap]].getAtom(map2raindex[amap]);
        //check the type and the atom identity
        if (sgatom.getAtno() == 135) {
            // Both maps must be present on the chosen side: reverse selects reactants, otherwise
            // products. A -1 component index would throw. The returned position follows getLigand
            // order.
            for (int i = 0; i < sgatom.getBondCount(); i++) {
                if (sgatom.getLigand(i) == atom) {
                    return i;
                }
            }
        }
        return -1;
    }

    //converts a search hit on a reactant (or product if reverse)
    //to map number - target atom pairs
    HitData convert(int[] searchHit, int index, boolean reverse) {
        // tmap pairs each mapped atom of the component with its atom index. searchHit must have an
        // entry for every such index. Unmapped atoms are not converted.
        List<int[]> tmap = reverse ? pmaps[index] : rmaps[index];
        HitData hd = new HitData();
        for (int i = 0; i < tmap.size(); i++) {
            int[] item = tmap.get(i);
            hd.add(item[0], searchHit[item[1]]);
        }
        return hd;
    }

    //follows the map equivalence chain to its base map
    protected int getBaseMap(int map) {
        // Follows map2map upward while each entry is greater than its index, then returns the
        // entry where the chain stops. For example, with map2map[3] = 5 and map2map[5] = 2,
        // getBaseMap(3) returns 2. A map whose entry is not greater than itself returns its own
        // entry directly.
        while (map2map[map] > map) {
            map = map2map[map];
        }
        return map2map[map];
    }
    
    private void realloc() {
        // All four arrays double from the same length. For example, 16 slots become 32, and the
        // first 16 entries of each are kept.
        int len = smaps.length;
        int[] tmp = new int[2*len];
        System.arraycopy(smaps, 0, tmp, 0, len);
        smaps = tmp;
        tmp = new int[2*len];
        System.arraycopy(emaps, 0, tmp, 0, len);
        emaps = tmp;
        tmp = new int[2*len];
        System.arraycopy(rbondtypes, 0, tmp, 0, len);
        rbondtypes = tmp;
        tmp = new int[2*len];
        System.arraycopy(pbondtypes, 0, tmp, 0, len);
        pbondtypes = tmp;
    }

}
