<%-- Stand-in: form and result of the delete features operation of a layer. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<form method="post" action="<%= esc(self) %>">
<p><label>where <input type="text" name="where" size="60"></label></p>
<p><label>objectIds <input type="text" name="objectIds" size="60"></label></p>
<p><%@ include file="/WEB-INF/views/rf/common/formats.jspf" %></p>
<p><input type="submit" value="Delete Features"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
