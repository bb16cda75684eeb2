/*
 * Stand-in for the site's log levels.
 */
package com.esri.arcgis.discovery.logging;

public enum Level {
  AUDIT, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG, OFF
}
