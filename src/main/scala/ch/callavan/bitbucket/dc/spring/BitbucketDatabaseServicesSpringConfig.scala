/*
 * Imports the host's transaction template and Active Objects services from OSGi as Spring beans.
 * It also builds a transactional annotation processor over that Active Objects instance.
 */
package ch.callavan.bitbucket.dc.spring

import com.atlassian.activeobjects.external.{ActiveObjects, TransactionalAnnotationProcessor}
import com.atlassian.plugins.osgi.javaconfig.OsgiServices
import com.atlassian.sal.api.transaction.TransactionTemplate
import org.springframework.context.annotation.Bean

trait BitbucketDatabaseServicesSpringConfig {

  @Bean
  def transactionTemplate: TransactionTemplate = OsgiServices.importOsgiService(classOf[TransactionTemplate])

  @Bean
  def ao: ActiveObjects = OsgiServices.importOsgiService(classOf[ActiveObjects])

  /**
   * Built on the ao bean defined above.
   */
  @Bean
  def transactionalAnnotationProcessor = new TransactionalAnnotationProcessor(ao)

}
