<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="r" uri="/renretia" %><%@ taglib prefix="m" uri="/renretia/media" %><jsp:useBean id="query" class="renretia.model.Query"/><jsp:setProperty name="query" property="q" value="river"/><% pageContext.setAttribute("base", request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath()); %>
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
<title>Media example</title>
<link rel="stylesheet" type="text/css" href="${pageContext.request.contextPath}/renretia/services/resources/css"/>
<script type="text/javascript" src="${pageContext.request.contextPath}/renretia/services/resources/js"></script>
</head>
<body>
<h1>Pictures of rivers</h1>
<p>Exports: <m:csv conf="demo" query="${query}" batchSize="2">CSV</m:csv>
<m:excel conf="demo" query="${query}" fields="title,rating,available,tags" header="Title,Rating,Available,Tags">Excel</m:excel>
<m:csv conf="demo" query="${query}" offline="true">Offline CSV</m:csv>
<a href="${pageContext.request.contextPath}${m:getExportCSVServiceURL('demo', query)}">CSV of the first page</a>
<a href="${pageContext.request.contextPath}${m:getExportExcelServiceURL('demo', '', query)}">Excel of the first page</a>
<a href="${pageContext.request.contextPath}/index.jsp/media/export/pdf/">PDF</a></p>
<m:image src="${base}/images/photo.png" width="200" validate="true" fallbackImageUrl="${base}/images/pages.tif"/>
<r:resultList conf="demo" query="${query}">
<m:image fieldName="picture" fieldPrefix="${base}/images/" height="80"/>
</r:resultList>
</body>
</html>
