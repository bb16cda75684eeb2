<%-- Stand-in: form and result of the delete constraint rules operation. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<form method="post" action="<%= esc(self) %>">
<p><label>constraintRuleNames (comma-separated or a JSON array)<br><input type="text" name="constraintRuleNames" size="80"></label></p>
<p><label>Format <select name="f"><option value="html">HTML</option><option value="pbf">PBF</option></select></label></p>
<p><input type="submit" value="Delete"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
