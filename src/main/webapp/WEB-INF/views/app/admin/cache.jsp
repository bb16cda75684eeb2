<%-- Stand-in: REST cache page with the clear operation's form. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<form method="post" action="<%= esc(request.getContextPath() + "/rest/admin/cache/clear") %>">
<p><label>Folder <input type="text" name="folderName"></label></p>
<p><label>Service <input type="text" name="serviceName"></label></p>
<p><label>Type <input type="text" name="serviceType"></label></p>
<p><label>Datasources <input type="text" name="datasources"></label></p>
<input type="hidden" name="f" value="json">
<p><input type="submit" value="Clear"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
