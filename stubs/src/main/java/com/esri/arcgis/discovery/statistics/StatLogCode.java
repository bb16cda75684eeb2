/*
 * Stand-in for the site's request statistics codes.
 */
package com.esri.arcgis.discovery.statistics;

public enum StatLogCode {
  REQUEST_RECEIVED, SUCCESS, FAILED, RESPONSE_TIME
}
