/*
 * Stand-in for the REST client library's bandwidth usage tracker: while tracking, a scheduled
 * executor counts its runs every interval (seconds) and logs the count; no traffic is measured.
 */
package com.esri.client.app.statistics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import com.esri.client.util.ClientUtil;

public class BandWidthUsageTracker {

  private static int scheduledInterval = 60;
  private static int threadPoolSize = 1;
  private static ScheduledExecutorService executor;
  private static final AtomicLong RUNS = new AtomicLong();

  public static synchronized void setScheduledInterval(int seconds) {
    scheduledInterval = seconds;
  }

  public static synchronized void setThreadPoolSize(int size) {
    threadPoolSize = size;
  }

  /** Starts the periodic run unless it is running already. */
  public static synchronized void startTracking() {
    if (executor != null) {
      return;
    }
    executor = Executors.newScheduledThreadPool(threadPoolSize, r -> {
      Thread t = new Thread(r, "bandwidth-usage-tracker");
      t.setDaemon(true);
      return t;
    });
    executor.scheduleAtFixedRate(() -> ClientUtil.logger().log(Level.FINE,
        "Bandwidth usage tracking run " + RUNS.incrementAndGet()), scheduledInterval, scheduledInterval, TimeUnit.SECONDS);
  }

  public static synchronized void stopTracking() {
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }
  }

  private BandWidthUsageTracker() {
  }
}
