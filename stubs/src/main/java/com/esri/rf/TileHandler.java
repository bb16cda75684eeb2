/*
 * Stand-in for the REST framework's tile handler: keeps the bytes of tiles served from the cache
 * directories in memory until clearAllCache() drops them.
 */
package com.esri.rf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TileHandler {

  private static final Map<String, byte[]> tiles = new ConcurrentHashMap<>();

  private TileHandler() {
  }

  /** The tile's bytes, read from disk on the first request. */
  public static byte[] tile(File file) throws IOException {
    String key = file.getPath();
    byte[] bytes = tiles.get(key);
    if (bytes == null) {
      bytes = Files.readAllBytes(file.toPath());
      tiles.put(key, bytes);
    }
    return bytes;
  }

  public static void clearAllCache() {
    tiles.clear();
  }
}
