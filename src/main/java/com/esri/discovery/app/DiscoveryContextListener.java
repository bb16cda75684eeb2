/*
 * Bootstraps the web application when the servlet container starts and releases its shared
 * services when it stops. contextInitialized builds a local admin client, reads site settings
 * (directory security, bandwidth tracking), then takes its configuration either from the admin
 * site's services-directory properties or from a classpath properties file named in web.xml. That
 * configuration drives logging, allowed origins, callback and XSS options, and client properties.
 * An optional remote server file swaps in an admin client aimed at a remote admin URL, and
 * whichever client results is wrapped in a connector registered with AGSConnectorFactory and
 * DiscoveryFactory before the parser, pre-handlers, directory mappings, multipart handler, cache
 * and cluster manager are installed. contextDestroyed shuts these down, and the static helpers let
 * other code re-register directories, supply the web context URL and toggle factory flags.
 */
package com.esri.discovery.app;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.ClientFactory;
import com.esri.client.ClientProperties;
import com.esri.client.app.statistics.BandWidthUsageTracker;
import com.esri.client.app.util.FileCleanupUtil;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;
import com.esri.client.cache.InMemoryCache;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoveryAGSConnector;
import com.esri.discovery.DiscoveryConnectorProperties;
import com.esri.discovery.DiscoveryException;
import com.esri.discovery.app.admin.AdminSecurityPreHandler;
import com.esri.discovery.app.logging.DiscoveryLogger;
import com.esri.discovery.app.security.SecurityPreHandler;
import com.esri.discovery.cluster.CouchDBClusterManager;
import com.esri.rf.RFactory;
import com.esri.rf.multipart.DefaultMultipartRequestHandler;
import com.esri.rf.util.DirectoryFileHandler;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.openejb.client.Client;

/**
 * Registered as a servlet context listener; all mutable state is static, so the helpers below act
 * on the same process-wide factories as startup.
 */
public class DiscoveryContextListener implements ServletContextListener {

  // file path containing Discovery config params
  private static final String CONFIG_FILE_PARAM = "com.esri.discovery.CONFIG_FILE";
  // file path containing remote Discovery admin config params
  private static final String REMOTE_SERVER_FILE_PARAM = "com.esri.discovery.REMOTE_SERVER_FILE";

  /**
   * Keys looked up in the loaded config Properties; the three admin keys below are read only from
   * the remote server file.
   */
  private static final String LOG_LEVEL_PROPERTY = "logLevel";
  private static final String CONSOLE_LOGGING = "consoleLogging";
  private static final String ENABLE_SECURITY = "enableSecurity";
  private static final String CURRENT_VERSION_PROPERTY = "currentVersion";
  private static final String CURRENT_FULL_VERSION_PROPERTY = "currentFullVersion";
  private static final String ALLOWED_ORIGINS_PROPERTY = "allowedOrigins";
  public static final String CALLBACK_FNS_ENABLED = "callbackFunctionsEnabled";
  private static final String ADMIN_URL_PROPERTY = "adminUrl";
  private static final String ADMIN_USERNAME_PROPERTY = "adminUsername";
  private static final String ADMIN_PASSWORD_PROPERTY = "adminPassword";

  // file path containing Client params
  private static final String CLIENT_CONFIG_FILE_PARAM = "com.esri.client.CONFIG_FILE";
  // file path containing Client Helpers Links params
  private static final String CLIENT_HELPLINKS_CONFIG_FILE_PARAM = "com.esri.client.HELPLINKS_CONFIG_FILE";

  /**
   * Set only when config falls back to the web.xml file; it stays null when services-directory
   * properties supply the config.
   */
  private static String configFilePath = null;

  /**
   * Assigned as the last step of contextInitialized and shut down in contextDestroyed.
   */
  private static CouchDBClusterManager couchDBCluster = null;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext ctx = event.getServletContext();
    AdminClient adminClient = null;
    try {
      // A failure here aborts deployment by rethrowing as DiscoveryException, so nothing below
      // runs without an admin client.
      adminClient = new AdminClient();
    } catch (AdminClientException ae) {
      String message = "9010$ERROR_INIT_ADMIN_CLIENT";
      RUtil.logger().log(Level.SEVERE, message, ae);
      throw new DiscoveryException(message, ae);
    }

