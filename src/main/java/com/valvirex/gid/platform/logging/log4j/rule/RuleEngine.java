package com.valvirex.gid.platform.logging.log4j.rule;

import com.valvirex.gid.platform.logging.log4j.helpers.LogLogHelper;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This class represents a rule engine which processes rules for possible
 * suppression of a log message. It loads rules from a rule file and creates a
 * cache after parsing. For applying a rule for a message, it is cycled over
 * that cache and the result is returned as the appropriate rule action like
 * 'suppress_stacktrace'.
 * 
 * 
 */
public class RuleEngine {
	/**
	 * <code>DEBUG_ENABLED</code> is set to the value of LogLogHelper.isDebugEnabled()
	 */
	private static final boolean DEBUG_ENABLED = LogLogHelper.isDebugEnabled();

	/**
	 * <code>singletonRef</code> is a singleton class reference
	 */
	private static RuleEngine singletonRef = null;
	
	/**
	 * <code>ruleCache</code> is a reference to the rule cache
	 */
	private RuleCache ruleCache = null;

	/**
	 * Constructor for RuleEngine.
	 */
	public RuleEngine() {
		// empty implementation
	}
		
	/**
	 * This is the getter method for Singleton class reference
	 * This creates a new Singleton instance for RuleEngine.
	 * 
	 * @param ruleFile
	 * @param delay
	 * @return
	 */
	public static synchronized RuleEngine getInstance(RuleFile ruleFile, long delay) {
		// Only the first call's ruleFile and delay are used; later calls get the same engine
		// whatever they pass. synchronized stops two threads from each building an engine and
		// starting two watchdogs.
		if (singletonRef == null) {
			singletonRef = new RuleEngine(ruleFile, delay);
		}

		return singletonRef;
	}

	/**
	 * Constructor for RuleEngine made private as this is a Singleton class.
	 */
	private RuleEngine(RuleFile ruleFile, long delay) {
		RuleParser ruleParser = new RuleParser();
		// The loader gets this engine's own cache object. Reloads copy new maps into that object,
		// so the engine sees new rules without its reference changing.
		RuleLoader ruleLoader = new RuleLoader(ruleFile, ruleParser, getRuleCache());
		RuleConfigurator.configureAndWatch(ruleLoader, delay);
	}

	/**
	 * This method checks if possible of applying rule for the event and returns
	 * the appropriate rule action.
	 * 
	 * @param event
	 *            The logging event
	 * @return String The rule action if it's matching the event
	 * 
	 */

	public String applyRules(LoggingEvent event) {
		if (DEBUG_ENABLED) {
			LogLog.debug("RuleEngine : applyRule : Entering at timestamp :"
					+ System.currentTimeMillis() + ": by thread :"
					+ Thread.currentThread().getName() + ":");
		}

		String className = event.getLoggerName();
		// The logger name is the class key, so rules match only events whose logger has that name.
		if (!ruleCache.isLevel1HasKey(className)) {
			// We don't have the className as level1, no need to continue processing.
			// Can immediately return
			return null;
		}

		// In log4j, location info is built from a stack trace, which is costly. It is fetched only
		// after the class matched.
		LocationInfo locationInfo = event.getLocationInformation();
		String[] level2Keys = new String[2];
		// First level2 key is for line Number value
		level2Keys[0] = locationInfo.getLineNumber();
		// Second level2 key is for method name
		level2Keys[1] = locationInfo.getMethodName();

		String ruleAction = ruleCache.getRuleAction(className, level2Keys);

		if (DEBUG_ENABLED) {
			LogLog.debug("RuleEngine : applyRule : Leaving at timestamp :"
					+ System.currentTimeMillis() + ": by thread :"
					+ Thread.currentThread().getName() + ":");
		}
		// null means no rule applies to this event.
		return ruleAction;
	}

	/**
	 * Getter method for the ruleCache
	 * 
	 * @return ruleCache
	 */
	public RuleCache getRuleCache() {
		if (ruleCache == null) {
			// Initialize the member variables
			ruleCache = new RuleCache();
		}
		
		return ruleCache;
	}

	/**
	 * This is a setter method for ruleCache field
	 * 
	 * @param ruleCache 
	 */
	public void setRuleCache(RuleCache ruleCache) {
		this.ruleCache = ruleCache;
	}

}
