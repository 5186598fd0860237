package com.valvirex.gid.platform.logging.log4j.rule;

/**
 * This class parses the given string to forge it to a Rule object.
 * 
 */
public class RuleParser {

	/**
	 * <code>NUM_SIDES</code> is set to '2'
	 */
	private static final int NUM_SIDES = 2;

	/**
	 * <code>SIDES_SEPARATOR</code> is 'equals'
	 */
	private static final String SIDES_SEPARATOR = "=";

	/**
	 * <code>NUM_COMPONENTS</code> is set to '2'
	 */
	private static final int NUM_COMPONENTS = 2;

	/**
	 * <code>COMPONENTS_SEPARATOR</code> is colon ':'
	 */
	private static final String COMPONENTS_SEPARATOR = ":";

	/**
	 * This is default constructor
	 */
	RuleParser() {
	}

	/**
	 * This method parses the rule line to a Rule object;
	 * 
	 * @param nextLine The line to be parsed.
	 * @return Rule The object.
	 */
	public Rule parse(String nextLine) {

		// Assume nothing is parsed
		String level1 = "";
		String level2 = "";
		String action = "";

		// split takes a regex, but "=" and ":" are plain characters in it. "A:b = c = d" gives
		// three sides and is left unparsed, so hasSyntaxCorrect rejects it.
		String[] sides = nextLine.split(SIDES_SEPARATOR);
		if (sides.length == NUM_SIDES) {
			// correct number of sides, so continue
			action = sides[1].trim();

			// Now, parse the first side
			String[] components = sides[0]
					.split(COMPONENTS_SEPARATOR);
			// "Foo:bar:baz = x" has three components, so level1 and level2 stay empty.
			if (components.length == NUM_COMPONENTS) {
				// correct number of components, so continue
				level1 = components[0].trim();
				level2 = components[1].trim();
			}
		}
		// A Rule is always returned; a failed parse shows up only as empty parts.
		return new Rule(nextLine, level1, level2, action);
	}

}
