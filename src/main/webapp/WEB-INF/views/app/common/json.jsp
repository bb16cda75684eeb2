<%-- Stand-in: result and form of a service operation (start, stop, refresh, delete, updateDefinition). --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<% String operation = rreq != null ? rreq.getNamedToken(RRequest.OPERATION_TOKEN) : null; %>
<form method="post" action="<%= esc(self) %>">
<% if ("updateDefinition".equalsIgnoreCase(operation)) { %>
<p><label>updateDefinition<br><textarea name="updateDefinition" rows="10" cols="80"></textarea></label></p>
<% } %>
<p><%@ include file="/WEB-INF/views/rf/common/formats.jspf" %></p>
<p><input type="submit" value="<%= esc(operation != null ? operation : "Submit") %>"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
