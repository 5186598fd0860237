/*
 * Starts Tomcat with the valve's page path set to a file that does not exist, asks for a missing
 * page, and expects a 404 whose body has the default page's heading.
 */
package com.valvirex.gid.tomcat.valve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.gid.tomcat.ExampleTomcat;

import org.junit.Test;

/** The generated page, with the configured message, when the custom page's file is missing. */
public class DefaultErrorPageTest {

    @Test
    public void missingErrorPageFileGivesTheDefaultPageWithTheMessage() throws Exception {
        ExampleTomcat tomcat = new ExampleTomcat(
                "com.valvirex.gid.tomcat.valve.GidCustomErrorReportingValve.path=example/tomcat/no-such-page.html");
        try {
            String[] response = tomcat.get("/missing.html", "Cache-control", null);
            assertEquals("404", response[0]);
            // The body is passed as the assertion message, so a failure shows what came back.
            assertTrue(response[2], response[2].contains("<h1>Sorry, the page cannot be displayed</h1>"));
        } finally {
            tomcat.stop();
        }
    }
}
