/*
 * Serves the signed-in user's profile, as HTML through a JSP view or as JSON, once the server site
 * is ready. The handler registers a per-request admin operation context that carries the token and
 * referrer values. It then authenticates the caller and collects the user name, the roles from the
 * role store and a privilege string into a "user" object. Each outcome yields a {"user": ...}
 * object, which is empty or partial when authentication, role lookup or privilege computation does
 * not succeed. The finally block unregisters the context whatever path the resource build takes.
 */
package com.esri.discovery.app.self;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelfHandler implements RHandler {

	public void service(RRequest rreq) throws IOException, ServletException {
		self(rreq);
	}

	private void self(final RRequest rreq) throws ServletException, IOException {
		// Fails with HTTP 500 before any view or security work is done when the site is not ready.
		if (!SiteManager.getInstance().isSiteReady()) {
			throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ArcGIS server site is not ready yet");
		}
		RView view = RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/self/selfInfo.jsp"), "Self");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The anonymous template subclass supplies the JSON through doResource, and
		// requestAttributes hands that response to the view under the key self.
		new StaticResourceTemplate(cfg) {

			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("self", response);
			}

			protected JSONObject doResource() {
				
				try {
					JSONObject selfInfo = new JSONObject();
					String TOKEN_COOKIE_NAME = "agstoken";
					String tokenStr = rreq.param("token");

					// The token and both spellings of the referrer header are copied into the
					// context before it is registered, and only when present; absent values are
					// not set at all.
					AdminOperationContext ctx = new AdminOperationContext();
					if (tokenStr != null) {
						ctx.setRequestProperty("token", tokenStr);
					}
					if (rreq.getRequest().getHeader("referer") != null) {
						ctx.setRequestProperty("referer", rreq.getRequest().getHeader("referer"));
					}
					if (rreq.getRequest().getHeader("referrer") != null) {
						ctx.setRequestProperty("referrer", rreq.getRequest().getHeader("referrer"));
					}
					AdminOperationContextManager.registerContext(ctx);
					// authenticate the requesting user
					WebSecurityManager webSecurityManager = null;
					try {
						webSecurityManager = new WebSecurityManager(rreq
								.getRequest(), rreq.getResponse());

						// With an explicit token parameter, an empty cookie-name array is passed;
						// otherwise the agstoken cookie name is passed.
						if (tokenStr != null) {
							 webSecurityManager.authenticate(new String[] { });
						}
						else {
							webSecurityManager.authenticate(new String[] { TOKEN_COOKIE_NAME });
						}			
						
					} catch (WebSecurityManagerException ex) {
						// An authentication failure is not an error to the caller: selfInfo is
						// still empty at this point, so the response is {"user": {}}.
						return new JSONObject().put("user", selfInfo);
					}

					SiteManager siteManager = SiteManager.getInstance();
					SiteSecurityManager siteSecurityManager = SiteSecurityManager
							.getInstance();
					// A successful authenticate call can still leave no user, and that also
					// produces an empty user object.
					if (webSecurityManager.getUser() == null) {
						return new JSONObject().put("user", new JSONObject());
					}
					selfInfo.put("username", webSecurityManager.getUser());

					// get roles
					RoleStore roleStore = null;
					List<String> roles = new ArrayList<String>();
					try {
						roleStore = siteManager.getSecurityManager()
								.getRoleStore();
						// Either lookup failure below returns a fresh empty user object, so the
						// username already put into selfInfo is dropped.
						roleStore.getRolesForUser(webSecurityManager.getUser(),
								roles, null, -1);
					} catch (AdminException e) {
						return new JSONObject().put("user", new JSONObject());
					} catch (AGSSecurityException e) {
						return new JSONObject().put("user", new JSONObject());
					}
					selfInfo.put("roles", convertListToJSONArray(roles));

					// get privilege
					try {
						Privilege privilege = siteSecurityManager
								.computePrivilegeForLoggedInUser(webSecurityManager
										.getUser());
						// An AdminException here leaves the privilege key out but keeps the
						// username and roles in the reply.
						selfInfo.put("privilege", privilege.userFriendString());
					} catch (AdminException e) {
					}
					return new JSONObject().put("user", selfInfo);

				}
				finally {
					// Runs on every return path above, including the early returns, so the context
					// registered above is removed on each of them.
					AdminOperationContextManager.unregisterContext();
				}

			}

		}.execute();
	}

	/**
	 * Copies the role names into a JSON array in list order; an empty list gives an empty array.
	 */
	private static JSONArray convertListToJSONArray(List<String> inputs) {
		JSONArray output = new JSONArray();
		for (String input : inputs) {
			output.put(input);
		}
		return output;
	}
}
