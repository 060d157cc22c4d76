package ch.callavan.atlassian

import org.slf4j.{Logger, LoggerFactory}

/**
 * Mixed into the shared classes and objects: logs through slf4j under the runtime class's name.
 */
trait Logging {

  @transient private lazy val logger: Logger = LoggerFactory.getLogger(getClass)

  def debug(msg: String): Unit = logger.debug(msg)

  def debug(msg: String, t: Throwable): Unit = logger.debug(msg, t)

  def info(msg: String): Unit = logger.info(msg)

  def warn(msg: String): Unit = logger.warn(msg)

  def warn(msg: String, t: Throwable): Unit = logger.warn(msg, t)

  def error(msg: String): Unit = logger.error(msg)

  def error(msg: String, t: Throwable): Unit = logger.error(msg, t)
}
