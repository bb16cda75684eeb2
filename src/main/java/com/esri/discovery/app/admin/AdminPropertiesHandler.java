/*
 * Reads and rewrites the REST config properties file, found on the classpath at the path
 * DiscoveryContextListener supplies, and answers only in JSON. A plain request returns every
 * property as a JSON object; an update operation, marked POST-only, parses the properties
 * parameter as JSON and merges its keys into the file. Both file methods synchronize on the
 * handler instance, so a read and a write through the same instance never overlap.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.discovery.app.DiscoveryContextListener;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

public class AdminPropertiesHandler implements RHandler {
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // An "update" request merges the posted properties into the config file.
        if (rreq.isOperation("update")) {
            updateProperties(rreq);
            return;
        }
        getProperties(rreq);
    }

    private void getProperties(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In admin getProperties");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/admin.jsp"), "ArcGIS REST Admin");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // only JSON responses
        cfg.supportedFormats(RFormat.JSON);
        // Non-JSON requests are forwarded to the admin error page and the file is not read.
        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }
        cfg.paramsErrorMessage("Unable to get rest properties");
        cfg.executionErrorMessage("Error in getting rest properties");
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    JSONObject propsJson = getProperties();
                    // The properties are returned as UTF-8 JSON bytes; a null object would be
                    // answered with success false instead.
                    return propsJson != null ? AGSResponse.newInstance(propsJson.toString().getBytes("utf-8"), null) :
                            AGSResponse.newInstance(RUtil.successJson(false).toString().getBytes("utf-8"), null);
                } catch (final Exception e) {
                    // Checked exceptions become an HttpException with the configured message; the
                    // Error that getProperties throws on a read failure is not an Exception, so it
                    // passes this catch unchanged.
                    throw new HttpException("Error in getting rest properties", e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }

        }.execute();
    }

    private void updateProperties(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In admin updateProperties");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/admin.jsp"), "ArcGIS REST Admin");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // only JSON responses
        cfg.supportedFormats(RFormat.JSON);
        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }
        cfg.paramsErrorMessage("Unable to update rest properties");
        cfg.executionErrorMessage("Error in updating rest properties");
        // Marks the update as POST-only, in addition to the JSON-only rule above.
        cfg.postOnly(true);
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    String properties = params.optString("properties");
                    // An empty or missing properties value answers success false without touching
                    // the file; paramsCheck separately flags a request with no properties key at
                    // all.
                    if (RUtil.isEmptyString(properties)) {
                        return AGSResponse.newInstance(RUtil.successJson(false).toString().getBytes("utf-8"), null);
                    }
                    // Malformed JSON throws here and surfaces as the HttpException below.
                    JSONObject propsJson = new JSONObject(properties);

                    // updatePropertiesFile answers false for an object with no entries, so
                    // properties={} gives success false, and true once the file is written.
                    if (updatePropertiesFile(propsJson)) {
                        return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                    } else {
                        return AGSResponse.newInstance(RUtil.successJson(false).toString().getBytes("utf-8"), null);
                    }
                } catch (final Exception e) {
                    throw new HttpException("Error in updating rest properties", e);
                }
            }

            @Override
            protected void paramsCheck(JSONObject params) {
                if (!params.has("properties")) {
                    rreq.addErrorMessage("'properties' param required.");
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }

        }.execute();
    }

    /**
     * Loads the whole properties file from the classpath into a JSONObject. A missing resource
     * makes load fail on the null stream, and any failure is logged and rethrown as an Error, so
     * this never returns null.
     */
    private synchronized JSONObject getProperties() {
        String configFilePath = DiscoveryContextListener.getConfigFilePath();
        InputStream ins = null;
        Properties config = new Properties();
        try {
            ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilePath);
            config.load(ins);
            ins.close();
            ins = null;
            return new JSONObject(config);
        } catch (Exception e) {
            RUtil.logger().warning("Error reading config file: " + configFilePath + " " + e.getMessage());
            throw new Error("Error reading config file", e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            ins = null;
        }
    }

    /**
     * Merges the given keys into the properties file and writes it back to disk. It returns false
     * for a null object or one with no entries and true after store succeeds; read or write
     * failures are logged and rethrown as an Error.
     */
    private synchronized boolean updatePropertiesFile(JSONObject properties) {
        if (properties == null) {
            return false;
        }
        Map<String, String> keyValues = JSONUtil.toMap(properties);
        if (keyValues == null || keyValues.size() == 0) {
            return false;
        }

        String configFilePath = DiscoveryContextListener.getConfigFilePath();
        OutputStream out = null;
        InputStream ins = null;
        Properties config = new Properties();
        try {
            ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilePath);
            config.load(ins);
            ins.close();
            ins = null;
            if (keyValues != null) {
                for (Map.Entry<String, String> pairs : keyValues.entrySet()) {
                    // Posted keys overwrite existing ones and all other keys are kept: a file with
                    // a=1,b=2 and posted {"b":"3","c":"4"} ends with a=1,b=3,c=4.
                    config.setProperty(pairs.getKey(), pairs.getValue());
                }
            }

            // resolve the config resource to its file path on disk
            if (!RUtil.isEmptyString(configFilePath)) {
                // The file is written through the resource URL's path, which stays
                // percent-encoded; only %20 and %23 are turned back into a space and # before the
                // file is opened.
                URL propFileURL = Thread.currentThread().getContextClassLoader().getResource(configFilePath);
                if (propFileURL != null) {
                    configFilePath = propFileURL.getPath();
                    if (configFilePath.indexOf("%20") > 0)
                        configFilePath = configFilePath.replace("%20", " ");
                    if (configFilePath.indexOf("%23") > 0)
                        configFilePath = configFilePath.replace("%23", "#");
                }
            }

            out = new FileOutputStream(configFilePath);
            // Properties.store writes the header comment and a timestamp comment followed by the
            // entries, so comments and key order from the original file are not kept.
            config.store(out, "Rest Config Properties");
            return true;
        } catch (Exception e) {
            RUtil.logger().warning("Error loading config file: " + configFilePath + " " + e.getMessage());
            throw new Error("Error loading config file", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            out = null;
            ins = null;
        }
    }
}
