/*
 * Starts a webapp with security on and site editing disabled, with every service owned by
 * publisher, and sends each request as that signed-in user through one shared client. Secured JSON
 * describes are checked for ETags and conditional 304 answers. Editing operations on a feature
 * service and an image service must fail with 403 and the read-only message. Describe, status,
 * refresh and stop must keep working.
 */
package com.esri.discovery.app.featureserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.discovery.app.WebAppTestBase;

/**
 * A read-only server (site editingAllowed false) with security on, used by the signed-in
 * publisher, who owns every service here.
 */
class ReadOnlyServerTest extends WebAppTestBase {

  private static final String PARCELS = "/rest/admin/services/Hosted/Parcels/FeatureServer";
  private static final String ELEVATION = "/rest/admin/services/Imagery/Elevation/ImageServer";
  private static final String READ_ONLY = "Server is in Read-only mode with service editing disabled";
  /**
   * Created and signed in once before all tests, so its session is shared by every test.
   */
  private static HttpClient publisher;

  @BeforeAll
  static void startWebapp() throws Exception {
    start("readonly", site -> {
      site.put("editingAllowed", false);
      // Sets the owner on each service, so a refusal can come only from read-only mode and not
      // from missing ownership.
      site.getJSONArray("services").forEach(s -> ((JSONObject) s).put("owner", "publisher"));
    });
    publisher = client();
    signIn(publisher, "publisher", "publisher.pass1");
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  private static JSONObject error(HttpResponse<String> response) {
    return json(response).getJSONObject("error");
  }

  @Test
  void securedJsonDescribeCarriesEtagAndAnswers304ToIt() throws Exception {
    HttpResponse<String> first = get(publisher, PARCELS + "?f=json");
    String etag = first.headers().firstValue("ETag").orElseThrow();
    // The layer describe carries the same ETag as its service.
    assertEquals(etag, get(publisher, PARCELS + "/0?f=json").headers().firstValue("ETag").orElseThrow());
    // Sent by hand because the If-None-Match header has to be added; a matching ETag answers 304.
    HttpResponse<String> again = publisher.send(HttpRequest.newBuilder(URI.create(base + PARCELS + "?f=json"))
        .header("If-None-Match", etag).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(304, again.statusCode());
    HttpResponse<String> page = get(publisher, PARCELS);
    assertEquals(200, page.statusCode());
    // The HTML page answers 200 and carries no ETag.
    assertTrue(page.headers().firstValue("ETag").isEmpty(), "no ETag on the page");
  }

  @Test
  void editingOperationsAreRefusedWhileDescribeStatusAndRefreshRun() throws Exception {
    for (String operation : new String[] {"addToDefinition", "updateDefinition", "deleteFromDefinition",
        "generateMapServiceDefinition", "0/deleteFeatures", "0/truncate"}) {
      // Each operation gets the same dummy where form; the refusal comes before the form is looked
      // at, shown by every one answering 403.
      JSONObject error = error(post(publisher, PARCELS + "/" + operation + "?f=json", "where", "1=1"));
      assertEquals(403, error.getInt("code"), operation);
      assertEquals(READ_ONLY, error.getString("message"));
    }
    // Read-only operations still answer: the service lists 2 layers, is Started, and refresh
    // succeeds.
    assertEquals(2, json(get(publisher, PARCELS + "?f=json")).getJSONArray("layers").length());
    assertEquals("Started", json(get(publisher, PARCELS + "/status?f=json")).getString("status"));
    assertTrue(json(get(publisher, PARCELS + "/refresh?f=json")).getBoolean("success"));
  }

  @Test
  void imageServiceDeleteAndUpdateDefinitionAreRefusedWhileStopRuns() throws Exception {
    for (String operation : new String[] {"delete", "updateDefinition"}) {
      // The form parameter matters only to updateDefinition; both operations answer 403 with the
      // read-only message.
      JSONObject error = error(post(publisher, ELEVATION + "/" + operation + "?f=json", "updateDefinition", "{}"));
      assertEquals(403, error.getInt("code"), operation);
      assertEquals(READ_ONLY, error.getString("message"));
    }
    assertTrue(json(post(publisher, ELEVATION + "/stop?f=json")).getBoolean("success"));
    // The refused delete left the service in place, so its public describe still answers 200.
    assertEquals(200, get(publisher, "/rest/services/Imagery/Elevation/ImageServer?f=json").statusCode());
  }
}
