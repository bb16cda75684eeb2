package com.esri.discovery.app.interceptor;

import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

/**
 * Request wrapper that lets an interceptor request supply selected values, falling back to the
 * wrapped servlet request. Every override calls getClass() on interceptorRequest, so it must be
 * non-null before any of them runs.
 */
public class InterceptorRequestProxy extends HttpServletRequestWrapper {
    private IInterceptorRequest interceptorRequest;

    public InterceptorRequestProxy(HttpServletRequest req, IInterceptorRequest interceptorRequestObj) {
        super(req);
        interceptorRequest = interceptorRequestObj;
    }

    public IInterceptorRequest getInterceptorRequest() {
        return interceptorRequest;
    }

    /**
     * Replaces the source for every override below. The wrapped servlet request stays the one
     * given at construction.
     */
    public void setInterceptorRequest(IInterceptorRequest interceptorRequest) {
        this.interceptorRequest = interceptorRequest;
    }

    @Override
    public String getHeader(String name) {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getHeader", String.class) != null) {
                return interceptorRequest.getHeader(name);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getHeaders", String.class) != null) {
                return interceptorRequest.getHeaders(name);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getHeaders(name);
    }

    @Override
    public String getMethod() {
        // getDeclaredMethod looks only at methods declared by the runtime class itself, not
        // inherited ones. It throws instead of returning null, so the fallback below is reached
        // only through the catch.
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getMethod") != null) {
                return interceptorRequest.getMethod();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getMethod();
    }

    @Override
    public Collection<Part> getParts() throws IOException, ServletException {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getParts") != null) {
                return interceptorRequest.getParts();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getParts();
    }

    @Override
    public Part getPart(String name) throws IOException, ServletException {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getPart", String.class) != null) {
                return interceptorRequest.getPart(name);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getPart(name);
    }

    @Override
    public String getRequestURI() {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getRequestURI") != null) {
                return interceptorRequest.getRequestURI();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getRequestURI();
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getInputStream") != null) {
                // When the interceptor supplies the body, this method does not touch the wrapped
                // request's stream. A reader of this proxy then sees only the interceptor's body.
                return interceptorRequest.getInputStream();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getInputStream();
    }

    @Override
    public BufferedReader getReader() throws IOException {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getReader") != null) {
                return interceptorRequest.getReader();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getReader();
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Parameters come wholly from one source, either the interceptor's map or the wrapped
        // request's, and are never merged.
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getParameterMap") != null) {
                return interceptorRequest.getParameterMap();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getParameterMap();
    }

    @Override
    public String getParameter(String name) {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getParameter", String.class) != null) {
                return interceptorRequest.getParameter(name);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getParameter(name);
    }

    @Override
    public String[] getParameterValues(String name) {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getParameterValues", String.class) != null) {
                return interceptorRequest.getParameterValues(name);
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getParameterValues(name);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        try {
            if (interceptorRequest.getClass().getDeclaredMethod("getParameterNames") != null) {
                // Names come from the interceptor alone when it answers, so they may not match the
                // wrapped request's parameters.
                return interceptorRequest.getParameterNames();
            }
        } catch (NoSuchMethodException e) {
            // The method doesn't exist, so ignore the exception and continue...
        }
        return super.getParameterNames();
    }
}
