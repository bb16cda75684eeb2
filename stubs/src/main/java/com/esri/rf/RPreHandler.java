/*
 * Stand-in for the REST framework's pre-handler: runs before the handler of every request and may
 * answer it itself (then it marks the request complete).
 */
package com.esri.rf;

import jakarta.servlet.ServletException;

import java.io.IOException;

public interface RPreHandler {
  void preHandle(RRequest rreq) throws IOException, ServletException;
}
