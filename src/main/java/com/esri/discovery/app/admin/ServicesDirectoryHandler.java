/*
 * Shows or toggles whether the services directory is disabled. The enable and disable operations
 * pass false and true respectively to DiscoveryContextListener.disableServicesDirectory and return
 * a success object; any other request just renders the servicesDirectory page or JSON. Both paths
 * read the current flag from RFactory for the view's disabled attribute.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.discovery.app.DiscoveryContextListener;
import com.esri.rf.RFactory;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public class ServicesDirectoryHandler implements RHandler {
   
   public void service(RRequest rreq) throws IOException, ServletException {
	   if (rreq.isOperation("enable")) {
		   // The boolean is the disabled flag, so enable passes false and disable passes true.
		   servicesDirectory(rreq, false);
	   }
	   else if (rreq.isOperation("disable")) {
		   servicesDirectory(rreq, true);		   
	   }
	   else {
		   servicesDirectory(rreq);
	   }
   }
   
    /**
     * Read-only view: doResource returns null, and only the disabled attribute reaches the page.
     */
    private void servicesDirectory(RRequest rreq) 
       throws IOException, ServletException {
	   RUtil.logger().finest("In ServicesDirectory");
       
       RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/servicesDirectory.jsp"), "Services Directory");
       StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
       cfg.supportedFormats(RFormat.JSON, RFormat.HTML);

       new StaticResourceTemplate(cfg) {
          
          @Override
          protected Map<String, Object> requestAttributes(JSONObject response) {
        	  boolean disabled = RFactory.isServicesDirectoryDisabled();
        	  return RUtil.toMap("disabled", disabled);
          }
          
          @Override
          protected JSONObject doResource() {
        	 
        	 return null; 
          }

       }.execute();

    }
    
    /**
     * The boolean names the new disabled state, not an enabled state.
     */
    private void servicesDirectory(RRequest rreq, boolean servicesDirectoryDisabled) 
       throws IOException, ServletException {
       RUtil.logger().finest("In ServicesDirectory enable/disable resource");
       
       RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/servicesDirectory.jsp"), "Services Directory");
       StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
       cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

       new StaticResourceTemplate(cfg) {
          
          @Override
          protected Map<String, Object> requestAttributes(JSONObject response) {
        	  // Reads the flag from RFactory rather than using servicesDirectoryDisabled, so the
        	  // view shows whatever state RFactory reports alongside the success response.
        	  boolean disabled = RFactory.isServicesDirectoryDisabled();
        	  return RUtil.toMap("servicesDirectoryResponse", response, "disabled", disabled);
          }
          
          @Override
          protected JSONObject doResource() {
             // Applies the change before the success object is built; the result is always success
             // true.
             DiscoveryContextListener.disableServicesDirectory(servicesDirectoryDisabled);
             
             return RUtil.successJson(true);
          }

       }.execute();

    }

}
