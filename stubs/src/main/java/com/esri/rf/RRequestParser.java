/*
 * Stand-in for the REST framework's parser base: the registered parser class gets a new instance
 * per request, receives the request and its path tokens, and returns the request's handler.
 */
package com.esri.rf;

import java.util.List;

public abstract class RRequestParser {

  protected RRequest rreq;
  /** The path segments after /rest not yet consumed. */
  protected List<String> tokens;

  /** Parses the request; null means no resource matched. */
  public final RHandler parseRequest(RRequest rreq, List<String> tokens) {
    this.rreq = rreq;
    this.tokens = tokens;
    return doParseRequest();
  }

  protected abstract RHandler doParseRequest();
}
