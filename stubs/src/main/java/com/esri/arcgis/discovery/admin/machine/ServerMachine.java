/*
 * Stand-in for a machine of the site, as the site model's "machines" entry describes it.
 */
package com.esri.arcgis.discovery.admin.machine;

import org.json.JSONObject;

public class ServerMachine {

  private final JSONObject json;

  public ServerMachine(JSONObject json) {
    this.json = json;
  }

  public String getName() {
    return json.optString("name");
  }

  public boolean isUnderMaintenance() {
    return json.optBoolean("underMaintenance");
  }
}
