/*
 * Stand-in for the interceptor API's server services interceptor: the class an interceptor jar
 * provides (public, no-argument constructor), initialized once when loaded and then called around
 * every request whose URI its configuration matches.
 */
package com.esri.arcgis.enterprise.interceptor.server;

import com.esri.arcgis.discovery.admin.interceptor.InterceptorConfig;
import com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorLogger;
import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

import jakarta.servlet.ServletException;

import java.io.IOException;

public interface IServerServicesInterceptor {

  void init(InterceptorConfig config, IServerServicesInterceptorHelper helper,
      ServerInterceptorLogger logger);

  /**
   * Handles one request: pass it on with {@code chain.filter(request, response)} (possibly with
   * wrapped request or response), or answer it through {@code response} and not pass it on.
   */
  void filter(IInterceptorRequest request, IInterceptorResponse response,
      IServerServicesInterceptorChain chain) throws IOException, ServletException;
}
