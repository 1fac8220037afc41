/*
 * Holds the settings for a reaction run as a serializable bean. Each field has a plain getter and
 * setter, with defaults taken from Reactor constants in the constructor or from field
 * initializers. The reverse flag is shared state: it swaps which stored array the reactant and
 * product ID property getters return. Array and map setters keep the passed reference, so a caller
 * that later changes that object also changes these options.
 */
package beldetia.reaction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

public class ReactorOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	private int resultType;
	private int duplicateFilteringMethod;
	/**
	 * Starts at 0 and is stored unchecked; the accepted range is defined by the code that reads
	 * it.
	 */
	private int ignoreRules = 0;
	private int[] ratio = null;
	private int[] pinds = null;
	private boolean reverse = false;
	private boolean excludeOverlappingHits = false;
	private boolean mapResult = false;
	private boolean single = false;
	/**
	 * Unlike every other boolean flag here, this one defaults to true.
	 */
	private boolean rmduprefs = true;
	private boolean cached = false;
	private String searchOptionsString = null;
	private String reactionIDProp = null;
	private String[] reactantIDProps = null;
	private String[] productIDProps = null;
	private boolean copyAllReactantProperties = false;
	private String[][] sourceProperties = null;
	private String[][] targetProperties = null;
	/**
	 * Stays null until set; callers must handle a null map as well as an empty one.
	 */
	private Map<String, String> patternBasedProperties = null;
	private boolean showUnsuccessfulReactions = false;
	private boolean generateMinorProducts = false;
	private boolean markReactionCenter = false;

	/**
	 * Only resultType and duplicateFilteringMethod need constructor defaults, because they come
	 * from Reactor constants; every other field is set by its initializer.
	 */
	public ReactorOptions() {
		resultType = Reactor.PRODUCT_OUTPUT;
		duplicateFilteringMethod = Reactor.ORDER_SENSITIVE_DUPLICATE_FILTERING;
	}

	public int getResultType() {
		return this.resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public int getDuplicateFilteringMethod() {
		return this.duplicateFilteringMethod;
	}

	public void setDuplicateFilteringMethod(int duplicateFilteringMethod) {
		this.duplicateFilteringMethod = duplicateFilteringMethod;
	}

	public int getIgnoreRules() {
		return this.ignoreRules;
	}

	public void setIgnoreRules(int norules) {
		this.ignoreRules = norules;
	}

	public int[] getRatio() {
		return ratio;
	}

	public void setRatio(int[] ratio) {
		this.ratio = ratio;
	}

	public int[] getProductIndexes() {
		return pinds;
	}

	public void setProductIndexes(int[] pinds) {
		this.pinds = pinds;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public boolean isExcludeOverlappingHits() {
		return excludeOverlappingHits;
	}

	public void setExcludeOverlappingHits(boolean excludeOverlappingHits) {
		this.excludeOverlappingHits = excludeOverlappingHits;
	}

	public boolean isMapResult() {
		return mapResult;
	}

	public void setMapResult(boolean mapResult) {
		this.mapResult = mapResult;
	}

	public boolean isSingle() {
		return single;
	}

	public void setSingle(boolean single) {
		this.single = single;
	}

	public boolean isShowUnsuccessfulReactions() {
		return showUnsuccessfulReactions;
	}

	public void setShowUnsuccessfulReactions(boolean showUnsuccessfulReactions) {
		this.showUnsuccessfulReactions = showUnsuccessfulReactions;
	}

	public boolean isRemoveDuplicateProductReferences() {
		return this.rmduprefs;
	}

	public void setRemoveDuplicateProductReferences(boolean rmduprefs) {
		this.rmduprefs = rmduprefs;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public String getSearchOptionsString() {
		return searchOptionsString;
	}

	public void setSearchOptionsString(String searchOptionsString) {
		this.searchOptionsString = searchOptionsString;
	}

	public boolean isGenerateMinorProducts() {
		return generateMinorProducts;
	}

	public void setGenerateMinorProducts(boolean generateMinorProducts) {
		this.generateMinorProducts = generateMinorProducts;
	}

	public String getReactionIDProp() {
		return reactionIDProp;
	}

	public void setReactionIDProp(String reactionIDProp) {
		this.reactionIDProp = reactionIDProp;
	}

	/**
	 * Setters store the arrays unswapped and the getters apply reverse on read. For example, with
	 * reactantIDProps {"A"}, productIDProps {"B"} and reverse true, this returns {"B"}. Toggling
	 * reverse later changes the result without another set call.
	 */
	public String[] getReactantIDProps() {
		return reverse ? productIDProps : reactantIDProps;
	}

	public void setReactantIDProps(String[] reactantIDProps) {
		this.reactantIDProps = reactantIDProps;
	}

	/**
	 * Mirror of getReactantIDProps: with reverse true it returns the array stored through
	 * setReactantIDProps.
	 */
	public String[] getProductIDProps() {
		return reverse ? reactantIDProps : productIDProps;
	}

	public void setProductIDProps(String[] productIDProps) {
		this.productIDProps = productIDProps;
	}

	public boolean isCopyAllReactantProperties() {
		return copyAllReactantProperties;
	}

	public void setCopyAllReactantProperties(boolean copyAllReactantProperties) {
		this.copyAllReactantProperties = copyAllReactantProperties;
	}

	/**
	 * Returns the first array given to setCopyReactantProperties; it is meant to be read together
	 * with getTargetProperties.
	 */
	public String[][] getReactantPropertiesToCopy() {
		return sourceProperties;
	}

	public String[][] getTargetProperties() {
		return targetProperties;
	}

	public Map<String, String> getPatternBasedProperties() {
		return patternBasedProperties;
	}

	public void setPatternBasedProperties(Map<String, String> patternBasedProperties) {
		this.patternBasedProperties = patternBasedProperties;
	}

	/**
	 * Source and target arrays are replaced together, so the pair stays consistent; passing nulls
	 * clears both.
	 */
	public void setCopyReactantProperties(String[][] sourceProperties, String[][] targetProperties) {
		this.sourceProperties = sourceProperties;
		this.targetProperties = targetProperties;
	}

	@Override
	public String toString() {
		// Arrays go through Arrays.toString, so their contents are printed rather than identity
		// hashes; null arrays print as "null".
		return "ReactorOptions [cached=" + cached + ", duplicateFilteringMethod=" + duplicateFilteringMethod
				+ ", excludeOverlappingHits=" + excludeOverlappingHits + ", mapResult=" + mapResult + ", norules="
				+ ignoreRules + ", pinds=" + Arrays.toString(pinds) + ", productIDProps="
				+ Arrays.toString(productIDProps) + ", ratio=" + Arrays.toString(ratio) + ", reactantIDProps="
				+ Arrays.toString(reactantIDProps) + ", reactionIDProp=" + reactionIDProp + ", resultType=" + resultType
				+ ", reverse=" + reverse + ", rmduprefs=" + rmduprefs + ", searchOptionsString=" + searchOptionsString
				+ ", single=" + single + "]";
	}

	public void setReactionCenterMarkEnabled(boolean enabled) {
		markReactionCenter = enabled;
	}

	public boolean isReactionCenterMarkEnabled() {
		return markReactionCenter;
	}

}
