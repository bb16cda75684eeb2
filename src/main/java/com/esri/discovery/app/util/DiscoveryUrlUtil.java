package com.esri.discovery.app.util;

import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.admin.AdminLoginHandler;
import com.esri.discovery.app.security.SecurityContext;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

public class DiscoveryUrlUtil {
	
	public static String admin(RRequest rreq) {
		return RUtil.baseUrl(rreq) + "/admin";
	}
	
	public static String cache(RRequest rreq) {
		return admin(rreq) + "/cache";
	}
	
	public static String services(RRequest rreq) {
		return admin(rreq) + "/services";
	}
	
	public static String login(RRequest rreq, boolean applySSL) {
		DiscoverySecurity securityContext = SecurityContext
				.getSecurityContext();
		boolean isFederatedServer = (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN);
		String loginURL = null;
		
		if (isFederatedServer) {
			String redirect = (String)rreq.get("redirect");
			// Only a redirect back to this server is passed on, encoded as the value of returnUrl.
			loginURL =  RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq) + "/login/?returnUrl=" + 
							RUtil.encodeUrl(RUtil.isEmptyString(redirect) || !AdminLoginHandler.isLocalRedirect(redirect, RUtil.absoluteBaseUrl(rreq))
									? (RUtil.absoluteBaseUrl(rreq) + RUtil.baseUrl(rreq) + "/services") : redirect) + "&app=rest";
		}
		else {
			loginURL = RUtil.absoluteBaseUrl(rreq) + RUtil.baseUrl(rreq) + "/login";
		}

		if (!applySSL) {
			return loginURL;
		}

