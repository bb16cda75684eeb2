/*
 * Stand-in for the client library's resource template: checks the format, answers 304 when the
 * configured ETag matches If-None-Match, computes the resource, then writes it as JSON (an empty
 * object for null) or shows the view with the template's request attributes.
 */
package com.esri.client.app.templates;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.rf.RFormat;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

public abstract class StaticResourceTemplate {

  public static class Config {
    private final RRequest rreq;
    private final RView view;
    private RFormat[] formats = {RFormat.JSON, RFormat.HTML};
    private String etag;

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

    public Config etag(Object etag) {
      this.etag = etag == null ? null : quoted(String.valueOf(etag));
      return this;
    }
  }

  protected final RRequest rreq;
  private final Config config;

  public StaticResourceTemplate(Config config) {
    this.config = config;
    this.rreq = config.rreq;
  }

  protected abstract JSONObject doResource();

  protected abstract Map<String, Object> requestAttributes(JSONObject response);

  public void execute() throws IOException, ServletException {
    Views.checkFormat(rreq, config.formats);
    if (config.etag != null) {
      HttpServletResponse res = rreq.getResponse();
      res.setHeader("ETag", config.etag);
      if (matches(rreq.getRequest().getHeader("If-None-Match"), config.etag)) {
        res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
    }
    handleResponse(doResource());
  }

  protected void handleResponse(JSONObject response) throws IOException, ServletException {
    if (rreq.getFormat() == RFormat.HTML) {
      Views.forward(rreq, config.view, requestAttributes(response));
    } else {
      rreq.jsonObjectResponse(response != null ? response : new JSONObject());
    }
  }

  private static String quoted(String tag) {
    return tag.startsWith("\"") || tag.startsWith("W/\"") ? tag : "\"" + tag + "\"";
  }

  private static boolean matches(String ifNoneMatch, String etag) {
    if (ifNoneMatch == null) {
      return false;
    }
    String bare = etag.replaceFirst("^W/", "");
    for (String candidate : ifNoneMatch.split(",")) {
      String c = candidate.trim();
      if (c.equals("*") || quoted(c).replaceFirst("^W/", "").equals(bare)) {
        return true;
      }
    }
    return false;
  }
}
