package ch.callavan.bamboo.sonar4bamboo.tasks

import org.apache.maven.artifact.versioning.{ArtifactVersion, DefaultArtifactVersion}

object SonarVersions {
  /** The oldest SonarQube that writes report-task.txt, which the quality gate check reads. */
  val RequiredMinimumVersion: ArtifactVersion = new DefaultArtifactVersion("5.3")
}
