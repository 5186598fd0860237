/*
 * Writes one rule file, then has log4j build three appenders from properties, each fed only by its
 * own logger. rolling and plain are suppressing rolling file appenders, rolling with a redirect
 * file and plain without; console is a suppressing console appender whose output is captured from
 * System.out. Each test logs through helper methods that rules name, then checks where each
 * message and stack trace ended up. The directory, the captured buffer and the appenders are
 * shared by all tests, and each helper's texts are distinct, so tests writing to one file do not
 * disturb each other's checks.
 */
package com.valvirex.gid.platform.logging.log4j.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both appenders as log4j sets them up from properties, over one rule file (the rule engine is one
 * per JVM). Each helper method below logs one event; the rules name the helpers' methods.
 */
public class SuppressingAppendersTest {

    private static final File DIR = new File("target/suppressing-appenders-test");
    /**
     * Takes the place of System.out once configuration is done, so the console appender's output
     * can be searched.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    private static final PrintStream STDOUT = System.out;

    @BeforeClass
    public static void configure() throws IOException {
        deleteDir(DIR);
        DIR.mkdirs();
        // Called with null, it logs nothing and only returns the line number of its own logging
        // call, which the last rule below names.
        int line = lineOverMethod(null);
        // One rule per logger and helper, keyed logger:method, and plain gets only the two
        // redirect rules. The malformed line sits before the lineOverMethod rules, so the
        // line-rule test also shows that loading carries on past it.
        Files.write(file("rules.txt").toPath(), Arrays.asList(
                "# logger name:line number or method name = action",
                "rolling:suppressAll = suppress_all", "console:suppressAll = suppress_all",
                "rolling:suppressStacktrace = suppress_stacktrace", "console:suppressStacktrace = suppress_stacktrace",
                "rolling:redirectAll = redirect_all", "console:redirectAll = redirect_all", "plain:redirectAll = redirect_all",
                "rolling:redirectStacktrace = redirect_stacktrace", "console:redirectStacktrace = redirect_stacktrace",
                "plain:redirectStacktrace = redirect_stacktrace",
                "a malformed line",
                "rolling:lineOverMethod = suppress_all", "rolling:" + line + " = suppress_stacktrace"));
        Properties p = new Properties();
        String base = "log4j.appender.";
        // Additivity false keeps each logger's events out of the root logger's appenders. The %m%n
        // layout writes the bare message, and the exception's text, such as java.lang.Exception:
        // redirectAll trace, is what the trace checks search for.
        for (String name : new String[] {"rolling", "plain", "console"}) {
            String a = base + name;
            p.setProperty("log4j.logger." + name, "INFO, " + name);
            p.setProperty("log4j.additivity." + name, "false");
            p.setProperty(a + ".layout", "org.apache.log4j.PatternLayout");
            p.setProperty(a + ".layout.ConversionPattern", "%m%n");
            p.setProperty(a + ".ruleFileLocation", file("rules.txt").getPath());
            // A minute between checks, so no reload of the rule file falls within the tests.
            p.setProperty(a + ".ruleFilePollingFrequency", "60000");
        }
        p.setProperty(base + "rolling", SuppressingRollingFileAppender.class.getName());
        p.setProperty(base + "rolling.File", file("rolling.log").getPath());
        p.setProperty(base + "rolling.MaxFileSize", "1MB");
        p.setProperty(base + "rolling.MaxBackupIndex", "1");
        p.setProperty(base + "rolling.redirectFileLocation", file("rolling-redirect.log").getPath());
        // No redirectFileLocation for plain, which the redirect-without-file test depends on.
        p.setProperty(base + "plain", SuppressingRollingFileAppender.class.getName());
        p.setProperty(base + "plain.File", file("plain.log").getPath());
        p.setProperty(base + "console", SuppressingConsoleAppender.class.getName());
        // Follow makes the appender write to whatever System.out is at the time of writing. This
        // matters because System.out is swapped only after configure returns.
        p.setProperty(base + "console.Follow", "true");
        p.setProperty(base + "console.redirectFileLocation", file("console-redirect.log").getPath());
        // The test expects these to size the console appender's redirect file and limit its
        // backups.
        p.setProperty(base + "console.MaxFileSize", "16KB");
        p.setProperty(base + "console.MaxBackupIndex", "1");
        PropertyConfigurator.configure(p);
        System.setOut(new PrintStream(CONSOLE, true));
    }

    @AfterClass
    public static void restore() {
        System.setOut(STDOUT);
        LogManager.shutdown();
    }

    @Test
    public void rollingFileAppenderAppliesEachAction() throws IOException {
        logEachAction(Logger.getLogger("rolling"));
        assertEachAction(read("rolling.log"), read("rolling-redirect.log"));
    }

    @Test
    public void consoleAppenderAppliesEachActionAndRollsItsRedirectFile() throws IOException {
        logEachAction(Logger.getLogger("console"));
        assertEachAction(new String(CONSOLE.toByteArray(), StandardCharsets.UTF_8), read("console-redirect.log"));
        // Twenty more redirect_all events, each carrying a full stack trace, are expected to push
        // the redirect file past 16KB. With MaxBackupIndex 1, it must roll to a .1 backup and
        // never make a .2.
        for (int i = 0; i < 20; i++) {
            redirectAll(Logger.getLogger("console"));
        }
        assertTrue(file("console-redirect.log.1").exists());
        assertFalse(file("console-redirect.log.2").exists());
    }

    @Test
    public void lineRuleWinsOverMethodRule() throws IOException {
        // The call matches both the method rule suppress_all and the line rule
        // suppress_stacktrace, so a written message without its trace shows the line rule applied.
        lineOverMethod(Logger.getLogger("rolling"));
        String main = read("rolling.log");
        assertTrue(main.contains("lineOverMethod message"));
        assertFalse(main.contains("lineOverMethod trace"));
    }

    @Test
    public void redirectWithoutRedirectFileWritesWholeEventToMainFile() throws IOException {
        // plain has redirect rules for both helpers but no redirect file, so nothing may be
        // dropped: messages and traces must all reach plain.log.
        redirectAll(Logger.getLogger("plain"));
        redirectStacktrace(Logger.getLogger("plain"));
        String main = read("plain.log");
        for (String text : new String[] {"redirectAll message", "redirectAll trace", "redirectStacktrace message",
                "redirectStacktrace trace"}) {
            assertTrue(text, main.contains(text));
        }
    }

    private static void logEachAction(Logger log) {
        unruled(log);
        suppressAll(log);
        suppressStacktrace(log);
        redirectAll(log);
        redirectStacktrace(log);
    }

    /**
     * Positions pair up with found: unruled, suppressAll, suppressStacktrace, redirectAll,
     * redirectStacktrace, each as message then trace. So the main text keeps unruled whole plus
     * the messages of suppressStacktrace and redirectStacktrace. The redirect text holds all of
     * redirectAll and only redirectStacktrace's trace.
     */
    private static void assertEachAction(String main, String redirect) {
        assertEquals("main: " + main, "[true, true, false, false, true, false, false, false, true, false]",
                found(main).toString());
        assertEquals("redirect: " + redirect, "[false, false, false, false, false, false, true, true, false, true]",
                found(redirect).toString());
    }

