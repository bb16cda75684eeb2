<%-- Stand-in: services directory page: a folder's folders and services as links, or a service's JSON. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%
  String servicesUrl = request.getContextPath() + "/rest/services";
  Object folder = request.getAttribute("folder");
  if (folder instanceof org.json.JSONObject) {
    org.json.JSONArray folders = ((org.json.JSONObject) folder).optJSONArray("folders");
    org.json.JSONArray services = ((org.json.JSONObject) folder).optJSONArray("services");
%>
<h3>Folders</h3>
<ul>
<% for (int i = 0; folders != null && i < folders.length(); i++) { %>
<li><a href="<%= esc(servicesUrl + "/" + folders.getString(i)) %>"><%= esc(folders.getString(i)) %></a></li>
<% } %>
</ul>
<h3>Services</h3>
<ul>
<% for (int i = 0; services != null && i < services.length(); i++) {
     org.json.JSONObject s = services.getJSONObject(i); %>
<li><a href="<%= esc(servicesUrl + "/" + s.getString("name") + "/" + s.getString("type")) %>"><%= esc(s.getString("name")) %></a> (<%= esc(s.getString("type")) %>)</li>
<% } %>
</ul>
<% } else { %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<% } %>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
