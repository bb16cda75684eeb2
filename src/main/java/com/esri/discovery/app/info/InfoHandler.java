/*
 * Serves the server info resource and its healthcheck operation, rendering either as HTML through
 * a JSP or as JSON via StaticResourceTemplate. service reads the version values and security
 * context, then sends the request to healthCheck or info. info builds a JSON object with versions,
 * SOAP URLs and authentication details, computed through ClientUtil.passThruCache under a key made
 * from the request's base URL. healthCheck throws an HttpException with status 404 unless the
 * local machine, site, services and license all pass their checks, and otherwise returns a success
 * JSON.
 */
package com.esri.discovery.app.info;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoveryAGSConnector;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.DiscoveryFactory;
import com.esri.discovery.app.security.SecurityContext;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Handles the server info resource and its healthcheck operation.
 */
public class InfoHandler implements RHandler {

  public InfoHandler() {
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    DiscoveryAGSConnector connector = DiscoveryFactory.getConnector();
    // Both values are read on every request, including healthcheck, and are captured as finals by
    // the anonymous classes inside info.
    final double currentVersion = connector.getCurrentVersion();
    final String currentFullVersion = connector.getCurrentFullVersion();

    final DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
    // The healthcheck path ignores the security context and version values; only info uses them.
    if (rreq.isOperation("healthcheck")) {
      healthCheck(rreq);
    } else {
      info(rreq, securityContext, currentVersion, currentFullVersion);
    }
  }

  private void info(final RRequest rreq, final DiscoverySecurity securityContext, final double currentVersion, final String currentFullVersion) throws ServletException, IOException {
    // This check runs before doResource, so a site that is not ready gets a 500 and no info JSON
    // is built for it.
    if(!SiteManager.getInstance().isSiteReady()) {
      throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ArcGIS server site is not ready yet");
    }
    final RView view = RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/info/serverInfo.jsp"), "Server Info");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("serverInfo", response);
      }

