<#ftl output_format="HTML">
<#-- The licence issues, messages and errors of an admin action. -->
<#list action.licenseIssues as issue><div class="licence">${issue}</div></#list>
<#list action.actionMessages as message><div class="message">${message}</div></#list>
<#list action.actionErrors as error><div class="error">${error}</div></#list>
