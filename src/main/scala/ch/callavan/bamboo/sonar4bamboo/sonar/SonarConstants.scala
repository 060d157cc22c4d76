package ch.callavan.bamboo.sonar4bamboo.sonar

/**
 * Constants for SonarQube properties are centralized here.
 *
 * Most of these constants are SonarQube analysis parameters passed to start a SonarQube analysis.
 *
 * Some others are only used for properties which are *written* to the build log
 * to define certain behaviour of post build task (visiting SonarQube links or polling quality gates)
 * Those have in common that they start with "SONAR_"
 *
 */
object SonarConstants {

  /* SonarQube analysis parameters */
  val SonarHostUrl: String = "sonar.host.url"

  /**
   * Login, token and password are alternative credential keys. Each is a separate analysis
   * parameter, not an alias of the others.
   */
  val SonarLogin: String = "sonar.login"
  val SonarToken: String = "sonar.token"
  val SonarPassword: String = "sonar.password"
  val SonarOrganizationKey: String = "sonar.organization"
  val SonarBranchName: String = "sonar.branch.name"
  val SonarBranchTarget: String = "sonar.branch.target"
  val SonarPrBranch: String = "sonar.pullrequest.branch"
  val SonarPrBase: String = "sonar.pullrequest.base"
  val SonarPrKey: String = "sonar.pullrequest.key"
  val SonarJavaSource: String = "sonar.java.source"
  val SonarJavaTarget: String = "sonar.java.target"
  val SonarReportPath: String = "sonar.report.export.path"

  val SonarProjectKey: String = "sonar.projectKey"
  val SonarProjectName: String = "sonar.projectName"
  val SonarProjectVersion: String = "sonar.projectVersion"
  val SonarSources: String = "sonar.sources"
  val SonarTests: String = "sonar.tests"

  val SonarInclusions: String = "sonar.inclusions"
  /**
   * This key has the "sonar4bamboo." prefix, so it is neither a SonarQube analysis parameter nor
   * one of the SONAR_ build log properties.
   */
  val SonarBranchTargetName: String = "sonar4bamboo.branch.target.name"

  val SonarTestInclusions: String = "sonar.test.inclusions"

  /* variables written and read from the runtime provider to transfer a modified server url */
  val DisplaySonarHostUrl: String = "SONAR_DISPLAY_URL"

  /* following property refers to URLs of Sonar dashboards to visit as post-build action. */
  val SonarTasksVisitUrls: String = "SONAR_TASKS_VISIT_URLS"

  /* used internally by the runtime provider to indicate whether
   * the quality gate checked against was passed or failed */
  val SonarQualityGateStatus: String = "SONAR_FAILED_QUALITY_GATES"

  /**
   * Its value differs from SonarQualityGateStatus's only by "TASKS_". Keep the two strings
   * distinct, or one property would overwrite the other.
   */
  val SonarTasksFailedQualityGates: String = "SONAR_TASKS_FAILED_QUALITY_GATES"

  val SonarDiffFiles: String = "SONAR_DIFF_FILES"

  /* used by the runtime variable provider to indicate that no
   * pull request could be found on Bitbucket Server
   */
  val SonarNoPullRequest: String = "SONAR_NO_PULL_REQUEST"

  /* internally used runtime provider to indicate whether and how to add a
   * quality gate analysis step to the build task */
  val SonarQualityGateOption: String = "SONAR_QUALITY_GATE_OPTION"

  /* runtime provider has encountered an unexpected behaviour during setup of the analysis params */
  val RuntimeProviderError: String = "SONAR_RUNTIME_PROVIDER_ERROR"

  /**
   * Like the other SONAR_ keys, this follows the build log convention described in the header.
   */
  val SonarServerVersion: String = "SONAR_SERVER_VERSION"

  val SonarEdition: String = "SONAR_SERVER_EDITION"

  val PreparationLog: String = "SONAR_PREPARATION_LOG"

  /**
   * These two values carry neither the "sonar." nor the "SONAR_" prefix, so the header's naming
   * rules do not cover them.
   */
  val FromBuildContext: String = "fromBuild"

  val FromGlobalServerConfig: String = "fromServerConfig"

}
