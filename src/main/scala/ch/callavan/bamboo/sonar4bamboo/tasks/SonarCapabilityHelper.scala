package ch.callavan.bamboo.sonar4bamboo.tasks

/**
 * What a task and its configurator need to know of the executable that runs an analysis.
 */
trait SonarCapabilityHelper {

  def getExecutableName: String

  /** The names searched for in the executable's home, in order. */
  def getExecutableNames: Seq[String] = Seq(getExecutableName)

  /** The capability key under which a detected installation is registered. */
  def getCapabilityKey: String

  /** The prefix of the capability keys of installations that carry a label. */
  def getDefaultCapabilityKey: String
}
