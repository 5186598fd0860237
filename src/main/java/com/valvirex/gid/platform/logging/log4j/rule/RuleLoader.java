package com.valvirex.gid.platform.logging.log4j.rule;

import com.valvirex.gid.platform.logging.log4j.helpers.LogLogHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.helpers.LogLog;

/**
 * This class is responsible for loading the rule file and populate the rule cache
 * 
 * 
 */
public class RuleLoader {

	/**
	 * <code>DEBUG_ENABLED</code> is set to the value of LogLogHelper.isDebugEnabled()
	 */
	private static final boolean DEBUG_ENABLED = LogLogHelper.isDebugEnabled();

	/**
	 * <code>ruleFile</code> is a reference to the rule file
	 */
	private RuleFile ruleFile = null;

	/**
	 * <code>ruleCache</code> is a reference to the ruleCache
	 */
	private RuleCache ruleCache = null;
	
	/**
	 * <code>ruleParser</code> is a reference to the ruleParser object
	 */
	private RuleParser ruleParser = null;

	/**
	 * Constructor for RuleLoader with argument
	 */
	public RuleLoader(RuleFile ruleFile, RuleParser ruleParser, RuleCache ruleCache) {
		setRuleFile(ruleFile);
		setRuleParser(ruleParser);
		setRuleCache(ruleCache);
	}

	/**
	 * Reads the next non-comment line of the given rule file and parses it to a Rule.
	 * Lines starting with '#' are skipped. Returns null at the end of the file.
	 */
	private Rule getNextRule(RuleFile ruleFile) throws IOException {
		Rule nextRule = null;
		String nextLine = null;
		do {
			nextLine = ruleFile.getNextLine();
			if (DEBUG_ENABLED) {
				if (nextLine != null) {
					LogLog.debug("RuleLoaderTask:getNextRule:nextLine" + nextLine + ":");
				} else {
					LogLog.debug("RuleLoaderTask:getNextRule:nextLine is NULL:");
				}
			}
		} while ((nextLine != null) && nextLine.startsWith("#"));
		
		if (nextLine != null) {
			// The parser always returns a Rule, so a bad line does not end the loop; only end of
			// file does.
			nextRule = ruleParser.parse(nextLine);
		}
		return nextRule;
	}

	/**
	 * This method loads the rule file and all the rules to the cache.
	 * Duplicate values of rules are handled. 
	 */
	public void loadFile(RuleFile localRuleFile, RuleCache localRuleCache) {
		LogLog.debug("RuleLoader:loadFile:Entering method:");

		try {
			localRuleFile.open();
			Rule nextRule = getNextRule(localRuleFile);
			while (nextRule != null) {
				// A bad line is logged and skipped, and loading goes on with the next line.
				if (nextRule.hasSyntaxCorrect()) {
					localRuleCache.addRule(nextRule);
				} else {
					LogLog.warn("RuleLoader:loadFile:Rule:" + nextRule.getRuleLine() + ": has incorrect format. Skipping ... ");
				}
				nextRule = getNextRule(localRuleFile);
			} // end while rule != null

		} catch (FileNotFoundException e) {
			// Errors are only logged, never thrown, so a caller cannot tell a failed load from an
			// empty rule file.
			LogLog.warn("RuleLoader:loadFile: Unable to load rule file:"
					+ localRuleFile.getRuleFileLocation() + ":", e);
		} catch (IOException e) {
			LogLog.warn("RuleLoader:loadFile: Unable to load rule file:"
					+ localRuleFile.getRuleFileLocation() + ":", e);
		} finally {
			try {
				// This also runs when open failed; close skips a reader that was never created.
				localRuleFile.close();
			} catch (IOException e) {
				LogLog.warn("RuleLoader:loadFile: Unable to close rule file:"
						+ localRuleFile.getRuleFileLocation() + ":", e);
			}
			LogLog.debug("RuleLoader:loadFile: Exiting method:");
		}
	}

	/**
	 * This method loads the rule file and all the rules to the cache.
	 * 
	 */
	void loadFile() {
		// This loads straight into the shared live cache, without the swap that the watchdog does.
		loadFile(ruleFile, ruleCache);
	}
	
	/**
	 * Getter for ruleFile
	 * 
	 * @return ruleFile
	 */
	public RuleFile getRuleFile() {
		return ruleFile;
	}

	/**
	 * Setter for ruleFile
	 * 
	 * @param ruleFile
	 */
	public void setRuleFile(RuleFile ruleFile) {
		this.ruleFile = ruleFile;
	}
	
	/**
	 * Getter for ruleCache
	 * 
	 * @return ruleCache
	 */
	public RuleCache getRuleCache() {
		return ruleCache;
	}
	
	/**
	 * Setter for ruleCache
	 * 
	 * @param ruleCache
	 */
	public void setRuleCache(RuleCache ruleCache) {
		this.ruleCache = ruleCache;
	}

	/**
	 * Getter for ruleParser
	 * 
	 * @return ruleParser
	 */
	public RuleParser getRuleParser() {
		return ruleParser;
	}

	/**
	 * Setter for ruleParser
	 * 
	 * @param ruleParser the ruleParser to set
	 */
	public void setRuleParser(RuleParser ruleParser) {
		this.ruleParser = ruleParser;
	}
	
}
