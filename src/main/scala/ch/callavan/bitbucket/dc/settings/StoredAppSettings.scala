package ch.callavan.bitbucket.dc.settings

import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory
import AppSettings.Setting
import Scope._

/**
 * Provides access to the stored settings via the [[StoredAppSettings.retrieveValue]] function. The
 * returned [[GenericSettingFactory]] creates [[GenericSetting]]s for a specific scope (see the example).
 *
 * ==Example==
 * {{{
 * val storedAppSettings = new StoredAppSettings(makeSomeStorageFactory)
 *
 * val factory: GenericSettingFactory[T] =
 *   storedAppSettings.retrieveValue(setting)
 *
 * val instance: GenericSetting[T] =
 *   factory(scope)
 * }}}
 *
 * @param storageFactory the plugin settings storage factory
 */
class StoredAppSettings(storageFactory: PluginSettingsFactory) {

  /**
   * @param setting the setting
   * @tparam T type of the setting value
   * @return a factory for scoped generic settings
   */
  def retrieveValue[T](setting: Setting[T]) =
    new GenericSettingFactory[T](setting)

  /**
   * Iterates through the scopes looking either for the first explicitly set value
   * or returns the default.
   *
   * @param setting the underlying setting
   * @tparam T type of the setting value
   */
  class GenericSetting[T](
      setting: Setting[T],
      scope: Scope,
      recoverToNone: Throwable => Boolean = _ => false
  ) {

    /**
     * Being a def, this looks the settings object up again on every read, write and delete.
     */
    private[this] def storage = storageFactory.createSettingsForKey(setting.appKey)

    /**
     * Both the level label and the scope go into the key, so each level stores its own value for
     * the same setting.
     */
    private[this] def settingsKey(scope: Scope): String =
      AppSettingsKey(
        setting.settingName,
        setting.settingKey,
        scope match {
          case Global             => "global"
          case Scope.Project(_)   => "project"
          case Repo(_, _,_)       => "repo"
        },
        scope,
        setting.formatScope
      ).keyString()

    def scoped: Option[T] = scoped(scope)

    def scopedAsString: Option[String] = scopedAsString(scope)

    def scoped(scope: Scope): Option[T] = {
      // A missing entry (null) becomes None. An IllegalAccessException is also read as "nothing
      // stored". Any stored object is turned back into a string before decoding.
      val maybeRawValue: Option[String] = (try {
        Option(storage.get(settingsKey(scope)))
      } catch {
        case _: IllegalAccessException => None
      }).map(_.toString)
      // A value that fails to decode is dropped to None only if recoverToNone accepts the error.
      // Otherwise it is thrown. With the default predicate every decode error is thrown.
      maybeRawValue.flatMap { raw =>
        setting.decode(raw) match {
          case Right(t)                   => Some(t)
          case Left(e) if recoverToNone(e) => None
          case Left(e)                    => throw e
        }
      }
    }

    def scopedAsString(scope: Scope): Option[String] =
      scoped(scope).map(setting.encode)

    def put(value: T): Unit =
      storage.put(settingsKey(scope), setting.encode(value))

    def putStringValue(str: String): Either[Throwable, Unit] =
      // Decoding first means a malformed string is never stored; the Left is returned and storage
      // stays unchanged.
      setting.decode(str).map(put)

    /**
     * This compiles only where T is Boolean.
     */
    def enable(value: Boolean)(implicit ev: Boolean =:= T): Unit =
      put(ev(value))

    def value: T = resolveInherited(scope)

    def valueAsString: String = setting.encode(value)

    /**
     * Provides the default status and the values in the current scope as well as in
     * the next higher one.
     *
     * @return (usingDefault, currentValue, aboveValue)
     */
    def inheritedStatus: (Boolean, T, T) = {
      // The level above is resolved with full inheritance, falling back to the default at the top.
      // Example: the repo is unset and the project holds true, so the result is (true, true,
      // true).
      val above: T =
        scope.levelAbove match {
          case None    => setting.default
          case Some(s) => new GenericSetting(setting, s, recoverToNone).value
        }
      scoped match {
        case None        => (true, above, above)
        case Some(value) => (false, value, above)
      }
    }

    def active(implicit ev: T =:= Boolean): Boolean = ev(value)

    def delete(): Unit = {
      storage.remove(settingsKey(scope))
    }

    /**
     * Climbs one level at a time until some level holds a value. A stored value wins even when it
     * equals the default.
     */
    private def resolveInherited(scope: Scope): T =
      scoped(scope) match {
        case Some(t) => t
        case None =>
          scope.levelAbove match {
            case Some(above) => resolveInherited(above)
            case None        => setting.default
          }
      }

  }

  class GenericSettingFactory[T](setting: AppSettings.Setting[T]) {

    /** @param scope Global, Project(projectKey) or Repo(projectKey, repoSlug, repoId) */
    def apply(scope: Scope) =
      // Settings built here use the default recoverToNone, so a malformed stored value makes reads
      // throw.
      new GenericSetting[T](setting, scope)

    /** @param projectKey unique key of the Bitbucket project */
    def apply(projectKey: String) =
      new GenericSetting[T](setting, Scope.Project(projectKey))

    /**
     * @param projectKey unique key of the Bitbucket project
     * @param repoSlug name of the repository
     * @param repoId id of the repository
     */
    def apply(projectKey: String, repoSlug: String, repoId: Int) =
      new GenericSetting[T](setting, Repo(projectKey, repoSlug, repoId))

    def apply(repository: Repository) =
      new GenericSetting[T](
        setting,
        Repo(
          repository.getProject.getKey,
          repository.getSlug,
          repository.getId.intValue()
        )
      )

    def apply(project: Project) =
      new GenericSetting[T](setting, Scope.Project(project.getKey))

  }

}
