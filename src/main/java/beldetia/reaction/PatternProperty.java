package beldetia.reaction;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * If a property value can depend on the properties of the reactant molecules, PatternProperty can be used to generate different values according to the different reactant molecules. 
 * 
 * <p>Example:</p>
 * <pre>{@code
 * ReactorOptions options = new ReactorOptions();
 * PatternProperty patternProperty1 = new PatternProperty("Example1#{r1.source}Example2");
 * PatternProperty patternProperty2 = new PatternProperty("Example1#{r1.source}Example2#{r2.source}Example3.#{r2.custom1}");
 * options.setTargetProperties(new String[]{"source", "sourceList"}, 
 * 							   new Object[]{patternProperty1, patternProperty2});
 * }</pre>
 * <p>When reactant1 has "source" with value of "val1" then on the generated product the "source" will be "Example1val1Example2"</p>
 * <p>When reactant1 has "source" with value of "val1" and reactant2 has "source" with value "value2" and "custom1" with value "value3" then on the generated product the "sourceList" will be "Example1val1Example2value2Example3.value3"</p>
 */
public class PatternProperty implements Serializable {

	private static final long serialVersionUID = -3617253669859174882L;
	private static final String VARIABLE_PREFIX = "#{";
	private static final String VARIABLE_POSTFIX = "}";
	private static final String PROPERTY_SEPARATOR = ".";
	private static final String PARAMETER_SEPARATOR = "=";
	private static final String PATTERN_SEPARATOR = "..";

	private String representation;

	/**
	 * Constructor
	 */
	public PatternProperty() {
		// For BeanInfo
	}

	/**
	 * Constructor
	 * @param representation - parametrized string representation
	 */
	public PatternProperty(final String representation) {
		this.representation = representation;
	}

	/**
	 * PatternProperty is valid if it's not empty and reactant number with property is not null which looks like "#{[reactantProperty1].[property]}[rest]#{[reactantProperty2].[property]}. Other characters are not allowed in the fragments.
	 * @return wheter it's valid or not
	 */
	public boolean isValid() {
		if (representation == null || representation.isEmpty()) {
			return false;
		}
		final Pattern pattern = Pattern.compile(String.format("(.*)(\\Q%s\\E([\\p{Alnum}_-]*)\\Q%s\\E([\\p{Alnum}_-]*)\\Q%s\\E(.*))+", VARIABLE_PREFIX, PROPERTY_SEPARATOR, VARIABLE_POSTFIX));
		final Matcher matcher = pattern.matcher(representation);
		return matcher.matches();
	}

	String getValue(final Molecule reaction, final Molecule[] reactants) throws IllegalArgumentException{
		StringBuffer result = new StringBuffer();
		try {
			String[] splits = representation.split("\\Q#{\\E");//"{" is a special character
			String definition = null;
			String reactant = null;
			String propertyName = null;
			Molecule target = null;
			char[] reactantDef= null;
			int firstNumeric = -1;
			boolean isDigit = false;
			int i = 0;
			result.append(splits[i]);
			i++;
			for (; i < splits.length; i++) {
				definition = splits[i].substring(0, splits[i].indexOf(VARIABLE_POSTFIX));
				reactant = definition.substring(0, definition.indexOf(PROPERTY_SEPARATOR));
				reactantDef = reactant.toCharArray(); 
				firstNumeric = reactantDef.length - 1;
				isDigit = Character.isDigit(reactantDef[firstNumeric]);
				while (firstNumeric > 0 && isDigit) {
					firstNumeric--;
					isDigit = Character.isDigit(reactantDef[firstNumeric]);
				}
				if(firstNumeric + 1 == reactant.length()) {
					target = reaction;
				} else {
					target = reactants[Integer.parseInt(reactant.substring(firstNumeric + 1)) - 1];
				}
				propertyName = definition.substring(definition.indexOf(PROPERTY_SEPARATOR) + PROPERTY_SEPARATOR.length(), definition.length());
				result.append(ReactorUtil.getMoleculeProperty(target, propertyName));
				result.append(splits[i].substring(splits[i].indexOf(VARIABLE_POSTFIX) + VARIABLE_POSTFIX.length()));
			}
			return result.toString();
		} catch (final Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	/**
	 * Simple parser for map of properties.
	 * @param patternList - separated list of parameterized strings
	 * @param separator - string fragment that defines the sparators of parameterized strings in the pattern list. Can be overwritten with start key 'sep='.
	 * @return a map  what contains the key => value pairs of the properties
	 */
	public static Map<String, String> parsePatternsOfProperties(String patternList, String separator){
		// check the "separator option" (sep='...')
		if(patternList.startsWith("sep=")){
			int start = patternList.indexOf("'") + 1;
			int end = patternList.indexOf("'", start);
			separator = patternList.substring(start, end);
			patternList = patternList.substring(end + 1);
		}
		HashMap<String, String> parameters = new HashMap<String, String>();
		String[] patterns = patternList.split("\\Q"+separator+"\\E");
		int separatorIndex = -1;
		for(int i=0; i< patterns.length; i++){
			separatorIndex = patterns[i].indexOf(PARAMETER_SEPARATOR);
			parameters.put(patterns[i].substring(0, separatorIndex),
					       patterns[i].substring(separatorIndex + PARAMETER_SEPARATOR.length(), patterns[i].length()));
		}
		return parameters;
	}
	/**
	 * Simple parser for map of properties. Expects that .. is the separator of parameterized patterns.
	 * @param patternList - ".." separated list of parameterized strings
	 * @return a map  what contains the key => value pairs of the properties
	 */
	public static Map<String, String> parsePatternsOfProperties(String patternList){
		return parsePatternsOfProperties(patternList, PATTERN_SEPARATOR);
	}
}
