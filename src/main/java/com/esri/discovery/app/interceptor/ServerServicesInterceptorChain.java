package com.esri.discovery.app.interceptor;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorChain;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Runs the loaded interceptors around REST requests. Registered as the servlet filter on /rest/*,
 * it makes, for each request that some interceptor's URL pattern matches, one chain over those
 * interceptors in the loader's order. Each interceptor passes the request on with filter(...) or
 * answers it itself; after the last, the request goes on to the REST servlet through the request
 * proxy and, where an interceptor wrapped the response, the response proxy, built over the
 * interceptor-side request and response that reached the end of the chain.
 */
public class ServerServicesInterceptorChain implements Filter, IServerServicesInterceptorChain {

  private List<IServerServicesInterceptor> interceptors;
  private int next;
  private HttpServletRequest request;
  private HttpServletResponse response;
  private FilterChain filterChain;

  /** The filter the container creates. */
  public ServerServicesInterceptorChain() {
  }

  private ServerServicesInterceptorChain(List<IServerServicesInterceptor> interceptors,
      HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) {
    this.interceptors = interceptors;
    this.request = request;
    this.response = response;
    this.filterChain = filterChain;
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) req;
    HttpServletResponse httpResponse = (HttpServletResponse) res;
    List<IServerServicesInterceptor> matching;
    try {
      matching = ServerInterceptorLoader.getInstance().getMatchingInterceptors(httpRequest.getRequestURI());
    } catch (AdminException e) {
      throw new ServletException(e);
    }
    if (matching.isEmpty()) {
      chain.doFilter(req, res);
      return;
    }
    new ServerServicesInterceptorChain(matching, httpRequest, httpResponse, chain)
        .filter(new InterceptorRequest(httpRequest), new InterceptorResponse(httpResponse));
  }

  @Override
  public void filter(IInterceptorRequest interceptorRequest, IInterceptorResponse interceptorResponse)
      throws IOException, ServletException {
    if (next < interceptors.size()) {
      interceptors.get(next++).filter(interceptorRequest, interceptorResponse, this);
      return;
    }
    // The chain's own InterceptorResponse is the servlet response itself, which the proxy, writing
    // to both, would give every header and error twice.
    HttpServletResponse target = response;
    if (!(interceptorResponse instanceof InterceptorResponse)) {
      InterceptorResponseProxy responseProxy = new InterceptorResponseProxy(response);
      responseProxy.setInterceptorResponse(interceptorResponse);
      target = responseProxy;
    }
    filterChain.doFilter(new InterceptorRequestProxy(request, interceptorRequest), target);
  }

  public boolean isRestRequestChain() {
    return request != null && request.getRequestURI().startsWith(request.getContextPath() + "/rest/");
  }
}
