<%-- Stand-in: services directory state, with links to enable or disable it. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<% String sd = request.getContextPath() + "/rest/admin/servicesdirectory"; %>
<p>The services directory is <b><%= Boolean.TRUE.equals(request.getAttribute("disabled")) ? "disabled" : "enabled" %></b>.</p>
<p><a href="<%= sd %>/enable">Enable</a> | <a href="<%= sd %>/disable">Disable</a></p>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
