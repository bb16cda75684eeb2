/*
 * Stand-in for the REST client library's extension point for an insights handler, found through
 * java.util.ServiceLoader; none is registered here.
 */
package com.esri.client.app.insights;

import com.esri.rf.RHandler;

public interface InsightsHandler extends RHandler {
}
