/*
 * Writes events to the console like a ConsoleAppender, but first asks an optional rule engine what
 * to do with each one. The engine can drop the event, drop only its stack trace, move it to a
 * separate rolling file, or move only its stack trace there. activateOptions builds both the rule
 * engine and the redirect file appender from the configured properties, so redirecting depends on
 * it having run. With no engine, or when no rule matches, the event is written unchanged. The size
 * and backup settings here affect only the redirect file, since console output does not roll.
 */
package com.valvirex.gid.platform.logging.log4j.appender;

import com.valvirex.gid.platform.logging.log4j.helpers.LogLogHelper;
import com.valvirex.gid.platform.logging.log4j.rule.RuleAction;
import com.valvirex.gid.platform.logging.log4j.rule.RuleEngine;
import com.valvirex.gid.platform.logging.log4j.rule.RuleFile;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

public class SuppressingConsoleAppender extends ConsoleAppender {
    /**
     * Null means no rules apply and every event goes straight to the console; the package-private
     * setter can inject an engine, which getRuleEngine then keeps.
     */
    private RuleEngine ruleEngine = null; 
    private RedirectRollingFileAppender redirectRollingFileAppender = null;
    private String ruleFileLocation = null;
    /**
     * Handed to RuleEngine.getInstance; it must be above zero or no engine is created.
     */
    private long ruleFilePollingFrequency = 60000L;
    private String redirectFileLocation = null;
    /**
     * Rolling limits for the redirect file only, copied into it when it is built; the default size
     * is 10*1024*1024 = 10485760 bytes.
     */
    private int maxBackupIndex = 1;
    private long maxFileSize = 10*1024*1024;

    @Override
    public void activateOptions() {
        super.activateOptions();        
        if (this.getRedirectFileLocation() == null) {
            LogLogHelper.info("RedirectFileLocation is not configured. All redirected messages and stack tarces will be logged to the main log file");
        }
        // Both helpers create their object only while it is still null, so a second activation
        // keeps the existing engine and redirect file.
        this.getRuleEngine();
        this.getRedirectRollingFileAppender();
    }    
    
    @Override
    public void append(LoggingEvent event) {
        // Reached through doAppend, so threshold and filters have already passed; without an
        // engine this behaves as a plain ConsoleAppender.
        if (this.ruleEngine == null) {
            super.append(event);
            return;
        }
        String ruleAction = this.ruleEngine.applyRules(event);        
        // A null action means no rule matched the event.
        if (ruleAction == null) {
            super.append(event);
            return;
        }        
        applySuppressionRules(event, ruleAction);
    }

    @Override
    public synchronized void close() {
        super.close();
        if (this.redirectRollingFileAppender != null) {
            this.redirectRollingFileAppender.close();
        }
    }

    /**
     * Actions are matched case-insensitively in a fixed order. The two suppress actions work
     * without a redirect file, while the two redirect actions fall back to logging the whole event
     * here when no redirect location is set. An action matching none of the four constants is also
     * logged unchanged.
     */
    private void applySuppressionRules(LoggingEvent event, String ruleAction) { 
        // SUPPRESS LOGIC
        if (ruleAction.equalsIgnoreCase(RuleAction.SUPPRESS_ALL)) {
            return;
        }
        if (ruleAction.equalsIgnoreCase(RuleAction.SUPPRESS_STACKTRACE)) {
            LoggingEvent outEvent = newLoggingEventWithoutThrowable(event);
            super.append(outEvent);
            return; 
        }

        // check if redirect appender is configured
        if (this.getRedirectFileLocation() == null) {
            super.append(event);
            return; 
        }
        
        // REDIRECT LOGIC
        if (ruleAction.equalsIgnoreCase(RuleAction.REDIRECT_ALL)) {
            // The full event, message and stack trace together, goes only to the redirect file.
            this.redirectRollingFileAppender.append(event);
            return; 
        }
        if (ruleAction.equalsIgnoreCase(RuleAction.REDIRECT_STACKTRACE)) {
            // The event is split into two copies that share timestamp, level and location: the
            // console gets the message without the throwable, and the redirect file gets the
            // throwable with a null message.
            LoggingEvent outEvent = newLoggingEventWithoutThrowable(event);
            super.append(outEvent);
            outEvent = newLoggingEventWithoutMessage(event);
            this.redirectRollingFileAppender.append(outEvent);
            return; 
        }
        // no action defined in rule, just log it with this appender
        super.append(event);
    }    
    
