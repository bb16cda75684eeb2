/*
 * Serves the admin endpoint for one feature service. service() reads the folder, service, type and
 * operation tokens from the routed request and records request statistics. It then runs a named
 * operation or, when no known operation is given, describes the service or one of its layers. Each
 * operation builds an admin view and gives an anonymous OperationTemplate or
 * StaticResourceTemplate one callback that does the work and one that maps the result to view
 * attributes. Most callbacks ask FeatureServiceClient whether the service is SDS-backed and then
 * call either a new AdminFeatureServiceResource/AdminFeatureLayerResource or a handler taken from
 * the connector's service object. The add, delete and update definition edits are audited through
 * the shared admin logger and clear the REST caches afterwards.
 */
package com.esri.discovery.app.admin.featureserver;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.logs.audit.AuditMessage;
import com.esri.arcgis.discovery.admin.logs.audit.ServerAuditImpl;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSResponse;
import com.esri.client.AGSService;
import com.esri.client.ags.AGSInput;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.cache.CacheFactory;
import com.esri.client.featureserver.AdminFeatureLayerHandler;
import com.esri.client.featureserver.AdminFeatureServiceHandler;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.client.featureserver.ServiceHandlers;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.app.admin.AdminUtil;
import com.esri.discovery.sds.ServerConnectionInfo;
import com.esri.rf.Breadcrumb;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;
import com.esri.sds.core.AdminFeatureLayerResource;
import com.esri.sds.core.AdminFeatureServiceResource;
import com.esri.sds.core.Initializer;
import com.google.gson.JsonObject;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Admin FeatureServer handler
 */
public class AdminFeatureServerHandler implements RHandler {

    /**
     * Site service manager, fetched once in the constructor. updateDefinition uses it to stop the
     * feature service before editing and to start it again in a finally block.
     */
    private ServiceManager serviceMgr;
    /**
     * Admin-level logger shared by all requests; the three definition operations write their audit
     * entries through it. service() declares a local logger with the same name, so inside
     * service() that name means the per-service statistics logger instead.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Constant passed unchanged as the identifier argument to every resource and handler call in
     * this class that takes one.
     */
    public static final String PORTAL_TID = "PORTAL_TID";
    /**
     * Path of the publishing-tools GP service. ServerConnectionInfo receives it to derive the GP
     * server URL, and getServiceURL appends it to RestURL plus "/services".
     */
    public static final String SERVICE_TOOLS = "/System/PublishingTools/GPServer";
    /**
     * Formatted into the product field of each audit message built by the definition operations.
     */
    private static final String SERVER_VERSION = "11.5";

