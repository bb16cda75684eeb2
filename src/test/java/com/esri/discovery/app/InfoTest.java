/*
 * Checks that the webapp, started over the unchanged site, answers /rest/info both as JSON and as
 * an HTML page. It also checks that an unknown resource is answered as a JSON error.
 */
package com.esri.discovery.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The webapp starts as web.xml joins it and answers the server info resource.
 */
class InfoTest extends WebAppTestBase {

  @BeforeAll
  static void startWebapp() throws Exception {
    // The empty site change keeps the site as read. The name "info" gives this class its own work
    // folder and config file under target/test-work/info.
    start("info", site -> { });
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  @Test
  void infoAnswersVersionsSoapUrlAndAuthInfo() throws Exception {
    HttpResponse<String> response = get("/rest/info?f=json");
    assertEquals(200, response.statusCode(), response.body());
    JSONObject info = json(response);
    assertEquals(11.5, info.getDouble("currentVersion"));
    assertEquals("11.5.0", info.getString("fullVersion"));
    assertTrue(info.getString("soapUrl").endsWith("/arcgis/services"), info.toString());
    JSONObject authInfo = info.getJSONObject("authInfo");
    assertTrue(authInfo.getBoolean("isTokenBasedSecurity"));
    assertEquals(60, authInfo.getInt("shortLivedTokenValidity"));
  }

  @Test
  void infoPageIsHtml() throws Exception {
    HttpResponse<String> response = get("/rest/info");
    assertEquals(200, response.statusCode(), response.body());
    assertTrue(response.body().contains("<title>Server Info</title>"), response.body());
  }

  @Test
  void unknownResourceAnswersJsonError404() throws Exception {
    HttpResponse<String> response = get("/rest/nosuch?f=json");
    // The 404 is read from the code in the JSON error body. The HTTP status is not checked.
    assertEquals(404, json(response).getJSONObject("error").getInt("code"), response.body());
  }
}
