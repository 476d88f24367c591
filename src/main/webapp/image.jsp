<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head>
<title>SciQL Image Processing</title>
<script>
var greyscale = [<s:iterator value="queryStringsGreyscale">'<s:property escapeHtml="false" escapeJavaScript="true" />',</s:iterator>];
var remoteSensing = [<s:iterator value="queryStringsRemoteSensing">'<s:property escapeHtml="false" escapeJavaScript="true" />',</s:iterator>];
function pick(select, queryStrings) {
	select.form.querySelector.value = select.value;
	select.form.queryText.value = queryStrings[select.selectedIndex];
}
</script>
</head>
<body>
<h1>Image Processing</h1>
<p><a href="index.action">Life page</a></p>
<form method="post" action="imagequery.action">
Greyscale: <select onchange="pick(this, greyscale)"><s:iterator value="queriesGreyscale"><option><s:property /></option></s:iterator></select>
Remote sensing: <select onchange="pick(this, remoteSensing)"><s:iterator value="queriesRemoteSensing"><option><s:property /></option></s:iterator></select>
<input type="hidden" name="querySelector" value="<s:property value="querySelector" />">
<input type="submit" value="Run">
<br><textarea name="queryText" rows="20" cols="80"><s:property value="queryText" /></textarea>
</form>
<form method="post" action="cleanup.action"><input type="submit" value="Clean up"></form>
<pre><s:property value="queryOutput" /></pre>
<s:iterator value="images"><h3><s:property value="title" /></h3><img src="<s:property value="url" />" alt="<s:property value="title" />">
</s:iterator>
</body>
</html>
