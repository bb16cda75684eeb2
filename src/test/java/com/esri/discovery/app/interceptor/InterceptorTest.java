/*
 * Compiles a probe source kept as a test resource and packs its classes into a jar. It then lays
 * out four interceptor folders, each holding that jar and a config.json that lists interceptor
 * classes with their URL patterns, orders and enabled flags. The site registers the probes and
 * solo folders. The tests load folders through the admin endpoints and read the X-Tag response
 * headers, which list the Tag interceptors that ran, in the order they ran. Most tests first
 * reload the registered list, so their results do not depend on which folders an earlier test
 * loaded.
 */
package com.esri.discovery.app.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.discovery.app.WebAppTestBase;

import jakarta.servlet.Servlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.tools.ToolProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Interceptors from a jar the test compiles (Probes.java.txt: classes the webapp cannot see
 * otherwise), loaded through the admin URLs and run around REST requests.
 */
class InterceptorTest extends WebAppTestBase {

  /**
   * All generated sources, classes, jars and folders go under this directory.
   */
  private static final File WORK = new File("target/test-work/interceptor");
  /**
   * One client signed in as admin in startWebapp, shared by every call to the load endpoints.
   */
  private static HttpClient admin;

  @BeforeAll
  static void startWebapp() throws Exception {
    Path jar = buildJar();
    // Probes holds two enabled Tag entries (orders 2 and 1) and one disabled Tag entry on
    // /rest/info, plus Rewrite, Refuse and Probe. The tests expect tags "1","2", so entries run by
    // ascending order and the disabled order-3 tag never runs.
    folder("probes", jar, "[" + tag("/rest/info", 2, true) + "," + tag("/rest/info", 1, true) + ","
        + tag("/rest/info", 3, false) + "," + entry("Rewrite", "/rest/info", 4) + ","
        + entry("Refuse", "/rest/self", 5) + "," + entry("Probe", "/FeatureServer", 6) + "]");
    // Solo and late both tag /rest/services; loading late as well puts its "8" ahead of solo's
    // "9".
    folder("solo", jar, "[" + tag("/rest/services", 9, true) + "]");
    folder("late", jar, "[" + tag("/rest/services", 8, true) + "]");
    // This folder names a Probes$Nope class, and loading it is expected to fail.
    folder("bad", jar, "[" + entry("Nope", "/rest/info", 1) + "]");
    // The extra "allowedOrigins" setting is what the CORS header check in the side-method test
    // relies on.
    start("interceptor", site -> site.put("interceptors", registered()), "allowedOrigins", "https://apps.test");
    admin = client();
    // The user sign-in comes first and the admin sign-in follows on the same client.
    signIn(admin, "admin", "admin.pass1");
    adminSignIn(admin);
  }

  @AfterAll
  static void stopWebapp() throws Exception {
    stop();
  }

  private static JSONArray registered() {
    return new JSONArray().put("probes.interceptor").put("solo.interceptor");
  }

  /**
   * Builds a config entry as JSON text; for example entry("Refuse", "/rest/self", 5) gives
   * {"interceptorClass":"probe.Probes$Refuse","urlPatterns":["/rest/self"],"order":5}.
   */
  private static String entry(String simpleName, String pattern, int order) {
    return "{\"interceptorClass\":\"probe.Probes$" + simpleName + "\",\"urlPatterns\":[\"" + pattern + "\"],\"order\":"
        + order + "}";
  }

  private static String tag(String pattern, int order, boolean enabled) {
    // An entry's text has exactly one "}", so the replace inserts "enabled" just before the
    // closing brace.
    return entry("Tag", pattern, order).replace("}", ",\"enabled\":" + enabled + "}");
  }

