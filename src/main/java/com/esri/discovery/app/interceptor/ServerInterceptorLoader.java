/*
 * Keeps a list of server interceptors, loads their classes from folders under the enterprise
 * interceptor directory, and picks the ones that apply to a request URI. Each folder holds a
 * config.json array of interceptor settings plus the jars with their classes. Loading one folder
 * builds a new class loader that also covers the jars of every folder loaded before it, creates
 * and initializes each interceptor, and merges the new entries into the sorted list. Reloading all
 * registered folders starts from an empty list and no loader, and lookups read the list under the
 * same lock.
 */
package com.esri.discovery.app.interceptor;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.interceptor.InterceptorConfig;
import com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorLogger;
import com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor;
import com.esri.discovery.interceptor.InterceptorConfigComparator;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServerInterceptorLoader {
    /**
     * Created lazily by getInstance on its first call.
     */
    private static ServerInterceptorLoader INSTANCE;
    /**
     * Null until the first load; each load replaces it with a loader whose URLs include those of
     * the previous one, so classes from earlier folders stay reachable.
     */
    private URLClassLoader interceptorLoader = null;

    /**
     * Re-sorted with InterceptorConfigComparator after every load, and getMatchingInterceptors
     * returns its matches in this order.
     */
    private List<InterceptorConfig> loadedInterceptors = new ArrayList<InterceptorConfig>();

    // Loads, reloads and lookups hold this loader's lock, so a request never meets the list while
    // a load or reload changes it.
    public synchronized void loadEnterpriseInterceptor(String interceptorFileName) throws AdminException {
        try {
            // The folder name is placed under the interceptor directory, so the name audit gives
            // <dir>/audit, whose config.json and .jar files are read.
            String interceptorFilePath = PathFinder.getEnterpriseInterceptorDir() + File.separator + interceptorFileName;
            Path configFileName = Path.of(interceptorFilePath + File.separator + "config.json");
            String configStr = Files.readString(configFileName);
            JSONArray jsonArray = new JSONArray(configStr);
            List<InterceptorConfig> enterpriseInterceptors = new ArrayList<>();
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                enterpriseInterceptors.add(InterceptorConfig.fromJSON(jsonObject));
            }

            List<File> jarDirs = new ArrayList<File>();
            jarDirs.add(new File(interceptorFilePath));
            List<URL> urls = new ArrayList<URL>();
            for (File jarDir : jarDirs) {
                // listFiles returns null when the folder is missing, so the loop below throws and
                // the failure surfaces as this method's AdminException.
                File[] interceptorJarFiles = jarDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String filename) {
                        if (filename.endsWith(".jar")) {
                            return true;
                        }
                        return false;
                    }
                });

                for (File jarFile : interceptorJarFiles) {
                    URL jarPathURL = new URL(Paths.get(jarFile.getAbsolutePath()).toUri().toString());
                    urls.add(jarPathURL);
                }
            }

            // Carries over the jars of earlier loads; without this, the replaced loader's jars
            // would be dropped.
            if (interceptorLoader != null) {
                urls.addAll(Arrays.asList(interceptorLoader.getURLs()));
            }

            // The parent is this class's own loader, so classes it can see, such as
            // IServerServicesInterceptor, are shared with the interceptor jars.
            interceptorLoader = new URLClassLoader(urls.toArray(new URL[0]), getInstance().getClass().getClassLoader());
            for (InterceptorConfig interceptorConfig : enterpriseInterceptors) {
                // The configured class is loaded and initialized, and it must have a public
                // no-argument constructor and implement IServerServicesInterceptor; each instance
                // gets its own helper and logger and is attached to its config.
                Class interceptorClass = Class.forName(interceptorConfig.getInterceptorClass(), true, interceptorLoader);
                IServerServicesInterceptor enterpriseInterceptor = (IServerServicesInterceptor) interceptorClass.getConstructor().newInstance();
                enterpriseInterceptor.init(interceptorConfig, new RestServerServicesInterceptorHelper(), new ServerInterceptorLogger());
                interceptorConfig.setEnterpriseInterceptor(enterpriseInterceptor);
            }

            // The entries are added only once all of them loaded, so a failed load adds none.
            // Loading the same name twice adds its interceptors twice.
            loadedInterceptors.addAll(enterpriseInterceptors);
            // The combined list is sorted, not just the new entries, so new interceptors take
            // their place among earlier ones.
            Collections.sort(loadedInterceptors, new InterceptorConfigComparator());
        } catch(Exception e) {
            throw new AdminException(AgsadminLogCode.FAILED_TO_LOAD_INTERCEPTORS_IN_FILE.params(interceptorFileName), e);
        }
    }

    public synchronized void loadRegisteredEnterpriseInterceptors() throws AdminException {
        AdminException failure = null;
        try {
            String[] registeredInterceptorFileNames = ServerInterceptorManager.getInstance().getAllInterceptorFilenames();
            String interceptorFolderPath = PathFinder.getEnterpriseInterceptorDir();
            // The registered names and the directory are read before this reset, so if either
            // fails the current interceptors stay in place; after it, only folders that load again
            // are kept.
            interceptorLoader = null;
            loadedInterceptors = new ArrayList<>();

            // A failing name does not stop the others from loading; the first failure is thrown
            // once all were tried.
            for (String registeredInterceptorFileName : registeredInterceptorFileNames) {
                try {
                    // Cuts the registered file name at .interceptor, so audit.interceptor gives
                    // the folder name audit; a name without .interceptor makes substring throw and
                    // counts as a failure for that name.
                    String registeredInterceptorName = registeredInterceptorFileName.substring(0, registeredInterceptorFileName.indexOf(".interceptor"));
                    Path interceptorConfigFileName = Path.of(interceptorFolderPath + File.separator + registeredInterceptorName + File.separator + "config.json");
                    String interceptorConfigStr = Files.readString(interceptorConfigFileName);
                    JSONArray jsonArray = new JSONArray(interceptorConfigStr);
                    List<InterceptorConfig> enterpriseInterceptors = new ArrayList<>();
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        enterpriseInterceptors.add(InterceptorConfig.fromJSON(jsonObject));
                    }
                    // This thread already holds the lock, and Java locks are reentrant, so this
                    // nested synchronized call does not block.
                    loadEnterpriseInterceptor(registeredInterceptorName);
                } catch (Exception e) {
                    if (failure == null) {
                        failure = new AdminException(AgsadminLogCode.FAILED_TO_LOAD_INTERCEPTORS_IN_FILE.params(registeredInterceptorFileName), e);
                    }
                }
            }
        } catch (Exception e) {
            // Only failures outside the per-name loop reach here, such as reading the registered
            // names, and they are rethrown with their message.
            throw new AdminException(e.getMessage(), e);
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * An empty URI gives an empty list. A config matches when it is enabled and the URI contains
     * any of its patterns as a plain substring; for /rest/services/Map/MapServer/query, the
     * pattern MapServer matches. The break adds each interceptor at most once, however many of its
     * patterns match.
     */
    public synchronized List<IServerServicesInterceptor> getMatchingInterceptors(String requestURI) throws AdminException {
        List<IServerServicesInterceptor> matchingInterceptors = new ArrayList<IServerServicesInterceptor>();
        try {
            if (StringUtil.isEmpty(requestURI)) {
                return matchingInterceptors;
            }

            for (InterceptorConfig interceptorConfig : loadedInterceptors) {
                for (String urlPattern : interceptorConfig.getUrlPatterns()) {
                    if (requestURI.contains(urlPattern) && interceptorConfig.isEnabled()) {
                        matchingInterceptors.add(interceptorConfig.getEnterpriseInterceptor());
                        break;
                    }
                }
            }

            return matchingInterceptors;
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.FAILED_TO_GET_MATCHING_INTERCEPTORS.params(requestURI), e);
        }
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ServerInterceptorLoader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ServerInterceptorLoader();
        }

        return INSTANCE;
    }
}
