/*
 * Stand-in for the REST client library's settings: plain properties.
 */
package com.esri.client;

import java.util.Properties;

public class ClientProperties extends Properties {

  /** Copies every entry of the given properties (null adds nothing). */
  public void setProperties(Properties properties) {
    if (properties != null) {
      putAll(properties);
    }
  }
}
