/*
 * Stand-in for the interceptor API's request wrapper: an interceptor subclasses it to change what
 * later interceptors and the service read, and passes the wrapper on; every call not overridden
 * goes to the wrapped request.
 */
package com.esri.arcgis.enterprise.interceptor.server;

import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

public class ServerServicesInterceptorRequestWrapper implements IInterceptorRequest {

  private final IInterceptorRequest request;

  public ServerServicesInterceptorRequestWrapper(IInterceptorRequest request) {
    this.request = request;
  }

  public IInterceptorRequest getAppInterceptorRequest() {
    return request;
  }

  public String getHeader(String name) {
    return request.getHeader(name);
  }

  public Enumeration<String> getHeaders(String name) {
    return request.getHeaders(name);
  }

  public String getMethod() {
    return request.getMethod();
  }

  public String getRequestURI() {
    return request.getRequestURI();
  }

  public Collection<Part> getParts() throws IOException, ServletException {
    return request.getParts();
  }

  public Part getPart(String name) throws IOException, ServletException {
    return request.getPart(name);
  }

  public ServletInputStream getInputStream() throws IOException {
    return request.getInputStream();
  }

  public BufferedReader getReader() throws IOException {
    return request.getReader();
  }

  public Map<String, String[]> getParameterMap() {
    return request.getParameterMap();
  }

  public String getParameter(String name) {
    return request.getParameter(name);
  }

  public String[] getParameterValues(String name) {
    return request.getParameterValues(name);
  }

  public Enumeration<String> getParameterNames() {
    return request.getParameterNames();
  }
}
