package ch.callavan.bamboo.sonar4bamboo.tasks.maven.decorators

import java.io.File
import java.util.List

import ch.callavan.bamboo.sonar4bamboo.Logging
import com.atlassian.bamboo.maven.utils.MavenHelper.addPropertyToCommand
import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator
import com.atlassian.bamboo.utils.SystemProperty
import com.google.common.collect.Lists

/**
 * This class auto-isolates `java.io.tmpdir` to make sure that Sonar analysis files
 * will not interfere with subsequent Sonar analysis runs.
 *
 * To this end, this command decorator will create a directory named after the build
 * plan key to which every job related to that build plan will write.
 * The parent directory is set to the value of the `BUILD_PARENT_JAVA_IO_TMPDIR`
 * system property.
 */
class IsolatedTmpDirDecorator extends TaskProcessCommandDecorator with Logging {

  val JavaIoTmpDirProperty = "java.io.tmpdir"

  override def decorate(taskContext: TaskContext, command: List[String]): List[String] = {
    val decoratedCommand = Lists.newArrayList(command)
    // Named after the plan key only, so all jobs of one plan share this directory.
    val isolatedTmpDir = new File(SystemProperty.BUILD_PARENT_JAVA_IO_TMPDIR.getValue, taskContext.getBuildContext.getPlanKey)
    // An existing directory is reused as is. If creation fails the build goes on without the
    // property instead of failing.
    if (!isolatedTmpDir.isDirectory && !isolatedTmpDir.mkdirs) {
      val message =
        s"""SONAR4BAMBOO: Could not create directory ${isolatedTmpDir.getAbsolutePath},
           | will not apply ${getClass.getName} decorator""".stripMargin
      log.warn(message)
      taskContext.getBuildLogger.addErrorLogEntry(message)
    } else {
      addPropertyToCommand(decoratedCommand, JavaIoTmpDirProperty, isolatedTmpDir.getAbsolutePath)
    }
    // Always a fresh copy, even when the property was not added.
    decoratedCommand
  }

}
