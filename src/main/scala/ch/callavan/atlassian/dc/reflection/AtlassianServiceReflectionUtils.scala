/*
 * Finds host-application objects from inside an OSGi bundle. It takes the calling bundle's
 * context, loads interface classes through bundle 0, and passes them with the host context
 * accessor service to tryInvoke to fetch components of that type. It can also fetch a Spring
 * ApplicationContext or any service by LDAP filter, and read fields by reflection. Results come
 * back as Option, where None marks a missing bundle, class, service or field, or an ambiguous
 * match.
 */
package ch.callavan.atlassian.dc.reflection

import ch.callavan.atlassian.Logging
import org.osgi.framework.{Bundle, BundleContext, FrameworkUtil}
import org.springframework.context.ApplicationContext
import org.springframework.util.ReflectionUtils

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag

object AtlassianServiceReflectionUtils extends Logging {
  import Invoker.{_, given}

  def getBeanFromHostApplicationContext(interfaceName: String): Option[AnyRef] = {
    getTaggedBeanFromHostApplicationContext(interfaceName).map(_.a)
  }

  def serviceNotExistingError(service: String): String = s"ACME: $service could not be created, contact products@acme.example"
  def reflectionError(msg: String): String = s"ACME: $msg, contact products@acme.example"

  /**
   * Yields None if the bundle context, class or component map is missing. A map of any size other
   * than one also gives None and a warning, so two matching components yield None. The single
   * component found is tagged with the class loaded from bundle 0.
   */
  def getTaggedBeanFromHostApplicationContext(interfaceName: String): Option[Invoker[AnyRef]] = {
    for {
      bc <- getBundleContext(this.getClass)
      hostCtxRef = bc.getServiceReference("com.atlassian.sal.spi.HostContextAccessor")
      hostCtx = bc.getService(hostCtxRef)
      // bundle 0 is the OSGi system bundle, which sees the host application's classes
      classInMainBundle <- optLoadClass(bc.getBundle(0), interfaceName)
      componentMap <- tryInvoke[java.util.Map[AnyRef, AnyRef]](hostCtx, "getComponentsOfType", classInMainBundle)
      finalComponent <- {
        if (componentMap.size == 1) {
          Some(componentMap.values.iterator().next())
        } else {
          warn(s"More than one component returned for $interfaceName. Got: ${componentMap.asScala}")
          None
        }
      }
    } yield tagged(ClassTag[AnyRef](classInMainBundle), finalComponent)
  }

  def getClassFromHostApplicationContext(interfaceName: String): Option[Class[_]] = {
    for {
      bc <- getBundleContext(this.getClass)
      classInMainBundle <- optLoadClass(bc.getBundle(0), interfaceName)
    } yield classInMainBundle
  }

  def applicationContextFromBundle(bundleSymbolicName: String): Option[ApplicationContext] = {
    val bundleContext: BundleContext = FrameworkUtil.getBundle(this.getClass).getBundleContext;
    val serviceName: String = "org.springframework.context.ApplicationContext"
    val filter: String = "(org.springframework.context.service.name=" + bundleSymbolicName + ")"
    // getAllServiceReferences returns null when nothing matches, hence the Option wrap; with
    // several matches the first reference is used.
    Option(bundleContext.getAllServiceReferences(serviceName, filter)).flatMap(_.headOption).map { ref =>
      bundleContext.getService(ref).asInstanceOf[ApplicationContext]
    }
  }

  def getBundleContext(clazz: Class[_]): Option[BundleContext] =
    Option(FrameworkUtil.getBundle(clazz)).map(bundle => bundle.getBundleContext)

  def getServiceProxyFromBundleContext(bc: BundleContext, filter: String): Option[AnyRef] = {
    for {
      // A null class name matches services of any interface, so only the filter selects.
      srf <- Option(bc.getAllServiceReferences(null, filter))
      head <- srf.headOption
      service <- Option(bc.getService(head))
    } yield service
  }

  def getField(o: Any, fieldName: String): Option[Object] = {
    // findField also searches superclasses and returns null when the field is absent.
    // setAccessible allows private fields to be read, and any exception during access becomes
    // None.
    ReflectionUtils.findField(o.getClass, fieldName) match {
      case field: java.lang.reflect.Field =>
        try {
          field.setAccessible(true)
          Option(field.get(o.asInstanceOf[AnyRef]))
        } catch {
          case _: Exception => None
        }
      case null => None
    }
  }

  def getFieldAs[T](o: Any, fieldName: String): Option[T] = {
    // The cast is unchecked, so a value of another type is not caught here, only later when it is
    // used as T.
    getField(o, fieldName).asInstanceOf[Option[T]]
  }

  def optLoadClass[T](bundle: Bundle, className: String): Option[Class[_]] = {
    try {
      Some(bundle.loadClass(className))
    } catch {
      case _: ClassNotFoundException =>
        None
    }
  }

}
