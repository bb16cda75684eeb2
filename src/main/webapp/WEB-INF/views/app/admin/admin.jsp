<%-- Stand-in: REST admin home, with links to the admin resources. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<% String admin = request.getContextPath() + "/rest/admin"; %>
<ul>
<li><a href="<%= admin %>/properties?f=pjson">Properties</a></li>
<li><a href="<%= admin %>/servicesdirectory">Services Directory</a></li>
<li><a href="<%= admin %>/cache?f=pjson">Cache</a></li>
<li><a href="<%= admin %>/reinitialize?f=pjson">Reinitialize</a></li>
<li><a href="<%= admin %>/services/getEdits?f=pjson">Edit counts</a></li>
</ul>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