    /*********************
     * GETTERS & SETTERS *
     *********************/
    
    private RuleEngine getRuleEngine() {
        if (this.ruleEngine == null) {
            if ((this.ruleFileLocation != null) && (!this.ruleFileLocation.isEmpty()) 
                    && (this.getRuleFilePollingFrequency() > 0)) {
                this.ruleEngine = RuleEngine.getInstance(new RuleFile(this.ruleFileLocation), this.getRuleFilePollingFrequency());
            } else {
                // Reports the values that blocked creation, for example ruleFileLocation="" or
                // ruleFilePollingFrequency=0.
                StringBuilder sb = new StringBuilder();
                sb.append(":SuppressingConsoleAppender:getRuleEngine: Rule Engine will NOT be initialized; [")
                .append("ruleFileLocation=\"").append(this.ruleFileLocation).append("\"")
                .append(",ruleFilePollingFrequency=").append(this.ruleFilePollingFrequency).append("]")
                .append("]; No suppressions would be performed");
                LogLogHelper.info(sb.toString());            
            }
        }
        return this.ruleEngine;
    }
    
    /**
     * Built only when a redirect location is set and none exists yet. It takes this appender's
     * layout and always appends to an existing file. It copies maxBackupIndex and maxFileSize at
     * that moment, so later setter calls do not change it.
     */
    private RedirectRollingFileAppender getRedirectRollingFileAppender() {        
        String tmpRedirectFileName = this.getRedirectFileLocation();        
        if ((this.redirectRollingFileAppender == null) && (tmpRedirectFileName != null)) {   
            this.redirectRollingFileAppender = new RedirectRollingFileAppender(this, tmpRedirectFileName, true);
            this.redirectRollingFileAppender.setMaxFileBackupIndex(this.getMaxBackupIndex());
            this.redirectRollingFileAppender.setMaximumFileSize(this.getMaximumFileSize());                      
        }
        return this.redirectRollingFileAppender;
    }
    
    public String getRedirectFileLocation() {
        return redirectFileLocation;
    }

    public void setRedirectFileLocation(String redirectFileLocation) {
        this.redirectFileLocation = redirectFileLocation;
    }
    
    public String getRuleFileLocation() {
        return ruleFileLocation;
    }

    public void setRuleFileLocation(String ruleFileLocation) {
        this.ruleFileLocation = ruleFileLocation;
    }
    
    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    public void setMaxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    public long getRuleFilePollingFrequency() {
        return ruleFilePollingFrequency;
    }

    public void setRuleFilePollingFrequency(long ruleFilePollingFrequency) {
        this.ruleFilePollingFrequency = ruleFilePollingFrequency;
    }

    void setRedirectRollingFileAppender(RedirectRollingFileAppender redirectRollingFileAppender) {
        this.redirectRollingFileAppender = redirectRollingFileAppender;
    }    

    void setRuleEngine(RuleEngine ruleEngine) {
        this.ruleEngine = ruleEngine;
    }
    
    public long getMaximumFileSize() {
        return this.maxFileSize;
    }

    public void setMaximumFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setMaxFileSize(String value) {
        // Parses "5MB" into 5242880 bytes; for a null or unparsable value OptionConverter returns
        // the fallback, the current size plus one, so 10485760 becomes 10485761.
        this.maxFileSize = OptionConverter.toFileSize(value, this.maxFileSize + 1);
    }  
    
    /**
     * Copies every field except the throwable; location information is passed in explicitly, so
     * the logger class name given as the caller name is not used to find it.
     */
    private LoggingEvent newLoggingEventWithoutThrowable(LoggingEvent le) {
        Category cc = le.getLogger();
        return new LoggingEvent (
                cc.getClass().getName(),
                cc,
                le.getTimeStamp(),
                le.getLevel(),
                le.getMessage(),
                le.getThreadName(),
                null,
                le.getNDC(),
                le.getLocationInformation(),
                le.getProperties()
                );
    }
    
    /**
     * Keeps the throwable but sets the message to null, so the redirect file holds the stack trace
     * without repeating the text already written to the console.
     */
    private LoggingEvent newLoggingEventWithoutMessage(LoggingEvent le) {
        Category cc = le.getLogger();
        return new LoggingEvent (
                cc.getClass().getName(),
                cc,
                le.getTimeStamp(),
                le.getLevel(),
                null,
                le.getThreadName(),
                le.getThrowableInformation(),
                le.getNDC(),
                le.getLocationInformation(),
                le.getProperties()
                );
    }    
}
