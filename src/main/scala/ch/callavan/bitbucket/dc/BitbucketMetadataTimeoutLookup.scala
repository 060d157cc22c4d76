package ch.callavan.bitbucket.dc

import java.util.concurrent.TimeUnit

import ch.callavan.atlassian.Logging
import com.atlassian.bitbucket.server.ApplicationPropertiesService
import org.osgi.framework.FrameworkUtil
import org.springframework.util.ReflectionUtils

import scala.concurrent.duration.Duration

trait BitbucketMetadataTimeoutLookup extends Logging {

  private final val BitbucketMetadataDefaultTimeout = 2

  /**
    * Get the configured metadata timeout to fetch data from the code hosting provider. This timeout can indicate how
    * much time we can be spent on invoking providers before the request times out.
    *
    * The configured value is read from the property ref.metadata.timeout (default: 2 seconds).
    */
  def getMetadataTimeoutInSeconds: Duration = {
    val timeout: Int = try {
      val filter = "(objectClass=" + classOf[ApplicationPropertiesService].getName + ")"
      Option(FrameworkUtil.getBundle(getClass))
        .map(_.getBundleContext)
        .flatMap { bc =>
          for {
            // If no service matches, getAllServiceReferences returns null, so headOption throws
            // and the catch below falls back to the default.
            srv <- bc.getAllServiceReferences(null, filter).headOption.map(bc.getService(_))
            // traverse down the proxy call chain of the service
            h <- getObj(srv, "h")
            serviceFromBean <- getObj(h, "service")
            userContext <- getObj(serviceFromBean, "h")
            advised <- getObj(userContext, "advised")
            targetSource <- getObj(advised, "targetSource")
            // the real target object which implements getProperty(...)
            proxyTarget <- getObj(targetSource, "target")
          } yield proxyTarget
        }
        .flatMap { target =>
          // Only the getProperty overload returning primitive int is used, so the default is
          // passed boxed and the result unboxed.
          ReflectionUtils.getAllDeclaredMethods(target.getClass)
            .find(m => m.getName == "getProperty" && m.getReturnType == classOf[Int])
            .map(_.invoke(target, "ref.metadata.timeout", Integer.valueOf(BitbucketMetadataDefaultTimeout))
              .asInstanceOf[Int])
        }
        .getOrElse(BitbucketMetadataDefaultTimeout)
    } catch {
      case _: Exception =>
        info("could not read metadata timeout, will use default timeout of " + BitbucketMetadataDefaultTimeout + " seconds")
        BitbucketMetadataDefaultTimeout
    }
    // we halve the timeout for the providers
    val metadataTimeout = math.max(math.round(timeout / 2.0).toInt, 1) // ensure at least 1s remains as timeout
    debug(s"metadata timeout for providers: ${metadataTimeout}s")
    Duration(metadataTimeout, TimeUnit.SECONDS)
  }

  /**
   * A missing field leaves findField with null, so setAccessible throws; the caller's catch turns
   * that into the default timeout. A null field value yields None and also ends in the default.
   */
  private def getObj(o: AnyRef, fieldName: String): Option[AnyRef] = {
    val f = ReflectionUtils.findField(o.getClass, fieldName)
    f.setAccessible(true)
    Option(f.get(o))
  }

}
