/*
 * Stand-in for the knowledge graph engine's checked error.
 */
package com.esri.kgs.core.exception;

public class KnowledgeServiceException extends Exception {

  public KnowledgeServiceException(String message) {
    super(message);
  }

  public KnowledgeServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
