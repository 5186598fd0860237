package com.valvirex.gid.platform.logging.log4j.rule;

/**
 * The class just has a String, of the format : "level1key :
 * level2key = ruleValue", where level2key is a line number or a method name.
 * For example :
 * 'com.saic.gid.platform.log.LogManagerTest:test_raisePlatformException = 
 * suppress_stacktrace'
 * 
 * 
 */
public class Rule {

	/**
	 * <code>ruleLine</code> is the String with the rule.
	 */
	private String ruleLine = null;

	/**
	 * <code>Rule.level1</code> is the first part of key to the rule. In above
	 * example, it should be 'com.saic.gid.platform.log.LogManagerTest'
	 */
	private String level1 = null;

	/**
	 * <code>Rule.level2</code> is the second part of key to the rule. In above
	 * example, it should be 'test_raisePlatformException'
	 */
	private String level2 = null;

	/**
	 * <code>Rule.action</code> is the action to be taken. In above example, it
	 * should be 'suppress_stacktrace'
	 */
	private String action = null;
	
	/**
	 * Constructor for Rule.
	 */
	public Rule() {
		// The default rule has empty parts, so it never passes hasSyntaxCorrect.
		this("", "", "", "");
	}
	
	/**
	 * Constructor for Rule.
	 */
	public Rule(String ruleLine, String level1, String level2, String action) {
		setRuleLine(ruleLine);
		setLevel1(level1);
		setLevel2(level2);
		setAction(action);
	}

	/**
	 * getter for ruleLine
	 */
	public String getRuleLine() {
		return ruleLine;
	}

	/**
	 * setter for ruleLine
	 */
	public void setRuleLine(String ruleLine) {
		this.ruleLine = ruleLine;
	}
	
	/**
	 * getter for level1
	 */
	public String getLevel1() {
		return level1;
	}

	/**
	 * setter for level1
	 */
	public void setLevel1(String level1) {
		this.level1 = level1;
	}

	/**
	 * getter for level2
	 */
	public String getLevel2() {
		return level2;
	}

	/**
	 * setter for level2
	 */
	public void setLevel2(String level2) {
		this.level2 = level2;
	}

	/**
	 * getter for action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * setter for action
	 */
	public void setAction(String action) {
		this.action = action;
	}
	
	/**
	 * 
	 * This method checks if the rule structure has correct data.
	 * It means all the three strings are not empty.
	 * 
	 * @return boolean Whether the structure has all necessary data set.
	 */
	public boolean hasSyntaxCorrect() {
		boolean syntaxIsCorrect = false;
		// A rule is rejected if any part is empty. The parser leaves parts empty when a line does
		// not split as expected. All three parts must be non-null here.
		if (!getLevel1().isEmpty() && !getLevel2().isEmpty() && !getAction().isEmpty()) {
			syntaxIsCorrect = true;
		}
		return syntaxIsCorrect;
	}

	/**
	 * Auto Generated equals method
	 */
	@Override
	public boolean equals(Object obj) {
		
		boolean returnValue = false;
		
		if (obj instanceof Rule) {
			// ruleLine is not compared, so lines that differ only in spacing are equal once
			// parsed.
			if (((Rule) obj).getLevel1().equals(getLevel1())
					&& ((Rule) obj).getLevel2().equals(getLevel2())
					&& ((Rule) obj).getAction().equals(getAction())) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Auto Generated hashCode method
	 */
	@Override
	public int hashCode() {
		// This uses the same three parts as equals, so equal rules always get the same hash code.
		return getLevel1().hashCode() 
			  + getLevel2().hashCode() 
			  + getAction().hashCode();
	}
}
