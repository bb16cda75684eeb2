<%-- Stand-in: form and result of the update constraint rules operation. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<form method="post" action="<%= esc(self) %>">
<p><label>constraintRules (a JSON array of rules, each with a name)<br><textarea name="constraintRules" rows="10" cols="80"></textarea></label></p>
<p><label>Format <select name="f"><option value="html">HTML</option><option value="pbf">PBF</option></select></label></p>
<p><input type="submit" value="Update"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
