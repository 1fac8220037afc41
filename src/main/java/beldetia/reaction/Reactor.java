package beldetia.reaction;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.ConfigUtils;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.SimpleSearcher;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Performs a transformation, a reaction, on a set of reactant molecules.
 * <p>
 * The reaction is set with {@link #setReaction(beldetia.struc.Molecule) setReaction()}
 * and the reactants with {@link #setReactants(beldetia.struc.Molecule[]) setReactants()}.
 * Each call of {@link #react() react()} returns the next result as a
 * {@link beldetia.struc.Molecule Molecule} array, or {@code null} when there are
 * no more results or the maximum number of product sets has been returned.
 * <p>
 * The form of the results depends on the settings, such as the result type,
 * the reverse flag, the ratio and the duplicate filtering method.
 */
@PublicAPI
public class Reactor implements Licensable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * License environment used by the license checks and handed to the reactant standardizer. The
     * constructor checks the license with this default before any setter can change it.
     */
    private String licenseEnvironment = "ReactorLicenseEnvironmentForProfessionalUse";

    /**
     * Result types. FUSED_REACTION_OUTPUT never reaches the options: setResultType stores it in
     * fakeResultType and gives the options PRODUCT_OUTPUT instead.
     */
    public static final int PRODUCT_OUTPUT = 0;
    public static final int REACTION_OUTPUT = 1;
    public static final int FUSED_REACTION_OUTPUT = 4;

    public static final int NO_DUPLICATE_FILTERING = 0;
    public static final int ORDER_SENSITIVE_DUPLICATE_FILTERING = 1;
    public static final int ORDER_INSENSITIVE_DUPLICATE_FILTERING = 2;

    public static final int MAPPING_STYLE_NONE = 0;
    public static final int MAPPING_STYLE_CHANGING = 1;
    public static final int MAPPING_STYLE_COMPLETE = 2;
    public static final int MAPPING_STYLE_MATCHING = 3;

    /**
     * Bit flags that may be combined, for example IGNORE_REACTIVITY | IGNORE_TOLERANCE gives 5.
     */
    public static final int IGNORE_REACTIVITY = 1;
    public static final int IGNORE_SELECTIVITY = 2;
    public static final int IGNORE_TOLERANCE = 4;

    public static final double DEF_TOLERANCE = 1e-4;

    public static final String MINOR_PRODUCT_TAG = "CXN_REACTOR_MINOR_PRODUCT";

    private static final String REACTANT_STANDARDIZER_TASK_GROUP_PREFIX = "reactant";

    private static Logger logger = Logger.getLogger(Reactor.class.getName());

    /**
     * Output:
     * product sets or fused reactions
     */
    private ReactionResultEnumerator rre = null;

    private Reaction reaction = null;

    private ReactionPerformer performer = null;

    /**
     * Reactant standardizer precedence: the explicit one wins. Otherwise the one read from the
     * reaction is used, unless ignoreReactionDefinedStandardizer is set.
     */
    private Standardizer explicitStandardizer = null;
    private Standardizer reactionDefinedStandardizer = null;
    private boolean ignoreReactionDefinedStandardizer = false;

    private int outputReactionMappingStyle = MAPPING_STYLE_NONE;

    /**
     * Holds only PRODUCT_OUTPUT or FUSED_REACTION_OUTPUT; the result type actually passed on lives
     * in options.
     */
    private int fakeResultType = PRODUCT_OUTPUT;

    /**
     * Inner variables:
     */
    private Molecule[] originalInputReactants = null;

    /**
     * Working copy of the reactants with coordinates dropped; originalInputReactants keeps the
     * caller's array as given. Standardization is applied to a fresh copy in react(), so this
     * array stays unstandardized.
     */
    private Molecule[] reactants = null;

    /**
     * True until react() has standardized the reactants and handed them to the enumerator chain;
     * every reset sets it again.
     */
    private boolean first = true;

    /**
     * Integer.MAX_VALUE stands for no limit. currentPieces counts react() calls since the last
     * reset, including a call that returns null.
     */
    private int pieces = Integer.MAX_VALUE;
    private int currentPieces = 0;

    /**
     * Settings passed on to the reaction performer and the result enumerators.
     */
    private ReactorOptions options = new ReactorOptions();

    /**
     * Constructs a Reactor and checks the license.
     */
    public Reactor() {
        checkLicense();
    }

    /**
     *
     * Returns a copy of the reactor. This cloned instance is independent from the original one
     *
     * @return a copy of this Reactor instance
     */
    Reactor newInstance() {
        // Goes through the public constructor, so the copy checks the license again.
        Reactor retval = new Reactor();

        // Standardizers are copied with their copy constructor, and the other stateful fields by
        // serialization, so those classes must stay serializable. Any serialization failure
        // surfaces as a RuntimeException.
        retval.explicitStandardizer = explicitStandardizer == null ? null : new Standardizer(explicitStandardizer);
        retval.reactionDefinedStandardizer = reactionDefinedStandardizer == null ? null : new Standardizer(reactionDefinedStandardizer);
        retval.originalInputReactants = cloneMoleculeArray(originalInputReactants);
        retval.reactants = cloneMoleculeArray(reactants);

        try {
            retval.rre = (ReactionResultEnumerator) SerializationUtils.clone(rre);
            retval.reaction = (Reaction) SerializationUtils.clone(reaction);
            retval.performer = (ReactionPerformer) SerializationUtils.clone(performer);
            retval.options = (ReactorOptions) SerializationUtils.clone(options);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        retval.licenseEnvironment = licenseEnvironment;
        retval.ignoreReactionDefinedStandardizer = ignoreReactionDefinedStandardizer;
        retval.outputReactionMappingStyle = outputReactionMappingStyle;
        retval.fakeResultType = fakeResultType;
        // The first flag and the set counters are copied as they stand, not reset.
        retval.first = first;
        retval.pieces = pieces;
        retval.currentPieces = currentPieces;

        return retval;
    }

    private Molecule[] cloneMoleculeArray(final Molecule[] molecules) {
        if (molecules == null) {
            return null;
        }
        final Molecule[] moleculeArray = new Molecule[molecules.length];
        for (int i = 0; i < moleculeArray.length; i++) {
            try {
                moleculeArray[i] = (Molecule) SerializationUtils.clone(molecules[i]);
            } catch (final ClassNotFoundException | IOException e) {
                e.printStackTrace();
            }
        }
        return moleculeArray;
    }

    /**
     * Sets license environment. Defualt is "ReactorLicenseEnvironmentForProfessionalUse".
     */
    public void setLicenseEnvironment(final String ev) {
        licenseEnvironment = ev;
    }

    /**
     * Returns the ReactionID of the reaction loaded into the Reactor.
     * @return the ReactionID
     *
     */
    public String getReactionID() {
        if (reaction != null) {
            return reaction.getID();
        } else {
            return null;
        }
    }

    /**
     * Sets the ignoring feature on the selectivity rule and or the
     * reactivity rule.
     *
     * @param ignore one or a combination of IGNORE_REACTIVITY,
     *      IGNORE_SELECTIVITY and IGNORE_TOLERANCE
     */
    public void setIgnoreRules(final int ignore) {
        options.setIgnoreRules(ignore);
    }

    /**
     * Iterates the reaction by one reactant.
     * @param is turns on or off the iteration by one reactant
     */
    public void setSingle(final boolean is) {
        options.setSingle(is);
    }

    public boolean isSingle() {
        return options.isSingle();
    }

    /**
     * Sets whether the reactants are returned as an unsuccessful reaction
     * when the reaction gives no result.
     * @param showUnsuccessfulReactions true enables returning unsuccessful reactions
     */
    public void setShowUnsuccessfulReactions(final boolean showUnsuccessfulReactions) {
        options.setShowUnsuccessfulReactions(showUnsuccessfulReactions);
    }

    boolean isShowUnsuccessfulReactions() {
        return options.isShowUnsuccessfulReactions();
    }

    /**
     * Sets the duplicate filtering methode. <p>
     * Possible values are:
     * <ul>
     * <li>NO_DUPLICATE_FILTERING</li>
     * <li>ORDER_SENSITIVE_DUPLICATE_FILTERING</li>
     * <li>ORDER_INSENSITIVE_DUPLICATE_FILTERING</li>
     * </ul>
     * @param duplicateFiltering methode for duplicate filtering
     */
    public void setDuplicateFiltering(final int duplicateFiltering) {
        options.setDuplicateFilteringMethod(duplicateFiltering);
    }

    /**
     * Sets the maximum number of product sets returned by subsequent calls of react().
     * A value of -1 means no limit.
     *
     * @param pieces pieces
     */
    public void setMaxNumberOfProductSets(int pieces) {
        // -1 means unlimited. Zero or any other negative value makes every react() call return
        // null until the limit is changed.
        if (pieces == -1) {
            pieces = Integer.MAX_VALUE;
        }
        this.pieces = pieces;
        // Changing the limit starts the count again but leaves the enumeration where it is.
        resetNumberOfReturnedProductSets();
    }

    private void resetNumberOfReturnedProductSets() {
        this.currentPieces = 0;
    }

    /**
     * Takes 1-based product indexes; for example {1, 3} is stored as {0, 2}. Null clears the
     * selection.
     */
    public void setProductIndexes(int[] inds) {
        if (inds != null) {
            inds = inds.clone(); // the caller's array stays 1-based
            for (int i = 0; i < inds.length; i++) { // 1-based indexes are converted to 0-based
                inds[i]--;
            }
            options.setProductIndexes(inds);
        } else {
            options.setProductIndexes(null);
        }
    }

    /**
     * Sets the result type of the react method. Returned results of the
     * react method are products or complete reactions. Available options:
     *
     * @param type result type, possible values:
     * <ul>
     * <li>PRODUCT_OUTPUT</li>
     * <li>REACTION_OUTPUT</li>
     * <li>FUSED_REACTION_OUTPUT</li>
     * </ul>
     */
    public void setResultType(final int type) {
        // FusedReactionEnumerator builds the fused output on top of plain product sets, so the
        // options see PRODUCT_OUTPUT. Every type change restarts the enumeration, because react()
        // assembles the enumerator chain from these settings.
        if (type == FUSED_REACTION_OUTPUT) {
            fakeResultType = FUSED_REACTION_OUTPUT;
            options.setResultType(PRODUCT_OUTPUT);
            restart();
        } else {
            fakeResultType = PRODUCT_OUTPUT;
            options.setResultType(type);
            restart();
        }
    }

    /**
     * Set the style of reaction mapping applied to the output reactions
     * delivered by the {@link #react() react} method. If this style setting is missing,
     * {@link #MAPPING_STYLE_NONE MAPPING_STYLE_NONE} is used by default.
     * <ul>
     * <li>{@link #MAPPING_STYLE_NONE MAPPING_STYLE_NONE}</li>
     * <li>{@link #MAPPING_STYLE_CHANGING MAPPING_STYLE_CHANGING}</li>
     * <li>{@link #MAPPING_STYLE_COMPLETE MAPPING_STYLE_COMPLETE}</li>
     * <li>{@link #MAPPING_STYLE_MATCHING MAPPING_STYLE_MATCHING}</li>
     * </ul>
     * @param style one of the reaction mapping styles.
     */
    public void setOutputReactionMappingStyle(final int style) {
        outputReactionMappingStyle = style;

        // Keeps the map-result option true exactly when a style other than MAPPING_STYLE_NONE is
        // set, so the results carry the map that output mapping needs.
        if (style == MAPPING_STYLE_NONE && options.isMapResult() || style != MAPPING_STYLE_NONE && !options.isMapResult()) {
            options.setMapResult(!options.isMapResult());
        }
    }

    /**
     * Sets whether the reaction center mark is appended to the rxn output.
     *
     * @param bval whether the reaction center is marked
     */
    public void setReactionCenterMarkEnabled(final boolean bval) {
        options.setReactionCenterMarkEnabled(bval);
    }

    /**
     * Set a {@link Standardizer} to perform standardization on reactants.
     * Standardizers specified here has higher precedence than those defined in
     * the reaction property block: if a {@code Standardizer} defined here, that
     * will be used. Otherwise, the one read from the reaction property block
     * will be used - unless it's being ignored.
     *
     * @param standardizer the standardizer to use
     */
    public void setStandardizer(final Standardizer standardizer) {
        explicitStandardizer = standardizer;
    }

    public Standardizer getStandardizer() {
        return explicitStandardizer;
    }

    private void setReactionDefinedStandardizer(final Standardizer standardizer) {
        reactionDefinedStandardizer = standardizer;
    }

    /**
     * Throws for null or non-reaction input; returns null when the reaction has no standardization
     * property.
     */
    private static Standardizer readReactionDefinedStandardizer(final Molecule rxmol) throws ReactionException {
        if (rxmol == null || !rxmol.isReaction()) {
            throw new ReactionException("reaction is not in rxn format");
        }
        final String standardizationString = ReactorUtil.getMoleculeProperty(rxmol, ReactorConstants.STANDARDIZATION_TAG);

        return standardizationString != null ? new Standardizer(standardizationString) : null;
    }

    /**
     * Sets whether the standardizer defined within the reaction previously
     * passed to the reactor with {@link #setReaction(Molecule)
     * setReaction(Molecule)} should be ignored.
     *
     * @param bval whether the reaction defined standardizer is ignored
     */
    public void setIgnoreReactionDefinedStandardizer(final boolean bval) {
        ignoreReactionDefinedStandardizer = bval;
    }

    /**
     * Standardizes the given molecule in place. Only this reactant's task group is active, and the
     * group name uses a 1-based index, so index 0 selects "reactant1".
     */
    private void standardizeReactant(final Molecule react, final int index) throws ReactionException {
        final Standardizer std = explicitStandardizer != null ? explicitStandardizer
                : (ignoreReactionDefinedStandardizer ? null : reactionDefinedStandardizer);

        if (std != null && react != null) {
           // The standardizer is given the reactor's license environment on every call.
           std.setLicenseEnvironment(licenseEnvironment);
           final String group = REACTANT_STANDARDIZER_TASK_GROUP_PREFIX + Integer.toString(index + 1);
           std.setActiveGroups(new String[] { group });
           std.standardize(react);
        }
    }

    /**
     * Sets the reverse flag.
     *
     * @param rev whether the reverse flag is used or not
     */
    public void setReverse(final boolean rev) {
        options.setReverse(rev);
    }

    /**
     * Returns whether the reverse flag is used or not.
     * @return whether the reverse flag is used or not
     */
    public boolean isReverse() {
        return options.isReverse();
    }

    /**
     * Set search options for reactant-search.
     * @param searchOpts the search options string
     */
    public void setSearchOptions(final String searchOpts) {
        options.setSearchOptionsString(searchOpts);
    }

    /**
     * Set the minor product generation switch.
     *
     * @param generateMinorProducts setting of the minor products
     */
    public void setGenerateMinorProducts(final boolean generateMinorProducts) {
        options.setGenerateMinorProducts(generateMinorProducts);
    }

    /**
     * Returns whether minor products are generated.
     *
     * @return whether minor products are generated
     */
    public boolean isGenerateMinorProducts() {
        return options.isGenerateMinorProducts();
    }

    /**
     * Set the name of the property holding the reaction's id.
     *
     * @param reactionIDProp
     */
    public void setReactionIDPropertyName(final String reactionIDProp) {
        options.setReactionIDProp(reactionIDProp);
    }

    /**
     * Returns name of the property holding the reaction's id.
     * @return name of the property holding the reaction's id
     */
    public String getReactionIDPropertyName() {
        return options.getReactionIDProp();
    }

    /**
     * Set the name of the property holding the reactant's id and the name of
     * the property holding the product's id.
     *
     * @param reactantIDProp
     * @param productIDProp
     */
    public void setComponentIDPropertyNames(final String reactantIDProp, final String productIDProp) {
        setComponentIDPropertyNames(new String[] { reactantIDProp }, new String[] { productIDProp });
    }

    /**
     * Set the name of the property holding the reactant's id and the name of
     * the property holding the product's id.
     *
     *  @param reactantIDProps
     *  @param productIDProps
     */
    public void setComponentIDPropertyNames(final String[] reactantIDProps, final String[] productIDProps) {
        options.setReactantIDProps(reactantIDProps);
        options.setProductIDProps(productIDProps);
    }

    /**
     * Determines whether all reactant properties should be copied to the
     * products.
     *
     * @param c
     */
    public void setCopyAllReactantProperties(final boolean c) {
        options.setCopyAllReactantProperties(c);
    }

    /**
     * Determine whether the reactant properties should be copied to the
     * products. [Reactant index, new property name, old property name]
     *
     * @param propToCopy
     */
    public void setCopyReactantProperties(final String[][] propToCopy) {
        options.setCopyReactantProperties(propToCopy, null);
    }

    /**
     * Determine whenever the product's copy pattern-based properties should be copied to the products.
     *
     * @param propToCopy the property map (the key is the property name, the value is the pattern to determine the copiable properties).
     */
    public void setCopyReactantProperties(final Map<String, String> propToCopy) {
        options.setPatternBasedProperties(propToCopy);
    }

    /**
     * Determine whether the reactant properties should be copied to the
     * products, with default values.
     *
     * @param propToCopy the properties to copy
     * @param defValues the default values of the copied properties
     */
    public void setCopyReactantProperties(final String[][] propToCopy, final String[][] defValues) {
        options.setCopyReactantProperties(propToCopy, defValues);
    }

    /**
     * Sets the ratio(/amount) of each specified reactant component.
     * @param ratio
     */
    public void setRatio(final int[] ratio) {
        this.options.setRatio(ratio);
        restart();
    }

    /**
     * Set the input reaction. The standardizer defined in the reaction
     * properties (if any) is read as well.
     *
     * @param rxmol the reaction molecule
     * @throws ReactionException if the molecule is not a reaction
     * @see Reaction
     */
    public void setReaction(final Molecule rxmol) throws ReactionException {
        setReaction(rxmol, null);
    }

    /**
     * Set the input reaction with the given reaction ID. The standardizer
     * defined in the reaction properties (if any) is read as well.
     *
     * @param rxmol the reaction molecule
     * @param rid the ID of the reaction
     * @throws ReactionException if the molecule is not a reaction
     * @see Reaction
     */
    public void setReaction(final Molecule rxmol, final String rid) throws ReactionException {
        setReactionDefinedStandardizer(readReactionDefinedStandardizer(rxmol));
        setReaction(rxmol, rid, null, null, (double[]) null);
    }

    /**
     * Constructs a {@link Reaction} object from the reactants and products and
     * sets it as the reaction which will be run.
     *
     * @param rxmol        A Molecules containing the reaction structure (maybe in
     *                     rxn format)
     * @param rid          the ID of the Reaction
     * @param reactivity   the reactivity rule
     * @param selectivity  the selectivity rule
     * @param tolerance_in optional tolerances
     */
    public void setReaction(final Molecule rxmol, final String rid, final String reactivity, final String selectivity, final String tolerance_in)
            throws ReactionException {
        setReaction(rxmol, rid, reactivity, selectivity, Reaction.getTolerances(tolerance_in));
    }

    public void setReaction(final Molecule rxmol, final String rid, final String reactivity, final String selectivity, final double[] tolerances)
            throws ReactionException {
        // Reading the standardizer first means a non-reaction input throws before the old
        // reaction, performer and enumeration are replaced.
        setReactionDefinedStandardizer(readReactionDefinedStandardizer(rxmol));

        reaction = new Reaction();
        reaction.setID(rid);
        reaction.setReactivityRule(reactivity);
        reaction.setSelectivityRule(selectivity, tolerances);
        reaction.setReaction(rxmol);

        // A new reaction discards the enumerator chain and the returned-set count. The reactants
        // already set are kept and are handed over again on the next react().
        performer = new ReactionPerformer(reaction, options);
        rre = null;
        first = true;
        resetNumberOfReturnedProductSets();
    }

    /**
     * Returns the reaction structure.
     *
     * @return the reaction structure, or null if no reaction is set
     */
    public RxnMolecule getReaction() {
        return reaction == null ? null : reaction.getReaction();
    }

    /**
     * Sets a reaction defined in user-friendly format.
     *
     * @param str the reaction string
     */
    public void setReactionString(final String str) throws ReactionException {
        setReactionString(str, null);
    }

    /**
     * The first item is the structure. Any further items are rules written as a code, a colon and
     * the rule text, where the code is r (reactivity), s (selectivity) or t (tolerances).
     */
    public void setReactionString(final String str, final String rid) throws ReactionException {
        final String[] items = ConfigTools.getItems(str);
        final String structure = items[0];

        Molecule mol = null;
        try {
            mol = ConfigUtils.getQueryMolecule(structure, "string", null);
        } catch (final IOException e) {
            throw new ReactionException(e);
        }

        String reactivity = null;
        String selectivity = null;
        String tolerances = null;

        // rule items have the form "<code>:<rule>"
        for (int i = 1; i < items.length; i++) {
            String item = items[i];

            // An item needs a one-character code, a colon and at least one character of rule, so
            // "r:" alone is rejected. A repeated code keeps the last value.
            if (item.length() < 3 || item.charAt(1) != ':') {
                throw new ReactionException("Invalid rule string: " + item);
            }

            final char code = item.charAt(0);
            item = item.substring(2);

            switch (code) {
                case 'r' -> reactivity = item; // Reactivity
                case 's' -> selectivity = item; // Selectivity
                case 't' -> tolerances = item; // Tolerances
                default -> throw new ReactionException("Invalid rule code: " + code);
            }
        }

        setReaction(mol, rid, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    /**
     * Returns the number of reactants in the reaction.
     *
     * @return number of reactants
     */
    public int getReactantCount() {
        // A reaction must be set. With the reverse flag the reaction's products act as reactants,
        // so setReverse has to come before setReactants, whose count check uses this value.
        return options.isReverse() ? reaction.getProductCount() : reaction.getReactantCount();
    }

    /**
     * Returns the number of products in the reaction.
     *
     * @return number of products
     */
    public int getProductCount() {
        return options.isReverse() ? reaction.getReactantCount() : reaction.getProductCount();
    }

    /**
     * Returns the i-th reactant of the reaction.
     *
     * @param i the index of the requested reactant (First index is 0!)
     * @return the i-th reactant
     */
    public Molecule getReactionReactant(final int i) {
        // Returns the requested reactant, takes reversing into account
        return options.isReverse() ? reaction.getProducts()[i] : reaction.getReactants()[i];
    }

    /**
     * Returns the i-th product of the reaction.
     *
     * @param i the index of the requested product (First index is 0!)
     * @return the i-th product
     */
    public Molecule getReactionProduct(final int i) {
        // Returns the requested product, takes reversing into account
        return options.isReverse() ? reaction.getReactants()[i] : reaction.getProducts()[i];
    }

    /**
     * Returns the set reactants.
     *
     * @return the set reactants
     */
    public Molecule[] getReactants() {
        return originalInputReactants;
    }

    /**
     * Restarts the enumeration of the results from the beginning.
     */
    public void restart() {
        // Drops the enumerator chain so react() rebuilds it from the current options. The next
        // react() standardizes and passes on the reactants again.
        if (performer != null) {
            performer.restart();
        }
        rre = null;
        first = true;
        resetNumberOfReturnedProductSets();
    }

    /**
     * Returns the reactant filters for each reactant.
     *
     * @return the reactant filters for each reactant
     */
    ReactantFilter[] getReactantFilters() {
        // Null when no reaction is set.
        final SimpleSearcher[] filters = performer != null ? performer.getReactantSearchers() : null;
        if (filters != null) {
            final ReactantFilter[] ret = new ReactantFilter[filters.length];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = new ReactantFilter();
                ret[i].setMolSearch(filters[i]);
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Set the reactants.
     *
     * @param mols
     * @throws ReactionException
     */
    public void setReactants(final Molecule[] mols) throws ReactionException {
        if (reaction == null) {
            throw new ReactionException("Reaction is not set.");
        }

        if (mols == null) {
            throw new ReactionException("Reactant array should not be null.");
        }

        // The expected count follows the reverse flag.
        if (mols.length != getReactantCount()) {
            throw new ReactionException("Number of reactants should be " + getReactantCount() + " instead of " + mols.length + ".");
        }

        if (Arrays.asList(mols).contains(null)) {
            throw new ReactionException("None of the reactants can be null.");
        }

        // The caller's array is kept by reference and returned by getReactants(); all processing
        // uses the clone.
        originalInputReactants = mols;
        reactants = ReactionUtil.cloneMoleculeArray(mols);
        if(logger.isLoggable(Level.CONFIG)){
            logger.config("Reactants: " + ReactionUtil.toFormat(reactants, new String[]{"smiles", "cxsmiles", "mrv"}));
        }
        for (final Molecule reactant : reactants) {
            if (reactant.getDim() != 0) {
                reactant.setDim(0); // reactants are processed without coordinates
            }
        }

        // New reactants restart from the first result set, but the enumerator chain is kept.
        first = true;
        resetNumberOfReturnedProductSets();
    }

    /**
     * Get the next product set.
     *
     * @return an array of the resulting reactants and compounds or a null
     *         value if the reaction is finished
     */
    public Molecule[] react() throws ReactionException {
        // The license is checked on every call, not only at construction.
        checkLicense();
        // The call is counted before the result is known, so a call that returns null also uses up
        // one allowed set.
        if (currentPieces < this.pieces) {
            this.currentPieces++;
            if (rre == null) {
                if (reaction == null) {
                    throw new ReactionException("Reaction is not set.");
                }
                // Chain order: the performer produces raw results, and the ratio handler wraps it
                // when a ratio is set. The fused-reaction wrapper goes outermost, so it works on
                // the ratio-handled product sets. Options go to the outermost enumerator.
                rre = performer;

                if (options.getRatio() != null) {
                    rre = new ReactantRatioHandlerEnumerator(rre);
                }

                if (fakeResultType == FUSED_REACTION_OUTPUT) {
                    rre = new FusedReactionEnumerator(rre);
                }

                rre.setOptions(options);
            }
            if (first) {
                first = false;

                // Standardization runs on a new clone each time enumeration starts. A standardizer
                // set later therefore takes effect only after restart(), setReaction() or
                // setReactants().
                final Molecule[] reactants = ReactionUtil.cloneMoleculeArray(this.reactants);
                for (int i = 0; i < reactants.length; i++) {
                    standardizeReactant(reactants[i], i);
                }
                rre.setReactants(reactants);
            }
         final Molecule[] rxns = rre.react();
            // If the first call after a reset yields nothing, reaction-type outputs may return the
            // unstandardized input reactants with no products. Later empty calls return null.
            if (rxns != null) {
                ReactionUtil.clearCachedInfo(rxns);

                // Mapping and center marking apply only to REACTION_OUTPUT and use the map of the
                // outermost enumerator.
                if (options.getResultType() == REACTION_OUTPUT && outputReactionMappingStyle != MAPPING_STYLE_NONE) {
                    mapOutputReactions(rxns);
                }

                if (options.getResultType() == REACTION_OUTPUT && options.isReactionCenterMarkEnabled()) {
                    markReactionCenter(rxns);
                }

                return rxns;

            } else if (options.isShowUnsuccessfulReactions() && currentPieces == 1 && (options.getResultType() == REACTION_OUTPUT || fakeResultType == FUSED_REACTION_OUTPUT)) {
                // only reaction outputs show the reactants of an unsuccessful reaction
                return ProductSet
                        .createProductSet(ReactionUtil.cloneMoleculeArray(this.reactants), (Molecule[]) null, NO_DUPLICATE_FILTERING)
                        .getResultAsMoleculeArray();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Re-maps each output reaction in place with the chosen style.
     */
    private void mapOutputReactions(final Molecule[] rxns) throws ReactionException {
        for (final Molecule mol : rxns) {
         final RxnMolecule rxn = RxnMolecule.getReaction(mol);
            ReactorUtil.mapReaction(rre.getReactionMap(), rxn.getReactants(), rxn.getProducts(), outputReactionMappingStyle);
        }
    }

    private void markReactionCenter(final Molecule[] rxns) {
        for (final Molecule mol : rxns) {
        final RxnMolecule rxn = RxnMolecule.getReaction(mol);
        ReactorUtil.markReactionCenter(rre.getReactionMap(), rxn);
        }
    }

    /**
     * Checks whether the "Reactor" feature is licensed in the current license environment.
     */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Reactor", licenseEnvironment);
    }

    /**
     * Throws LicenseException when not licensed; isLicensed() only reports.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Reactor", licenseEnvironment);
    }

    /**
     * Requires a reaction to be set, since setReaction creates the performer.
     */
    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        return performer.getReactionMap();
    }
}
