<%-- Stand-in: form and result of a feature service definition operation; the JSON goes in the parameter named after the operation. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<% String operation = rreq != null ? rreq.getNamedToken(RRequest.OPERATION_TOKEN) : null; %>
<form method="post" action="<%= esc(self) %>">
<% if (operation != null && !operation.equalsIgnoreCase("generateMapServiceDefinition")) { %>
<p><label><%= esc(operation) %><br><textarea name="<%= esc(operation) %>" rows="12" cols="80"></textarea></label></p>
<p><label><input type="checkbox" name="async" value="true"> async</label></p>
<% } %>
<p><%@ include file="/WEB-INF/views/rf/common/formats.jspf" %></p>
<p><input type="submit" value="<%= esc(operation != null ? operation : "Submit") %>"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
