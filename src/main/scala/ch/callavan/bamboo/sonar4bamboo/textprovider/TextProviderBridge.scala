package ch.callavan.bamboo.sonar4bamboo.textprovider

/**
  * Common view of a TextProvider, whose instance is obtained through a factory taking its class
  */
trait TextProviderBridge {
  def getText(key: String): String
  def getText(key: String, args: Array[String]): String
}

object TextProviderBridge {
  trait Provider {
    /**
     * Implementations call factory once with their TextProvider class and cast its result.
     */
    def makeProxy(factory: Class[_] => Any): TextProviderBridge
  }
}
