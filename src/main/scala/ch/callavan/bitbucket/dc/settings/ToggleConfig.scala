/*
 * JAXB-annotated response body holding a single checked flag, used when a project toggle's value
 * is returned.
 */
package ch.callavan.bitbucket.dc.settings

import javax.xml.bind.annotation.{XmlAccessType, XmlAccessorType, XmlRootElement}

@XmlRootElement(name = "checked")
@jakarta.xml.bind.annotation.XmlRootElement(name = "checked")
@XmlAccessorType(XmlAccessType.FIELD)
@jakarta.xml.bind.annotation.XmlAccessorType(jakarta.xml.bind.annotation.XmlAccessType.FIELD)
case class ToggleConfig(
  checked: java.lang.Boolean
) {
  /**
   * No-arg constructor required by JAXB.
   */
  private def this() = this(null)
  def getChecked = checked
}
