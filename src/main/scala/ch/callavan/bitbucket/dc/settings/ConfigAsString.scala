/*
 * Holds one setting value as a string so the REST layer can return it as a field-bound JAXB bean
 * named checked, under both the javax and jakarta namespaces.
 */
package ch.callavan.bitbucket.dc.settings

@javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)
@jakarta.xml.bind.annotation.XmlAccessorType(jakarta.xml.bind.annotation.XmlAccessType.FIELD)
@javax.xml.bind.annotation.XmlRootElement(name = "checked")
@jakarta.xml.bind.annotation.XmlRootElement(name = "checked")
case class ConfigAsString(
  value: String) {
  private def this() = this(null) // No-arg constructor required by JAXB
  def getValue(): String = value
}
