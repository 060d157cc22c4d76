package ch.callavan.documentation

object IncludeCodeQualityBitbucketLinks {

  object dc {

    /** @return
      *   the home URL without trailing slash for Include Code Quality for
      *   Bitbucket (Data Center)
      */
    def home(): String =
      // The literal ends with a slash that stripSuffix always removes, giving
      // base/include-code-quality-for-bitbucket-data-center with no trailing slash.
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBitbucket.value}-${Edition.DataCenter.value}/".stripSuffix(
        "/"
      )

    /** @return
      *   returns the link to the getting started documentation page for the
      *   Include Code Quality for Bitbucket (Data Center) app
      */
    def gettingStarted(): String =
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBitbucket.value}-${Edition.DataCenter.value}/getting-started"

    /** @return
      * returns the link to the troubleshooting page in the docs
      */
    def troubleshooting(): String =
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBitbucket.value}-${Edition.DataCenter.value}/troubleshooting"

    /** @return
      *   returns the link to the webhook setup documentation page for the
      *   Include Code Quality for Bitbucket (Data Center) app
      */
    def webhookSetup(): String =
      // Webhook setup sits under the setup segment, not at the top level.
      s"${Communardo.help.baseUrl}/${App.IncludeCodeQualityBitbucket.value}-${Edition.DataCenter.value}/setup/webhook"

  }

}
