/*
 * Drives the secured webapp over HTTP and checks the status or error code of each answer.
 * startWebapp adds a publisher "other" who owns nothing and a non-public Secret/Vault MapServer
 * open only to viewers, and every test shares that one running webapp. token signs a user in
 * through /rest/login and reads the agstoken cookie, post sends forms with extra headers such as
 * the server or trust key, and code turns any answer into one number. The tests then expect 499
 * when a protected resource gets no token, 498 for a bad token, 403 for a refusal and a 302 to the
 * login page for an HTML request.
 */
package com.esri.discovery.app.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.discovery.app.WebAppTestBase;
import com.esri.secure.crypto.CryptoManager;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in and access control with security on: the REST and admin logins, self, and the rules of
 * the request security pre-handler. The site gets a second publisher who owns nothing and a
 * folder that holds only a restricted service.
 */
class SecurityTest extends WebAppTestBase {

  static final String ROADS = "/rest/services/Hosted/Roads/FeatureServer";
  static final String PARCELS_ADMIN = "/rest/admin/services/Hosted/Parcels/FeatureServer";
  static final String ADD = PARCELS_ADMIN + "/addToDefinition?f=json";
  /**
   * A layer whose adminLayerInfo names a table; adding it without a signature is refused, while a
   * layer with no table needs none.
   */
  static final String TABLE_DELTA = "{\"layers\":[{\"name\":\"T\",\"adminLayerInfo\":{\"tableName\":\"t1\"}}]}";
  /**
   * Header name/value pair for post's headers argument; the right value signs an admin request.
   */
  static final String[] SERVER_KEY = {"serverKey", "stand-in-server-key-1"};
  /**
   * Header name/value pair that lets a request through on its own, even with no token.
   */
  static final String[] TRUST_KEY = {"webgisServerTrustKey", "stand-in-trust-key-1"};

