// Stands in for the maker's toolkit class beldetia.sss.search.MolSearchOptions, written from its callers.
package beldetia.sss.search;

import java.io.Serializable;
import java.util.Locale;

/**
 * Options of a structure search. Search types: 2 substructure, 5 whole structure ("perfect":
 * same atoms, bonds, charges, isotopes, radicals and hydrogen counts, nothing left over).
 * <p>
 * {@link #toString()} writes the options as space separated <code>name:value</code> items,
 * for example <code>type:substructure orderSensitive:true</code>, and
 * {@link #setOptions(String)} reads such a string (items may also be separated by commas;
 * booleans may be given as y/n). The stereo, Markush and R-atom options are kept for the callers;
 * this search does not use them.
 */
public class MolSearchOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int SUBSTRUCTURE = 2;
    private static final int PERFECT = 5;

    private int searchType;
    private boolean orderSensitive;
    private boolean keepQueryOrder;
    private int stereoSearchType;
    private int doubleBondStereoMatchingMode;
    private boolean markushEnabled;
    private int undefinedRAtom;
    private boolean bridgingRAllowed;
    private boolean exactBondMatching;
    private boolean reactionUnpairedMapMatching;

    /**
     * @param searchType 2 substructure, 5 whole structure
     * @throws IllegalArgumentException for another search type
     */
    public MolSearchOptions(int searchType) {
        // Only these two search types are accepted here; the toolkit's options class also takes
        // its other search types.
        if (searchType != SUBSTRUCTURE && searchType != PERFECT) {
            throw new IllegalArgumentException("Unsupported search type: " + searchType);
        }
        this.searchType = searchType;
    }

    boolean isPerfectSearch() {
        return searchType == PERFECT;
    }

    boolean isOrderSensitiveSearch() {
        return orderSensitive;
    }

    public void setKeepQueryOrder(boolean b) {
        keepQueryOrder = b;
    }

    public void setStereoSearchType(int t) {
        stereoSearchType = t;
    }

    /**
     * An order sensitive search returns every embedding of the query; otherwise one hit is
     * returned for each set of target atoms.
     */
    public void setOrderSensitiveSearch(boolean b) {
        orderSensitive = b;
    }

    public void setDoubleBondStereoMatchingMode(int m) {
        doubleBondStereoMatchingMode = m;
    }

    public void setMarkushEnabled(boolean b) {
        markushEnabled = b;
    }

    public void setUndefinedRAtom(int v) {
        undefinedRAtom = v;
    }

    public void setBridgingRAllowed(boolean b) {
        bridgingRAllowed = b;
    }

    public boolean isExactBondMatching() {
        return exactBondMatching;
    }

    public boolean isReactionUnpairedMapMatching() {
        return reactionUnpairedMapMatching;
    }

    /**
     * Sets the options named in the string (the form {@link #toString()} writes);
     * <code>null</code> changes nothing.
     *
     * @throws IllegalArgumentException for an unknown option or value
     */
    public void setOptions(String s) {
        if (s == null) {
            return;
        }
        for (String item : s.trim().split("[\\s,]+")) {
            if (item.isEmpty()) {
                continue;
            }
            int colon = item.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("Search option without value: " + item);
            }
            String value = item.substring(colon + 1);
            switch (item.substring(0, colon).toLowerCase(Locale.ROOT)) {
                case "type":
                    searchType = parseType(value);
                    break;
                case "ordersensitive":
                    orderSensitive = parseBoolean(value);
                    break;
                case "keepqueryorder":
                    keepQueryOrder = parseBoolean(value);
                    break;
                case "stereosearchtype":
                    stereoSearchType = parseInt(value);
                    break;
                case "doublebondstereomatchingmode":
                    doubleBondStereoMatchingMode = parseInt(value);
                    break;
                case "markushenabled":
                    markushEnabled = parseBoolean(value);
                    break;
                case "undefinedratom":
                    undefinedRAtom = parseInt(value);
                    break;
                case "bridgingrallowed":
                    bridgingRAllowed = parseBoolean(value);
                    break;
                case "exactbondmatching":
                    exactBondMatching = parseBoolean(value);
                    break;
                case "reactionunpairedmapmatching":
                    reactionUnpairedMapMatching = parseBoolean(value);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown search option: " + item);
            }
        }
    }

    private static int parseType(String value) {
        switch (value.toLowerCase(Locale.ROOT)) {
            case "substructure":
                return SUBSTRUCTURE;
            case "perfect":
                return PERFECT;
            default:
                throw new IllegalArgumentException("Unknown search type: " + value);
        }
    }

    private static boolean parseBoolean(String value) {
        switch (value.toLowerCase(Locale.ROOT)) {
            case "true":
            case "y":
                return true;
            case "false":
            case "n":
                return false;
            default:
                throw new IllegalArgumentException("Not a boolean search option value: " + value);
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not an integer search option value: " + value, e);
        }
    }

    @Override
    public String toString() {
        return "type:" + (searchType == PERFECT ? "perfect" : "substructure")
                + " orderSensitive:" + orderSensitive
                + " keepQueryOrder:" + keepQueryOrder
                + " stereoSearchType:" + stereoSearchType
                + " doubleBondStereoMatchingMode:" + doubleBondStereoMatchingMode
                + " markushEnabled:" + markushEnabled
                + " undefinedRAtom:" + undefinedRAtom
                + " bridgingRAllowed:" + bridgingRAllowed
                + " exactBondMatching:" + exactBondMatching
                + " reactionUnpairedMapMatching:" + reactionUnpairedMapMatching;
    }
}
