/*
 * Handles the admin cache resource. A clear operation either drops caches for the named
 * datasources, or empties cached entries for one service or for everything; any other request
 * renders a resource with no result. Each clear branch builds a JSON-only StaticResourceTemplate:
 * its doResource override does the work and returns a success object, and its requestAttributes
 * override stores that result under clearCacheResponse. Clear requests that ask for a non-JSON
 * format are forwarded to the admin error page and nothing is cleared. Clearing one service
 * removes keys tied to its type, then extension entries, then connector and global caches.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.app.DiscoveryContextListener;
import com.esri.discovery.app.DiscoveryFactory;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.TileHandler;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

public class CacheHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        if (rreq.isOperation("clear")) {
        	
               final String folderName = rreq.param("folderName");
               
               final String serviceName = rreq.param("serviceName");
               
               final String serviceType = rreq.param("serviceType");
               
               String datasources = rreq.param("datasources");
               
               // A non-empty datasources parameter takes precedence, and the folder, service and
               // type parameters are then ignored.
               if(ClientUtil.isEmptyString(datasources))
                  clearCache(rreq, folderName, serviceName, serviceType);
               else
                  clearDatasources(rreq, datasources);
        } else {
           // Every request whose operation is not clear lands here.
           cache(rreq);
        }
    }
      
    /**
     * Passes the datasources parameter unchanged to the connector's datasource cache clear and
     * reports success.
     */
    private void clearDatasources(RRequest rreq, String datasources) 
              throws IOException, ServletException {
          RUtil.logger().finest("In clearDatasources");
       
          RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/cache.jsp"), "ArcGIS REST Cache");
          StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
          cfg.supportedFormats(RFormat.JSON);
          // The format check runs after the config is built but before the template runs, so a
          // non-JSON request gets the error page and no cache is cleared.
          if (rreq.getFormat() != RFormat.JSON) {
             view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
             rreq.forward(view);
             
             return;
          }

          new StaticResourceTemplate(cfg) {

             @Override
             protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("clearCacheResponse", response);
             }

              @Override
              protected JSONObject doResource() {
            	  // The anonymous template captures datasources, so the parameter must stay
            	  // effectively final or this will not compile.
            	  AGSConnectorFactory.getConnector().clearDatasourceCache(datasources);
            	  return RUtil.successJson(true);
              }
          }.execute();
       }
       
  

    /**
     * Clears either everything or one service's entries, depending on which of the three
     * parameters are empty; the captured parameters are read inside doResource.
     */
    private void clearCache(RRequest rreq, String folderName, String serviceName, String serviceType) 
       throws IOException, ServletException {
       RUtil.logger().finest("In clearCache");
       
       RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/cache.jsp"), "ArcGIS REST Cache");
       StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
       cfg.supportedFormats(RFormat.JSON);
       // Same guard as for datasources: a non-JSON request clears nothing.
       if (rreq.getFormat() != RFormat.JSON) {
          view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
          rreq.forward(view);
          
          return;
       }

       new StaticResourceTemplate(cfg) {
          
          @Override
          protected Map<String, Object> requestAttributes(JSONObject response) {
              return RUtil.toMap("clearCacheResponse", response);
          }

          @Override
          protected JSONObject doResource() {
             Cache cache = CacheFactory.getCache();
             // Full reset happens when there is no folder and either the service name or the
             // service type is missing. For example, folder "", service Roads and type "" clear
             // everything, while folder Maps with nothing else goes down the targeted path.
             if(RUtil.isEmptyString(folderName) && (RUtil.isEmptyString(serviceName) || RUtil.isEmptyString(serviceType))) {
                cache.clearAll();
                CacheRandomAccessFileFactory.clearAllCache();
                // A WebSecurityManagerException during reinitialization is swallowed, so directory
                // and web context registration still run after the caches are emptied.
                try {
                  WebSecurityManager.initialize();
                } catch (WebSecurityManagerException e) {}
                
                // After the reset, server directories and the web context URL are registered again
                // through the connector's admin client.
                DiscoveryContextListener.registerServerDirectories(
                   DiscoveryFactory.getConnector().getAdminClient(), false);
                
                DiscoveryContextListener.registerWebContextURL(DiscoveryFactory.getConnector().getAdminClient());
                return RUtil.successJson(true);
             }
             

             // key drives the null check below, and serviceCacheKey is cleared in the second
             // phase; both come from the same three parameters.
             String key = RUtil.getCacheKey(folderName, serviceName, serviceType);
             
             String serviceCacheKey = RUtil.getServiceCacheKey(folderName, serviceName, serviceType);
             
             
             // Folder-only request: the folder's own entry, keyed with null service and type, is
             // removed even when key turns out null and the method stops below.
             if ((!RUtil.isEmptyString(folderName)) && RUtil.isEmptyString(serviceName) && RUtil.isEmptyString(serviceType)) {
            	 String folderKey = RUtil.getCacheKey(folderName, null, null);
                 cache.clear(folderKey);
             }
             

             // A null key ends the request with success false and skips every type-specific,
             // extension and global clear that follows.
             if (key == null) {
                return RUtil.successJson(false);
             }
             
             // first phase removes the endpoint json strings cached in
             // mem cache. 
             cache.clear(key);

             // second phase removes the fqname keyed service objects
             // from mem cache.
             cache.clear(serviceCacheKey);
             
             // Tile keys use folder/service, or just the service when the folder is empty, plus a
             // suffix. Folder Maps and service Roads give
             // Maps/Roads:MapServiceTileProcessingInformation, while no folder gives
             // Roads:MapServiceTileProcessingInformation. All three tile kinds are cleared
             // whatever the service type.
             cache.clear((ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName) + ":MapServiceTileProcessingInformation");
             cache.clear((ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName) + ":ImageServiceTileProcessingInformation");
             cache.clear((ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName) + ":VectorTileProcessingInformation");
             
             // clear scene server caches
             if("sceneserver".equalsIgnoreCase(serviceType)){
                // Scene server keys mix forms: some use the bare service name, some always prefix
                // folderName and a slash, and one appends the type string right after the name.
                // The tile database and authorization header entries are shared keys, cleared for
                // any scene service.
                cache.clear(serviceName+":SceneServiceTileProcessingInformation:cache_config.json");
                cache.clear(serviceName+":SceneServiceTileProcessingInformation:sceneserver.json");
                cache.clear(folderName+"/"+serviceName+":SceneServiceTileProcessingInformation:sceneserver.json");
                cache.clear(serviceName+":SceneServerConfig");
                cache.clear(serviceName+":SceneServerDescription::/0");
                cache.clear(serviceName+serviceType + ":SceneServiceTileProcessingInformation");
                cache.clear("/nosqlDatabases/tileCache");
                cache.clear("couchDBAuthorizationHeader");
                cache.clear("/isCloudStore/"+serviceName); //clear cloudstore cache
                // Broad sweep through clearAllWith using the folder/service path, after the exact
                // keys above.
                cache.clearAllWith((ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
                // Built with the SceneServer enum name rather than the request's serviceType, so
                // the casing of the parameter does not change this key.
                String svcCacheKey = ServiceNameBuilder.buildFQServiceNameKey(folderName, serviceName, GISServiceTypes.SceneServer.name());
                cache.clear(svcCacheKey);
                cache.clear(folderName+"/"+serviceName+":CacheConfig::/cacheconfig.json");
                
                RUtil.logger().log(Level.FINEST, "SceneServer cache cleared for : " + folderName + "/" + serviceName);
                
                
             }
             
             if("featureserver".equalsIgnoreCase(serviceType)){
                // Feature services also have an entry prefixed featureserver[ads]:, and the
                // mapserver/featureserver block below runs for them too.
                cache.clear("featureserver[ads]:"+(ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
                RUtil.logger().log(Level.FINEST, "featureserver cache cleared for : " + folderName + "/" + serviceName);
             }
             
             // Either type clears entries for both MapServer and FeatureServer, each in an
             // underscore-joined form and a fully qualified form.
             if("mapserver".equalsIgnoreCase(serviceType) || "featureserver".equalsIgnoreCase(serviceType)){
                // clear the MapServer and FeatureServer keyed entries, both for the given
                // folder/service and for the split service name
                String folderService[] = ClientUtil.splitServiceName(serviceName);
                
            	// Every key here is built twice: once from folderName and serviceName as given,
            	// and once from the two elements of splitServiceName(serviceName) in the folder
            	// and service positions. For example, folder Maps with service Roads first gives
            	// Maps_Roads_MapServer.
            	cache.clear(folderName + "_" + serviceName + "_" + GISServiceTypes.MapServer.name());
            	cache.clear(folderService[0]+"_"+folderService[1]+"_"+GISServiceTypes.MapServer.name());
            	
                String svcCacheKey = ServiceNameBuilder.buildFQServiceNameKey(
                        folderName, serviceName, GISServiceTypes.MapServer.name());
                cache.clear(svcCacheKey);
                
                svcCacheKey = ServiceNameBuilder.buildFQServiceNameKey(
                        folderService[0], folderService[1], GISServiceTypes.MapServer.name());
                cache.clear(svcCacheKey);
            	
                cache.clear(folderName + "_" + serviceName + "_" + GISServiceTypes.FeatureServer.name());
                cache.clear(folderService[0]+"_"+folderService[1]+"_"+GISServiceTypes.FeatureServer.name());
            	
                svcCacheKey = ServiceNameBuilder.buildFQServiceNameKey(
                        folderName, serviceName, GISServiceTypes.FeatureServer.name());
                cache.clear(svcCacheKey);
                
                svcCacheKey = ServiceNameBuilder.buildFQServiceNameKey(
                        folderService[0], folderService[1], GISServiceTypes.FeatureServer.name());
                cache.clear(svcCacheKey);
                
                // Unlike the enum-based keys, this appends serviceType exactly as the request sent
                // it. Maps, Roads and MapServer give
                // Maps/RoadsMapServer:ServiceDescription::mapserver.json, so a type with different
                // casing yields a different key.
                String mapServerSDJSONKey = (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName) + serviceType + ":ServiceDescription::mapserver.json";
                cache.clear(mapServerSDJSONKey);
                
                RUtil.logger().log(Level.FINEST, "MapServer cache cleared for : " + folderName + "/" + serviceName);
             }

             if("relationalcatalogserver".equalsIgnoreCase(serviceType)){
                // Same [ads] prefix pattern as for feature services, keyed by folder/service.
                cache.clear("relationalcatalogserver[ads]:"+(ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
                RUtil.logger().log(Level.FINEST, "relationalcatalogserver cache cleared for : " + folderName + "/" + serviceName);
             }

             if("vectortileserver".equalsIgnoreCase(serviceType)){
                // Same form as the map service description key, ending in root.json; the second
                // key always joins folderName and serviceName with a slash.
                String vectortileServerSDJSONKey = (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName) + serviceType + ":ServiceDescription::root.json";
                cache.clear(vectortileServerSDJSONKey);
                cache.clear("VectorTileServer:"+folderName + "/" + serviceName);
            	
                RUtil.logger().log(Level.FINEST, "VectorTileServer cache cleared for : " + folderName + "/" + serviceName);
             }

             if("imageserver".equalsIgnoreCase(serviceType)){
                // Follows the description key pattern, ending in imageserver.json.
                String imageServerSDJSONKey = (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName) + serviceType + ":ServiceDescription::imageserver.json";
                cache.clear(imageServerSDJSONKey);
            	
                RUtil.logger().log(Level.FINEST, "imageserver cache cleared for : " + folderName + "/" + serviceName);
             }

             if("knowledgegraphserver".equalsIgnoreCase(serviceType)){
                 // Knowledge graph keys come only from the split service name and ignore
                 // folderName.
                 String folderService[] = ClientUtil.splitServiceName(serviceName);
                 String cacheKey = folderService[0]+"_"+folderService[1]+"_"+GISServiceTypes.KnowledgeGraphServer.name();
                 cache.clear(cacheKey);
                 cacheKey = ServiceNameBuilder.buildFQServiceNameKey(
                		 folderService[0], folderService[1], GISServiceTypes.KnowledgeGraphServer.name());
                 cache.clear(cacheKey);
                 RUtil.logger().log(Level.FINEST, "knowledgegraphserver cache cleared for : " + folderName + "/" + serviceName);
              }

             
             
             // Called for every targeted request, though clearExtensionsCache only acts on map
             // services.
             clearExtensionsCache(cache, folderName, serviceName, serviceType);
             
             // The connector-level cache is cleared with the raw parameters whatever the type.
             AGSConnectorFactory.getConnector().clearServiceCache(folderName, serviceName, serviceType);

             // These three global clears run on every targeted request, so clearing one service
             // also empties all file-backed, client app and tile caches.
             CacheRandomAccessFileFactory.clearAllCache();

             ClientAppUtil.clearAllCaches();

             TileHandler.clearAllCache();

             return RUtil.successJson(true);
          }

       }.execute();

    }

    /**
     * Default resource: both hooks return null, so no JSON result and no view attributes are
     * produced, and unlike the clear paths it does not forward non-JSON requests to the error
     * page.
     */
    private void cache(RRequest rreq) 
       throws IOException, ServletException {
       RUtil.logger().finest("In cache");
       
       // no-op
       RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/cache.jsp"), "ArcGIS REST Cache");
       StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
       cfg.supportedFormats(RFormat.JSON);
       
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
    
	/**
	 * Removes the featureserver:, naserver: and mobileserver: entries keyed by folder/service,
	 * then calls clearExtnsCache; only a mapserver type, in any casing, does anything.
	 */
	private void clearExtensionsCache(Cache cache, String folderName,
			String serviceName, String serviceType) {
		// With no service name or type there is nothing to key on, so nothing is cleared.
		if(RUtil.isEmptyString(serviceName) || RUtil.isEmptyString(serviceType))
			return;
			
    	if(serviceType.equalsIgnoreCase("mapserver")) {
			// Folder/service is built the same way as elsewhere: the service name alone when the
			// folder is empty.
			String key = "featureserver:"+(ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
			cache.clear(key);
			key = "naserver:"+(ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
			cache.clear(key);
			key = "mobileserver:"+(ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
			cache.clear(key);
			
			cache.clearExtnsCache();
    	}
    	
    }
    

}
