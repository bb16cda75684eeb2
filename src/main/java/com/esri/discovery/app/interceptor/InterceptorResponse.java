/*
 * Adapts a servlet response to the interceptor response interface. Every call writes straight to
 * the wrapped HttpServletResponse, so headers, status and errors that an interceptor sets reach
 * the client directly. At the end of the chain, a response that is still this class is replaced by
 * its servlet response, so nothing is written twice.
 */
package com.esri.discovery.app.interceptor;

import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * The response handed to interceptors: the servlet response behind the interceptor API. The
 * helper finds it by this simple name and reaches the servlet response through
 * getHttpServletResponse().
 */
public class InterceptorResponse implements IInterceptorResponse {

  private final HttpServletResponse response;

  public InterceptorResponse(HttpServletResponse response) {
    this.response = response;
  }

  public HttpServletResponse getHttpServletResponse() {
    return response;
  }

  /**
   * Under the Servlet API, sendError commits the response. Any header or status set after it no
   * longer reaches the client.
   */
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

  /**
   * Flushing commits the status and the headers as they stand at this point.
   */
  public void flushBuffer() throws IOException {
    response.flushBuffer();
  }
}
