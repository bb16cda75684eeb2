/*
 * Starts a webapp with security off and drives the admin routes of the Hosted/Supply knowledge
 * graph service. The site also gets a root-folder copy of the service named Graph. The admin
 * routes cover describe and status, refresh, definition and feature updates, data model pages,
 * named type updates and constraint rules. The service's state is cached: changes made through
 * SiteManager only show after refresh. Constraint rule add and delete answer in protobuf, which
 * ruleNames decodes by hand. Tests that stop the service or add rules put things back through the
 * routes under test, because every test shares the same webapp.
 */
package com.esri.discovery.app.knowledgeserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.discovery.app.WebAppTestBase;
import com.esri.kgs.core.service.lock.KGServiceLock;

/**
 * The admin routes of a knowledge graph service (security off, so only the admin pages ask for a
 * sign-in and /rest/admin/services is open).
 */
class KnowledgeServerAdminTest extends WebAppTestBase {

  /**
   * Admin path of the Hosted/Supply service; RULES is its constraint rule collection.
   */
  private static final String KGS = "/rest/admin/services/Hosted/Supply/KnowledgeGraphServer";
  private static final String RULES = KGS + "/dataModel/constraintRules";

  @BeforeAll
  static void startWebapp() throws Exception {
    // The site gains a root-folder service named Graph, which updatesOfRootFolderService addresses
    // without a folder.
    start("knowledgeserver", site -> copyToRootFolder(site, "Supply", "Graph"), "enableSecurity", "false");
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  private static JSONObject describe() throws Exception {
    return json(get(KGS + "?f=json"));
  }

  private static String status() throws Exception {
    return json(get(KGS + "/status?f=json")).getString("status");
  }

  /** Changes the service's state in the site behind the connector, then lets refresh drop the cached copy. */
  private static void stopInSiteAndRefresh() throws Exception {
    // The change lands in the site only; the refresh makes the cached status follow it.
    SiteManager.getInstance().service("Hosted", "Supply", "KnowledgeGraphServer").put("configuredState", "STOPPED");
    assertTrue(json(get(KGS + "/refresh?f=json")).getBoolean("success"));
    assertEquals("Stopped", status());
  }

  /** POSTs a form and keeps the answer as bytes. */
  private static HttpResponse<byte[]> postBytes(String path, String name, String value) throws Exception {
    // Only the value is URL-encoded, so callers must pass a plain parameter name.
    String form = name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    // A fresh client without sign-in is enough, because security is off.
    return client().send(HttpRequest.newBuilder(URI.create(base + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /** Decodes the PBF answer: field 1 success = true, then field 2 per rule (UTF-8 JSON); the rule names. */
  private static List<String> ruleNames(HttpResponse<byte[]> response) throws Exception {
    assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
    assertEquals("application/x-protobuf", response.headers().firstValue("Content-Type").orElse(""));
    assertTrue(response.headers().firstValue("Cache-Control").orElse("").contains("no-store"));
    ByteArrayInputStream in = new ByteArrayInputStream(response.body());
    // The first tag byte, 0x08, is field 1 with varint wire type, and the value 1 means true.
    assertEquals(0x08, in.read());
    assertEquals(1, in.read());
    List<String> names = new ArrayList<>();
    // Reads one length-delimited record per field-2 tag until the stream ends with -1.
    for (int tag = in.read(); tag != -1; tag = in.read()) {
      // 0x12 is field 2 with the length-delimited wire type.
      assertEquals(0x12, tag);
      int length = 0;
      // The length is a varint: seven bits per byte, lowest group first, and the loop goes on
      // while the high bit is set. b starts at 0x80 so the loop runs at least once. For example,
      // bytes 0xAC 0x02 give 0x2C | (2 << 7) = 44 + 256 = 300.
      for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
        b = in.read();
        length |= (b & 0x7F) << shift;
      }
      names.add(new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8)).getString("name"));
    }
    return names;
  }

  @Test
  void describeAnswersDefinitionAndDataModelAsJsonAndPage() throws Exception {
    JSONObject service = describe();
    assertEquals("Supply", service.getString("name"), service.toString());
    // The first entity type in the data model must be Supplier.
    assertEquals("Supplier", service.getJSONObject("dataModel").getJSONArray("entityTypes").getJSONObject(0).getString("name"));
    HttpResponse<String> page = get(KGS);
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("<title>Hosted/Supply (KnowledgeGraphServer)</title>"), page.body());
    assertTrue(page.body().contains("Supplies"), page.body());
  }

  @Test
  void refreshDropsTheCachedCopySoStatusFollowsTheSite() throws Exception {
    assertEquals("Started", status());
    SiteManager.getInstance().service("Hosted", "Supply", "KnowledgeGraphServer").put("configuredState", "STOPPED");
    // Without a refresh, the cached copy still says Started.
    assertEquals("Started", status());
    assertTrue(json(get(KGS + "/refresh?f=json")).getBoolean("success"));
    assertEquals("Stopped", status());
    // Puts the site back to STARTED and refreshes, so later tests see a running service.
    SiteManager.getInstance().service("Hosted", "Supply", "KnowledgeGraphServer").put("configuredState", "STARTED");
    get(KGS + "/refresh?f=json");
  }

  @Test
  void updatesApplyWrappedOrBareDeltaAndStartTheServiceAgain() throws Exception {
    stopInSiteAndRefresh();
    // The delta can come wrapped in a parameter named after the operation, or, as in the next
    // call, as bare parameters. The service was stopped first, and the update must leave it
    // Started.
    JSONObject answer = json(post(client(), KGS + "/updateDefinition?f=json", "updateDefinition", "{\"capabilities\":\"Query\"}"));
    assertTrue(answer.getBoolean("success"), answer.toString());
    assertEquals("Started", status());
    assertEquals("Query", describe().getString("capabilities"));
    answer = json(post(client(), KGS + "/updateDefinition?f=json", "maxRecordCount", "100"));
    assertTrue(answer.getBoolean("success"), answer.toString());
    answer = json(post(client(), KGS + "/updateFeature?f=json", "updateFeature", "{\"versioning\":true}"));
    assertTrue(answer.getJSONObject("features").getBoolean("versioning"), answer.toString());
    answer = json(post(client(), KGS + "/updateFeature?f=json", "maxAge", "5"));
    // A bare parameter's value is stored as the string "5", not as a number.
    assertEquals("5", answer.getJSONObject("features").getString("maxAge"), answer.toString());
    JSONObject service = describe();
    assertEquals("100", service.getString("maxRecordCount"));
    assertTrue(service.getJSONObject("features").getBoolean("versioning"), service.toString());
  }

  @Test
  void updatesOfRootFolderService() throws Exception {
    String graph = "/rest/admin/services/Graph/KnowledgeGraphServer";
    JSONObject answer = json(post(client(), graph + "/updateDefinition?f=json", "updateDefinition", "{\"capabilities\":\"Query\"}"));
    assertTrue(answer.getBoolean("success"), answer.toString());
    answer = json(post(client(), graph + "/updateFeature?f=json", "maxAge", "5"));
    assertEquals("5", answer.getJSONObject("features").getString("maxAge"), answer.toString());
    answer = json(post(client(), graph + "/dataModel/edit/namedTypes/Part/update?f=json", "update", "{\"searchable\":true}"));
    assertEquals("Part", answer.getString("name"), answer.toString());
    JSONObject service = json(get(graph + "?f=json"));
    assertEquals("Query", service.getString("capabilities"), service.toString());
    assertEquals("5", service.getJSONObject("features").getString("maxAge"));
    assertEquals("Started", json(get(graph + "/status?f=json")).getString("status"));
  }

  @Test
  void failedUpdateStillStartsTheServiceAndClearsTheCaches() throws Exception {
    stopInSiteAndRefresh();
    // An empty delta is refused with 500 "No changes", yet the service is still started again.
    HttpResponse<String> response = post(client(), KGS + "/updateDefinition?f=json", "updateDefinition", "{}");
    JSONObject error = json(response).getJSONObject("error");
    assertEquals(500, error.getInt("code"), response.body());
    assertTrue(error.getString("message").contains("No changes"), response.body());
    assertEquals("Started", status());
    // A GET to an update route answers 405.
    assertEquals(405, json(get(KGS + "/updateFeature?f=json&maxAge=1")).getJSONObject("error").getInt("code"));
  }

  @Test
  void updateWaitsForTheServiceLock() throws Exception {
    CompletableFuture<HttpResponse<String>> pending;
    // Holding the service lock for the same folder and service must keep the update from
    // finishing.
    try (KGServiceLock lock = new KGServiceLock("PORTAL_TID", "Hosted", "Supply")) {
      pending = CompletableFuture.supplyAsync(() -> {
        try {
          return post(client(), KGS + "/updateFeature?f=json", "maxQueryDepth", "3");
        } catch (Exception e) {
          // The supplier cannot throw checked exceptions, so the failure is wrapped.
          throw new IllegalStateException(e);
        }
      });
      // After 700 ms the update must still be waiting. Closing the lock at the end of the try
      // block lets it finish, which must happen within 30 seconds.
      Thread.sleep(700);
      assertFalse(pending.isDone());
    }
    HttpResponse<String> response = pending.get(30, TimeUnit.SECONDS);
    assertTrue(json(response).getBoolean("success"), response.body());
  }

  @Test
  void updateOnTheServiceChangesTheDataModelAdminProperties() throws Exception {
    // /update on the service itself changes the data model's adminProperties, not the service
    // definition.
    JSONObject answer = json(post(client(), KGS + "/update?f=json", "update", "{\"spatialIndexing\":false}"));
    assertTrue(answer.getBoolean("success"), answer.toString());
    JSONObject props = describe().getJSONObject("dataModel").getJSONObject("adminProperties");
    assertFalse(props.getBoolean("spatialIndexing"), props.toString());
  }

  @Test
  void dataModelPagesAndNamedTypeUpdate() throws Exception {
    // Each pair is a path below the service and the page title it must show. The page for one
    // named type shares the Named Types title and marks the type name in bold.
    String[][] pages = {{"/dataModel", "Data Model (Hosted/Supply)"}, {"/dataModel/edit", "Edit Data Model : (Hosted/Supply)"},
        {"/dataModel/edit/namedTypes", "Named Types : (Hosted/Supply)"}, {"/dataModel/edit/namedTypes/Part", "Named Types : (Hosted/Supply)"}};
    for (String[] page : pages) {
      HttpResponse<String> response = get(KGS + page[0]);
      assertTrue(response.body().contains("<title>" + page[1] + "</title>"), response.body());
    }
    assertTrue(get(KGS + "/dataModel/edit/namedTypes/Part").body().contains("<b>Part</b>"));

    JSONObject answer = json(post(client(), KGS + "/dataModel/edit/namedTypes/Part/update?f=json", "update", "{\"searchable\":true}"));
    assertEquals("Part", answer.getString("name"), answer.toString());
    // Part is the second entity type in the data model.
    JSONObject part = describe().getJSONObject("dataModel").getJSONArray("entityTypes").getJSONObject(1);
    assertTrue(part.getJSONObject("adminProperties").getBoolean("searchable"), part.toString());

    // An unknown named type gives an error naming it, and nothing called Nope is added to the
    // model.
    HttpResponse<String> unknown = post(client(), KGS + "/dataModel/edit/namedTypes/Nope/update?f=json", "update", "{\"searchable\":true}");
    JSONObject error = json(unknown).getJSONObject("error");
    assertTrue(error.getString("message").contains("Nope"), unknown.body());
    assertFalse(describe().toString().contains("Nope"));
  }

  @Test
  void constraintRulesAreAddedUpdatedAndDeletedWithPbfAnswers() throws Exception {
    // Add answers with the whole rule list: the existing SupplierToPart and then the new PartOnce.
    assertEquals(List.of("SupplierToPart", "PartOnce"),
        ruleNames(postBytes(RULES + "/add?f=pbf", "constraintRules", "[{\"name\":\"PartOnce\",\"alias\":\"one\"}]")));
    // Update without f answers a page that shows the new alias and is marked no-store.
    HttpResponse<String> updated = post(client(), RULES + "/update", "constraintRules", "{\"name\":\"PartOnce\",\"alias\":\"only once\"}");
    assertTrue(updated.headers().firstValue("Cache-Control").orElse("").contains("no-store"));
    assertTrue(updated.body().contains("only once"), updated.body());
    assertTrue(get(RULES).body().contains("only once"));
    // Delete answers with the rules that remain, which restores the starting list for other tests.
    assertEquals(List.of("SupplierToPart"), ruleNames(postBytes(RULES + "/delete?f=pbf", "constraintRuleNames", "PartOnce")));
  }

  @Test
  void constraintRuleErrorsAndFormats() throws Exception {
    assertEquals(200, get(RULES + "?f=json").statusCode());
    // Each case holds a path suffix, a parameter name, a value, and a fragment the 400 error
    // message must contain.
    String[][] cases = {{"/rename?f=pbf", "constraintRules", "x", "Invalid URL"},
        {"/add?f=json", "constraintRules", "{\"name\":\"R\"}", "Format not supported"},
        {"/add?f=pbf", "constraintRules", "{\"name\":\"SupplierToPart\"}", "already exists"},
        {"/delete?f=pbf", "constraintRuleNames", "Nope", "not found"}};
    for (String[] c : cases) {
      HttpResponse<String> response = post(client(), RULES + c[0], c[1], c[2]);
      JSONObject error = json(response).getJSONObject("error");
      assertEquals(400, error.getInt("code"), response.body());
      assertTrue(error.getString("message").contains(c[3]), response.body());
    }
    // A GET to add answers 405, and after all the refusals the original rule is still there.
    assertEquals(405, json(get(RULES + "/add?f=pbf&constraintRules=x")).getJSONObject("error").getInt("code"));
    assertTrue(get(RULES).body().contains("SupplierToPart"));
  }
}
