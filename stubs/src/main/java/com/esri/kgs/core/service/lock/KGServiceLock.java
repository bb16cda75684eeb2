/*
 * Stand-in for the knowledge graph engine's service lock: one re-entrant lock per service,
 * held from construction until close. The stand-in site has one tenant, so tid does not part
 * the locks.
 */
package com.esri.kgs.core.service.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import com.esri.kgs.core.exception.KnowledgeServiceException;

public class KGServiceLock implements AutoCloseable {

  private static final long WAIT_SECONDS = 60;
  private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

  private final ReentrantLock lock;

  /** Waits up to a minute for the service's lock. */
  public KGServiceLock(String tid, String folder, String service) throws KnowledgeServiceException {
    String f = folder == null || folder.isEmpty() ? "/" : folder;
    String key = (f + "/" + service).toLowerCase();
    lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    boolean locked;
    try {
      locked = lock.tryLock(WAIT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      locked = false;
    }
    if (!locked) {
      throw new KnowledgeServiceException("The knowledge graph service " + key + " is locked by another edit");
    }
  }

  @Override
  public void close() {
    lock.unlock();
  }
}
