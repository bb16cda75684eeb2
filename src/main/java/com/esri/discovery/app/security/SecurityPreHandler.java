/*
 * Screens REST requests before their handlers run. preHandle first rejects a URI that is empty,
 * starts with "/rest", lacks "/rest", or has a second "/rest/" segment. It then sends
 * admin-service, service and directory paths to their own checks, lets info, login, logout,
 * static, health-check and insights paths through unchecked, and answers 403 for anything else.
 * When security is enabled, each check builds a per-request properties map and a
 * WebSecurityManager, authenticates the token cookie, and authorizes the folder or service named
 * by the request tokens. Earned privileges are written into the "requestProperties" request
 * attribute, and failures go through handleException, which writes a JSON error, sets a status,
 * redirects to login or forwards to an error page.
 */
package com.esri.discovery.app.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.client.UserRoles;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.DiscoveryFactory;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFactory;
import com.esri.rf.RFormat;
import com.esri.rf.RPreHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.ResponseWrapper;
import com.esri.secure.crypto.InvalidEncryptionException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Security request pre handler.
 */
public class SecurityPreHandler implements RPreHandler {
    /**
     * Sub-code attached to the HttpException when an authorize method fails with 403; any other
     * status gets -1 instead.
     */
    private final int AUTH_SUBCODE = 2;
    /**
     * Created on the first admin-service check that gets past the trusted-server shortcut, then
     * reused by later calls on this handler instance.
     */
    private AdminClient adminClient = null;

    /**
     * The URI is lower-cased and trimmed, and each pattern must match the whole string, so the
     * branch order decides the check. For example "/server/rest/services/hydro/mapserver" goes to
     * servicesSecurity, while "/server/rest/admin/services/hydro" matches the first pattern and
     * goes to adminServicesSecurity.
     */
    @Override
    public void preHandle(RRequest rreq) throws IOException, ServletException {
        HttpServletRequest req = rreq.getRequest();
        String requestUri = StringUtil.normalize(req.getRequestURI(), StringUtil.LOWER).trim();
		// Throws 403 before any routing, so none of the branches below ever sees a rejected path.
		checkRequestUriIsValid(requestUri);
        if (requestUri.matches("(?i)(.*/rest/admin/services(?:/.*|/?$)|.*/rest/admin/services/getEdits/?$|" +
				".*/rest/admin/cache/clear/?$|.*/rest/admin/interceptor/?.*)")) {
            adminServicesSecurity(rreq);
        } else if (requestUri.matches("(?i)(.*/rest/?$|.*/rest/services/?.*|.*/rest/self/?$)")) {
            servicesSecurity(rreq);
        } else if (requestUri.matches("(?i)(.*/rest/directories/?.*)")) {
			directoriesSecurity(rreq);
        } else if (requestUri.matches("(?i)(.*/rest/info/?$|.*/rest/login/?$|.*/rest/admin/login/?$|" +
				".*/rest/logout/?$|.*/rest/static/.*|.*/rest/info/healthcheck/?$|.*/rest/insights/.*)")) {
            // These endpoints need no authentication; returning leaves the request untouched for
            // its handler.
            return;
        } else {
            // Any path not listed above is refused, so a new REST endpoint needs its own pattern
            // here before it can be reached.
            RUtil.logger().log(Level.INFO, "Access to this resource is not allowed " + requestUri);
            throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Access to this resource is not allowed");
        }
    }

