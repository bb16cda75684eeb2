/*
 * Stand-in for the REST framework's servlet (mapped on /rest/*): builds the RRequest, has the
 * registered parser find the handler, runs the pre-handlers in order, then the handler, and
 * answers an HttpException with its status (JSON error for non-HTML formats, else the error page).
 */
package com.esri.rf;

import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;
import com.esri.rf.multipart.DefaultMultipartRequestHandler;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.ResponseWrapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Level;

public class RServlet extends HttpServlet {

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    ResponseWrapper response = new ResponseWrapper(res);
    clearCacheAfterReInitialize();
    setHeaders(req, response);
    try {
      RRequest rreq = RRequest.newInstance(req, response, getServletContext());
      RHandler handler = rreq.getHandler();
      if (handler == null) {
        throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "Requested resource not found");
      }
      for (RPreHandler preHandler : RFactory.getPreHandlers()) {
        preHandler.preHandle(rreq);
        if (rreq.isRequestComplete() || response.isDone()) {
          return;
        }
      }
      saveUploads(rreq);
      handler.service(rreq);
    } catch (HttpException e) {
      answerError(req, response, e);
    } catch (RuntimeException | IOException | ServletException e) {
      RUtil.logger().log(Level.SEVERE, "Error serving " + req.getRequestURI(), e);
      String message = e.getMessage() != null ? e.getMessage() : "Internal server error";
      answerError(req, response, new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, e));
    }
  }

  /** CORS for an allowed origin, and the XSS protection headers unless turned off. */
  private static void setHeaders(HttpServletRequest req, HttpServletResponse res) {
    RUtil.processOriginHeader(req, res);
    if (!RFactory.isXSSOptionsDisabled()) {
      res.setHeader("X-Content-Type-Options", "nosniff");
      res.setHeader("X-XSS-Protection", "1; mode=block");
    }
  }

  /** After a connector re-initialization, the first request clears the cache of values read from the site. */
  private static void clearCacheAfterReInitialize() {
    if (RFactory.isConnectorReInitialized()) {
      Cache cache = CacheFactory.getCache();
      if (cache != null) {
        cache.clearAll();
      }
      RFactory.setConnectorReInitialized(false);
    }
  }

  private static void saveUploads(RRequest rreq) throws IOException, ServletException {
    Class<? extends DefaultMultipartRequestHandler> handlerClass = RFactory.getMultipartRequestHandlerClass();
    if (handlerClass == null || !rreq.isMultipartRequest()) {
      return;
    }
    try {
      handlerClass.getDeclaredConstructor().newInstance().handle(rreq);
    } catch (ReflectiveOperationException e) {
      throw new ServletException("Cannot create " + handlerClass.getName(), e);
    }
  }

  private void answerError(HttpServletRequest req, ResponseWrapper response, HttpException e)
      throws ServletException, IOException {
    if (response.isDone() || response.isCommitted()) {
      RUtil.logger().log(Level.FINE, "Response already committed; not answering " + e.getMessage());
      return;
    }
    response.reset();
    setHeaders(req, response);
    response.setStatus(e.getErrorCode());
    RRequest rreq = RRequest.getInstance(req);
    RFormat format = rreq != null ? rreq.getFormat() : RFormat.HTML;
    if (format != null && format != RFormat.HTML) {
      RUtil.jsonObjectResponse(RUtil.errorJson(e, rreq), req, response);
    } else {
      req.setAttribute("exception", e);
      response.setContentType("text/html;charset=UTF-8");
      req.getRequestDispatcher(RView.frameworkFilePath("/common/error.jsp")).forward(req, response);
    }
  }
}
