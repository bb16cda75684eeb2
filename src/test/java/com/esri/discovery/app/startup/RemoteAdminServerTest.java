/*
 * Checks that startup depends on a remote admin server file named by a context param. Each test
 * writes the file into the site's conf folder, starts the webapp with that param, and expects 200
 * from /rest/info only when the admin URL can be read; an unreachable or missing URL leaves the
 * webapp answering 503.
 */
package com.esri.discovery.app.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.esri.discovery.app.WebAppTestBase;

/**
 * Context param com.esri.discovery.REMOTE_SERVER_FILE: the listener builds its admin client from
 * the named file and checks it before the application starts.
 */
class RemoteAdminServerTest extends WebAppTestBase {

  private static final String NAME = "remote";
  private static final String PARAM = "<context-param><param-name>com.esri.discovery.REMOTE_SERVER_FILE</param-name>"
      + "<param-value>remote-admin.properties</param-value></context-param>";

  @AfterEach
  void stopWebapp() throws Exception {
    // Each test starts its own webapp with its own file, so it is stopped after each one.
    stop();
  }

  private static void startWithRemoteFile(String properties) throws Exception {
    conf(NAME).mkdirs();
    Files.writeString(new File(conf(NAME), "remote-admin.properties").toPath(), properties);
    startWithParams(NAME, site -> { }, PARAM);
  }

  @Test
  void aReadableRemoteSiteStartsTheApplication() throws Exception {
    String siteFolder = new File("target/test-work/" + NAME).getAbsoluteFile().toURI().toString();
    // The site's own folder as a file URI, with its trailing slash removed, serves as the admin
    // URL.
    startWithRemoteFile("adminUrl=" + siteFolder.replaceAll("/$", "") + "\nadminUsername=admin\nadminPassword=admin.pass1\n");
    assertEquals(200, get("/rest/info?f=json").statusCode());
  }

  @Test
  void anUnreachableAdminUrlAbortsStartUp() throws Exception {
    int port;
    // Binding port 0 gets a free port; the socket is closed at once, so nothing listens there when
    // startup tries to connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String url = "http://localhost:" + port + "/arcgis/admin";
    startWithRemoteFile("adminUrl=" + url + "\n");
    assertEquals(503, get("/rest/info?f=json").statusCode());
    // The failed connection is logged at SEVERE with code 9009 and the URL.
    assertTrue(restLog(NAME).contains("SEVERE 9009 Could not connect to the remote admin URL '" + url + "'."),
        restLog(NAME));
  }

  @Test
  void aMissingAdminUrlAbortsStartUp() throws Exception {
    startWithRemoteFile("adminUsername=admin\n");
    assertEquals(503, get("/rest/info?f=json").statusCode());
  }
}
