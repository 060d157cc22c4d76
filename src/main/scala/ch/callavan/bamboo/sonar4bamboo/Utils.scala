package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.atlassian.dc.LicenseChecker
import com.atlassian.bamboo.variable.CustomVariableContext

object Utils {

  val AppName = "Sonar4Bamboo"

  /** The licence messages of this app. */
  val LicenseTexts: String => String = LicenseChecker.translations(AppName)

  private val BranchVariable = "${bamboo.planRepository.branchName}"

  /** The Git branch that the current build checked out, from the plan's repository variables. */
  def getCurrentGitBranch(customVariableContext: CustomVariableContext): Option[String] =
    Option(customVariableContext.substituteString(BranchVariable)).filter(b => b.nonEmpty && b != BranchVariable)
}
