package com.esri.discovery.app.admin;

import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

/**
 * Proxies requests for the webhooks resource of a service under
 * /rest/admin/services to the corresponding /admin/services endpoint.
 */
public class ProxyRestAdminHandler implements RHandler {
    /**
     * Timeouts are in milliseconds: 5 s to connect and 15 s per read.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Only the webhooks token is proxied. For any other request this handler writes nothing.
        if ("webhooks".equalsIgnoreCase(rreq.getNamedToken("webhooks"))) {
            handleWebhooksProxy(rreq.getRequest(), rreq.getResponse());
        }
    }

    /**
     * Proxy the given http request to the /admin/services/<folder>.<service>/webhooks
     * resource and copy the result into the given http response.
     * @param request the input http request
     * @param response the output http response
     */
    private static void handleWebhooksProxy(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        String newUrl = getNewUrlToAdminServices(request);
        // The rebuilt URL must be https, as the connection is cast to HttpsURLConnection.
        HttpsURLConnection con = (HttpsURLConnection) (new URL(newUrl).openConnection());
        con.setRequestMethod(request.getMethod());
        con.setReadTimeout(READ_TIMEOUT);
        con.setConnectTimeout(CONNECT_TIMEOUT);
        setHeadersIntoConnectionRequestProperty(request, con);
        con.setInstanceFollowRedirects(true);
        con.setDoOutput(true);
        con.setDoInput(true);
        // TLSv1.2 is used with the platform's default trust store for the admin endpoint.
        SSLContext sc = getSslContext(getTrustManagers());
        con.setSSLSocketFactory(sc.getSocketFactory());

        // Only POST bodies are forwarded. Form posts are rebuilt from the parameter map, since
        // reading parameters consumes the request body stream.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            if ("application/x-www-form-urlencoded".equalsIgnoreCase(RUtil.getHeaderIgnoreCase("content-type", request))) {
                //send the parameters of POST request as a query strings.
                try (DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
                    out.write(buildQueryString(request.getParameterMap()));
                }
            } else {
                IOUtils.copy(request.getInputStream(), con.getOutputStream());
            }
        }
        Map<String, List<String>> headerFields = con.getHeaderFields();
        if (headerFields != null) {
            // Repeated response header values are joined with commas into one header.
            headerFields.forEach((s, l) -> response.setHeader(s, l == null ? null : String.join(",", l)));
        }
        // An error status from the admin endpoint makes getInputStream throw an IOException, which
        // propagates to the caller.
        IOUtils.copy(con.getInputStream(), response.getOutputStream());
    }

    /**
     * Generate the query string by the map that contains the paramName as key (String) and the param values (String []) as value.
     * E.g. a map contains two keys, "p1" and "p2". The "p1" param has one value "v1" while "p2" has two values, "val1" and "val2".
     * This function will generate the query string "p1=v1&p2=val1,val2".
     * Names and values are URL encoded.
     * @param map the map that contains the paramName and the values of the param.
     * @return the query string bytes
     */
    private static byte[] buildQueryString(Map<String, String[]> map) {
        // An empty map gives an empty string, and a parameter with no values becomes "name=".
        String queryStr = map.entrySet().stream()
                .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                        + Arrays.stream(entry.getValue())
                                .map(value -> URLEncoder.encode(value, StandardCharsets.UTF_8))
                                .collect(Collectors.joining(",")))
                .reduce((s, s2) -> s + "&" + s2)
                .orElse("");
        // URLEncoder output is ASCII, so the default charset does not change these bytes.
        return queryStr.getBytes();
    }

    /**
     * Set all the headers of an http request to a https connection.
     * @param request the http request
     * @param con the https connection
     */
    private static void setHeadersIntoConnectionRequestProperty(HttpServletRequest request, HttpsURLConnection con) {
        Enumeration<String> headerNames = request.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String header = headerNames.nextElement();
                // getHeader returns only the first value of a repeated request header.
                con.setRequestProperty(header, request.getHeader(header));
            }
        }
    }

    /**
     * Get a SSLContext given the trust manager array.
     * @param trustAllCerts the trust manager array used to validate the certificates.
     * @return a SSLContext instance with the TLS v1.2 algorithm.
     */
    private static SSLContext getSslContext(TrustManager[] trustAllCerts) {
        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, trustAllCerts, new SecureRandom());
            return sc;

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the platform's default trust managers.
     * @return an array of TrustManager that validates certificates against the default trust store.
     */
    private static TrustManager[] getTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns a request URL such as .../rest/admin/services/folder/name/webhooks
     * into .../admin/services/folder.name/webhooks: the /rest/admin/services part
     * becomes /admin/services and the / before the service name becomes a dot.
     * The query string of the request is appended.
     * @param request the HttpServletRequest
     * @return the new URL string.
     */
    public static String getNewUrlToAdminServices(HttpServletRequest request) {
        String url = request.getRequestURL().toString();
        url = url.replace("/rest/admin/services", "/admin/services");
        // "/webhooks" must occur in the URL, otherwise the substring call fails. For example,
        // ".../admin/services/Roads/Main/webhooks" finds the slash before "Main" and yields
        // ".../admin/services/Roads.Main/webhooks".
        int i = url.substring(0, url.lastIndexOf("/webhooks")).lastIndexOf("/");
        StringBuilder sb = new StringBuilder().append(url, 0, i).append(".").append(url, i + 1, url.length());
        // "?" is always appended, even when the request has no query string.
        sb.append("?").append(request.getQueryString() == null ? "" : request.getQueryString());
        return sb.toString();
    }
}
