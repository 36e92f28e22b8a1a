<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="com.selsatec.lang.ScriptJava" %>
<% request.setCharacterEncoding("UTF-8");
String code = request.getParameter("code");
if (code == null) code = "int a = 6;\nint b = a * 7;\nreturn \"answer: \" + b;"; %>
<html>
<head><title>ScriptJava</title></head>
<body>
<form method="post"><textarea name="code" rows="6" cols="60"><%=code.replace("&", "&amp;").replace("<", "&lt;")%></textarea><br><button>Run</button></form>
<% try {
	ScriptJava script = ScriptJava.create("Example", code, null);
	Object result = script.execute(); %>
<p id="result">result=<%=result%></p>
<p id="variables">variables=<%=script.getVariables()%></p>
<% } catch (Exception ex) { %>
<pre id="error"><%=String.valueOf(ex.getMessage()).replace("<", "&lt;")%></pre>
<% } %>
</body>
</html>
