package com.valvirex.gid.platform.logging.log4j.rule;

import com.valvirex.gid.platform.logging.log4j.helpers.LogLogHelper;

import java.util.HashMap;

import org.apache.log4j.helpers.LogLog;

/**
 * This class has two HashMap members. One is for level 1 keys (only the Key part), another is for level 2 keys (both Key and Value part). 
 * 
 * Also, has methods to compute level 2 key, change the Map values.
 * 
 * 
 */
public class RuleCache {

	/**
	 * <code>DEBUG_ENABLED</code> is set to the value of LogLogHelper.isDebugEnabled()
	 */
	private static final boolean DEBUG_ENABLED = LogLogHelper.isDebugEnabled();

	/**
	 * <code>RuleCache.level1Map</code> is the HashMap for the level 1 key(which is class name) related rules.
	 */
	private HashMap<String, Integer> level1Map = null;

	/**
	 * <code>RuleCache.level2Map</code> is the HashMap for the level 2 key related to the rule action itself. Key will be class name and line/method name.
	 */
	private HashMap<String, String> level2Map = null;
	
	/**
	 * <code>ZERO_INTEGER</code> is just an Integer object for zero. This is used as value for level 1 map always.
	 */
	private static final Integer ZERO_INTEGER = new Integer(0);

	/**
	 * <code>LEVEL_SEPARATOR</code> is ':'
	 */
	private static final String LEVEL_SEPARATOR = ":";
	
	/**
	 * Constructor for RuleCache
	 *
	 */
	public RuleCache() {
		// Initialize the member variables
		level1Map = new HashMap<String, Integer>();
		level2Map = new HashMap<String, String>();
	}

	/**
	 * This method add a rule to the two member variables
	 * Handles duplicate values too.
	 * 
	 */
	public void addRule(Rule rule) {
		// Add level 1 map without a value. Duplicates will be overridden.
		String level1 = rule.getLevel1();
		// The value is never read. This map only answers whether any rule exists for the class, so
		// a repeated class name just overwrites the same entry.
		level1Map.put(level1, ZERO_INTEGER);
		
		// Add level2 map with ruleAction value
		String level2 = computeLevel2Key(level1, rule.getLevel2());
		String action = rule.getAction();
		// A later rule with the same class and line or method replaces the earlier action, so the
		// last rule read wins.
		level2Map.put(level2, action);
		
		// DEBUG_ENABLED is fixed when the class loads, so turning debug on later does not add
		// these messages.
		if (DEBUG_ENABLED) {
			LogLog.debug("RuleCache : addRule : adding level1 key :" + level1
					     + ": level2 key :" + level2 + ": action :" + action + ":");
		}
	}

	/**
	 * This method returns the rule action based on inputs / level1 and level2.
	 * The level2Keys is an array for "line number" and method name.
	 * The line number key is tried first, then the method name key.
	 * 
	 * @param level1Key is for class name
	 * @param level2Keys is for line number and method name
	 */
	public String getRuleAction(String level1Key, String[] level2Keys) {
		
		// First level2 key is for line Number value
		String level2Key = computeLevel2Key(level1Key, level2Keys[0]);
		// level2Keys must hold at least two entries. The line number is tried first, so a line
		// rule wins over a method rule. With "Foo:42 = suppress_all" and "Foo:bar = redirect_all",
		// an event from Foo.bar at line 42 gets suppress_all.
		String ruleAction = getLevel2Value(level2Key);
		
		if (ruleAction == null) {
			// Second level2 key is for method name
			level2Key = computeLevel2Key(level1Key, level2Keys[1]);
			// A null result means no rule matched either key.
			ruleAction = getLevel2Value(level2Key);
		}
		if (DEBUG_ENABLED) {
			final StringBuilder sb = new StringBuilder("RuleCache : getRuleAction : found ruleAction :");
			if (ruleAction != null) {
				sb.append(ruleAction);
			} else {
				sb.append("null");
			}
			sb.append(": for level1 :")
			  .append(level1Key)
			  .append(": level2Key for line num :")
			  .append(level2Keys[0])
			  .append(": level2Key for method :")
			  .append(level2Keys[1])
			  .append(":");
			LogLog.debug(sb.toString());
		}
		
		return ruleAction;
	}
	
	/**
	 * This method copies over the values(HashMap sets) from the other tmpRuleCache
	 * This method is for enabling atomic assignment of a new RuleCache.
	 * 
	 * @param tmpRuleCache 
	 */
	public void copyFrom(RuleCache tmpRuleCache) {
		// The maps themselves are shared, not copied, so after this call both caches hold the same
		// maps. The source cache must not be filled further.
		setLevel1Map(tmpRuleCache.level1Map);
		setLevel2Map(tmpRuleCache.level2Map);
	}

	/**
	 * getter for count of items in level1Map
	 * 
	 * @return
	 */
	int getLevel1Count() {
		// This returns 0 rather than failing when no map is set.
		int returnVal = 0;
		if (level1Map != null) {
			returnVal = level1Map.size();
		} 
		return returnVal;
	}

	/**
	 * getter for count of items in level2Map
	 * 
	 * @return
	 */
	int getLevel2Count() {
		int returnVal = 0;
		if (level2Map != null) {
			returnVal = level2Map.size();
		} 
		return returnVal;
	}
	
	/**
	 * Get the value of the level2Map for the given key
	 * 
	 * @param key
	 * @return
	 */
	private String getLevel2Value(String key) {
		String returnVal = null;
		if (level2Map != null) {
			returnVal = level2Map.get(key);
		}
		return returnVal;
	}

	/**
	 * Checks whether the level1Map has the given key or not. 
	 * 
	 * @param key
	 * @return boolean this returns true if the key is found
	 */
	public boolean isLevel1HasKey(String key) {
		// Returns false while no map is set. This check lets applyRules skip the location lookup
		// for classes without rules.
		boolean level1HasKey = ((level1Map != null) && (level1Map.keySet() != null));
		if (level1HasKey) {
			level1HasKey = level1Map.keySet().contains(key); 
		}
		if (DEBUG_ENABLED) {
			LogLog.debug("RuleCache : isLevel1HasKey : returns :" + level1HasKey + ": for key :" + key + ":");
		}
		return level1HasKey;
	}
	
	/**
	 * This method computes the key for Level2 HashMap from the level1 key and the level2 key.
	 * 
	 * @param level1Key
	 * @param level2Key
	 * @return
	 */
	private String computeLevel2Key(String level1Key, String level2Key) {
		// addRule and getRuleAction both build keys here, so stored and looked-up keys match.
		// Example: "com.x.Foo" and "42" give "com.x.Foo:42".
		return level1Key + LEVEL_SEPARATOR + level2Key;
	}
	
	/**
	 * Set the variable of level1Map.
	 * 
	 * @param level1Map
	 */
	private void setLevel1Map(HashMap<String, Integer> level1Map) {
		this.level1Map = level1Map;
	}
	
	/**
	 * Set the variable of level2Map.
	 * 
	 * @param level2Map
	 */
	private void setLevel2Map(HashMap<String, String> level2Map) {
		this.level2Map = level2Map;
	}
	
}