		if ((TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)) > 0)) {
			if ((!loginURL.toLowerCase().startsWith("https"))
					&& loginURL.contains("6080")) {
				loginURL = loginURL
						.replaceFirst("(?i)http", "https")
						.replaceFirst(
								"6080",
								String.valueOf(TomcatUtil
										.getHttpsPortNumber(PathFinder
												.getWebServerHomeDir(false))));
			}
		}
		return loginURL;
	}
	
	public static String logout(RRequest rreq) {
		DiscoverySecurity securityContext = SecurityContext
				.getSecurityContext();
		boolean isFederatedServer = (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN);
		String logoutURL = null;
		
		if (isFederatedServer) {
			logoutURL =  RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq) + "/login/?cmd=logout&returnUrl=" + 
							RUtil.absoluteBaseUrl(rreq) + RUtil.baseUrl(rreq) + "/services&app=rest";
		}
		else {
			logoutURL = RUtil.baseUrl(rreq) + "/logout";
		}
		return logoutURL;
	}
	
	public static String adminLogin(RRequest rreq) {
		return admin(rreq) + "/login";
	}
	
	public static String adminLogout(RRequest rreq) {
		return admin(rreq) + "/logout";
	}
	
	public static String healthCheck(RRequest rreq) {
		return RUtil.baseUrl(rreq) + "/info/healthcheck";
	}

	public static String getTokenServiceUrl(RRequest rreq) {
		String tokenServiceURL = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq) + "/tokens/";
		if ((TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)) > 0)) {
			if (!tokenServiceURL.toLowerCase().startsWith("https")) {
				tokenServiceURL = tokenServiceURL
						.replaceFirst("(?i)http", "https")
						.replaceFirst(
								":" + TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false)),
								":" + String.valueOf(TomcatUtil
										.getHttpsPortNumber(PathFinder
												.getWebServerHomeDir(false))));
			}
		}
		return tokenServiceURL;
	}
	
	public static String getDiscoveryAdminURL(RRequest rreq){
		return RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq) + "/admin/";
	}
	
	public static String getDiscoveryRestAdminURL(RRequest rreq){
		return getDiscoveryAdminURL(rreq) + "system/handlers/rest/";
	}	
	
	/**
     * Returns the given portal token service URL if its host equals, or is in the same
     * domain as, one of the following:
     * 1. The host name taken from the request base URL
     * 2. The server name taken from the current request
     * 3. The host name parsed from the request base URL string
     * Otherwise returns null.
     * 
     * @param rreq the current request
     * @param tokenUrl the token service url to check
     * @return Token Service url
	 */
	public static String getValidPortalTokenServiceUrl(RRequest rreq, String tokenUrl) {
		
		// Comparing host name only. No port number comparision needed
		String requestURL = RUtil.absoluteBaseUrl(rreq);
		String requestHostName = RUtil.getHostNameFromURL(requestURL, false);
		String tokenURLHostName = RUtil.getHostNameFromURL(tokenUrl, false);
		if (RUtil.isEqualStrings(requestHostName, tokenURLHostName, true) || isSameDomain(requestHostName, tokenURLHostName)) {
			return tokenUrl;
		}

		// Request server name variable
		requestHostName = rreq.getRequest().getServerName();
		if (RUtil.isEqualStrings(requestHostName, tokenURLHostName, true) || isSameDomain(requestHostName, tokenURLHostName)) {
			return tokenUrl;
		}

		requestHostName = RUtil.getHostNameFromURLString(requestURL);
		tokenURLHostName = RUtil.getHostNameFromURLString(tokenUrl);
		if (RUtil.isEqualStrings(requestHostName, tokenURLHostName, true) || isSameDomain(requestHostName, tokenURLHostName)) {
			return tokenUrl;
		}
		return null;
	}
	
   /*
    * Two hostnames are considered to be in the same domain if either fully
    * qualified domain names are equal when compared without case, or if the first
    * hostname contains no dot character in its name and the second hostname
    * begins with the first as its leading name, or if the last two names of both hostnames are equal,
    * ignoring case; the last three when the last two are a country's shared suffix such as co.uk.
    * An IP address matches only itself.
    * 
    * Compare last two distinct name. eg.
    * abc.def.acme.com is the same domain as xyz.acme.com
    * abc.def.acme.com is not the same domain as xyz.zone.com
    * abc.def.acme.com is not the same domain as xyz.acme.local
    * abc.acme.co.uk is the same domain as xyz.acme.co.uk, but not as xyz.zone.co.uk
    * 10.1.0.2 is not the same domain as 127.0.0.2
    */
    public static boolean isSameDomain(String host1, String host2) {
    	if ((RUtil.isEmptyString(host1)) || (RUtil.isEmptyString(host2))) {
    		return false;
    	}
    	
   	  if (host1.equalsIgnoreCase(host2)) {
  		  return true;
		  }
		  // an IP address is in no domain: only the same address matches it
		  if (host1.matches("[0-9.]+|.*:.*") || host2.matches("[0-9.]+|.*:.*")) {
			  return false;
		  }
		    // get the first domain

		  String[] host1Stk = host1.split("\\."); //$NON-NLS-1$
		  if (host1Stk != null && host1Stk.length == 1) {
				String leadingName = host1Stk[0] + ".";
				if (host2.regionMatches(true, 0, leadingName, 0, leadingName.length())) {
					return true;
				}
		  }
			String[] host2Stk = host2.split("\\."); //$NON-NLS-1$
			if (host1Stk == null || host2Stk == null || host1Stk.length < 2 || host2Stk.length < 2) {
				return false;
			}
			// a country's shared second-level suffix such as co.uk is no domain: the name before it must match too
			if (host2Stk[host2Stk.length - 2].matches("(?i)ac|co|com|edu|gov|net|org|or|ne|go") && host2Stk[host2Stk.length - 1].length() == 2
					&& (host1Stk.length < 3 || host2Stk.length < 3
							|| !host1Stk[host1Stk.length - 3].equalsIgnoreCase(host2Stk[host2Stk.length - 3]))) {
				return false;
			}
			// compare the last two distinct names
			return RUtil.isEqualStrings(
					host1Stk[host1Stk.length - 2] + "." + host1Stk[host1Stk.length - 1], //$NON-NLS-1$
					host2Stk[host2Stk.length - 2] + "." + host2Stk[host2Stk.length - 1], //$NON-NLS-1$
					true);
    }
}
