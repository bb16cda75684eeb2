<%-- Stand-in: REST login form (username, password and the page to return to). --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<% Object redirect = request.getAttribute("redirect"); %>
<form method="post" action="<%= esc(request.getContextPath() + "/rest/login") %>">
<p><label>Username <input type="text" name="username"></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<input type="hidden" name="redirect" value="<%= esc(redirect) %>">
<p><input type="submit" value="Login"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
