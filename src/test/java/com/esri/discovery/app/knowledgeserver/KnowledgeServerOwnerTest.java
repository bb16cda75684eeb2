package com.esri.discovery.app.knowledgeserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.discovery.app.WebAppTestBase;

/**
 * The signed-in owner changes the knowledge graph service (default security) on a site whose
 * service editing is turned off.
 */
class KnowledgeServerOwnerTest extends WebAppTestBase {

  private static final String KGS = "/rest/admin/services/Hosted/Supply/KnowledgeGraphServer";

  @BeforeAll
  static void startWebapp() throws Exception {
    start("knowledgeserver-owner", site -> site.put("editingAllowed", false));
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  @Test
  void ownerChangesTheServiceAsOwner() throws Exception {
    HttpClient owner = client();
    signIn(owner, "publisher", "publisher.pass1");
    HttpResponse<String> response = post(owner, KGS + "/updateFeature?f=json", "maxAge", "7");
    assertEquals("7", json(response).getJSONObject("features").getString("maxAge"), response.body());
    response = post(owner, KGS + "/dataModel/edit/namedTypes/Supplies/update?f=json", "update", "{\"searchable\":true}");
    assertTrue(json(response).getBoolean("success"), response.body());
  }

  @Test
  void readOnlySiteRefusesUpdateDefinition() throws Exception {
    HttpClient owner = client();
    signIn(owner, "publisher", "publisher.pass1");
    HttpResponse<String> response = post(owner, KGS + "/updateDefinition?f=json", "updateDefinition", "{\"capabilities\":\"Query\"}");
    JSONObject error = json(response).getJSONObject("error");
    assertEquals(403, error.getInt("code"), response.body());
    assertTrue(error.getString("message").contains("Read-only"), response.body());
    assertEquals("Query,Editing", json(get(owner, KGS + "?f=json")).getString("capabilities"));
  }
}
