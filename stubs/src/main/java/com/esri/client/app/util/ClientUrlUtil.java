/*
 * Stand-in for the client library's URL helpers: REST and admin URLs built from the request's
 * context path and the named tokens the parser recorded (serviceName "folder/name", serviceType,
 * NamedType).
 */
package com.esri.client.app.util;

import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

public class ClientUrlUtil {

  private ClientUrlUtil() {
  }

  /** The context path, e.g. "/arcgis". */
  public static String baseContextUrl(RRequest rreq) {
    return rreq.getRequest().getContextPath();
  }

  /** scheme://host:port/<context>/services. */
  public static String getSoapUrl(RRequest rreq) {
    return RUtil.absoluteBaseUrl(rreq) + baseContextUrl(rreq) + "/services";
  }

  /** <rest>/admin/services/<folder/name>/<Type>. */
  private static String adminService(RRequest rreq) {
    return RUtil.baseUrl(rreq) + "/admin/services/" + rreq.getNamedToken("serviceName") + "/"
        + rreq.getNamedToken("serviceType");
  }

  public static String adminLayer(RRequest rreq, long layerId) {
    return adminService(rreq) + "/" + layerId;
  }

  public static String kgsAdminDataModelUrl(RRequest rreq) {
    return adminService(rreq) + "/dataModel";
  }

  public static String kgsAdminEditDataModelUrl(RRequest rreq) {
    return kgsAdminDataModelUrl(rreq) + "/edit";
  }

  public static String kgsAdminNamedTypeUrl(RRequest rreq) {
    return kgsAdminEditDataModelUrl(rreq) + "/namedTypes";
  }

  public static String kgsAdminNamedObjectTypeUrl(RRequest rreq) {
    return kgsAdminNamedTypeUrl(rreq) + "/" + rreq.getNamedToken("NamedType");
  }

  public static String kgsAdminConstraintRulesUrl(RRequest rreq) {
    return kgsAdminDataModelUrl(rreq) + "/constraintRules";
  }
}
