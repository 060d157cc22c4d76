<#ftl output_format="HTML">
<#-- The form of a SonarQube server (admin): creates one in "create" mode, updates one in "update" mode. -->
<#include "messages.ftl">
<#macro field name key type="text">
<p><label for="${name}">${i18n.getText(key)}</label>
<#if type == "checkbox"><input type="checkbox" id="${name}" name="${name}" value="true"<#if action[name]> checked</#if>>
<#else><input type="${type}" id="${name}" name="${name}" value="${action[name]!}"></#if>
<#list (action.fieldErrors[name])![] as e><span class="error">${e!}</span></#list></p>
</#macro>
<#macro select name key options>
<p><label for="${name}">${i18n.getText(key)}</label>
<select id="${name}" name="${name}"><#list options as value, label><option value="${value}"<#if (action[name]!"") == value> selected</#if>>${label}</option></#list></select>
<#list (action.fieldErrors[name])![] as e><span class="error">${e!}</span></#list></p>
</#macro>
<#assign variables = {}><#list action.bambooVariables as v><#assign variables = variables + {v.key: v.key}></#list>
<#assign update = (action.editMode!"") == "update">
<h1>${i18n.getText(update?then("sonar4bamboo.admin.server.edit", "sonar4bamboo.admin.server.add"))}</h1>
<form method="post" action="${update?then("updateSonarServer", "createSonarServer")}.action">
<#if update><input type="hidden" name="serverConfigId" value="${(action.serverConfigId?c)!}"></#if>
<@field "serverName" "sonar4bamboo.admin.server.name"/>
<@field "serverHostUrl" "sonar4bamboo.admin.server.url"/>
<@field "displayServerUrl" "sonar4bamboo.admin.server.displayurl"/>
<@field "serverDescription" "sonar4bamboo.admin.server.description"/>
<@select "sonarEdition" "sonar4bamboo.admin.server.edition" action.sonarEditionOptions/>
<@select "allowSharedServiceToken" "sonar4bamboo.admin.server.sharedtoken" action.allowSharedServiceTokenOptions/>
<@select "authMode" "sonar4bamboo.admin.server.authmode" action.authMethods/>
<@field "serverUsertoken" "sonar4bamboo.admin.server.token" "password"/>
<@select "serverTokenBambooVar" "sonar4bamboo.admin.server.tokenvar" variables/>
<@field "serverUsername" "sonar4bamboo.admin.server.username"/>
<@field "serverPassword" "sonar4bamboo.admin.server.password" "password"/>
<@select "serverPwBambooVar" "sonar4bamboo.admin.server.pwvar" variables/>
<@field "organizationKey" "sonar4bamboo.admin.server.organization"/>
<@field "bambooUserName" "sonar4bamboo.admin.server.bambooUser"/>
<@field "enableQgBuildBreaker" "sonar4bamboo.admin.server.qgbuildbreaker" "checkbox"/>
<@field "allowOverrideQgBuildBreaker" "sonar4bamboo.admin.server.qgoverride" "checkbox"/>
<@field "addSonarProjectLink" "sonar4bamboo.admin.server.projectlink" "checkbox"/>
<input type="submit" value="${i18n.getText("sonar4bamboo.admin.save")}"> <a href="viewSonarServers.action">${i18n.getText("sonar4bamboo.admin.cancel")}</a>
</form>
