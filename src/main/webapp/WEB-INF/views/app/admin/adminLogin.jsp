<%-- Stand-in: REST admin login form (the operation answers JSON only). --%>
<%@ include file="/WEB-INF/views/rf/common/top.jspf" %>
<% String redirect = request.getParameter("redirect"); %>
<form method="post" action="<%= esc(request.getContextPath() + "/rest/admin/login") %>">
<p><label>Username <input type="text" name="username"></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<input type="hidden" name="redirect" value="<%= esc(redirect) %>">
<input type="hidden" name="f" value="json">
<p><input type="submit" value="Login"></p>
</form>
<%@ include file="/WEB-INF/views/rf/common/bottom.jspf" %>
