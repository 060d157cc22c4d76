package ch.callavan.bamboo.sonar4bamboo.tasks.msbuild

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants
import SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator
import com.atlassian.bamboo.collections.ActionParametersMap
import com.atlassian.bamboo.utils.error.ErrorCollection

class MsBuildConfigurator extends SonarTaskConfigurator(new MsBuildCapabilityHelper) with Logging {

  override def validate(params: ActionParametersMap, errors: ErrorCollection): Unit = {
    // Base-class checks run first, so their errors and this one are collected together.
    super.validate(params, errors)
    val sonarProjectKey: String = params.getString(SonarProjectKeyField)
    // Only a missing (null) key is rejected here; an empty string becomes Some and passes this
    // check.
    if (Option(sonarProjectKey).isEmpty) {
      val errorMsg: String = textProvider.getText(s"sonar4bamboo.taskconfig.msbuild.projectkey.missing.error")
      errors.addError(SonarProjectKeyField, errorMsg);
    }
  }

}
