/*
 * Drives the image service admin operations against a webapp with security off, whose site gains a
 * second image service, Imagery/Landsat, for the delete test. Results are read back both over HTTP
 * and straight from SiteManager's copy of the site. Elevation's configured state is shared by
 * every test and is changed by stop, start and refresh. updateDefinition merges the posted JSON
 * into the service, while the service's name, type and path stay as they were.
 */
package com.esri.discovery.app.imageserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.discovery.app.WebAppTestBase;

/**
 * The image service admin operations with security off, over a site with a second image
 * service, Imagery/Landsat, to delete.
 */
class ImageServerAdminTest extends WebAppTestBase {

  private static final String ELEVATION = "/rest/admin/services/Imagery/Elevation/ImageServer";

  @BeforeAll
  static void startWebapp() throws Exception {
    // Landsat has empty properties; only the delete test touches it, so Elevation stays the only
    // other service in the Imagery folder.
    start("isadmin", site -> site.getJSONArray("services").put(new JSONObject(
        "{\"folder\":\"Imagery\",\"name\":\"Landsat\",\"type\":\"ImageServer\",\"properties\":{}}")),
        "enableSecurity", "false");
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  /**
   * Adds f=json, posts the form pairs and fails with the body as message unless the status is 200.
   */
  private static JSONObject op(String path, String... form) throws Exception {
    HttpResponse<String> response = post(client(), path + "?f=json", form);
    assertEquals(200, response.statusCode(), response.body());
    return json(response);
  }

  private static int errorCode(HttpResponse<String> response) {
    return json(response).getJSONObject("error").getInt("code");
  }

  /** The configured state the site keeps for Imagery/Elevation. */
  private static String state() {
    return SiteManager.getInstance().service("Imagery", "Elevation", "ImageServer").getString("configuredState");
  }

  @Test
  void stopStartAndRefreshChangeConfiguredState() throws Exception {
    // stop and start switch the configured state between STOPPED and STARTED.
    assertEquals(true, op(ELEVATION + "/stop").getBoolean("success"));
    assertEquals("STOPPED", state());
    op(ELEVATION + "/start");
    assertEquals("STARTED", state());
    op(ELEVATION + "/stop");
    // Refresh leaves the service STARTED even right after a stop.
    op(ELEVATION + "/refresh");
    assertEquals("STARTED", state());
  }

  @Test
  void updateDefinitionMergesJsonAndPropertiesKeepingNameAndType() throws Exception {
    // The update tries to rename the service and change its type, sets maxScale, and adds two
    // properties.
    op(ELEVATION + "/updateDefinition", "updateDefinition",
        "{\"name\":\"Renamed\",\"type\":\"MapServer\",\"maxScale\":500,\"properties\":{\"maxImageHeight\":\"2000\",\"compression\":\"LZ77\"}}");
    JSONObject service = json(get("/rest/services/Imagery/Elevation/ImageServer?f=json"));
    // Name, type and the existing path are kept, and the new properties appear in the public
    // describe.
    assertEquals("Elevation", service.getString("name"));
    assertEquals("ImageServer", service.getString("type"));
    assertEquals("elevation.tif", service.getString("path"));
    assertEquals("2000", service.getString("maxImageHeight"));
    assertEquals("LZ77", service.getString("compression"));
    // maxScale is checked on the site entry itself, not in the describe.
    assertEquals(500, SiteManager.getInstance().service("Imagery", "Elevation", "ImageServer").getInt("maxScale"));
  }

  @Test
  void deleteRemovesServiceFromSiteAndServicesDirectory() throws Exception {
    assertEquals(200, get("/rest/services/Imagery/Landsat/ImageServer?f=json").statusCode());
    op("/rest/admin/services/Imagery/Landsat/ImageServer/delete");
    HttpResponse<String> gone = get("/rest/services/Imagery/Landsat/ImageServer?f=json");
    // After the delete the public describe answers with a JSON 404 error.
    assertEquals(404, errorCode(gone), gone.body());
    JSONArray services = json(get("/rest/services/Imagery?f=json")).getJSONArray("services");
    // The folder listing is left with Elevation only.
    assertEquals(1, services.length(), services.toString());
    assertEquals("Imagery/Elevation", services.getJSONObject(0).getString("name"));
  }

  @Test
  void operationsArePostOnlyAndUnknownOperationIsInvalidUrl() throws Exception {
    for (String operation : new String[] {"start", "stop", "refresh", "delete", "updateDefinition"}) {
      // Every operation answers 405 to a GET.
      assertEquals(405, errorCode(get(ELEVATION + "/" + operation + "?f=json")), operation);
    }
    // The GET on stop changed nothing, so the state is still STARTED.
    assertEquals("STARTED", state());
    // status is not an image service operation and is treated as an invalid URL.
    assertEquals(400, errorCode(get(ELEVATION + "/status?f=json")));
  }
}
