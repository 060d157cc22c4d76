package ch.callavan.documentation

object PullRequestChecklistBuddyLinks {

  object cloud {

    /** @return
      * returns the home URL without trailing slash for Pull Request Checklist Buddy for
      * Bitbucket (Cloud)
      */
    def home(): String =
      // The slash is appended and then always stripped, so the result ends with the edition
      // segment, as in base/pull-request-checklist-buddy-for-bitbucket-cloud.
      s"${Communardo.help.baseUrl}/${App.PullRequestChecklistBuddy.value}-${Edition.Cloud.value}/".stripSuffix("/")

  }

  object dc {

    /** @return
      *   returns the link to the home documentation page for the Pull Request
      *   Checklist Buddy (Data Center) app
      */
    def home(): String =
      // Unlike cloud.home, this result keeps its trailing slash, so a path appended to it needs no
      // leading slash.
      s"${Communardo.help.baseUrl}/${App.PullRequestChecklistBuddy.value}-${Edition.DataCenter.value}/"

    /** @return
      *   returns the link to the usage documentation page for the Pull Request
      *   Checklist Buddy (Data Center) app
      */
    def usage(): String =
      s"${Communardo.help.baseUrl}/${App.PullRequestChecklistBuddy.value}-${Edition.DataCenter.value}/usage"

    /** @return
      *   returns the link to the getting started documentation page for the
      *   Pull Request Checklist Buddy (Data Center) app
      */
    def gettingStarted(): String =
      s"${Communardo.help.baseUrl}/${App.PullRequestChecklistBuddy.value}-${Edition.DataCenter.value}/getting-started"

    /** @return
      *   returns the link to the release notes documentation page for the Pull
      *   Request Checklist Buddy (Data Center) app
      */
    def releaseNotes(): String =
      s"${Communardo.help.baseUrl}/${App.PullRequestChecklistBuddy.value}-${Edition.DataCenter.value}/release-notes"

    /** @return
      *   returns the link to the syntax reference documentation page for the
      *   Pull Request Checklist Buddy (Data Center) app
      */
    def syntaxReference(): String =
      s"${Communardo.help.baseUrl}/${App.PullRequestChecklistBuddy.value}-${Edition.DataCenter.value}/syntax-reference"

  }

}
