/*
 * Calls DiscoveryAdminUtil directly while the adminutil webapp runs, against the files of its
 * site. startWebapp writes a thumbnail and metadata into the item info folder of
 * Hosted/Parcels.FeatureServer for the item info tests. The upload tests send UploadedFile objects
 * made from temp files, then read what lands in the uploads directory under the item's ID, and
 * delete the items again.
 */
package com.esri.discovery.app.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.client.services.ServiceInfoData;
import com.esri.discovery.app.WebAppTestBase;
import com.esri.rf.multipart.UploadedFile;

/**
 * DiscoveryAdminUtil's calls on the running webapp's site: service item info kept per service,
 * and items uploaded whole or in parts to the site's uploads directory.
 */
class DiscoveryAdminUtilTest extends WebAppTestBase {

  private static final File WORK = new File("target/test-work/adminutil");
  private static final File UPLOADS = new File(WORK, "directories/arcgisuploads");
  /**
   * The bytes written as the thumbnail and compared back byte for byte.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

  @BeforeAll
  static void startWebapp() throws Exception {
    start("adminutil", site -> { });
    // Item info lives under iteminfo/<folder>/<name>.<type>, with thumbnail and metadata
    // subfolders.
    File itemInfo = new File(WORK, "iteminfo/Hosted/Parcels.FeatureServer");
    new File(itemInfo, "thumbnail").mkdirs();
    new File(itemInfo, "metadata").mkdirs();
    Files.write(new File(itemInfo, "thumbnail/thumbnail.png").toPath(), PNG);
    Files.writeString(new File(itemInfo, "metadata/metadata.xml").toPath(), "<metadata/>");
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  private static UploadedFile file(String clientName, String content) throws Exception {
    // The temp file goes in WORK; each UploadedFile keeps its client name and the description
    // "from the test".
    File file = File.createTempFile("upload", ".part", WORK);
    Files.writeString(file.toPath(), content);
    return new UploadedFile(clientName, "from the test", file.getPath());
  }

  @Test
  void itemInfoThumbnailAndMetadataOfAService() throws Exception {
    // The service name is accepted both with its folder in front ("Hosted/Parcels") and without it
    // ("Parcels").
    assertEquals("Parcels", DiscoveryAdminUtil.getServiceIteminfo("Hosted", "Hosted/Parcels", "FeatureServer")
        .getString("title"));
    ServiceInfoData thumbnail = DiscoveryAdminUtil.getServiceThumbnail("Hosted", "Hosted/Parcels", "FeatureServer");
    assertEquals("image/png", thumbnail.getContentType());
    assertArrayEquals(PNG, thumbnail.getInputStream().readAllBytes());
    ServiceInfoData metadata = DiscoveryAdminUtil.getServiceMetadata("Hosted", "Parcels", "FeatureServer");
    assertEquals("<metadata/>", new String(metadata.getInputStream().readAllBytes()));
    // Roads has no metadata and Gone is no service: both give null, not an exception.
    assertNull(DiscoveryAdminUtil.getServiceMetadata("Hosted", "Roads", "FeatureServer"));
    assertNull(DiscoveryAdminUtil.getServiceThumbnail("Hosted", "Hosted/Gone", "FeatureServer"));
  }

  @Test
  void aWholeUploadIsACommittedItemOfItsService() throws Exception {
    JSONObject uploaded = DiscoveryAdminUtil.uploadItem("Hosted", "Hosted/Roads", "FeatureServer",
        file("C:\\data\\roads.csv", "id\n1"));
    assertTrue(uploaded.getBoolean("success"));
    JSONObject item = uploaded.getJSONObject("item");
    String id = item.getString("itemID");
    assertTrue(item.getBoolean("committed"));
    assertEquals("id\n1", Files.readString(new File(UPLOADS, id + "/roads.csv").toPath()));
    // The item is found by ID under its service and records the service as folder/name.type.
    JSONObject stored = DiscoveryAdminUtil.item("Hosted", "Roads", "FeatureServer", id);
    assertEquals("Hosted/Roads.FeatureServer", stored.getString("serviceName"));
    assertEquals("from the test", stored.getString("description"));

    // Deleting the item through another service is refused with AdminException; through its own
    // service it succeeds and the item is gone.
    assertThrows(AdminException.class, () -> DiscoveryAdminUtil.deleteItems("Hosted", "Parcels", "FeatureServer", List.of(id)));
    assertTrue(DiscoveryAdminUtil.deleteItems("Hosted", "Hosted/Roads", "FeatureServer", List.of(id)).getBoolean("success"));
    assertTrue(DiscoveryAdminUtil.item("Hosted", "Roads", "FeatureServer", id).isEmpty());
  }

  @Test
  void partsAreJoinedOnCommitOnlyWhenTheChecksumMatches() throws Exception {
    JSONObject registered = DiscoveryAdminUtil.registerItem("Hosted", "Roads", "FeatureServer", "big.csv", "big");
    String id = registered.getJSONObject("item").getString("itemID");
    // The content type comes from the ".csv" file name.
    assertEquals("text/csv", registered.getJSONObject("item").getString("contentType"));
    // Parts may arrive out of order; with both parts in, the item is still not committed.
    DiscoveryAdminUtil.uploadItemPart(id, "2", file("p2", "cd"));
    assertFalse(DiscoveryAdminUtil.uploadItemPart(id, "1", file("p1", "ab")).getJSONObject("item").getBoolean("committed"));
    // Parts are listed in number order.
    assertEquals("[\"1\",\"2\"]", DiscoveryAdminUtil.getItemParts("Hosted", "Roads", "FeatureServer", id)
        .getJSONArray("parts").toString());

    String md5OfAbcd = "e2fc714c4727ee9395f324cd2e7f331f";
    // A checksum that does not match the parts joined in the given order refuses the commit and
    // keeps both parts.
    assertThrows(AdminException.class,
        () -> DiscoveryAdminUtil.commitItem("Hosted", "Roads", "FeatureServer", id, "2,1", md5OfAbcd));
    assertEquals(2, DiscoveryAdminUtil.getItemParts("Hosted", "Roads", "FeatureServer", id).getJSONArray("parts").length());
    // Joining in the order "1,2" gives "abcd", which the same checksum accepts, and marks the item
    // committed.
    JSONObject committed = DiscoveryAdminUtil.commitItem("Hosted", "Roads", "FeatureServer", id, "1,2", md5OfAbcd);
    assertTrue(committed.getJSONObject("item").getBoolean("committed"));
    assertEquals("abcd", Files.readString(new File(UPLOADS, id + "/big.csv").toPath()));

    assertTrue(DiscoveryAdminUtil.deleteItem("Hosted", "Roads", "FeatureServer", id).getBoolean("success"));
    // Deleting the item removes its whole folder in uploads.
    assertFalse(new File(UPLOADS, id).exists());
  }
}
