/*
 * Holds a repository's REST fields as a mutable map from field name to raw value, with getters
 * that cast those values and a valid method that turns them into a RepositoryRef. valid checks id,
 * slug and project separately so that errors from every field are collected, then picks an
 * id-based or slug-based reference. toRestRepo builds such a map from a Bitbucket Repository, and
 * toEnrichedRestRepo adds avatar and default-branch fields on top of it.
 */
package ch.callavan.bitbucket.dc.rest.model

import java.util
import java.util.LinkedHashMap

import cats.data.ValidatedNel
import cats.implicits._

import com.atlassian.bitbucket.avatar.{AvatarRequest, AvatarService}
import com.atlassian.bitbucket.repository.{NoDefaultBranchException, Repository, RepositoryService}

import scala.jdk.CollectionConverters._
import scala.util.Try

class RestRepository(values: java.util.Map[String, AnyRef]) extends LinkedHashMap[String, AnyRef](values) {

    private def this() =
      this(new util.HashMap[String, AnyRef]())

    /**
     * Goes through toString, so an Integer 12 and a String "12" both give 12; a missing or
     * non-numeric id throws.
     */
    def getId: Int = get("id").toString.toInt

    def getSlug: String = get("slug").asInstanceOf[String]

    def getProject: ProjectRef = ProjectRef(
      get("project").asInstanceOf[java.util.Map[String, AnyRef]].get("key").asInstanceOf[String]
    )

    /**
     * Example: id -1, slug "s" and project key "P" gives FromSlug("s", "P"), while id -1 on its
     * own fails and asks for project and slug.
     */
    def valid: ValidatedNel[String, RepositoryRef] = {
      val validMaybeFromId = Option.apply(get("id")) match {
        case Some(id) =>
          // An id whose text is not an integer, such as "abc", yields "Invalid id field: abc"
          // instead of throwing.
          Try(id.toString.toInt).toOption.toValidNel(s"Invalid id field: $id").map(id => Some(RepositoryRef.FromId(id)))
        case None =>
          None.validNel[String]
      }

      val validMaybeSlug = Option.apply(get("slug")) match {
        case Some(slug: String) => Some(slug).validNel
        case Some(other) => s"Invalid slug field: $other".invalidNel
        case None => None.validNel[String]
      }

      val validMaybeProject = Option.apply(get("project")) match {
        // Because of erasure this matches any Map, so the type of the key value is checked
        // separately below.
        case Some(project: java.util.Map[String, AnyRef]) =>
          Option(project.get("key"))
            .toValidNel[String]("Missing project.key field")
            .andThen {
              case key: String => Some(ProjectRef(key)).validNel[String]
              case other => s"Invalid project.key field: $other".invalidNel[Option[ProjectRef]]
            }
        case Some(other) => s"Invalid project field: $other".invalidNel[Option[ProjectRef]]
        case None => None.validNel[String]
      }

      (
        validMaybeFromId,
        validMaybeSlug,
        validMaybeProject
      ).mapN((maybeId, maybeSlug, maybeProject) =>
        (maybeId, maybeSlug, maybeProject) match {
          // Case order matters: a non-negative id wins even when slug and project are present, so
          // the negative-id error only fires when slug or project is missing.
          case (Some(id: RepositoryRef.FromId), _, _) if id.id >= 0 =>
            id.validNel[String]
          case (_, Some(slug: String), Some(project: ProjectRef)) =>
            RepositoryRef.FromSlug(slug, project.getKey).validNel[String]
          case (Some(id: RepositoryRef.FromId), _, _) =>
            s"When provided id is negative (received ${id.id}), project and slug fields are required".invalidNel[RepositoryRef]
          case (None, None, Some(_)) =>
            "Missing slug or id field".invalidNel[RepositoryRef]
          case (None, Some(_), None) =>
            "Missing project or id field".invalidNel[RepositoryRef]
          case (None, None, None) =>
            "Missing id or project/slug fields".invalidNel[RepositoryRef]
        }
      ).andThen(identity) // flatten nested Validated
    }
}

/**
 * The id is boxed so that it fits the AnyRef values of the map.
 */
def toRestRepo(repo: Repository): RestRepository = new RestRepository(
  Map[String, AnyRef](
    "id" -> Integer.valueOf(repo.getId),
    "name" -> repo.getName,
    "slug" -> repo.getSlug,
    "project" -> toRestProject(repo.getProject)
  ).asJava
)

def toEnrichedRestRepo(repo: Repository, avatarService: AvatarService,
                       avatarRequest: AvatarRequest, repositoryService: RepositoryService): RestRepository = {
  val avatarUrl = avatarService.getUrlForProject(repo.getProject(), avatarRequest)
  // Adds avatarUrl and defaultBranch on top of the base fields; a repository with no default
  // branch yet, such as a new empty one, gets a null defaultBranch.
  val map = toRestRepo(repo).asScala
  // In the merged map, the added keys replace any base key of the same name.
  new RestRepository(
    (map ++ Map(
      "avatarUrl" -> avatarUrl,
      "defaultBranch" -> (try repositoryService.getDefaultBranch(repo).getDisplayId
        catch { case _: NoDefaultBranchException => null })
    )).asJava)
}
