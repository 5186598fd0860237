/*
 * Sets up log4j from a properties file, then logs one info and one error event that no rule names,
 * and then one error event from each of four helper methods in turn. Each helper exists so that a
 * rule keyed on its method can single out its one event. The message texts state the effect
 * expected.
 */
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Configures log4j from example/logging/log4j.properties and logs, from a few methods, events
 * that the rules of example/logging/rules.txt act on. Start it from the project's root.
 */
public class LoggingExample {

    private static final Logger LOG = Logger.getLogger(LoggingExample.class);

    public static void main(String[] args) {
        // Must run before any logging below, or those events go out under whatever setup log4j had
        // before.
        PropertyConfigurator.configure("example/logging/log4j.properties");
        LOG.info("no rule: written unchanged");
        LOG.error("no rule: written with its stack trace", new IllegalStateException("unruled"));
        suppressAll();
        suppressStacktrace();
        redirectAll();
        redirectStacktrace();
    }

    private static void suppressAll() {
        LOG.error("suppress_all (rule on line 23): never written", new IllegalStateException("dropped"));
    }

    private static void suppressStacktrace() {
        LOG.error("suppress_stacktrace: written without its stack trace", new IllegalStateException("dropped"));
    }

    private static void redirectAll() {
        LOG.error("redirect_all: written to the redirect file only", new IllegalStateException("redirected"));
    }

    private static void redirectStacktrace() {
        LOG.error("redirect_stacktrace: message here, stack trace in the redirect file",
                new IllegalStateException("redirected trace"));
    }
}
