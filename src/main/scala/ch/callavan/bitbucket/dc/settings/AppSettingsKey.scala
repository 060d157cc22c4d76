/*
 * Joins setting key, id type and formatted scope with dots into one key.
 */
package ch.callavan.bitbucket.dc.settings

case class AppSettingsKey(
  settingName: String,
  settingKey: String,
  idType: String,
  scope: Scope,
  formatScope: Scope => String
) {

  def keyString = s"$settingKey.$idType.${formatScope(scope)}"

}
