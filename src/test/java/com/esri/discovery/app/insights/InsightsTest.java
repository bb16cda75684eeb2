/*
 * Checks that /rest/insights/... answers 404 until a ServiceLoader provider file names a handler.
 * After that, the request is served by that handler. The provider file sits in the webapp's conf
 * folder for this test. It is removed before startup and written in the middle of the test, so the
 * test relies on the webapp looking for a handler again after it has answered 404.
 */
package com.esri.discovery.app.insights;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.client.app.insights.InsightsHandler;
import com.esri.discovery.app.WebAppTestBase;
import com.esri.rf.RRequest;

/**
 * /rest/insights/... goes to the first InsightsHandler that a program registers through
 * ServiceLoader on the webapp's classpath.
 */
class InsightsTest extends WebAppTestBase {

  /** The handler another program would plug in: it answers the path it was given. */
  public static class EchoInsightsHandler implements InsightsHandler {
    @Override
    public void service(RRequest rreq) throws IOException {
      // Echoes the path tokens back, so the test can check which path segments the handler
      // received.
      rreq.jsonObjectResponse(new JSONObject().put("insights", rreq.getTokens()));
    }
  }

  /**
   * The ServiceLoader provider-configuration file for InsightsHandler, named after the interface's
   * binary name under META-INF/services.
   */
  private static final File SERVICES = new File(conf("insights"), "META-INF/services/" + InsightsHandler.class.getName());

  @BeforeAll
  static void startWebapp() throws Exception {
    // Removes a file left over from an earlier run, so the first request finds no handler.
    Files.deleteIfExists(SERVICES.toPath());
    start("insights", site -> { });
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  @Test
  void insightsGoToTheRegisteredHandlerAndAre404WithoutOne() throws Exception {
    assertEquals(404, get("/rest/insights/workbooks?f=json").statusCode());

    SERVICES.getParentFile().mkdirs();
    // The provider file lists one implementation class name per line.
    Files.writeString(SERVICES.toPath(), EchoInsightsHandler.class.getName() + "\n");
    // For /rest/insights/workbooks the handler receives the tokens "insights" and "workbooks", in
    // that order.
    assertEquals("[\"insights\",\"workbooks\"]",
        json(get("/rest/insights/workbooks?f=json")).getJSONArray("insights").toString());
  }
}
