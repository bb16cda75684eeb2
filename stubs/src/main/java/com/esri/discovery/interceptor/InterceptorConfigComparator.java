/*
 * Stand-in for the server's interceptor ordering: by each configuration's "order", lowest first.
 */
package com.esri.discovery.interceptor;

import com.esri.arcgis.discovery.admin.interceptor.InterceptorConfig;

import java.util.Comparator;

public class InterceptorConfigComparator implements Comparator<InterceptorConfig> {

  @Override
  public int compare(InterceptorConfig a, InterceptorConfig b) {
    return Integer.compare(a.getOrder(), b.getOrder());
  }
}
