/*
 * Masks Sonar credential values in Bamboo build log entries, both normal and error, by copying
 * each entry with its unstyled text rewritten.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.LogMutator

class SonarCredentialsLogMutator extends LogMutator {

  /**
   * Example: sonar.login=abc becomes sonar.login=******; the masked value runs up to the next
   * whitespace.
   */
  val SonarPasswordRe = """(sonar[.].*?[.]?(login|password|token))=(\S*)"""

  def mutate(logEntry: LogEntry): LogEntry = mutateLog(logEntry)

  def mutateError(logEntry: LogEntry): LogEntry = mutateLog(logEntry)

  private def mutateLog(logEntry: LogEntry): LogEntry = {
    val logWithClearedPasswords = clearPasswords(logEntry.getUnstyledLog)
    logEntry.cloneAndMutate(logWithClearedPasswords)
  }

  private def clearPasswords(logMsg: String): String = {
    logMsg.replaceAll(SonarPasswordRe, "$1=******")
  }
}
