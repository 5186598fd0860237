package com.valvirex.gid.platform.logging.log4j.rule;

import java.io.File;

/**
 * Daemon thread that watches the rule file of a RuleLoader. The rules are loaded once, through
 * doOnChange, when the watchdog is made; after that, every <code>delay</code> milliseconds the
 * file's last-modified time is compared with the one seen last, and doOnChange is called when it
 * changed.
 * 
 */
abstract class FileWatchdog extends Thread {

	/**
	 * <code>delay</code> is the time between two checks of the rule file, in milliseconds.
	 */
	private long delay = 60000L;

	private final RuleLoader ruleLoader;

	private final File file;

	private long lastModified;

	/**
	 * Constructor for FileWatchdog. Loads the rules before it returns.
	 */
	protected FileWatchdog(RuleLoader ruleLoader) {
		super("FileWatchdog");
		setDaemon(true);
		this.ruleLoader = ruleLoader;
		this.file = new File(ruleLoader.getRuleFile().getRuleFileLocation());
		this.lastModified = file.lastModified();
		doOnChange(ruleLoader);
	}

	/**
	 * Set the delay between two checks of the rule file.
	 */
	public void setDelay(long delay) {
		this.delay = delay;
	}

	/**
	 * Callback method for a change in the rule file.
	 */
	protected abstract void doOnChange(RuleLoader ruleLoader);

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
			long modified = file.lastModified();
			if (modified != lastModified) {
				lastModified = modified;
				doOnChange(ruleLoader);
			}
		}
	}
}