    /**
     * A site is required. If SiteManager cannot supply a service manager, construction fails with
     * an unchecked exception wrapping the AdminException, so no handler exists without serviceMgr.
     */
    public AdminFeatureServerHandler() {
        try {
            serviceMgr = SiteManager.getInstance().getServiceManager();
        } catch (AdminException e) {
            throw new RuntimeException("Unable to access site", e);
        }
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Tokens come from the request's route. serviceName may already carry its folder as
        // "folder/name", while folderName is a separate token.
        String folderName = rreq.getNamedToken("folderName");
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        String serviceNameNoFolderName;
        // Example: "Transport/Roads" splits into two parts and yields "Roads"; a bare "Roads"
        // yields "Roads". Only the second segment is kept.
        String[] split = serviceName.split("/");
        if (split.length > 1) {
            serviceNameNoFolderName = split[1];
        } else {
            serviceNameNoFolderName = split[0];
        }

        // The statistics key combines the folderName token with the bare name under the
        // FeatureServer type, so the folder comes only from folderName.
        String fqsn = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceNameNoFolderName, "FeatureServer");
        // Per-service logger used only for this call's request statistics; it hides the admin
        // logger field for the rest of this method.
        Logger logger = LoggerFactory.getLogger(fqsn, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        logger.stat(StatLogCode.REQUEST_RECEIVED, fqsn);
        // Wall-clock start in milliseconds. The finally block reports elapsed seconds, so 1250 ms
        // becomes 1.25.
        long startTime = System.currentTimeMillis();
        try {
            String operation = rreq.getNamedToken(RRequest.OPERATION_TOKEN);
            if (operation != null) {
                // On a read-only server, the six listed write operations are rejected with 403
                // before any dispatch. refresh, status and cleanupChangeTracking are not in the
                // list and still run.
                if (!ClientAppUtil.isEditingAllowedForServer() && rreq.isOperationInList(new String[] { "deleteFeatures", "addToDefinition", "deleteFromDefinition", "updateDefinition", "generateMapServiceDefinition", "truncate" })) {
                    throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Server is in Read-only mode with service editing disabled");
                }
                // Each recognised operation returns straight from the try, so the SUCCESS
                // statistic below is recorded only for the resource views; the finally block still
                // records the response time on every path. Unrecognised operation names fall
                // through to the resource views.
                switch (operation) {
                case "refresh":
                    refresh(rreq, folderName, serviceName, serviceType);
                    return;
                case "status":
                    status(rreq, serviceName, serviceType);
                    return;
                case "deleteFeatures":
                    deleteFeatures(rreq, serviceName);
                    return;
                case "addToDefinition":
                    addToDefinition(rreq, serviceName);
                    return;
                case "deleteFromDefinition":
                    deleteFromDefinition(rreq, serviceName);
                    return;
                case "updateDefinition":
                    updateDefinition(rreq, serviceName);
                    return;
                case "generateMapServiceDefinition":
                    generateMapServiceDefinition(rreq, serviceName);
                    return;
                case "truncate":
                    truncate(rreq, serviceName);
                    return;
                case "cleanupChangeTracking":
                    cleanupChangeTracking(rreq, serviceName);
                    return;
                default:
                    break;
                }
            }
            // A non-empty layerId token selects the layer description; otherwise the whole service
            // is described.
            if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) {
                featureLayer(rreq, serviceName);
            } else {
                featureService(rreq, serviceName);
            }
            logger.stat(StatLogCode.SUCCESS, fqsn);
        } catch (Exception e) {
            // Any failure, checked or unchecked, is counted as FAILED and then rethrown unchanged.
            // The throws clause covers the checked IOException and ServletException that can reach
            // here.
            logger.stat(StatLogCode.FAILED, fqsn);
            throw e;
        } finally {
            long stopTime = System.currentTimeMillis();
            logger.stat(StatLogCode.RESPONSE_TIME, fqsn, (stopTime - startTime) / 1000.0);
        }
    }

    /**
     * Cleans up change-tracking data through AdminFeatureServiceResource. The template accepts
     * only POST and hands doOperation the request parameters as JSON. The optional values read are
     * async, layers, retentionPeriod, retentionPeriodUnits, minServerGen and replicaId.
     */
    private void cleanupChangeTracking(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);

        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/cleanupChangeTracking.jsp"), "Cleanup Change Tracking");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform Cleanup Change Tracking operation");
        cfg.executionErrorMessage("Error performing Cleanup Change Tracking operation");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    // The AGSInput supplies env properties carrying the caller's referer, token,
                    // trust keys and privileges, which the resource call forwards.
                    AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
                    JSONObject envProperties = new JSONObject(agsInput.getEnvProperties());

                    // From the same input, derives the GP server URL, user name, portal flag and
                    // base URL, using the publishing-tools path.
                    ServerConnectionInfo serverConnectionInfo = new ServerConnectionInfo(agsInput, SERVICE_TOOLS);
                    final boolean isSDSService = featureServiceClient.isSDSService();
                    // Only SDS-backed services support this operation. Others get a 404
                    // HttpException, which the catch below passes on as it is.
                    if (!isSDSService) {
                        throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "not found");
                    }
                    AdminFeatureServiceResource adminFeatureServiceHandler = new AdminFeatureServiceResource();
                    // Absent numeric parameters are passed as null rather than zero, so a request
                    // without retentionPeriod sends null. A present value must read as a long
                    // (replicaId as an int), or the general catch turns the error into an
                    // HttpException.
                    org.json.JSONObject response = adminFeatureServiceHandler.cleanupChangeTracking(
                        serverConnectionInfo.getGpServerUrl(),
                        envProperties.optString("referer"),
                        envProperties.optString("token"),
                        envProperties.optString("sharingServerTokenKey"),
                        envProperties.optString("webGISServerTrustKey"),
                        serverConnectionInfo.getUserName(),
                        serverConnectionInfo.isPortal(),
                        envProperties.optString("privileges"),
                        serverConnectionInfo.getBaseUrl(),
                        params.optBoolean("async"),
                        PORTAL_TID,
                        serviceName,
                        params.optString("layers", null),
                        params.has("retentionPeriod") ? params.getLong("retentionPeriod") : null,
                        params.optString("retentionPeriodUnits", null),
                        params.has("minServerGen") ? params.getLong("minServerGen") : null,
                        params.has("replicaId") ? params.getInt("replicaId") : null);

                    // The response JSON is serialised to UTF-8 bytes, with null passed as the
                    // second argument.
                    return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
                } catch (HttpException e) {
                    // HttpException is caught first and rethrown so its status survives; the
                    // broader catch below keeps only the message of any other exception.
                    throw e;
                } catch (Exception e) {
                    throw new HttpException(e.getMessage());
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The JSP reads the response JSON under the "cleanupResponse" attribute.
                return RUtil.toMap("cleanupResponse", response.toResponseJson());
            }
        }.execute();

    }

    /**
     * Clears the connector's cached copy of the service named by folder, name and type. Failures
     * are not thrown; they come back as error JSON, rendered by the same json view as success.
     */
    protected void refresh(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException, IOException {
        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        // When a layerId is present, the layer breadcrumb is named before the view is built.
        optionalLayerBreadcrumb(rreq, featureServiceClient);
        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/json.jsp"), "Refresh");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("json", response);
            }

            @Override
            protected JSONObject doResource() {
                try {
                    //clear the service cache
                    AGSConnectorFactory.getConnector().clearServiceCache(folderName, serviceName, serviceType);
                    return RUtil.successJson(true);
                } catch (Exception e) {
                    // Any exception from the cache clear is wrapped with the service name and
                    // returned as error JSON for this request.
                    return RUtil.errorJson(new HttpException("Unable to clear cache for " + serviceName, e), rreq);
                }
            }

        }.execute();
    }

    /**
     * Picks the definition delta for add, update and delete. The operation name is the parameter
     * key: with operation "addToDefinition" and params {"addToDefinition":{...}}, the inner object
     * is the delta; without that key, the whole params object is. A null from optJSONObject
     * becomes an empty object through the converter.
     */
    private org.json.JSONObject serviceDefDeltaFromParams(RRequest rreq, JSONObject params) {
        String paramName = rreq.getNamedToken(RRequest.OPERATION_TOKEN);
        org.json.JSONObject delta;
        if (params.has(paramName)) {
            delta = convertArcgisJSONToJSONObject(params.optJSONObject(paramName));
        } else {
            delta = convertArcgisJSONToJSONObject(params);
        }
        return delta;
    }

    private void optionalLayerBreadcrumb(RRequest rreq, FeatureServiceClient featureServiceClient) {
        if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) {
            // For HTML the layer name is looked up through the client; for other formats the id
            // itself is shown. The token must parse as a long, and the request must hold a
            // Breadcrumb under LAYER_BREADCRUMB, or this throws.
            long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
            String layerName = rreq.isFormatIn(RFormat.HTML) ? featureServiceClient.getLayerName(layerId) : Long.toString(layerId);
            Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
            layerBreadcrumb.setName(layerName);
        }
    }

    /**
     * Applies a definition delta to the service or, when layerId is present, to one layer. Accepts
     * POST only. Steps in order: SDS check, stop the service, build the delta, call the backend,
     * write the audit entry, return the response. The finally block then starts the service,
     * clears the caches and waits before the template renders.
     */
    private void updateDefinition(final RRequest rreq, final String serviceName) throws ServletException, IOException {

        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        optionalLayerBreadcrumb(rreq, featureServiceClient);

        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/postJson.jsp"), "Update Definition");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform update definition operation");
        cfg.executionErrorMessage("Error performing update definition operation");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Built before the try so the finally block can restart the same service whether
                // or not the edit succeeded.
                List<FQServiceName> serviceNames = new ArrayList<>();
                // serviceName is folder/name, or a bare name for a service in the root folder,
                // whose folder is then null.
                String[] folderAndServiceName = RUtil.splitServiceName(serviceName);
                serviceNames.add(new FQServiceName(folderAndServiceName[0], folderAndServiceName[1], "FeatureServer"));

                try {
                    // Checked while the service is still running, before stopServices.
                    final boolean isSDSService = featureServiceClient.isSDSService();
                    // From here on, any exception is wrapped as an HttpException by the catch, and
                    // the finally block restarts the service regardless.
                    serviceMgr.stopServices(serviceNames);
                    org.json.JSONObject delta = serviceDefDeltaFromParams(rreq, params);

                    AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
                    JSONObject envProperties = new JSONObject(agsInput.getEnvProperties());
                    ServerConnectionInfo serverConnectionInfo = new ServerConnectionInfo(agsInput, SERVICE_TOOLS);
                    org.json.JSONObject response = null;

                    // Layer-level edit when layerId is present; the token must parse as an int.
                    // Otherwise the delta applies to the whole service.
                    if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) {
                        Integer layerId = Integer.valueOf(rreq.getNamedToken("layerId"));
                        // An SDS-backed service gets a new AdminFeatureLayerResource, which also
                        // receives the async flag and the service name.
                        if (isSDSService) {
                            AdminFeatureLayerResource adminFeatureLayerHandler = new AdminFeatureLayerResource();
                            response = adminFeatureLayerHandler.updateDefinition(
                                serverConnectionInfo.getGpServerUrl(),
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                serverConnectionInfo.isPortal(),
                                serverConnectionInfo.getBaseUrl(),
                                params.optBoolean("async"),
                                PORTAL_TID,
                                serviceName,
                                layerId,
                                delta,
                                "json");
                        } else {
                            // Other services use the layer handler from the connector's service
                            // object. That call receives the object returned by
                            // Initializer.getService instead of the name, and no async flag.
                            AdminFeatureLayerHandler adminFeatureLayerHandler = getAdminFeatureLayerHandler(serviceName);
                            response = adminFeatureLayerHandler.updateDefinition(
                                serverConnectionInfo.getGpServerUrl(),
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                serverConnectionInfo.isPortal(),
                                serverConnectionInfo.getBaseUrl(),
                                PORTAL_TID,
                                Initializer.getService(PORTAL_TID, serviceName),
                                layerId,
                                delta,
                                "json");
                        }
                    } else {
                        // At service level, the SDS call gets the base URL and async flag, while
                        // the connector handler call gets neither.
                        if (isSDSService) {
                            AdminFeatureServiceResource adminFeatureServiceHandler = new AdminFeatureServiceResource();
                            response = adminFeatureServiceHandler.updateDefinition(
                                serverConnectionInfo.getGpServerUrl(),
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                serverConnectionInfo.getUserName(),
                                serverConnectionInfo.isPortal(),
                                serverConnectionInfo.getBaseUrl(),
                                params.optBoolean("async"),
                                PORTAL_TID,
                                serviceName,
                                delta);
                        } else {
                            AdminFeatureServiceHandler adminFeatureServiceHandler = getAdminFeatureServiceHandler(serviceName);
                            response = adminFeatureServiceHandler.updateDefinition(
                                serverConnectionInfo.getGpServerUrl(),
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                serverConnectionInfo.getUserName(),
                                serverConnectionInfo.isPortal(),
                                PORTAL_TID,
                                serviceName,
                                delta);
                        }
                    }

                    // The audit data holds the delta as a string. delta is never null here,
                    // because the converter always returns an object.
                    JsonObject data = new JsonObject();
                    data.addProperty("updateDefinition", String.valueOf(delta));
                    // Records the request, product string, user, action "updateDefinition",
                    // outcome Success, status 200 and User-Agent. ServerAuditImpl renders the
                    // entry, which is logged at AUDIT level under FEATURE_SERVER_UPDATE. This runs
                    // only when the backend call returned without throwing.
                    AuditMessage auditMessage = AuditMessage.newMessage(rreq.getRequest(), String.format("ArcGIS for Server %s", SERVER_VERSION), rreq.getUserName(), null, "updateDefinition", "Success", HttpServletResponse.SC_OK, RUtil.getHeaderIgnoreCase("User-Agent", rreq.getRequest()), "Updated Feature Server definition");
                    auditMessage.setData(data.toString());
                    String auditLogEntry = new ServerAuditImpl().execute(auditMessage);
                    logger.log(Level.AUDIT, AgsadminLogCode.FEATURE_SERVER_UPDATE, new String[] { auditLogEntry });
                    return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
                } catch (Exception e) {
                    // Every exception, including an HttpException, is rewrapped with only its
                    // localized message.
                    throw new HttpException(e.getLocalizedMessage());

                } finally {
                    // The restart is attempted whatever happened in the try.
                    try {
                        serviceMgr.startServices(serviceNames);
                        clearRestCache(serviceName);
                        try {
                            // Holds the response for 3 seconds after the restart. An interrupt
                            // ends the wait early and is ignored.
                            Thread.sleep(3000);// wait for the service to start (arbitrarily 3 seconds)
                        } catch (InterruptedException e) {}
                    } catch (AdminException e) {
                        // A failed restart is logged at finest level and is not reported to the
                        // caller; the outer result or exception still stands.
                        RUtil.logger().finest("failed to restart " + serviceName + " after updating definition.");
                    } finally {
                        // This inner finally clears the caches even when startServices throws;
                        // after a successful restart they are cleared a second time here.
                        clearRestCache(serviceName);
                    }
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The view receives the operation name and the response JSON.
                return RUtil.toMap("operation", "updateDefinition", "json", response.toResponseJson());
            }

        }.execute();
    }

    /**
     * Clears the in-process response cache entry and the REST config cache for one feature
     * service. Example: "Transport/Roads" gives folder "Transport" and name "Roads"; "Roads" gives
     * a null folder. Only the first two path segments are used.
     */
    private void clearRestCache(String serviceName) {
        String folderName = null;
        String serviceNameOnly = null;
        if (serviceName.contains("/")) {
            final String[] serviceNameParts = serviceName.split("/");
            folderName = serviceNameParts[0];
            serviceNameOnly = serviceNameParts[1];
        } else {
            serviceNameOnly = serviceName;
        }
        // The response cache entry is keyed by RUtil.getCacheKey over folder, name and the
        // FeatureServer type.
        CacheFactory.getCache().clear(RUtil.getCacheKey(folderName, serviceNameOnly, "FeatureServer"));
        try {
            RestConfigManager.clearRestCache(folderName, serviceNameOnly, "FeatureServer");
        } catch (AdminException e) {
            // A failure in the REST config cache clear is logged at FINEST and swallowed, so
            // callers that run this in finally blocks do not get an AdminException from it.
            RUtil.logger().log(java.util.logging.Level.FINEST, "Clear cache from " + folderName + "/" + serviceNameOnly + "/FeatureServer admin had some trouble.", e);
        }
    }

    /**
     * Removes parts of the service or layer definition given by the delta. Accepts POST only.
     * Unlike updateDefinition, the service is not stopped. The caches are cleared in the finally
     * block whatever the outcome.
     */
    private void deleteFromDefinition(final RRequest rreq, final String serviceName) throws ServletException, IOException {

        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        optionalLayerBreadcrumb(rreq, featureServiceClient);

        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/postJson.jsp"), "Delete From Definition");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete from definition operation");
        cfg.executionErrorMessage("Error performing delete from definition operation");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    final boolean isSDSService = featureServiceClient.isSDSService();
                    // The constant true is passed as the portal flag in all four backend calls
                    // below.
                    final boolean isPortal = true;
                    org.json.JSONObject delta = serviceDefDeltaFromParams(rreq, params);
                    // The GP URL comes from the admin environment's RestURL, not from
                    // ServerConnectionInfo; the base URL still comes from ServerConnectionInfo.
                    String gpServerUrl = getServiceURL(SERVICE_TOOLS);
                    AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
                    JSONObject envProperties = new JSONObject(agsInput.getEnvProperties());
                    ServerConnectionInfo serverConnectionInfo = new ServerConnectionInfo(agsInput, SERVICE_TOOLS);
                    org.json.JSONObject response = null;

                    // Same four-way split as updateDefinition: layer or service by layerId, then
                    // SDS resource or connector handler. The layer-level handler call receives the
                    // Initializer.getService result and no base URL or async flag.
                    if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) {
                        if (isSDSService) {
                            AdminFeatureLayerResource adminFeatureLayerHandler = new AdminFeatureLayerResource();
                            response = adminFeatureLayerHandler.deleteFromDefinition(gpServerUrl,
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                isPortal,
                                serverConnectionInfo.getBaseUrl(),
                                params.optBoolean("async"),
                                PORTAL_TID,
                                serviceName,
                                Integer.valueOf(rreq.getNamedToken("layerId")),
                                delta,
                                "json");
                        } else {
                            AdminFeatureLayerHandler adminFeatureLayerHandler = getAdminFeatureLayerHandler(serviceName);
                            response = adminFeatureLayerHandler.deleteFromDefinition(gpServerUrl,
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                isPortal,
                                PORTAL_TID,
                                Initializer.getService(PORTAL_TID, serviceName),
                                Integer.valueOf(rreq.getNamedToken("layerId")),
                                delta,
                                "json");
                        }
                    } else {
                        if (isSDSService) {
                            AdminFeatureServiceResource adminFeatureServiceHandler = new AdminFeatureServiceResource();
                            // The service-level calls take the user name straight from the request
                            // rather than from ServerConnectionInfo.
                            response = adminFeatureServiceHandler.deleteFromDefinition(
                                gpServerUrl,
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                rreq.getUserName(),
                                isPortal,
                                serverConnectionInfo.getBaseUrl(),
                                params.optBoolean("async"),
                                PORTAL_TID,
                                serviceName,
                                delta);
                        } else {
                            AdminFeatureServiceHandler adminFeatureServiceHandler = getAdminFeatureServiceHandler(serviceName);
                            response = adminFeatureServiceHandler.deleteFromDefinition(
                                gpServerUrl,
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                rreq.getUserName(),
                                isPortal,
                                PORTAL_TID,
                                serviceName,
                                delta);
                        }
                    }

                    JsonObject data = new JsonObject();
                    data.addProperty("deleteDefinition", String.valueOf(delta));
                    // Audited as action "deleteDefinition" and logged under FEATURE_SERVER_DELETE,
                    // only after the backend call returned.
                    AuditMessage auditMessage = AuditMessage.newMessage(rreq.getRequest(), String.format("ArcGIS for Server %s", SERVER_VERSION), rreq.getUserName(), null, "deleteDefinition", "Success", HttpServletResponse.SC_OK, RUtil.getHeaderIgnoreCase("User-Agent", rreq.getRequest()), "Deleted Feature Server definition");
                    auditMessage.setData(data.toString());
                    String auditLogEntry = new ServerAuditImpl().execute(auditMessage);
                    logger.log(Level.AUDIT, AgsadminLogCode.FEATURE_SERVER_DELETE, new String[] { auditLogEntry });
                    return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
                } catch (Exception e) {
                    // Any failure, HttpException included, reaches the template as an
                    // HttpException carrying only the localized message.
                    throw new HttpException(e.getLocalizedMessage());
                } finally {
                    clearRestCache(serviceName);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("operation", "updateDefinition", "json", response.toResponseJson());
            }

        }.execute();
    }

    /**
     * Adds the delta to the service or layer definition, accepting POST only. It uses the same
     * four-way dispatch as deleteFromDefinition and does not stop the service. The finally block
     * clears the caches and pauses before the response.
     */
    private void addToDefinition(final RRequest rreq, final String serviceName) throws ServletException, IOException {

        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        optionalLayerBreadcrumb(rreq, featureServiceClient);

        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/postJson.jsp"), "Add to Definition");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add to definition operation");
        cfg.executionErrorMessage("Error performing add to definition operation");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    final boolean isSDSService = featureServiceClient.isSDSService();
                    final boolean isPortal = true;
                    org.json.JSONObject delta = serviceDefDeltaFromParams(rreq, params);
                    String gpServerUrl = getServiceURL(SERVICE_TOOLS);
                    // Runs before createAGSInput. The SDS service-level branch later reads a
                    // "privileges" entry from the env properties that this input supplies.
                    ClientAppUtil.setPortalUserPrivileges(rreq);
                    AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
                    JSONObject envProperties = new JSONObject(agsInput.getEnvProperties());
                    ServerConnectionInfo serverConnectionInfo = new ServerConnectionInfo(agsInput, SERVICE_TOOLS);
                    org.json.JSONObject response = null;

                    if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) {
                        if (isSDSService) {
                            AdminFeatureLayerResource adminFeatureLayerHandler = new AdminFeatureLayerResource();
                            response = adminFeatureLayerHandler.addToDefinition(
                                gpServerUrl,
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                isPortal,
                                serverConnectionInfo.getBaseUrl(),
                                params.optBoolean("async"),
                                PORTAL_TID,
                                serviceName,
                                Integer.valueOf(rreq.getNamedToken("layerId")),
                                delta,
                                "json");
                        } else {
                            AdminFeatureLayerHandler adminFeatureLayerHandler = getAdminFeatureLayerHandler(serviceName);
                            response = adminFeatureLayerHandler.addToDefinition(
                                gpServerUrl,
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                isPortal,
                                PORTAL_TID,
                                Initializer.getService(PORTAL_TID, serviceName),
                                Integer.valueOf(rreq.getNamedToken("layerId")),
                                delta,
                                "json");
                        }
                    } else {
                        if (isSDSService) {
                            AdminFeatureServiceResource adminFeatureServiceHandler = new AdminFeatureServiceResource();
                            // Of the add calls, only the SDS service-level one receives the
                            // privileges value.
                            response = adminFeatureServiceHandler.addToDefinition(
                                gpServerUrl,
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                rreq.getUserName(),
                                isPortal,
                                envProperties.optString("privileges"),
                                serverConnectionInfo.getBaseUrl(),
                                params.optBoolean("async"),
                                PORTAL_TID,
                                serviceName,
                                delta);
                        } else {
                            AdminFeatureServiceHandler adminFeatureServiceHandler = getAdminFeatureServiceHandler(serviceName);
                            response = adminFeatureServiceHandler.addToDefinition(
                                gpServerUrl,
                                envProperties.optString("referer"),
                                envProperties.optString("token"),
                                envProperties.optString("sharingServerTokenKey"),
                                envProperties.optString("webGISServerTrustKey"),
                                rreq.getUserName(),
                                isPortal,
                                PORTAL_TID,
                                serviceName,
                                delta);
                        }
                    }

                    JsonObject data = new JsonObject();
                    // Audited as action "addDefinition" and logged under FEATURE_SERVER_ADD, only
                    // after the backend call returned.
                    data.addProperty("addDefinition", String.valueOf(delta));
                    AuditMessage auditMessage = AuditMessage.newMessage(rreq.getRequest(), String.format("ArcGIS for Server %s", SERVER_VERSION), rreq.getUserName(), null, "addDefinition", "Success", HttpServletResponse.SC_OK, RUtil.getHeaderIgnoreCase("User-Agent", rreq.getRequest()), "Added Feature Server definition");
                    auditMessage.setData(data.toString());
                    String auditLogEntry = new ServerAuditImpl().execute(auditMessage);
                    logger.log(Level.AUDIT, AgsadminLogCode.FEATURE_SERVER_ADD, new String[] { auditLogEntry });
                    return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
                } catch (Exception e) {
                    throw new HttpException(e.getLocalizedMessage());

                } finally {
                    // Caches are cleared on success and failure alike.
                    clearRestCache(serviceName);
                    try {
                        // Waits 2 seconds before the response; an interrupt ends the wait early
                        // and is ignored.
                        Thread.sleep(2000);// allow some time for the instance to refresh
                    } catch (InterruptedException e) {}
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("operation", "updateDefinition", "json", response.toResponseJson());
            }

        }.execute();
    }

    /**
     * Empties a single layer through the layer resource or handler, accepting POST only. The
     * attachmentOnly and async flags come from the parameters. The SDS call also receives the base
     * URL; the connector handler call does not.
     */
    private void truncate(final RRequest rreq, final String serviceName) throws ServletException, IOException {

        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        optionalLayerBreadcrumb(rreq, featureServiceClient);

        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/truncate.jsp"), "Truncate");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform truncate operation");
        cfg.executionErrorMessage("Error performing truncate operation");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    final boolean isSDSService = featureServiceClient.isSDSService();
                    // Truncation needs a layer. Without a layerId nothing is truncated and null is
                    // returned.
                    if (ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) {
                        return null;
                    }
                    org.json.JSONObject response = null;
                    if (isSDSService) {
                        // The SDS branch builds an AGSInput only to get the base URL; no env
                        // properties or tokens are passed to truncate.
                        AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
                        ServerConnectionInfo serverConnectionInfo = new ServerConnectionInfo(agsInput, SERVICE_TOOLS);
                        AdminFeatureLayerResource adminFeatureLayerHandler = new AdminFeatureLayerResource();
                        response = adminFeatureLayerHandler.truncate(
                            PORTAL_TID,
                            serviceName,
                            serverConnectionInfo.getBaseUrl(),
                            Integer.valueOf(rreq.getNamedToken("layerId")),
                            params.optBoolean("attachmentOnly"),
                            params.optBoolean("async"), "json");
                    } else {
                        AdminFeatureLayerHandler adminFeatureLayerHandler = getAdminFeatureLayerHandler(serviceName);
                        response = adminFeatureLayerHandler.truncate(
                            PORTAL_TID,
                            serviceName,
                            Integer.valueOf(rreq.getNamedToken("layerId")),
                            params.optBoolean("attachmentOnly"),
                            params.optBoolean("async"), "json");
                    }
                    return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
                } catch (Exception e) {
                    throw new HttpException(e.getLocalizedMessage());
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("operation", "updateDefinition", "json", response.toResponseJson());
            }

        }.execute();
    }

    /**
     * Forwards deleteFeatures to one layer through FeatureServiceClient.handleRequest, using the
     * relative path "layers/<id>" (layer 3 gives "layers/3"). layerId is required: Long.parseLong
     * throws NumberFormatException for a null or non-numeric token. No SDS branch is taken here.
     */
    private void deleteFeatures(RRequest rreq, final String serviceName) throws IOException, ServletException {
        long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        // The same naming rule as optionalLayerBreadcrumb, done inline. The name also appears in
        // the view title, for example "Delete Features: Roads (ID: 3)".
        String layerName = rreq.isFormatIn(RFormat.HTML) ? fsclient.getLayerName(layerId) : Long.toString(layerId);

        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/deleteFeatures.jsp"), "Delete Features: " + layerName + " (ID: " + layerId + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete features operation");
        cfg.executionErrorMessage("Error performing delete features operation");
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsclient.handleRequest("layers/" + layerId, "deleteFeatures", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The view receives the client as well as the response.
                return RUtil.toMap("featureServiceClient", fsclient, "deleteFeaturesResponse", response.toResponseJson());
            }

        }.execute();
    }

    /**
     * Reports whether the service is started, from its configured state. The result always holds
     * the service name. The connector is queried with serviceName as given and the serviceType
     * token.
     */
    private void status(final RRequest rreq, final String serviceName, final String serviceType) throws ServletException, IOException {

        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/json.jsp"), "Status");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        new StaticResourceTemplate(cfg) {

            @Override
            protected JSONObject doResource() {
                JSONObject service = AGSConnectorFactory.getConnector().getServiceConfigJSON(serviceName, serviceType);
                JSONObject response = new JSONObject();
                response.put("name", serviceName);
                if (service != null) {
                    // "STARTED" in any letter case gives "Started"; any other state, such as
                    // "STOPPED", gives "Stopped", as does a missing service config.
                    String configuredState = service.getString("configuredState");
                    response.put("status", configuredState.equalsIgnoreCase("STARTED") ? "Started" : "Stopped");
                } else {
                    response.put("status", "Stopped");
                }
                return response;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("json", response);
            }

        }.execute();
    }

    /**
     * Describes the whole service as HTML or JSON. The description comes from
     * AdminFeatureServiceResource for SDS-backed services, otherwise from the connector's service
     * handler.
     */
    private void featureService(RRequest rreq, final String serviceName) throws ServletException, IOException {
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/featureserver.jsp"), serviceName + " (FeatureServer)");

        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            // The service ETag is set only when security is enabled and the format is not HTML.
            cfg.etag(featureServiceClient.getServiceETag());
        }
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("featureServiceClient", featureServiceClient, "serviceInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                try {
                    final boolean isSDSService = featureServiceClient.isSDSService();
                    org.json.JSONObject featureService = null;
                    if (isSDSService) {
                        AdminFeatureServiceResource adminFeatureServiceHandler = new AdminFeatureServiceResource();
                        featureService = adminFeatureServiceHandler.describe(PORTAL_TID, serviceName);
                    } else {
                        AdminFeatureServiceHandler adminFeatureServiceHandler = getAdminFeatureServiceHandler(serviceName);
                        featureService = adminFeatureServiceHandler.describe(PORTAL_TID, serviceName);
                    }
                    // Converts to the discovery JSONObject by re-parsing the text, so a null
                    // description becomes an empty object.
                    JSONObject jsonResponse = convertJSONObjectToArcGISJSON(featureService);
                    if (jsonResponse != null) {
                        // Version fields are updated on the root object and on its "layers" and
                        // "tables" arrays.
                        ClientUtil.updateCurrentVersion(jsonResponse);
                        ClientUtil.updateCurrentVersion(jsonResponse.optJSONArray("layers"));
                        ClientUtil.updateCurrentVersion(jsonResponse.optJSONArray("tables"));
                    }
                    return jsonResponse;
                } catch (Exception e) {
                    // Errors are returned as error JSON rather than thrown, so the template
                    // renders them through the normal path.
                    return RUtil.errorJson(new HttpException(e.getLocalizedMessage()), rreq);
                }
            }

        }.execute();
    }

    /**
     * Describes one layer as HTML or JSON. layerId is parsed as a long for the breadcrumb and view
     * title, then narrowed to int for the describe calls.
     */
    private void featureLayer(RRequest rreq, final String serviceName) throws ServletException, IOException {
        final long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        String layerName = rreq.isFormatIn(RFormat.HTML) ? featureServiceClient.getLayerName(layerId) : Long.toString(layerId);

        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/featurelayer.jsp"), "Layer: " + layerName + " (ID: " + layerId + ")");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // The ETag is the service-level one, even for a single layer.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            cfg.etag(featureServiceClient.getServiceETag());
        }
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("featureServiceClient", featureServiceClient, "layerInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                try {
                    final boolean isSDSService = featureServiceClient.isSDSService();
                    org.json.JSONObject layerJson = null;
                    if (isSDSService) {
                        AdminFeatureLayerResource adminFeatureLayerResource = new AdminFeatureLayerResource();
                        layerJson = adminFeatureLayerResource.describeLayer(PORTAL_TID, serviceName, (int)layerId);
                    } else {
                        AdminFeatureLayerHandler adminFeatureLayerHandler = getAdminFeatureLayerHandler(serviceName);
                        layerJson = adminFeatureLayerHandler.describeLayer(PORTAL_TID, serviceName, (int)layerId);
                    }
                    JSONObject jsonResponse = convertJSONObjectToArcGISJSON(layerJson);
                    // Applied only to the layer object, with no arrays.
                    ClientUtil.updateCurrentVersion(jsonResponse);
                    return jsonResponse;
                } catch (Exception e) {
                    return RUtil.errorJson(new HttpException(e.getLocalizedMessage()), rreq);
                }
            }

        }.execute();
    }

    /**
     * Looks up the FeatureServer service object through the connector and uses its ServiceHandlers
     * side. The object must implement ServiceHandlers, or the cast throws ClassCastException. Used
     * only on non-SDS branches.
     */
    private static AdminFeatureLayerHandler getAdminFeatureLayerHandler(final String serviceName) {
        final AGSService service = AGSConnectorFactory.getConnector().getService(serviceName, GISServiceTypes.FeatureServer.toString(), true);
        ServiceHandlers serviceHandlers = (ServiceHandlers)service;
        return serviceHandlers.getAdminFeatureLayerHandler();
    }

    /**
     * Same lookup as above, returning the service-level handler instead.
     */
    private static AdminFeatureServiceHandler getAdminFeatureServiceHandler(final String serviceName) {
        final AGSService service = AGSConnectorFactory.getConnector().getService(serviceName, GISServiceTypes.FeatureServer.toString(), true);
        ServiceHandlers serviceHandlers = (ServiceHandlers)service;
        return serviceHandlers.getAdminFeatureServiceHandler();
    }

    /**
     * Bridges the two JSON libraries by serialising and re-parsing. A null input gives an empty
     * object, so callers never receive null.
     */
    private static JSONObject convertJSONObjectToArcGISJSON(org.json.JSONObject serviceJSON) {
        if (serviceJSON == null) {
            return new JSONObject("{}");
        }
        return new JSONObject(serviceJSON.toString());
    }

    /**
     * Reverse bridge with the same rule: null becomes an empty object, so the audit code never
     * sees a null delta.
     */
    private static org.json.JSONObject convertArcgisJSONToJSONObject(JSONObject service) {
        if (service == null) {
            return new org.json.JSONObject("{}");
        }
        return new org.json.JSONObject(service.toString());
    }

    /**
     * Asks AdminClient for the server environment and builds RestURL + "/services" + the tool
     * path; with SERVICE_TOOLS and RestURL R, this yields
     * R/services/System/PublishingTools/GPServer. AdminClientException propagates to the callers,
     * whose catch blocks wrap it.
     */
    private static String getServiceURL(String toolServiceName) throws AdminClientException {
        AdminClient adminClient = new AdminClient();
        Map<String, String> env = adminClient.getServerEnvironmentProperties();
        return env.get("RestURL") + "/services" + toolServiceName;
    }

    /**
     * Returns a map service definition generated for this feature service, accepting POST only
     * with HTML or JSON. The request parameters are not read. The work goes to the SDS resource or
     * the connector handler, as in the other operations.
     */
    private void generateMapServiceDefinition(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/postJson.jsp"), "Generate MapService Definition");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform Generate MapService Definition operation");
        cfg.executionErrorMessage("Error performing Generate MapService Definition operation");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    final boolean isSDSService = featureServiceClient.isSDSService();
                    org.json.JSONObject response = null;
                    if (isSDSService) {
                        AdminFeatureServiceResource adminFeatureServiceHandler = new AdminFeatureServiceResource();
                        response = adminFeatureServiceHandler.generateMapServiceDefinition(PORTAL_TID, serviceName);
                    } else {
                        AdminFeatureServiceHandler adminFeatureServiceHandler = AdminFeatureServerHandler.getAdminFeatureServiceHandler(serviceName);
                        response = adminFeatureServiceHandler.generateMapServiceDefinition(PORTAL_TID, serviceName);
                    }
                    return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
                } catch (Exception e) {
                    throw new HttpException(e.getLocalizedMessage());
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("operation", "generateMapServiceDefinition", "json", response.toResponseJson());
            }

        }.execute();
    }
}