	/**
	 * Detects the three FeatureServer definition-editing operations from the URI. With
	 * checkTablePresent it also requires some layer in the submitted JSON to carry
	 * adminLayerInfo.tableName. The parameters are narrowed to the member named after the
	 * operation when one exists; otherwise the whole parameter object is searched for "layers".
	 * Any other URI returns false.
	 */
	private boolean isAddToDefinitionRequest(RRequest rreq, boolean checkTablePresent) {
		String requestUri = StringUtil.normalize(rreq.getRequest().getRequestURI(), StringUtil.LOWER).trim();
		// The (?i) flag keeps the mixed-case operation names matching the already lower-cased URI;
		// the operation must end the URI, so a trailing slash or extra segment does not count.
		if (requestUri.matches(".*(?i)FeatureServer(/addToDefinition|/updateDefinition|/deleteFromDefinition)")) {
			if (!checkTablePresent)
				return true;
			else {
				JSONObject delta  = rreq.paramsToJson();
				if (delta.has("addToDefinition")) {
					delta = delta.getJSONObject("addToDefinition");
				} else if (delta.has("updateDefinition")) {
					delta = delta.getJSONObject("updateDefinition");
				} else if (delta.has("deleteFromDefinition")) {
					delta = delta.getJSONObject("deleteFromDefinition");
				}

				if (delta.has("layers")) {
					JSONArray layers = delta.getJSONArray("layers");
					// Returns at the first layer whose admin info names a table; layers without
					// adminLayerInfo are skipped.
					for (int layerIndex = 0; layerIndex < layers.length(); layerIndex++) {
						JSONObject layer = layers.getJSONObject(layerIndex);
						if (layer.has("adminLayerInfo")) {
							JSONObject adminInfo = layer.getJSONObject("adminLayerInfo");
							if (adminInfo.has("tableName")) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Guards the service catalog and /rest/self. With security off it does nothing. A null manager
	 * means getWebSecurityManager has already sent the error response, so the method just returns.
	 */
	private void servicesSecurity(RRequest rreq) throws ServletException, IOException {
        DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
        if (securityContext.isSecurityEnabled()) {
            rreq.setSecurityEnabled(true);
            UserRoles userRoles = null;
            WebSecurityManager securityManager = getWebSecurityManager(rreq, securityContext);
            if (securityManager == null)
                return;
            // authorizeServices writes its own encrypted roles cookie later in this flow.
            securityManager.setAddRoleCookieInResponse(false);
            try {
                userRoles = authenticate(rreq, securityContext, securityManager);
            } catch (WebSecurityManagerException e) {
                // A failed authentication deletes the token cookie before the error is reported,
                // without the directory flag.
                RUtil.deleteCookie("agstoken", rreq, true);
                handleException(securityContext, rreq, new HttpException(e.getErrorCode(), e.getMessage(), e), false);
				return;
            }
			authorizeServices(securityContext, securityManager, rreq, userRoles);
            // Stored even when authorization failed; the catch blocks in authorizeServices set it
            // before calling handleException, so the login redirect can tell a named user from an
            // anonymous one.
            if (userRoles != null)
                rreq.set("userRoles", userRoles);
        }
    }

    /**
     * Same sequence as servicesSecurity for admin service, getEdits, cache-clear and interceptor
     * paths. It ends in authorizeAdminServices, which adds ownership and signed-request rules.
     */
    private void adminServicesSecurity(RRequest rreq) throws ServletException, IOException {
        DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
        if (securityContext.isSecurityEnabled()) {
            rreq.setSecurityEnabled(true);
            WebSecurityManager securityManager = getWebSecurityManager(rreq, securityContext);
            if (securityManager == null)
                return;
            securityManager.setAddRoleCookieInResponse(false);
            UserRoles userRoles = null;
            try {
                userRoles = authenticate(rreq, securityContext, securityManager);
            } catch (WebSecurityManagerException e) {
                RUtil.deleteCookie("agstoken", rreq, true);
                handleException(securityContext, rreq, new HttpException(e.getErrorCode(), e.getMessage(), e), false);
				return;
            }
            authorizeAdminServices(securityContext, securityManager, rreq, userRoles);
            if (userRoles != null)
                rreq.set("userRoles", userRoles);
        }
    }

	/**
	 * Directories are checked only when directory security is on globally or for the requested
	 * service; with both off the request passes. Errors carry the directory flag, so
	 * handleException sets a status instead of redirecting to login.
	 */
	private void directoriesSecurity(RRequest rreq) throws ServletException, IOException {
		if (!RFactory.isDirectoriesSecurityEnabled() && !ClientAppUtil.isDirectoriesSecurityEnabledForService(rreq)) {
			return;
		}

		DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
		if (securityContext.isSecurityEnabled()) {
			rreq.setSecurityEnabled(true);
			UserRoles userRoles = null;
			WebSecurityManager securityManager = getWebSecurityManager(rreq, securityContext);
			if (securityManager == null) {
				return;
			}
			try {
				userRoles = authenticate(rreq, securityContext, securityManager);
			} catch (WebSecurityManagerException e) {
				RUtil.deleteCookie("agstoken", rreq, true);
				handleException(securityContext, rreq, new HttpException(e.getErrorCode(), e.getMessage(), e), true);
				return;
			}
			authorizeDirectories(securityContext, securityManager, rreq, userRoles);
		}
	}

	/**
	 * Requires "/rest" after position 0 and no later "/rest/". For example "/server/rest/services"
	 * has "/rest" at 7 and no later match, so it passes. "/rest/services" fails because the index
	 * is 0, and "/server/rest/x/rest/y" fails because a second "/rest/" is found at 14.
	 */
	private void checkRequestUriIsValid(String requestUri) {
		if (RUtil.isEmptyString(requestUri)) {
			RUtil.logger().log(Level.INFO, "Access not allowed for empty request" + requestUri);
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Access not allowed for empty request");
		}
		int restIndex = requestUri.indexOf("/rest");
		int additionalRestIndex = -1;
		if (restIndex > 0) {
			// Searching from one past the first match finds any later "/rest/" segment but not the
			// first one itself.
			additionalRestIndex = requestUri.indexOf("/rest/", restIndex+1);
		}
		if (restIndex <=0 || additionalRestIndex >= 0) {
			RUtil.logger().log(Level.INFO, "Access not allowed with multiple '/rest' tokens " + requestUri);
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Access not allowed request");
		}
	}

	/**
	 * Stores the "requestProperties" attribute, then builds the manager for this request. If
	 * construction fails, the error response is produced here and null is returned, which every
	 * caller treats as already handled.
	 */
	private WebSecurityManager getWebSecurityManager(RRequest rreq, DiscoverySecurity securityContext)
            throws ServletException, IOException {
        WebSecurityManager securityManager = null;
        try {
			// Must come before every updateRequestProperties call, which casts and writes into
			// this attribute and expects it to exist.
			setRequestProperties(rreq);
            securityManager = new WebSecurityManager(rreq.getRequest(), rreq.getResponse());
            return securityManager;
        } catch (WebSecurityManagerException e) {
            RUtil.logger().log(Level.INFO, "9025$ERROR_INIT_WEB_SECURITY_MANAGER");
            handleException(securityContext, rreq, new HttpException(e.getErrorCode(), e.getMessage(), e), false);
            return null;
        }
    }

    /**
     * Authenticates with the "agstoken" cookie name. The full user name is kept as returned, and
     * the short name is passed through ClientUtil.getLoggedInUsername unless
     * shouldIncludeOrgIdInUsername says otherwise. Failures arrive as WebSecurityManagerException
     * from the manager.
     */
    private UserRoles authenticate(RRequest rreq, DiscoverySecurity securityContext, WebSecurityManager securityManager)
            throws WebSecurityManagerException {
        UserRoles userRoles = new UserRoles();
        securityManager.authenticate(new String[] {"agstoken"});
		String username = securityManager.getUser();
		userRoles.setFullUsername(username);
		if (!shouldIncludeOrgIdInUsername(securityContext)) {
			username = ClientUtil.getLoggedInUsername(username);
		}
		// Checked in this order, so a user who is both admin and publisher is recorded as
		// ADMINISTER; users who are neither get no privilege entry.
		if (securityManager.isSuperUser() || securityManager.isUserAdmin()) {
			updateRequestProperties(rreq, "privilege", Privilege.ADMINISTER.name());
		} else if (securityManager.isUserPublisher()) {
			updateRequestProperties(rreq, "privilege", Privilege.PUBLISH.name());
		}
        userRoles.setUserName(username);
		return userRoles;
    }
	
	/**
	 * Goes through ClientUtil.passThruCache under "Global:IsOnline" with a callable that returns
	 * true when the IsOnline server system property parses as true or the security provider is
	 * online. It returns false otherwise, and also when either lookup throws, after logging the
	 * message.
	 */
	private static boolean isOnline() {
		Boolean isOnlinePortal = ClientUtil.passThruCache("Global:IsOnline", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					String isOnlineSystemProperty = ClientAppUtil.getServerSystemProperty("IsOnline");
					if (isOnlineSystemProperty != null && Boolean.parseBoolean(isOnlineSystemProperty)) {
						return true;
					} else if (ClientAppUtil.getSecurityProvider() == ClientAppUtil.SecurityProvider.online) {
						return true;
					}
				} catch (Exception ex) {
					RUtil.logger().log(Level.WARNING, "Error is determining IsOnline " + ex.getMessage());
				}
				return false;
			}
		});
		if (isOnlinePortal)
			return true;
		return false;
	}

	/**
	 * Returns true when isOnline does. Otherwise only the portal-token mode can return true,
	 * through a cached callable under "IncludeOrgIdWIthUsername". That callable checks for the
	 * online security provider, then the portal property includeOrgIdWIthUsername, logging each
	 * lookup's exception and treating it as false. Every other mode returns false.
	 */
	private boolean shouldIncludeOrgIdInUsername(DiscoverySecurity securityContext) {
		boolean includeOrgId = false;

		if (isOnline())
			return true;
		else {
			if (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
				includeOrgId = ClientUtil.passThruCache("IncludeOrgIdWIthUsername", new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						try {
							if (ClientAppUtil.getSecurityProvider() == ClientAppUtil.SecurityProvider.online) {
								return true;
							}
						} catch (Exception ex) {
							RUtil.logger().log(Level.WARNING, "Error is determining shouldIncludeOrgIdInUsername " + ex.getMessage());
						}
						try {
							Boolean includeOrgIdWIthUsername = securityContext.getSecurityConfig().getPortalProperties().optBoolean("includeOrgIdWIthUsername");
							if (includeOrgIdWIthUsername)
								return true;
						} catch (Exception ex) {
							RUtil.logger().log(Level.WARNING, "Error is determining IncludeOrgIdInUsername based on 'includeOrgIdWIthUsername' property in SecurityConfig properties " + ex.getMessage());
						}
						return false;
					}
				});
			}
			if (includeOrgId)
				return true;
		}
		return false;
	}

	/**
	 * Builds a fresh map holding the token, referer and trust key and stores it as
	 * "requestProperties", replacing any earlier map for this request.
	 */
	private void setRequestProperties(RRequest rreq) {
		//handle multipart tokens
		if (rreq.isMultipartRequest()) {
			// Multipart bodies expose the token form field as the "token" attribute before
			// RUtil.getTokenFromRequest reads the token below.
			rreq.getRequest().setAttribute("token", rreq.param("token"));
		}
		Map<String, String> requestProperties = null;
		String token = RUtil.getTokenFromRequest(rreq);
		// The first non-empty of three header spellings is used. It is then stored under three key
		// spellings, so readers of the map find it under any of them.
		String referer = rreq.getRequest().getHeader("Referer");
		if (RUtil.isEmptyString(referer)) {
			referer = rreq.getRequest().getHeader("referer");
		}
		if (RUtil.isEmptyString(referer)) {
			referer = rreq.getRequest().getHeader("Referrer");
		}
		String webgisServerTrustKey = rreq.getRequest().getHeader("webGISServerTrustKey");
		requestProperties = new HashMap<String, String>();
		// The token is stored even when null; the trust key is added only when non-empty.
		requestProperties.put("token", token);
		requestProperties.put("referer", referer);
		requestProperties.put("Referer", referer);
		requestProperties.put("referrer", referer);
		if (!RUtil.isEmptyString(webgisServerTrustKey))
			requestProperties.put("webGISServerTrustKey", webgisServerTrustKey);
		rreq.getRequest().setAttribute("requestProperties", requestProperties);
	}

	/**
	 * Writes into the map made by setRequestProperties. A later write to the same key replaces the
	 * earlier one, so a PUBLISH privilege set during authentication can be raised to ADMINISTER in
	 * authorizeServices.
	 */
	private void updateRequestProperties(RRequest rreq, String key, String value) {
		HashMap<String, String> requestProperties = (HashMap<String, String>)rreq.getRequest().getAttribute("requestProperties");
		requestProperties.put(key, value);
	}

    /**
     * The checked type may differ from the requested one. Root extension types fall back to
     * MapServer when federated or when no stored service of that type exists, and geoenrichment
     * types map to the configured geoenrichment type. A refusal is overridden only for requests
     * with a matching trust key, following the catch-block rules. On success roles are attached
     * and, unless isRolesFromWebAdaptor is true, an encrypted roles cookie is set.
     */
    private void authorizeServices(DiscoverySecurity securityContext, WebSecurityManager securityManager, RRequest rreq, UserRoles userRoles)
            throws IOException, ServletException {
        String folderName = rreq.getNamedToken("folderName");
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        logUser(rreq, userRoles);
		// Kept because serviceType may be rewritten below; the override and per-type rules use the
		// type the client asked for.
		String incomingServiceType = serviceType;
        try {
            if (serviceType != null && ClientAppUtil.isRootExtensionServer(serviceType)) {
                // Use federated mode (AGS Interceptor) or the GPServer if the metadata exists otherwise use MapServer
                if (securityContext.isFederatedServer()) {
                    serviceType = "MapServer";
                } else {
                    // Looks up the requested type in the folder; a false answer means the
                    // MapServer with the same name is checked instead.
                    if (!SiteManager.getInstance().getConfigStore().existsService(folderName, serviceName, serviceType)) {
                        serviceType = "MapServer";
                    }
                }
            } else if (serviceType != null && ClientAppUtil.isGeoenrichmentServer(serviceType)) {
                serviceType = ClientAppUtil.getGeoenrichmentServerType();
            }
            // An empty type means the path names a folder, so only folder visibility is checked.
            if (RUtil.isEmptyString(serviceType)) {
                securityManager.showFolder(folderName);
            } else {
                Resource service = new Resource(folderName, ClientUtil.getTrueServiceName(serviceName), serviceType);
				try {
					securityManager.authorize(service, null);
				} catch (Exception e) {// for some GPs, just checking ownership is not enough.We need to admin in that case
					// An override needs a requested type and a matching trust key; otherwise the
					// original error goes to the outer catch.
					if (RUtil.isEmptyString(incomingServiceType) || !isRequestFromTrustedServer(rreq, securityManager)) {
						throw e;
					}
					// FeatureServer override: an anonymous caller needs the service's trust key
					// enabled, and a named caller needs the refusal to be a 403. For example, a
					// named user refused with 401 still fails, while the same user refused with
					// 403 gets ADMINISTER.
					if (incomingServiceType.equalsIgnoreCase("FeatureServer")) {
						if (StringUtils.isEmpty(userRoles.getUserName()) && securityManager.isServiceTrustKeyEnabled(service)) {
							updateRequestProperties(rreq, "privilege", Privilege.ADMINISTER.name());
						} else if (StringUtils.isEmpty(userRoles.getUserName()) == false && e instanceof WebSecurityManagerException && ((WebSecurityManagerException)e).getErrorCode() == HttpServletResponse.SC_FORBIDDEN) {
							updateRequestProperties(rreq, "privilege", Privilege.ADMINISTER.name());
						} else {
							throw e;
						}
					} else if (incomingServiceType.equalsIgnoreCase("GPServer") || incomingServiceType.equalsIgnoreCase("VersionManagementServer")) { // or if service type is VersionMgmtServer
						updateRequestProperties(rreq, "privilege", Privilege.ADMINISTER.name());
					} else {
						throw e;
					}
				}
				// These rules run whether the authorize call succeeded or was overridden above.
				if (incomingServiceType != null) {
					if (incomingServiceType.equalsIgnoreCase("UtilityNetworkServer") || incomingServiceType.equalsIgnoreCase("ParcelFabricServer") || incomingServiceType.equalsIgnoreCase("NetworkDiagramServer")) {
						if (incomingServiceType.equalsIgnoreCase("UtilityNetworkServer") || incomingServiceType.equalsIgnoreCase("NetworkDiagramServer")) {
							// Utility network and network diagram services share one extra check,
							// and parcel fabric has its own. Either may throw and end in the outer
							// catch.
							securityManager.authorizeUtilityNetworkServices();
						} else if (incomingServiceType.equalsIgnoreCase("ParcelFabricServer")) {
							securityManager.authorizeParcelFabricServices();
						}
					}

					// A trusted FeatureServer request gets a separate trustedprivilege entry
					// rather than a changed privilege.
					if (incomingServiceType.equalsIgnoreCase("FeatureServer") && isRequestFromTrustedServer(rreq, securityManager)) {
						updateRequestProperties(rreq, "trustedprivilege", "features:admin:trusted");
					}

					// GPServer or VersionManagementServer requests from a trusted server get the admin privilege
					if ((incomingServiceType.equalsIgnoreCase("GPServer") || incomingServiceType.equalsIgnoreCase("VersionManagementServer")) && isRequestFromTrustedServer(rreq, securityManager)) {
						updateRequestProperties(rreq, "privilege", Privilege.ADMINISTER.name());
					} 
				}
				// Runs only for a concrete service, after all privilege entries are in place.
				ClientAppUtil.setPortalUserPrivileges(rreq);
			}
			// Folder checks reach here too, so roles are attached for folder and service requests
			// alike.
			List<String> roles = securityManager.getRoles();
            if (roles != null && !roles.isEmpty()) {
                userRoles.setRoles(roles.toArray(new String[] {}));
				if (!securityManager.isRolesFromWebAdaptor()) {
                    // The cookie value is "username;roles" encrypted with the site key; an
                    // encryption failure becomes a 500 through the catch below.
                    String rolesCookie = "";
                    try {
                        rolesCookie = securityContext.getCryptoManager().encrypt(userRoles.getUserName() + ";"
                                + securityManager.getRolesAsString(), SiteManager.getInstance().getSiteKeyForCryptoManager());
                    } catch (AdminException | InvalidEncryptionException e) {
                        RUtil.logger().log(Level.SEVERE, "An error occurred while encrypting the roles cookie.", e);
                        throw new WebSecurityManagerException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred while encrypting the roles cookie.", e);
                    }
                    // A value over 4000 characters is not sent, staying within the roughly 4 KB
                    // per-cookie size browsers commonly accept; the request still proceeds without
                    // the cookie.
                    if(rolesCookie.length()<=4000){
                        RUtil.addCookie("AGS_ROLES", rolesCookie, 60, rreq);					
                    }
                }
            }
        } catch (WebSecurityManagerException e) {
            // Clears both cookies and stores UserRoles before handleException, so its redirect
            // logic sees any known user name.
            RUtil.deleteCookie("agstoken", rreq, true);
            RUtil.deleteCookie("AGS_ROLES", rreq);
            if (userRoles != null)
                rreq.set("userRoles", userRoles);
            handleException(securityContext, rreq, new HttpException(e.getErrorCode(), (e.getErrorCode() == HttpServletResponse.SC_FORBIDDEN
                            ? AUTH_SUBCODE : -1), e.getMessage(), e), false);
        } catch (AdminException e) {
            // Reached from the stored-service lookup in the non-federated branch, among others,
            // and reported as 400.
            RUtil.deleteCookie("agstoken", rreq, true);
            RUtil.deleteCookie("AGS_ROLES", rreq);
            if (userRoles != null)
                rreq.set("userRoles", userRoles);
            handleException(securityContext, rreq, new HttpException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e), false);
        }
    }

