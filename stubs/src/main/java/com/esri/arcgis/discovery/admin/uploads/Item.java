/*
 * Stand-in for an uploaded item of the site: id, name, description, date, content type, whether
 * its content is committed, and the service it was uploaded for.
 */
package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.json.JSONObject;

public class Item {

  private String itemID;
  private String itemName;
  private String description;
  private long date;
  private boolean committed;
  private String contentType;
  private String serviceName;

  public String getItemID() {
    return itemID;
  }

  public void setItemID(String itemID) {
    this.itemID = itemID;
  }

  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public boolean isCommitted() {
    return committed;
  }

  public void setCommitted(boolean committed) {
    this.committed = committed;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /** The service the item belongs to, as "folder/name.Type". */
  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  /** The item as JSON (the flag of the original call changes nothing here). */
  public static JSONObject toJSON(Item item, boolean full) {
    JSONObject json = new JSONObject();
    json.put("itemID", item.itemID);
    json.put("itemName", item.itemName);
    json.put("description", item.description);
    json.put("date", item.date);
    json.put("committed", item.committed);
    json.put("contentType", item.contentType);
    json.put("serviceName", item.serviceName);
    return json;
  }

  static Item fromJSON(org.json.JSONObject json) {
    Item item = new Item();
    item.itemID = json.optString("itemID", null);
    item.itemName = json.optString("itemName", null);
    item.description = json.optString("description", null);
    item.date = json.optLong("date");
    item.committed = json.optBoolean("committed");
    item.contentType = json.optString("contentType", null);
    item.serviceName = json.optString("serviceName", null);
    return item;
  }
}
