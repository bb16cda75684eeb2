<%-- Stand-in: result of a knowledge graph service resource (status, refresh). --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/attributes.jspf" %>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
