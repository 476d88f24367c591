package org.qualaria.sciqldemo.actions;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sciql.MonetServer;

/**
 * The pages of the web app that Jetty serves on localhost:8080, asked as a browser asks them; the
 * database stand-in is started once, on the port that web.xml names.
 */
class Pages {

	static final String SITE = "http://localhost:8080";

	static {
		try {
			// The port must be the one web.xml names. The class's static block runs once per JVM,
			// so the server starts only once. If it fails, every later use of Pages throws
			// NoClassDefFoundError.
			MonetServer.start(50000);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Open an action: a GET without parameters, else a form's POST of name, value, ... */
	static String open(String action, String... parameters) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(SITE + "/" + action).openConnection();
		if (parameters.length > 0) {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < parameters.length; i += 2) {
				// Only the values are URL-encoded, so names must need no encoding. An odd number
				// of parameters throws.
				form.append(i > 0 ? "&" : "").append(parameters[i]).append('=')
						.append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
			}
			// Writing a body turns the request into a POST.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// For an error status, getInputStream throws, so an error page fails the test.
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The text of the page's output. */
	static String output(String page) {
		Matcher m = Pattern.compile("(?s)<pre>(.*?)</pre>").matcher(page);
		// If the page has no <pre>, group throws IllegalStateException.
		m.find();
		// &amp; is replaced last, so "&amp;gt;" becomes "&gt;", not ">".
		return m.group(1).replace("&gt;", ">").replace("&lt;", "<").replace("&quot;", "\"")
				.replace("&amp;", "&");
	}
}
