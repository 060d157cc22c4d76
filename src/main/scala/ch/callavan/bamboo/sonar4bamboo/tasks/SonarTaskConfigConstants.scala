package ch.callavan.bamboo.sonar4bamboo.tasks

/**
 * Keys of the task configuration (the fields of the task forms) and their fixed values.
 */
object SonarTaskConfigConstants {

  /** Where the SonarQube server comes from: SonarConstants.FromGlobalServerConfig or FromBuildContext. */
  val SonarServerSelectionField = "sonarServerSelection"
  val ChosenSonarConfigIdField = "chosenSonarConfigId"
  /** The plan's own SonarQube token, required when the server does not share its account. */
  val SonarPlanTokenField = "sonarPlanToken"
  /** Overrides the server's Bamboo user for the Bitbucket requests. */
  val BambooUserNameField = "sonarBambooUserName"

  val SonarProjectKeyField = "sonarProjectKey"
  val MsBuilDllField = "sonarMsBuildDll"
  val AdditionalPropertiesField = "sonarAdditionalProperties"

  /** Quality gate handling, honoured where the server allows the task to override it. */
  val QualityGateOptionField = "sonarQualityGateOption"
  val QualityGateBreakBuild = "breakBuild"
  val QualityGateCheckOnly = "checkOnly"
  val QualityGateNone = "none"

  val IncrementalModeField = "incrementalMode"
  val IncrementalModeGitBranchPatternField = "incrementalModeGitBranchPattern"
  val IncrementalNoPullRequestField = "incrementalNoPullRequest"
  /** The values of IncrementalNoPullRequestField. */
  val IncrementalModeRunFullAnalysisField = "runFullAnalysis"
  val IncrementalModeSkipTaskField = "skipTask"
  val IncrementalModeFailTaskField = "failTask"

  val UseGradleWrapper = "useGradleWrapper"
  val GradleWrapperLocation = "gradleWrapperLocation"
  val UseNewGradleSonarQubePluginDeprecated = "useNewGradleSonarQubePlugin"

  /** Keys the Maven command decorators also read, by these literal names. */
  val ExecutableLabelField = "label"
  val UseLocalRepositoryIsolationField = "useLocalRepositoryIsolation"
  val BuildJdkField = "buildJdk"
  val EnvironmentVariablesField = "environmentVariables"

  /** The fields a task form stores. */
  val TaskFields: Seq[String] = Seq(
    SonarServerSelectionField, ChosenSonarConfigIdField, SonarPlanTokenField, BambooUserNameField,
    SonarProjectKeyField, MsBuilDllField, AdditionalPropertiesField, QualityGateOptionField,
    IncrementalModeField, IncrementalModeGitBranchPatternField, IncrementalNoPullRequestField,
    UseGradleWrapper, GradleWrapperLocation, ExecutableLabelField, UseLocalRepositoryIsolationField,
    BuildJdkField, EnvironmentVariablesField
  )
}
