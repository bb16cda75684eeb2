package com.esri.discovery.app.security;

import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * REST logout: deletes the "agstoken" cookie that LoginHandler sets and the "AGS_ROLES" cookie
 * that SecurityPreHandler sets, then sends the browser to the services directory.
 */
public class LogoutHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In logout");
        RUtil.deleteCookie("agstoken", rreq, true);
        RUtil.deleteCookie("AGS_ROLES", rreq);
        rreq.getResponse().sendRedirect(LoginHandler.servicesDirectory(rreq));
    }
}