      @Override
      protected JSONObject doResource() {
        // The key depends only on the base URL, not on the security context or request headers,
        // even though the authInfo built below reads both.
        final String cacheKey = infoCacheKey(rreq);
        return ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
          @Override
          public JSONObject call() throws Exception {

            JSONObject sInfo = new JSONObject();
            sInfo.put("currentVersion", currentVersion);
            sInfo.put("fullVersion", currentFullVersion);

            String soapUrl = ClientUrlUtil.getSoapUrl(rreq);
            sInfo.put("soapUrl", soapUrl);

            /*
             * If a Tomcat https port is configured and the soap url is not https,
             * then secure soap url is constructed and returned
             */
            String securedSoapUrl = null;
            String owningSystemUrl = null;
            if(TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)) > 0 && !soapUrl.toLowerCase().startsWith("https")){
              securedSoapUrl = soapUrl.replaceFirst("(?i)http", "https")
                  .replaceFirst(":" + TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false)), ":" + TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)));
            }
            sInfo.put("secureSoapUrl", securedSoapUrl);

            // Token security is assumed only for the two ArcGIS token modes, and only when
            // security is enabled.
            boolean isTokenBasedSecurity = ((securityContext.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN) || (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)) && securityContext
                .isSecurityEnabled();
            if (securityContext.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION) {
              /*
               Checking for "X-Forwarded-Request-Context" header will determine that server is being accessed through web adapter.
               */
              String xfContextUrl = rreq.getRequest().getHeader("X-Forwarded-Request-Context");
              String reqUri = rreq.getRequest().getRequestURL().toString();

              // With no forwarded-context header, a request URL that contains either Tomcat port
              // number as text, anywhere in the URL, counts as direct access to Tomcat and
              // switches to token security. This branch does not check isSecurityEnabled.
              if (RUtil.isEmptyString(xfContextUrl) && (reqUri
                  .contains(String.valueOf(TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)))) || reqUri
                  .contains(String.valueOf(TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false)))))) {
                // request directly through tomcat. Use token authentication
                isTokenBasedSecurity = true;
              }
            }

            /* Surface information relevant to authentication */
            JSONObject authInfo = new JSONObject();
            authInfo.put("isTokenBasedSecurity", isTokenBasedSecurity);

            if (isTokenBasedSecurity) {
              // In portal token mode, the token URL and owning system URL come from the portal
              // identity store. A null or empty token URL is written as "", and a user store of
              // any other type adds neither field.
              if (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
                final UserStore userStore =  securityContext.getUserStore();
                if (userStore != null && userStore instanceof ArcGISPortalIdentityStore) {
                  final ArcGISPortalIdentityStore identityStore = (ArcGISPortalIdentityStore) userStore;
                  String tokenServiceURL = DiscoveryUrlUtil
                      .getValidPortalTokenServiceUrl(rreq, identityStore.getTokenServiceUrl());
                  if(RUtil.isEmptyString(tokenServiceURL)) tokenServiceURL = "";
                  authInfo.put("tokenServicesUrl", tokenServiceURL);
                  owningSystemUrl = identityStore.getOwningSystemUrl();
                }
              } else {
                // Any other token mode uses the server's own token service.
                // shortLivedTokenValidity comes from the "shortTimeout" setting and defaults to 60
                // when that setting is empty.
                String tokenServiceURL = DiscoveryUrlUtil.getTokenServiceUrl(rreq);
                authInfo.put("tokenServicesUrl", tokenServiceURL);

                // A config read failure or a non-numeric shortTimeout leaves
                // shortLivedTokenValidity out of authInfo without failing the request.
                try {
                  final String shortTimeout = ConfigStoreFactory.getConfigStore().getTokenManagerConfig()
                      .getProperty("shortTimeout");
                  authInfo.put("shortLivedTokenValidity",
                      !RUtil.isEmptyString(shortTimeout) ? Integer.parseInt(shortTimeout) : 60);
                } catch (Exception e) {
                  // No need to do anything here. Short lived token validity won't be present in this case.
                }
              }
            }
            // owningSystemUrl is set only in the portal token branch, so in all other cases the
            // key is absent from the response.
            if(!RUtil.isEmptyString(owningSystemUrl))
              sInfo.put("owningSystemUrl", owningSystemUrl);
            sInfo.put("authInfo", authInfo);

            return sInfo;
          }
        });
      }
    }.execute();

  }

  private void healthCheck(RRequest rreq) throws ServletException, IOException {

    try {
      // A missing local machine record is treated the same as a machine under maintenance.
      ServerMachine localhost = SiteManager.getInstance().getServerMachineManager().getServerMachineLocalHost();
      if (localhost != null && !localhost.isUnderMaintenance()) {
        ServiceManager serviceManager = SiteManager.getInstance().getServiceManager();
        // Every readiness failure here maps to 404: the site is not ready, the site is still being
        // created, or services have not started.
        if (!SiteManager.getInstance().isSiteReady() || SiteManager.getInstance().isSiteBeingCreated() || !serviceManager.haveServicesStarted()) {
          throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "ArcGIS Server site is not ready yet");
        }
      } else {
        throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "Machine under maintenance.");
      }

    } catch (AdminException e) {
      // An AdminException from any of the site, machine or service lookups above gives the same
      // 404 "not ready" answer.
      throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "ArcGIS Server site is not ready yet");
    }

    try {
      // When there is no license manager, the license check is skipped and the healthcheck can
      // still succeed.
      LicenseManager lMgr = SiteManager.getInstance().getLicenseManger();
      if (lMgr != null) {
        boolean isLicenseValid = lMgr.isLicensed();
        if (!isLicenseValid) {
          throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "ArcGIS Server license is not valid");
        }
      }
    } catch (HttpException he) {
      // The "license is not valid" answer above passes as it is.
      throw he;
    }catch (Exception ex) {
      // Any other exception from the license lookup becomes a 404, so a caller sees the same
      // status for every failure.
      throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "ArcGIS Server license check failed");
    }

    final RView view = RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/info/healthCheck.jsp"), "Server Health Check");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("healthCheckResponse", response);
      }

      @Override
      protected JSONObject doResource() {
        // Reached only after every check above has passed, so the body is a constant success JSON.
        return RUtil.successJson(true);
      }
    }.execute();
  }

  private String infoCacheKey(RRequest rreq) {
    // Combines the absolute base URL with the context path, so requests reaching the server under
    // different host names or contexts get separate keys. Example: "rest:info_" followed by the
    // hashCode of that combined string.
    String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    return "rest:info_" + baseUrl.hashCode();
  }

}
