<#ftl output_format="HTML">
<#-- The list of SonarQube servers (admin). -->
<#include "messages.ftl">
<h1>${i18n.getText("sonar4bamboo.admin.title")}</h1>
<#assign servers = action.sonarServerConfigs>
<#if servers?has_content>
<table>
<tr><th>${i18n.getText("sonar4bamboo.admin.server.name")}</th><th>${i18n.getText("sonar4bamboo.admin.server.url")}</th><th>${i18n.getText("sonar4bamboo.admin.server.edition")}</th><th></th></tr>
<#list servers as server>
<tr><td>${server.serverName}</td><td>${server.serverHostUrl}</td><td>${server.sonarEdition!}</td>
<td><a href="editSonarServer.action?serverConfigId=${server.id?c}">edit</a> <a href="deleteSonarServer.action?serverConfigId=${server.id?c}">delete</a> <a href="viewSonarServerUsage.action?serverConfigId=${server.id?c}">usage</a></td></tr>
</#list>
</table>
<p>${i18n.getText("sonar4bamboo.admin.server.withpasswords", [action.serverConfigsWithPasswords?c])}</p>
<#else>
<p>${i18n.getText("sonar4bamboo.admin.server.none")}</p>
</#if>
<p><a href="addSonarServer.action">${i18n.getText("sonar4bamboo.admin.server.add")}</a></p>
