/*
 * Stand-in for the REST framework's resource handler: the object a parser returns for a request,
 * whose service method writes the answer.
 */
package com.esri.rf;

import jakarta.servlet.ServletException;

import java.io.IOException;

public interface RHandler {
  void service(RRequest rreq) throws IOException, ServletException;
}
