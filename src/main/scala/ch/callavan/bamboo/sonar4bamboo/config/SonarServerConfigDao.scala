/*
 * Declares persistence operations for Sonar server configurations keyed by integer id, with
 * failures reported as DatabaseError message keys instead of exceptions.
 */
package ch.callavan.bamboo.sonar4bamboo.config

import ch.callavan.bamboo.sonar4bamboo.SonarQubeEdition

case class DatabaseError(
                          /** message key */
                          msgKey: String
                        )

trait SonarServerConfigDao {

  def count(): Int

  def create(sonarServer: SonarServer): SonarServerEntity

  def findAll(): Seq[SonarServerEntity]

  def findById(serverId: Int): Option[SonarServerEntity]

  /**
   * Success is signalled by an absent error, whereas update and updateSonarEdition return the
   * stored entity as Right.
   */
  def delete(serverId: Int): Option[DatabaseError]

  def update(serverId: Int,
             newValues: SonarServer
            ): Either[DatabaseError, SonarServerEntity]

  def updateSonarEdition(serverId: Int,
                         edition: SonarQubeEdition
                        ): Either[DatabaseError, SonarServerEntity]

}
