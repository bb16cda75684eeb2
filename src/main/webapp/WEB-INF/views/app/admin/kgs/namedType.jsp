<%-- Stand-in: named types page; for one named type, the link to update its admin properties. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<% String namedType = rreq != null ? rreq.getNamedToken("NamedType") : null; %>
<% if (namedType != null) { %>
<p>Named type <b><%= esc(namedType) %></b>: <a href="<%= esc(self + "/update") %>">update</a></p>
<% } else { %>
<p>A named type is at <%= esc(self) %>/&lt;name&gt;.</p>
<% } %>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
