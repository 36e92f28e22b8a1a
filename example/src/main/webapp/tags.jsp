<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="com.selsatec.web.util.Ctrl" %>
<%@ taglib prefix="lz" uri="http://www.selsatec.com/tags" %>
<html>
<head><title>selsatec tags</title></head>
<body>
<lz:defaultctrl>{"title":"示例","canAdd":false,"editables":"plate"}</lz:defaultctrl>
<% Ctrl ctrl = Ctrl.fromJsonString("{\"action\":\"save.do\"}", false); %>
<p id="ctrl">title=<%=ctrl.getTitle()%> action=<%=ctrl.getAction()%> canView=<%=ctrl.getCanView()%> canAdd=<%=ctrl.getCanAdd()%> editable(plate)=<%=ctrl.e.get("plate")%></p>
<script id="jsencode"><lz:jsencode prefix="F">document.title = 'encoded ' + (1 + 2);</lz:jsencode></script>
<lz:cache name="clock" time="60000" redis="session.redis"><p id="cache">rendered at <%=System.currentTimeMillis()%></p></lz:cache>
<p id="deflate"><lz:deflate>压缩的内容 deflated</lz:deflate></p>
<lz:set name="conf" type="json">{"a":1}</lz:set>
<p id="set">conf=<%=request.getAttribute("conf")%></p>
<p id="fn">${lz:config('project_title')} ${lz:uuid()}</p>
<script>var users = ["tom", "ann"];</script>
<lz:jstemplate>\${for u:users}<b>\${u}</b>\${if u=="tom"}!\${else}?\${if}\${for}</lz:jstemplate>
</body>
</html>
