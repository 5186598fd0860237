package com.valvirex.gid.platform.logging.log4j.rule;

/**
 * This class has the string values for different rule actions.
 * 
 * 
 */
public class RuleAction {

	/**
	 * <code>RuleAction.SUPPRESS_ALL</code> is the rule action string - 'suppress_all'.
	 * For the rule, log should be suppressed.
	 */
	public static String SUPPRESS_ALL = "suppress_all";

	/**
	 * <code>RuleAction.SUPPRESS_STACKTRACE</code> is the rule action string - 'suppress_stacktrace'.
	 * For the rule, stacktrace alone should be suppressed but the main string should be logged.
	 */
	public static String SUPPRESS_STACKTRACE = "suppress_stacktrace";
	
	/**
	 * <code>RuleAction.REDIRECT_ALL</code> is the rule action string - 'redirect_all'.
	 * For the rule, log should be redirected to other appenders.
	 */
	public static String REDIRECT_ALL = "redirect_all";

	/**
	 * <code>RuleAction.REDIRECT_STACKTRACE</code> is the rule action string - 'redirect_stacktrace'.
	 * For the rule, stacktrace alone should be redirected to other appenders.
	 */
	public static String REDIRECT_STACKTRACE = "redirect_stacktrace";

}
