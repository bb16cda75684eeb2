<%-- Stand-in: admin page of a feature service, with links to its operations. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<ul>
<% for (String op : new String[] {"status", "refresh", "addToDefinition", "updateDefinition", "deleteFromDefinition", "generateMapServiceDefinition", "cleanupChangeTracking"}) { %>
<li><a href="<%= esc(self + "/" + op) %>"><%= op %></a></li>
<% } %>
</ul>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
