/*
 * Handles admin requests for a single knowledge graph service. service() checks the owner role,
 * builds a fully qualified name for statistics logging and refuses edits when editing is disabled.
 * It then dispatches on the operation token to refresh, status, updateDefinition or updateFeature,
 * or shows the service details. Each operation renders through a StaticResourceTemplate or
 * OperationTemplate whose overridden hooks build the JSON and the view attributes. Both edit
 * operations go through executeUpdateServiceDefinition, which locks and stops the service, applies
 * a definition delta, then restarts the service and clears its caches on every outcome.
 */
package com.esri.discovery.app.admin.knowledgeserver;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.kgs.KGSUtils;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.cache.CacheFactory;
import com.esri.client.knowledgeserver.KnowledgeServiceClient;
import com.esri.discovery.app.admin.AdminUtil;
import com.esri.discovery.kgs.KGSConnectionInfo;
import com.esri.kgs.core.rest.resources.PortalUserInfo;
import com.esri.kgs.core.rest.resources.RestKnowledgeAdminServicesResource;
import com.esri.kgs.core.service.lock.KGServiceLock;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Custom handler that handles all folder, knowledge graph service admin operation requests.
 */
public class AdminKnowledgeServerHandler implements RHandler {

    /**
     * Obtained once per handler and shared by the stop step before an edit and the start step
     * after it.
     */
    private final ServiceManager serviceMgr;
    private static final String PORTAL_TID = "PORTAL_TID";

