<#ftl output_format="HTML">
<#-- The plans whose tasks use a SonarQube server (admin). -->
<h1>${i18n.getText("sonar4bamboo.admin.server.usage", [action.serverConfigName!action.serverConfigId?c])}</h1>
<#assign plans = action.plansUsingThisServerConfig>
<#if plans?has_content>
<ul>
<#list plans as plan><li><a href="/browse/${plan.key}">${plan.name}</a> (${plan.key})</li></#list>
</ul>
<#else>
<p>${i18n.getText("sonar4bamboo.admin.server.usage.none")}</p>
</#if>
