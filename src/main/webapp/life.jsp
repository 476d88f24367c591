<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head>
<title>SciQL Game of Life</title>
<style>td { width: 16px; height: 16px; border: 1px solid #ccc; } td.live { background: #000; }</style>
<script>
var timer;
var queryStrings = [<s:iterator value="queryStrings">'<s:property escapeHtml="false" escapeJavaScript="true" />',</s:iterator>];
</script>
</head>
<body>
<h1>Game of Life</h1>
<p><a href="image.action">Image page</a></p>
<form method="post" action="runquery.action">
<s:select name="querySelector" list="queries" onchange="form.queryText.value = queryStrings[selectedIndex]" />
<input type="submit" value="Run">
<br><textarea name="queryText" rows="20" cols="80"><s:property value="queryText" /></textarea>
<br>Play speed (ms): <input name="playSpeed" value="<s:property value="playSpeed" />">
<input type="submit" value="Play" formaction="play.action">
<input type="submit" value="Stop" formaction="stop.action" onclick="clearTimeout(timer)">
</form>
<s:if test="board != null">
<table id="board">
<s:iterator value="board" var="row"><tr><s:iterator value="#row"><td<s:if test="top == 1"> class="live"</s:if>></td></s:iterator></tr>
</s:iterator></table>
</s:if>
<pre><s:property value="queryOutput" /></pre>
<s:if test="playing">
<script>timer = setTimeout(function () { location = 'play.action?playSpeed=<s:property value="playSpeed" />'; }, <s:property value="playSpeed" />);</script>
</s:if>
</body>
</html>
