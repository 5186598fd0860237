/*
 * Copies example/tomcat to target/example-tomcat, points the copied server.xml at a free loopback
 * port, appends the given lines to the copied catalina.properties, and starts Tomcat there through
 * Bootstrap. get then sends requests to that port. The constructor does all the setup, so an
 * instance is a running server until stop is called.
 */
package com.valvirex.gid.tomcat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.startup.Bootstrap;

/**
 * Starts Tomcat 6, as its Bootstrap does, on a copy of example/tomcat with a free loopback port and
 * extra catalina.properties lines. Tomcat reads catalina.properties once per JVM: one start a JVM.
 */
public class ExampleTomcat {

    private final Bootstrap bootstrap = new Bootstrap();
    private final int port;

    public ExampleTomcat(String... catalinaProperties) throws Exception {
        Path example = new File("example/tomcat").toPath();
        Path base = new File("target/example-tomcat").toPath();
        // Files.walk gives each directory before its contents, so createDirectories runs before
        // any copy into it. REPLACE_EXISTING resets files from a previous run, which keeps the
        // appended properties from piling up.
        try (Stream<Path> paths = Files.walk(example)) {
            for (Path from : paths.collect(Collectors.toList())) {
                Path to = base.resolve(example.relativize(from));
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Port 0 asks the system for a free port. The socket is closed at the end of the block, so
        // Tomcat can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path serverXml = base.resolve("conf/server.xml");
        String xml = new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8);
        // Replaces every exact port="8086" with the chosen port, and other ports in server.xml
        // stay as they are.
        Files.write(serverXml, xml.replace("port=\"8086\"", "port=\"" + port + "\"").getBytes(StandardCharsets.UTF_8));
        Files.write(base.resolve("conf/catalina.properties"), java.util.Arrays.asList(catalinaProperties),
                StandardOpenOption.APPEND);
        // Both point at the copy, so Tomcat reads its conf from there.
        System.setProperty("catalina.base", base.toAbsolutePath().toString());
        System.setProperty("catalina.home", base.toAbsolutePath().toString());
        bootstrap.init();
        bootstrap.start();
    }

    public void stop() throws Exception {
        bootstrap.stop();
    }

    /** Sends a GET for the path; returns the status, the named header and the body. */
    public String[] get(String path, String header, String ifModifiedSince) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (ifModifiedSince != null) {
            connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
        }
        int status = connection.getResponseCode();
        // Error statuses carry their body on the error stream, which can be null, and the body is
        // then empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = "";
        if (in != null) {
            // Joining lines with a newline drops a trailing newline and any carriage return, so
            // callers compare with trimmed text.
            List<String> lines = new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8))
                    .lines().collect(Collectors.toList());
            body = String.join("\n", lines);
        }
        return new String[] {String.valueOf(status), connection.getHeaderField(header), body};
    }
}
