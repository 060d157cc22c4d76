package ch.callavan.bamboo.sonar4bamboo.config

import net.java.ao.Entity
import net.java.ao.schema.{Default, NotNull}

import scala.annotation.meta.getter

/**
 * ActiveObjects generates the implementation of this interface. Each getter/setter pair maps one
 * table column, so renaming an accessor changes the schema.
 */
trait SonarServerEntity extends Entity {

  @NotNull
  def getServerName: String
  def setServerName(name: String): Unit

  def getServerDescription: String
  def setServerDescription(description: String): Unit

  @NotNull
  def getServerHostUrl: String
  def setServerHostUrl(hostUrl: String): Unit

  def getDisplayServerHostUrl: String
  def setDisplayServerHostUrl(hostUrl: String): Unit

  @Default("false")
  def getEnableQgBuildBreaker: java.lang.Boolean
  def setEnableQgBuildBreaker(enabled: java.lang.Boolean): Unit

  @Default("true")
  def getOverrideQgBuildBreaker: java.lang.Boolean
  def setOverrideQgBuildBreaker(enabled: java.lang.Boolean): Unit

  /**
   * Deprecated accessors are still declared, so their columns remain part of the mapped table.
   */
  @Deprecated
  @Default("false")
  def getUseQgStatusWebHook: java.lang.Boolean

  @Deprecated
  def setUseQgStatusWebHook(enabled: java.lang.Boolean): Unit

  @Default("false")
  def getAddSonarProjectLink: java.lang.Boolean
  def setAddSonarProjectLink(enabled: java.lang.Boolean): Unit

  def getBambooUserName: String
  def setBambooUserName(userName: String): Unit

  def getServerUsername: String
  def setServerUsername(userName: String): Unit

  def getServerPassword: String
  def setServerPassword(password: String): Unit

  /** @return the name of a Bamboo variable which holds the password for SonarQube */
  def getServerPwBambooVar: String

  /** @param bambooVariableName The name of a Bamboo variable which holds the password for SonarQube */
  def setServerPwBambooVar(bambooVariableName: String): Unit

  def getServerUsertoken: String
  def setServerUsertoken(userToken: String): Unit

  /** @return the name of a Bamboo variable which holds the token */
  def getServerTokenBambooVar: String

  /** @param bambooVariableName The name of a Bamboo variable which holds the token */
  def setServerTokenBambooVar(bambooVariableName: String): Unit

  @Default("true")
  def getAllowSharedServiceToken:java.lang.Boolean
  def setAllowSharedServiceToken(enabled:java.lang.Boolean):Unit

  /** For SonarCloud this is the key of the organization. */
  def getOrganizationKey: String
  def setOrganizationKey(organizationKey: String): Unit

  def getSonarEdition: String
  def setSonarEdition(sonarEdition: String): Unit

  @Deprecated
  def getJdbcUrl: String
  @Deprecated
  def setJdbcUrl(jdbcUrl: String): Unit

  @Deprecated
  def getJdbcDriver: String
  @Deprecated
  def setJdbcDriver(jdbcDriver: String): Unit

  @Deprecated
  def getJdbcUsername: String
  @Deprecated
  def setJdbcUsername(jdbcUserName: String): Unit

  @Deprecated
  def getJdbcPassword: String
  @Deprecated
  def setJdbcPassword(jdbcPassword: String): Unit

  /** @return the name of a Bamboo variable which holds the password for JDBC */
  @Deprecated
  def getJdbcPwBambooVar: String

  /** @param bambooVariableName The name of a Bamboo variable which holds the password for JDBC */
  @Deprecated
  def setJdbcPwBambooVar(bambooVariableName: String): Unit

  @Deprecated
  @Default("true")
  def getUseLegacyBranching: java.lang.Boolean

  @Deprecated
  def setUseLegacyBranching(enabled: java.lang.Boolean): Unit

  @Deprecated
  @Default("true")
  def getOverrideLegacyBranching: java.lang.Boolean
  @Deprecated
  def setOverrideLegacyBranching(enabled: java.lang.Boolean): Unit

}

/** places Freemarker's TemplateAccessible on the generated getters */
private[config] type TemplateAccessible = freemarker.ext.beans.TemplateAccessible @getter

/**
  * Data transfer object for better compatibility with Freemarker.
  * Companion object provides conversion from SonarServerEntity.
  */
case class SonarServerEntityDTO(
  @TemplateAccessible id: Int,
  @TemplateAccessible serverName: String,
  @TemplateAccessible serverDescription: String,
  @TemplateAccessible serverHostUrl: String,
  @TemplateAccessible serverUsername: String,
  @TemplateAccessible serverPassword: String,
  @TemplateAccessible serverUsertoken: String,
  @TemplateAccessible serverTokenBambooVar: String,
  @TemplateAccessible jdbcPassword: String,
  @TemplateAccessible allowSharedServiceToken: Boolean,
  @TemplateAccessible sonarEdition : String
)

object SonarServerEntityDTO {

  /**
   * getAllowSharedServiceToken is unboxed to a Scala Boolean here, so a null column value throws
   * NullPointerException. The String fields pass null through unchanged.
   */
  def apply(sonarServerEntity: SonarServerEntity): SonarServerEntityDTO =
    // Only these fields reach Freemarker templates through the DTO; other entity columns are not
    // copied.
    SonarServerEntityDTO(
      id = sonarServerEntity.getID,
      serverName = sonarServerEntity.getServerName,
      serverDescription = sonarServerEntity.getServerDescription,
      serverHostUrl = sonarServerEntity.getServerHostUrl,
      serverUsername = sonarServerEntity.getServerUsername,
      serverPassword = sonarServerEntity.getServerPassword,
      serverUsertoken = sonarServerEntity.getServerUsertoken,
      serverTokenBambooVar = sonarServerEntity.getServerTokenBambooVar,
      jdbcPassword = sonarServerEntity.getJdbcPassword,
      allowSharedServiceToken = sonarServerEntity.getAllowSharedServiceToken,
      sonarEdition = sonarServerEntity.getSonarEdition
    )

}
