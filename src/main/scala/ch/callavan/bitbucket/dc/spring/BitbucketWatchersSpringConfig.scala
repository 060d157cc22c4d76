/*
 * Imports the host's WatcherService from OSGi and exposes it as a Spring bean to any configuration
 * mixing in this trait.
 */
package ch.callavan.bitbucket.dc.spring

import com.atlassian.bitbucket.watcher.WatcherService
import com.atlassian.plugins.osgi.javaconfig.OsgiServices
import org.springframework.context.annotation.Bean

trait BitbucketWatchersSpringConfig {

  @Bean
  def watcherService: WatcherService = OsgiServices.importOsgiService(classOf[WatcherService])

}
