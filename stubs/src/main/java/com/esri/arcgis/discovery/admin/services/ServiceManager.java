/*
 * Stand-in for the site's service manager: starts, stops, deletes, reads and edits the service
 * entries of the in-memory site model.
 */
package com.esri.arcgis.discovery.admin.services;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;

public class ServiceManager {

  private final SiteManager site;

  public ServiceManager(SiteManager site) {
    this.site = site;
  }

  public void startServices(List<FQServiceName> names) throws AdminException {
    setState(names, "STARTED");
  }

  public void stopServices(List<FQServiceName> names) throws AdminException {
    setState(names, "STOPPED");
  }

  /**
   * Only writes configuredState into the matching entries of the site JSON; unlike the real
   * service manager, which starts or stops the running service instances, nothing runs here.
   */
  private void setState(List<FQServiceName> names, String state) throws AdminException {
    synchronized (site.site()) {
      for (FQServiceName name : names) {
        entry(name.getFolder(), name.getServiceName(), name.getType()).put("configuredState", state);
      }
    }
  }

  /** Removes the services from the site. */
  public void deleteServices(List<FQServiceName> names) throws AdminException {
    // Only drops the entries from the site JSON and leaves their item info folders on disk, unlike
    // the real manager, which removes a deleted service's files.
    synchronized (site.site()) {
      JSONArray services = site.site().getJSONArray("services");
      for (FQServiceName name : names) {
        JSONObject entry = entry(name.getFolder(), name.getServiceName(), name.getType());
        for (int i = 0; i < services.length(); i++) {
          if (services.getJSONObject(i) == entry) {
            services.remove(i);
            break;
          }
        }
      }
    }
  }

  public Service getService(String folder, String service, String type) throws AdminException {
    JSONObject entry = entry(folder, service, type);
    return new Service(new com.esri.arcgis.discovery.json.JSONObject(entry.toString()), false, false);
  }

  /** Replaces the entry's JSON with the service's, keeping the entry's name, type and folder. */
  public void editService(String folder, Service service) throws AdminException {
    synchronized (site.site()) {
      JSONObject entry = entry(folder, service.getName(), service.getType());
      JSONObject edited = service.toJSON(true);
      String name = entry.getString("name");
      String type = entry.getString("type");
      String entryFolder = entry.getString("folder");
      for (String key : entry.keySet().toArray(new String[0])) {
        entry.remove(key);
      }
      for (String key : edited.keySet()) {
        entry.put(key, edited.get(key));
      }
      entry.put("name", name).put("type", type).put("folder", entryFolder);
    }
  }

  public boolean haveServicesStarted() {
    return site.site().optBoolean("servicesStarted");
  }

  private JSONObject entry(String folder, String service, String type) throws AdminException {
    JSONObject entry = site.service(folder, service, type);
    if (entry == null) {
      throw new AdminException("Service '" + new FQServiceName(folder, service, type) + "' does not exist");
    }
    return entry;
  }
}
