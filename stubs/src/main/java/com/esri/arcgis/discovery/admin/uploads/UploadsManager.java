/*
 * Stand-in for the site's uploads manager. Each item lives in <uploads>/<itemID>/: its
 * description in item.json, its content in a file named after the item, and the parts of a
 * multi-part upload in parts/<partId> until commitItem joins them.
 */
package com.esri.arcgis.discovery.admin.uploads;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

public class UploadsManager {

  private final File root;

  public UploadsManager(File root) {
    this.root = root;
  }

  /** Stores the item with its content, committed; returns its new id. */
  public String uploadServiceItem(Item item, String folder, String service, String type, InputStream in)
      throws IOException, AdminException {
    String id = newId();
    item.setItemID(id);
    item.setServiceName(ServiceNameBuilder.buildFQServiceNameKey(folder, service, type));
    item.setCommitted(true);
    File dir = dir(id);
    dir.mkdirs();
    Files.copy(in, new File(dir, content(item)).toPath(), StandardCopyOption.REPLACE_EXISTING);
    save(item);
    return id;
  }

  /** Registers an item whose content comes later in parts; returns its new id. */
  public String registerServiceItem(String itemName, String folder, String service, String type, String desc)
      throws IOException, AdminException {
    Item item = new Item();
    item.setItemID(newId());
    item.setItemName(itemName);
    item.setDescription(desc);
    item.setDate(System.currentTimeMillis());
    item.setServiceName(ServiceNameBuilder.buildFQServiceNameKey(folder, service, type));
    dir(item.getItemID()).mkdirs();
    save(item);
    return item.getItemID();
  }

  /** The item, or null when there is none with that id. */
  public Item getItem(String id) throws IOException, AdminException {
    File file = new File(dir(id), "item.json");
    if (!file.isFile()) {
      return null;
    }
    return Item.fromJSON(new org.json.JSONObject(Files.readString(file.toPath())));
  }

  public void uploadPart(String id, String partId, InputStream in) throws IOException, AdminException {
    item(id);
    File parts = new File(dir(id), "parts");
    parts.mkdirs();
    Files.copy(in, new File(parts, checkName(partId)).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** The ids of the parts uploaded so far, sorted. */
  public String[] listItemParts(String id) throws IOException, AdminException {
    item(id);
    String[] names = new File(dir(id), "parts").list();
    if (names == null) {
      return new String[0];
    }
    Arrays.sort(names);
    return names;
  }

  /**
   * Joins the parts in the given order into the item's content and marks it committed. A given
   * checksum must be the MD5 of the joined content (hex, any case); on a mismatch the parts stay
   * and the item stays uncommitted.
   */
  public void commitItem(String id, String[] parts, String checkSum) throws IOException, AdminException {
    Item item = item(id);
    File partsDir = new File(dir(id), "parts");
    File joined = new File(dir(id), "parts.joined");
    MessageDigest md5 = md5();
    try (OutputStream out = new DigestOutputStream(Files.newOutputStream(joined.toPath()), md5)) {
      for (String part : parts) {
        File file = new File(partsDir, checkName(part.trim()));
        if (!file.isFile()) {
          throw new AdminException("Item '" + id + "' has no part '" + part.trim() + "'");
        }
        Files.copy(file.toPath(), out);
      }
    }
    String digest = HexFormat.of().formatHex(md5.digest());
    if (checkSum != null && !checkSum.isEmpty() && !checkSum.trim().equalsIgnoreCase(digest)) {
      Files.delete(joined.toPath());
      throw new AdminException("The checksum of item '" + id + "' does not match its parts");
    }
    Files.move(joined.toPath(), new File(dir(id), content(item)).toPath(), StandardCopyOption.REPLACE_EXISTING);
    FileUtils.deleteDirectory(partsDir);
    item.setCommitted(true);
    save(item);
  }

  private static MessageDigest md5() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Deletes the item, which must belong to the given service. */
  public void deleteItem(String id, String folder, String service, String type) throws IOException, AdminException {
    Item item = item(id);
    String key = ServiceNameBuilder.buildFQServiceNameKey(folder, service, type);
    if (!key.equalsIgnoreCase(item.getServiceName())) {
      throw new AdminException("Item '" + id + "' does not belong to " + key);
    }
    FileUtils.deleteDirectory(dir(id));
  }

  public void deleteItems(List<String> ids, String folder, String service, String type)
      throws IOException, AdminException {
    for (String id : ids) {
      deleteItem(id, folder, service, type);
    }
  }

  private Item item(String id) throws IOException, AdminException {
    Item item = getItem(id);
    if (item == null) {
      throw new AdminException("Item '" + id + "' does not exist");
    }
    return item;
  }

  private void save(Item item) throws IOException, AdminException {
    Files.writeString(new File(dir(item.getItemID()), "item.json").toPath(),
        Item.toJSON(item, true).toString(), StandardCharsets.UTF_8);
  }

  private File dir(String id) throws AdminException {
    return new File(root, checkName(id));
  }

  private static String content(Item item) throws AdminException {
    return checkName(item.getItemName() == null || item.getItemName().isEmpty() ? "content" : item.getItemName());
  }

  /** Ids and names become file names, so they may not lead out of their folder. */
  private static String checkName(String name) throws AdminException {
    if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")
        || name.equals(".") || name.equals("item.json") || name.equals("parts")
        || name.equals("parts.joined")) {
      throw new AdminException("Invalid item name or id: " + name);
    }
    return name;
  }

  private static String newId() {
    return "i" + UUID.randomUUID().toString().replace("-", "");
  }
}
