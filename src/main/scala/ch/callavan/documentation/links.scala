package ch.callavan.documentation

/** @return
  *   returns the URL to the legal page
  */
def legal = s"${Communardo.help.baseUrl}/legal"

/** @return
  * returns the URL to the support page
  */
def support = s"${Communardo.help.baseUrl}/support"
