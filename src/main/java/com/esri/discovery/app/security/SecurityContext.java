package com.esri.discovery.app.security;

import com.esri.discovery.DiscoverySecurity;

/**
 * Holds the one DiscoverySecurity of the running site, made on first use.
 */
public final class SecurityContext {

    private static DiscoverySecurity securityContext;

    public static synchronized DiscoverySecurity getSecurityContext() {
        if (securityContext == null) {
            securityContext = new DiscoverySecurity();
        }
        return securityContext;
    }

    private SecurityContext() {
    }
}
