/*
 * Starts a webapp whose site takes portal tokens, with the portal's token URL and owning system
 * URL on localhost:7443. The tests swap the base class's shared base URL to another host, and
 * restore it in a finally block so later requests go back to localhost. They check that /rest/info
 * reports the token URL only when the request host matches or shares a domain with it, and that
 * owningSystemUrl is reported either way. DiscoveryUrlUtil.isSameDomain is also checked directly.
 * A restricted page without sign-in must redirect to the login page, carrying the page's full URL.
 */
package com.esri.discovery.app.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.discovery.app.WebAppTestBase;
import com.esri.discovery.app.util.DiscoveryUrlUtil;

/**
 * Server info of a site that takes portal tokens: the portal's token URL is reported only to
 * requests whose host or domain it shares; a restricted page sends the browser to the portal's
 * sign-in, which returns to the page.
 */
class PortalInfoTest extends WebAppTestBase {

  private static final String TOKEN_URL = "https://localhost:7443/portal/sharing/rest/generateToken";

  @BeforeAll
  static void startWebapp() throws Exception {
    start("portalinfo", site -> {
      JSONObject security = site.getJSONObject("security");
      security.put("authenticationMode", AuthenticationMode.ARCGIS_PORTAL_TOKEN.name());
      // The token URL's host is localhost, the same host base uses, so requests through base count
      // as coming from the portal's own host.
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
    // In portal token mode no shortLivedTokenValidity is reported.
    assertTrue(!authInfo.has("shortLivedTokenValidity"), authInfo.toString());
    assertEquals("https://localhost:7443/portal", info.getString("owningSystemUrl"));

    String localhost = base;
    base = base.replace("localhost", "127.0.0.1");
    try {
      info = json(get("/rest/info?f=json"));
    } finally {
      base = localhost;
    }
    // The key stays in authInfo, but its value is an empty string, while owningSystemUrl is
    // unchanged.
    assertEquals("", info.getJSONObject("authInfo").getString("tokenServicesUrl"));
    assertEquals("https://localhost:7443/portal", info.getString("owningSystemUrl"));
  }

  @Test
  void tokenUrlOfAnUnrelatedHostIsNotReported() throws Exception {
    // The live site object is changed in place. The finally block puts back the token URL and
    // base, so the other tests see the start-up settings.
    JSONObject portal = SiteManager.getInstance().site().getJSONObject("security").getJSONObject("portal");
    String localhost = base;
    portal.put("tokenServiceUrl", "https://10.1.0.2:7443/portal/sharing/rest/generateToken");
    base = base.replace("localhost", "127.0.0.2");
    try {
      assertEquals("", json(get("/rest/info?f=json")).getJSONObject("authInfo").getString("tokenServicesUrl"));
    } finally {
      base = localhost;
      portal.put("tokenServiceUrl", TOKEN_URL);
    }
    // A shared suffix such as co.uk alone does not make two hosts one domain, while sharing
    // acme.co.uk or acme.com does.
    assertFalse(DiscoveryUrlUtil.isSameDomain("server.co.uk", "portal.co.uk"));
    assertTrue(DiscoveryUrlUtil.isSameDomain("server.acme.co.uk", "portal.acme.co.uk"));
    assertTrue(DiscoveryUrlUtil.isSameDomain("server.acme.com", "portal.acme.com"));
  }

  @Test
  void restrictedPageSendsToThePortalSignInWithItsWholeAddress() throws Exception {
    String page = "/rest/services/Hosted/Roads/FeatureServer?f=html&layer=0";
    String location = get(page).headers().firstValue("location").orElse("");
    // The return URL is the page's full address, including host and query, URL-encoded, and
    // app=rest is added after it.
    assertEquals(base + "/login/?returnUrl=" + URLEncoder.encode(base + page, StandardCharsets.UTF_8) + "&app=rest",
        location);
  }
}
