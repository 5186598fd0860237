package com.valvirex.gid.platform.logging.log4j.rule;

import com.valvirex.gid.platform.logging.log4j.helpers.LogLogHelper;

import java.util.Date;

/**
 * Watchdog class for dynamic reconfiguration of the rules
 * 
 * 
 */
class RuleWatchdog extends FileWatchdog {

	/**
	 * Constructor for RuleWatchdog
	 */
	RuleWatchdog(RuleLoader ruleLoader) {
		super(ruleLoader);
	}

	/**
	 * This method overrides callback method for change in rule file.
	 * 
	 * This re-loads the rule file / cache by creating a new RuleCache object.
	 * This creation of new object avoids having synchronization protections in
	 * the RuleCache class.
	 * 
	 */
	@Override
	protected void doOnChange(RuleLoader ruleLoader) {
		// create a new object of RuleCache and load through that object.
		RuleCache newRuleCache = new RuleCache();
		// Loading into a fresh cache means the live cache is never seen half-filled while the file
		// is read.
		RuleFile ruleFile = ruleLoader.getRuleFile();
		// The swap happens even if the load failed. A missing or unreadable file leaves the new
		// cache empty, and that empty set replaces the old rules.
		ruleLoader.loadFile(ruleFile, newRuleCache);
		
		// Now, atomically set that object.
		ruleLoader.getRuleCache().copyFrom(newRuleCache);
		
		// Log an info message indicating the rule load.
		LogLogHelper.info("RuleConfigurator:doOnChange: Loaded rule file from: "
				+ ruleFile.getRuleFileLocation() + " at "
				+ new Date() + "; Thread Name:"
				+ Thread.currentThread().getName());
	}

}
