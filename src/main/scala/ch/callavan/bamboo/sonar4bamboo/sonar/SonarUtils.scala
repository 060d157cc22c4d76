package ch.callavan.bamboo.sonar4bamboo.sonar

import org.json.JSONObject

object SonarUtils {

  private val comparators = Map("LT" -> "is less than", "GT" -> "is greater than", "EQ" -> "equals", "NE" -> "is not")

  /**
   * One failed condition of a quality gate as text, e.g. "coverage: 50.0 (is less than 80)".
   */
  def formatQualityGateError(condition: JSONObject): String = {
    val comparator = condition.optString("comparator", "")
    s"${condition.optString("metricKey")}: ${condition.optString("actualValue")} " +
      s"(${comparators.getOrElse(comparator, comparator)} ${condition.optString("errorThreshold")})"
  }
}
