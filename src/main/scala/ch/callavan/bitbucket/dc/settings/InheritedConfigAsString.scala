/*
 * Carries a repository setting's string value, whether it is inherited from a parent scope, and
 * whether the app is active there, as a field-bound JAXB bean named toggle. The flags are boxed
 * Booleans so the no-arg constructor can leave them null.
 */
package ch.callavan.bitbucket.dc.settings

@javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)
@jakarta.xml.bind.annotation.XmlAccessorType(jakarta.xml.bind.annotation.XmlAccessType.FIELD)
@javax.xml.bind.annotation.XmlRootElement(name = "toggle")
@jakarta.xml.bind.annotation.XmlRootElement(name = "toggle")
case class InheritedConfigAsString(
  value: String,
  inherited: java.lang.Boolean,
  appActive: java.lang.Boolean) {
  private def this() = this(null, null, null) // No-arg constructor required by JAXB
  def getValue(): String = value
  def getInherited(): java.lang.Boolean = inherited
  def getAppActive(): java.lang.Boolean = appActive
}
