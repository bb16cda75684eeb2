/*
 * Runs the feature service admin resource against one shared webapp whose site has security off,
 * checking describe pages, status and refresh, definition edits and their audit entries, feature
 * deletes and truncates, change-tracking cleanup, statistics logs and invalid URLs. Requests go
 * through the base class's get and post helpers. op posts a form with f=json and insists on HTTP
 * 200, while errorCode reads the code inside the JSON error instead. setState changes the site
 * directly, so the webapp sees the change only after a refresh drops its cached service. State
 * changed by one test, such as a stopped service or deleted features, stays on the site for the
 * others.
 */
package com.esri.discovery.app.featureserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.discovery.app.WebAppTestBase;

/**
 * The feature service admin resource with security off: Hosted/Parcels takes the SDS path,
 * Hosted/Roads the service's own handlers.
 */
class FeatureServerAdminTest extends WebAppTestBase {

  private static final String PARCELS = "/rest/admin/services/Hosted/Parcels/FeatureServer";
  private static final String ROADS = "/rest/admin/services/Hosted/Roads/FeatureServer";
  private static final Path WORK = Path.of("target/test-work/fsadmin");

  @BeforeAll
  static void startWebapp() throws Exception {
    // The site change gives the root folder a Streets FeatureServer built from Roads, which
    // updateDefinitionOfRootFolderService edits. Security is switched off for the whole class.
    start("fsadmin", site -> copyToRootFolder(site, "Roads", "Streets"), "enableSecurity", "false");
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  /**
   * The form holds name/value pairs; a status other than 200 fails with the response body as the
   * message.
   */
  private static JSONObject op(String path, String... form) throws Exception {
    HttpResponse<String> response = post(client(), path + "?f=json", form);
    assertEquals(200, response.statusCode(), response.body());
    return json(response);
  }

  /**
   * Fails when the body carries no error object, so use it only on responses expected to be
   * errors.
   */
  private static int errorCode(HttpResponse<String> response) {
    return json(response).getJSONObject("error").getInt("code");
  }

  private static String status(String service) throws Exception {
    return json(get(service + "/status?f=json")).getString("status");
  }

  /** Changes the service's state on the site itself, outside this application. */
  private static void setState(String name, String state) {
    // Takes the site object's lock, so the put does not interleave with other code that
    // synchronizes on the same object.
    synchronized (SiteManager.getInstance().site()) {
      SiteManager.getInstance().service("Hosted", name, "FeatureServer").put("configuredState", state);
    }
  }

  /** The item of the holder's list with the id (a number) or name (text), or null. */
  private static JSONObject find(JSONObject holder, String list, Object idOrName) {
    // Matching uses equals on the raw JSON value, so an Integer id matches only a numeric id and a
    // String matches only a name.
    JSONArray items = holder.getJSONArray(list);
    for (int i = 0; i < items.length(); i++) {
      // A String argument selects the "name" key, anything else "id"; for example find(parcels,
      // "layers", 1) compares each layer's id with Integer 1.
      if (items.getJSONObject(i).get(idOrName instanceof String ? "name" : "id").equals(idOrName)) {
        return items.getJSONObject(i);
      }
    }
    return null;
  }

  /** The admin log holds the audit entry of the operation on the resource, logged under the code. */
  private static void assertAudited(AgsadminLogCode code, String operation, String resource) throws IOException {
    // Audit entries are linked through an id. First find the request line naming both the
    // operation and the resource under /arcgis, then check for an AUDIT line with the code and
    // that same id.
    List<String> log = Files.readAllLines(WORK.resolve("logs/admin.log"));
    // The id is the fourth space-separated token of the matching line. When no line matches,
    // "none" is used, and the assertion then fails unless some AUDIT line happens to contain that
    // text.
    String id = log.stream().filter(l -> l.contains("\"operation\":\"" + operation + "\"")
        && l.contains("/arcgis" + resource + "\"")).map(l -> l.split(" ")[3]).findFirst().orElse("none");
    assertTrue(log.stream().anyMatch(l -> l.contains(" AUDIT " + code.value() + " ") && l.contains(id)), resource);
  }

  @Test
  void describesServiceAndLayerWithVersionsAsJsonAndPage() throws Exception {
    HttpResponse<String> response = get(PARCELS + "?f=json");
    // Without security the JSON describe carries no ETag; ReadOnlyServerTest checks the secured
    // case.
    assertTrue(response.headers().firstValue("ETag").isEmpty(), "no ETag without security");
    JSONObject parcels = json(response);
    // The version is reported on the service and also on each layer and table, checked here for
    // layer 1 and table 2.
    assertEquals(11.5, parcels.getDouble("currentVersion"));
    assertEquals(11.5, find(parcels, "layers", 1).getDouble("currentVersion"));
    assertEquals(11.5, find(parcels, "tables", 2).getDouble("currentVersion"));
    assertEquals("Roads", find(json(get(ROADS + "?f=json")), "layers", 0).getString("name"));
    JSONObject layer = json(get(PARCELS + "/1?f=json"));
    assertEquals("Buildings", layer.getString("name"));
    assertEquals(11.5, layer.getDouble("currentVersion"));

    // Without f=json the same URL answers with an HTML page.
    assertTrue(get(PARCELS).body().contains("<title>Hosted/Parcels (FeatureServer)</title>"));
    String page = get(ROADS + "/0").body();
    assertTrue(page.contains("<title>Layer: Roads (ID: 0)</title>") && page.contains("esriGeometryPolyline"), page);
  }

  @Test
  void statusFollowsConfiguredStateOnceRefreshDropsCachedService() throws Exception {
    assertEquals("Started", status(ROADS));
    setState("Roads", "STOPPED");
    // The connector still serves its cached service, so the state written by setState is not
    // visible yet.
    assertEquals("Started", status(ROADS), "the connector's cached copy");
    // Refresh drops the cached copy, and the next status reads the configured state from the site.
    assertTrue(json(get(ROADS + "/refresh?f=json")).getBoolean("success"));
    assertEquals("Stopped", status(ROADS));
    // Restores STARTED and refreshes again, so tests that follow see a started Roads.
    setState("Roads", "STARTED");
    get(ROADS + "/refresh?f=json");
  }

  @Test
  void failedUpdateDefinitionStillRestartsServiceAndClearsCache() throws Exception {
    // The refresh makes the stopped state visible before the failing update.
    setState("Parcels", "STOPPED");
    get(PARCELS + "/refresh?f=json");
    assertEquals("Stopped", status(PARCELS));
    HttpResponse<String> failed = post(client(), PARCELS + "/99/updateDefinition?f=json",
        "updateDefinition", "{\"name\":\"Nowhere\"}");
    // Layer 99 does not exist, so the update fails with error code 500.
    assertEquals(500, errorCode(failed), failed.body());
    // The service still ends up Started after the failed update.
    assertEquals("Started", status(PARCELS));
  }

  @Test
  void definitionEditsChangeDefinitionAndAreAudited() throws Exception {
    // service level, SDS path: add (delta wrapped), delete (delta bare)
    JSONObject added = op(PARCELS + "/addToDefinition", "addToDefinition", "{\"tables\":[{\"name\":\"Notes\"}]}");
    // The id of the new table is assigned by the service and is read from the response.
    int id = added.getJSONArray("tables").getJSONObject(0).getInt("id");
    assertEquals("Notes", find(json(get(PARCELS + "?f=json")), "tables", id).getString("name"));
    // A bare delta names the list directly ("tables"), while a wrapped one puts the whole JSON
    // under the operation's own parameter name.
    op(PARCELS + "/deleteFromDefinition", "tables", "[{\"id\":" + id + "}]");
    assertNull(find(json(get(PARCELS + "?f=json")), "tables", id));
    // service level, service handlers: update (delta bare)
    op(ROADS + "/updateDefinition", "description", "Main roads");
    assertEquals("Main roads", json(get(ROADS + "?f=json")).getString("description"));
    // layer level, SDS path: update (wrapped)
    op(PARCELS + "/1/updateDefinition", "updateDefinition", "{\"fields\":[{\"name\":\"HEIGHT\",\"alias\":\"Height\"}]}");
    assertEquals("Height", find(json(get(PARCELS + "/1?f=json")), "fields", "HEIGHT").getString("alias"));
    // layer level, service handlers: add (bare), delete (wrapped)
    op(ROADS + "/0/addToDefinition", "fields", "[{\"name\":\"LANES\",\"type\":\"esriFieldTypeInteger\"}]");
    assertEquals("esriFieldTypeInteger", find(json(get(ROADS + "/0?f=json")), "fields", "LANES").getString("type"));
    op(ROADS + "/0/deleteFromDefinition", "deleteFromDefinition", "{\"fields\":[{\"name\":\"LANES\"}]}");
    assertNull(find(json(get(ROADS + "/0?f=json")), "fields", "LANES"));

    // add, delete and update map to the addDefinition, deleteDefinition and updateDefinition
    // operation names and to the FEATURE_SERVER_ADD, DELETE and UPDATE codes, at service and layer
    // level on both paths.
    assertAudited(AgsadminLogCode.FEATURE_SERVER_ADD, "addDefinition", PARCELS + "/addToDefinition");
    assertAudited(AgsadminLogCode.FEATURE_SERVER_DELETE, "deleteDefinition", PARCELS + "/deleteFromDefinition");
    assertAudited(AgsadminLogCode.FEATURE_SERVER_UPDATE, "updateDefinition", ROADS + "/updateDefinition");
    assertAudited(AgsadminLogCode.FEATURE_SERVER_UPDATE, "updateDefinition", PARCELS + "/1/updateDefinition");
    assertAudited(AgsadminLogCode.FEATURE_SERVER_ADD, "addDefinition", ROADS + "/0/addToDefinition");
    assertAudited(AgsadminLogCode.FEATURE_SERVER_DELETE, "deleteDefinition", ROADS + "/0/deleteFromDefinition");
  }

  @Test
  void updateDefinitionOfRootFolderService() throws Exception {
    String streets = "/rest/admin/services/Streets/FeatureServer";
    op(streets + "/updateDefinition", "description", "Side streets");
    assertEquals("Side streets", json(get(streets + "?f=json")).getString("description"));
    // Editing the definition leaves this root-folder service started.
    assertEquals("Started", status(streets));
  }

  @Test
  void generatesMapServiceDefinitionFromLayers() throws Exception {
    // The generated map service keeps the feature service's layer and table ids (layer 1, table
    // 2).
    JSONObject map = op(PARCELS + "/generateMapServiceDefinition");
    assertEquals("MapServer", map.getString("type"));
    assertEquals("Buildings", find(map, "layers", 1).getString("name"));
    assertEquals("Owners", find(map, "tables", 2).getString("name"));
    assertEquals("esriGeometryPolyline",
        find(op(ROADS + "/generateMapServiceDefinition"), "layers", 0).getString("geometryType"));
  }

  @Test
  void deleteFeaturesAndTruncateRemoveFeaturesAndCountEdits() throws Exception {
    get("/rest/admin/services/getEdits?f=json&reset=true");
    // The where clause matches only objectId 1, so exactly one result comes back.
    JSONArray byWhere = op(PARCELS + "/0/deleteFeatures", "where", "PARCELID = 'P-1'").getJSONArray("deleteResults");
    assertEquals(1, byWhere.length());
    assertEquals(1, byWhere.getJSONObject(0).getLong("objectId"));
    // objectId 1 was already deleted above, so its result fails, while objectId 2 succeeds; the
    // loop checks that success matches exactly the id 2.
    JSONArray byIds = op(PARCELS + "/0/deleteFeatures", "objectIds", "1,2").getJSONArray("deleteResults");
    assertEquals(2, byIds.length());
    for (int i = 0; i < 2; i++) {
      JSONObject result = byIds.getJSONObject(i);
      assertEquals(result.getLong("objectId") == 2, result.getBoolean("success"), byIds.toString());
    }
    // Truncate is POST-only, so a GET answers 405.
    assertEquals(405, errorCode(get(PARCELS + "/0/truncate?f=json")));
    // Only one feature is left in layer 0 after the two deletes, so truncate removes 1; Roads
    // layer 0 loses 2, and a second truncate finds nothing to remove.
    assertEquals(1, op(PARCELS + "/0/truncate").getInt("deletedCount"));
    assertEquals(2, op(ROADS + "/0/truncate").getInt("deletedCount"));
    assertEquals(0, op(ROADS + "/0/truncate").getInt("deletedCount"));

    // The reset at the start zeroed the counters. Parcels counts 1 + 1 + 1 = 3 (the where delete,
    // the one successful id delete and the truncate), and Roads counts 2 + 0 = 2.
    JSONObject edits = json(get("/rest/admin/services/getEdits?f=json")).getJSONObject("featureServiceEdits");
    assertEquals(3, edits.getInt("Hosted/Parcels"));
    assertEquals(2, edits.getInt("Hosted/Roads"));
  }

  @Test
  void cleanupChangeTrackingForSdsServicesOnly() throws Exception {
    op(PARCELS + "/1/deleteFeatures", "objectIds", "1");
    // Deleting feature 1 of layer 1 leaves one tracking record, which the first cleanup removes. A
    // second cleanup then has none left to remove.
    JSONObject cleaned = op(PARCELS + "/cleanupChangeTracking", "layers", "1");
    assertEquals(1, cleaned.getJSONArray("layers").getJSONObject(0).getInt("removedRecords"));
    assertEquals(0, op(PARCELS + "/cleanupChangeTracking", "layers", "1")
        .getJSONArray("layers").getJSONObject(0).getInt("removedRecords"));
    HttpResponse<String> roads = post(client(), ROADS + "/cleanupChangeTracking?f=json");
    // Roads does not take the SDS path, so cleanup answers 404 "not found"; a GET on Parcels
    // answers 405.
    assertEquals(404, errorCode(roads), roads.body());
    assertEquals("not found", json(roads).getJSONObject("error").getString("message"));
    assertEquals(405, errorCode(get(PARCELS + "/cleanupChangeTracking?f=json")));
  }

  @Test
  void requestStatisticsLandInServiceStatisticsLog() throws Exception {
    get(PARCELS + "/2?f=json");
    post(client(), ROADS + "/cleanupChangeTracking?f=json");
    // Each service writes its own statistics file, named folder_name.type with the slash replaced
    // by an underscore.
    List<String> parcels = Files.readAllLines(WORK.resolve("stats/Hosted_Parcels.FeatureServer.log"));
    assertTrue(parcels.containsAll(List.of("REQUEST_RECEIVED Hosted/Parcels.FeatureServer",
        "SUCCESS Hosted/Parcels.FeatureServer")), parcels.toString());
    // A response time is logged as a decimal number of milliseconds or similar units, after the
    // service name.
    assertTrue(parcels.stream().anyMatch(l -> l.matches("RESPONSE_TIME Hosted/Parcels.FeatureServer \\d+\\.\\d+")));
    List<String> roads = Files.readAllLines(WORK.resolve("stats/Hosted_Roads.FeatureServer.log"));
    // The Roads cleanup from this test answers 404, and that is logged as FAILED.
    assertTrue(roads.contains("FAILED Hosted/Roads.FeatureServer"), roads.toString());
  }

  @Test
  void invalidUrlsAnswer400() throws Exception {
    // Each path is rejected with 400: an unknown layer operation, status and cleanupChangeTracking
    // asked on a layer, a path below status, and an unknown server type.
    for (String path : new String[] {PARCELS + "/0/bogus", PARCELS + "/0/status", ROADS + "/0/cleanupChangeTracking",
        PARCELS + "/status/bogus", "/rest/admin/services/Hosted/Parcels/NoSuchServer"}) {
      assertEquals(400, errorCode(get(path + "?f=json")), path);
    }
  }
}
