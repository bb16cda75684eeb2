<%-- Stand-in: server info page. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<p><a href="<%= esc(self + "/healthcheck") %>">Health check</a></p>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
