/*
 * Stand-in for the registry of admin operation contexts: one per thread.
 */
package com.esri.arcgis.discovery.admin;

public class AdminOperationContextManager {

  private static final ThreadLocal<AdminOperationContext> CONTEXT = new ThreadLocal<>();

  public static void registerContext(AdminOperationContext context) {
    CONTEXT.set(context);
  }

  public static void unregisterContext() {
    CONTEXT.remove();
  }

  /** The context registered on this thread, or null. */
  public static AdminOperationContext getContext() {
    return CONTEXT.get();
  }
}
