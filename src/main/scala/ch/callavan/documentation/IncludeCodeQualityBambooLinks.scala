package ch.callavan.documentation

object IncludeCodeQualityBambooLinks {

  /**
   * Bamboo uses its own App prefix, so these paths contain
   * include-code-quality-for-bamboo-data-center rather than the Bitbucket segment.
   */
  object dc {

    /** @return
      *   returns the link to the getting started documentation page for the
      *   Include Code Quality for Bamboo (Data Center) app
      */
    def gettingStarted(): String =
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBamboo.value}-${Edition.DataCenter.value}/getting-started"

    /** @return
      *   returns the link to the upgrade from 2.x to 3.x documentation page for
      *   the Include Code Quality for Bamboo (Data Center) app
      */
    def usageUpgrade2To3(): String =
      // The dots in 2.x and 3.x are kept in the path as written.
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBamboo.value}-${Edition.DataCenter.value}/usage/upgrade-2.x-to-3.x"

    /** @return
      *   returns the link to the Maven build tasks documentation page for the
      *   Include Code Quality for Bamboo (Data Center) app
      */
    def usageMavenBuildTasks(): String =
      // Build task pages share usage/build-tasks and differ only in the tool segment: maven,
      // sonar-scanner, dotnet-sonar-scanner or gradle.
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBamboo.value}-${Edition.DataCenter.value}/usage/build-tasks/maven"

    /** @return
      * returns the link to the SonarScanner build tasks documentation page for
      * the Include Code Quality for Bamboo (Data Center) app
      */
    def usageSonarScannerBuildTasks(): String =
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBamboo.value}-${Edition.DataCenter.value}/usage/build-tasks/sonar-scanner"

    /** @return
      *   returns the link to the .NET SonarScanner build tasks documentation
      *   page for the Include Code Quality for Bamboo (Data Center) app
      */
    def usageDotnetSonarScannerBuildTasks(): String =
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBamboo.value}-${Edition.DataCenter.value}/usage/build-tasks/dotnet-sonar-scanner"

    /** @return
      *   returns the link to the Gradle build tasks documentation page for the
      *   Include Code Quality for Bamboo (Data Center) app
      */
    def usageGradleBuildTasks(): String =
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBamboo.value}-${Edition.DataCenter.value}/usage/build-tasks/gradle"

  }

}
