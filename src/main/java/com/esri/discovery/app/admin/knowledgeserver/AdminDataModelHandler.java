package com.esri.discovery.app.admin.knowledgeserver;

import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.services.kgs.KGSUtils;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Utils;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.discovery.app.admin.AdminUtil;
import com.esri.discovery.kgs.KGSConnectionInfo;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.rest.resources.PortalUserInfo;
import com.esri.kgs.core.rest.resources.RestKnowledgeAdminServicesResource;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * About this class:
 * 
 * This handler shows the data model, edit data model and named type admin pages
 * and updates the admin properties of the data model or a named type
 * 
 *
 */
public final class AdminDataModelHandler implements RHandler
{
    /**
     * Handles the service request
     *
     * @param rreq the request
     * @throws IOException if an I/O error occurs
     * @throws jakarta.servlet.ServletException if a servlet exception occurs
     */
    public void service(final RRequest rreq) throws IOException, ServletException {
        // Runs before any token is read or any branch is taken, so the update and every page view
        // go through it.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        final String serviceName = rreq.getNamedToken("serviceName");
        final String currentResource = rreq.getNamedToken("currentResource");
        final String namedType = rreq.getNamedToken("NamedType");

        // An update operation takes precedence. NamedType and currentResource are then not used
        // for dispatch.
        if (rreq.isOperation("update")) {
            updateAdminProperties(rreq, serviceName);
        } else {
            // This check and the currentResource switch below run independently. An unknown
            // currentResource value adds no page.
            if (null != namedType) {
                namedType(rreq, serviceName);
            }
            if (null != currentResource) {
                switch (currentResource) {
                    case "dataModel":
                        adminDataModel(rreq, serviceName);
                        break;
                    case "edit":
                        editDataModel(rreq, serviceName);
                        break;
                    case "namedTypes":
                        namedType(rreq, serviceName);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateAdminProperties(final RRequest rreq, final String serviceName) {
        try {
            // serviceName is "folder/service", or a bare name for a service in the root folder
            // (folder null). For "f/s", element 0 ("f") builds the admin resource and element 1
            // ("s") is passed on as the service name.
            String[] folderAndServiceName = RUtil.splitServiceName(serviceName);
            final String namedType = rreq.getNamedToken("NamedType");
            // A null or empty NamedType token means the whole data model is updated. Otherwise
            // only that named type is updated, and its name is also used as the page label.
            final boolean isDataModelUpdate = Utils.isNullOrEmpty(namedType);
            final String htmlLabel = isDataModelUpdate ? "Data Model" : namedType;
            final RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/knowledgeserver/admin/postJson.jsp"),"Update Admin Properties : " + htmlLabel);

            // Called before the portal user info is built from the same request.
            ClientAppUtil.setPortalUserPrivileges(rreq);
            PortalUserInfo userInfo = KGSConnectionInfo.createPortalUserInfo(ClientAppUtil.createAGSInput(rreq));
            RestKnowledgeAdminServicesResource asr = new RestKnowledgeAdminServicesResource(userInfo, folderAndServiceName[0]);
            final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
            cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
            // Admin property updates are accepted only by POST, and answered in HTML or JSON.
            cfg.postOnly(true);

            if (isDataModelUpdate) {
                updateDataModelAdminProperties(asr, cfg, folderAndServiceName[1]);
            } else {
                updateNamedTypeAdminProperties(asr, cfg, namedType, folderAndServiceName[1]);
            } 
        } catch (KnowledgeServiceException | ServletException | IOException | AdminClientException e) {
            // Checked failures from setup and execution are rethrown as HttpException, carrying
            // only the localized message.
            throw new HttpException(e.getLocalizedMessage());
        }
    }

    /**
     * Shows the Admin Data Model page
     * @param rreq the request
     * @param serviceName the name of the resource (KS Service)
     * @throws IOException if an I/O error occurs
     * @throws jakarta.servlet.ServletException if a servlet exception occurs
     */
    private void adminDataModel(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        final RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/kgs/dataModel.jsp"), "Data Model (" + serviceName + ")");
        executeNoOpResourceTemplate(rreq, view);
    }

    /**
     * Shows the edit Data Model information page
     * @param rreq the request
     * @param serviceName the name of the resource (KS Service)
     * @throws IOException if an I/O error occurs
     * @throws jakarta.servlet.ServletException if a servlet exception occurs
     */
    private void editDataModel(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        final RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/kgs/editDataModel.jsp"), "Edit Data Model : (" + serviceName + ")");
        executeNoOpResourceTemplate(rreq, view);
    }

    /**
     * Shows the named type page
     * @param rreq the request
     * @param serviceName the name of the resource (KS Service)
     * @throws IOException if an I/O error occurs
     * @throws jakarta.servlet.ServletException if a servlet exception occurs
     */
    private void namedType(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        final RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/kgs/namedType.jsp"), "Named Types : (" + serviceName + ")");
        executeNoOpResourceTemplate(rreq, view);
    }

    /**
     * Shared by the data model, edit and named type pages. The template runs with no resource data
     * and no request attributes.
     */
    private void executeNoOpResourceTemplate(RRequest rreq, RView view) throws ServletException, IOException {
        final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        final StaticResourceTemplate t = new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }

        };
        t.execute();
    }

    private void updateDataModelAdminProperties(final RestKnowledgeAdminServicesResource asr, final OperationTemplate.Config cfg, final String serviceName)
            throws ServletException, IOException {
        cfg.paramsErrorMessage("Unable to perform admin update operation on data model");
        cfg.executionErrorMessage("Error performing admin update operation on data model");

        final OperationTemplate ot = new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    // optJSONObject yields null when the "update" parameter is absent. That
                    // parameter carries the changed admin properties.
                    JSONObject updateJO = params.optJSONObject("update");
                    // The admin resource takes org.json objects, so the platform JSON is converted
                    // first.
                    org.json.JSONObject updatedProps = KGSUtils.convertArcgisJSONToJSONObject(updateJO);
                    org.json.JSONObject response = asr.updateDataModelAdminProperties("PORTAL_TID", serviceName, updatedProps);
                    // The org.json result is re-encoded as UTF-8 bytes to fit into an AGSResponse.
                    return AGSResponse.newInstance(response.toString().getBytes(StandardCharsets.UTF_8), null);
                } catch (Exception e) {
                    RUtil.logger().finest("failed to update data model admin properties.");
                    throw new HttpException(e.getLocalizedMessage());
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The view receives the operation name "update" and the response JSON under
                // "json".
                return RUtil.toMap("operation", "update", "json", response.toResponseJson());
            }
        };
        ot.execute();
    }

