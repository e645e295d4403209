package com.lanvebex.rest.service.lifecycle;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer;

import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesApplication;

import com.lanvebex.platform.restServices.DiscoveryServices;

import standin.Store;

/**
 * Test harness: the two applications (ApplicationConfig and the CAA web services) in an embedded
 * Jetty, started as the container starts the war (Jersey's initializer, each on its own
 * {@code @ApplicationPath}), on a free localhost port, over the sample data file.
 */
public final class TestServer {

	public static final String LIFECYCLE = "/resources/lifecycle";
	public static final String CAA = "/resources/v1/modeler/dslc";

	private static Server server;
	private static int port;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public record Answer(int status, String body) {
	}

	private TestServer() {
	}

	/**
	 * Starts the server on first use only, once per JVM; synchronized so tests running in parallel
	 * do not start two.
	 */
	public static synchronized String base() throws Exception {
		if (server == null) {
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			context.setContextPath("/");
			// Both applications share one context; Jersey's initializer places each under its own
			// @ApplicationPath.
			context.addServletContainerInitializer(new JerseyServletContainerInitializer(), ApplicationConfig.class, CAAWebServicesApplication.class);
			Server s = new Server();
			ServerConnector connector = new ServerConnector(s);
			connector.setHost("127.0.0.1");
			// Port 0 lets the system pick a free port; the real port is known only after start.
			connector.setPort(0);
			s.addConnector(connector);
			s.setHandler(context);
			s.start();
			port = connector.getLocalPort();
			// Set after start, because only then is the port known; discovery answers then point
			// at this server.
			System.setProperty(DiscoveryServices.PUBLIC_URL_PROPERTY, "http://127.0.0.1:" + port);
			// Assigned last, so a start that throws leaves server null and the next call tries
			// again.
			server = s;
		}
		return "http://127.0.0.1:" + port;
	}

	/** Loads the test data again, so that a test starts from the file's state. */
	public static void reset() {
		// Only the store is reloaded; the running server keeps its state there, so reloading is
		// enough.
		Store.reload();
	}

	public static Answer post(String path, String json) throws Exception {
		return post(path, json, new String[0]);
	}

	/** POST with extra request headers given as name, value pairs (e.g. "ENO_CSRF_TOKEN", "t" for the CAA services). */
	public static Answer post(String path, String json, String... headers) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base() + path))
				.header("Content-Type", "application/json").header("Accept", "application/json");
		// Headers come in name, value pairs; a trailing name without a value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2)
			builder.header(headers[i], headers[i + 1]);
		HttpRequest request = builder.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
		// HttpClient does not throw on error statuses, so 4xx and 5xx answers come back as an
		// Answer.
		HttpResponse<String> r = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		return new Answer(r.statusCode(), r.body());
	}

	public static Answer get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path)).header("Accept", "application/json").GET().build();
		HttpResponse<String> r = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		return new Answer(r.statusCode(), r.body());
	}
}
