<%-- Stand-in: data model page of a knowledge graph service. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<ul>
<li><a href="<%= esc(self + "/edit") %>">edit</a></li>
<li><a href="<%= esc(self + "/constraintRules") %>">constraintRules</a></li>
</ul>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
