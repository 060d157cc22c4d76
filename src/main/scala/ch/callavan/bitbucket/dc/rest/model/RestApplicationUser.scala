/*
 * Turns a Bitbucket user into a Java map of its REST fields, optionally with an avatar URL from
 * the avatar service. Either map can be written as a JSON object string, with each value rendered
 * through jsonValue.
 */
package ch.callavan.bitbucket.dc.rest.model

import java.util

import com.atlassian.bitbucket.avatar.{AvatarRequest, AvatarService}
import com.atlassian.bitbucket.user.ApplicationUser
import io.circe.Json

import scala.jdk.CollectionConverters.*

def toRestMap(user: ApplicationUser): util.Map[String, Any] = {
  Map[String, Any](
    "id" -> user.getId,
    "name" -> user.getName,
    "slug" -> user.getSlug,
    "emailAddress" -> user.getEmailAddress,
    "type" -> user.getType.name(),
    "active" -> user.isActive,
    "displayName" -> user.getDisplayName
  ).asJava
}

def toEnrichedRestMap(user: ApplicationUser,
                      avatarService: AvatarService,
                      avatarRequest: AvatarRequest): util.Map[String, Any] = {
  // The URL is fetched once per call, before the map is built, as the caller's avatarRequest asks.
  val avatarUrl = avatarService.getUrlForPerson(user, avatarRequest)

  Map[String, Any](
    "id" -> user.getId,
    "name" -> user.getName,
    "slug" -> user.getSlug,
    "emailAddress" -> user.getEmailAddress,
    "type" -> user.getType.name(),
    "active" -> user.isActive,
    "displayName" -> user.getDisplayName,
    "avatarUrl" -> avatarUrl
  ).asJava
}

def toRestJson(user: ApplicationUser): String = {
  toRestMap(user).asScala.map {
    // Keys come out in the map's iteration order, not the order written above, because a Scala Map
    // of more than four entries keeps no insertion order.
    case (k, v) => "\"" + k + "\": " + jsonValue(v)
  }.mkString("{", ", ", "}")
}

/**
 * Strings are quoted and escaped; numbers, booleans and null are written as they are.
 */
private def jsonValue(v: Any): String = v match {
  case s: String => Json.fromString(s).noSpaces
  // A null email address fails the String case and is written as the bare token null; an id of 42
  // is written as 42.
  case other => String.valueOf(other)
}

def toEnrichedRestJson(user: ApplicationUser, avatarService: AvatarService, avatarRequest: AvatarRequest): String = {
  toEnrichedRestMap(user, avatarService, avatarRequest).asScala.map {
    case (k, v) => "\"" + k + "\": " + jsonValue(v)
  }.mkString("{", ", ", "}")
}
