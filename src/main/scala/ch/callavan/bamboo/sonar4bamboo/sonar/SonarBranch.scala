/*
 * Holds a single branch name as reported by the Sonar server.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar

case class SonarBranch(branchName: String)
