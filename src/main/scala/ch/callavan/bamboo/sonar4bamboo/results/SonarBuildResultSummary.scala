/*
 * Converts the per-task quality gate results of a build to and from the JSON array text kept in
 * the custom build data. Text written by toTaskResultQualityGates reads back through
 * fromTaskResultQualityGates.
 */
package ch.callavan.bamboo.sonar4bamboo.results

import ch.callavan.bamboo.sonar4bamboo.qgstatus.QualityGateStatus
import org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters._

/**
 * Reads and writes the quality gates of a build's tasks as they are kept in the custom build data
 * (a JSON array, one object per task).
 */
object SonarBuildResultSummary {

  /**
   * Throws a JSONException when the text is not an array, or when a task lacks taskId or
   * qualityGates. A missing gate field becomes null instead of failing.
   */
  def fromTaskResultQualityGates(value: String): Seq[TaskResultQualityGates] = {
    val tasks = new JSONArray(value)
    (0 until tasks.length()).map { i =>
      val task = tasks.getJSONObject(i)
      val gates = task.getJSONArray("qualityGates")
      TaskResultQualityGates(
        task.getLong("taskId"),
        (0 until gates.length()).map { j =>
          val g = gates.getJSONObject(j)
          QualityGateStatus(g.optString("status", null), g.optString("message", null),
            g.optString("projectKey", null), g.optString("projectName", null))
        }.toList
      )
    }
  }

  def toTaskResultQualityGates(tasks: Array[TaskResultQualityGates]): String =
    new JSONArray(tasks.toSeq.map { t =>
      new JSONObject()
        .put("taskId", t.taskId)
        .put("qualityGates", new JSONArray(t.qualityGates.map { g =>
          // JSONObject.put with a null value leaves the key out, and the reader's null defaults
          // turn that back into null.
          new JSONObject()
            .put("status", g.status)
            .put("message", g.message)
            .put("projectKey", g.projectKey)
            .put("projectName", g.projectName)
        }.asJava))
    }.asJava).toString
}
