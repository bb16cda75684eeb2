/*
 * Stand-in for the interceptor API's response: the parts of an HTTP response an interceptor sets,
 * reads or writes.
 */
package com.esri.arcgis.enterprise.interceptor;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

public interface IInterceptorResponse {

  void sendError(int statusCode, String message) throws IOException;

  void sendError(int statusCode) throws IOException;

  void setHeader(String name, String value);

  void addHeader(String name, String value);

  void setStatus(int statusCode);

  String getHeader(String name);

  Collection<String> getHeaders(String name);

  Collection<String> getHeaderNames();

  ServletOutputStream getOutputStream() throws IOException;

  PrintWriter getWriter() throws IOException;

  void flushBuffer() throws IOException;
}
