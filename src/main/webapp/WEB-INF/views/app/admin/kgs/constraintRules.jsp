<%-- Stand-in: constraint rules of a knowledge graph data model, with links to add, update and delete. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<%
  Object rules = null;
  try {
    rules = new com.esri.client.knowledgeserver.KnowledgeServiceClient(rreq.getNamedToken("serviceName"))
        .handleRequest("/constraintRules/", "read", new com.esri.arcgis.discovery.json.JSONObject(), null).toResponseJson();
  } catch (RuntimeException e) {
    rules = e.getMessage();
  }
%>
<pre><%= esc(pretty(rules)) %></pre>
<ul>
<% for (String op : new String[] {"add", "update", "delete"}) { %>
<li><a href="<%= esc(self + "/" + op) %>"><%= op %></a></li>
<% } %>
</ul>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
