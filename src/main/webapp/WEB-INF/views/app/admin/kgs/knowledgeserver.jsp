<%-- Stand-in: admin page of a knowledge graph service, with links to its resources and operations. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<ul>
<% for (String op : new String[] {"status", "refresh", "updateDefinition", "updateFeature", "update", "dataModel"}) { %>
<li><a href="<%= esc(self + "/" + op) %>"><%= op %></a></li>
<% } %>
</ul>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
