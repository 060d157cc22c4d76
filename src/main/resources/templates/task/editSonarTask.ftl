<#ftl output_format="HTML">
<#-- The form of every SonarQube task: the configurator fills the context (field values and choices). -->
<#macro field name key type="text">
<p><label for="${name}">${i18n.getText(key)}</label>
<#if type == "checkbox"><input type="checkbox" id="${name}" name="${name}" value="true"<#if (.vars[name]!"") == "true"> checked</#if>>
<#else><input type="${type}" id="${name}" name="${name}" value="${.vars[name]!}"></#if>
<#list (errors[name])![] as e><span class="error">${e!}</span></#list></p>
</#macro>
<#macro select name key options>
<p><label for="${name}">${i18n.getText(key)}</label>
<select id="${name}" name="${name}"><option value=""></option><#list options as value, label><option value="${value}"<#if (.vars[name]!"") == value> selected</#if>>${label}</option></#list></select>
<#list (errors[name])![] as e><span class="error">${e!}</span></#list></p>
</#macro>
<#function choices list><#local m = {}><#list list as v><#local m = m + {v: v}></#list><#return m></#function>
<form class="sonar4bamboo-task">
<@select "sonarServerSelection" "sonar4bamboo.taskconfig.server.selection" {"fromServerConfig": "SonarQube server configured by the administrator", "fromBuild": "sonar.host.url of the build"}/>
<@select "chosenSonarConfigId" "sonar4bamboo.taskconfig.server" sonarServers/>
<@field "sonarPlanToken" "sonar4bamboo.taskconfig.plantoken" "password"/>
<@field "sonarProjectKey" "sonar4bamboo.taskconfig.projectkey"/>
<@field "sonarMsBuildDll" "sonar4bamboo.taskconfig.msbuilddll"/>
<@field "sonarAdditionalProperties" "sonar4bamboo.taskconfig.additionalproperties"/>
<@select "sonarQualityGateOption" "sonar4bamboo.taskconfig.qualitygate" {"breakBuild": "Fail the build when the quality gate fails", "checkOnly": "Check the quality gate only", "none": "Do not check the quality gate"}/>
<@field "incrementalMode" "sonar4bamboo.taskconfig.incremental" "checkbox"/>
<@field "incrementalModeGitBranchPattern" "sonar4bamboo.taskconfig.incremental.pattern"/>
<@select "incrementalNoPullRequest" "sonar4bamboo.taskconfig.incremental.nopullrequest" {"runFullAnalysis": "Run a full analysis", "skipTask": "Skip the task", "failTask": "Fail the task"}/>
<@field "sonarBambooUserName" "sonar4bamboo.taskconfig.bambooUser"/>
<@select "label" "sonar4bamboo.taskconfig.executable" choices(executableLabels)/>
<@select "buildJdk" "sonar4bamboo.taskconfig.jdk" choices(jdkLabels)/>
<@field "environmentVariables" "sonar4bamboo.taskconfig.environment"/>
<@field "useLocalRepositoryIsolation" "sonar4bamboo.taskconfig.repositoryisolation" "checkbox"/>
<@field "useGradleWrapper" "sonar4bamboo.taskconfig.gradlewrapper" "checkbox"/>
<@field "gradleWrapperLocation" "sonar4bamboo.taskconfig.gradlewrapperlocation"/>
</form>
