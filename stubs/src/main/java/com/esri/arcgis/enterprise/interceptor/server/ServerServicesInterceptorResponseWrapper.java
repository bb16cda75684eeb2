/*
 * Stand-in for the interceptor API's response wrapper: an interceptor subclasses it (for example
 * to capture the body the service writes) and passes the wrapper on; every call not overridden
 * goes to the wrapped response.
 */
package com.esri.arcgis.enterprise.interceptor.server;

import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

public class ServerServicesInterceptorResponseWrapper implements IInterceptorResponse {

  private final IInterceptorResponse response;

  public ServerServicesInterceptorResponseWrapper(IInterceptorResponse response) {
    this.response = response;
  }

  public IInterceptorResponse getAppInterceptorResponse() {
    return response;
  }

  public void sendError(int statusCode, String message) throws IOException {
    response.sendError(statusCode, message);
  }

  public void sendError(int statusCode) throws IOException {
    response.sendError(statusCode);
  }

  public void setHeader(String name, String value) {
    response.setHeader(name, value);
  }

  public void addHeader(String name, String value) {
    response.addHeader(name, value);
  }

  public void setStatus(int statusCode) {
    response.setStatus(statusCode);
  }

  public String getHeader(String name) {
    return response.getHeader(name);
  }

  public Collection<String> getHeaders(String name) {
    return response.getHeaders(name);
  }

  public Collection<String> getHeaderNames() {
    return response.getHeaderNames();
  }

  public ServletOutputStream getOutputStream() throws IOException {
    return response.getOutputStream();
  }

  public PrintWriter getWriter() throws IOException {
    return response.getWriter();
  }

  public void flushBuffer() throws IOException {
    response.flushBuffer();
  }
}
