/*
 * Persists Sonar server configurations through ActiveObjects, wrapping each public read or write
 * in its own transaction. Create and update share `fill`, which copies every field of a
 * `SonarServer` onto an entity. Before storing, `fill` runs the password and user token through
 * `Credentials.decrypt` and then encrypts the result again with the same `EncryptionService`.
 * Lookups go through `getById`, which turns a missing row into `None`. Update, delete and edition
 * changes report an unknown id as a `DatabaseError` carrying the message key
 * `sonar4bamboo.admin.no.server.found`.
 */
package ch.callavan.bamboo.sonar4bamboo.config

import ch.callavan.bamboo.sonar4bamboo.sonar.Credentials
import ch.callavan.bamboo.sonar4bamboo.{Logging, SonarQubeEdition}
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.bamboo.security.EncryptionService
import com.atlassian.sal.api.transaction.TransactionCallback
import net.java.ao.DBParam

class SonarServerConfigDaoImpl(
    ao: ActiveObjects,
    encryptionService: EncryptionService
) extends SonarServerConfigDao with Logging {

  override def count(): Int = ao.count(classOf[SonarServerEntity])

  override def create(newValues: SonarServer): SonarServerEntity = {
    ao.executeInTransaction(new TransactionCallback[SonarServerEntity]() {
      override def doInTransaction(): SonarServerEntity = {
        // Name and host URL are given as insert-time parameters; `fill` then sets them again
        // together with all other columns.
        val newSonarServerConfig: SonarServerEntity = ao.create(classOf[SonarServerEntity],
          new DBParam("SERVER_NAME", newValues.serverName),
          new DBParam("SERVER_HOST_URL", newValues.serverHostUrl)
        )
        // `fill` only changes the in-memory entity, so the following `save()` is what writes the
        // values to the database.
        fill(newSonarServerConfig, newValues)
        newSonarServerConfig.save()
        newSonarServerConfig
      }
    })
  }

  override def update(serverId: Int, newValues: SonarServer): Either[DatabaseError, SonarServerEntity] = {
    ao.executeInTransaction(new TransactionCallback[Either[DatabaseError, SonarServerEntity]]() {
      override def doInTransaction(): Either[DatabaseError, SonarServerEntity] = {
        // The lookup and the write run in the same transaction, so the update applies to the row
        // just read.
        getById(serverId) match {
          case Some(server) =>
            fill(server, newValues)
            server.save()
            Right(server)
          case None =>
            Left(DatabaseError("sonar4bamboo.admin.no.server.found"))
        }
      }
    })
  }

  override def delete(serverId: Int): Option[DatabaseError] = {
    ao.executeInTransaction(new TransactionCallback[Option[DatabaseError]]() {
      // Returns `None` on success and `Some(error)` only when no row has this id.
      override def doInTransaction(): Option[DatabaseError] = getById(serverId) match {
        case Some(sonarServer) =>
          ao.delete(sonarServer)
          None
        case None => Some(DatabaseError("sonar4bamboo.admin.no.server.found"))
      }
    })
  }

  private def fill(entity: SonarServerEntity, newConfig: SonarServer): Unit = {
    entity.setServerName(newConfig.serverName)
    entity.setServerDescription(newConfig.serverDescription)
    entity.setServerHostUrl(newConfig.serverHostUrl)
    entity.setDisplayServerHostUrl(newConfig.displayServerUrl)
    entity.setServerUsername(newConfig.serverUsername)
    entity.setBambooUserName(newConfig.bambooUserName)
    entity.setEnableQgBuildBreaker(newConfig.enableQgBuildBreaker)
    entity.setOverrideQgBuildBreaker(newConfig.allowOverrideQgBuildBreaker)
    entity.setAllowSharedServiceToken(newConfig.allowSharedServiceToken)
    entity.setAddSonarProjectLink(newConfig.addSonarProjectLink)
    // The value is decrypted and then encrypted again with the same service. When the result is
    // `None`, for example from a null input wrapped by `Option`, `orNull` stores null in the
    // column.
    entity.setServerPassword(encrypt(Credentials.decrypt(Option(newConfig.serverPassword))(encryptionService)).orNull)
    entity.setServerPwBambooVar(newConfig.serverPwBambooVar)
    // The user token goes through the same decrypt-then-encrypt step as the password.
    entity.setServerUsertoken(encrypt(Credentials.decrypt(Option(newConfig.serverUsertoken))(encryptionService)).orNull)
    entity.setServerTokenBambooVar(newConfig.serverTokenBambooVar)
    entity.setOrganizationKey(newConfig.organizationKey)
    entity.setSonarEdition(newConfig.sonarEdition)
  }

  override def findById(serverId: Int): Option[SonarServerEntity] = {
    ao.executeInTransaction(new TransactionCallback[Option[SonarServerEntity]]() {
      override def doInTransaction(): Option[SonarServerEntity] = getById(serverId)
    })
  }

  private def getById(serverId: Int): Option[SonarServerEntity] = {
    // `ao.get` can return null for an unknown id, and `Option` turns that into `None` so callers
    // can match on it.
    Option(ao.get(classOf[SonarServerEntity], serverId))
  }

  override def findAll(): Seq[SonarServerEntity] = {
    ao.executeInTransaction(new TransactionCallback[Seq[SonarServerEntity]] {
      override def doInTransaction(): Seq[SonarServerEntity] = {
        // Turns the result of `ao.find` into a Scala `List`; an empty table yields an empty list.
        ao.find(classOf[SonarServerEntity]).toList
      }
    })
  }

  override def updateSonarEdition(serverId: Int, edition: SonarQubeEdition): Either[DatabaseError, SonarServerEntity] = {
    ao.executeInTransaction(new TransactionCallback[Either[DatabaseError, SonarServerEntity]] {
      override def doInTransaction(): Either[DatabaseError, SonarServerEntity] = {
        getById(serverId) match {
          case Some(server) =>
            // Only the edition column changes, stored as the edition's `dbKey`; the other fields
            // are left as they were.
            server.setSonarEdition(edition.dbKey)
            server.save()
            Right(server)
          case None =>
            Left(DatabaseError("sonar4bamboo.admin.no.server.found"))
        }
      }
    })
  }

  private def encrypt(password: Option[String]): Option[String] = {
    // `None` stays `None`; only a present value is passed to the service's `encrypt`.
    password.map(encryptionService.encrypt(_))
  }

}
