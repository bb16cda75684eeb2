/*
 * Starts the webapp once with changed REST config keys and a changed site. The site has its
 * services directory disabled, no uploads directory and its own content security policy. Each test
 * then checks one effect over HTTP or in the console and REST log output.
 */
package com.esri.discovery.app.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.discovery.app.WebAppTestBase;

/**
 * The REST config keys and the site's settings read at start-up: a site whose services directory
 * is disabled, with no uploads directory and its own content security policy.
 */
class ConfigKeysTest extends WebAppTestBase {

  private static final String CSP = "default-src 'none'";
  /**
   * Collects what the webapp writes to System.err during start-up, for the console test to read.
   */
  private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

  @BeforeAll
  static void startWebapp() throws Exception {
    PrintStream err = System.err;
    // System.err is swapped only around start and restored in finally. Only start-up console
    // output lands in console.
    System.setErr(new PrintStream(console, true));
    try {
      start("configkeys", site -> {
        site.put("servicesDirectory", new JSONObject().put("enabled", "false"));
        site.put("cspForRest", CSP);
        // A short interval, together with the 1.5 second sleep below, gives tracking time to write
        // to the log if it ran.
        site.getJSONObject("systemProperties").getJSONObject("bandWidthTracking").put("scheduledInterval", 1);
        JSONArray directories = site.getJSONArray("directories");
        // Walks backward so that removing an entry does not skip the one after it.
        for (int i = directories.length() - 1; i >= 0; i--) {
          if (directories.getJSONObject(i).getString("type").equals("UPLOADS")) {
            directories.remove(i);
          }
        }
      }, "enableSecurity", "false", "allowedOrigins", "https://app.example.com , tools.example.org",
          "callbackFunctionsEnabled", "true", "logLevel", "warning", "consoleLogging", "true");
    } finally {
      System.setErr(err);
    }
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  @Test
  void theSiteDisabledTheServicesDirectoryAtStart() throws Exception {
    assertEquals(403, get("/rest/services").statusCode());
    assertEquals(200, get("/rest/services?f=json").statusCode());
  }

  @Test
  void corsHeaderOnlyForAListedOrigin() throws Exception {
    assertEquals(Optional.of("https://app.example.com"), allowedOrigin("https://app.example.com"));
    // The listed tools.example.org has no scheme or port, yet an http origin with port 8080 gets
    // its own value echoed back. The spaces around the comma in the key do no harm.
    assertEquals(Optional.of("http://tools.example.org:8080"), allowedOrigin("http://tools.example.org:8080"));
    assertEquals(Optional.empty(), allowedOrigin("https://other.example.com"));
  }

  @Test
  void jsonpWrapperWhenACallbackIsAsked() throws Exception {
    HttpResponse<String> response = get("/rest/info?f=json&callback=show");
    assertTrue(response.body().startsWith("show({") && response.body().endsWith("});"), response.body());
    assertTrue(get("/rest/info?f=json").body().startsWith("{"));
  }

  @Test
  void logLevelAndConsoleLoggingRuleTheConsole() throws Exception {
    String out = console.toString();
    // With logLevel warning, the console holds the 9012 warning but not the 9011 start-up message.
    assertTrue(out.contains("WARNING: 9012$NO_UPLOAD_DIRS_CONFIGURED"), out);
    assertFalse(out.contains("9011$APP_INIT_COMPLETE"), out);
    String log = restLog("configkeys");
    assertTrue(log.contains(" WARNING 9012 No uploads directory is configured."), log);
    assertFalse(log.contains("Uploads directory:"), log);
  }

  @Test
  void bandwidthTrackingTurnedOffNeverRuns() throws Exception {
    // Waits 1.5 seconds, long enough for tracking to run at its short interval if it were on.
    Thread.sleep(1500);
    assertFalse(restLog("configkeys").contains("Bandwidth usage tracking"));
  }

  @Test
  void contentSecurityPolicyOnHtmlAnswersOnly() throws Exception {
    // The policy goes on the HTML and pjson answers only, not on plain JSON, the login page or
    // tile files.
    assertEquals(Optional.of(CSP), csp("/rest/info"));
    assertEquals(Optional.of(CSP), csp("/rest/info?f=pjson"));
    assertEquals(Optional.empty(), csp("/rest/info?f=json"));
    assertEquals(Optional.empty(), csp("/rest/login"));
    assertEquals(Optional.empty(), csp("/rest/directories/cache/Layers/tile/0/0/0"));
  }

  private static Optional<String> allowedOrigin(String origin) throws Exception {
    return client().send(HttpRequest.newBuilder(URI.create(base + "/rest/info?f=json")).header("Origin", origin).build(),
        HttpResponse.BodyHandlers.ofString()).headers().firstValue("Access-Control-Allow-Origin");
  }

  private static Optional<String> csp(String path) throws Exception {
    return get(path).headers().firstValue("Content-Security-Policy");
  }
}
