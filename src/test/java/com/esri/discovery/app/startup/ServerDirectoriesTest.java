/*
 * Checks what the listener builds from the site at start and takes down at stop. startWebapp turns
 * on virtual-directory security and bandwidth tracking, then writes files into the output
 * directory for the site, a public service and a restricted one. The Order(1) tests share the
 * running webapp; the Order(2) test stops it, so it must run last, after which the scratch folder
 * is empty and no more tracking runs are logged.
 */
package com.esri.discovery.app.startup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.esri.discovery.app.WebAppTestBase;

/**
 * What the listener sets up from the site at start (its directories, virtual-directory security,
 * the uploads scratch folder and bandwidth tracking) and takes down when the webapp stops.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerDirectoriesTest extends WebAppTestBase {

  private static final File WORK = new File("target/test-work/directories");
  private static final File OUTPUT = new File(WORK, "directories/arcgisoutput");
  private static final File SCRATCH = new File(WORK, "directories/arcgisuploads/scratch");

  @BeforeAll
  static void startWebapp() throws Exception {
    // The scratch folder is emptied first, so the upload test can expect exactly one file in it.
    FileUtils.deleteDirectory(SCRATCH);
    start("directories", site -> {
      site.getJSONObject("security").put("virtualDirsSecurityEnabled", true);
      site.getJSONObject("systemProperties").put("bandWidthTracking",
          new JSONObject().put("enabled", "true").put("scheduledInterval", 1).put("threadPoolSize", 0));
    });
    // Written after start: the files are found when they are asked for.
    write(new File(OUTPUT, "notes.txt"), "site output");
    write(new File(OUTPUT, "Hosted/Parcels_FeatureServer/parcels.txt"), "public service output");
    write(new File(OUTPUT, "Hosted/Roads_FeatureServer/roads.txt"), "restricted service output");
  }

  private static void write(File file, String content) throws Exception {
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), content);
  }

  @Test
  @Order(1)
  void filesOfTheFiveDirectoryTypesAreServedByName() throws Exception {
    HttpResponse<String> response = get("/rest/directories/arcgisoutput/notes.txt");
    assertEquals(200, response.statusCode());
    assertEquals("site output", response.body());
    // The file exists only in arcgisoutput, so the same name under arcgissystem is not found.
    assertEquals(404, get("/rest/directories/arcgissystem/notes.txt").statusCode());
  }

  @Test
  @Order(1)
  void virtualDirectorySecurityGuardsTheFilesOfAService() throws Exception {
    assertEquals("public service output", get("/rest/directories/arcgisoutput/Hosted/Parcels_FeatureServer/parcels.txt").body());
    String roads = "/rest/directories/arcgisoutput/Hosted/Roads_FeatureServer/roads.txt";
    // Files under the restricted Roads service need a sign-in, those under Parcels do not.
    assertEquals(499, get(roads).statusCode());
    HttpClient viewer = client();
    signIn(viewer, "viewer", "viewer.pass1");
    assertEquals("restricted service output", get(viewer, roads).body());
  }

  @Test
  @Order(1)
  void uploadsLandInTheScratchFolderOfTheFirstUploadsDirectory() throws Exception {
    String boundary = "----part-boundary";
    // One multipart part named "file"; its content is what must end up in scratch.
    String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.csv\"\r\n"
        + "Content-Type: text/csv\r\n\r\nid,name\r\n1,x\r\n--" + boundary + "--\r\n";
    HttpResponse<String> response = client().send(HttpRequest.newBuilder(URI.create(base + "/rest/info?f=json"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    File[] saved = SCRATCH.listFiles();
    assertEquals(1, saved.length);
    // The saved file holds the part's content without the CRLF before the closing boundary.
    assertEquals("id,name\r\n1,x", Files.readString(saved[0].toPath()));
  }

  @Test
  @Order(1)
  void bandwidthTrackingRunsAtTheSiteInterval() throws Exception {
    // Polls the log up to 50 times at 100 ms, about 5 seconds, until a second tracking run shows
    // up.
    for (int i = 0; i < 50 && !restLog("directories").contains("Bandwidth usage tracking run 2"); i++) {
      Thread.sleep(100);
    }
    assertTrue(restLog("directories").contains("DEBUG Bandwidth usage tracking run 2"), restLog("directories"));
  }

  @Test
  @Order(2)
  void stoppingTheWebappCleansTheScratchFolderAndStopsTracking() throws Exception {
    // A file left in scratch before stop must be gone after it.
    write(new File(SCRATCH, "left.tmp"), "left over");
    stop();
    assertArrayEquals(new File[0], SCRATCH.listFiles());
    String log = restLog("directories");
    // A log unchanged 2.2 seconds after stop shows that tracking no longer runs.
    Thread.sleep(2200);
    assertEquals(log, restLog("directories"));
  }
}