  /** Compiles Probes.java.txt against the webapp's classes and packs the classes into a jar. */
  private static Path buildJar() throws Exception {
    Path src = WORK.toPath().resolve("src/probe/Probes.java");
    Path classes = WORK.toPath().resolve("classes");
    Files.createDirectories(src.getParent());
    // The resource name is relative, so it resolves next to this class's package; if the resource
    // is missing, in is null and the read fails.
    try (InputStream in = InterceptorTest.class.getResourceAsStream("Probes.java.txt")) {
      Files.write(src, in.readAllBytes());
    }
    // The classpath holds the webapp's own compiled classes and the jar or folder that provides
    // the Servlet API, which the probe source compiles against.
    String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
        + Path.of(Servlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // The null streams make the compiler use the standard streams, and an exit code of 0 means the
    // compile succeeded.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", cp,
        src.toString()));
    Path jar = WORK.toPath().resolve("probes.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()));
        Stream<Path> files = Files.walk(classes)) {
      // The cast turns the stream's iterator into an Iterable so a for-each loop can walk it; only
      // files become jar entries.
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        // Jar entry names must use '/', whatever the platform's separator is.
        out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
        out.write(Files.readAllBytes(file));
      }
    }
    return jar;
  }

  private static void folder(String name, Path jar, String config) throws Exception {
    Path dir = WORK.toPath().resolve("interceptors/" + name);
    Files.createDirectories(dir);
    // Replacing an existing jar lets the test run again over an old work folder.
    Files.copy(jar, dir.resolve("probes.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    Files.writeString(dir.resolve("config.json"), config);
  }

  private static boolean load(String name) throws Exception {
    return json(post(admin, "/rest/admin/interceptor/loadEnterpriseInterceptor?f=json&interceptorFileName=" + name))
        .getBoolean("success");
  }

  private static void loadRegistered() throws Exception {
    HttpResponse<String> response = post(admin, "/rest/admin/interceptor/loadRegisteredEnterpriseInterceptors?f=json");
    assertTrue(json(response).getBoolean("success"), response.body());
  }

  private static List<String> tags(HttpResponse<?> response) {
    return response.headers().allValues("X-Tag");
  }

  @Test
  void loadsAFolderAndRefusesAMissingOrBadOne() throws Exception {
    loadRegistered();
    // Right after a reload only solo is active, so a single "9".
    assertEquals(List.of("9"), tags(get("/rest/services?f=json")));
    assertTrue(load("late"));
    HttpResponse<String> response = get("/rest/services?f=json");
    assertEquals(200, response.statusCode(), response.body());
    assertEquals(List.of("8", "9"), tags(response));
    // Loading a folder that does not exist fails, and so does loading one whose class cannot be
    // found; both only report success false.
    assertFalse(load("absent"));
    assertFalse(load("bad"));
  }

  @Test
  void loadRegisteredStartsOverFromTheSiteList() throws Exception {
    // Late is loaded by hand, and the reload must drop it again, leaving only the site's list.
    assertTrue(load("late"));
    loadRegistered();
    assertEquals(List.of("9"), tags(get("/rest/services?f=json")));
    assertEquals(List.of("1", "2"), tags(get("/rest/info?f=json")));
  }

  @Test
  void loadRegisteredGoesOnPastAFailingNameAndReportsIt() throws Exception {
    // The first listed name is expected to fail; the reload still goes on to load solo and reports
    // success false overall. The finally block restores the registered list.
    SiteManager.getInstance().site().put("interceptors", new JSONArray().put("late").put("solo.interceptor"));
    try {
      assertFalse(json(post(admin, "/rest/admin/interceptor/loadRegisteredEnterpriseInterceptors?f=json"))
          .getBoolean("success"));
      assertEquals(List.of("9"), tags(get("/rest/services?f=json")));
    } finally {
      SiteManager.getInstance().site().put("interceptors", registered());
    }
  }

  @Test
  void theServiceReadsAndWritesThroughTheInterceptorSideMethods() throws Exception {
    loadRegistered();
    HttpResponse<String> info = get("/rest/info/old?f=json");
    // A newline in the body shows that the answer was rewritten after the service wrote it. The
    // CORS header from allowedOrigins must arrive, and "seen" must show that the interceptor could
    // read that header back.
    assertTrue(info.body().contains("\n"), info.body());
    assertEquals(List.of("https://apps.test"), info.headers().allValues("Access-Control-Allow-Origin"));
    assertTrue(json(info).getString("seen").contains("Access-Control-Allow-Origin"), info.body());
    // An unknown path below the intercepted one answers 403, and the interceptor sees that status
    // in what it reads back.
    HttpResponse<String> refused = get("/rest/info/old/nosuch?f=json");
    assertEquals(403, refused.statusCode(), refused.body());
    assertTrue(json(refused).getString("seen").contains("403"), refused.body());
  }

  @Test
  void enabledMatchingInterceptorsRunInOrderAndMayChangeOrRefuse() throws Exception {
    loadRegistered();
    HttpResponse<String> info = get("/rest/info/old?f=json");
    assertEquals(List.of("1", "2"), tags(info));
    JSONObject body = json(info);
    assertTrue(body.getBoolean("intercepted"), info.body());
    // The rewrite wraps the service's own answer under "answer", and the wrapped answer is
    // expected to carry currentVersion 11.5.
    assertEquals(11.5, body.getJSONObject("answer").getDouble("currentVersion"), info.body());
    HttpResponse<String> self = get("/rest/self?f=json");
    assertEquals(403, self.statusCode(), self.body());
    assertTrue(self.body().contains("Refused by interceptor"), self.body());
    HttpResponse<String> services = get("/rest/services?f=json");
    assertEquals(List.of("9"), tags(services));
    // /rest/services only matches the solo tag, so the Rewrite interceptor never touches it.
    assertFalse(services.body().contains("intercepted"), services.body());
  }

  @Test
  void helperAnswersFromTheLiveRequest() throws Exception {
    loadRegistered();
    HttpClient publisher = client();
    signIn(publisher, "publisher", "publisher.pass1");
    String url = "/rest/admin/services/Hosted/Parcels/FeatureServer/refresh?f=json";
    // The Probe interceptor matches /FeatureServer and reports what the helper derives from the
    // live request: the user, the roles, the service type and name, and the operation.
    JSONObject probe = json(get(publisher, url));
    assertEquals("publisher", probe.getString("user"), probe.toString());
    assertEquals("publishers", probe.getString("roles"));
    assertEquals("FeatureServer", probe.getString("type"));
    assertEquals("Hosted/Parcels", probe.getString("service"));
    assertEquals("refresh", probe.getString("operation"));
    assertTrue(probe.getBoolean("rest") && probe.getBoolean("roundTrip"));
    assertFalse(probe.getBoolean("compressedBefore") || probe.getBoolean("compressed"));
    // Without a signed-in client, the same URL reports a null user.
    assertTrue(get(url).body().contains("\"user\":null"));

    // With enc=GZIP the body comes back gzip-compressed and the probe reports compressed; with
    // enc=x-gzip it does not.
    HttpResponse<byte[]> gzip = publisher.send(HttpRequest.newBuilder(URI.create(base + url + "&enc=GZIP")).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    String unzipped = new String(new GZIPInputStream(new ByteArrayInputStream(gzip.body())).readAllBytes(),
        StandardCharsets.UTF_8);
    assertTrue(new JSONObject(unzipped).getBoolean("compressed"), unzipped);
    assertFalse(json(get(url + "&enc=x-gzip")).getBoolean("compressed"));
  }
}
