/*
 * Routes an incoming REST request to the handler that will serve it by walking its path tokens
 * from left to right. The constructor caches the connector's custom server object types.
 * doParseRequest stores the cached web context URL on the request, then dispatches on the first
 * token to services, info, self, admin, login, logout or insights, and returns null when nothing
 * matches. The admin branch descends through private helpers that consume further tokens and
 * record named tokens, operation tokens and breadcrumbs on rreq before returning a handler. All
 * helpers share the inherited token list and current token, so each relies on its callers having
 * already consumed the tokens before it.
 */
package com.esri.discovery.app;

import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.insights.InsightsHandler;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoveryAGSConnector;
import com.esri.discovery.app.admin.AdminHandler;
import com.esri.discovery.app.admin.AdminLoginHandler;
import com.esri.discovery.app.admin.AdminLogoutHandler;
import com.esri.discovery.app.admin.AdminPropertiesHandler;
import com.esri.discovery.app.admin.CacheHandler;
import com.esri.discovery.app.admin.DiscoveryConnectorHandler;
import com.esri.discovery.app.admin.ProxyRestAdminHandler;
import com.esri.discovery.app.admin.ServicesAdminHandler;
import com.esri.discovery.app.admin.ServicesDirectoryHandler;
import com.esri.discovery.app.admin.featureserver.AdminFeatureServerHandler;
import com.esri.discovery.app.admin.imageserver.AdminImageServerHandler;
import com.esri.discovery.app.admin.interceptor.RestServerServicesInterceptorHandler;
import com.esri.discovery.app.admin.knowledgeserver.AdminConstraintRuleHandler;
import com.esri.discovery.app.admin.knowledgeserver.AdminDataModelHandler;
import com.esri.discovery.app.admin.knowledgeserver.AdminKnowledgeServerHandler;
import com.esri.discovery.app.info.InfoHandler;
import com.esri.discovery.app.security.LoginHandler;
import com.esri.discovery.app.security.LogoutHandler;
import com.esri.discovery.app.self.SelfHandler;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

public class DiscoveryRequestParser extends ClientRequestParser {

    /**
     * The connector is looked up once here and captured by the callable, so the loader cached
     * under Discovery.CustomServerObjectTokens reads types from that connector instance rather
     * than fetching a new one.
     */
    public DiscoveryRequestParser() {
        final DiscoveryAGSConnector connector = DiscoveryFactory.getConnector();
        customServerObjectTokens = ClientUtil.passThruCache("Discovery.CustomServerObjectTokens"
                , new Callable<List<String>>() {
                    @Override
                    public List<String> call() throws Exception {
                        return connector.getCustomServerObjectTypes();
                    }
                });
    }

