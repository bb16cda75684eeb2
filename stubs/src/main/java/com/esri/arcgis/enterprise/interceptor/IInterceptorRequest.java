/*
 * Stand-in for the interceptor API's request: the parts of an HTTP request an interceptor reads.
 */
package com.esri.arcgis.enterprise.interceptor;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

public interface IInterceptorRequest {

  String getHeader(String name);

  Enumeration<String> getHeaders(String name);

  String getMethod();

  String getRequestURI();

  Collection<Part> getParts() throws IOException, ServletException;

  Part getPart(String name) throws IOException, ServletException;

  ServletInputStream getInputStream() throws IOException;

  BufferedReader getReader() throws IOException;

  Map<String, String[]> getParameterMap();

  String getParameter(String name);

  String[] getParameterValues(String name);

  Enumeration<String> getParameterNames();
}
