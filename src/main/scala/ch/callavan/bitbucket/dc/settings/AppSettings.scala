/*
 * Models an app's settings as types bound to the appKey given to the trait. Each Setting carries a
 * name, a key, a default, a codec and a scope formatter. allSettings joins the built-in AppEnabled
 * flag with any extraSettings a subclass adds. Lookups go by setting name and can be narrowed to a
 * value type by testing the setting's default.
 */
package ch.callavan.bitbucket.dc.settings

import scala.reflect.TypeTest

/**
 * Common settings trait for the app.
 */
trait AppSettings(appKey: String):

  final val appEnabled: Setting[Boolean] = KeyedSetting.AppEnabled

  protected

  def extraSettings: Set[Setting[_]] = Set.empty

  final def allSettings: Set[Setting[_]] = extraSettings.union(Set(
    KeyedSetting.AppEnabled
  ))

  final def allSettingsTyped[T](tag: TypeTest[Any, T]): Set[Setting[T]] =
    // Keeps only settings whose default passes the type test; with a Boolean tag, only AppEnabled
    // and the Boolean-valued settings remain.
    allSettings.flatMap(_.maybeCast(tag))

  final def find[T](setting: String, tag: TypeTest[Any, T]): Option[Setting[T]] =
    findUntyped(setting).flatMap(_.maybeCast(tag))

  final def findUntyped(setting: String): Option[Setting[_]] =
    allSettings.find(_.settingName == setting)

  /**
   * Repo("PRJ", "web", 7) gives "projects/PRJ/repos/web", and repoId plays no part; a project
   * gives its bare key.
   */
  def defaultScopeFormatting(scope: Scope): String =
    scope match
      case Scope.Global => "global/setting"
      case Scope.Project(projectKey) => projectKey
      case Scope.Repo(projectKey, repoSlug, _) => s"projects/$projectKey/repos/$repoSlug"

  sealed trait Setting[T]:
    def settingName: String
    def settingKey: String
    def maybeCast[U](tag: TypeTest[Any, U]): Option[Setting[U]]
    def getFromMap(map: Map[String, String]): Option[T]
    def default: T
    def formatScope: Scope => String

    final def appKey: String = AppSettings.this.appKey

    /**
     * Dispatches to the KeyedSetting's codec, following migratedFrom through any chain of renames.
     */
    final def encode(t: T): String =
      this match
        case k: KeyedSetting[T] =>
          k.codec.encode(t)

        case m: MigratedSetting[T] =>
          m.migratedFrom.encode(t)

    final def decode(str: String): Either[Throwable, T] =
      this match
        case k: KeyedSetting[T] =>
          k.codec.decode(str)

        case m: MigratedSetting[T] =>
          m.migratedFrom.decode(str)

    /**
     * Only the name changes; the key, codec and default stay those of this setting.
     */
    final def migrateToName(newSettingName: String): Setting[T] =
      MigratedSetting(newSettingName, this)
  
  object Setting:
    def apply[T: StringCodec](
       settingName: String,
       default: T,
       formatScope: Scope => String = defaultScopeFormatting
    ): Setting[T] =
      KeyedSetting.AppSetting(settingName, default, formatScope)

  /**
   * A setting renamed to a new setting name.
   * It keeps the setting key, scope formatting, codec and default of the setting it was migrated from.
   */
  case class MigratedSetting[T](settingName: String, migratedFrom: Setting[T]) extends Setting[T]:
    override def settingKey: String = migratedFrom.settingKey
    override def formatScope: Scope => String = migratedFrom.formatScope
    override def default: T = migratedFrom.default

    override def maybeCast[U](tag: TypeTest[Any, U]): Option[MigratedSetting[U]] =
      migratedFrom.maybeCast(tag).map(MigratedSetting(settingName, _))

    /**
     * Reads the value under the new name and re-inserts it under the old name, so the wrapped
     * setting decodes it; a map holding only the old name yields None.
     */
    override def getFromMap(map: Map[String, String]): Option[T] =
      map.get(settingName)
        .map { stringValue =>
          (stringValue, map + (migratedFrom.settingName -> stringValue))
        }
        .flatMap((stringValue, underlyingMap) => migratedFrom.getFromMap(underlyingMap))

  enum KeyedSetting[T](
    val settingName: String,
    val settingKey: String,
    val default: T,
    val formatScope: Scope => String,
    val codec: StringCodec[T]
  ) extends Setting[T]:

    override def maybeCast[U](tag: TypeTest[Any, U]): Option[Setting[U]] =
      // The type test runs on the default value rather than on T, so a setting whose default is
      // true passes a Boolean tag.
      Some(default).collect { case tag(_) => this.asInstanceOf[Setting[U]] }
    override def getFromMap(map: Map[String, String]): Option[T] =
      // A string the codec rejects is treated as absent rather than raised.
      map.get(settingName).flatMap(codec.decode(_).toOption)

    /**
     * With appKey "myapp" the key is "myapp-enabled", while the name stays "app-active".
     */
    case AppEnabled extends KeyedSetting[Boolean](
      "app-active",
      s"$appKey-enabled",
      true,
      defaultScopeFormatting,
      summon
    )

    /**
     * The key joins appKey and name with a dot; appKey "myapp" and name "color" give
     * "myapp.color".
     */
    case AppSetting[U](
      override val settingName: String,
      override val default: U,
      override val formatScope: Scope => String
    )(using StringCodec[U]) extends KeyedSetting[U](
      settingName,
      s"$appKey.$settingName",
      default,
      formatScope,
      summon
    )
