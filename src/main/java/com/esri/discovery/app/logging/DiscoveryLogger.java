/*
 * Bridges java.util.logging to the product's logging framework. Each overridden method sends the
 * message to one shared product logger, at debug for FINE, FINER and FINEST or as a level-mapped
 * SimpleLogCode template otherwise, and then passes it on to the JDK logic through super.log. The
 * constructor also attaches a single DiscoveryLogHandler to the "com.esri" logger, so records from
 * any com.esri.* logger reach the product logger through publish. Both routes rely on
 * toDiscoveryLogLevel to translate levels.
 */
package com.esri.discovery.app.logging;

import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 *
 * DiscoveryLogger replaces the default JDK java.util.logging.Logger. All log messages are written using the product's
 * logging framework.
 */
public class DiscoveryLogger extends Logger {

    /**
     * Created once when the class loads, from the default log, etc and stats directories, and
     * shared by every instance and by the inner handler.
     */
    private static com.esri.arcgis.discovery.logging.Logger discoveryLogger = LoggerFactory.getRestLogger(
            PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    public DiscoveryLogger() {
        // The null argument means no resource bundle, so messages are passed on as given.
        super("arcgis.handlers.rest", null);
        Logger loggerNS = Logger.getLogger("com.esri"); //configure handler for every com.esri.* logger
        // Stops com.esri.* records from also going to the root logger's handlers, so the handler
        // below is where they are published.
        loggerNS.setUseParentHandlers(false);
        // One handler serves every instance, so a second DiscoveryLogger adds none.
        if (Arrays.stream(loggerNS.getHandlers()).noneMatch(h -> h instanceof DiscoveryLogHandler)) {
            loggerNS.addHandler(new DiscoveryLogHandler());
        }
        // FINEST lets records of every level through, for com.esri.* loggers that inherit this
        // level, so filtering is left to the product logger.
        loggerNS.setLevel(Level.FINEST);
    }

    @Override
    public void finest(String msg) {
        discoveryLogger.debug(msg);
        super.log(Level.FINEST, msg);
    }

    @Override
    public void severe(String msg) {
        SimpleLogCode template = new SimpleLogCode(msg, new Object[]{});
        // The message becomes a template with no parameters, and the username passed along is
        // whatever that template reports.
        discoveryLogger.log(toDiscoveryLogLevel(Level.SEVERE), template, null, template.username(), -1.0, new String[]{});
        super.log(Level.SEVERE, msg);
    }

    @Override
    public void warning(String msg) {
        SimpleLogCode template = new SimpleLogCode(msg, new Object[]{});
        discoveryLogger.log(toDiscoveryLogLevel(Level.WARNING), template, null, template.username(), -1.0, new String[]{});
        super.log(Level.WARNING, msg);
    }

    @Override
    public void info(String msg) {
        SimpleLogCode template = new SimpleLogCode(msg, new Object[]{});
        discoveryLogger.log(toDiscoveryLogLevel(Level.INFO), template, null, template.username(), -1.0, new String[]{});
        super.log(Level.INFO, msg);
    }

    @Override
    public void log(Level clientLevel, String msg) {
        // Levels are compared by identity. For example, CONFIG fails all three tests and falls
        // through to toDiscoveryLogLevel, which maps it to WARNING.
        if (clientLevel == Level.FINEST || clientLevel == Level.FINER || clientLevel == Level.FINE) {
            discoveryLogger.debug(msg);
        } else {
            SimpleLogCode template = new SimpleLogCode(msg, new Object[]{});
            discoveryLogger.log(toDiscoveryLogLevel(clientLevel), template, null, template.username(), -1.0, new String[]{});
        }
        super.log(clientLevel, msg);
    }

    @Override
    public void fine(String msg) {
        discoveryLogger.debug(msg);
        super.log(Level.FINE, msg);
    }

    @Override
    public void finer(String msg) {
        discoveryLogger.debug(msg);
        super.log(Level.FINER, msg);
    }

    @Override
    public void log(Level clientLevel, String msg, Throwable thrown) {
        if (clientLevel == Level.FINEST || clientLevel == Level.FINER || clientLevel == Level.FINE) {
            discoveryLogger.debug(msg);
            // The throwable is written as a second debug entry, separate from the message.
            discoveryLogger.debug(thrown);
        } else {
            SimpleLogCode template = new SimpleLogCode(msg, new Object[]{});
            // This overload takes the throwable directly, so no username or extra arguments are
            // supplied, unlike the other template calls.
            discoveryLogger.log(toDiscoveryLogLevel(clientLevel), template, thrown);
        }
        super.log(clientLevel, msg, thrown);
    }

    @Override
    public void log(Level clientLevel, String msg, Object params[]) {
        if (clientLevel == Level.FINEST || clientLevel == Level.FINER || clientLevel == Level.FINE) {
            // Only the raw message reaches the debug entry. The params are used only in the
            // template branch below.
            discoveryLogger.debug(msg);
        } else {
            SimpleLogCode template = new SimpleLogCode(msg, params);
            discoveryLogger.log(toDiscoveryLogLevel(clientLevel), template, null, template.username(), -1.0, new String[]{});
        }
        super.log(clientLevel, msg, params);
    }

    /**
     * JDK handler implementation that forwards logs to ArcGIS logger.
     */
    public class DiscoveryLogHandler extends Handler {

        /**
         * Converts one JDK record into product log entries. The record's level picks the product
         * level through toDiscoveryLogLevel.
         */
        @Override
        public void publish(LogRecord record) {
            String loggerName = record.getLoggerName();
            // Although the handler sits on "com.esri", the prefix check keeps out any record whose
            // logger name lacks that prefix.
            if (loggerName.startsWith("com.esri")) {
                SimpleLogCode template = new SimpleLogCode(record.getMessage(), new Object[]{}); //don't resolve message
                Throwable thrown = record.getThrown();
                String username = template.username();
                // Without a username, the template and any throwable become two entries at the
                // same mapped level. With a username, the throwable is logged only at debug.
                if (username == null || username.isEmpty()) {
                    discoveryLogger.log(toDiscoveryLogLevel(record.getLevel()), template, new String[]{});
                    if (thrown != null) {
                        discoveryLogger.log(toDiscoveryLogLevel(record.getLevel()), template, thrown);
                    }
                } else {
                    discoveryLogger.log(toDiscoveryLogLevel(record.getLevel()), template, null, username, -1.0, new String[]{});
                    if (thrown != null) {
                        discoveryLogger.debug(thrown);
                    }
                }
            }

        }

        /**
         * Records go straight to the product logger, so there is nothing here to flush or release.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
        }
    }

    /**
     * The mapping is by identity. A null level gives WARNING, as does any level not listed, such
     * as CONFIG or ALL. FINE, FINER and FINEST all collapse into DEBUG.
     */
    private static com.esri.arcgis.discovery.logging.Level toDiscoveryLogLevel(Level jdkLogLevel) {
        if (jdkLogLevel == null)
            return com.esri.arcgis.discovery.logging.Level.WARNING;

        if (jdkLogLevel == Level.SEVERE) {
            return com.esri.arcgis.discovery.logging.Level.SEVERE;
        } else if (jdkLogLevel == Level.WARNING) {
            return com.esri.arcgis.discovery.logging.Level.WARNING;
        } else if (jdkLogLevel == Level.INFO) {
            return com.esri.arcgis.discovery.logging.Level.INFO;
        } else if (jdkLogLevel == Level.FINE) {
            return com.esri.arcgis.discovery.logging.Level.DEBUG;
        } else if (jdkLogLevel == Level.FINER) {
            return com.esri.arcgis.discovery.logging.Level.DEBUG;
        } else if (jdkLogLevel == Level.FINEST) {
            return com.esri.arcgis.discovery.logging.Level.DEBUG;
        } else if (jdkLogLevel == Level.OFF) {
            return com.esri.arcgis.discovery.logging.Level.OFF;
        } else
            return com.esri.arcgis.discovery.logging.Level.WARNING;
    }

    /**
     * This is the reverse translation. VERBOSE becomes FINER and DEBUG becomes FINEST, so a round
     * trip of FINE through DEBUG returns FINEST. A null or unlisted level gives WARNING.
     */
    private static Level toJDKLevel(com.esri.arcgis.discovery.logging.Level logLevel) {
        if (logLevel == null)
            return Level.WARNING;

        if (logLevel == com.esri.arcgis.discovery.logging.Level.SEVERE) {
            return Level.SEVERE;
        } else if (logLevel == com.esri.arcgis.discovery.logging.Level.WARNING) {
            return Level.WARNING;
        } else if (logLevel == com.esri.arcgis.discovery.logging.Level.INFO) {
            return Level.INFO;
        } else if (logLevel == com.esri.arcgis.discovery.logging.Level.FINE) {
            return Level.FINE;
        } else if (logLevel == com.esri.arcgis.discovery.logging.Level.VERBOSE) {
            return Level.FINER;
        } else if (logLevel == com.esri.arcgis.discovery.logging.Level.DEBUG) {
            return Level.FINEST;
        } else if (logLevel == com.esri.arcgis.discovery.logging.Level.OFF) {
            return Level.OFF;
        } else
            return Level.WARNING;
    }
}
