/*
 * Exercises the REST admin resources of a webapp started with security off. The tests change the
 * live site JSON from SiteManager in place, then read the effect over HTTP after clearing the
 * cache or reinitializing. Each test restores the site in finally and clears again, because all
 * the tests share one server and one site.
 */
package com.esri.discovery.app.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.discovery.app.WebAppTestBase;

/**
 * The REST admin pages, with enableSecurity=false and the admin signed in.
 */
class AdminPagesTest extends WebAppTestBase {

  private static final String ONLY_JSON = "This admin resource answers only JSON";
  private static final String PARCELS_STATUS = "/rest/admin/services/Hosted/Parcels/FeatureServer/status?f=json";

  /**
   * Keeps the cookie from adminSignIn. Calls through get(path) alone use a fresh client with no
   * cookies and so act as an anonymous caller.
   */
  private static HttpClient admin;

  @BeforeAll
  static void startWebapp() throws Exception {
    // With enableSecurity false, anonymous calls reach the cache and getEdits resources below. The
    // properties resource still needs the admin.
    start("adminpages", site -> { }, "enableSecurity", "false");
    admin = client();
    adminSignIn(admin);
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  @Test
  void adminHomeAnswersJsonAndPage() throws Exception {
    HttpResponse<String> response = get("/rest/admin?f=json");
    assertEquals(200, response.statusCode());
    assertEquals("{}", response.body());
    String page = get("/rest/admin").body();
    assertTrue(page.contains("REST Admin</title>") && page.contains("/rest/admin/properties"), page);
  }

  @Test
  void propertiesAnswerTheConfigFileKeysToTheAdminOnly() throws Exception {
    // Without the admin cookie, properties answers an error whose code in the JSON body is 499.
    assertEquals(499, json(get("/rest/admin/properties?f=json")).getJSONObject("error").getInt("code"));
    JSONObject properties = json(get(admin, "/rest/admin/properties?f=json"));
    assertEquals("false", properties.getString("enableSecurity"));
    assertEquals("info", properties.getString("logLevel"));
    assertTrue(get(admin, "/rest/admin/properties").body().contains(ONLY_JSON));
  }

  @Test
  void propertiesUpdateMergesTheKeysIntoTheConfigFile() throws Exception {
    String path = "/rest/admin/properties/update?f=json";
    String update = "{\"allowedOrigins\":\"https://maps.example.com\",\"extraKey\":\"x\"}";
    // A GET of the update is refused with HTTP 405; only the POSTs below are accepted.
    assertEquals(405, get(admin, path + "&properties=" + URLEncoder.encode(update, StandardCharsets.UTF_8)).statusCode());
    HttpResponse<String> missing = post(admin, path);
    assertEquals(400, missing.statusCode());
    assertEquals("'properties' param required.",
        json(missing).getJSONObject("error").getJSONArray("details").getString(0));
    assertEquals(false, json(post(admin, path, "properties", "")).getBoolean("success"));

    assertEquals(true, json(post(admin, path, "properties", update)).getBoolean("success"));
    Properties file = new Properties();
    try (InputStream in = new FileInputStream("target/test-work/adminpages/conf/adminpages-rest.properties")) {
      file.load(in);
    }
    assertEquals("https://maps.example.com", file.getProperty("allowedOrigins"));
    assertEquals("x", file.getProperty("extraKey"));
    // The update merges into the file: keys it leaves out, such as enableSecurity set at start,
    // keep their values.
    assertEquals("false", file.getProperty("enableSecurity"));
    assertEquals("x", json(get(admin, "/rest/admin/properties?f=json")).getString("extraKey"));
  }

  @Test
  void servicesDirectoryDisableAndEnableTakeEffect() throws Exception {
    String sd = "/rest/admin/servicesdirectory";
    try {
      assertTrue(get(admin, sd).body().contains("is <b>enabled</b>"));
      assertEquals(true, json(get(admin, sd + "/disable?f=json")).getBoolean("success"));
      assertTrue(get(admin, sd).body().contains("is <b>disabled</b>"));
      // Disabling hides the HTML directory with 403, yet the JSON form of /rest/services still
      // answers 200.
      assertEquals(403, get("/rest/services").statusCode());
      assertEquals(200, get("/rest/services?f=json").statusCode());
      assertTrue(get(admin, sd + "/enable").body().contains("is <b>enabled</b>"));
      assertEquals(200, get("/rest/services").statusCode());
    } finally {
      get(admin, sd + "/enable?f=json");
    }
  }

  @Test
  void clearingTheWholeCacheReadsTheSiteAgain() throws Exception {
    // These are the live JSON objects of the site. Changes to them show only once the cache is
    // cleared.
    JSONObject security = SiteManager.getInstance().site().getJSONObject("security");
    JSONArray directories = SiteManager.getInstance().site().getJSONArray("directories");
    File extra = new File(SiteManager.getInstance().workDir(), "directories/extraoutput/a.txt");
    extra.getParentFile().mkdirs();
    Files.writeString(extra.toPath(), "a");
    assertEquals("{}", get("/rest/admin/cache?f=json").body());
    assertEquals(60, shortLivedTokenValidity());
    try {
      security.getJSONObject("tokenManager").put("shortTimeout", "45");
      security.put("siteKey", "another-site-key");
      directories.put(new JSONObject().put("name", "extraoutput").put("type", "OUTPUT").put("path", "directories/extraoutput"));
      // Until the clear, the cached values still hold: the validity stays 60, the new directory
      // gives 404, and the admin cookie still works.
      assertEquals(60, shortLivedTokenValidity());
      assertEquals(404, get("/rest/directories/extraoutput/a.txt").statusCode());
      assertEquals(200, get(admin, "/rest/admin/properties?f=json").statusCode());

      // After the clear every change shows: the validity becomes 45, the directory serves a.txt,
      // and the admin's sign-in is refused with 498 under the new siteKey.
      assertEquals(true, json(get("/rest/admin/cache/clear?f=json")).getBoolean("success"));
      assertEquals(45, shortLivedTokenValidity());
      assertEquals("a", get("/rest/directories/extraoutput/a.txt").body());
      assertEquals(498, json(get(admin, "/rest/admin/properties?f=json")).getJSONObject("error").getInt("code"));
      assertTrue(get("/rest/admin/cache/clear").body().contains(ONLY_JSON));
    } finally {
      security.getJSONObject("tokenManager").put("shortTimeout", "60");
      security.put("siteKey", "stand-in-site-key-1");
      directories.remove(directories.length() - 1);
      get("/rest/admin/cache/clear?f=json");
    }
  }

  @Test
  void clearingOneServiceRemovesItsEntriesAndThePassThroughValues() throws Exception {
    // The live JSON of the service. The status resource reports its configuredState only after the
    // service's cache entry is dropped.
    JSONObject parcels = SiteManager.getInstance().service("Hosted", "Parcels", "FeatureServer");
    assertEquals("Started", json(get(PARCELS_STATUS)).getString("status"));
    assertEquals(60, shortLivedTokenValidity());
    try {
      parcels.put("configuredState", "STOPPED");
      SiteManager.getInstance().site().getJSONObject("security").getJSONObject("tokenManager").put("shortTimeout", "45");
      // Clearing Roads leaves Parcels' cached status as Started, yet the site-wide shortTimeout is
      // still read again and becomes 45.
      clearCache("&folderName=Hosted&serviceName=Roads&serviceType=FeatureServer");
      assertEquals("Started", json(get(PARCELS_STATUS)).getString("status"));
      assertEquals(45, shortLivedTokenValidity());
      clearCache("&folderName=Hosted&serviceName=Parcels&serviceType=FeatureServer");
      assertEquals("Stopped", json(get(PARCELS_STATUS)).getString("status"));

      parcels.put("configuredState", "STARTED");
      // Clearing by data source drops only the services that use it: "roads" leaves Parcels
      // Stopped, while "owners" brings back Started.
      clearCache("&datasources=roads");
      assertEquals("Stopped", json(get(PARCELS_STATUS)).getString("status"));
      clearCache("&datasources=owners");
      assertEquals("Started", json(get(PARCELS_STATUS)).getString("status"));
    } finally {
      parcels.put("configuredState", "STARTED");
      SiteManager.getInstance().site().getJSONObject("security").getJSONObject("tokenManager").put("shortTimeout", "60");
      get("/rest/admin/cache/clear?f=json");
    }
  }

  @Test
  void reinitializeReadsTheSiteValuesAgainOnTheNextRequest() throws Exception {
    JSONObject site = SiteManager.getInstance().site();
    // Before reinitializing, a FooServer URL gives 400. Once the site lists FooServer as a custom
    // type and reinitialize runs, the same URL gives 404.
    assertEquals(400, get("/rest/services/Thing/FooServer?f=json").statusCode());
    assertTrue(proxiedSignInRedirect().contains(URLEncoder.encode(URI.create(base).getPath() + "/rest/admin/properties", StandardCharsets.UTF_8)));
    try {
      site.getJSONArray("customServerObjectTypes").put("FooServer");
      // WebContextURL takes effect only after reinitialize, where it sets the /portalgis path in
      // the proxied sign-in redirect.
      site.getJSONObject("systemProperties").put("WebContextURL", "https://gis.example.com/portalgis/");
      assertEquals(400, get("/rest/services/Thing/FooServer?f=json").statusCode());

      assertEquals(true, json(get(admin, "/rest/admin/reinitialize?f=json")).getBoolean("success"));
      assertEquals(404, get("/rest/services/Thing/FooServer?f=json").statusCode());
      assertTrue(proxiedSignInRedirect().contains("%2Fportalgis%2Frest%2Fadmin%2Fproperties"));
    } finally {
      // Index 1 is the FooServer appended above, provided the site lists exactly one custom type
      // before it.
      site.getJSONArray("customServerObjectTypes").remove(1);
      site.getJSONObject("systemProperties").put("WebContextURL", "");
      get(admin, "/rest/admin/reinitialize?f=json");
    }
  }

  @Test
  void getEditsAnswersAndResetsTheEditCounts() throws Exception {
    String deleted = post(admin, "/rest/admin/services/Hosted/Parcels/FeatureServer/0/deleteFeatures?f=json",
        "where", "OBJECTID=1").body();
    assertTrue(deleted.contains("\"success\":true"), deleted);
    String counts = "{\"featureServiceEdits\":{\"Hosted/Parcels\":1}}";
    assertEquals(counts, get("/rest/admin/services/getEdits?f=json").body());
    // reset=true answers the counts as they were and then empties them, as the next call shows.
    assertEquals(counts, get("/rest/admin/services/getEdits?f=json&reset=true").body());
    assertEquals("{\"featureServiceEdits\":{}}", get("/rest/admin/services/getEdits?f=json").body());
    assertTrue(get("/rest/admin/services/getEdits").body().contains(ONLY_JSON));
  }

  private static int shortLivedTokenValidity() throws Exception {
    return json(get("/rest/info?f=json")).getJSONObject("authInfo").getInt("shortLivedTokenValidity");
  }

  private static void clearCache(String params) throws Exception {
    assertEquals(true, json(get("/rest/admin/cache/clear?f=json" + params)).getBoolean("success"), params);
  }

  /** The sign-in redirect of a protected admin page asked for through a reverse proxy. */
  private static String proxiedSignInRedirect() throws Exception {
    // An anonymous request for a protected page, with X-Forwarded-Host set, is redirected to sign
    // in with 302. The Location header is returned for the caller to check.
    HttpResponse<String> response = client().send(HttpRequest.newBuilder(URI.create(base + "/rest/admin/properties"))
        .header("X-Forwarded-Host", "gis.example.com").build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(302, response.statusCode());
    return response.headers().firstValue("Location").orElse("");
  }
}
