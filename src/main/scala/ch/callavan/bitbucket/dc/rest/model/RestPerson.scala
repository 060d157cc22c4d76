/*
 * Reduces a person to a map with only a name and an email address.
 */
package ch.callavan.bitbucket.dc.rest.model

import java.util

import com.atlassian.bitbucket.user.Person

import scala.jdk.CollectionConverters.*

def toRestPerson(person: Person): util.Map[String, Any] = {
  Map[String, Any](
    "name" -> person.getName,
    "emailAddress" -> person.getEmailAddress
  ).asJava
}
