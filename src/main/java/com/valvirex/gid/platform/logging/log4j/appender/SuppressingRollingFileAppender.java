/*
 * Each event passes through an optional rule engine, whose action decides one of several outcomes:
 * the event is written here whole or without its stack trace, it is dropped, or part or all of it
 * is sent to a second rolling file. activateOptions opens the main file through the parent and
 * then builds the rule engine and the redirect appender if they are still missing. The redirect
 * file takes this appender's layout, append flag, size limit and backup count as they stand at
 * that moment. Either collaborator can instead be injected through the public setters before
 * activation and is then kept.
 */
package com.valvirex.gid.platform.logging.log4j.appender;

import com.valvirex.gid.platform.logging.log4j.helpers.LogLogHelper;
import com.valvirex.gid.platform.logging.log4j.rule.RuleAction;
import com.valvirex.gid.platform.logging.log4j.rule.RuleEngine;
import com.valvirex.gid.platform.logging.log4j.rule.RuleFile;

import org.apache.log4j.Category;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A rolling file appender based on Log4j's RollingFileAppender that can, driven
 * by rules, suppress or redirect a logging event entirely or only its stack trace.
 * Rotation and backup of log files is inherited from RollingFileAppender.
 */
public class SuppressingRollingFileAppender extends RollingFileAppender {
    private RuleEngine ruleEngine = null;
    private RedirectRollingFileAppender redirectRollingFileAppender = null;
    private String ruleFileLocation = null;
    private String redirectFileLocation = null;    
    private long ruleFilePollingFrequency = 1 * 60 * 1000; // default = 1 minute

    /********************
     * GLOBAL SETTINGS *
    *********************/
    public void setRuleEngine(RuleEngine ruleEngine) {
        this.ruleEngine = ruleEngine;
    }

    public void setRedirectRollingFileAppender(RedirectRollingFileAppender redirectRollingFileAppender) {
        this.redirectRollingFileAppender = redirectRollingFileAppender;
    }       
    
    @Override
    public void activateOptions() {
        // The redirect appender copies this appender's size limit and backup index right after
        // this, so those must be configured before activation.
        super.activateOptions();
        if (this.getRedirectFileLocation() == null) {
            LogLogHelper.info("RedirectFileLocation is not configured. All redirected messages and stack tarces will be logged to the main log file");
        }
        this.getRuleEngine();
        this.getRedirectRollingFileAppender();
    }

    @Override
    public void append(LoggingEvent event) {
        // With no engine every event takes the plain RollingFileAppender path, including rollover
        // of the main file.
        if (this.ruleEngine == null) {
            super.append(event);
            return;
        }
        String ruleAction = this.ruleEngine.applyRules(event);
        if (ruleAction == null) {
            super.append(event);
            return;
        }        
        applySuppressionRules(event, ruleAction);
    }
    
    @Override
    public synchronized void close() {
        // The main file is closed before the redirect file; both calls run under this appender's
        // lock.
        super.close();
        if (this.redirectRollingFileAppender != null) {
            this.redirectRollingFileAppender.close();
        }
    }

    /**
     * Suppress actions are checked before the redirect location, so they work without a second
     * file. Redirect actions fall back to writing the whole event here when no location is set, as
     * does any unrecognised action.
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
            // Nothing from this event reaches the main file.
            this.redirectRollingFileAppender.append(event);
            return; 
        }
        if (ruleAction.equalsIgnoreCase(RuleAction.REDIRECT_STACKTRACE)) {
            // The main file keeps the message without its throwable, and the redirect file gets
            // the throwable with a null message; both copies keep the original timestamp.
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
            // All three conditions are required; a polling frequency of 0 or an empty location
            // leaves the engine null, so every event is logged unchanged.
            if ((this.ruleFileLocation != null) && (!this.ruleFileLocation.isEmpty()) 
                    && (this.getRuleFilePollingFrequency() > 0)) {
                this.ruleEngine = RuleEngine.getInstance(new RuleFile(this.ruleFileLocation), this.getRuleFilePollingFrequency());
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(":SuppressingRollingFileAppender:getRuleEngine: Rule Engine will NOT be initialized; [")
                .append("ruleFileLocation=\"").append(this.ruleFileLocation).append("\"")
                .append(",ruleFilePollingFrequency=").append(this.ruleFilePollingFrequency).append("]")
                .append("]; No suppressions would be performed");
                LogLogHelper.info(sb.toString());                        
            }
        }
        return this.ruleEngine;
    }
    
    private RedirectRollingFileAppender getRedirectRollingFileAppender() {        
        String tmpRedirectFileName = this.getRedirectFileLocation();        
        if ((this.redirectRollingFileAppender == null) && (tmpRedirectFileName != null)) {   
            // The two-argument constructor reuses this appender's layout, append flag, maximum
            // file size and backup index, so the redirect file rolls at the same size as the main
            // one.
            this.redirectRollingFileAppender = new RedirectRollingFileAppender(this, tmpRedirectFileName);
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

    public long getRuleFilePollingFrequency() {
        return ruleFilePollingFrequency;
    }

    /**
     * Read only when the engine is built during activation, so a change made afterwards has no
     * effect.
     */
    public void setRuleFilePollingFrequency(long fileReloadPeriod) {
        this.ruleFilePollingFrequency = fileReloadPeriod;
    }
    
    /**
     * Copy with the throwable removed; the message, level, thread, NDC, location and properties
     * are kept.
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
     * Copy with the message removed and the throwable kept, used for the half that goes to the
     * redirect file.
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