  @BeforeAll
  static void startWebapp() throws Exception {
    // The lambda edits the site JSON before the webapp starts, so both additions are there for
    // every test.
    start("security", site -> {
      // "other" is a second publisher, used to show that a publisher is refused a service owned by
      // someone else.
      site.getJSONObject("security").getJSONArray("users").put(new JSONObject()
          .put("username", "other").put("password", "other.pass1").put("roles", new JSONArray().put("publishers")));
      // public=false with allowedRoles viewers makes Vault restricted, so the Secret folder has
      // only a restricted service in it.
      site.getJSONArray("services").put(new JSONObject().put("folder", "Secret").put("name", "Vault")
          .put("type", "MapServer").put("configuredState", "STARTED").put("public", false).put("owner", "admin")
          .put("allowedRoles", new JSONArray().put("viewers")).put("properties", new JSONObject()));
    });
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  /** Signs in through /rest/login and returns the token the agstoken cookie carries. */
  static String token(String user) throws Exception {
    // Every site user's password is the user name plus ".pass1"; a fresh client is used, so no
    // earlier cookie goes with the sign-in.
    return cookieValue(signIn(client(), user, user + ".pass1"), "agstoken");
  }

  /** The value of the named Set-Cookie of the response, or null. */
  static String cookieValue(HttpResponse<String> r, String name) {
    String header = setCookie(r, name);
    // Takes the text between "name=" and the first ';', e.g. "agstoken=abc; Path=/x" gives "abc";
    // this needs the cookie to carry attributes after its value.
    return header == null ? null : header.substring(name.length() + 1, header.indexOf(';'));
  }

  static String setCookie(HttpResponse<String> r, String name) {
    // The "=" in the prefix keeps a cookie whose name merely starts with the asked name from
    // matching; only the first match is returned.
    return r.headers().allValues("set-cookie").stream().filter(c -> c.startsWith(name + "=")).findFirst().orElse(null);
  }

  /** The error code of a JSON error answer, else the HTTP status. */
  static int code(HttpResponse<String> r) {
    JSONObject error = json(r).optJSONObject("error");
    // One assertion can then cover both JSON errors, which carry their own code, and plain answers
    // such as 200 or 302.
    return error == null ? r.statusCode() : error.getInt("code");
  }

  /** POSTs a form (name/value pairs) with the given headers (name/value pairs). */
  static HttpResponse<String> post(String path, String[] headers, String... form) throws Exception {
    StringBuilder body = new StringBuilder();
    // Even indexes are names and odd ones values; only values are URL-encoded, so ("a", "x y",
    // "b", "1") gives "a=x+y&b=1".
    for (int i = 0; i < form.length; i += 2) {
      body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
    }
    // Sent on a new client, so the only credentials are the token in the path and the given
    // headers.
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
        .header("Content-Type", "application/x-www-form-urlencoded");
    for (int i = 0; i < headers.length; i += 2) {
      b.header(headers[i], headers[i + 1]);
    }
    return client().send(b.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void servicesAnswerByTokenAndRestrictedOnesAskForIt() throws Exception {
    JSONObject root = json(get("/rest/services?f=json"));
    // The Secret folder is listed to an anonymous caller even though its one service is
    // restricted.
    assertEquals("[\"Hosted\",\"Imagery\",\"Secret\"]", root.getJSONArray("folders").toString());
    assertEquals("SampleWorldCities", root.getJSONArray("services").getJSONObject(0).getString("name"));

    assertEquals("Roads", json(get(ROADS + "?f=json&token=" + token("viewer"))).getString("name"));
    HttpClient browser = client();
    signIn(browser, "viewer", "viewer.pass1");
    assertEquals("Roads", json(get(browser, ROADS + "?f=json")).getString("name"));

    // JSON asked for without a token gets the 499 error; the same page asked for as HTML is
    // redirected to the login instead.
    assertEquals(499, code(get(ROADS + "?f=json")));
    HttpResponse<String> page = get(ROADS);
    assertEquals(302, page.statusCode());
    // The redirect parameter is the full URL of the page, URL-encoded, so the login can send the
    // user back.
    assertEquals(base + "/rest/login?redirect=" + URLEncoder.encode(base + ROADS, StandardCharsets.UTF_8),
        page.headers().firstValue("location").orElse(""));

    // Appending one character turns a valid token into a bad one: 498, and the agstoken cookie is
    // cleared with Max-Age=0.
    HttpResponse<String> forged = get(ROADS + "?f=json&token=" + token("viewer") + "x");
    assertEquals(498, code(forged));
    assertTrue(setCookie(forged, "agstoken").contains("Max-Age=0"), setCookie(forged, "agstoken"));

    // A URI under /rest/info with a further /rest/ segment is refused with 403.
    assertEquals(403, code(get("/rest/info/rest/b?f=json")));
  }

  @Test
  void preHandlerRefusesUrisOutsideItsRules() throws Exception {
    // Each URI is one a handler takes: the framework answers 404 before any pre-handler otherwise.
    assertEquals(403, code(get("/rest/self/x/rest/y?f=json")));
    // With security on, the admin properties page is refused with 403 rather than asking for a
    // sign-in.
    assertEquals(403, code(get("/rest/admin/rest/x?f=json")));
    assertEquals(403, code(get("/rest/admin/properties?f=json")));
  }

  @Test
  void browserSignsInLandsBackAndSignsOut() throws Exception {
    HttpClient browser = client();
    String login = get(browser, ROADS).headers().firstValue("location").orElseThrow();
    // 9 is the length of "redirect=", so this decodes everything after it back to the full page
    // URL.
    String redirect = URLDecoder.decode(login.substring(login.indexOf("redirect=") + 9), StandardCharsets.UTF_8);
    // get takes a path relative to base, so base is cut off the login URL.
    HttpResponse<String> form = get(browser, login.substring(base.length()));
    // The login form carries the way back in a hidden redirect field.
    assertTrue(form.body().contains("name=\"redirect\" value=\"" + redirect + "\""), form.body());

    // Posted on the same browser client, so the cookies set here go with its later requests.
    HttpResponse<String> signedIn = post(browser, "/rest/login", "username", "viewer", "password", "viewer.pass1",
        "redirect", redirect);
    assertEquals(302, signedIn.statusCode());
    assertEquals(redirect, signedIn.headers().firstValue("location").orElse(""));
    String cookie = setCookie(signedIn, "agstoken");
    // The agstoken cookie lasts 3600 seconds, is HttpOnly and is limited to the REST path.
    assertTrue(cookie.contains("Path=/arcgis/rest") && cookie.contains("Max-Age=3600") && cookie.contains("HttpOnly"),
        cookie);
    HttpResponse<String> roads = get(browser, ROADS);
    assertEquals(200, roads.statusCode(), roads.body());
    assertTrue(roads.body().contains("Road centerlines"), roads.body());

    HttpResponse<String> out = get(browser, "/rest/logout");
    assertEquals(302, out.statusCode());
    assertEquals(base + "/rest/services", out.headers().firstValue("location").orElse(""));
    // Signing out clears the roles cookie and lands on the services root; the next page request is
    // sent to the login again.
    assertTrue(setCookie(out, "AGS_ROLES").contains("Max-Age=0"));
    assertEquals(302, get(browser, ROADS).statusCode());
  }

  @Test
  void loginRefusesBadCredentialsAndForeignRedirects() throws Exception {
    HttpResponse<String> wrong = signIn(client(), "viewer", "nope");
    // A wrong password answers 200 with the login page and its message, and sets no cookie.
    assertEquals(200, wrong.statusCode());
    assertTrue(wrong.body().contains("Invalid Username or Password"), wrong.body());
    assertEquals(null, setCookie(wrong, "agstoken"));
    for (String foreign : new String[] {"http://elsewhere.example/x", "//elsewhere.example/x",
        base.substring(0, base.indexOf("/arcgis")) + ".elsewhere.example/x"}) {
      HttpResponse<String> r = post(client(), "/rest/login", "username", "viewer", "password", "viewer.pass1",
          "redirect", foreign);
      // Each foreign redirect is dropped for the services root; the foreign value is the assertion
      // message.
      assertEquals(base + "/rest/services", r.headers().firstValue("location").orElse(""), foreign);
    }
    // Credentials sent with GET are refused with 405.
    assertEquals(405, code(get("/rest/login?f=json&username=viewer&password=viewer.pass1")));
  }

  @Test
  void selfNamesTheSignedInUser() throws Exception {
    JSONObject user = json(get("/rest/self?f=json&token=" + token("viewer"))).getJSONObject("user");
    assertEquals("viewer", user.getString("username"));
    assertEquals("[\"viewers\"]", user.getJSONArray("roles").toString());
    // Viewers get the "access" privilege.
    assertEquals("access", user.getString("privilege"));
    // An anonymous self answers with an empty user object, not an error.
    assertEquals("{}", json(get("/rest/self?f=json")).getJSONObject("user").toString());
  }

  @Test
  void adminLoginSetsCookieAndRedirects() throws Exception {
    String local = base + "/rest/admin/services/getEdits?f=json";
    HttpResponse<String> ok = post(client(), "/rest/admin/login?f=json", "username", "admin", "password", "admin.pass1",
        "redirect", local);
    assertEquals(302, ok.statusCode());
    assertEquals(local, ok.headers().firstValue("location").orElse(""));
    assertTrue(setCookie(ok, "agsadmin").contains("HttpOnly"));
    HttpResponse<String> foreign = post(client(), "/rest/admin/login?f=json", "username", "admin", "password",
        "admin.pass1", "redirect", "http://elsewhere.example/");
    // A foreign redirect after the admin login falls back to the admin root.
    assertEquals(base + "/rest/admin", foreign.headers().firstValue("location").orElse(""));

    HttpResponse<String> wrong = post(client(), "/rest/admin/login?f=json", "username", "admin", "password", "x");
    assertTrue(wrong.body().contains("Invalid Username or Password"), wrong.body());
    assertEquals(null, setCookie(wrong, "agsadmin"));
    // Without f=json, correct credentials answer with the admin page and set no agsadmin cookie.
    HttpResponse<String> html = post(client(), "/rest/admin/login", "username", "admin", "password", "admin.pass1");
    assertTrue(html.body().contains("REST Admin</title>"), html.body());
    assertEquals(null, setCookie(html, "agsadmin"));
    HttpResponse<String> missing = post(client(), "/rest/admin/login?f=json", "username", "admin");
    assertEquals(400, code(missing));
    // A missing password answers 400, with the reason in the error's first detail.
    assertEquals("username | password required.", json(missing).getJSONObject("error").getJSONArray("details").get(0));
  }

  @Test
  void adminFeatureServerPassesOwnerAndAdminAndSignedTableAdds() throws Exception {
    String publisher = "&token=" + token("publisher");
    // The publisher owns Parcels and sees its full capabilities; the admin passes as well, a
    // viewer does not.
    assertEquals("Query,Create,Update,Delete", json(get(PARCELS_ADMIN + "?f=json" + publisher)).getString("capabilities"));
    assertEquals(200, code(get(PARCELS_ADMIN + "?f=json&token=" + token("admin"))));
    assertEquals(403, code(get(PARCELS_ADMIN + "?f=json&token=" + token("viewer"))));

    HttpResponse<String> unsigned = post(ADD + publisher, new String[0], "addToDefinition", TABLE_DELTA);
    assertEquals(403, code(unsigned));
    // An unsigned add of a table layer is refused with a message that asks for a signed request.
    assertTrue(json(unsigned).getJSONObject("error").getString("message").contains("Signed Request"));
    assertTrue(json(post(ADD + publisher, SERVER_KEY, "addToDefinition", TABLE_DELTA)).getBoolean("success"));
  }

  @Test
  void adminServiceRulesForKeysOwnershipAndAnonymous() throws Exception {
    String publisher = "&token=" + token("publisher");
    String other = "&token=" + token("other");
    // a wrong key signs nothing; the trust key alone lets the request through
    assertEquals(403, code(post(ADD + publisher, new String[] {"serverKey", "wrong"}, "addToDefinition", TABLE_DELTA)));
    // The trust key alone, with no token at all, gets the admin service page.
    assertEquals(200, code(post(PARCELS_ADMIN + "?f=json", TRUST_KEY)));
    // no table: the owner needs no signature
    assertTrue(json(post(ADD + publisher, new String[0], "addToDefinition", "{\"layers\":[{\"name\":\"N\"}]}"))
        .getBoolean("success"));
    // a publisher who does not own the service: a signature serves for reading, never for changes
    assertEquals(403, code(get(PARCELS_ADMIN + "?f=json" + other)));
    // For a publisher who is not the owner, GET is refused, POST signed with the server key may
    // read, and a signed change is still refused.
    assertEquals(200, code(post(PARCELS_ADMIN + "?f=json" + other, SERVER_KEY)));
    assertEquals(403, code(post(ADD + other, SERVER_KEY, "addToDefinition", "{\"layers\":[{\"name\":\"N\"}]}")));
    // an admin resource with no service asks an anonymous caller for a token
    assertEquals(499, code(get("/rest/admin/services/getEdits?f=json")));
    assertEquals(200, code(get("/rest/admin/services/getEdits?f=json&token=" + token("admin"))));
  }

  @Test
  void folderAndTrustedServerRules() throws Exception {
    // A folder holding only a restricted service asks an anonymous caller for a token; a viewer
    // then sees its service listed.
    assertEquals(499, code(get("/rest/services/Secret?f=json")));
    assertEquals("Secret/Vault",
        json(get("/rest/services/Secret?f=json&token=" + token("viewer"))).getJSONArray("services").getJSONObject(0)
            .getString("name"));
    // the trust key lifts a signed-in user's refusal of a feature service, not an anonymous one
    String other = "&token=" + token("other");
    // "other" lacks a role for Roads; adding the trust key lets the same user through, while an
    // anonymous caller with it still gets 499.
    assertEquals(403, code(get(ROADS + "?f=json" + other)));
    assertEquals("Roads", json(post(ROADS + "?f=json" + other, TRUST_KEY)).getString("name"));
    assertEquals(499, code(post(ROADS + "?f=json", TRUST_KEY)));
  }

  @Test
  void rolesCookieIsEncryptedWithTheSiteKey() throws Exception {
    HttpResponse<String> r = get(ROADS + "?f=json&token=" + token("viewer"));
    // The roles cookie comes with a token-authorized answer.
    String roles = cookieValue(r, "AGS_ROLES");
    // The cookie must not show the user or role names in plain text.
    assertFalse(roles.contains("viewer"), roles);
    // Decrypted with the site key, the value is the user name, then ';', then the roles.
    assertEquals("viewer;viewers", new CryptoManager().decrypt(roles, "stand-in-site-key-1"));
    // The roles cookie lasts 60 seconds.
    assertTrue(setCookie(r, "AGS_ROLES").contains("Max-Age=60"));
  }
}
