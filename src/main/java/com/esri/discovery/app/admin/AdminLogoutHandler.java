/*
 * Logs an administrator out by deleting the agsadmin cookie that AdminLoginHandler sets, inside an
 * operation template that accepts JSON or HTML. handleResponse ignores the response and calls
 * forward with no view, so the cookie deletion is the only work the operation itself does.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public class AdminLogoutHandler implements RHandler {
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        adminLogout(rreq);
    }

    private void adminLogout(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In adminLogout");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminLogout.jsp"), "ArcGIS Server REST API Admin");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.JSON, RFormat.HTML);
        // Lets the logout run on a bare URL with no query string.
        cfg.emptyQueryStringAllowed(true);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // delete the cookie
                RUtil.deleteCookie("agsadmin", rreq);
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                rreq.forward(null);
            }

        }.execute();
    }
}
