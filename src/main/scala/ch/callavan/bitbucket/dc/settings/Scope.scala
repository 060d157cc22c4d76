/*
 * Scopes form the chain Repo → Project → Global. levelAbove climbs one step, and Global has
 * nothing above it.
 */
package ch.callavan.bitbucket.dc.settings

import io.circe.Codec

enum Scope derives Codec:
  case Global
  case Project(projectKey: String)
  case Repo(projectKey: String, repoSlug: String, repoId: Int)

  def levelAbove: Option[Scope] =
    this match
      case Scope.Global => None
      case Scope.Project(_) => Some(Scope.Global)
      case Scope.Repo(projectKey, _, _) => Some(Scope.Project(projectKey))
