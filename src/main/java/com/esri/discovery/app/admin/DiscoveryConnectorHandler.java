/*
 * Exposes a JSON-only admin resource that reinitializes the discovery connector through
 * DiscoveryContextListener and answers with a success object; every request takes this path,
 * whatever its operation.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.discovery.app.DiscoveryContextListener;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public class DiscoveryConnectorHandler implements RHandler {

   @Override
   public void service(RRequest rreq) 
      throws IOException, ServletException {
      reInitialize(rreq);

   }

   private void reInitialize(RRequest rreq)
      throws IOException, ServletException {
      RUtil.logger().finest("In reInitialize");
      
      // No view is given, so this resource has no HTML page, and requestAttributes returns null
      // because nothing is passed to a view.
      StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
      cfg.supportedFormats(RFormat.JSON);
      
      new StaticResourceTemplate(cfg) {

        @Override
        protected JSONObject doResource() {
           DiscoveryContextListener.reInitializeConnector();
           return RUtil.successJson(true);
        }
        
        @Override
        protected Map<String, Object> requestAttributes(JSONObject response) {
            return null;
        }
         
      }.execute();
   }

}
