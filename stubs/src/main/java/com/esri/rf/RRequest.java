/*
 * Stand-in for the REST framework's request object: the servlet request and response with the
 * parsed path (tokens after /rest), the format from "f", named tokens, breadcrumbs and error
 * messages. It lives in request attribute "com.esri.rf.RRequest".
 */
package com.esri.rf;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.UserRoles;
import com.esri.rf.util.DirectoryFileHandler;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RRequest {

  public static final String OPERATION_TOKEN = "operation";
  static final String ATTRIBUTE = "com.esri.rf.RRequest";

  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final ServletContext context;
  private final List<String> tokens;
  private final RFormat format;
  private final Map<String, String> namedTokens = new HashMap<>();
  private final List<Breadcrumb> breadcrumbs = new ArrayList<>();
  private final List<String> errorMessages = new ArrayList<>();
  private boolean requestComplete;
  private boolean securityEnabled;
  private String defaultWebContextUrl;
  private RView view;
  private RHandler handler;

  private RRequest(HttpServletRequest request, HttpServletResponse response, ServletContext context) {
    this.request = request;
    this.response = response;
    this.context = context;
    this.tokens = Collections.unmodifiableList(pathTokens(request));
    this.format = RFormat.fromName(request.getParameter("f"));
    request.setAttribute(ATTRIBUTE, this);
    breadcrumbs.add(new Breadcrumb(RUtil.baseUrl(this) + "/services", "Home"));
  }

  /** Builds the request and has the registered parser parse it; nothing is run. */
  public static RRequest newInstance(HttpServletRequest req, HttpServletResponse res, ServletContext ctx) {
    RRequest rreq = new RRequest(req, res, ctx);
    rreq.handler = rreq.parse();
    return rreq;
  }

  public static RRequest getInstance(HttpServletRequest req) {
    Object rreq = req.getAttribute(ATTRIBUTE);
    return rreq instanceof RRequest ? (RRequest) rreq : null;
  }

  /** The segments of the path after /rest, URL-decoded, empty ones left out. */
  private static List<String> pathTokens(HttpServletRequest req) {
    String path = req.getRequestURI();
    String contextPath = req.getContextPath();
    if (contextPath != null && path.startsWith(contextPath)) {
      path = path.substring(contextPath.length());
    }
    if (path.regionMatches(true, 0, "/rest", 0, 5)) {
      path = path.substring(5);
    }
    List<String> result = new ArrayList<>();
    for (String segment : path.split("/")) {
      if (!segment.isEmpty()) {
        result.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
      }
    }
    return result;
  }

  private RHandler parse() {
    RHandler found = null;
    Class<? extends RRequestParser> parserClass = RFactory.getParserClass();
    if (parserClass != null) {
      RRequestParser parser;
      try {
        parser = parserClass.getDeclaredConstructor().newInstance();
      } catch (InvocationTargetException e) {
        if (e.getCause() instanceof RuntimeException) {
          throw (RuntimeException) e.getCause();
        }
        throw new IllegalStateException("Cannot create the parser " + parserClass.getName(), e);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create the parser " + parserClass.getName(), e);
      }
      found = parser.parseRequest(this, new ArrayList<>(tokens));
    }
    if (found == null && !tokens.isEmpty() && tokens.get(0).equalsIgnoreCase("directories")) {
      found = new DirectoryFileHandler();
      // A service's files lie under <directory>/[<folder>/]<service>_<Type>/; they name the service.
      for (int i = 2; i < tokens.size() - 1; i++) {
        int sep = tokens.get(i).lastIndexOf('_');
        if (sep > 0 && tokens.get(i).endsWith("Server")) {
          setNamedToken("folderName", i > 2 ? tokens.get(i - 1) : null);
          setNamedToken("serviceName", tokens.get(i).substring(0, sep));
          setNamedToken("serviceType", tokens.get(i).substring(sep + 1));
          break;
        }
      }
    }
    return found;
  }

  /** The handler the parser returned, or null. */
  RHandler getHandler() {
    return handler;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  public ServletContext getServletContext() {
    return context;
  }

  /** Every path segment after /rest. */
  public List<String> getTokens() {
    return tokens;
  }

  public String getNamedToken(String name) {
    return namedTokens.get(name);
  }

  public void setNamedToken(String name, String value) {
    namedTokens.put(name, value);
  }

  public String param(String name) {
    return request.getParameter(name);
  }

  /**
   * Every request parameter (its first value); values that parse as a JSON object or array become
   * nested JSON.
   */
  public JSONObject paramsToJson() {
    JSONObject json = new JSONObject();
    Enumeration<String> names = request.getParameterNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      String value = request.getParameter(name);
      String trimmed = value == null ? "" : value.trim();
      Object parsed = value;
      try {
        if (trimmed.startsWith("{")) {
          parsed = new JSONObject(trimmed);
        } else if (trimmed.startsWith("[")) {
          parsed = new com.esri.arcgis.discovery.json.JSONArray(trimmed);
        }
      } catch (RuntimeException notJson) {
        parsed = value;
      }
      json.put(name, parsed);
    }
    return json;
  }

  public boolean isOperation(String name) {
    return name != null && name.equalsIgnoreCase(getNamedToken(OPERATION_TOKEN));
  }

  public boolean isOperationInList(String... names) {
    for (String name : names) {
      if (isOperation(name)) {
        return true;
      }
    }
    return false;
  }

  /** The format "f" names (HTML when absent), or null for an unknown one. */
  public RFormat getFormat() {
    return format;
  }

  public boolean isFormatIn(RFormat... formats) {
    for (RFormat f : formats) {
      if (f == format) {
        return true;
      }
    }
    return false;
  }

  /** Stores a value as a request attribute. */
  public void set(String name, Object value) {
    request.setAttribute(name, value);
  }

  public Object get(String name) {
    return request.getAttribute(name);
  }

  public Breadcrumb addResourceBreadcrumb(String url, String name) {
    Breadcrumb breadcrumb = new Breadcrumb(url, name);
    breadcrumbs.add(breadcrumb);
    return breadcrumb;
  }

  public List<Breadcrumb> getBreadcrumbs() {
    return breadcrumbs;
  }

  public void throwInvalidUrlHE(boolean invalid) {
    if (invalid) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Invalid URL");
    }
  }

  /** The view that forward(null) shows: the one the current template was configured with. */
  public void setView(RView view) {
    this.view = view;
  }

  /**
   * Shows the view (null: the current template's view): sets its title, header JSP and JSON link
   * as request attributes "rf.title", "rf.headerJsp", "rf.jsonUrl", then dispatches to its JSP;
   * nothing when the answer is already sent.
   */
  public void forward(RView view) throws ServletException, IOException {
    if (response.isCommitted()) {
      RUtil.logger().fine("Response already committed; not showing " + (view != null ? view.getJsp() : "the view"));
      return;
    }
    RView shown = view != null ? view : this.view;
    if (shown == null) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Format not supported: no page for this resource");
    }
    request.setAttribute(ATTRIBUTE, this);
    request.setAttribute("rf.title", shown.getTitle());
    request.setAttribute("rf.headerJsp", shown.getHeaderJsp());
    if (shown.hasDefaultJsonUrl()) {
      request.setAttribute("rf.jsonUrl", request.getRequestURI() + "?f=pjson");
    }
    if (response.getContentType() == null) {
      response.setContentType("text/html;charset=UTF-8");
    }
    request.getRequestDispatcher(shown.getJsp()).forward(request, response);
  }

  public void jsonObjectResponse(org.json.JSONObject json) throws IOException {
    RUtil.jsonObjectResponse(json, request, response);
  }

  public void setRequestComplete(boolean complete) {
    requestComplete = complete;
  }

  public boolean isRequestComplete() {
    return requestComplete;
  }

  public void addErrorMessage(String message) {
    errorMessages.add(message);
  }

  public List<String> getErrorMessages() {
    return errorMessages;
  }

  /** The user name of the "userRoles" attribute, or null. */
  public String getUserName() {
    Object roles = get("userRoles");
    return roles instanceof UserRoles ? ((UserRoles) roles).getUserName() : null;
  }

  public boolean isSecurityEnabled() {
    return securityEnabled;
  }

  public void setSecurityEnabled(boolean enabled) {
    securityEnabled = enabled;
  }

  public boolean isMultipartRequest() {
    String contentType = request.getContentType();
    return contentType != null && contentType.toLowerCase().startsWith("multipart/");
  }

  public String getDefaultWebContextUrl() {
    return defaultWebContextUrl;
  }

  public void setDefaultWebContextUrl(String url) {
    defaultWebContextUrl = url;
  }
}
