package com.esri.discovery.app.interceptor;

import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * Response wrapper that passes calls to an interceptor response as well as to the wrapped servlet
 * response. The constructor does not set interceptorResponse. setInterceptorResponse must be
 * called before any override, since each one calls getClass() on it.
 */
public class InterceptorResponseProxy extends HttpServletResponseWrapper {
    private IInterceptorResponse interceptorResponse;
    /**
     * Held apart from the wrapper's own reference, so the calls below always reach the response
     * given at construction, even if setResponse later replaces the wrapped one.
     */
    private HttpServletResponse response;

    public InterceptorResponseProxy(HttpServletResponse resp) {
        super(resp);
        response = resp;
    }

    public IInterceptorResponse getInterceptorResponse() {
        return interceptorResponse;
    }

    public void setInterceptorResponse(IInterceptorResponse interceptorResponse) {
        this.interceptorResponse = interceptorResponse;
    }

    @Override
    public void sendError(int statusCode, String message) throws IOException {
        // Writes go to the interceptor response first and then, in every case, to the servlet
        // response too. Only the getters choose a single source.
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("sendError", int.class, String.class) != null) {
                interceptorResponse.sendError(statusCode, message);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        response.sendError(statusCode, message);
    }

    @Override
    public void sendError(int statusCode) throws IOException {
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("sendError", int.class) != null) {
                interceptorResponse.sendError(statusCode);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        response.sendError(statusCode);
    }

    @Override
    public void setHeader(String name, String value) {
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("setHeader", String.class, String.class) != null) {
                interceptorResponse.setHeader(name, value);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        response.setHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("addHeader", String.class, String.class) != null) {
                interceptorResponse.addHeader(name, value);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        response.addHeader(name, value);
    }

    @Override
    public void setStatus(int sc) {
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("setStatus", int.class) != null) {
                interceptorResponse.setStatus(sc);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        response.setStatus(sc);
    }

    @Override
    public String getHeader(String name) {
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("getHeader", String.class) != null) {
                return interceptorResponse.getHeader(name);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return response.getHeader(name);
    }

    @Override
    public Collection<String> getHeaders(String name) {
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("getHeaders", String.class) != null) {
                return interceptorResponse.getHeaders(name);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return response.getHeaders(name);
    }

    @Override
    public Collection<String> getHeaderNames() {
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("getHeaderNames") != null) {
                // When the interceptor class declares this method, header queries are answered by
                // the interceptor response alone. Headers set only on the servlet response are not
                // seen here.
                return interceptorResponse.getHeaderNames();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return response.getHeaderNames();
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("getOutputStream") != null) {
                // When the interceptor class declares the method, the body written through this
                // proxy goes to the interceptor's stream, not the servlet response's.
                return interceptorResponse.getOutputStream();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return response.getOutputStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        try {
            if (interceptorResponse.getClass().getDeclaredMethod("getWriter") != null) {
                return interceptorResponse.getWriter();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return response.getWriter();
    }

    @Override
    public void flushBuffer() throws IOException {
        try {
            // The interceptor is flushed before the servlet response.
            if (interceptorResponse.getClass().getDeclaredMethod("flushBuffer") != null) {
                interceptorResponse.flushBuffer();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        response.flushBuffer();
    }
}
