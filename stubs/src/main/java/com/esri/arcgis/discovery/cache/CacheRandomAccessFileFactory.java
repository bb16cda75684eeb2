/*
 * Stand-in for the factory of the read handles kept open on cache files (tile bundles under the
 * site's cache directories): a file opened once is handed out again until clearAllCache closes
 * and forgets every handle, so that changed cache files are read afresh.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class CacheRandomAccessFileFactory {

  private static final Map<String, RandomAccessFile> FILES = new HashMap<>();

  /** The open read handle of the file, opened on first use. */
  public static synchronized RandomAccessFile open(File file) throws IOException {
    String key = file.getCanonicalPath();
    RandomAccessFile raf = FILES.get(key);
    if (raf == null) {
      raf = new RandomAccessFile(file, "r");
      FILES.put(key, raf);
    }
    return raf;
  }

  /** Closes and forgets every handle; returns how many there were. */
  public static synchronized int clearAllCache() {
    int count = FILES.size();
    for (RandomAccessFile raf : FILES.values()) {
      try {
        raf.close();
      } catch (IOException ignore) {
        // a handle that fails to close is forgotten all the same
      }
    }
    FILES.clear();
    return count;
  }
}
