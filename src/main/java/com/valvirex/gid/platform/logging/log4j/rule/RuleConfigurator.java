package com.valvirex.gid.platform.logging.log4j.rule;

/**
 * The class that provides facilities for configuring the RuleEngine from a file
 * and watch for changes.
 * 
 * 
 */
public class RuleConfigurator {

	/**
	 * 
	 * Configure the rules from the rule file of the given loader and watch
	 * for changes in that file with the given delay.
	 * 
	 * @param ruleLoader
	 *            The RuleLoader for the rule file.
	 * @param delay
	 *            The delay between checks for changes.
	 * 
	 */
	public static void configureAndWatch(RuleLoader ruleLoader, long delay) {
		// Each call creates and starts a separate watchdog. The delay is set before start so the
		// watchdog uses it from the beginning.
		RuleWatchdog ruleWatchdog = new RuleWatchdog(ruleLoader);
		ruleWatchdog.setDelay(delay);
		ruleWatchdog.start();
	}
}
