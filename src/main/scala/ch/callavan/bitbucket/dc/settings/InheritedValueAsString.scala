/*
 * Describes a setting at one scope: its encoded value, whether that value is inherited, and the
 * encoded value of the parent scope, serialized as a field-bound JAXB bean named inheritance.
 */
package ch.callavan.bitbucket.dc.settings

@javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)
@jakarta.xml.bind.annotation.XmlAccessorType(jakarta.xml.bind.annotation.XmlAccessType.FIELD)
@javax.xml.bind.annotation.XmlRootElement(name = "inheritance")
@jakarta.xml.bind.annotation.XmlRootElement(name = "inheritance")
case class InheritedValueAsString(
  value: String,
  inherited: java.lang.Boolean,
  valueOfParentScope: String) {
  /**
   * Private no-arg constructor for JAXB instantiation; every field starts as null.
   */
  private def this() = this(null, null, null)
  def getValue(): String = value
  def getInherited(): java.lang.Boolean = inherited
  def getValueOfParentScope(): String = valueOfParentScope
}
