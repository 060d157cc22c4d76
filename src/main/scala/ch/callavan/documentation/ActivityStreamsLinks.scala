package ch.callavan.documentation

object ActivityStreamsLinks {

  object dc {

    /** @return
      *   returns the link to the usage documentation page for the Activity
      *   Streams for Bitbucket (Data Center) app
      */
    def usage(): String =
      // Gives base/activity-streams-for-bitbucket-data-center/usage, built anew on each call.
      s"${Communardo.help.baseUrl}/${App.ActivityStreams.value}-${Edition.DataCenter.value}/usage"

  }

}
