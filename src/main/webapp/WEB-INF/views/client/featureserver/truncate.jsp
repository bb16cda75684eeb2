<%-- Stand-in: form and result of the truncate operation of a layer. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<form method="post" action="<%= esc(self) %>">
<p><label><input type="checkbox" name="attachmentOnly" value="true"> attachmentOnly</label></p>
<p><label><input type="checkbox" name="async" value="true"> async</label></p>
<p><%@ include file="/WEB-INF/views/rf/common/formats.jspf" %></p>
<p><input type="submit" value="Truncate"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
