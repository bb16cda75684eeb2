package com.esri.discovery.app.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.discovery.app.WebAppTestBase;

/**
 * Server info of a site that takes portal tokens: the portal's token URL is reported only to
 * requests whose host it shares.
 */
class PortalInfoTest extends WebAppTestBase {

  private static final String TOKEN_URL = "https://localhost:7443/portal/sharing/rest/generateToken";

  @BeforeAll
  static void startWebapp() throws Exception {
    start("portalinfo", site -> {
      JSONObject security = site.getJSONObject("security");
      security.put("authenticationMode", AuthenticationMode.ARCGIS_PORTAL_TOKEN.name());
      security.getJSONObject("portal").put("tokenServiceUrl", TOKEN_URL)
          .put("owningSystemUrl", "https://localhost:7443/portal");
    });
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  @Test
  void infoReportsThePortalTokenUrlOnlyToItsOwnHost() throws Exception {
    JSONObject info = json(get("/rest/info?f=json"));
    JSONObject authInfo = info.getJSONObject("authInfo");
    assertTrue(authInfo.getBoolean("isTokenBasedSecurity"));
    assertEquals(TOKEN_URL, authInfo.getString("tokenServicesUrl"));
    assertTrue(!authInfo.has("shortLivedTokenValidity"), authInfo.toString());
    assertEquals("https://localhost:7443/portal", info.getString("owningSystemUrl"));

    String localhost = base;
    base = base.replace("localhost", "127.0.0.1");
    try {
      info = json(get("/rest/info?f=json"));
    } finally {
      base = localhost;
    }
    assertEquals("", info.getJSONObject("authInfo").getString("tokenServicesUrl"));
    assertEquals("https://localhost:7443/portal", info.getString("owningSystemUrl"));
  }
}
