<#ftl output_format="HTML">
<#-- Asks before a SonarQube server is deleted (admin). -->
<#include "messages.ftl">
<h1>${i18n.getText("sonar4bamboo.admin.server.delete")}</h1>
<#if action.serverName??>
<form method="post" action="removeSonarServer.action">
<input type="hidden" name="serverConfigId" value="${action.serverConfigId?c}">
<p>${i18n.getText("sonar4bamboo.admin.server.delete.confirm", [action.serverName])}</p>
<input type="submit" value="${i18n.getText("sonar4bamboo.admin.server.delete")}"> <a href="viewSonarServers.action">${i18n.getText("sonar4bamboo.admin.cancel")}</a>
</form>
</#if>
