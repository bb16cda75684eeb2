/*
 * Holds the literal URL path segments that DiscoveryRequestParser compares against request tokens
 * to choose a handler; mixed-case values such as getEdits and updateDefinition are spelled exactly
 * as they appear in the URL.
 */
package com.esri.discovery.app;

/**
 * A list of ArcGIS Discovery URI tokens.
 */
public class DiscoveryUriTokens {

    public static final String ADMIN = "admin";
    public static final String INFO = "info";
    public static final String SELF = "self";
    public static final String CACHE = "cache";
    public static final String SERVICES = "services";
    public static final String PROPERTIES = "properties";
    public static final String UPDATE = "update";
    public static final String CLEAR = "clear";
    /**
     * Compared with equalsIgnoreCase when admin() peeks ahead after services, so getEdits in any
     * letter case reaches the services admin handler.
     */
    public static final String GET_EDITS = "getEdits";
    public static final String RE_INITIALIZE = "reinitialize";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String TOKENS = "tokens";
    public static final String SERVICES_DIRECTORY = "servicesdirectory";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String HEALTH_CHECK = "healthcheck";
    public static final String INSIGHTS = "insights";
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String REFRESH = "refresh";
    public static final String DELETE = "delete";
    public static final String UPDATE_DEFINITION = "updateDefinition";
    /**
     * The constant name differs from its value: the URL segment is interceptor, and the segment
     * after it becomes the operation token.
     */
    public static final String ENTERPRISE_INTERCEPTOR = "interceptor";
    public static final String LOAD_ENTERPRISE_INTERCEPTOR = "loadEnterpriseInterceptor";
    public static final String UNLOAD_ENTERPRISE_INTERCEPTOR = "unLoadEnterpriseInterceptor";
    public static final String LOAD_REGISTERED_ENTERPRISE_INTERCEPTORS = "loadRegisteredEnterpriseInterceptors";

}
