package ch.callavan.documentation

/** represents the available apps by their documentation page prefix. The string
  * is suffixed with the edition name to generate valid app documentation base
  * URLs.
  *
  * @param value
  *   the prefix for the app documentation base URL
  */
enum App(val value: String) {

  /**
   * Each prefix is joined to an edition value by a hyphen. For example, ActivityStreams with
   * DataCenter gives the path segment activity-streams-for-bitbucket-data-center.
   */
  case ActivityStreams extends App(value = "activity-streams-for-bitbucket")
  case CodeReviewAssistant
      extends App(value = "code-review-assistant-for-bitbucket")
  case CreateBranchWizard
      extends App(value = "create-branch-wizard-for-bitbucket")
  case Devsensei extends App(value = "devsensei-for-bitbucket")
  /**
   * Bamboo and Bitbucket get separate cases because their prefixes differ.
   */
  case IncludeCodeQualityBamboo
      extends App(value = "include-code-quality-for-bamboo")
  case IncludeCodeQualityBitbucket
      extends App(value = "include-code-quality-for-bitbucket")
  case PullRequestChecklistBuddy
      extends App(value = "pull-request-checklist-buddy-for-bitbucket")
  case RepositoryTemplates extends App(value = "repository-templates-for-bitbucket")

}
