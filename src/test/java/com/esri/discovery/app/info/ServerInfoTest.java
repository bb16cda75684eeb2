/*
 * Starts one webapp on a site whose web server has an https port and whose token manager's short
 * timeout is "30", then checks what /rest/info and /rest/info/healthcheck answer. Every test talks
 * to the same running webapp, and the tests expect it to see changes made directly to the
 * SiteManager's site object. So each test that flips a site or machine flag restores the old value
 * in a finally block, so that later tests again see a ready, healthy site whatever order JUnit
 * picks.
 */
package com.esri.discovery.app.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.discovery.app.WebAppTestBase;

/**
 * Server info and health check over a site whose web server has an https port and whose token
 * manager gives short-lived tokens 30 minutes.
 */
class ServerInfoTest extends WebAppTestBase {

  @BeforeAll
  static void startWebapp() throws Exception {
    // The lambda edits the site JSON before the webapp starts, so the webapp reads the changed
    // settings on startup.
    start("serverinfo", site -> {
      site.getJSONObject("webServer").put("httpsPort", 6443);
      site.getJSONObject("security").getJSONObject("tokenManager").put("shortTimeout", "30");
    });
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  @Test
  void infoReportsSecureSoapUrlAndTheSiteTokenSettings() throws Exception {
    JSONObject info = json(get("/rest/info?f=json"));
    String soapUrl = info.getString("soapUrl");
    assertEquals(base + "/services", soapUrl);
    assertEquals(soapUrl.replaceFirst("http", "https"), info.getString("secureSoapUrl"));
    JSONObject authInfo = info.getJSONObject("authInfo");
    assertTrue(authInfo.getBoolean("isTokenBasedSecurity"));
    // The token services URL is built from the base in the same way, and it keeps a trailing
    // slash.
    assertEquals(base.replaceFirst("http", "https") + "/tokens/", authInfo.getString("tokenServicesUrl"));
    // The timeout was stored as the string "30" but must come back as the number 30.
    assertEquals(30, authInfo.getInt("shortLivedTokenValidity"));
    assertTrue(!info.has("owningSystemUrl"), info.toString());

    // Without f=json the same route answers an HTML page that still shows the JSON fields.
    HttpResponse<String> page = get("/rest/info");
    assertTrue(page.body().contains("<title>Server Info</title>") && page.body().contains("secureSoapUrl"), page.body());
  }

  @Test
  void infoAnswers500WhileTheSiteIsNotReady() throws Exception {
    JSONObject site = SiteManager.getInstance().site();
    // Only this flag changes; the finally block sets it back so the other tests see a ready site.
    site.put("siteReady", false);
    try {
      JSONObject error = json(get("/rest/info?f=json")).getJSONObject("error");
      assertEquals(500, error.getInt("code"));
      assertTrue(error.getString("message").endsWith(" site is not ready yet"), error.toString());
    } finally {
      site.put("siteReady", true);
    }
  }

  @Test
  void healthCheckAnswersTheLicenceRefusalOnceTheSiteIsHealthy() throws Exception {
    HttpResponse<String> response = get("/rest/info/healthcheck?f=json");
    assertEquals(404, response.statusCode());
    String message = json(response).getJSONObject("error").getString("message");
    assertTrue(message.endsWith(" license is not valid"), message);
  }

  @Test
  void healthCheckRefusesAMachineInMaintenanceAndASiteNotReady() throws Exception {
    JSONObject site = SiteManager.getInstance().site();
    JSONObject machine = site.getJSONArray("machines").getJSONObject(0);
    // A machine in maintenance and a machine that is not local both give the same maintenance
    // message.
    assertHealth("Machine under maintenance.", machine, "underMaintenance", true);
    assertHealth("Machine under maintenance.", machine, "local", false);
    String notReady = " site is not ready yet";
    // Each of the three site flags gives the not-ready message on its own, because assertHealth
    // restores each flag before the next call.
    assertHealth(notReady, site, "siteReady", false);
    assertHealth(notReady, site, "siteBeingCreated", true);
    assertHealth(notReady, site, "servicesStarted", false);
  }

  /** Sets the flag, checks the end of the health check's 404 message, and puts the flag back. */
  private static void assertHealth(String message, JSONObject owner, String flag, boolean value) throws Exception {
    // org.json's get throws when the key is missing, so the flag must already exist on the owner
    // object.
    Object before = owner.get(flag);
    owner.put(flag, value);
    try {
      HttpResponse<String> response = get("/rest/info/healthcheck?f=json");
      assertEquals(404, response.statusCode(), flag);
      String answer = json(response).getJSONObject("error").getString("message");
      assertTrue(answer.endsWith(message), flag + ": " + answer);
    } finally {
      // The old value goes back even when an assertion fails, so one failing case cannot leak into
      // later requests.
      owner.put(flag, before);
    }
  }
}
