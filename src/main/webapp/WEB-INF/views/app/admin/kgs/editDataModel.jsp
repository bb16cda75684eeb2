<%-- Stand-in: edit page of a knowledge graph data model. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<ul>
<li><a href="<%= esc(self + "/namedTypes") %>">namedTypes</a></li>
<li><a href="<%= esc(self + "/update") %>">update</a> (the data model's admin properties)</li>
</ul>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
