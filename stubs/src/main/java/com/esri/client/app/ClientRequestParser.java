/*
 * Stand-in for the client library's request parser base: token walking helpers for parsers such
 * as the project's DiscoveryRequestParser, the folder/service/type walk, and the services
 * directory of /rest/services[/<folder>[/<service>/<Type>]] answered from the site model.
 */
package com.esri.client.app;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFactory;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RRequestParser;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;

public abstract class ClientRequestParser extends RRequestParser {

  /** Request attribute key of the breadcrumb of the layer in the URL. */
  public static final String LAYER_BREADCRUMB = "layerBreadcrumb";

  /** The token last consumed. */
  protected String token;
  /** Server object types that count as service types besides the site's own. */
  protected List<String> customServerObjectTokens = new ArrayList<>();

  protected String nextToken() {
    token = tokens.remove(0);
    return token;
  }

  /** Whether the current token is one of the names, case ignored. */
  protected boolean tokenMatches(String... names) {
    for (String name : names) {
      if (token != null && token.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  protected boolean tokenIsUnsignedIntOrLong() {
    if (token == null || !token.matches("\\d{1,19}")) {
      return false;
    }
    try {
      Long.parseLong(token);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** Sets the operation named token and adds its breadcrumb (url null: the URL consumed so far). */
  protected void setOperationTokenAndBreadcrumb(String operation, String url) {
    rreq.setNamedToken(RRequest.OPERATION_TOKEN, operation);
    rreq.addResourceBreadcrumb(url != null ? url : consumedUrl(), operation);
  }

  /** The REST URL of the path tokens consumed so far. */
  private String consumedUrl() {
    List<String> all = rreq.getTokens();
    return RUtil.baseUrl(rreq) + "/" + String.join("/", all.subList(0, all.size() - tokens.size()));
  }

  /**
   * Consumes an optional folder (a folder of the site, unless the token after it is a type, which
   * makes it a root service), the service name, and the type (a type of the site's services, of
   * GISServiceTypes or of customServerObjectTokens, given its canonical spelling). Sets named
   * tokens folderName (null at root), serviceName ("folder/name", or "name" at root; null when
   * absent) and serviceType ("" when none); adds the breadcrumbs; returns the type.
   */
  protected String walkServiceName() {
    String folder = null;
    String name = null;
    String type = "";
    if (!tokens.isEmpty() && isFolder(tokens.get(0)) && !(tokens.size() > 1 && knownType(tokens.get(1)) != null)) {
      folder = nextToken();
      rreq.addResourceBreadcrumb(consumedUrl(), folder);
    }
    if (!tokens.isEmpty()) {
      name = nextToken();
      String found = tokens.isEmpty() ? null : knownType(tokens.get(0));
      if (found != null) {
        nextToken();
        type = found;
        rreq.addResourceBreadcrumb(consumedUrl(), name + " (" + type + ")");
      }
    }
    rreq.setNamedToken("folderName", folder);
    rreq.setNamedToken("serviceName", name == null ? null : folder == null ? name : folder + "/" + name);
    rreq.setNamedToken("serviceType", type);
    return type;
  }

  private static JSONArray siteServices() {
    return SiteManager.getInstance().site().getJSONArray("services");
  }

  private static boolean isFolder(String candidate) {
    Object lock = SiteManager.getInstance().site();
    synchronized (lock) {
      JSONArray services = siteServices();
      for (int i = 0; i < services.length(); i++) {
        String folder = services.getJSONObject(i).getString("folder");
        if (!folder.equals("/") && folder.equalsIgnoreCase(candidate)) {
          return true;
        }
      }
    }
    return false;
  }

  private String knownType(String candidate) {
    List<String> types = new ArrayList<>();
    for (GISServiceTypes type : GISServiceTypes.values()) {
      types.add(type.name());
    }
    if (customServerObjectTokens != null) {
      types.addAll(customServerObjectTokens);
    }
    Object lock = SiteManager.getInstance().site();
    synchronized (lock) {
      JSONArray services = siteServices();
      for (int i = 0; i < services.length(); i++) {
        types.add(services.getJSONObject(i).getString("type"));
      }
    }
    for (String type : types) {
      if (type.equalsIgnoreCase(candidate)) {
        return type;
      }
    }
    return null;
  }

  /**
   * The services directory: the rest of the path is a folder or a service with its type (400 when
   * more follows); the handler answers the listing or the service JSON, 404 for a missing one.
   */
  protected RHandler services() {
    String type = walkServiceName();
    rreq.throwInvalidUrlHE(!tokens.isEmpty());
    return new ServicesDirectory(rreq.getNamedToken("folderName"), rreq.getNamedToken("serviceName"), type);
  }

  private static class ServicesDirectory implements RHandler {
    private final String folder;
    private final String serviceName;
    private final String type;

    ServicesDirectory(String folder, String serviceName, String type) {
      this.folder = folder;
      this.serviceName = serviceName;
      this.type = type;
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
      if (RFactory.isServicesDirectoryDisabled() && rreq.getFormat() == RFormat.HTML) {
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "The services directory is disabled");
      }
      String title = type.isEmpty() ? "Folder: " + (folder == null ? "/" : folder) : serviceName + " (" + type + ")";
      RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/services.jsp"), title);
      StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.JSON, RFormat.HTML);
      new StaticResourceTemplate(cfg) {
        @Override
        protected JSONObject doResource() {
          if (type.isEmpty() && serviceName == null) {
            return listing();
          }
          org.json.JSONObject service = type.isEmpty() ? null : SiteManager.getInstance().service(folder, serviceName, type);
          if (service == null) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "Service not found: " + serviceName);
          }
          return describe(service);
        }

        @Override
        protected Map<String, Object> requestAttributes(JSONObject response) {
          return RUtil.toMap(type.isEmpty() ? "folder" : "service", response);
        }
      }.execute();
    }

    /** {"folders":[..], "services":[{"name":"folder/name","type":..}]} of the folder. */
    private JSONObject listing() {
      TreeSet<String> folders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      com.esri.arcgis.discovery.json.JSONArray services = new com.esri.arcgis.discovery.json.JSONArray();
      String here = folder == null ? "/" : folder;
      Object lock = SiteManager.getInstance().site();
      synchronized (lock) {
        JSONArray all = siteServices();
        for (int i = 0; i < all.length(); i++) {
          org.json.JSONObject s = all.getJSONObject(i);
          String f = s.getString("folder");
          if (folder == null && !f.equals("/")) {
            folders.add(f);
          }
          if (f.equalsIgnoreCase(here)) {
            String name = f.equals("/") ? s.getString("name") : f + "/" + s.getString("name");
            services.put(new JSONObject().put("name", name).put("type", s.getString("type")));
          }
        }
      }
      return new JSONObject().put("folders", new ArrayList<>(folders)).put("services", services);
    }

    /** The service's name and type with its definition (layers without features) or properties. */
    private static JSONObject describe(org.json.JSONObject service) {
      JSONObject out;
      synchronized (SiteManager.getInstance().site()) {
        out = new JSONObject().put("name", service.getString("name")).put("type", service.getString("type"));
        org.json.JSONObject source = service.optJSONObject("definition");
        if (source == null) {
          source = service.optJSONObject("properties");
        }
        if (source != null) {
          JSONObject copy = new JSONObject(source.toString());
          for (String key : copy.keySet()) {
            out.put(key, copy.opt(key));
          }
        }
      }
      for (String list : new String[] {"layers", "tables"}) {
        com.esri.arcgis.discovery.json.JSONArray layers = out.optJSONArray(list);
        for (int i = 0; layers != null && i < layers.length(); i++) {
          layers.getJSONObject(i).remove("features");
          layers.getJSONObject(i).remove("adminLayerInfo");
        }
      }
      return out;
    }
  }
}
