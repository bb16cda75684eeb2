<%-- Stand-in: the framework's error page (status, message, details). --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<%
  Object exception = request.getAttribute("exception");
  String message = exception instanceof Throwable ? ((Throwable) exception).getMessage() : null;
  int status = exception instanceof com.esri.rf.HttpException ? ((com.esri.rf.HttpException) exception).getErrorCode() : response.getStatus();
%>
<h2>Error: <%= status %></h2>
<p class="message"><%= esc(message) %></p>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
