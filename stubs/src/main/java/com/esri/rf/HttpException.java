/*
 * Stand-in for the REST framework's HTTP error: an unchecked exception carrying the status the
 * servlet answers with (500 when none is given).
 */
package com.esri.rf;

public class HttpException extends RuntimeException {

  private final int errorCode;
  private final int subCode;

  public HttpException(int status, int subCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = status;
    this.subCode = subCode;
  }

  public HttpException(int status, String message, Throwable cause) {
    this(status, -1, message, cause);
  }

  public HttpException(int status, String message) {
    this(status, -1, message, null);
  }

  public HttpException(String message, Throwable cause) {
    this(500, -1, message, cause);
  }

  public HttpException(String message) {
    this(500, -1, message, null);
  }

  public int getErrorCode() {
    return errorCode;
  }

  /** The sub code given with the status, or -1. */
  public int getSubCode() {
    return subCode;
  }
}
