/*
 * Serves feature service edit metrics as JSON. The getEdits operation returns a snapshot from
 * FeatureServerMetricCollector and, when reset is true, clears the collected edit map after taking
 * it. Other operations get no response from this handler.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.featureserver.FeatureServerMetricCollector;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public class ServicesAdminHandler implements RHandler {

	public void service(RRequest rreq) throws IOException, ServletException {
		if (rreq.isOperation("getEdits")) {
			getEdits(rreq);
		} 

	}

    private void getEdits(RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In getEdits");
       
		// The reset parameter name is matched ignoring case; it is read before the template is
		// built and captured by doResource.
		String resetStr = RUtil.getParamIgnoreCase("reset", rreq.getRequest());

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        if(rreq.getFormat() != RFormat.JSON) {
        	 RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
             rreq.forward(view);
        	return; 
        }
        new StaticResourceTemplate(cfg) {
       	@Override
        protected Map<String, Object> requestAttributes(JSONObject response) {
            return RUtil.toMap("getEditsResponse", response);
        }

         @Override
         protected JSONObject doResource() { 
        	RUtil.logger().finest("In getEdits->doResource()");
 			// The snapshot is taken before the reset, so the response still holds the counts the
 			// reset discards. Only the value true, in any casing, triggers a reset; a missing or
 			// empty value leaves the map intact.
 			JSONObject response = FeatureServerMetricCollector.toJSON();
			if(resetStr != null && resetStr.length() > 0 && resetStr.equalsIgnoreCase("true")){
				FeatureServerMetricCollector.resetFeatureServiceEditMap();
			}
			
			return response;
         }
         
         
         
         // Writes the JSON straight through the request rather than to a page.
         @Override
         protected void handleResponse(JSONObject response) 
             throws IOException {

         	//no html for this api for now.
         	
         	//json handling
         	rreq.jsonObjectResponse(response);
          
         }

         }.execute();

    }

}
