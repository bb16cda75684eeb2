/*
 * Stand-in for the REST framework's registry: the static settings and registrations (parser class,
 * pre-handlers, multipart handler, allowed origins, flags) that the servlet reads on each request.
 */
package com.esri.rf;

import com.esri.rf.multipart.DefaultMultipartRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RFactory {

  private static volatile Class<? extends RRequestParser> parserClass;
  private static final List<RPreHandler> preHandlers = new CopyOnWriteArrayList<>();
  private static volatile Class<? extends DefaultMultipartRequestHandler> multipartHandlerClass;
  private static volatile List<String> allowedOrigins = new ArrayList<>();
  private static volatile boolean directoriesSecurityEnabled;
  private static volatile boolean servicesDirectoryDisabled;
  private static volatile boolean callbackFunctionsEnabled;
  private static volatile boolean xssOptionsDisabled;
  private static volatile boolean connectorReInitialized;

  private RFactory() {
  }

  public static void registerParserClass(Class<? extends RRequestParser> parser) {
    parserClass = parser;
  }

  public static Class<? extends RRequestParser> getParserClass() {
    return parserClass;
  }

  /** Adds a pre-handler; one of the same class registered before is replaced in its place. */
  public static synchronized void registerPreHandler(RPreHandler preHandler) {
    for (int i = 0; i < preHandlers.size(); i++) {
      if (preHandlers.get(i).getClass() == preHandler.getClass()) {
        preHandlers.set(i, preHandler);
        return;
      }
    }
    preHandlers.add(preHandler);
  }

  public static List<RPreHandler> getPreHandlers() {
    return preHandlers;
  }

  public static void registerMultipartRequestHandlerClass(
      Class<? extends DefaultMultipartRequestHandler> handlerClass) {
    multipartHandlerClass = handlerClass;
  }

  public static Class<? extends DefaultMultipartRequestHandler> getMultipartRequestHandlerClass() {
    return multipartHandlerClass;
  }

  public static void registerAllowedOrigins(String[] origins) {
    allowedOrigins = new ArrayList<>(Arrays.asList(origins));
  }

  /** True for "*" registered, or for an origin whose full value or host name is registered. */
  public static boolean isOriginAllowed(String origin) {
    if (origin == null) {
      return false;
    }
    String host = origin.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceFirst("[:/].*$", "");
    for (String allowed : allowedOrigins) {
      if (allowed.equals("*") || allowed.equalsIgnoreCase(origin) || allowed.equalsIgnoreCase(host)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isAnyOriginAllowed() {
    return allowedOrigins.contains("*");
  }

  public static void enableDirectoriesSecurity(boolean enabled) {
    directoriesSecurityEnabled = enabled;
  }

  public static boolean isDirectoriesSecurityEnabled() {
    return directoriesSecurityEnabled;
  }

  public static void disableServicesDirectory(boolean disabled) {
    servicesDirectoryDisabled = disabled;
  }

  public static boolean isServicesDirectoryDisabled() {
    return servicesDirectoryDisabled;
  }

  public static void setCallbackFunctionsEnabled(boolean enabled) {
    callbackFunctionsEnabled = enabled;
  }

  public static boolean isCallbackFunctionsEnabled() {
    return callbackFunctionsEnabled;
  }

  /** true turns off the XSS protection headers the servlet sends on every answer. */
  public static void setXSSOptions(boolean disableXSSOptions) {
    xssOptionsDisabled = disableXSSOptions;
  }

  public static boolean isXSSOptionsDisabled() {
    return xssOptionsDisabled;
  }

  /** Set after the connector is re-initialized; the next request clears the cache and resets it. */
  public static void setConnectorReInitialized(boolean reInitialized) {
    connectorReInitialized = reInitialized;
  }

  public static boolean isConnectorReInitialized() {
    return connectorReInitialized;
  }
}
