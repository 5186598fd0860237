/*
 * Replaces the body of error responses (status 400 and above) with one fixed HTML page. start()
 * reads that page once from the file named by a system property into the content field; if this
 * fails for any reason, it builds a simple fallback page around a configurable message. For each
 * error, report() skips responses that already carry body content, looks up the standard status
 * report for the code, and writes the cached page with no-cache headers. The status report is
 * written only while content is null, that is, before start() or after stop().
 */
package com.valvirex.gid.tomcat.valve;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.util.RequestUtil;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * This class provides a custom Error Reporting valve that overrides the Tomcat
 * default error page. This provides a mechanism to display a user friendly
 * page for responses with an error status (400 and above).
 * 
 * To use it, modify the catalina.properties file from your conf/ directory:
 * <ul>
 * <li>add the following properties to the catalina.properties file</li>
 * <li>com.valvirex.gid.tomcat.valve.GidCustomErrorReportingValve.path=/path-to-your
 * -error-page.html <em>--- specify absolute path here</em></li>
 * <li>com.valvirex.gid.tomcat.valve.GidCustomErrorReportingValve.message=Sorry, the
 * page cannot be displayed</li>
 * </ul>
 * 
 * If the error page cannot be loaded, a default page showing the message is
 * used. If the message wasn't specified, it will use a generic default.
 * 
 */
public class GidCustomErrorReportingValve extends ErrorReportValve implements Lifecycle {

	private static final Log LOGGER = LogFactory.getLog(GidCustomErrorReportingValve.class);
	/**
	 * Cached page body. start() sets it and stop() clears it; getContent falls back to the status
	 * report text while it is null.
	 */
	private String content;