    @Override
    protected RHandler doParseRequest() {
        // include the web context URL if set
        String defaultWebContextUrl = ClientUtil.passThruCache("WebContextURL",
            new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // Starts empty so that a missing connector, missing properties or a missing
                    // key all yield an empty web context URL.
                    String absoluteContextUrl = "";
                    SystemProperties discoverySystemProperties = null;
                    // Any exception from the admin client leaves the properties null, which takes
                    // the empty-string path below instead of failing the request.
                    try {
                        discoverySystemProperties = DiscoveryFactory.getConnector()
                                .getAdminClient().getSystemProperties();
                    } catch (Exception e) {
                    }
                    if (discoverySystemProperties != null && discoverySystemProperties.has("WebContextURL")) {
                        absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
                        // remove trailing slash
                        if (absoluteContextUrl.endsWith("/")) {
                            // A configured value such as /portal/ is cached as /portal, so later
                            // code can append paths without producing a double slash.
                            absoluteContextUrl = absoluteContextUrl.substring(0, absoluteContextUrl.length() - 1);
                        }
                    }
                    return absoluteContextUrl;
                }
            });
        // Set on every request, even when the value is empty.
        rreq.setDefaultWebContextUrl(defaultWebContextUrl);

        // check that the resource is valid
        if (tokens.isEmpty()) {
            // we have no more resource so handle the services resource by default
            return services();
        }
        // Consumes the first path segment; from here token holds it and the list holds the
        // remaining segments.
        nextToken();
        if (tokenMatches(DiscoveryUriTokens.SERVICES)) {
            return services();
        } else if (tokenMatches(DiscoveryUriTokens.INFO)) {
            // A second segment after info is consumed whatever it is; only healthcheck records an
            // operation and breadcrumb, and every case still returns InfoHandler.
            if (!tokens.isEmpty()) {
                nextToken();
                if (tokenMatches(DiscoveryUriTokens.HEALTH_CHECK)) {
                    String healthChkUrl = DiscoveryUrlUtil.healthCheck(rreq);
                    setOperationTokenAndBreadcrumb(token, healthChkUrl);
                }
            }
            return new InfoHandler();
        } else if (tokenMatches(DiscoveryUriTokens.SELF)) {
            // consume the optional sub-resource token
            if (!tokens.isEmpty()) {
                // Any segment after self is consumed without being checked, so self followed by
                // anything still reaches SelfHandler.
                nextToken();
            }
            return new SelfHandler();
        } else if (tokenMatches(DiscoveryUriTokens.ADMIN)) {
            return admin();
        } else if (tokenMatches(DiscoveryUriTokens.LOGIN)) {
            return new LoginHandler();
        } else if (tokenMatches(DiscoveryUriTokens.LOGOUT)) {
            return new LogoutHandler();
        }  else if (tokenMatches(DiscoveryUriTokens.INSIGHTS)) {
            // Implementations are discovered through ServiceLoader on each request; when none is
            // registered the loop body never runs and control falls to the null return, the same
            // result as an unknown first segment.
            ServiceLoader<InsightsHandler> loader = ServiceLoader.load(InsightsHandler.class);
            for (Iterator<InsightsHandler> iterator = loader.iterator(); iterator.hasNext();) {
                // use the first registered insights handler
                return (RHandler) iterator.next();
            }
        }

        // failed to handle the resource
        return null;
    }

    private RHandler admin() {
        // Marks the request as an admin request before any further token is read. With no further
        // segments, or with a second segment that matches none of the branches, the method ends at
        // the AdminHandler return.
        rreq.setNamedToken(DiscoveryUriTokens.ADMIN, "admin");
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches(DiscoveryUriTokens.LOGIN)) {
                return new AdminLoginHandler();
            } else if (tokenMatches(DiscoveryUriTokens.LOGOUT)) {
                return new AdminLogoutHandler();
            } else if (tokenMatches(DiscoveryUriTokens.ENTERPRISE_INTERCEPTOR)) {
                if (!tokens.isEmpty()) {
                    nextToken();
                    // The segment after interceptor, if present, becomes the operation token for
                    // RestServerServicesInterceptorHandler; its value is not checked here.
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                }
                return new RestServerServicesInterceptorHandler();
            } else if (tokenMatches(DiscoveryUriTokens.SERVICES)) {
                // Peeks at the upcoming segment without consuming it and compares
                // case-insensitively, so admin/services/getedits also goes to adminServices, which
                // consumes the segment itself.
                final boolean isNextTokenGetEdit = !tokens.isEmpty() && tokens.get(0).equalsIgnoreCase(DiscoveryUriTokens.GET_EDITS);
                if(isNextTokenGetEdit){
                    return adminServices();
                }else {
                    // The extractor consumes the folder, service name and type segments and stores
                    // them as named tokens; the webhooks check below runs before the type checks,
                    // so a webhooks segment after the service takes precedence over any service
                    // type.
                    final ServiceNameExtractor serviceNameExtractor = new ServiceNameExtractor().invoke();
                    final String serviceType = serviceNameExtractor.getServiceType();
                    if (!tokens.isEmpty() && !RUtil.isEmptyString(tokens.get(0)) &&
                            "webhooks".equalsIgnoreCase(tokens.get(0))) {
                        // The webhooks segment is only peeked, not consumed, and reaches
                        // ProxyRestAdminHandler as a named token.
                        rreq.setNamedToken("webhooks", "webhooks");
                        return new ProxyRestAdminHandler();
                    } else if (serviceType.matches("(?i)FeatureServer")) {
                        return adminFeatureServer();
                    } else if (serviceType.matches("(?i)ImageServer")) {
                        return adminImageServer();
                    } else if (serviceType.matches("(?i)KnowledgeGraphServer")) {
                        return adminKnowledgeServer();
                    }
                }
                // invalid url as resource is not supported or invalid
                rreq.throwInvalidUrlHE(true);
            } else if (tokenMatches(DiscoveryUriTokens.CACHE)) {
                return adminCache();
            } else if (tokenMatches(DiscoveryUriTokens.PROPERTIES)) {
                // Only update is recorded as an operation; any other segment after properties is
                // consumed and ignored, still yielding AdminPropertiesHandler.
                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches(DiscoveryUriTokens.UPDATE)) {
                        setOperationTokenAndBreadcrumb(token, null);
                        return new AdminPropertiesHandler();
                    }
                }
                return new AdminPropertiesHandler();
            } else if (tokenMatches(DiscoveryUriTokens.SERVICES_DIRECTORY)) {
                // The breadcrumb URL is built from the servicesdirectory segment itself, before
                // the optional following segment is consumed and recorded as the operation.
                rreq.addResourceBreadcrumb(DiscoveryUrlUtil.admin(rreq) + "/" + token, "Services Directory");
                if (!tokens.isEmpty()) {
                    nextToken();
                    setOperationTokenAndBreadcrumb(token, null);
                }
                return new ServicesDirectoryHandler();
            } else if (tokenMatches(DiscoveryUriTokens.RE_INITIALIZE)) {
                return new DiscoveryConnectorHandler();
            }
        }
        return new AdminHandler();
    }

    /**
     * Reads up to two more segments: the first is a service operation or a numeric layer id, and
     * the second must be one of the listed operations. For example, the segments 3 then truncate
     * set layerId to 3, add a layer breadcrumb and record truncate as the operation; a first
     * segment that is neither is consumed and ignored.
     */
    private RHandler adminFeatureServer() {

        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("status", DiscoveryUriTokens.REFRESH, "addToDefinition",
                    "deleteFromDefinition", DiscoveryUriTokens.UPDATE_DEFINITION,
                    "generateMapServiceDefinition", "cleanupChangeTracking")) {
                setOperationTokenAndBreadcrumb(token, null);
            }else if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("layerId", token);
                // Parsed as a long, not an int, so layer ids above Integer.MAX_VALUE still produce
                // an admin layer URL.
                String layerUrl = ClientUrlUtil.adminLayer(rreq, Long.parseLong(token));
                Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, null);
                // Stored on the request under LAYER_BREADCRUMB so later processing can reach the
                // layer breadcrumb directly.
                rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);
            }
            if (!tokens.isEmpty()) {
                nextToken();
                if (tokenMatches(DiscoveryUriTokens.REFRESH, "addToDefinition", "deleteFeatures",
                        "deleteFromDefinition", DiscoveryUriTokens.UPDATE_DEFINITION,
                        "generateMapServiceDefinition", "truncate")) {
                    setOperationTokenAndBreadcrumb(token, null);
                } else {
                    rreq.throwInvalidUrlHE(true);
                }
            }
        }
        // fetch the service ETag up front
        FeatureServiceClient featureServiceClient = new FeatureServiceClient(rreq.getNamedToken("serviceName"));
        // Runs for every request that gets this far, before the handler is built, using the
        // serviceName named token recorded during service extraction.
        featureServiceClient.getServiceETag();
        return new AdminFeatureServerHandler();
    }

    /**
     * Accepts at most one further segment, which must be start, stop, refresh, delete or
     * updateDefinition; anything else is reported as an invalid URL.
     */
    private RHandler adminImageServer() {
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches(DiscoveryUriTokens.START, DiscoveryUriTokens.STOP,
                    DiscoveryUriTokens.REFRESH, DiscoveryUriTokens.DELETE,
                    DiscoveryUriTokens.UPDATE_DEFINITION)) {
                setOperationTokenAndBreadcrumb(token, null);
            } else {
                rreq.throwInvalidUrlHE(true);
            }
        }
        return new AdminImageServerHandler();
    }

    /**
     * Branches on the segment after the service: dataModel descends into the data model
     * sub-resources, the listed operations are recorded, and update maps to AdminDataModelHandler
     * rather than the knowledge server handler.
     */
    private RHandler adminKnowledgeServer() {
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("dataModel")) {
                rreq.setNamedToken("currentResource", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminDataModelUrl(rreq), token);
                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches("edit")) {
                        return kgsEditDataModel();
                    } else if (tokenMatches("constraintRules")) {
                        return kgsAdminConstraintRule();
                    }
                    // Any segment after dataModel other than edit or constraintRules is reported
                    // as invalid.
                    rreq.throwInvalidUrlHE(true);
                }
                return new AdminDataModelHandler();
            } else if (tokenMatches("status", DiscoveryUriTokens.START,
                    DiscoveryUriTokens.STOP, DiscoveryUriTokens.REFRESH,
                    DiscoveryUriTokens.DELETE, DiscoveryUriTokens.UPDATE_DEFINITION,
                    "updateFeature")) {
                setOperationTokenAndBreadcrumb(token, null);
                // Passing !tokens.isEmpty() flags the URL as invalid only when segments follow the
                // operation, so status alone is accepted but status followed by another segment is
                // not.
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
            } else if (tokenMatches(DiscoveryUriTokens.UPDATE)) {
                setOperationTokenAndBreadcrumb(token, null);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
                return new AdminDataModelHandler();
            } else {
                rreq.throwInvalidUrlHE(true);
            }
        }
        return new AdminKnowledgeServerHandler();
    }

    private RHandler adminCache() {
        // non-JSON requests are sent to the admin login handler
        if (rreq.getFormat() != RFormat.JSON) {
            return new AdminLoginHandler();
        }
        // The cache breadcrumb is added before the clear check, so both cache and cache/clear
        // carry it, and the latter also gets a second breadcrumb at cacheUrl/clear.
        String cacheUrl = DiscoveryUrlUtil.cache(rreq);
        rreq.addResourceBreadcrumb(cacheUrl, "REST Cache");
        // check for the clear token
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches(DiscoveryUriTokens.CLEAR)) {
                setOperationTokenAndBreadcrumb(token, cacheUrl + "/" + token);
                return new CacheHandler();
            }
        }
        // A segment other than clear is consumed but ignored, still giving CacheHandler with no
        // operation recorded.
        return new CacheHandler();
    }

    /**
     * Reached only from admin() after the upcoming segment was seen to be getEdits, so the check
     * below normally matches; for non-JSON formats that segment is left unconsumed.
     */
    private RHandler adminServices() {
        // non-JSON requests are sent to the admin login handler
        if (rreq.getFormat() != RFormat.JSON) {
            return new AdminLoginHandler();
        }
        String servicesUrl = DiscoveryUrlUtil.services(rreq);
        rreq.addResourceBreadcrumb(servicesUrl, "REST Services");
        // check for the getEdits token
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches(DiscoveryUriTokens.GET_EDITS)) {
                setOperationTokenAndBreadcrumb(token, servicesUrl + "/" + token);
                return new ServicesAdminHandler();
            }
        }
        return new ServicesAdminHandler();
    }

    /**
     * Entered with token equal to edit, which replaces dataModel as currentResource, and its
     * breadcrumb follows the data model one.
     */
    private RHandler kgsEditDataModel() {
        rreq.setNamedToken("currentResource", token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminEditDataModelUrl(rreq), token);
        // Check to see if we're at namedTypes
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("namedTypes")) {
                return kgsAdminNamedType();
            } else if (tokenMatches(DiscoveryUriTokens.UPDATE)) {
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
                return new AdminDataModelHandler();
            } else {
                rreq.throwInvalidUrlHE(true);
            }
        }
        return new AdminDataModelHandler();
    }

    /**
     * Handles namedTypes, namedTypes/update, namedTypes/<name> and namedTypes/<name>/update. For
     * example, the segments Person then update store NamedType=Person, add its breadcrumb and
     * record update as the operation.
     */
    private RHandler kgsAdminNamedType() {
        rreq.setNamedToken("currentResource", token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminNamedTypeUrl(rreq), token);
        // Check to see if we're at update or namedObjectTypes
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches(DiscoveryUriTokens.UPDATE)) {
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
            } else {
                // Must be at NamedObjectTypes name
                rreq.setNamedToken("NamedType", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminNamedObjectTypeUrl(rreq), token);
            }
        }
        // Now it must be update
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches(DiscoveryUriTokens.UPDATE)) {
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
                return new AdminDataModelHandler();
            } else {
                // After a type name, any segment other than update is reported as invalid.
                rreq.throwInvalidUrlHE(true);
            }
        }
        return new AdminDataModelHandler();
    }

    /**
     * Whatever single segment follows constraintRules becomes the operation token without its name
     * being checked; further segments are reported as invalid.
     */
    private RHandler kgsAdminConstraintRule() {
        rreq.setNamedToken("currentResource", token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminConstraintRulesUrl(rreq), token);
        // Check to see if we're at an operation
        if (!tokens.isEmpty()) {
            nextToken();
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
            rreq.throwInvalidUrlHE(!tokens.isEmpty());
        }
        return new AdminConstraintRuleHandler();
    }

    /**
     * Consumes the folder, service name and type tokens of an admin service URL and records them
     * as named tokens. An empty type means that no service type was found.
     */
    private class ServiceNameExtractor {
        /**
         * Null until invoke runs, so invoke must be called before getServiceType, as admin() does
         * by chaining the two calls.
         */
        private String serviceType;

        ServiceNameExtractor invoke() {
            // walkServiceName is inherited from the parser and shares its token position, so
            // extraction advances the same token list that the caller keeps reading.
            serviceType = walkServiceName();
            return this;
        }

        String getServiceType() {
            return serviceType;
        }
    }
}
