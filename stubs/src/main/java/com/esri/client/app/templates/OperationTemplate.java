/*
 * Stand-in for the client library's operation template: checks the format; an HTML request with
 * no parameters but f (and token), not a POST, shows the operation's form view; then refuses a
 * non-POST for POST-only operations (405), checks the parameters (400 with the error messages as
 * details), runs the operation (other runtime errors become 500 with the execution error message)
 * and writes its AGSResponse bytes, or shows the view with the template's request attributes.
 */
package com.esri.client.app.templates;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

public abstract class OperationTemplate {

  public static class Config {
    private final RRequest rreq;
    private final RView view;
    private RFormat[] formats = {RFormat.JSON, RFormat.HTML};
    private boolean postOnly;
    private boolean emptyQueryStringAllowed;
    private String paramsErrorMessage = "Unable to perform the operation";
    private String executionErrorMessage = "Error performing the operation";

    public Config(RRequest rreq, RView view) {
      this.rreq = rreq;
      this.view = view;
      if (view != null) {
        rreq.setView(view);
      }
    }

    /** JSON and HTML when not set. */
    public Config supportedFormats(RFormat... formats) {
      this.formats = formats;
      return this;
    }

    public Config postOnly(boolean postOnly) {
      this.postOnly = postOnly;
      return this;
    }

    public Config paramsErrorMessage(String message) {
      this.paramsErrorMessage = message;
      return this;
    }

    public Config executionErrorMessage(String message) {
      this.executionErrorMessage = message;
      return this;
    }

    /** Runs the operation for an HTML request without parameters instead of showing the form. */
    public Config emptyQueryStringAllowed(boolean allowed) {
      this.emptyQueryStringAllowed = allowed;
      return this;
    }
  }

  protected final RRequest rreq;
  private final Config config;

  public OperationTemplate(Config config) {
    this.config = config;
    this.rreq = config.rreq;
  }

  protected abstract AGSResponse doOperation(JSONObject params);

  protected abstract Map<String, Object> requestAttributes(AGSResponse response);

  /** Adds an error message to the request for each problem found. */
  protected void paramsCheck(JSONObject params) {
  }

  public void execute() throws IOException, ServletException {
    Views.checkFormat(rreq, config.formats);
    boolean post = "POST".equalsIgnoreCase(rreq.getRequest().getMethod());
    JSONObject params = rreq.paramsToJson();
    if (rreq.getFormat() == RFormat.HTML && !config.emptyQueryStringAllowed && !post
        && !hasOperationParams(params)) {
      Views.forward(rreq, config.view, null);
      return;
    }
    if (config.postOnly && !post) {
      throw new HttpException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not supported: use POST");
    }
    int errorsBefore = rreq.getErrorMessages().size();
    paramsCheck(params);
    if (rreq.getErrorMessages().size() > errorsBefore) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, config.paramsErrorMessage);
    }
    AGSResponse response;
    try {
      response = doOperation(params);
    } catch (HttpException e) {
      throw e;
    } catch (RuntimeException e) {
      if (e.getMessage() != null) {
        rreq.addErrorMessage(e.getMessage());
      }
      throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, config.executionErrorMessage, e);
    }
    handleResponse(response);
  }

  protected void handleResponse(AGSResponse response) throws ServletException, IOException {
    if (rreq.getFormat() == RFormat.HTML) {
      Views.forward(rreq, config.view, requestAttributes(response));
      return;
    }
    if (response == null) {
      rreq.jsonObjectResponse(new JSONObject());
      return;
    }
    HttpServletResponse res = rreq.getResponse();
    String contentType = response.getContentType();
    if (contentType == null) {
      contentType = rreq.getFormat() == RFormat.PBF ? "application/x-protobuf" : "application/json;charset=UTF-8";
    }
    byte[] bytes = response.getBytes();
    res.setContentType(contentType);
    res.setContentLength(bytes.length);
    res.getOutputStream().write(bytes);
  }

  private static boolean hasOperationParams(JSONObject params) {
    for (String key : params.keySet()) {
      if (!key.equals("f") && !key.equals("token")) {
        return true;
      }
    }
    return false;
  }
}
