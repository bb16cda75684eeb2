/*
 * Stand-in for the interceptor API's chain: what an interceptor calls to pass a request on to the
 * next interceptor, and after the last one to the service itself.
 */
package com.esri.arcgis.enterprise.interceptor.server;

import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

import jakarta.servlet.ServletException;

import java.io.IOException;

public interface IServerServicesInterceptorChain {

  void filter(IInterceptorRequest request, IInterceptorResponse response)
      throws IOException, ServletException;
}
