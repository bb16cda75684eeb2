/*
 * Static helpers that read and change a service's item information and its uploaded items. The
 * read paths (item info JSON, thumbnail, metadata) go to the configuration store. The upload,
 * register, commit, list-parts and delete paths go through the uploads manager obtained from the
 * connector's admin client, and each helper builds a JSONObject or ServiceInfoData for the caller.
 * Most helpers first drop everything up to the first slash in the service name. registerItem
 * records an uncommitted item, uploadItemPart adds parts to it by id and commitItem commits a list
 * of part ids, while uploadItem sends a whole file in one call; prepareLoginContext copies
 * login-page values from the security context onto the request.
 */
package com.esri.discovery.app.util;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.client.services.ServiceInfoData;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.DiscoveryFactory;
import com.esri.discovery.app.security.SecurityContext;
import com.esri.rf.RRequest;
import com.esri.rf.multipart.UploadedFile;
import com.esri.rf.util.RUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DiscoveryAdminUtil {

	/**
	 * Returns the stored item info of a service as JSON, or an empty object when the store has
	 * none.
	 */
	public static JSONObject getServiceIteminfo(String folderName,
			String serviceName, String serviceType) throws Exception {
		ConfigStore store = ConfigStoreFactory.getConfigStore();

		// strip out service folder if it is needed.
		if (serviceName != null && serviceName.contains("/")) {
			// Keeps only what follows the first slash: "Hydro/Rivers" becomes "Rivers" and "a/b/c"
			// becomes "b/c"; a null name or a name without a slash is left unchanged.
			serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
		}

		ServiceItemInfo serviceItemInfo = store.getServiceItemInfo(folderName,
				serviceName, serviceType);
		return (serviceItemInfo != null ? serviceItemInfo.toJSON()
				: new JSONObject());
	}

    /**
     * Returns Customdata provider configuration values.
     * @param service
     * @param serviceType
     * @return JSONObject
     */	
	private static JSONObject getCustomdataProviderConfigJSON(Service service, String serviceType){
		// Only FeatureServer services are checked; for any other type, or when the service has no
		// JSON properties, null is returned.
		if (serviceType.equals(GISServiceTypes.FeatureServer.toString())) {
			JSONObject jsonProps = service.getJsonProperties();
			if (jsonProps != null) {	
				return jsonProps.optJSONObject("customDataProviderInfo");
			}
		}
		return null;
	}
    /**
     * Returns Customdata provider connection values.
     * @param provider
     * @return JSONObject
     */	
    private static JSONObject getCustomdataProviderConnectionJSON(String provider) {
    	TypeManager typeManager = TypeManager.getTypeManager();
    	ProviderInfo providerInfo = typeManager.getProviderInfo(provider);
    	// Copies every provider property into a flat JSON object of string values; an unknown
    	// provider gives null rather than an empty object.
    	if(providerInfo != null ){
    		JSONObject providerPropsJson = new JSONObject();
	    	Map<String, String> providerPropsMap = providerInfo.getProperties();
	    	for(Map.Entry<String, String> entry: providerPropsMap.entrySet()){
	    		providerPropsJson.put(entry.getKey(), entry.getValue());
	    	}
	    	return providerPropsJson;
    	}
        return null;
	}  

	public static ServiceInfoData getServiceThumbnail(String folderName,
			String serviceName, String serviceType) throws Exception {
		ConfigStore store = ConfigStoreFactory.getConfigStore();

		// strip out service folder if it is needed.
		if (serviceName != null && serviceName.contains("/")) {
			serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
		}

		ServiceItemInfo serviceItemInfo = store.getServiceItemInfo(folderName,
				serviceName, serviceType);
		// Only thumbnail data that is an InputStream becomes a result; missing item info or any
		// other data type yields null.
		Object obj = (serviceItemInfo != null ? serviceItemInfo.getThumbNailData() : null);
		ServiceInfoData siData = null;
		if (obj != null && obj instanceof InputStream) {
			// The content type comes from the stored thumbnail file name, not from the stream's
			// bytes.
			String contentType = RUtil.guessContentTypeFromName(serviceItemInfo
					.getThumbnailFilename());
			siData = new ServiceInfoData((InputStream) obj, serviceItemInfo
					.getThumbnailFilename(), contentType, 0L);
		}
		return siData;
	}

	public static ServiceInfoData getServiceMetadata(String folderName,
			String serviceName, String serviceType) throws Exception {
		ConfigStore store = ConfigStoreFactory.getConfigStore();

		// strip out service folder if it is needed.
		if (serviceName != null && serviceName.contains("/")) {
			serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
		}

		// Reads the uploaded file metadata/metadata.xml of the item info, with the two parts
		// joined by the platform's separator character.
		ServiceItemInfo.UploadContent uploadContent = store
				.getServiceItemInfoUploadedContent(folderName, serviceName,
						serviceType, "metadata" + File.separatorChar
								+ "metadata.xml");
		ServiceInfoData siData = null;
		// Both the upload content and its stream must exist, and the result is then always
		// labelled as UTF-8 XML.
		if (uploadContent != null && uploadContent.getContentStream() != null) {
			siData = new ServiceInfoData(uploadContent.getContentStream(),
					uploadContent.getFilename(), "text/xml;charset=UTF-8", 0L);
		}
		return siData;
	}

	public static JSONObject uploadItem(String folderName, String serviceName, String serviceType,
			UploadedFile uploadedFile) throws Exception {
		FileInputStream fileInStream = null;
		try {		
			// strip out service folder if it is needed.
			if (serviceName != null && serviceName.contains("/")) {
				serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
			}
			
			AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
			UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
				
			Item item = new Item();
			// Only the file-name part of the client path is kept as the item name, and the date is
			// the current time in epoch milliseconds.
			item.setItemName(RUtil.getFilenameFromPath(uploadedFile.getClientFileName()));
			item.setDescription(uploadedFile.getDescription());
			item.setDate(System.currentTimeMillis());
						
			// The file is read from the place where the upload was saved on this server, and the
			// stream is closed in finally whether or not the upload succeeds.
			fileInStream = new FileInputStream(uploadedFile.getUploadedFilePath());
			String itemID = uploadsMgr.uploadServiceItem(item, folderName, serviceName, serviceType, fileInStream);
			
			JSONObject jsonObj = new JSONObject();	
			// A non-empty item id marks success, and the item is then reported as committed under
			// that id.
			if (!RUtil.isEmptyString(itemID)) {
				jsonObj.put("success", true);
				item.setItemID(itemID);
				item.setCommitted(true);
				jsonObj.put("item", Item.toJSON(item, false));
			} else {
				jsonObj.put("success", false);
				jsonObj.put("item", new Item());
			}
			return jsonObj;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (fileInStream != null)
				fileInStream.close();
		}
	}
	
	public static JSONObject registerItem(String folderName, String serviceName, String serviceType,
			String itemName, String description) throws Exception {	
		try {		
			// strip out service folder if it is needed.
			if (serviceName != null && serviceName.contains("/")) {
				serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
			}
			
			AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
			UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();		
			// Registration obtains the item id before any content is sent; the item description in
			// the reply is built locally from the arguments.
			String itemID = uploadsMgr.registerServiceItem(itemName, folderName, serviceName, serviceType, description);
			
			Item item = new Item();
			item.setItemName(itemName);
			item.setDescription(description);
			item.setDate(System.currentTimeMillis());
			// The content type defaults to application/octet-stream and is replaced only by a
			// non-empty guess from the item name; for example, a name ending in .txt gives
			// text/plain.
			item.setContentType("application/octet-stream");
			String contentType = URLConnection.guessContentTypeFromName(itemName);
		    if(contentType != null && contentType.length() > 0){
		    	item.setContentType(contentType);
		    }
		    
			JSONObject jsonObj = new JSONObject();	
			if (!RUtil.isEmptyString(itemID)) {
				jsonObj.put("success", true);
				item.setItemID(itemID);
				// Unlike uploadItem, a registered item is reported as not yet committed.
				item.setCommitted(false);
				jsonObj.put("item", Item.toJSON(item, false));
			} else {
				jsonObj.put("success", false);
				jsonObj.put("item", new Item());
			}
			return jsonObj;
		}
		catch (Exception e) {
			throw e;
		}
	}	
	
    public static JSONObject item(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        try {
			// strip out service folder if it is needed.
			if (serviceName != null && serviceName.contains("/")) {
				serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
			}
			
        	AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
        	UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();        	
        	// The lookup goes by item id alone, and the folder, service name and type do not take
        	// part; an unknown id returns an empty object.
        	Item item = uploadsMgr.getItem(itemId);
        	JSONObject jsonObj = new JSONObject();
        	if(item == null){
        		return jsonObj;
        	}
        	return Item.toJSON(item, false);
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    public static JSONObject commitItem(String folderName, String serviceName, String serviceType, 
    		String itemId, String parts, String checkSum) throws Exception {
        try {
			// strip out service folder if it is needed.
			if (serviceName != null && serviceName.contains("/")) {
				serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
			}
			
        	AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
        	UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();        	
        	// parts must be non-null: it is a comma-separated list of part ids, so "1,2,3" is
        	// passed as three ids along with the checksum.
        	uploadsMgr.commitItem(itemId, parts.split(","), checkSum);
        	
        	Item item = uploadsMgr.getItem(itemId);
        	JSONObject jsonObj = new JSONObject();
        	// The item is read again after the commit; if it is not found, an empty object without
        	// a success flag is returned.
        	if(item != null){
        		jsonObj.put("success", true);
        		jsonObj.put("item", Item.toJSON(item, false));
        	}
        	return jsonObj;
        }
        catch (Exception e) {
            throw e;
        }
    }    
    public static JSONObject deleteItem(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
         try {
			// strip out service folder if it is needed.
			if (serviceName != null && serviceName.contains("/")) {
				serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
			}
			
        	AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
        	UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager(); 	        	
        	// Deletes by id within the given folder, service and type, and reports success
        	// whenever no exception is thrown.
        	uploadsMgr.deleteItem(itemId, folderName, serviceName , serviceType);         
            return RUtil.successJson(true);
        }
        catch (Exception e) {
            throw e;
        }
     }

    public static JSONObject deleteItems(String folderName, String serviceName, String serviceType, List<String> itemIds) throws Exception {
        try {
			// strip out service folder if it is needed.
			if (serviceName != null && serviceName.contains("/")) {
				serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
			}
			
	    	AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
	    	UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager(); 	        	
	    	// All ids go to the uploads manager in one call, and success is reported when that
	    	// call returns without throwing.
	    	uploadsMgr.deleteItems(itemIds, folderName, serviceName, serviceType);        	
	        return RUtil.successJson(true);
        }
        catch (Exception e) {
            throw e;
        }
     }    
    
    public static JSONObject getItemParts(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        try {
			// strip out service folder if it is needed.
			if (serviceName != null && serviceName.contains("/")) {
				serviceName = serviceName.substring(serviceName.indexOf("/") + 1);
			}
			
        	AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
        	UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();
        	String[] itemParts = uploadsMgr.listItemParts(itemId);
        	JSONObject jsonObj = new JSONObject();
        	// The parts key is present only when at least one part exists, so an item with no
        	// parts gives an empty object.
        	if (itemParts != null && itemParts.length > 0) {
	        	JSONArray jarr =  new JSONArray(Arrays.asList(itemParts));
	        	jsonObj.put("parts", jarr);
        	}
        	return jsonObj;
        }
        catch (Exception e) {
            throw e;
        }
    }    

    
 	/**
 	 * Uploads one part of an item by id; unlike the other item helpers, it takes no folder or
 	 * service and does no name stripping.
 	 */
 	public static JSONObject uploadItemPart(String itemId, String partId, UploadedFile uploadedFile ) throws Exception {
		FileInputStream fileInStream = null;
		try {				
        	AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
        	UploadsManager uploadsMgr = adminClient.getSiteManager().getUploadsManager();        	
   	
			fileInStream = new FileInputStream(uploadedFile.getUploadedFilePath());
			uploadsMgr.uploadPart(itemId, partId, fileInStream);
			
			// The item is fetched after the part is stored, so the reply shows the item's state at
			// that point; the file stream is closed in finally.
			Item item =  uploadsMgr.getItem(itemId);
			
			JSONObject jsonObj = new JSONObject();	
			if (item != null) {
				jsonObj.put("success", true);
				jsonObj.put("item", Item.toJSON(item, false));
			} else {
				jsonObj.put("success", false);
				jsonObj.put("item", new Item());
			}
			return jsonObj;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (fileInStream != null)
				fileInStream.close();
		}
 	}
 	
	public static void prepareLoginContext(RRequest rreq) {

		DiscoverySecurity discoverySecurity = SecurityContext
				.getSecurityContext();
		
		// add public key and modulus for string encryption.
		RSACrypto rsaCrypto = discoverySecurity.getRSACrypto();
		// The public exponent and modulus are set on the request only when the security context
		// provides an RSA helper.
		if (rsaCrypto != null) {
			rreq.set("PUBLIC_KEY", rsaCrypto.getPublicE());
			rreq.set("MODULUS", rsaCrypto.getModulus());
		}
		
		// isFederatedServer is always set on the request, and it is true only under the portal
		// token authentication mode.
		boolean isFederatedServer = (discoverySecurity.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN);
		rreq.set("isFederatedServer", isFederatedServer);
		if (isFederatedServer) {
			UserStore userStore = discoverySecurity.getUserStore();
			// owningSystemUrl is added only for a federated server whose user store is a portal
			// identity store; otherwise it stays unset.
			if (userStore != null && userStore instanceof ArcGISPortalIdentityStore) {
				ArcGISPortalIdentityStore identityStore = (ArcGISPortalIdentityStore) userStore;
				rreq.set("owningSystemUrl", identityStore.getOwningSystemUrl());
			}
		}
	}

}
