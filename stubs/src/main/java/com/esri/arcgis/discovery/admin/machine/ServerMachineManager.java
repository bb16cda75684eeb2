/*
 * Stand-in for the site's machine manager: the machines of the site model.
 */
package com.esri.arcgis.discovery.admin.machine;

import org.json.JSONArray;

import com.esri.arcgis.discovery.admin.SiteManager;

public class ServerMachineManager {

  private final SiteManager site;

  public ServerMachineManager(SiteManager site) {
    this.site = site;
  }

  /** The machine marked local in the site, or null. */
  public ServerMachine getServerMachineLocalHost() {
    JSONArray machines = site.site().optJSONArray("machines");
    for (int i = 0; machines != null && i < machines.length(); i++) {
      if (machines.getJSONObject(i).optBoolean("local")) {
        return new ServerMachine(machines.getJSONObject(i));
      }
    }
    return null;
  }
}
