/*
 * Stand-in for the site's audit writer: each message becomes an entry of the admin log.
 */
package com.esri.arcgis.discovery.admin.logs.audit;

import java.util.UUID;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

public class ServerAuditImpl {

  /** Writes the message to the admin log and returns the entry's id. */
  public String execute(AuditMessage message) {
    String id = UUID.randomUUID().toString();
    LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir()).write(Level.AUDIT, "audit " + id + " " + message.toJSON());
    return id;
  }
}
