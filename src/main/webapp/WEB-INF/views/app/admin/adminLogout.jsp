<%-- Stand-in: REST admin logout page. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<p>You are logged out of the REST admin. <a href="<%= request.getContextPath() %>/rest/admin/login">Login</a></p>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
