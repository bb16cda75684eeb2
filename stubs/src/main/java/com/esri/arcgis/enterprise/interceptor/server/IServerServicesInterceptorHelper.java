/*
 * Stand-in for the interceptor API's helper: what the server tells an interceptor about the
 * request it is handling.
 */
package com.esri.arcgis.enterprise.interceptor.server;

import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

import java.io.IOException;
import java.util.List;

public interface IServerServicesInterceptorHelper {

  String getUsername(IInterceptorRequest request, IInterceptorResponse response);

  List<String> getUserRole(IInterceptorRequest request, IInterceptorResponse response);

  String getServiceType(IInterceptorRequest request, IInterceptorResponse response);

  String getServiceName(IInterceptorRequest request, IInterceptorResponse response);

  String getOperationName(IInterceptorRequest request, IInterceptorResponse response);

  boolean isRestRequest(IInterceptorRequest request, IServerServicesInterceptorChain chain);

  boolean isOutputStreamCompressed(IInterceptorRequest request, IInterceptorResponse response);

  String getDecompressedResponseData(byte[] compressed) throws IOException;

  byte[] getCompressedResponseData(String uncompressed) throws IOException;
}
