<%-- Stand-in: shown when an admin resource is asked for in a format it does not offer. --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<p>This admin resource answers only JSON: add f=json to the URL.</p>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
