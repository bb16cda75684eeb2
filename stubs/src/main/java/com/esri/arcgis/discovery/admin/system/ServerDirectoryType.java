/*
 * Stand-in for the kinds of server directories.
 */
package com.esri.arcgis.discovery.admin.system;

public enum ServerDirectoryType {
  OUTPUT, CACHE, JOBS, KML, UPLOADS, SYSTEM, INPUT
}
