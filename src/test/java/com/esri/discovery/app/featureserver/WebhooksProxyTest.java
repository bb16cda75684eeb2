/*
 * Checks that webhook requests to a feature service admin URL are forwarded over HTTPS to the
 * admin path of the host the request came in for. Before the webapp starts, a local HTTPS endpoint
 * is set up with a freshly generated key pair that this JVM is told to trust, and it echoes each
 * request back as JSON. The webapp's connectors get Jetty's forwarded-header customizer, so send
 * can make a request look as if it came through a TLS proxy on the endpoint's host and port.
 * Without those headers the forwarding fails with a 500.
 */
package com.esri.discovery.app.featureserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.discovery.app.WebAppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Webhooks go over HTTPS to the admin endpoint of the same host: an endpoint made here, with a
 * key pair this JVM trusts, reached as through a TLS proxy (Jetty takes the request URL's scheme
 * and host from the X-Forwarded headers).
 */
class WebhooksProxyTest extends WebAppTestBase {

  private static final String PASS = "changeit";
  private static final String WEBHOOKS = "/rest/admin/services/Hosted/Parcels/FeatureServer/webhooks?f=json";
  /**
   * Listens on an ephemeral port. send and the forwarded headers read the port from it, so it must
   * be started before any test.
   */
  private static HttpsServer endpoint;

  @BeforeAll
  static void startEndpointAndWebapp() throws Exception {
    File store = new File("target/test-work/webhooks-endpoint.p12");
    store.getParentFile().mkdirs();
    // Removes any earlier store, since keytool would fail if the same alias already existed.
    store.delete();
    // The certificate names localhost as CN and SAN, so host name checks pass when the endpoint is
    // reached as localhost.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "endpoint", "-keyalg", "RSA", "-validity", "2",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // The generated store is also the JVM-wide trust store. The default SSL context reads these
    // properties when it is first built, so they are set before anything uses HTTPS.
    System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStorePassword", PASS);

    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, PASS.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASS.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    // Only key managers are given; null trust managers and random source make init use the
    // defaults.
    ssl.init(kmf.getKeyManagers(), null, null);
    endpoint = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    endpoint.setHttpsConfigurator(new HttpsConfigurator(ssl));
    // Only paths under /arcgis/admin/services/ reach answer, which is where forwarded webhook
    // requests are expected to land.
    endpoint.createContext("/arcgis/admin/services/", WebhooksProxyTest::answer);
    endpoint.start();

    // The webapp starts only after the endpoint, since the forwarded host must name a port that is
    // already listening.
    start("webhooks", site -> { }, "enableSecurity", "false");
    // Without the customizer Jetty ignores X-Forwarded-Proto and X-Forwarded-Host, and the request
    // URL keeps its plain-HTTP scheme and own host.
    for (Connector connector : server.getConnectors()) {
      connector.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration()
          .addCustomizer(new ForwardedRequestCustomizer());
    }
  }

  @AfterAll
  static void stopAll() throws Exception {
    stop();
    // Stops the endpoint with no delay for open exchanges.
    endpoint.stop(0);
  }

  /** Answers with what it received. */
  private static void answer(HttpExchange exchange) throws IOException {
    // A missing X-Hook-Test header becomes the text "null" through String.valueOf, so its absence
    // shows up in the echo.
    byte[] body = new JSONObject()
        .put("method", exchange.getRequestMethod())
        .put("path", exchange.getRequestURI().getPath())
        .put("query", exchange.getRequestURI().getQuery())
        .put("hookHeader", String.valueOf(exchange.getRequestHeaders().getFirst("X-Hook-Test")))
        .put("body", new String(exchange.getRequestBody().readAllBytes(), UTF_8))
        .toString().getBytes(UTF_8);
    exchange.getResponseHeaders().set("X-Hook-Endpoint", "answered");
    // The length is given up front, so the response is sent with a fixed Content-Length.
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * The forwarded headers point the request URL at the endpoint's host and port over https.
   * X-Hook-Test is always added, so tests can check that request headers are passed on.
   */
  private static HttpResponse<String> send(HttpRequest.Builder request, boolean throughTlsProxy) throws Exception {
    if (throughTlsProxy) {
      request.header("X-Forwarded-Proto", "https").header("X-Forwarded-Host", "localhost:" + endpoint.getAddress().getPort());
    }
    return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
        .send(request.header("X-Hook-Test", "hook-1").build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void webhooksRequestsAreForwardedToAdminEndpointOfSameHost() throws Exception {
    HttpResponse<String> posted = send(HttpRequest.newBuilder(URI.create(base + WEBHOOKS))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("name=parcel+edits&changeTypes=*")), true);
    assertEquals(200, posted.statusCode(), posted.body());
    assertEquals("answered", posted.headers().firstValue("X-Hook-Endpoint").orElse(null));
    JSONObject received = json(posted);
    assertEquals("POST", received.getString("method"));
    // The forwarded path joins name and type with a dot (Hosted/Parcels.FeatureServer) below
    // /arcgis/admin/services, and the query keeps f=json.
    assertEquals("/arcgis/admin/services/Hosted/Parcels.FeatureServer/webhooks", received.getString("path"));
    assertEquals("f=json", received.getString("query"));
    assertEquals("hook-1", received.getString("hookHeader"));
    String body = received.getString("body");
    assertTrue(body.contains("name=parcel+edits") && body.contains("changeTypes=*"), body);

    // a custom server object type of the site counts as a service type
    JSONObject got = json(send(HttpRequest.newBuilder(URI.create(base
        + "/rest/admin/services/Hosted/Parcels/VersionManagementServer/webhooks?f=json")), true));
    assertEquals("GET", got.getString("method"));
    assertEquals("/arcgis/admin/services/Hosted/Parcels.VersionManagementServer/webhooks", got.getString("path"));
    // A GET has no body, so the endpoint echoes an empty string.
    assertEquals("", got.getString("body"));
  }

  @Test
  void plainHttpRequestUrlCannotBeForwarded() throws Exception {
    // Without forwarded headers the request URL is the webapp's own plain-HTTP address.
    HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(base + WEBHOOKS)), false);
    JSONObject error = json(response).getJSONObject("error");
    assertEquals(500, error.getInt("code"));
    // The failure is reported as error code 500, with a message that names HttpsURLConnection.
    assertTrue(error.getString("message").contains("HttpsURLConnection"), response.body());
  }
}
