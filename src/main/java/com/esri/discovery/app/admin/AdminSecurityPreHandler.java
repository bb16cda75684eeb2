/*
 * Guards REST admin URLs before their handlers run. For a matching URI it authenticates the token
 * parameter or the agsadmin cookie, together with referer, forwarded-for and remote address, and
 * stores the roles as adminUserRoles. A rejected token yields status 498 and a missing one 499;
 * handleException then ends the request, giving JSON or image requests an error body and
 * redirecting others to the admin login.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.client.UserRoles;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoveryException;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.security.SecurityContext;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RPreHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.ResponseWrapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class AdminSecurityPreHandler implements RPreHandler {
  @Override
  public void preHandle(RRequest rreq) throws IOException, ServletException {
    HttpServletRequest req = rreq.getRequest();
    // Both patterns ignore case: /arcgis/rest/admin/properties is checked, while
    // /arcgis/rest/admin itself and anything under /rest/admin/services, /rest/admin/cache or
    // /rest/admin/log pass through.
    String requestUri = req.getRequestURI().trim();
    // admin urls, except log, services, cache and the admin root
    if(requestUri.matches("(?i)(.*/rest/admin?.*)") && 
    		!requestUri.matches("(?i)(.*/rest/admin/log?.*|.*/rest/admin/services/?.*|.*/rest/admin$|.*/rest/admin/cache.*)")) {
    	DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
    	
    	// token from the parameter, else from the admin cookie
    	String encryptedToken = rreq.param("token");
    	// An empty token parameter is not null, so the cookie is not consulted and the request is
    	// denied as having no token.
    	encryptedToken = encryptedToken == null ? RUtil.getCookie("agsadmin", rreq.getRequest()) : encryptedToken;
      UserRoles userRoles = null; 
      if(!RUtil.isEmptyString(encryptedToken)) {
         RequestParams requestParams = new RequestParams();
         String referer = RUtil.getHeaderIgnoreCase("referer", req);
         if(RUtil.isEmptyString(referer)) {
            referer = RUtil.getHeaderIgnoreCase("referrer", req);
         }
         requestParams.setReferer(referer);
         requestParams.setxForwardedFor(rreq.getRequest().getHeader("x-forwarded-for"));
         requestParams.setRemoteIPAddr(rreq.getRequest().getRemoteAddr());
         try {
        	  userRoles = securityContext.authenticateAdmin(encryptedToken, requestParams);
          } catch (DiscoveryException e){
        	  // An authentication failure clears the agstoken cookie and answers 498.
        	  RUtil.deleteCookie("agstoken", rreq, true);
              handleException(rreq, new HttpException(498, e.getMessage(), e));
              return;
          }
      }
      // Reached with no token or when authenticateAdmin returns null; JSON requests get a
      // permissions message, other formats one asking for a token.
      if(userRoles == null) {
    	  if (rreq.getFormat() == RFormat.JSON) {
              handleException(rreq, new HttpException(499, "You do not have permissions to access the REST Admin."));
          } else {
              handleException(rreq, new HttpException(499, "Admin Token Required"));
          }
          return;
      }
      // Later handlers can read the authenticated roles from this request attribute.
      rreq.set("adminUserRoles", userRoles);
    }
  }

  private void handleException(RRequest rreq, HttpException he) throws ServletException, IOException {
    // Denote response has been completed
    rreq.setRequestComplete(true);

    HttpServletRequest req = rreq.getRequest();
    HttpServletResponse res = rreq.getResponse();
    // Discard any generated response
    try {
      // reset throws once the response is committed, which the catch absorbs so the error can
      // still be sent.
      res.reset();
      RUtil.processOriginHeader(req, res);
    } catch (Exception e) {
      // ignore as errors can happen if response has been committed
    }
    if (rreq.isFormatIn(RFormat.JSON, RFormat.IMAGE)) { // these formats get an error body instead of a redirect
      RUtil.jsonObjectResponse(RUtil.errorJson(he, RRequest.getInstance(req)), req, res);
      if (res instanceof ResponseWrapper) {
        ((ResponseWrapper) res).done();
      }
    } else {
      if (res.isCommitted()) {
        RUtil.logger().severe("9001$RESPONSE_ALREADY_COMMITTED");
      } else {
        String queryString = req.getQueryString();
        queryString = queryString != null ? "?" + queryString : "";
        // Map the request uri to the forwarded url base, if any
        String requestUri = RUtil.nonEmptyString(req.getRequestURI(), "");
        if (!ClientUtil.isEmptyString(requestUri)) {
          String xfUrlBase = req.getHeader("X-Forwarded-Url-Base");
          if (!ClientUtil.isEmptyString(xfUrlBase)) {
            // Replaces the first /arcgis, or arcgis, with the forwarded base: /arcgis/rest/admin/x
            // with base /gis becomes /gis/rest/admin/x.
            requestUri = requestUri.replaceFirst("/?arcgis", xfUrlBase);
          }
        }
        // Behind a reverse proxy, use the path of the default web context url
        String xForwardedHost = RUtil.nonEmptyString(req.getHeader("X-Forwarded-For"),
                req.getHeader("X-Forwarded-Host"));
        boolean isRequestFromReverseProxy = !RUtil.isEmptyString(xForwardedHost);
        if (isRequestFromReverseProxy) {
          String xfContextUrl = rreq.getDefaultWebContextUrl();
          if (!RUtil.isEmptyString(xfContextUrl)) {
            int idx = xfContextUrl.indexOf("//");
            idx = xfContextUrl.indexOf("/", idx + 2);
            if (idx > 0) {
              requestUri = requestUri.replaceFirst("/?arcgis", xfContextUrl.substring(idx, xfContextUrl.length()));
            }
          }
        }
        // The original absolute URL is encoded into the login page's redirect parameter, which
        // AdminLoginHandler checks with isLocalRedirect before using it.
        String redirect = RUtil.absoluteBaseUrl(rreq) + RUtil.nonEmptyString(requestUri, "") + queryString;
        rreq.getResponse().sendRedirect(
        		RUtil.absoluteBaseUrl(rreq) + DiscoveryUrlUtil.adminLogin(rreq) + "?redirect=" + RUtil.encodeUrl(redirect));  
      }
    }
  }
}
