/*
 * Answers questions that server interceptors ask about a request: who the caller is and which
 * roles they hold, which service, type and operation the request targets, and whether it runs in
 * the REST chain. It also gzips and un-gzips response bodies. Every request-based lookup first
 * unwraps the interceptor request and response down to their innermost objects, then pulls the
 * servlet request and response out of them by method handle. The identity lookups authenticate
 * through WebSecurityManager, and the service lookups parse the request with RRequest. Both then
 * clear the RRequest request attribute and swallow exceptions thrown after the servlet objects are
 * found, returning null or an empty list instead.
 */
package com.esri.discovery.app.interceptor;

import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorChain;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorHelper;
import com.esri.arcgis.enterprise.interceptor.server.ServerServicesInterceptorRequestWrapper;
import com.esri.arcgis.enterprise.interceptor.server.ServerServicesInterceptorResponseWrapper;
import com.esri.rf.RRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class RestServerServicesInterceptorHelper implements IServerServicesInterceptorHelper {
    /**
     * Extraction runs outside the try, so a request or response that cannot be unwrapped throws a
     * RuntimeException here, while an authentication failure only leaves the result null.
     */
    public String getUsername(IInterceptorRequest request, IInterceptorResponse response) {
        HttpServletRequest httpServletRequest = extractServletRequest(request);
        HttpServletResponse httpServletResponse = extractServletResponse(response);
        String userName = null;
        try {
            WebSecurityManager securityManager = new WebSecurityManager(httpServletRequest, httpServletResponse);
            if (securityManager != null) {
                // Authenticates using the scheme named "agstoken", and getUser is read only after
                // it succeeds; any exception from it skips to the empty catch, so null is
                // returned.
                securityManager.authenticate(new String[]{"agstoken"});
                userName = securityManager.getUser();
            }

            // Clears the request attribute keyed by the RRequest class name once the lookup is
            // done; an exception from the removal is swallowed so it cannot discard the name
            // already read.
            try {
                httpServletRequest.removeAttribute("com.esri.rf.RRequest");
            } catch (Exception e2) {
            }
        } catch (Exception e1) {

        }
        return userName;
    }

    /**
     * Works like getUsername but starts from an empty list, so a failed authentication returns an
     * empty list rather than null; the list from getRoles is returned as it comes.
     */
    public List<String> getUserRole(IInterceptorRequest request, IInterceptorResponse response) {
        HttpServletRequest httpServletRequest = extractServletRequest(request);
        HttpServletResponse httpServletResponse = extractServletResponse(response);
        List<String> userRoles = new ArrayList<String>();
        try {
            WebSecurityManager securityManager = new WebSecurityManager(httpServletRequest, httpServletResponse);
            if (securityManager != null) {
                securityManager.authenticate(new String[]{"agstoken"});
                userRoles = securityManager.getRoles();
            }

            try {
                httpServletRequest.removeAttribute("com.esri.rf.RRequest");
            } catch (Exception e2) {
            }
        } catch (Exception e1) {

        }
        return userRoles;
    }

    /**
     * Builds an RRequest over the extracted servlet request and reads its named token for the
     * service type. Unlike the identity lookups, extraction sits inside the try, so any failure,
     * an unwrap failure included, yields null.
     */
    public String getServiceType(IInterceptorRequest request, IInterceptorResponse response) {
        try {
            HttpServletRequest httpServletRequest = extractServletRequest(request);
            HttpServletResponse httpServletResponse = extractServletResponse(response);
            RRequest rr = RRequest.newInstance(httpServletRequest, httpServletResponse, httpServletRequest.getServletContext());
            try {
                httpServletRequest.removeAttribute("com.esri.rf.RRequest");
            } catch (Exception e2) {
            }

            return rr.getNamedToken("serviceType");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same steps as getServiceType, reading the serviceName token instead.
     */
    public String getServiceName(IInterceptorRequest request, IInterceptorResponse response) {
        try {
            HttpServletRequest httpServletRequest = extractServletRequest(request);
            HttpServletResponse httpServletResponse = extractServletResponse(response);
            RRequest rr = RRequest.newInstance(httpServletRequest, httpServletResponse, httpServletRequest.getServletContext());
            try {
                httpServletRequest.removeAttribute("com.esri.rf.RRequest");
            } catch (Exception e2) {
            }

            return rr.getNamedToken("serviceName");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same steps again, reading the operation token.
     */
    public String getOperationName(IInterceptorRequest request, IInterceptorResponse response) {
        try {
            HttpServletRequest httpServletRequest = this.extractServletRequest(request);
            HttpServletResponse httpServletResponse = this.extractServletResponse(response);
            RRequest rr = RRequest.newInstance(httpServletRequest, httpServletResponse, httpServletRequest.getServletContext());
            try {
                httpServletRequest.removeAttribute("com.esri.rf.RRequest");
            } catch (Exception e2) {
            }

            return rr.getNamedToken("operation");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The answer comes only from the chain, which must be this package's
     * ServerServicesInterceptorChain; any other implementation makes the cast throw
     * ClassCastException.
     */
    public boolean isRestRequest(IInterceptorRequest servletRequest, IServerServicesInterceptorChain enterpriseInterceptorChain) {
        ServerServicesInterceptorChain interceptorChain = (ServerServicesInterceptorChain) enterpriseInterceptorChain;
        if (interceptorChain.isRestRequestChain()) {
            return true;
        }
        return false;
    }

    /**
     * Inflates a whole gzip body into memory and decodes it as UTF-8; input without a gzip header
     * fails in the GZIPInputStream constructor with an IOException.
     */
    public String getDecompressedResponseData(byte[] compressedArray) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressedArray);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closed on every path, which releases the inflater's native memory.
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream)) {
            byte[] buffer = new byte[1024];
            int len;
            // Copies up to 1024 bytes per pass; read returns -1 at the end of the stream, which
            // ends the loop.
            while ((len = gzipInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        }
        return outputStream.toString("UTF-8");
    }

    /**
     * Encodes the string as UTF-8 and gzips it, the reverse of getDecompressedResponseData, so a
     * round trip through both gives back the same string.
     */
    public byte[] getCompressedResponseData(String uncompressedData) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteStream);
        gzipOutputStream.write(uncompressedData.getBytes(StandardCharsets.UTF_8));
        // Closing finishes the gzip stream and writes its trailer into byteStream; taking the
        // bytes before this would give a truncated gzip body.
        gzipOutputStream.close();
        return byteStream.toByteArray();
    }

    public boolean isOutputStreamCompressed(IInterceptorRequest request, IInterceptorResponse response) {
        String cEncoding = response.getHeader("Content-Encoding");
        // matches needs the whole header value to be gzip in any letter case: "GZIP" gives true,
        // but "x-gzip", "gzip, br" or a missing header give false.
        if (cEncoding != null && cEncoding.matches("(?i)gzip")) {
            return true;
        }
        return false;
    }

    private HttpServletRequest extractServletRequest(IInterceptorRequest request) {
        // A null request returns null instead of failing.
        if (request == null) {
            return null;
        }
        try {
            // Unwrap nested wrappers down to the underlying InterceptorRequest
            while (!request.getClass().getSimpleName().equals("InterceptorRequest")) {
                // Any object on the way whose simple class name is not InterceptorRequest must be
                // a request wrapper, or the cast throws and leaves below as a RuntimeException;
                // only the simple name is tested, so the package does not matter.
                ServerServicesInterceptorRequestWrapper wrapper = (ServerServicesInterceptorRequestWrapper) request;
                request = wrapper.getAppInterceptorRequest();
            }
            // getHttpServletRequest is looked up on the concrete class reached at the bottom; it
            // must take no arguments, return HttpServletRequest and be accessible from this class.
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType methodType = MethodType.methodType(HttpServletRequest.class);
            MethodHandle methodHandle = lookup.findVirtual(request.getClass(),
                    "getHttpServletRequest",
                    methodType);

            return (HttpServletRequest) methodHandle.invoke(request);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors extractServletRequest for the response side, stopping at a class named
     * InterceptorResponse and calling its getHttpServletResponse.
     */
    private HttpServletResponse extractServletResponse(IInterceptorResponse response) {
        if (response == null) {
            return null;
        }
        try {
            // Unwrap nested wrappers down to the underlying InterceptorResponse
            while (!response.getClass().getSimpleName().equals("InterceptorResponse")) {
                ServerServicesInterceptorResponseWrapper wrapper = (ServerServicesInterceptorResponseWrapper) response;
                response = wrapper.getAppInterceptorResponse();
            }

            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType methodType = MethodType.methodType(HttpServletResponse.class);
            MethodHandle methodHandle = lookup.findVirtual(response.getClass(),
                    "getHttpServletResponse",
                    methodType);

            return (HttpServletResponse) methodHandle.invoke(response);

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