    private void updateNamedTypeAdminProperties(final RestKnowledgeAdminServicesResource asr, final OperationTemplate.Config cfg, final String namedType,
            final String serviceName) throws ServletException, IOException {
        // Both error messages embed the named type, so the page shows which Entity/Relationship
        // type failed.
        cfg.paramsErrorMessage("Unable to perform admin update operation on " + namedType + " Entity/Relationship type");
        cfg.executionErrorMessage("Error performing admin update operation on " + namedType + " Entity/Relationship type");

        final OperationTemplate ot = new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    // Same parameter handling as the data model update: the "update" object is
                    // converted to org.json before the call.
                    JSONObject updateJO = params.optJSONObject("update");
                    org.json.JSONObject updatedProps = KGSUtils.convertArcgisJSONToJSONObject(updateJO);
                    org.json.JSONObject response = asr.updateNamedTypeAdminProperties("PORTAL_TID", serviceName, namedType, updatedProps);
                    return AGSResponse.newInstance(response.toString().getBytes(StandardCharsets.UTF_8), null);
                } catch (Exception e) {
                    RUtil.logger().finest("failed to update " + namedType + " Entity/Relationship type properties.");
                    throw new HttpException(e.getLocalizedMessage());
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Same attribute names as the data model update, so one postJson view serves both.
                return RUtil.toMap("operation", "update", "json", response.toResponseJson());
            }
        };
        ot.execute();
    }
}
