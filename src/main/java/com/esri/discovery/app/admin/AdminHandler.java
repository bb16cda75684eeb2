/*
 * Serves the REST admin landing page as JSON or HTML: service hands the request to admin, which
 * builds the admin view with the shared admin header and runs a static-resource template once per
 * request. Both template overrides return null, so the template gets no resource data and no
 * request attributes, and the view and its header are all this handler supplies.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public class AdminHandler implements RHandler {
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        admin(rreq);
    }

    private void admin(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In admin");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/admin.jsp"), "ArcGIS REST Admin");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.JSON, RFormat.HTML);
        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }
        }.execute();
    }
}
