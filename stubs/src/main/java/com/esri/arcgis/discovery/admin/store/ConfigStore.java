/*
 * Stand-in for the site's configuration store: token manager settings, which services exist,
 * and each service's item info, whose files (thumbnail, metadata) lie under
 * <work dir>/iteminfo/<folder>/<name>.<Type>/ (no folder part at the root).
 */
package com.esri.arcgis.discovery.admin.store;

import java.io.File;
import java.util.Properties;

import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

public class ConfigStore {

  private final SiteManager site;

  public ConfigStore(SiteManager site) {
    this.site = site;
  }

  /** The site's security.tokenManager settings. */
  public Properties getTokenManagerConfig() {
    Properties props = new Properties();
    JSONObject tm = site.site().getJSONObject("security").optJSONObject("tokenManager");
    for (String key : tm == null ? new JSONObject().keySet() : tm.keySet()) {
      props.setProperty(key, String.valueOf(tm.get(key)));
    }
    return props;
  }

  public boolean existsService(String folder, String service, String type) {
    return site.service(folder, service, type) != null;
  }

  /** The item info of the service ("itemInfo" of its entry, maybe empty), or null for no service. */
  public ServiceItemInfo getServiceItemInfo(String folder, String service, String type) {
    JSONObject entry = site.service(folder, service, type);
    if (entry == null) {
      return null;
    }
    JSONObject info = entry.optJSONObject("itemInfo");
    return new ServiceItemInfo(info == null ? "{}" : info.toString(), itemInfoDir(entry));
  }

  /** A file of the service's item info folder (e.g. "metadata/metadata.xml"), or null. */
  public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folder, String service,
      String type, String path) {
    JSONObject entry = site.service(folder, service, type);
    if (entry == null) {
      return null;
    }
    File file = new File(itemInfoDir(entry), path);
    return file.isFile() ? new ServiceItemInfo.UploadContent(file) : null;
  }

  private File itemInfoDir(JSONObject entry) {
    String key = ServiceNameBuilder.buildFQServiceNameKey(entry.getString("folder"),
        entry.getString("name"), entry.getString("type"));
    return new File(new File(site.workDir(), "iteminfo"), key);
  }
}
