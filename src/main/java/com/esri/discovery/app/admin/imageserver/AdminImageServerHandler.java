/*
 * Handles admin operations on one image service: it reads the folder, service name and type from
 * the request, records request stats under a classic fully qualified name, and sends the operation
 * token to one of five private methods. Each method sets up a POST-only HTML/JSON
 * OperationTemplate whose doOperation acts through the shared ServiceManager and returns a success
 * JSON body, while requestAttributes hands an ImageServiceClient and that response to the common
 * JSON view. In read-only mode, delete and updateDefinition are rejected with 403 before anything
 * is dispatched.
 */
package com.esri.discovery.app.admin.imageserver;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.discovery.app.admin.AdminUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Handler for image service admin operations. */
public class AdminImageServerHandler implements RHandler {

    /**
     * Set once in the constructor and then shared by every request this handler serves; each
     * operation's doOperation calls through it.
     */
    private ServiceManager serviceMgr;

    /** Constructor. */
    public AdminImageServerHandler() {
        // A checked AdminException is rethrown as a RuntimeException, so the handler cannot be
        // built at all unless the site manager is reachable.
        try {
            serviceMgr = SiteManager.getInstance().getServiceManager();
        } catch (AdminException e) {
            throw new RuntimeException("Unable to access site manager", e);
        }
    }