    /** For each helper: whether its message, then its stack trace, is in the text. */
    private static java.util.List<Boolean> found(String text) {
        java.util.List<Boolean> found = new java.util.ArrayList<Boolean>();
        for (String name : new String[] {"unruled", "suppressAll", "suppressStacktrace", "redirectAll", "redirectStacktrace"}) {
            found.add(text.contains(name + " message"));
            found.add(text.contains(name + " trace"));
        }
        return found;
    }

    private static void unruled(Logger log) {
        log.error("unruled message", new Exception("unruled trace"));
    }

    private static void suppressAll(Logger log) {
        log.error("suppressAll message", new Exception("suppressAll trace"));
    }

    private static void suppressStacktrace(Logger log) {
        log.error("suppressStacktrace message", new Exception("suppressStacktrace trace"));
    }

    private static void redirectAll(Logger log) {
        log.error("redirectAll message", new Exception("redirectAll trace"));
    }

    private static void redirectStacktrace(Logger log) {
        log.error("redirectStacktrace message", new Exception("redirectStacktrace trace"));
    }

    /** Logs, unless log is null, on the line whose number it returns, so that a rule can name it. */
    private static int lineOverMethod(Logger log) {
        // The log call and the line-number lookup share one line, so the number returned, taken
        // from this method's own stack frame, is the line of the logging call.
        if (log != null) log.error("lineOverMethod message", new Exception("lineOverMethod trace")); return new Throwable().getStackTrace()[0].getLineNumber();
    }

    static File file(String name) {
        return new File(DIR, name);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Deletes only the files directly in dir, leaving subdirectories and dir itself. A missing dir
     * gives a null listing, and then nothing happens. RuleFileReloadTest uses it too.
     */
    static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}
