package ch.callavan.bamboo.sonar4bamboo

import com.atlassian.bamboo.task.TaskContext
import org.slf4j.{Logger, LoggerFactory}

import scala.util.control.NonFatal

/**
 * Logging of the plug-in's classes: slf4j, and the build log of a task where one is at hand.
 */
trait Logging {

  @transient lazy val log: Logger = LoggerFactory.getLogger(getClass)

  def debug(msg: String): Unit = log.debug(msg)

  def info(msg: String): Unit = log.info(msg)

  def warn(msg: String): Unit = log.warn(msg)

  def error(msg: String): Unit = log.error(msg)

  def error(msg: String, t: Throwable): Unit = log.error(msg, t)

  /** Writes the message to the plug-in's log and as an error to the task's build log. */
  def addErrorLogEntry(msg: String, taskContext: TaskContext): Unit = {
    log.error(msg)
    taskContext.getBuildLogger.addErrorLogEntry(msg)
  }
}

object Logging extends Logging {

  /**
   * Runs body; an exception that it throws is written to the task's build log and then passes on
   * unchanged. Control throwables (such as boundary.break) pass without a log entry.
   */
  def withTaskLogging[T](taskContext: TaskContext)(body: => T): T =
    try body
    catch {
      case NonFatal(e) =>
        addErrorLogEntry(s"SONAR4BAMBOO: ${e.getClass.getSimpleName}: ${e.getMessage}", taskContext)
        throw e
    }
}
