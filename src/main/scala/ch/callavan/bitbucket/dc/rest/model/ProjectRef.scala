/*
 * Wraps a project key so that it can be passed around as a typed value.
 */
package ch.callavan.bitbucket.dc.rest.model

case class ProjectRef(key: String) {
  def getKey: String = key
}
