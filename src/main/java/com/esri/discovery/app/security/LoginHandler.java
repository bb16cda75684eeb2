package com.esri.discovery.app.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.discovery.app.admin.AdminLoginHandler;
import com.esri.discovery.app.util.DiscoveryAdminUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

/**
 * REST login: shows the login page; a POST of valid credentials stores a token in the "agstoken"
 * cookie and redirects to the local "redirect" (else to the services directory), invalid ones
 * show the page again with an error.
 */
public class LoginHandler implements RHandler {

    static final String LOGIN_JSP = "/security/login.jsp";

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        login(rreq);
    }

    private void login(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In login");
        final RView view = RView.newInstance(RView.appFilePath(LOGIN_JSP), "REST Login");
        DiscoveryAdminUtil.prepareLoginContext(rreq);
        // The form posts the redirect back with the credentials.
        rreq.set("redirect", rreq.param("redirect"));
        // Asking for the page, as SecurityPreHandler's redirect does, sends no credentials.
        if (rreq.getFormat() == RFormat.HTML && rreq.param("username") == null && rreq.param("password") == null) {
            rreq.forward(view);
            return;
        }
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // Credentials never travel in a URL.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to login");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                String token = AdminLoginHandler.login(rreq, params.optString("username"), params.optString("password"));
                rreq.set("login.token", token);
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
                String token = (String) rreq.get("login.token");
                if (token == null) {
                    rreq.set("error", "invalid login");
                    rreq.addErrorMessage("Invalid Username or Password");
                    rreq.forward(view);
                    return;
                }
                String redirect = rreq.param("redirect");
                if (RUtil.isEmptyString(redirect)
                        || !AdminLoginHandler.isLocalRedirect(redirect, RUtil.absoluteBaseUrl(rreq))) {
                    redirect = servicesDirectory(rreq);
                }
                rreq.getResponse().addCookie(AdminLoginHandler.tokenCookie(rreq, "agstoken", token));
                rreq.getResponse().sendRedirect(redirect);
            }

        }.execute();
    }

    /** The absolute URL of the services directory. */
    static String servicesDirectory(RRequest rreq) {
        return RUtil.absoluteBaseUrl(rreq) + RUtil.baseUrl(rreq) + "/services";
    }
}
