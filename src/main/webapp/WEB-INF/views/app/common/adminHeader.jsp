<%-- Stand-in: header of the REST admin pages. --%>
<%@ page session="false" trimDirectiveWhitespaces="true" %>
<% String adminBase = request.getContextPath() + "/rest/admin"; %>
<p class="adminHeader"><a href="<%= adminBase %>">Admin Home</a> | <a href="<%= request.getContextPath() %>/rest/services">Services Directory</a> | <a href="<%= adminBase %>/login">Login</a> | <a href="<%= adminBase %>/logout">Logout</a></p>
<hr>
