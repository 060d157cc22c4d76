package ch.callavan.bitbucket

/**
 * Fixed marketplace and host product type IDs; lazy vals are evaluated once, on first access.
 */
package object common {

  /** the ID under which the product was registered in the Atlassian marketplace. */
  lazy val codeownersProductId: Int = 10402

  /** the ID of the host product type "Bitbucket Data Center" */
  lazy val dataCenterHostingType: Int = 10406

  /** the ID of the host product type "Bitbucket Server" */
  lazy val serverHostingType: Int = 10407

  /** the ID of the host product type "Atlassian Cloud" */
  lazy val cloudHostingType: Int = 10408

}