	/**
	 * A null or empty path throws IllegalArgumentException, which start() catches so that it
	 * switches to the fallback page. The file is not checked for existence here; a missing file
	 * only fails when FileInputStream opens it.
	 */
	private static File getFileFromPath(String path) {
		if ((path == null) || (path.length() == 0)) {
			throw new IllegalArgumentException(
					"Error page path was not specified correctly. The path was set to: '" + path + "'");
		}

		File file = new File(path);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Trying to read the custom error page content from: " + file.getAbsolutePath());
		}
		return file;
	}

	/**
	 * Decodes the file as UTF-8 line by line and appends the platform line separator after every
	 * line. For example, "a\r\nb" becomes "a", separator, "b", separator, so a trailing separator
	 * is always added. Exceptions propagate to start().
	 */
	protected static String loadContentFromPath(String path) throws Exception {
		File inputFile = getFileFromPath(path);
		InputStream inputStream = null;
		BufferedReader reader = null;
		try {
			inputStream = new FileInputStream(inputFile);
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuffer fileContent = new StringBuffer();
			String lineRead = null;
			while ((lineRead = reader.readLine()) != null) {
				fileContent.append(lineRead);
				fileContent.append(System.getProperty("line.separator"));
			}
			return fileContent.toString();
		} finally {
			// Covers the case where the stream opened but the reader was never built; the stream
			// is still closed directly.
			closeResources(inputStream, reader);
			inputStream = null;
			reader = null;
			inputFile = null;
		}
	}

	protected static void closeResources(InputStream inputStream, BufferedReader reader) {
		closeReader(reader);
		closeInputStream(inputStream);
	}

	/**
	 * Close failures are logged and swallowed so they cannot replace the returned content or the
	 * exception already being thrown.
	 */
	private static void closeInputStream(InputStream inputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

	private static void closeReader(BufferedReader reader) {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (Exception e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * The message goes into both the title and the h1 without escaping. It comes only from the
	 * system property or the built-in sentence.
	 */
	protected static String getDefaultContent(String message) {
		StringBuffer sBuffer = new StringBuffer(1024);
		sBuffer.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict");
		sBuffer.append("//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		sBuffer.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en-US\" lang=\"en-US\">");
		sBuffer.append("    <head>");
		sBuffer.append("        <title>" + message + "</title>");
		sBuffer.append("        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
		sBuffer.append("        <meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />");
		sBuffer.append("        <meta name=\"robots\" content=\"noindex,nofollow\">");
		sBuffer.append("");
		sBuffer.append("        <style type=\"text/css\">");
		sBuffer.append("            body{font-family:\"Lucida Grande\",Verdana,Arial,Sans-serif;");
		sBuffer.append("font-size:10px;color:#666;margin:0px;padding:0px; background-color: white; text-align: center; }");
		sBuffer.append("            #bodyContainer{width:770px; margin-left:auto; margin-right: auto; ");
		sBuffer.append("margin-top:100px; text-align: left; padding: 30px; height: 300px;}");
		sBuffer.append("            h1 { font-size: 14px; font-weight: bold; color: #333; }");
		sBuffer.append("        </style>");
		sBuffer.append("    </head>");
		sBuffer.append("    <body>");
		sBuffer.append("        <div id=\"bodyContainer\">");
		sBuffer.append("            <br/>");
		sBuffer.append("            <h1>" + message + "</h1>");
		sBuffer.append("            <br/>");
		sBuffer.append("        </div>");
		sBuffer.append("    </body>");
		sBuffer.append("</html>");
		return sBuffer.toString();
	}

	@Override
	protected void report(Request request, Response response, Throwable throwable) {

		int statusCode = response.getStatus();

		// Status codes below 400 are left alone. Content already written by the application is not
		// overwritten or appended to.
		if (reportingDisallowed(response, statusCode)) {
			return;
		}

		String report = getReportForStatusCode(response, statusCode);

		if (report == null) {
			return;
		}

		writeReportToResponse(report, response);
	}

	private boolean reportingDisallowed(Response response, int statusCode) {
		return statusCode < 400 || response.getContentCount() > 0;
	}

	/**
	 * The message passes through RequestUtil.filter, and null becomes empty. The key is "http."
	 * plus the code, for example "http.404". If the lookup throws, the result is null and report()
	 * writes nothing at all, not even the custom page.
	 */
	private String getReportForStatusCode(Response response, int statusCode) {
		String message = RequestUtil.filter(response.getMessage());
		if (message == null) {
			message = "";
		}

		String report = null;
		try {
			report = sm.getString("http." + statusCode, message);
		} catch (Throwable ignore) {
			// unknown status code, no report
		}
		return report;
	}

	private void writeReportToResponse(String report, Response response) {
		try {
			// Header setup has its own try, so a failure there is only logged at debug level and
			// the body is still written.
			try {
				response.setContentType("text/html");
				response.setCharacterEncoding("utf-8");
				// Prevent caching of the error page
				response.addHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
				response.addHeader("Cache-control", "no-store");
			} catch (Throwable t) {
				if (container.getLogger().isDebugEnabled()) {
					container.getLogger().debug("status.setContentType", t);
				}
			}
			// With no reporter writer, nothing is written. IOException and IllegalStateException
			// from writing are dropped silently.
			Writer writer = response.getReporter();
			if (writer != null) {
				writer.write(getContent(report));
			}
		} catch (IOException e) {
			// ignored
		} catch (IllegalStateException e) {
			// ignored
		}
	}

	/**
	 * The custom or fallback page always takes precedence over the status report.
	 */
	private String getContent(String report) {
		if (content != null) {
			return content;
		} else {
			return report;
		}
	}

	/**
	 * A missing property (null path) and an unreadable file both end in the catch block, so
	 * content is non-null once start() returns.
	 */
	public void start() throws LifecycleException {
		try {
			String path = getContentPath();
			this.content = loadContentFromPath(path);
		} catch (Exception e) {
			String errorMessage = "The Custom Error Valve was unable to load a customized error page. "
					+ "This could likely be caused by a missing JVM argument that specifies the path"
					+ " to the file. This can be corrected by specifying the absolute location of "
					+ "the custom error page (which should be an HTML file) using "
					+ "-Dcom.valvirex.gid.tomcat.valve.GidCustomErrorReportingValve.path in the "
					+ "catalina.properties file. This server will now default to a generic error "
					+ "page that does not display a stack trace to the end user - however, this "
					+ "configuration fix should be applied to provide a application specific error"
					+ " page content.";

			LOGGER.error(errorMessage, e);

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Loading a hardcode default content as we were unable to load a customized one");
			}
			String message = getDefaultDisplayMessage();
			this.content = getDefaultContent(message);
		}
	}

	/**
	 * A missing or empty property falls back to the built-in sentence.
	 */
	private String getDefaultDisplayMessage() {
		String message = System.getProperty("com.valvirex.gid.tomcat.valve.GidCustomErrorReportingValve.message");
		if (message == null || message.length() == 0) {
			message = "Sorry, this page cannot be displayed.";
		}
		return message;
	}

	/**
	 * Only warns; a null or empty value is returned unchanged so that getFileFromPath rejects it.
	 */
	private String getContentPath() {
		String path = System.getProperty("com.valvirex.gid.tomcat.valve.GidCustomErrorReportingValve.path");

		if (path == null || path.length() == 0) {
			LOGGER.warn("couldn't retrieve path as a system property! Was it set?");
		}
		return path;
	}

	/**
	 * After stop, reports fall back to the status report text until start() runs again.
	 */
	public void stop() throws LifecycleException {
		content = null;
	}

	/**
	 * Listener registration is not supported; listeners are discarded, and findLifecycleListeners
	 * always returns an empty array.
	 */
	public void addLifecycleListener(LifecycleListener listener) {
		// Do nothing
	}

	public LifecycleListener[] findLifecycleListeners() {
		return new LifecycleListener[0];
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		// Do nothing
	}

}
