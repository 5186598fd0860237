/*
 * Starts one Tomcat for the whole class and checks the valve on two kinds of request. A 404 must
 * come back as the example's error.html, marked no-store and with a past Expires. A 304 must leave
 * Cache-control unset.
 */
package com.valvirex.gid.tomcat.valve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.valvirex.gid.tomcat.ExampleTomcat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The valve as the example's Host error report valve, in Tomcat 6. */
public class GidCustomErrorReportingValveTest {

    private static ExampleTomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new ExampleTomcat();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
    }

    @Test
    public void missingPageGetsTheCustomPageUncached() throws Exception {
        String page = new String(Files.readAllBytes(Paths.get("example/tomcat/error.html")), StandardCharsets.UTF_8);
        // Trimmed because get joins the body's lines and drops the final newline.
        assertArrayEquals(new String[] {"404", "no-store", page.trim()}, tomcat.get("/missing.html", "Cache-control", null));
        assertEquals("Thu, 01 Dec 1994 16:00:00 GMT", tomcat.get("/missing.html", "Expires", null)[1]);
    }

    @Test
    public void statusBelow400IsLeftAlone() throws Exception {
        // An If-Modified-Since far in the future makes the server answer 304 for index.html, so
        // the valve sees a status below 400.
        String[] notModified = tomcat.get("/index.html", "Cache-control", "Fri, 01 Jan 2100 00:00:00 GMT");
        assertEquals("304", notModified[0]);
        assertNull(notModified[1]);
    }
}
