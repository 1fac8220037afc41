/*
 * Holds shared string constants: one property name for a synthesis code and six tags labelling
 * categories of rules and settings such as reactivity, exclusion, selectivity, tolerance and
 * standardization.
 */
package beldetia.reaction;

public class ReactorConstants {

    public static final String PROPERTY_SYNTHESISCODE = "Synthesis Code";
    public static final String REACTANT_MATCHING_RULE_TAG = "REACTANT MATCHING";
    public static final String REACTIVITY_RULE_TAG = "REACTIVITY";
    public static final String EXCLUDE_RULE_TAG = "EXCLUDE";
    public static final String SELECTIVITY_RULE_TAG = "SELECTIVITY";
    public static final String TOLERANCE_TAG = "TOLERANCE";
    public static final String STANDARDIZATION_TAG = "STANDARDIZATION";

}
