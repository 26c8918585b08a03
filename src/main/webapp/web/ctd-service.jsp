<%@ page contentType="application/json; charset=utf-8" import="com.bradezo.delfino.html5.CertTransferDataService" %><%
out.write(CertTransferDataService.service(request));
%>
