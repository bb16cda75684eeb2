<%-- Stand-in: the signed-in user's page (username, roles, privilege). --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