    /**
     * Requests with a matching trust key get trustedprivilege and return at once. Other callers
     * need the service to be reachable at all. Then definition edits that name a table need a
     * signed request and ownership, other definition edits need ownership, and any other admin
     * call needs ownership or a signed request. Super users look services up with ADMINISTER,
     * everyone else with PUBLISH.
     */
    private void authorizeAdminServices(DiscoverySecurity securityContext, WebSecurityManager securityManager, RRequest rreq,
            UserRoles userRoles) throws IOException, ServletException {
        String folderName = rreq.getNamedToken("folderName");
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        logUser(rreq, userRoles);
        // Unlike authorizeServices, root extension types are always checked as MapServer here,
        // even in a non-federated site.
        if (serviceType != null && ClientAppUtil.isRootExtensionServer(serviceType)) {
            // Always use the MapServer for access to all the GP services.
            serviceType = "MapServer";
        } else if (serviceType != null && ClientAppUtil.isGeoenrichmentServer(serviceType)) {
            serviceType = ClientAppUtil.getGeoenrichmentServerType();
        }
        try {
            if (RUtil.isEmptyString(serviceType)) {
                securityManager.showFolder(folderName);
            } else {
                try {
					// Returning here skips the ownership lookups, the anonymous-token check and
					// the roles cookie.
					if (isRequestFromTrustedServer(rreq, securityManager)) {
						updateRequestProperties(rreq, "trustedprivilege", "features:admin:trusted");
						return;
					}
					if (adminClient == null) {
						adminClient = new AdminClient();
					}
					Privilege privilege = Privilege.PUBLISH;
					if (securityManager.isSuperUser()) {
						privilege = Privilege.ADMINISTER;
					}
					// Looked up with the ownership flag false; a null result is refused with 403
					// before any definition rule applies.
					Service accessibleService = adminClient.getServiceInFederatedMode(folderName, ClientUtil.getTrueServiceName(serviceName), serviceType, privilege, (Map<String, String>)rreq.getRequest().getAttribute("requestProperties"), false);
					if (accessibleService == null) {
						RUtil.logger().log(Level.WARNING, "User '" + userRoles.getUserName() + "' does have permission to this service '" + serviceName + "' , Get Services without ownership returned 'null'");
						throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN, "Access to admin resources are not allowed");
					}

					// For example, a signed addToDefinition whose layers include
					// adminLayerInfo.tableName still needs ownedService below. The same call
					// without table info skips the signature check but still needs ownership, and
					// an ordinary admin call passes if it is signed or owned.
					if (isAddToDefinitionRequest(rreq, true) && !isSignedRequest(rreq, securityManager)) {
						RUtil.logger().log(Level.WARNING, "User '" + userRoles.getUserName() + "' does have permission to this service '" + serviceName + "' , Get Services with ownership returned 'null'");
						throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN, "Access to admin resources are not allowed, Signed Request needed for 'AddToDefinition' with table");
					}

					Service ownedService = adminClient.getServiceInFederatedMode(folderName, ClientUtil.getTrueServiceName(serviceName), serviceType, privilege, (Map<String, String>)rreq.getRequest().getAttribute("requestProperties"), true);
					if (isAddToDefinitionRequest(rreq, false) && ownedService == null) {
						RUtil.logger().log(Level.WARNING, "User '" + userRoles.getUserName() + "' does have permission to this service '" + serviceName + "' , Get Services with ownership returned 'null'");
						throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN, "Access to admin resources are not allowed, Ownership needed for 'AddToDefinition' with table");
					}

					if (!isSignedRequest(rreq, securityManager) && ownedService == null) {
						RUtil.logger().log(Level.WARNING, "User '" + userRoles.getUserName() + "' does have permission to this service '" + serviceName + "' , Get Services with ownership returned 'null'");
						throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN, "Access to admin resources are not allowed, Ownership and signed request needed for all other admin calls");
					}
                } catch (AdminClientException e) {
					// Any admin client failure becomes a plain 403; the details go only to the
					// finest log level.
					RUtil.logger().log(Level.FINEST, e.getLocalizedMessage(), e);
					throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN, "Access to admin resources are not allowed.");
                }
            }
			// Also reached for folder requests, because the empty-type branch falls through.
			List<String> roles = securityManager.getRoles();
            if (roles != null && !roles.isEmpty()) {
                // A caller whose only role is anonymous, on a URI containing "admin", is refused
                // with status 499 and "Token Required"; the role comparison ignores case.
                if (roles.size() == 1 && rreq.getRequest().getRequestURI().contains("admin")) {
                    if (StringUtil.normalize(roles.get(0), StringUtil.LOWER).equalsIgnoreCase("anonymous")) {
                        throw new WebSecurityManagerException(499, "Token Required");
                    }
                }

                userRoles.setRoles(roles.toArray(new String[] {}));
                String rolesCookie = "";
                try {
                    rolesCookie = securityContext.getCryptoManager().encrypt(userRoles.getUserName() + ";" + securityManager.getRolesAsString(), SiteManager.getInstance().getSiteKeyForCryptoManager());
                } catch (AdminException | InvalidEncryptionException e) {
                    RUtil.logger().log(Level.SEVERE, "An error occurred while encrypting the roles cookie.", e);
                    throw new WebSecurityManagerException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred while encrypting the roles cookie.", e);
                }
                // Written whenever roles exist, provided the encrypted value is shorter than 4000
                // characters.
                if(rolesCookie.length()<4000){
                    RUtil.addCookie("AGS_ROLES",rolesCookie, 60, rreq);
                }
            }
        } catch (WebSecurityManagerException e) {
            // Same cleanup as authorizeServices, except that UserRoles is not put on the request
            // before handleException runs.
            RUtil.deleteCookie("agstoken", rreq, true);
            RUtil.deleteCookie("AGS_ROLES", rreq);
            handleException(securityContext, rreq, new HttpException(e.getErrorCode(),
                    (e.getErrorCode() == HttpServletResponse.SC_FORBIDDEN ? AUTH_SUBCODE : -1), e.getMessage(), e), false);
        }
    }

	/**
	 * Returns true when the serverKey header matches the server key or the webgisServerTrustKey
	 * header matches the trust key. Header names are matched without regard to case, and false is
	 * returned at once when both are empty.
	 */
	private boolean isSignedRequest(RRequest rreq, WebSecurityManager securityManager) {
		String serverKey = RUtil.getHeaderIgnoreCase("serverKey", rreq.getRequest());
		String webgisServerTrustKey = RUtil.getHeaderIgnoreCase("webgisServerTrustKey", rreq.getRequest());
		if (RUtil.isEmptyString(serverKey) && RUtil.isEmptyString(webgisServerTrustKey))
			return false;
		return securityManager.matchesServerKey(serverKey) || securityManager.matchesWebGISServerTrustKey(webgisServerTrustKey);
	}

	/**
	 * Narrower than isSignedRequest: only the trust-key header counts.
	 */
	private boolean isRequestFromTrustedServer(RRequest rreq, WebSecurityManager securityManager) {
		String webgisServerTrustKey = RUtil.getHeaderIgnoreCase("webgisServerTrustKey", rreq.getRequest());
		if (RUtil.isEmptyString(webgisServerTrustKey))
			return false;
		return securityManager.matchesWebGISServerTrustKey(webgisServerTrustKey);
	}

	/**
	 * Logs the user with the service path from buildServiceName when there is one, otherwise the
	 * user alone, shown as "Anonymous user" when no name is known.
	 */
	private void logUser(RRequest rreq, UserRoles userRoles) {
        String folderName = rreq.getNamedToken("folderName");
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        String fqsn = buildServiceName(folderName, serviceName, serviceType);
        String username = null;
        if (userRoles != null && !RUtil.isEmptyString(userRoles.getUserName())) {
            username = userRoles.getUserName();
        } else {
            username = "Anonymous user";
        }
        if (fqsn != null)
            RUtil.logger().log(Level.INFO, "9029$REQUESTED_USER_INFO_SERVICE", new Object[] { username, fqsn });
        else
            RUtil.logger().log(Level.INFO, "9041$REQUESTED_USER_INFO", new Object[] { username });
    }

    /**
     * Returns null only when both name and type are missing. A name already containing "/" is used
     * without the folder. Otherwise a non-empty folder is prefixed, e.g. folder "Hydro", name
     * "Rivers", type "MapServer" gives "Hydro/Rivers/MapServer", and an empty folder gives
     * "Rivers/MapServer".
     */
    private String buildServiceName(String folderName, String serviceName, String serviceType) {
        if (serviceName == null && serviceType == null) {
            return null;
        }
        if (serviceName != null && serviceName.contains("/")) {
            return serviceName + "/" + serviceType;
        }
        return (!RUtil.isEmptyString(folderName) ? folderName + "/" : "") + serviceName + "/" + serviceType;
    }

	/**
	 * JSAPI requests are left alone. Otherwise the request is marked complete and the response
	 * reset. JSON, GeoJSON, image and PBF requests, and layer requests in portal-token mode, get a
	 * JSON error body. Directory checks get only a status and an "exception" attribute, token
	 * modes are redirected to login, and other modes forward to the error page.
	 */
	private void handleException(DiscoverySecurity securityContext, RRequest rreq, HttpException he, boolean authorizingDirectories) throws ServletException, IOException {
		RUtil.logger().log(Level.FINE, "Handle exception " + (he != null ? he.getMessage() : "null exception"));
		if (rreq.isFormatIn(RFormat.JSAPI)) {
			return;// nothing to do here for JSAPI
		}
		rreq.setRequestComplete(true);
		HttpServletRequest req = rreq.getRequest();
		HttpServletResponse res = rreq.getResponse();
		try {
			// Reset clears headers set so far, so the origin headers are applied again right
			// after; a reset that fails is ignored.
			res.reset(); // remove any headers set so far
			RUtil.processOriginHeader(req, res);
		} catch(Exception ex){
			//response is auto committed - couldnt reset any header
			//So, it does not matter in this case.
		}
		boolean returnJson = false;
		if (rreq.isFormatIn(RFormat.LAYER) && securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
			returnJson = true;
		}
		if (rreq.isFormatIn(RFormat.JSON, RFormat.GEOJSON, RFormat.IMAGE, RFormat.PBF) || returnJson) {
			RUtil.jsonObjectResponse(RUtil.errorJson(he, RRequest.getInstance(req)), req, res);
			if (res instanceof ResponseWrapper) {
				((ResponseWrapper)res).done();
			}
		} else {
			if (authorizingDirectories) {
				res.setStatus(he.getErrorCode());
				req.setAttribute("exception", he);
				if (res instanceof ResponseWrapper) {
					((ResponseWrapper)res).done();
				}
				return;
			}
			// A committed response can no longer be redirected or forwarded, so the error is only
			// logged.
			if (res.isCommitted()) {
				RUtil.logger().severe("9001$RESPONSE_ALREADY_COMMITTED");
				return;
			}

			if (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN || 
					securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
				// Rebuilds the original path and query so the login redirect can point back to
				// this request.
				String queryString = req.getQueryString();
				queryString = (queryString != null) ? "?" + queryString : "";
				String requestUri = RUtil.nonEmptyString(req.getRequestURI(), "");
				if (!ClientUtil.isEmptyString(requestUri)) {
					String xfUrlBase = req.getHeader("X-Forwarded-Url-Base");
					if (!ClientUtil.isEmptyString(xfUrlBase)) {
						// A forwarded URL base header replaces the first part of the path matched
						// by the pattern.
						requestUri = requestUri.replaceFirst("/?arcgis", xfUrlBase);
					}
				}
				// A reverse proxy is assumed when either forwarded header is present; the chosen
				// value itself is only used for that test.
				String xForwardedHost = RUtil.nonEmptyString(req.getHeader("X-Forwarded-For"), req.getHeader("X-Forwarded-Host"));
				boolean isRequestFromReverseProxy = !RUtil.isEmptyString(xForwardedHost);
				if (isRequestFromReverseProxy) {
					String xfContextUrl = rreq.getDefaultWebContextUrl();
					if (!RUtil.isEmptyString(xfContextUrl)) {
						int idx = xfContextUrl.indexOf("//");
						idx = xfContextUrl.indexOf("/", idx + 2);
						if (idx > 0) {
							requestUri = requestUri.replaceFirst("/?arcgis", xfContextUrl.substring(idx, xfContextUrl.length()));
						}
					}
				}
				String redirect = RUtil.absoluteBaseUrl(rreq) + RUtil.nonEmptyString(requestUri, "") + queryString;
				// The redirect is saved on the request only for callers without a known user name.
				UserRoles ur = (UserRoles) rreq.get("userRoles");
				if (ur == null || ur.getUserName() == null) {
					rreq.set("redirect", redirect);
				}
				String redirectUrl = null;
				// Portal-token mode gets the login URL without a redirect parameter; plain token
				// mode appends the encoded original URL as ?redirect=.
				if (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
					redirectUrl = DiscoveryUrlUtil.login(rreq, false);
				} else {
					redirectUrl = DiscoveryUrlUtil.login(rreq, true) + "?redirect=" + RUtil.encodeUrl(redirect);
				}
				rreq.getResponse().sendRedirect(redirectUrl);
				return;
			} else {
				// Other modes answer with the error status and forward to the shared error page,
				// adding any nested cause of a WebSecurityManagerException as an extra error
				// message.
				res.setStatus(he.getErrorCode());
				req.setAttribute("exception", he);
				Throwable e = he.getCause();
				if (e != null && e instanceof WebSecurityManagerException && e.getCause() != null) {
					rreq.addErrorMessage(e.getCause().getMessage());
				}
				req.getRequestDispatcher(RView.frameworkFilePath("/common/error.jsp")).forward(req, res);
				if (res instanceof ResponseWrapper) {
					((ResponseWrapper)res).done();
				}
				return;
			}
		}
	}

	/**
	 * Uses the same type mapping as authorizeAdminServices. An all-lowercase type such as
	 * "mapserver" is resolved through the connector's admin client; if the lookup fails, the
	 * resource stays null and authorize is still called with it. Any other type builds the
	 * Resource directly.
	 */
	private void authorizeDirectories(DiscoverySecurity securityContext, WebSecurityManager securityManager, RRequest rreq, UserRoles userRoles) throws IOException, ServletException {
		String folderName = rreq.getNamedToken("folderName");
		String serviceName = rreq.getNamedToken("serviceName");
		String serviceType = rreq.getNamedToken("serviceType");
		if (serviceType != null && ClientAppUtil.isRootExtensionServer(serviceType)) {
			// Always use the MapServer for access to all the GP services.
			serviceType = "MapServer";
		} else if (serviceType != null && ClientAppUtil.isGeoenrichmentServer(serviceType)) {
			serviceType = ClientAppUtil.getGeoenrichmentServerType();
		}
		Resource service = null;
		try {
			if (RUtil.isEmptyString(serviceType)) {
				securityManager.showFolder(folderName);
			} else {
				if (!RUtil.isEmptyString(serviceType) && serviceType.equals(serviceType.toLowerCase())) {
					try {
						// This local client comes from the connector and is separate from the
						// adminClient field.
						AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
						service = adminClient.findResource(folderName, serviceName, serviceType);
					} catch (AdminClientException ex) {
						// resource not found; authorize below is called with a null resource
					}
				} else {
					service = new Resource(folderName, ClientUtil.getTrueServiceName(serviceName), serviceType);
				}
				securityManager.authorize(service, null);
			}
		} catch (WebSecurityManagerException e) {
			RUtil.deleteCookie("agstoken", rreq, true);
			// Errors keep the directory flag, so handleException sets the status instead of
			// redirecting; only the token cookie is cleared.
			handleException(securityContext, rreq, new HttpException(e.getErrorCode(), (e.getErrorCode() == HttpServletResponse.SC_FORBIDDEN ? AUTH_SUBCODE : -1), e.getMessage(), e), true);
		}
	}
}
