/*
 * Stand-in for the server site's manager. It holds the in-memory site model that every stand-in
 * under stubs/ reads and changes: loaded once from the JSON file named by system property
 * "discovery.site" (default stubs/site/site.json); files it writes go under the folder named by
 * "discovery.work" (default target/site-work).
 */
package com.esri.arcgis.discovery.admin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;

public class SiteManager {

  private static SiteManager instance;

  private final JSONObject site;
  private final File workDir;

  private SiteManager(JSONObject site, File workDir) {
    this.site = site;
    this.workDir = workDir;
  }

  public static synchronized SiteManager getInstance() {
    if (instance == null) {
      File file = new File(System.getProperty("discovery.site", "stubs/site/site.json"));
      File work = new File(System.getProperty("discovery.work", "target/site-work"));
      try {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        work.mkdirs();
        instance = new SiteManager(new JSONObject(text), work.getAbsoluteFile());
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read the site file " + file.getAbsolutePath(), e);
      }
    }
    return instance;
  }

  /** The site model itself; callers synchronize on it when they change it. */
  public JSONObject site() {
    return site;
  }

  /** The folder under which the site keeps the files it writes. */
  public File workDir() {
    return workDir;
  }

  /**
   * The service entry of the site model, or null; the root folder is null, "" or "/", a name
   * "folder/name" carries its folder, and a null type matches any type.
   */
  public JSONObject service(String folder, String name, String type) {
    if (name != null && name.contains("/")) {
      folder = name.substring(0, name.lastIndexOf('/'));
      name = name.substring(name.lastIndexOf('/') + 1);
    }
    String f = folder == null || folder.isEmpty() ? "/" : folder;
    JSONArray services = site.getJSONArray("services");
    for (int i = 0; i < services.length(); i++) {
      JSONObject s = services.getJSONObject(i);
      if (s.getString("folder").equalsIgnoreCase(f) && s.getString("name").equalsIgnoreCase(name)
          && (type == null || s.getString("type").equalsIgnoreCase(type))) {
        return s;
      }
    }
    return null;
  }

  /** The user entry of the site's security, or null. */
  public JSONObject user(String username) {
    JSONArray users = site.getJSONObject("security").getJSONArray("users");
    for (int i = 0; i < users.length(); i++) {
      if (users.getJSONObject(i).getString("username").equalsIgnoreCase(String.valueOf(username))) {
        return users.getJSONObject(i);
      }
    }
    return null;
  }

  public boolean isSiteReady() {
    return site.optBoolean("siteReady");
  }

  public boolean isSiteBeingCreated() {
    return site.optBoolean("siteBeingCreated");
  }

  /** The site's services; an unready site has none to manage. */
  public ServiceManager getServiceManager() throws AdminException {
    if (!isSiteReady()) {
      throw new AdminException("The site is not ready");
    }
    return new ServiceManager(this);
  }

  /** The licence manager (the name keeps the caller's spelling). */
  public LicenseManager getLicenseManger() {
    return new LicenseManager();
  }

  public ServerMachineManager getServerMachineManager() {
    return new ServerMachineManager(this);
  }

  public ConfigStore getConfigStore() throws AdminException {
    return ConfigStoreFactory.getConfigStore();
  }

  public SiteSecurity getSecurityManager() throws AdminException {
    return new SiteSecurity();
  }

  /** A path of the site: an absolute one as it is, a relative one under the work dir. */
  public File resolve(String path) {
    File file = new File(path);
    return file.isAbsolute() ? file : new File(workDir, path);
  }

  /** The site's first UPLOADS directory, or null when it has none. */
  public File uploadsDir() {
    JSONArray dirs = site.optJSONArray("directories");
    for (int i = 0; dirs != null && i < dirs.length(); i++) {
      if ("UPLOADS".equals(dirs.getJSONObject(i).optString("type"))) {
        return resolve(dirs.getJSONObject(i).getString("path"));
      }
    }
    return null;
  }

  /** Items are kept in the site's first UPLOADS directory (else in "uploads" under the work dir). */
  public UploadsManager getUploadsManager() {
    File dir = uploadsDir();
    return new UploadsManager(dir == null ? resolve("uploads") : dir);
  }

  /** The site's security.siteKey, the secret the crypto manager encrypts with. */
  public String getSiteKeyForCryptoManager() throws AdminException {
    String key = site.getJSONObject("security").optString("siteKey", "");
    if (key.isEmpty()) {
      throw new AdminException("The site has no site key");
    }
    return key;
  }
}