    // Site-level settings are read only for a configured site; otherwise startup just logs at FINE
    // and continues with factory defaults.
    if ((adminClient != null) && AdminClient.isSiteConfigured()) {
      try {
        // If this security lookup throws, the outer catch also skips bandwidth tracking and only
        // logs a warning without the exception.
        SecurityConfig sConfig = SecurityFactory.getSecurityConfig();
        if (sConfig.isVirtualDirsSecurityEnabled()) {
          RFactory.enableDirectoriesSecurity(true);
        }

        // bandWidthTracking.enabled
        try {
          // Nested try so a missing or malformed bandwidthTracking block is logged at CONFIG level
          // and never blocks startup or the security setting above.
          SystemProperties systemProperties = adminClient.getSystemProperties();
          if ((systemProperties != null) && systemProperties.has("bandWidthTracking")) {
            JSONObject bandWidthTracking = systemProperties.optJSONObject("bandWidthTracking");
            if (bandWidthTracking != null) {
              // Defaults to "false", so tracking starts only when the block says true;
              // parseBoolean ignores case, so "TRUE" also enables it.
              String enabled = bandWidthTracking.optString("enabled", "false");
              RUtil.logger().config("'bandWidthTracking.enabled' property: " + enabled);
              if (Boolean.parseBoolean(enabled)) {
                // bandWidthTracking.scheduledInterval
                int scheduledInterval = bandWidthTracking.optInt("scheduledInterval", 0);
                RUtil.logger().config("'bandWidthTracking.scheduledInterval' property: " + scheduledInterval);
                // An absent value reads as 0, and zero or negative values leave the tracker's own
                // interval untouched.
                if (scheduledInterval > 0) {
                  BandWidthUsageTracker.setScheduledInterval(scheduledInterval);
                }

                // Same rule as the interval: only a positive pool size overrides the tracker's
                // setting.
                int threadPoolSize = bandWidthTracking.optInt("threadPoolSize", 0);
                RUtil.logger().config("'bandWidthTracking.threadPoolSize' property: " + threadPoolSize);
                if (threadPoolSize > 0) {
                  BandWidthUsageTracker.setThreadPoolSize(threadPoolSize);
                }

                // start tracking
                BandWidthUsageTracker.startTracking();
              }
            }
          }
        } catch (Exception ignore) {
          RUtil.logger().config("Error getting 'bandWidthTrackingEnabled' property" + ignore.getMessage());
        }
      } catch (Exception e) {
        String message = "9028$ERROR_GETTING_DIRECTORIES_SECURITY_PROP";
        RUtil.logger().log(Level.WARNING, message);
      }
    } else {
      String message = "9017$SITE_NOT_INITIALIZED";
      RUtil.logger().log(Level.FINE, message);
    }

    Properties config = null;
    try {
      // Admin services-directory properties take priority over the config file, but only a map
      // with more than one entry becomes the config; e.g. a map holding just "enabled" still
      // applies the enabled flag while the file is loaded.
      Map<String, String> adminSDProp = AdminClient.getServicesDirectoryProperties();
      if (adminSDProp != null) {
        if (adminSDProp.size() > 1) {
          config = RUtil.convertMapToProperties(adminSDProp);
        }
        String enabled = adminSDProp.get("enabled");
        // parseBoolean(null) is false, so a map without an "enabled" entry also disables the
        // services directory.
        if (!Boolean.parseBoolean(enabled)) {
          RFactory.disableServicesDirectory(true);
        }
      }
    } catch (Exception e) {
      String message = "9030$ERROR_GETTING_SERVICES_DIRECTORIES_PROP";
      RUtil.logger().log(Level.WARNING, message);
    }

