<%-- Stand-in: server health check page. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
