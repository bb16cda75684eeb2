package com.esri.discovery.app.admin.interceptor;

import com.esri.discovery.app.interceptor.ServerInterceptorLoader;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.logging.Level;

/** Handles server interceptor requests. */
public class RestServerServicesInterceptorHandler implements RHandler {

    /**
     * Responds to client requests to load server interceptors.
     *
     * @param rreq - request
     * @throws java.io.IOException if an I/O exception occurs
     * @throws jakarta.servlet.ServletException if a servlet-related exception occurs that interferes with the servlet normal operation
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Handle load ArcGIS Server enterprise interceptor operation
        if (rreq.isOperation("loadEnterpriseInterceptor")) {
            try {
                // The file name is passed to the loader exactly as received in the request.
                String interceptorFilename = rreq.param("interceptorFileName");
                RUtil.logger().finest("RestServerServicesInterceptorHandler.loadEnterpriseInterceptor - " + interceptorFilename);

                ServerInterceptorLoader.getInstance().loadEnterpriseInterceptor(interceptorFilename);
                rreq.jsonObjectResponse(RUtil.successJson(true));
            }
            catch(Exception e) {
                // Any failure is reported only as success false; its reason goes to the log.
                RUtil.logger().log(Level.FINEST, e.getMessage(), e);
                rreq.jsonObjectResponse(RUtil.successJson(false));
            }
        }
        // Handle load registered ArcGIS Server enterprise interceptors operation
        else if (rreq.isOperation("loadRegisteredEnterpriseInterceptors")) {
            try {
                RUtil.logger().finest("RestServerServicesInterceptorHandler.loadRegisteredEnterpriseInterceptors");

                // This loads every registered interceptor in one call. Any other operation name
                // falls through both branches, and no response is written.
                ServerInterceptorLoader.getInstance().loadRegisteredEnterpriseInterceptors();
                rreq.jsonObjectResponse(RUtil.successJson(true));
            }
            catch(Exception e) {
                RUtil.logger().log(Level.FINEST, e.getMessage(), e);
                rreq.jsonObjectResponse(RUtil.successJson(false));
            }
        }
    }
}
