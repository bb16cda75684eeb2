/*
 * Stand-in for the cluster manager of the site's shared store: it runs from its construction
 * until shutdown.
 */
package com.esri.discovery.cluster;

import java.util.logging.Logger;

public class CouchDBClusterManager {

  private static final Logger LOG = Logger.getLogger(CouchDBClusterManager.class.getName());

  private volatile boolean running;

  public CouchDBClusterManager() {
    running = true;
    LOG.fine("Cluster manager started");
  }

  public void shutdown() {
    running = false;
    LOG.fine("Cluster manager shut down");
  }

  public boolean isRunning() {
    return running;
  }
}
