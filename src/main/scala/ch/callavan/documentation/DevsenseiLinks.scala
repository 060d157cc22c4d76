package ch.callavan.documentation

object DevsenseiLinks {

  /**
   * Cloud links use the cloud suffix, so method names repeated in dc still give different URLs.
   */
  object cloud {

    /** @return
      *   the codeowners page of Devsensei for Bitbucket (Cloud)
      */
    def codeowners(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.Cloud.value}/codeowners"

    /** @return
      *   the usage documentation page for the CODEOWNERS feature of Devsensei
      *   for Bitbucket (Cloud)
      */
    def codeownersUsage(): String =
      // This has the same relative path as dc.codeownersUsage, and only the edition segment
      // differs: devsensei-for-bitbucket-cloud versus devsensei-for-bitbucket-data-center.
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.Cloud.value}/codeowners/usage"

    /** @return
      *   the release notes documentation page for the CODEOWNERS feature of
      *   Devsensei for Bitbucket (Cloud)
      */
    def codeownersReleaseNotes(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.Cloud.value}/codeowners/release-notes"

    /** @return
      *   returns the auto-merge page of Devsensei for Bitbucket (Cloud)
      */
    def autoMerge(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.Cloud.value}/auto-merge"
  }

  /**
   * Data Center links, with the CODEOWNERS pages grouped under the codeowners segment.
   */
  object dc {

    /** @return
      *   the FAQ page of Devsensei for Bitbucket (Data Center)
      */
    def faq(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.DataCenter.value}/faq"

    /** @return
      *   the Getting Started page of Devsensei for Bitbucket (Data Center)
      */
    def gettingStarted(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.DataCenter.value}/getting-started"

    /** @return
      *   the Owner Rules page of Devsensei for Bitbucket (Data Center)
      */
    def codeownersOwnerRules(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.DataCenter.value}/codeowners/owner-rules"

    /** @return
      *   the usage page of Devsensei for Bitbucket (Data Center)
      */
    def codeownersUsage(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.DataCenter.value}/codeowners/usage"

    /** @return
      *   the settings page of Devsensei for Bitbucket (Data Center)
      */
    def codeownersSettings(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.DataCenter.value}/codeowners/settings"

    /** @return
      *   the merge checks page of Devsensei for Bitbucket (Data Center)
      */
    def codeownersMergeChecks(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.DataCenter.value}/codeowners/merge-checks"

    /** @return
      *   the workflow reference page of Devsensei for Bitbucket (Data Center)
      */
    def workflowReference(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.DataCenter.value}/workflow-reference"

    /** @return
      *   the auto-merge page of Devsensei for Bitbucket (Data Center)
      */
    def autoMerge(): String =
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.DataCenter.value}/auto-merge"

    /** @return
      *   the ship-show-ask page of Devsensei for Bitbucket (Data Center)
      */
    def autoMergeShipShowAsk(): String =
      // This is a sub-page of the auto-merge page, so it extends the autoMerge path by one
      // segment.
      s"${Communardo.help.baseUrl}/${App.Devsensei.value}-${Edition.DataCenter.value}/auto-merge/ship-show-ask"
  }

}
