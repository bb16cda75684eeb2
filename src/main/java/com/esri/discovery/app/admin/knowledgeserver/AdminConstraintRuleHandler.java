package com.esri.discovery.app.admin.knowledgeserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.knowledgeserver.KnowledgeServiceClient;
import com.esri.discovery.app.admin.AdminUtil;
import com.esri.kgs.util.Utils;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

/**
 * About this class:
 * 
 * This handler class retrieves the constraint rules of a knowledge service
 * It also supports the add, update and delete constraint rule operations
 * 
 *
 */
public final class AdminConstraintRuleHandler implements RHandler
{
    /**
     * Base folder of the constraint rule JSP views. For example, BASE_DIRECTORY +
     * "/addConstraintRules.jsp" gives "/admin/kgs/addConstraintRules.jsp". The read page spells
     * the same folder out in full, so moving the views means changing both places.
     */
    private static final String BASE_DIRECTORY = "/admin/kgs";
    /**
     * Resource path passed to the knowledge service client for every write, together with the
     * operation name "add", "update" or "delete".
     */
    private static final String CONSTRAINT_RULES_RESOURCE_PATH = "/constraintRules/";

    /**
     * Handles the service request to get constraint rules and update, add or delete constraint rules
     *
     * @param rreq the request
     * @throws IOException if an I/O error occurs
     * @throws jakarta.servlet.ServletException if a servlet exception occurs
     */
    public void service(final RRequest rreq) throws IOException, ServletException {
        final String serviceName = rreq.getNamedToken("serviceName");

        // Runs before any dispatch, so the read page and all three write operations go through it
        // first.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        if (rreq.isOperation("add")) {
            addConstraintRules(rreq, serviceName);
        } else if (rreq.isOperation("update")) {
            updateConstraintRules(rreq, serviceName);
        } else if (rreq.isOperation("delete")) {
            deleteConstraintRules(rreq, serviceName);
        } else {
            // The read page is shown only when the operation token is null or empty. Any other
            // operation name is rejected as an invalid URL instead of falling back to the read
            // page.
            if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
                constraintRules(rreq, serviceName);
            } else {
                rreq.throwInvalidUrlHE(true);
            }
        }
    }

    /**
     * Add a set of Constraint rules
     * @param rreq the request
     * @param serviceName the name of the service
     * @throws IOException if an I/O error occurs
     * @throws jakarta.servlet.ServletException if a servlet exception occurs
     */
    private static void addConstraintRules(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Add Constraint Rules");
        final RView view = AdminUtil.newAdminView(RView.appFilePath(BASE_DIRECTORY+"/addConstraintRules.jsp"), "Add Constraint Rules : (" + serviceName + ")");
        // A new client is made for each request. The anonymous template below captures it, so it
        // must stay final.
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Write operations answer only in PBF or HTML. JSON is offered only by the read page.
        cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
        // Adding, updating or deleting rules is refused for any method but POST.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add constraint rules operation");
        cfg.executionErrorMessage("Error performing add constraint rules operation");

        final OperationTemplate ot = new OperationTemplate(cfg) { 

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksClient.handleRequest(CONSTRAINT_RULES_RESOURCE_PATH,
                        "add", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // These attribute names are what the view receives, so renaming one means changing
                // the JSP as well.
                return RUtil.toMap("knowledgeServiceClient", ksClient,
                                   "constraintRulesResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Cache headers are set before the superclass writes the response, because headers
                // added after a servlet response is committed are lost.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }

        };
        ot.execute();
    }

    /**
     * Update a set of Constraint rules
     * @param rreq the request
     * @param serviceName the name of the service
     * @throws IOException if an I/O error occurs
     * @throws jakarta.servlet.ServletException if a servlet exception occurs
     */
    private static void updateConstraintRules(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Update Constraint Rules");
        final RView view = AdminUtil.newAdminView(RView.appFilePath(BASE_DIRECTORY +"/updateConstraintRules.jsp"), "Update Constraint Rules : (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform update constraint rules operation");
        cfg.executionErrorMessage("Error performing update constraint rules operation");

        final OperationTemplate ot = new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksClient.handleRequest(CONSTRAINT_RULES_RESOURCE_PATH,
                        "update", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient,
                                   "constraintRulesResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Keeps the same order as in addConstraintRules: headers first, then the response.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }

        };
        ot.execute();
    }

    /**
     * Delete a set of Constraint rules
     * @param rreq the request
     * @param serviceName the name of the service
     * @throws IOException if an I/O error occurs
     * @throws jakarta.servlet.ServletException  if a servlet exception occurs
     */
    private static void deleteConstraintRules(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Delete Constraint Rules");
        final RView view = AdminUtil.newAdminView(RView.appFilePath(BASE_DIRECTORY+"/deleteConstraintRules.jsp"), "Delete Constraint Rules : (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete constraint rules operation");
        cfg.executionErrorMessage("Error performing delete constraint rules operation");

        final OperationTemplate ot = new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksClient.handleRequest(CONSTRAINT_RULES_RESOURCE_PATH,
                        "delete", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient,
                                   "constraintRulesResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Keeps the same order as in addConstraintRules: headers first, then the response.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }

        };
        ot.execute();
    }

    /**
     * Get a set of Constraint rules
     * @param rreq the request
     * @param serviceName the name of the service
     * @throws IOException if an I/O error occurs
     * @throws jakarta.servlet.ServletException if a servlet exception occurs
     */
    private static void constraintRules(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Constraint Rules");
        final RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/kgs/constraintRules.jsp"), "Constraint Rules : (" + serviceName + ")");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        // The read page offers HTML and JSON, unlike the write operations.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

        final StaticResourceTemplate t = new StaticResourceTemplate(cfg) {

            @Override
            protected JSONObject doResource() {
                // Returns null because this handler fetches no rule data for the page itself.
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // No request attributes are added for the read page.
                return null;
            }

        };
        t.execute();
    }

}