    /**
     * Dispatches an admin operation on an image service.
     *
     * @param rreq - request
     * @throws ServletException if a servlet-related exception occurs that interferes with the servlet normal operation
     * @throws IOException if an I/O exception occurs
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Retrieve folder and service names.
        String folderName  = rreq.getNamedToken("folderName");
        // serviceName is passed unchanged to every operation; only the stats name below uses the
        // split form of it.
        String serviceName = rreq.getNamedToken("serviceName");
        // Only updateDefinition uses the type, to look up the existing service; everything else
        // assumes ImageServer.
        String serviceType = rreq.getNamedToken("serviceType");
        String[] split = serviceName.split("/");
        // If the name contains a slash, only its second segment is used, so "imagery/Elevation"
        // gives "Elevation" and "a/b/c" gives "b". The type is always "ImageServer", whatever
        // serviceType holds.
        String fqsn = ServiceNameBuilder.buildClassicFQServiceName(folderName, split.length > 1 ? split[1] : split[0], "ImageServer");

        // Log a request received event.
        Logger logger = LoggerFactory.getLogger(fqsn, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        // REQUEST_RECEIVED is recorded before the start time is taken, so its logging cost is not
        // counted in the response time.
        logger.stat(StatLogCode.REQUEST_RECEIVED, fqsn);
        long startTime = System.currentTimeMillis();

        // Stats are recorded in a fixed order: SUCCESS or FAILED first, then RESPONSE_TIME in the
        // finally block, which runs whether or not the operation threw.
        try {
            // Handle admin operations.
            String operation = rreq.getNamedToken(RRequest.OPERATION_TOKEN);
            // If there is no operation token, nothing is dispatched, but a SUCCESS stat is still
            // recorded.
            if (operation != null) {

                // Validate Server editing mode
                if (!ClientAppUtil.isEditingAllowedForServer() &&
                        rreq.isOperationInList(new String[] { "delete", "updateDefinition" })) {
                    // Start, stop and refresh are still allowed in read-only mode. This exception
                    // is thrown inside the try, so it is also counted as FAILED.
                    throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Server is in Read-only mode with service editing disabled");
                }

                // Each case breaks out of the switch, so the SUCCESS stat below is recorded after
                // the operation. An unknown operation name also ends there.
                switch (operation) {
                case "start": {
                    start(rreq, folderName, serviceName, serviceType);
                    break;
                }
                case "stop": {
                    stop(rreq, folderName, serviceName, serviceType);
                    break;
                }
                case "refresh": {
                    refresh(rreq, folderName, serviceName, serviceType);
                    break;
                }
                case "delete": {
                    delete(rreq, folderName, serviceName, serviceType);
                    break;
                }
                case "updateDefinition": {
                    updateDefinition(rreq, folderName, serviceName, serviceType);
                    break;
                }
                }
            }

            // Log a success event.
            logger.stat(StatLogCode.SUCCESS, fqsn);

        } catch(Exception e) {

            // Log a failure event.
            logger.stat(StatLogCode.FAILED, fqsn);
            // Java's precise rethrow lets this catch-all clause rethrow without wrapping, so
            // callers still see the original IOException, ServletException or unchecked exception.
            throw e;

        } finally {

            // Log response time.
            long stopTime = System.currentTimeMillis();
            // The elapsed time is logged in seconds, not milliseconds; for example, 2500 ms is
            // logged as 2.5.
            logger.stat(StatLogCode.RESPONSE_TIME, fqsn, (stopTime - startTime) / 1000.0);
        }
    }

    /**
     * Starts the single named service; the template's config decides which formats are accepted,
     * that only POST is allowed, and which error messages are shown.
     */
    private void start(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        // Every operation renders the shared JSON page, titled with the operation name and the
        // service name.
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Start Service: " + serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // This template requires POST, so a GET on an operation that changes state is refused
        // before doOperation runs.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform Start Service operation");
        cfg.executionErrorMessage("Error performing Start Service operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    List<FQServiceName> serviceNames = new ArrayList<>();
                    // An empty folder is mapped to "/", the root folder, so folderName "" with
                    // serviceName "Elevation" gives FQServiceName("/", "Elevation",
                    // "ImageServer").
                    serviceNames.add(new FQServiceName(RUtil.isEmptyString(folderName)?"/":folderName, serviceName, "ImageServer"));

                    serviceMgr.startServices(serviceNames);
                    // The body is always success true encoded as UTF-8 bytes; any failure takes
                    // the exception path instead.
                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    // Any exception is replaced by an HttpException that carries only its message,
                    // so the caller does not see the original exception type.
                    throw new HttpException(e.getMessage());
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // These attributes are the values the JSON view reads: the client for this service
                // name and the response converted to JSON.
                return RUtil.toMap(
                        "imageServiceClient", isClient,
                        "response", response.toResponseJson()
                );
            }
        }.execute();
    }

    /**
     * Stops the single named service; it is built the same way as start, except that it calls
     * stopServices.
     */
    private void stop(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Stop Service: " + serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform stop Service operation");
        cfg.executionErrorMessage("Error performing stop Service operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    List<FQServiceName> serviceNames = new ArrayList<>();
                    serviceNames.add(new FQServiceName(RUtil.isEmptyString(folderName)?"/":folderName, serviceName, "ImageServer"));

                    serviceMgr.stopServices(serviceNames);
                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    throw new HttpException(e.getMessage());
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "imageServiceClient", isClient,
                        "response", response.toResponseJson()
                );
            }
        }.execute();
    }

    /**
     * Restarts the service by stopping it, waiting, and then starting it again, all within one
     * request.
     */
    private void refresh(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Refresh Service: " + serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform Start Service operation");
        cfg.executionErrorMessage("Error performing Start Service operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    List<FQServiceName> serviceNames = new ArrayList<>();
                    serviceNames.add(new FQServiceName(RUtil.isEmptyString(folderName)?"/":folderName, serviceName, "ImageServer"));

                    serviceMgr.stopServices(serviceNames);

                    // The request thread is blocked for 3000 ms. If stopServices throws, neither
                    // the wait nor the restart happens. If the sleep is interrupted, start is
                    // skipped and the InterruptedException comes back as an HttpException.
                    Thread.sleep(3000);

                    serviceMgr.startServices(serviceNames);

                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    throw new HttpException(e.getMessage());
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "imageServiceClient", isClient,
                        "response", response.toResponseJson()
                );
            }
        }.execute();
    }

    /**
     * Deletes the single named service from the root folder, or from the given folder if one is
     * named. It is one of the two operations that are refused in read-only mode.
     */
    private void delete(final RRequest rreq, final String folderName, final String serviceName, String serviceType) throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Delete Service: " + serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete Service operation");
        cfg.executionErrorMessage("Error performing delete Service operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    List<FQServiceName> serviceNames = new ArrayList<>();
                    serviceNames.add(new FQServiceName(RUtil.isEmptyString(folderName)?"/":folderName, serviceName, "ImageServer"));

                    // Like the other calls, this goes through the list-based ServiceManager API,
                    // with a list that holds just one name.
                    serviceMgr.deleteServices(serviceNames);

                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    throw new HttpException(e.getMessage());
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "imageServiceClient", isClient,
                        "response", response.toResponseJson()
                );
            }
        }.execute();
    }

    /**
     * Changes an existing service by merging the JSON from the request's updateDefinition
     * parameter into the service's current JSON and saving the result.
     */
    private void updateDefinition(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Update Definition: " + serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform updateDefinition operation");
        cfg.executionErrorMessage("Error performing updateDefinition operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    // Get existing service details
                    Service s = serviceMgr.getService(folderName, serviceName, serviceType);
                    // The current definition is the base of the merge, so any field left out of
                    // the update keeps its present value.
                    JSONObject serviceJsonObj = s.toJSON(false);

                    // Get to be updated service
                    JSONObject updateJson = new JSONObject(params.optString("updateDefinition"));

                    // Merge updates to existing service
                    JSONObject updatedServiceJsonObj = JSONUtil.mergeJsonOrdered(serviceJsonObj, updateJson);
                    // After the top-level merge, the properties objects from both sides are merged
                    // on their own, and that result overwrites "properties" in the merged
                    // definition.
                    if (serviceJsonObj != null && updateJson != null && updatedServiceJsonObj != null) {
                        JSONObject servicePropJsonObj = serviceJsonObj.optJSONObject("properties");
                        JSONObject updatePropJsonObj = updateJson.optJSONObject("properties");
                        JSONObject mergedPropJsonObj = JSONUtil.mergeJsonOrdered(servicePropJsonObj, updatePropJsonObj);
                        updatedServiceJsonObj.put("properties", mergedPropJsonObj);
                    }

                    // Create Service object from updated json
                    Service service = new Service(updatedServiceJsonObj, false, true);
                    // The name and type are set again after the merge, so an update cannot rename
                    // the service or change its type.
                    service.setName(serviceName);
                    service.setType("ImageServer");

                    // Update REST service info in the admin catalog
                    serviceMgr.editService(RUtil.isEmptyString(folderName)?"/":folderName, service);

                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    throw new HttpException(e.getMessage());
                }
            }

            // These are the same view attributes as in the other four operations, so all of them
            // render the same way.
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                    "imageServiceClient", isClient,
                    "response", response.toResponseJson()
                );
            }
        }.execute();
    }

}
