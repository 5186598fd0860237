/*
 * Wraps an optional log4j RollingFileAppender that receives events diverted from a main appender.
 * Each constructor builds the inner appender once through the lazy creator, taking its layout from
 * an explicit argument, from a console appender, or from a rolling appender whose append flag,
 * size limit and backup count are also copied. An IOException while opening the file is reported
 * through LogLog and leaves the inner appender null, after which the size, append and close calls
 * do nothing.
 */
package com.valvirex.gid.platform.logging.log4j.appender;

import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class RedirectRollingFileAppender {    
    /**
     * Null when the file could not be opened, or replaced wholesale through the package-private
     * setter.
     */
    public RollingFileAppender rollingFileAppender;

    public RedirectRollingFileAppender(Layout layout, String logFile, boolean append) {
        try {
            getRollingFileAppender(layout, logFile, append);            
        } catch (IOException e) {
            LogLog.warn("Could not create rolling file appender for redirected log requests.", e);
        }
    }    
    
    public RedirectRollingFileAppender(RollingFileAppender srcAppender, String logFile) {
        try {
            getRollingFileAppender(srcAppender.getLayout(), logFile, srcAppender.getAppend());
            // Size limit and backup count are copied once here, so later changes on the source
            // appender never reach the redirect file; they are skipped if opening the file failed.
            this.setMaximumFileSize(srcAppender.getMaximumFileSize());
            this.setMaxFileBackupIndex(srcAppender.getMaxBackupIndex());
        } catch (IOException e) {
            LogLog.warn("Could not create rolling file appender for redirected log requests.", e);
        }
    }

    public RedirectRollingFileAppender(ConsoleAppender srcAppender, String logFile, boolean append) {
        try {
            getRollingFileAppender(srcAppender.getLayout(), logFile, append);            
        } catch (IOException e) {
            LogLog.warn("Could not create rolling file appender for redirected log requests.", e);
        }
    }    
    
    public void setMaximumFileSize(long maxFileSize) {
        if (rollingFileAppender != null) {
            rollingFileAppender.setMaximumFileSize(maxFileSize);
        }
    }

    /**
     * Takes a size string such as "10MB", which RollingFileAppender converts to 10485760 bytes.
     */
    public void setMaxFileSize(String maxFileSize) {
        if (rollingFileAppender != null) {
            rollingFileAppender.setMaxFileSize(maxFileSize);
        }
    }
    
    public void setMaxFileBackupIndex(int maxBackupIndex) {
        if (this.rollingFileAppender != null) {
            this.rollingFileAppender.setMaxBackupIndex(maxBackupIndex);
        }
    }    
    
    /**
     * Calls append rather than doAppend, so the inner appender's threshold and filters are not
     * consulted; the caller has already decided the event belongs here.
     */
    public void append(LoggingEvent event) {
        if (this.rollingFileAppender != null) {
            this.rollingFileAppender.append(event);
        }
    }
    
    public void close() {
        if (this.rollingFileAppender != null) {
            this.rollingFileAppender.close();
        }
    }

    void setRollingFileAppender(RollingFileAppender rollingFileAppender) {
        this.rollingFileAppender = rollingFileAppender;
    }    

    /**
     * Creates the appender only when none exists, so a repeated call keeps the first file; the
     * RollingFileAppender constructor opens the file at once and throws IOException if it cannot.
     */
    private RollingFileAppender getRollingFileAppender(Layout layout, String logFileRedirect, boolean append) throws IOException {
        if (this.rollingFileAppender == null) {
            this.rollingFileAppender = new RollingFileAppender(layout, logFileRedirect, append);
        }
        return this.rollingFileAppender;
    }
}