    // Fallback path: the web.xml init parameter is mandatory here, and an Error stops deployment
    // when it is missing.
    if (config == null) {
      configFilePath = ctx.getInitParameter(CONFIG_FILE_PARAM);
      if (RUtil.isEmptyString(configFilePath)) {
        throw new Error("The parameter '" + CONFIG_FILE_PARAM + "' must be specified in web.xml");
      }

      config = new Properties();
      // Resolved through the context class loader; a resource that cannot be found gives a null
      // stream, load fails, and deployment stops with an Error.
      try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilePath)) {
        config.load(in);
      } catch (Exception e) {
        throw new Error("Error loading config file: " + configFilePath, e);
      }
    }

    double currentVersion;
    try {
      String currentVersionStr = "11.50";
      currentVersion = Double.parseDouble(currentVersionStr);
    } catch (Exception e) {
      throw new Error("Current version not specified or incorrectly specified", e);
    }

    String currentFullVersion = "11.5.0";
    // These connector properties carry only the two version values and are handed to
    // DiscoveryAGSConnector further down.
    DiscoveryConnectorProperties.Builder builder = new DiscoveryConnectorProperties.Builder();
    DiscoveryConnectorProperties properties = builder.currentVersion(currentVersion).
            currentFullVersion(currentFullVersion).
            build();

    // The second argument is the fallback when the key is absent: console logging off, security
    // on.
    boolean consoleLogging = RUtil.bool(config.getProperty(CONSOLE_LOGGING), false);
    boolean enableSecurity = RUtil.bool(config.getProperty(ENABLE_SECURITY), true);
    // Resolved now but applied later by setLogLevel, after the optional remote-server block.
    Level logLevel = toLevel(config.getProperty(LOG_LEVEL_PROPERTY));
    // One fresh logger is installed for both RUtil and ClientUtil, so every later RUtil.logger()
    // call, including setLogLevel, targets it.
    Logger logger = new DiscoveryLogger();
    RUtil.setLogger(logger);
    ClientUtil.setLogger(logger);
    // Without console logging the logger loses its parent handlers and its own handlers;
    // setLogLevel adds a ConsoleHandler only when consoleLogging is true.
    if (!consoleLogging) {
        logger.setUseParentHandlers(false);
        Handler[] loggerHandlers = logger.getHandlers();
        if ((loggerHandlers != null) && (loggerHandlers.length > 0)) {
            for (Handler handler : loggerHandlers) {
                logger.removeHandler(handler);
            }
        }
    }

    String allowedOriginsStr = config.getProperty(ALLOWED_ORIGINS_PROPERTY);
    if (allowedOriginsStr != null) {
      allowedOriginsStr = allowedOriginsStr.trim();
      if (allowedOriginsStr.length() > 0) {
        // The trimmed list is split on commas with any surrounding whitespace, e.g. "a , b,c"
        // becomes ["a", "b", "c"]; an empty or blank value registers nothing.
        String[] allowedOrigins = allowedOriginsStr.split("\\s*,\\s*");
        RFactory.registerAllowedOrigins(allowedOrigins);
      }
    }

    String callbackFnStr = config.getProperty(CALLBACK_FNS_ENABLED);
    // Set only when the key is present and non-empty, so the factory keeps its default otherwise.
    if ((callbackFnStr != null) && (callbackFnStr.length() > 0)) {
      RFactory.setCallbackFunctionsEnabled(Boolean.parseBoolean(callbackFnStr));
    }
    
    // disableXSSOptions
    String disableXSSOptions = config.getProperty("disableXSSOptions");
    if (disableXSSOptions != null) {
        boolean disableXSS = Boolean.parseBoolean(disableXSSOptions);
        // Only a true value reaches RFactory; "false" or any other text leaves the factory as it
        // was.
        if (disableXSS) {
            RFactory.setXSSOptions(disableXSS);
        }
    }

    // process client config file
    ClientProperties clientConfigProp = new ClientProperties();
    // The whole config is handed to ClientProperties, so client settings come from the same source
    // chosen above.
    clientConfigProp.setProperties(config);
    ClientFactory.setClientProperties(clientConfigProp);

    // process client HelpLinks config file
    String clientHelpLinksConfigFilePath = ctx.getInitParameter(CLIENT_HELPLINKS_CONFIG_FILE_PARAM);
    // The HelpLinks file is required whichever config source was used; a missing parameter or
    // unloadable file stops deployment.
    if (RUtil.isEmptyString(clientHelpLinksConfigFilePath)) {
      throw new Error("The parameter '" + CLIENT_HELPLINKS_CONFIG_FILE_PARAM + "' must be specified in web.xml");
    }
    
    ClientProperties clientHelpLinksConfigProp = new ClientProperties();
    try (InputStream in = Thread.currentThread().getContextClassLoader().
                getResourceAsStream(clientHelpLinksConfigFilePath)) {
      clientHelpLinksConfigProp.load(in);
      ClientFactory.setHelpLinkProperties(clientHelpLinksConfigProp);      
    } catch (Exception e) {
      throw new Error("Error loading client HelpLinks config file: " + clientHelpLinksConfigFilePath, e);
    }    

    // check for remote config file
    String remoteServerFilePath = ctx.getInitParameter(REMOTE_SERVER_FILE_PARAM);
    // Optional; when present, the startup admin client is replaced and the remote one is used for
    // the connector and directory registration below.
    if (!RUtil.isEmptyString(remoteServerFilePath)) {
      Properties adminConfig = new Properties();
      try (InputStream in = Thread.currentThread().getContextClassLoader().
                getResourceAsStream(remoteServerFilePath)) {
        adminConfig.load(in);
      } catch (Exception e) {
        throw new Error("Error loading remote server config file: " + remoteServerFilePath, e);
      }

      String adminUrl = adminConfig.getProperty(ADMIN_URL_PROPERTY);
      // Only adminUrl is required; username and password are passed through even if absent.
      if (RUtil.isEmptyString(adminUrl)) {
        throw new DiscoveryException("adminUrl property not specified in remote server config file: " +
                remoteServerFilePath);
      }

      String adminUsername = adminConfig.getProperty(ADMIN_USERNAME_PROPERTY);
      String adminPassword = adminConfig.getProperty(ADMIN_PASSWORD_PROPERTY);

      // init admin client with remote server params
      adminClient = new AdminClient(adminUrl, adminUsername, adminPassword);

      // need to set logLevel here so we log the following message
      setLogLevel(logLevel, consoleLogging);

      try {
        // Used as a connectivity probe; any Throwable aborts startup with the admin URL in the
        // log.
        adminClient.getFolderNames();
      } catch (Throwable e) {
        String message = "9009$ERROR_CONNECTING_REMOTE_ADMIN_CLIENT";
        RUtil.logger().log(Level.SEVERE, message, new Object[]{adminUrl});
        throw new DiscoveryException(message, e);
      }
    }

    setLogLevel(logLevel, consoleLogging);

    // The same connector instance goes to both factories, so proxies and the REST layer share one
    // admin client.
    DiscoveryAGSConnector connector = new DiscoveryAGSConnector(properties, adminClient);
    // set connector
    AGSConnectorFactory.setConnector(connector);
    // set proxy factory
    DiscoveryFactory.setConnector(connector);

    // register our DiscoveryRequestParser
    RFactory.registerParserClass(DiscoveryRequestParser.class);

    // The security pre-handler depends on config, while the admin pre-handler below is always
    // registered.
    if (enableSecurity) {
      // register our security pre-handler
      RFactory.registerPreHandler(new SecurityPreHandler());
    }

    // register our AdminSecurityPreHandler
    RFactory.registerPreHandler(new AdminSecurityPreHandler());

    // add mappings for each directory
    registerServerDirectories(adminClient, true /*registerUploadDirectory*/);

    // add multipart handler
    RFactory.registerMultipartRequestHandlerClass(DefaultMultipartRequestHandler.class);

    // add cache
    Cache cache = new InMemoryCache(20000);
    // The cache is installed process-wide through CacheFactory.
    CacheFactory.setCache(cache);

    // retry on remote exceptions
    System.setProperty("openejb.client.requestretry", "true");
    Client.addRetryCondition(RemoteException.class);

    couchDBCluster = new CouchDBClusterManager();

    RUtil.logger().info("9011$APP_INIT_COMPLETE");
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    // Shuts down the factory, cluster manager, file cleanup and bandwidth tracker in that order.
    DiscoveryFactory.close();
    couchDBCluster.shutdown();
    FileCleanupUtil.shutdown();
    BandWidthUsageTracker.stopTracking();
  }

  /**
   * Sets the Java logging Level. If specified Level is null, the default is INFO. If
   * consoleLogging is true and the logger has no handlers, also adds a console logging handler.
   *
   * @param level
   * @param consoleLogging
   */
  private static void setLogLevel(
          Level level,
          boolean consoleLogging) {

    // toLevel can return null when the global logger has no explicit level, which ends up here as
    // INFO.
    if (level == null) {
      level = Level.INFO;
    }

    Logger logger = RUtil.logger();
    logger.setLevel(level);
    logger.setUseParentHandlers(false);
    Handler[] loggerHandlers = logger.getHandlers();
    // A ConsoleHandler is added only when the logger has none, so repeated calls never duplicate
    // console output.
    if (((loggerHandlers == null) || (loggerHandlers.length == 0)) && consoleLogging) {
        logger.addHandler(new ConsoleHandler());
    }
  }

  /**
   * Callable again after startup; with false the named directories are still remapped but no
   * uploads folder is registered.
   */
  public static void registerServerDirectories(AdminClient adminClient, boolean registerUploadDirectory) {
    if ((adminClient == null) || !AdminClient.isSiteConfigured()) {
      return;
    }

    // clear previous named directories
    DirectoryFileHandler.clearDirectoryMappings();

    try {
      ServerDirectory[] directories = adminClient.getAllDirectories();
      if (RUtil.isEmptyArray(directories)) {
        RUtil.logger().warning("9012$NO_UPLOAD_DIRS_CONFIGURED");
      } else {
        String uploadsDir = null;
        for (ServerDirectory directory : directories) {
          ServerDirectoryType directoryType = directory.getDirectoryType();
          // Only these five directory types are exposed as named directories; any other type is
          // skipped.
          if ((directoryType == ServerDirectoryType.OUTPUT) || (directoryType == ServerDirectoryType.CACHE)
                  || (directoryType == ServerDirectoryType.JOBS) || (directoryType == ServerDirectoryType.KML)
                  || (directoryType == ServerDirectoryType.UPLOADS)) {
            DirectoryFileHandler.addNamedDirectory(
                    directory.getName(),
                    directory.getDirectoryPath(),
                    directoryType.toString(),
                    false);
          }

          // Only the first UPLOADS directory feeds the multipart handler; uploadsDir stays null
          // when registerUploadDirectory is false.
          if ((uploadsDir == null) && (directoryType == ServerDirectoryType.UPLOADS)) {
            if (registerUploadDirectory) {
              uploadsDir = directory.getDirectoryPath();
              // E.g. an uploads path "/data/uploads" yields "/data/uploads/scratch"; mkdir creates
              // only that last level, and on failure the uploads path itself is used.
              String sFolderName = uploadsDir + File.separator + "scratch";
              File sFolder = new File(sFolderName);
              if (!(sFolder.exists() && sFolder.isDirectory())) {
                // try to make scratch folder
                if (!sFolder.mkdir()) {
                  // else use uploads dir as is
                  sFolderName = uploadsDir;
                }
              }

              DefaultMultipartRequestHandler.registerUploadsDirectory(sFolderName);
              RUtil.logger().finest("Uploads directory: " + sFolderName);
            }
          }
        }

        // Warns when uploads were requested but no UPLOADS directory was found.
        if ((uploadsDir == null) && registerUploadDirectory) {
          RUtil.logger().warning("9012$NO_UPLOAD_DIRS_CONFIGURED");
        }
      }
    } catch (Exception e) {
      String message = "9013$ERROR_CONFIG_SERVER_DIR";
      RUtil.logger().log(Level.SEVERE, message, e);
    }
  }

  public static void registerWebContextURL(final AdminClient adminClient) {
    if (adminClient == null) {
      return;
    }

    // The Callable computes the value ClientUtil.passThruCache associates with the "WebContextURL"
    // key.
    ClientUtil.passThruCache("WebContextURL", new Callable<String>() {
       @Override
       public String call() throws Exception {
         // get the Web Context URL
         String absoluteContextUrl = "";
         SystemProperties discoverySystemProperties = null;
         // A failed lookup is swallowed and yields the empty string.
         try {
           discoverySystemProperties = adminClient.getSystemProperties();
         } catch (Exception ignore) {
         }
         if ((discoverySystemProperties != null) && discoverySystemProperties.has("WebContextURL")) {
           absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
           // One trailing slash is removed, e.g. "host/ctx/" becomes "host/ctx"; a second one
           // would remain.
           if (absoluteContextUrl.endsWith("/")) {
             absoluteContextUrl = absoluteContextUrl.substring(0, (absoluteContextUrl.length() - 1));
           }
         }
         return absoluteContextUrl;
       }
     });
  }

  private static Level toLevel(String levelName) {
    if (levelName == null) {
      // With no configured name, the global logger's level is used, which may be null and then
      // becomes INFO in setLogLevel.
      return Logger.getLogger("global").getLevel();
    }

    // Matching ignores case and surrounding spaces, e.g. " Warning " gives WARNING; unrecognised
    // names fall back to the global logger's level.
    String levelNameNorm = StringUtil.normalize(levelName.trim(), StringUtil.LOWER);
    if (levelNameNorm.equals("off"))
        return Level.OFF;
    if (levelNameNorm.equals("severe"))
        return Level.SEVERE;
    if (levelNameNorm.equals("warning"))
        return Level.WARNING;
    if (levelNameNorm.equals("info"))
        return Level.INFO;
    if (levelNameNorm.equals("config"))
        return Level.CONFIG;
    if (levelNameNorm.equals("fine"))
        return Level.FINE;
    if (levelNameNorm.equals("finer"))
        return Level.FINER;
    if (levelNameNorm.equals("finest"))
        return Level.FINEST;
    if (levelNameNorm.equals("all"))
        return Level.ALL;
    return Logger.getLogger("global").getLevel();
  }

  /**
   * Thin wrapper so other code can toggle the services directory without depending on RFactory.
   */
  public static void disableServicesDirectory(boolean servicesDirectoryDisabled) {
    RFactory.disableServicesDirectory(servicesDirectoryDisabled);
  }

  /**
   * Only sets the factory flag; the connector is not rebuilt here.
   */
  public static void reInitializeConnector() {
    RFactory.setConnectorReInitialized(true);
  }

  /**
   * Returns null when the config came from the admin services-directory properties rather than the
   * file.
   */
  public static String getConfigFilePath() {
    return configFilePath;
  }
}
