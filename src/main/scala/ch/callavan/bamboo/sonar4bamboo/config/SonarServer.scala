package ch.callavan.bamboo.sonar4bamboo.config

/**
 * The values of a SonarQube server configuration as the admin screen hands them to the DAO.
 */
case class SonarServer(
  serverName: String,
  serverHostUrl: String,
  displayServerUrl: String,
  enableQgBuildBreaker: Boolean,
  allowOverrideQgBuildBreaker: Boolean,
  allowSharedServiceToken: Boolean,
  addSonarProjectLink: Boolean,
  serverDescription: String,
  organizationKey: String,
  bambooUserName: String,
  serverUsername: String,
  serverPassword: String,
  serverPwBambooVar: String,
  serverUsertoken: String,
  serverTokenBambooVar: String,
  sonarEdition: String
)
