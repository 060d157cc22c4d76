/*
 * Names a repository either by numeric id or by slug within a project key.
 */
package ch.callavan.bitbucket.dc.rest.model

sealed trait RepositoryRef
object RepositoryRef {
  case class FromId(id: Int) extends RepositoryRef
  case class FromSlug(slug: String, projectKey: String) extends RepositoryRef
}
