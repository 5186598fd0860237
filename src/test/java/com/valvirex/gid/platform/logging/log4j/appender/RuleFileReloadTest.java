/*
 * Checks that an edited rule file is picked up at run time. A suppressing rolling file appender on
 * the root logger starts with a rule file holding only a comment, and one event is logged. The
 * file is then rewritten with a suppress_all rule for this logger and test method, and after a
 * wait a second event is logged. Reading the log back must show the first event written and the
 * second dropped.
 */
package com.valvirex.gid.platform.logging.log4j.appender;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

/** The rule file is re-read while the program runs (its own JVM: the rule engine is one per JVM). */
public class RuleFileReloadTest {

    @Test
    public void changedRuleFileTakesEffectWithinThePollingPeriod() throws Exception {
        File dir = new File("target/rule-file-reload-test");
        // Clears files left by an earlier run, so the log holds only this run's events.
        SuppressingAppendersTest.deleteDir(dir);
        dir.mkdirs();
        File rules = new File(dir, "rules.txt");
        File log = new File(dir, "main.log");
        Files.write(rules.toPath(), Arrays.asList("# no rules yet"));
        Properties p = new Properties();
        p.setProperty("log4j.rootLogger", "INFO, R");
        p.setProperty("log4j.appender.R", SuppressingRollingFileAppender.class.getName());
        p.setProperty("log4j.appender.R.File", log.getPath());
        p.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.R.ruleFileLocation", rules.getPath());
        // The test relies on this period being far below the one-second wait after the rewrite, so
        // that a reload falls inside that wait.
        p.setProperty("log4j.appender.R.ruleFilePollingFrequency", "100");
        PropertyConfigurator.configure(p);
        Logger logger = Logger.getLogger("reload");

        logger.info("before the change");
        Thread.sleep(1100); // the file's time must change even where it counts whole seconds
        // The key is logger name, a colon, then the name of the method that logs, so it matches
        // the second call below, but only once the watchdog has reloaded.
        Files.write(rules.toPath(), Arrays.asList("reload:changedRuleFileTakesEffectWithinThePollingPeriod = suppress_all"));
        Thread.sleep(1000);
        logger.info("after the change");

        String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("before the change"));
        assertFalse(written.contains("after the change"));
    }
}
