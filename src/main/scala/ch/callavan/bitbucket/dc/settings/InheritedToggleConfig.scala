/*
 * JAXB-annotated response body for a repository toggle: the effective value, whether it is
 * inherited, and whether the app is active.
 */
package ch.callavan.bitbucket.dc.settings

import javax.xml.bind.annotation.{XmlAccessType, XmlAccessorType, XmlRootElement}

@XmlRootElement(name = "toggle")
@jakarta.xml.bind.annotation.XmlRootElement(name = "toggle")
@XmlAccessorType(XmlAccessType.FIELD)
@jakarta.xml.bind.annotation.XmlAccessorType(jakarta.xml.bind.annotation.XmlAccessType.FIELD)
case class InheritedToggleConfig(
  checked: java.lang.Boolean,
  inherited: java.lang.Boolean,
  appActive: java.lang.Boolean,
) {
  /**
   * JAXB needs a no-arg constructor, and it may be private.
   */
  private def this() = this(null, null, null)
  def getChecked = checked
  def getInherited = inherited
  def getAppActive = appActive
}
