package com.esri.discovery.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.jetty.ee10.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the real webapp, joined by its web.xml, in an in-process Jetty under /arcgis, over a
 * copy of the stand-in site that a test class may change first. Each test class runs in its own
 * JVM, since the framework keeps its registrations in static state.
 */
public abstract class WebAppTestBase {

  protected static Server server;
  protected static String base;

  /**
   * Starts the webapp over stubs/site/site.json as changed by siteChanges, with its own copy of
   * the REST config file, whose keys configKeyValues (name, value, ...) replace.
   */
  protected static void start(String name, Consumer<JSONObject> siteChanges, String... configKeyValues)
      throws Exception {
    startWithParams(name, siteChanges, "", configKeyValues);
  }

  /** As above, with more context-param elements for web.xml (files they name go in conf(name)). */
  protected static void startWithParams(String name, Consumer<JSONObject> siteChanges, String contextParams,
      String... configKeyValues) throws Exception {
    JSONObject site = new JSONObject(Files.readString(new File("stubs/site/site.json").toPath()));
    siteChanges.accept(site);
    File work = new File("target/test-work/" + name);
    work.mkdirs();
    new File(work, "logs/rest.log").delete();
    File siteFile = new File(work, "site.json");
    Files.writeString(siteFile.toPath(), site.toString(2));
    System.setProperty("discovery.site", siteFile.getPath());
    System.setProperty("discovery.work", work.getPath());

    Properties config = new Properties();
    try (InputStream in = new FileInputStream("src/main/resources/discovery-rest.properties")) {
      config.load(in);
    }
    for (int i = 0; i < configKeyValues.length; i += 2) {
      config.setProperty(configKeyValues[i], configKeyValues[i + 1]);
    }
    File conf = conf(name);
    conf.mkdirs();
    try (OutputStream out = new FileOutputStream(new File(conf, name + "-rest.properties"))) {
      config.store(out, null);
    }
    File overrideXml = new File(work, "override-web.xml");
    Files.writeString(overrideXml.toPath(), "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\">"
        + "<context-param><param-name>com.esri.discovery.CONFIG_FILE</param-name><param-value>" + name
        + "-rest.properties</param-value></context-param>" + contextParams + "</web-app>");

    server = new Server(0);
    WebAppContext webapp = new WebAppContext();
    webapp.setContextPath("/arcgis");
    webapp.setWar("src/main/webapp");
    webapp.setParentLoaderPriority(true);
    webapp.setExtraClasspath(conf.getAbsolutePath());
    webapp.addOverrideDescriptor(overrideXml.getAbsolutePath());
    webapp.addServletContainerInitializer(new JettyJasperInitializer());
    server.setHandler(webapp);
    server.start();
    base = "http://localhost:" + server.getURI().getPort() + "/arcgis";
  }

  /** Adds to the site a copy of its service named name, in the root folder under rootName. */
  protected static void copyToRootFolder(JSONObject site, String name, String rootName) {
    JSONArray services = site.getJSONArray("services");
    for (int i = 0; i < services.length(); i++) {
      if (services.getJSONObject(i).getString("name").equals(name)) {
        services.put(new JSONObject(services.getJSONObject(i).toString()).put("folder", "/").put("name", rootName));
      }
    }
  }

  /** The folder on the webapp's classpath that holds the REST config file of the named start. */
  protected static File conf(String name) {
    return new File("target/test-work/" + name + "/conf");
  }

  /** The REST log of the site of the named start. */
  protected static String restLog(String name) throws IOException {
    return Files.readString(new File("target/test-work/" + name + "/logs/rest.log").toPath());
  }

  protected static void stop() throws Exception {
    if (server != null) {
      server.stop();
    }
  }

  /** A client that keeps cookies and does not follow redirects. */
  protected static HttpClient client() {
    return HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NEVER).build();
  }

  protected static HttpResponse<String> get(HttpClient client, String path) throws IOException, InterruptedException {
    return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  protected static HttpResponse<String> get(String path) throws IOException, InterruptedException {
    return get(client(), path);
  }

  /** POSTs a form of name/value pairs. */
  protected static HttpResponse<String> post(HttpClient client, String path, String... nameValues)
      throws IOException, InterruptedException {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < nameValues.length; i += 2) {
      form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
    }
    return client.send(HttpRequest.newBuilder(URI.create(base + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
  }

  protected static JSONObject json(HttpResponse<String> response) {
    return new JSONObject(response.body());
  }

  /** Signs in through /rest/login; the client keeps the agstoken cookie. */
  protected static HttpResponse<String> signIn(HttpClient client, String username, String password)
      throws IOException, InterruptedException {
    return post(client, "/rest/login", "username", username, "password", password);
  }

  /** Signs in as the site's administrator through /rest/admin/login; the client keeps agsadmin. */
  protected static HttpResponse<String> adminSignIn(HttpClient client) throws IOException, InterruptedException {
    return post(client, "/rest/admin/login?f=json", "username", "admin", "password", "admin.pass1");
  }
}
