package ch.callavan.bamboo.sonar4bamboo.results

import ch.callavan.bamboo.sonar4bamboo.qgstatus.QualityGateStatus

/**
 * The quality gates that one task of a build checked.
 */
case class TaskResultQualityGates(taskId: Long, qualityGates: List[QualityGateStatus])
