/*
 * Stand-in for the site's logger. It appends one line per entry to its log file and one line per
 * statistic ("<code> <fqsn> [secs]") to its statistics file.
 */
package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import com.esri.arcgis.discovery.statistics.StatLogCode;

public class Logger {

  private final File logFile;
  private final File statsFile;

  public Logger(File logFile, File statsFile) {
    this.logFile = logFile;
    this.statsFile = statsFile;
  }

  public File getLogFile() {
    return logFile;
  }

  public File getStatsFile() {
    return statsFile;
  }

  public void stat(StatLogCode code, String fqsn) {
    append(statsFile, code.name() + " " + fqsn);
  }

  public void stat(StatLogCode code, String fqsn, double secs) {
    append(statsFile, code.name() + " " + fqsn + " " + secs);
  }

  /** An entry whose message gets the given arguments, when there are any. */
  public void log(Level level, LogCode code, String[] args) {
    log(level, code, null, null, -1.0, args);
  }

  public void log(Level level, LogCode code, Throwable thrown) {
    write(level, code.value() + " " + message(code) + (thrown == null ? "" : "\n" + trace(thrown)));
  }

  /** An entry with the source, user and elapsed seconds it concerns (null, empty or -1: none). */
  public void log(Level level, LogCode code, String source, String user, double elapsed, String[] args) {
    LogCode c = args != null && args.length > 0 ? code.params((Object[]) args) : code;
    StringBuilder line = new StringBuilder().append(c.value()).append(' ').append(message(c));
    if (source != null) {
      line.append(" source=").append(source);
    }
    if (user != null && !user.isEmpty()) {
      line.append(" user=").append(user);
    }
    if (elapsed >= 0) {
      line.append(" elapsed=").append(elapsed);
    }
    write(level, line.toString());
  }

  public void debug(String message) {
    write(Level.DEBUG, message);
  }

  public void debug(Throwable thrown) {
    write(Level.DEBUG, trace(thrown));
  }

  /** Appends a line "<time> <LEVEL> <text>" to the log file; OFF writes nothing. */
  public void write(Level level, String text) {
    if (level != Level.OFF) {
      append(logFile, LocalDateTime.now() + " " + level + " " + text);
    }
  }

  private static String message(LogCode code) {
    try {
      return code.message();
    } catch (RuntimeException e) {
      return String.valueOf(code);
    }
  }

  private static String trace(Throwable thrown) {
    StringWriter out = new StringWriter();
    thrown.printStackTrace(new PrintWriter(out));
    return out.toString().trim();
  }

  private static void append(File file, String line) {
    synchronized (Logger.class) {
      try {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), line + System.lineSeparator(), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException e) {
        System.err.println("Cannot write the log file " + file + ": " + line);
      }
    }
  }
}
