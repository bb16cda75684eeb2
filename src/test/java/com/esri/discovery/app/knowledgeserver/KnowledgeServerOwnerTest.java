/*
 * Signs in as the publisher on a site with editingAllowed set to false and changes the knowledge
 * graph service. With editing off, a named type update still succeeds, while updateDefinition and
 * updateFeature are refused as read-only and leave the definition unchanged.
 */
package com.esri.discovery.app.knowledgeserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
    // Turning editing off before startup is what makes the site read-only for these tests.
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
    // An update to a named type in the data model is still allowed for the owner, even though
    // editing is off.
    HttpResponse<String> response = post(owner, KGS + "/dataModel/edit/namedTypes/Supplies/update?f=json", "update", "{\"searchable\":true}");
    assertTrue(json(response).getBoolean("success"), response.body());
  }

  @Test
  void readOnlySiteRefusesUpdateDefinitionAndUpdateFeature() throws Exception {
    HttpClient owner = client();
    signIn(owner, "publisher", "publisher.pass1");
    // Both definition operations must answer 403 with a message containing "Read-only".
    for (String operation : new String[] {"updateDefinition", "updateFeature"}) {
      HttpResponse<String> response = post(owner, KGS + "/" + operation + "?f=json", operation, "{\"capabilities\":\"Query\"}");
      JSONObject error = json(response).getJSONObject("error");
      assertEquals(403, error.getInt("code"), response.body());
      assertTrue(error.getString("message").contains("Read-only"), response.body());
    }
    JSONObject service = json(get(owner, KGS + "?f=json"));
    // The capabilities keep their value, and no features object appears, so neither refused
    // request changed anything.
    assertEquals("Query,Editing", service.getString("capabilities"));
    assertFalse(service.has("features"), service.toString());
  }
}
