/*
 * Stand-in for a log message code of the site: a number, a message text, the user it concerns,
 * and the same code with its message arguments filled in.
 */
package com.esri.arcgis.discovery.logging;

public interface LogCode {

  int value();

  String message();

  String username();

  LogCode params(Object... params);
}
