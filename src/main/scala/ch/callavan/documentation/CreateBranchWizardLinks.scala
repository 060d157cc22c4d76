package ch.callavan.documentation

object CreateBranchWizardLinks {

  object dc {

    /** @return
      *   returns the link to the usage documentation page for the Create
      *   Branch Wizard for Bitbucket (Data Center) app
      */
    def usage(): String =
      // The path segment is create-branch-wizard-for-bitbucket-data-center followed by /usage.
      s"${Communardo.help.baseUrl}/${App.CreateBranchWizard.value}-${Edition.DataCenter.value}/usage"

  }

}
