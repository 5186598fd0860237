package com.valvirex.gid.platform.logging.log4j.helpers;

import org.apache.log4j.helpers.OptionConverter;

/**
 * This class has methods for LogLog utilities.
 * 
 * This class reads the log4j.debug system property. If log4j.debug is
 * enabled, then debug mode is reported as enabled by this helper.
 * 
 * 
 */
public class LogLogHelper {

	/**
	 * <code>INFO_PREFIX</code> is the prefix for info message.
	 */
	private static final String INFO_PREFIX = "log4j:INFO ";

	/**
	 * <code>DEBUG_KEY</code> is statically set to "log4j.debug" to avoid
	 * copying the string.
	 */
	private static final String DEBUG_KEY = "log4j.debug";

	/**
	 * Whether debug mode is enabled through the log4j.debug system property.
	 */
	private static boolean debugEnabled = false;

	static {
		// Determine if we need to be in debug mode.
		String key = OptionConverter.getSystemProperty(DEBUG_KEY, null);
		// The property is read once, when this class loads, so a later change to log4j.debug has
		// no effect here.
		if (key != null) {
			// Because the default passed is true, any value other than "false" (ignoring case)
			// turns debug mode on.
			debugEnabled = OptionConverter.toBoolean(key, true);
		}
	}

	/**
	 * Get the status of debug mode.
	 */
	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * This method is used to output log "info" information.
	 * 
	 * It prints a visible info message on <code>System.out</code>.
	 * 
	 * @param msg
	 *            The message string to print for info.
	 */
	public static void info(String msg) {
		// This goes straight to System.out, so the message appears whether or not debug mode is
		// on.
		System.out.println(INFO_PREFIX + msg);
	}

}
