/*
 * Logs an administrator in and sets the admin token cookie. Only JSON-format requests reach the
 * operation, which checks username and password through the security context and keeps any new
 * token in the request attribute admin.token. handleResponse reads that attribute back and either
 * sets the agsadmin cookie and redirects, or forwards to the login page with an error.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.CookieFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.discovery.DiscoveryException;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.security.SecurityContext;
import com.esri.discovery.app.util.DiscoveryAdminUtil;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

public class AdminLoginHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        adminLogin(rreq);
    }

    private void adminLogin(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In admin login");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminLogin.jsp"),
                "ArcGIS Server REST Admin Login");
        DiscoveryAdminUtil.prepareLoginContext(rreq);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.JSON, RFormat.HTML);
        // Any format other than JSON gets the admin error page and the login operation never runs,
        // so a login must be requested in JSON format.
        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }
        
        new OperationTemplate(cfg) {
            
            @Override
            protected AGSResponse doOperation(JSONObject params) {

                // Missing fields reach login as optString defaults; the token travels to
                // handleResponse through the request attribute rather than the returned response,
                // which is always null.
                String token = login(rreq, params.optString("username"), params.optString("password"));
                if (token != null) {
                    rreq.set("admin.token", token);
                }

                return null;
            }

            @Override
            protected void paramsCheck(JSONObject params) {
                if (!params.has("username") || !params.has("password")) {
                    rreq.addErrorMessage("username | password required.");
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                String token = (String) rreq.get("admin.token");
                String baseUrl = RUtil.absoluteBaseUrl(rreq);
                String redirect = rreq.param("redirect");
                // An empty redirect, or one that isLocalRedirect rejects, falls back to the
                // absolute admin URL, so the target after login is always either accepted by that
                // check or the admin root.
                if (RUtil.isEmptyString(redirect) || !isLocalRedirect(redirect, baseUrl)) {
                    redirect = baseUrl + DiscoveryUrlUtil.admin(rreq);
                }
                if (token != null) {
                    // The agsadmin cookie is what AdminSecurityPreHandler falls back to when a
                    // request carries no token parameter.
                    rreq.getResponse().addCookie(tokenCookie(rreq, "agsadmin", token));
                    rreq.getResponse().sendRedirect(redirect);
                } else {
                    rreq.set("error", "invalid login");
                    rreq.addErrorMessage("Invalid Username or Password");
                    RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminLogin.jsp"),
                            "ArcGIS Server REST Admin Login");
                    rreq.forward(view);
                }
            }

        }.execute();
    }

    /**
     * Checks the credentials and returns a new token for a valid user. If validation returns
     * false or throws, the result is null, and the caller treats it as a failed login.
     */
    public static String login(RRequest rreq, String username, String password) {
        TokenParams tp = new TokenParams();
        tp.setUsername(username);
        tp.setPassword(password);
        DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
        try {
            boolean isValidUser = securityContext.validateUser(username, password, rreq.getRequest());
            if (isValidUser) {
                return securityContext.generateAdminToken(tp);
            }
        } catch (DiscoveryException e) {
            // invalid credentials exception is thrown
            RUtil.logger().log(Level.FINEST, "Invalid credentials", e);
        }
        return null;
    }

    /**
     * The http-only cookie that carries a token under the REST base path, for as long as the
     * token lives.
     */
    public static Cookie tokenCookie(RRequest rreq, String name, String token) {
        Cookie cookie = null;
        try {
            // If the factory fails, a plain servlet cookie with the same name and value is used
            // instead, so a cookie is always returned.
            cookie = CookieFactory.createNewCookie(name, token);
        } catch (AdminException e) {
            RUtil.logger().log(Level.FINEST, e.getMessage());
            cookie = new Cookie(name, token);
        }
        cookie.setPath(RUtil.baseUrl(rreq));
        // Max age is in seconds: shortTimeout is read in minutes and multiplied by 60, so "30"
        // gives 1800 and an empty value gives 60 minutes, 3600. If the config store or the parse
        // throws, sTimeout keeps its initial 3600 because parseInt fails before the assignment.
        int sTimeout = 60 * 60;
        try {
            String shortTimeout = ConfigStoreFactory.getConfigStore().getTokenManagerConfig().getProperty("shortTimeout"); // in minutes
            sTimeout = !RUtil.isEmptyString(shortTimeout) ? Integer.parseInt(shortTimeout) : 60;
            sTimeout *= 60;
        } catch (Exception e) {
            // token timeout not configured
        }
        cookie.setMaxAge(sTimeout);
        // Keeps the token out of reach of page scripts.
        cookie.setHttpOnly(true);
        return cookie;
    }

    public static boolean isLocalRedirect(String redirect, String baseUrl) {
        if (redirect.startsWith("/")) {
            return !redirect.startsWith("//") && !redirect.startsWith("/\\");
        }
        if (RUtil.isEmptyString(baseUrl) || !redirect.regionMatches(true, 0, baseUrl, 0, baseUrl.length())) {
            return false;
        }
        if (baseUrl.endsWith("/") || redirect.length() == baseUrl.length()) {
            return true;
        }
        char next = redirect.charAt(baseUrl.length());
        return next == '/' || next == '?' || next == '#';
    }
}
