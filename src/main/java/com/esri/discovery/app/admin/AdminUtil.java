/*
 * Holds shared helpers for admin pages: views that carry the admin header JSP, and an HTML notice
 * linking to the site directory admin URL.
 */
package com.esri.discovery.app.admin;

import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

public final class AdminUtil {
    public static final String ADMIN_HEADER_JSP = RView.appFilePath("/common/adminHeader.jsp");

    public static final String ADMIN_ACCESS_EXCEPTION = "REST Administrative tasks are now available through the ";

    public static RView newAdminView(String contentJsp, String title) {
        return RView.newInstance(contentJsp, title).setHeaderJsp(ADMIN_HEADER_JSP);
    }

    public static RView newAdminViewWithDefaultJsonUrl(String contentJsp, String title) {
        return RView.newInstanceWithDefaultJsonUrl(contentJsp, title).setHeaderJsp(ADMIN_HEADER_JSP);
    }

    /**
     * Appends to the access notice a link that opens the Discovery REST admin URL in a new window.
     */
    public static String getDiscoveryRestAdminLink(RRequest rreq) {
        return ADMIN_ACCESS_EXCEPTION + "<a href=\"" + DiscoveryUrlUtil.getDiscoveryRestAdminURL(rreq)
                + "\" target=\"_blank\">ArcGIS Server Site Directory</a>";
    }

    private AdminUtil() {
    }
}
