<%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" import="com.selsatec.web.session.RedisSessionRequest" %><%
HttpSession redisSession = new RedisSessionRequest(request).getSession();
if (request.getParameter("note") != null) {
	redisSession.setAttribute("note", request.getParameter("note"));
}
%>note=<%=redisSession.getAttribute("note")%>
