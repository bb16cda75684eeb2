/*
 * Stand-in for the site administration's log codes: a code and a message text each; params(...)
 * gives a copy whose message has the arguments filled in.
 */
package com.esri.arcgis.discovery.admin;

import java.text.MessageFormat;

import com.esri.arcgis.discovery.logging.LogCode;

public enum AgsadminLogCode implements LogCode {
  FEATURE_SERVER_UPDATE(8501, "Feature service definition updated (audit entry {0})."),
  FEATURE_SERVER_DELETE(8502, "Feature service definition items deleted (audit entry {0})."),
  FEATURE_SERVER_ADD(8503, "Feature service definition items added (audit entry {0})."),
  FAILED_TO_LOAD_INTERCEPTORS_IN_FILE(8504, "Failed to load the interceptors in ''{0}''."),
  FAILED_TO_GET_MATCHING_INTERCEPTORS(8505, "Failed to get the interceptors matching ''{0}''.");

  private final int value;
  private final String pattern;

  AgsadminLogCode(int value, String pattern) {
    this.value = value;
    this.pattern = pattern;
  }

  public int value() {
    return value;
  }

  /** The message text, without arguments filled in. */
  public String message() {
    return MessageFormat.format(pattern, new Object[0]);
  }

  public String username() {
    return "";
  }

  public LogCode params(Object... params) {
    final String text = MessageFormat.format(pattern, params);
    final AgsadminLogCode code = this;
    return new LogCode() {
      public int value() {
        return value;
      }

      public String message() {
        return text;
      }

      public String username() {
        return "";
      }

      public LogCode params(Object... more) {
        return code.params(more);
      }

      @Override
      public String toString() {
        return code.name();
      }
    };
  }
}
