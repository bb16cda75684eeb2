<%-- Stand-in: form and result of the cleanup change tracking operation. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<form method="post" action="<%= esc(self) %>">
<p><label>layers <input type="text" name="layers"></label></p>
<p><label>retentionPeriod <input type="text" name="retentionPeriod"></label></p>
<p><label>retentionPeriodUnits <input type="text" name="retentionPeriodUnits"></label></p>
<p><label>minServerGen <input type="text" name="minServerGen"></label></p>
<p><label>replicaId <input type="text" name="replicaId"></label></p>
<p><label><input type="checkbox" name="async" value="true"> async</label></p>
<p><%@ include file="/WEB-INF/views/rf/common/formats.jspf" %></p>
<p><input type="submit" value="Cleanup"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
