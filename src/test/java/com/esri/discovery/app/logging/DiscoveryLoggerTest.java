/*
 * Points the logger at a site and a work folder through system properties, then writes records and
 * counts the matching lines in logs/rest.log. Messages written as a code, a "$" and a key become
 * the code and its text, with the arguments filled in and an "@" suffix shown as "user=". Fine
 * levels are written raw as DEBUG lines. Uncoded SEVERE records from com.esri loggers are counted
 * as error 9000.
 */
package com.esri.discovery.app.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST logger and every com.esri logger write to the site's REST log (logs/rest.log under the
 * site's work folder), once per message.
 */
class DiscoveryLoggerTest {

  private static final File WORK = new File("target/test-work/logging");
  private static final File LOG = new File(WORK, "logs/rest.log");
  private static Logger logger;

  @BeforeAll
  static void createLogger() {
    // The properties must be set before the logger is created.
    System.setProperty("discovery.site", "stubs/site/site.json");
    System.setProperty("discovery.work", WORK.getPath());
    // Deleting the old log makes the counts of 1 below mean exactly one write per message.
    LOG.delete();
    logger = new DiscoveryLogger();
  }

  /**
   * Lines are matched by their ending only, so whatever comes before the level on each line does
   * not matter.
   */
  private static long count(String lineEnd) throws IOException {
    return Files.readAllLines(LOG.toPath()).stream()
        .filter(line -> line.endsWith(lineEnd)).count();
  }

  @Test
  void codedMessagesGetTheirTextArgumentsAndUser() throws Exception {
    logger.info("9011$APP_INIT_COMPLETE");
    logger.log(Level.SEVERE, "9009$ERROR_CONNECTING_REMOTE_ADMIN_CLIENT", new Object[] {"file:/nowhere"});
    // The "@viewer" suffix comes out as " user=viewer" at the end of the line.
    logger.warning("9012$NO_UPLOAD_DIRS_CONFIGURED@viewer");
    assertEquals(1, count(" INFO 9011 REST application initialization complete."));
    assertEquals(1, count(" SEVERE 9009 Could not connect to the remote admin URL 'file:/nowhere'."));
    assertEquals(1, count(" WARNING 9012 No uploads directory is configured. user=viewer"));
  }

  @Test
  void uncodedComEsriRecordsAreInternalServerErrors() throws Exception {
    // Other tests may already have written this line, so the count is compared with its value
    // before.
    long before = count(" SEVERE 9000 Internal server error.");
    Logger.getLogger("com.esri.some.library").severe("disk full");
    // A logger outside com.esri must add nothing to the REST log.
    Logger.getLogger("org.other").severe("not ours");
    assertEquals(before + 1, count(" SEVERE 9000 Internal server error."));
  }

  @Test
  void fineLevelsAreDebugLinesOfTheRawMessage() throws Exception {
    logger.fine("fine detail");
    logger.finest("finest detail");
    // At FINER the parameters are not applied, so "{0}" stays in the text.
    logger.log(Level.FINER, "finer {0} detail", new Object[] {"unused"});
    assertEquals(1, count(" DEBUG fine detail"));
    assertEquals(1, count(" DEBUG finest detail"));
    assertEquals(1, count(" DEBUG finer {0} detail"));
  }
}
