package ch.callavan.bamboo.sonar4bamboo

/**
 * The kinds of SonarQube server; dbKey, stored with a server configuration, is the case's name.
 */
enum SonarQubeEdition(val displayName: String) {
  case COMMERCIAL_EDITION extends SonarQubeEdition("Commercial edition (Developer, Enterprise, Data Center) or SonarCloud")
  case COMMUNITY_EDITION extends SonarQubeEdition("Community edition")
  case COMMUNITY_EDITION_BRANCH extends SonarQubeEdition("Community edition with the community branch plugin")

  def dbKey: String = toString
}

object SonarQubeEdition {
  /** dbKey -> display name of the editions an admin may pick for a new server. */
  def editionDescriptionsWithoutBranchPluginOption: Map[String, String] =
    values.filterNot(_ == COMMUNITY_EDITION_BRANCH).map(e => e.dbKey -> e.displayName).toMap
}
