/*
 * Adapts the Atlassian Struts TextProvider to the common bridge: the factory is asked once for an
 * instance, and both getText overloads forward to it.
 */
package ch.callavan.bamboo.sonar4bamboo.textprovider
import com.atlassian.struts.TextProvider

object TextProviderBridgeAtlassian extends TextProviderBridge.Provider {
  override def makeProxy(factory: Class[_] => Any): TextProviderBridge = {
    val d = factory(classOf[TextProvider]).asInstanceOf[TextProvider]
    new TextProviderBridge {
      override def getText(key: String): String = d.getText(key)
      override def getText(key: String, args: Array[String]): String = d.getText(key, args)
    }
  }
}