    /**
     * Wraps AdminException in a RuntimeException, so no handler instance can exist without a
     * ServiceManager.
     */
    public AdminKnowledgeServerHandler() {
        try {
            serviceMgr = SiteManager.getInstance().getServiceManager();
        } catch (AdminException e) {
            throw new RuntimeException("Unable to access site", e);
        }
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Runs before any token is read, so every operation, including the details view, passes
        // this role check first.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        String folderName = rreq.getNamedToken("folderName");
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        // Keeps the part after the first slash when one is present. For example, "Maps/Roads"
        // gives "Roads" and "Roads" stays "Roads"; the folder comes from the folderName token
        // instead.
        String[] split = serviceName.split("/");
        String fqServiceName = ServiceNameBuilder.buildClassicFQServiceName(folderName, split.length > 1 ? split[1] : split[0], "KnowledgeGraphServer");
        // The logger is keyed by the fully qualified name, so statistics are recorded per service.
        Logger logger = LoggerFactory.getLogger(fqServiceName, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

        logger.stat(StatLogCode.REQUEST_RECEIVED, fqServiceName);
        long startTime = System.currentTimeMillis();
        try {
            String operation = rreq.getNamedToken(RRequest.OPERATION_TOKEN);
            // With no operation token the request falls through to the details view. An operation
            // name that matches no case below also falls through.
            if (operation != null) {
                // Checked before dispatch, so updateDefinition and updateFeature are refused with
                // 403 whenever editing is disabled for the server.
                if (!ClientAppUtil.isEditingAllowedForServer() && rreq.isOperationInList("updateDefinition", "updateFeature")) {
                    throw new HttpException(HttpURLConnection.HTTP_FORBIDDEN, "Server is in Read-only mode with service editing disabled");
                }
                // Each case returns early, so SUCCESS is logged only for the details view. The
                // finally block still records response time for every path, and the catch records
                // FAILED for any exception.
                switch (operation) {
                    case "refresh":
                        refresh(rreq, folderName, serviceName, serviceType);
                        return;
                    case "status":
                        status(rreq, serviceName, serviceType);
                        return;
                    case "updateDefinition":
                        updateDefinition(rreq, serviceName);
                        return;
                    case "updateFeature":
                        updateFeature(rreq, serviceName);
                        return;
                }
            }
            knowledgeGraphService(rreq, serviceName);
            logger.stat(StatLogCode.SUCCESS, fqServiceName);
        } catch (Exception e) {
            logger.stat(StatLogCode.FAILED, fqServiceName);
            throw e;
        } finally {
            long stopTime = System.currentTimeMillis();
            // Elapsed milliseconds divided by 1000.0 give seconds, so 1500 ms is logged as 1.5.
            logger.stat(StatLogCode.RESPONSE_TIME, fqServiceName, (stopTime - startTime) / 1000.0);
        }

    }

    /**
     * Shows knowledge graph service details.
     *
     * @param rreq request.
     * @param serviceName service name.
     */
    private void knowledgeGraphService(RRequest rreq, String serviceName) throws ServletException, IOException {
        // The JSP receives the service name with a "(KnowledgeGraphServer)" suffix as its title.
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/kgs/knowledgeserver.jsp"),
                serviceName + " (KnowledgeGraphServer)");
        KnowledgeServiceClient knowledgeServiceClient = new KnowledgeServiceClient(serviceName);
        // Element 0 is the folder and element 1 is the bare service name. Both are captured by the
        // anonymous template below.
        String[] folderService = RUtil.splitServiceName(serviceName);
        String trueServiceName = folderService[1];
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        // Only HTML and JSON responses are allowed for the details resource.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("knowledgeServiceClient", knowledgeServiceClient,
                        "serviceInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                try {
                    // Privileges are set on the request before createAGSInput reads it to build
                    // the portal user info used by describe.
                    ClientAppUtil.setPortalUserPrivileges(rreq);
                    PortalUserInfo portalUserInfo = KGSConnectionInfo.createPortalUserInfo(ClientAppUtil.createAGSInput(rreq));
                    RestKnowledgeAdminServicesResource asr = new RestKnowledgeAdminServicesResource(portalUserInfo, folderService[0]);
                    org.json.JSONObject kgService = asr.describe(PORTAL_TID, trueServiceName);
                    // Converts the org.json result to the discovery JSONObject type by re-parsing
                    // its string form.
                    return new JSONObject(kgService.toString());

                } catch (Exception e) {
                    // Any failure is returned as error JSON carrying the exception's localized
                    // message, so the template still renders a response.
                    return RUtil.errorJson(new HttpException(e.getLocalizedMessage()), rreq);
                }
            }
        }.execute();
    }


    /**
     * Reports whether a knowledge graph service is started or stopped.
     *
     * @param rreq request.
     * @param serviceName service name.
     * @param serviceType service type.
     */
    private void status(RRequest rreq, final String serviceName, final String serviceType) throws ServletException, IOException {
        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/knowledgeserver/admin/json.jsp"), "Status");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                // Reads the configured service definition. A null result is treated as a stopped
                // service.
                JSONObject service = AGSConnectorFactory.getConnector().getServiceConfigJSON(serviceName, serviceType);
                JSONObject response = new JSONObject();
                response.put("name", serviceName);
                if (service != null) {
                    String configuredState = service.getString("configuredState");
                    // The comparison ignores case, so "started" also maps to "Started". Any other
                    // value, for example "STOPPING", maps to "Stopped".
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
     * Clears the service cache to refresh the service.
     *
     * @param rreq request.
     * @param folderName folder name.
     * @param serviceName service name.
     * @param serviceType service type.
     */
    protected void refresh(RRequest rreq, final String folderName,
                         final String serviceName, final String serviceType) throws ServletException, IOException {
        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/knowledgeserver/admin/json.jsp"), "Refresh");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                try {
                    // Clears the connector's service cache for this folder, name and type. Any
                    // exception becomes error JSON naming the service instead of propagating.
                    AGSConnectorFactory.getConnector().clearServiceCache(folderName, serviceName, serviceType);
                    return RUtil.successJson(true);
                } catch (Exception e) {
                    return RUtil.errorJson(new HttpException("Unable to clear cache for " + serviceName, e), rreq);
                }
            }
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("json", response);
            }
        }.execute();
    }

    /**
     * Performs the update definition operation.
     *
     * @param rreq request.
     * @param serviceName service name.
     */
    private void updateDefinition(RRequest rreq, final String serviceName) throws ServletException, IOException {
        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/knowledgeserver/admin/postJson.jsp"), "Update Definition");
        // Both edit operations share this configuration shape and differ only in view title,
        // messages and the operation string.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view).
                postOnly(true).
                paramsErrorMessage("Unable to perform update definition operation").
                executionErrorMessage("Error performing update definition operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Passes the operation name so the shared helper can pick the matching admin call.
                return executeUpdateServiceDefinition(serviceName, "updateDefinition", rreq, params);
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The view receives both the operation name and the response converted to JSON.
                return RUtil.toMap("operation", "updateDefinition", "json", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Performs the update feature operation.
     *
     * @param rreq       request.
     * @param serviceName service name.
     */
    private void updateFeature(RRequest rreq, final String serviceName) throws ServletException, IOException {
        RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/knowledgeserver/admin/postJson.jsp"), "Update Feature");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view).
                postOnly(true).
                paramsErrorMessage("Unable to perform update feature operation").
                executionErrorMessage("Error performing update feature operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return executeUpdateServiceDefinition(serviceName, "updateFeature", rreq, params);
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Mirrors updateDefinition but tags the view attributes with "updateFeature".
                return RUtil.toMap("operation", "updateFeature", "json", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Executes the update service definition/update feature operation.
     *
     * @param serviceName   service name.
     * @param operationName operation name.
     * @param rreq          request.
     * @param params        parameters.
     */
    private AGSResponse executeUpdateServiceDefinition(String serviceName, String operationName, RRequest rreq, JSONObject params) {
        // A one-element list, because both stopServices and startServices take a list of fully
        // qualified names.
        List<FQServiceName> serviceNames = new ArrayList<>();
        String[] split = RUtil.splitServiceName(serviceName);
        // serviceName is "folder/service", or a bare name for a service in the root folder, whose
        // folder is then null. The first element is the folder and the second is the service.
        serviceNames.add(new FQServiceName(split[0], split[1], "KnowledgeGraphServer"));
        // The lock is closed by try-with-resources before the catch and finally blocks run, so the
        // restart in finally happens after the lock is released.
        try (KGServiceLock kgServiceLock = new KGServiceLock(PORTAL_TID, split[0], split[1])) {
            // The service is stopped before the delta is built and applied. A failure at any later
            // step still reaches the restart in finally.
            serviceMgr.stopServices(serviceNames);
            // The delta is built before the privileges are set, so a bad params body fails before
            // the admin resource is created.
            org.json.JSONObject inputParams = serviceDefDeltaFromParams(rreq, params);
            ClientAppUtil.setPortalUserPrivileges(rreq);
            PortalUserInfo portalUserInfo = KGSConnectionInfo.createPortalUserInfo(ClientAppUtil.createAGSInput(rreq));
            RestKnowledgeAdminServicesResource adminResource = new RestKnowledgeAdminServicesResource(portalUserInfo, split[0]);
            org.json.JSONObject response;
            // Any operation name other than "updateDefinition" is sent to updateFeature.
            if (operationName.equals("updateDefinition")) {
                response = adminResource.updateDefinition(PORTAL_TID, split[1], inputParams);
            } else {
                response = adminResource.updateFeature(PORTAL_TID, split[1], inputParams);
            }
            // Wraps the admin JSON as UTF-8 bytes in an AGSResponse so the template can render it.
            return AGSResponse.newInstance(response.toString().getBytes(StandardCharsets.UTF_8), null);

        } catch (Exception e) {
            // Every exception, whether from the lock, the stop, the conversion or the admin call,
            // becomes an HttpException that keeps only the localized message.
            throw new HttpException(e.getLocalizedMessage());
        } finally {
            // Runs on success and failure alike. If the restart throws, that exception replaces
            // any exception thrown above, following Java finally semantics.
            restartService(serviceNames, serviceName, operationName);
        }
    }

    /**
     * Looks up a parameter named after the current operation token. For operation
     * "updateDefinition" with params {"updateDefinition": {...}}, only the nested object is
     * converted; otherwise the whole params object is converted.
     */
    private org.json.JSONObject serviceDefDeltaFromParams(RRequest rreq, JSONObject params) {
        String paramName = rreq.getNamedToken(RRequest.OPERATION_TOKEN);
        org.json.JSONObject delta;
        if (params.has(paramName)) {
            delta = KGSUtils.convertArcgisJSONToJSONObject(params.optJSONObject(paramName));
        }
        else {
            delta = KGSUtils.convertArcgisJSONToJSONObject(params);
        }
        return delta;
    }

    /**
     * Removes the service from rest cache.
     *
     * @param serviceName service name.
     */
    private void clearRestCache(String serviceName) {
        // The folder stays null when the name has no slash, so a root service is cleared with a
        // null folder. "Maps/Roads" gives folder "Maps" and name "Roads".
        String folderName = null;
        String serviceNameOnly;

        if (serviceName.contains("/")) {
            String[] serviceNameParts = serviceName.split("/");
            folderName = serviceNameParts[0];
            serviceNameOnly = serviceNameParts[1];
        } else {
            serviceNameOnly = serviceName;
        }
        // The local cache entry is cleared first and unconditionally; only the REST config clear
        // below can fail.
        CacheFactory.getCache().clear(RUtil.getCacheKey(folderName, serviceNameOnly, "KnowledgeGraphServer"));
        try {
            RestConfigManager.clearRestCache(folderName, serviceNameOnly, "KnowledgeGraphServer");
        } catch (AdminException e) {
            // The AdminException is logged at FINEST and swallowed, so a failed REST cache clear
            // never fails the request.
            RUtil.logger().log(Level.FINEST, "Clear cache from " + folderName + "/" + serviceNameOnly +
                    "/KnowledgeGraphServer admin failed to clear cache.", e);
        }
    }

    /**
     * Restarts the services stopped for an edit. Because it is called from a finally block, its
     * HttpException becomes the request's outcome even when the update itself succeeded.
     */
    private void restartService(List<FQServiceName> serviceNames, String serviceName, String operationName) {
        try {
            serviceMgr.startServices(serviceNames);
        } catch (AdminException e) {
            // A failed restart is logged at FINEST and fails the request. The caches are still
            // cleared in the finally block.
            RUtil.logger().finest("failed to restart " + serviceName + " after " + operationName + ".");
            throw new HttpException("failed to restart " + serviceName + " after " + operationName + ".", e);
        } finally {
            clearRestCache(serviceName);
        }
    }
}
