package com.esri.discovery.app.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.discovery.app.WebAppTestBase;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With enableSecurity=false in the REST config only the admin pre-handler guards requests: the
 * admin pages ask for the admin sign-in.
 */
class AdminSecurityTest extends WebAppTestBase {

  static final String PROPERTIES = "/rest/admin/properties";

  @BeforeAll
  static void startWebapp() throws Exception {
    start("adminsecurity", site -> { }, "enableSecurity", "false");
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  static int code(HttpResponse<String> r) {
    JSONObject error = json(r).optJSONObject("error");
    return error == null ? r.statusCode() : error.getInt("code");
  }

  @Test
  void adminPagesNeedTheAdminSignIn() throws Exception {
    assertEquals(499, code(get(PROPERTIES + "?f=json")));
    HttpClient admin = client();
    adminSignIn(admin);
    assertEquals("false", json(get(admin, PROPERTIES + "?f=json")).getString("enableSecurity"));
    HttpResponse<String> bad = get(PROPERTIES + "?f=json&token=bad");
    assertEquals(498, code(bad));
    assertTrue(bad.headers().allValues("set-cookie").stream().anyMatch(c -> c.startsWith("agstoken=;")));
  }

  @Test
  void adminPreHandlerRules() throws Exception {
    // a page asked for in HTML goes to the admin login with the way back
    HttpResponse<String> page = get(PROPERTIES);
    assertEquals(302, page.statusCode());
    assertEquals(base + "/rest/admin/login?redirect=" + URLEncoder.encode(base + PROPERTIES, StandardCharsets.UTF_8),
        page.headers().firstValue("location").orElse(""));
    // an empty token parameter wins over the admin cookie
    HttpClient admin = client();
    adminSignIn(admin);
    assertEquals(499, code(get(admin, PROPERTIES + "?f=json&token=")));
    // a signed-in user without the administer privilege is no admin
    HttpClient viewer = client();
    post(viewer, "/rest/admin/login?f=json", "username", "viewer", "password", "viewer.pass1");
    assertEquals(499, code(get(viewer, PROPERTIES + "?f=json")));
    // the admin root and the service pages are left to the other rules
    assertEquals(200, code(get("/rest/admin?f=json")));
    assertEquals(200, code(get("/rest/admin/services/Hosted/Parcels/FeatureServer?f=json")));
  }
}
