package ch.callavan.bamboo.sonar4bamboo.bitbucket

import ch.callavan.bamboo.sonar4bamboo.Logging
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.v2.build.CommonContext
import com.atlassian.sal.api.ApplicationProperties

import java.net.URI

object BitbucketHelper {
  /** The key of the plan repository's clone URL in a repository configuration. */
  val RepositoryUrlKey = "repositoryUrl"
}

class BitbucketHelper(
  impersonationService: ImpersonationService,
  applicationLinkService: ApplicationLinkService,
  applicationProperties: ApplicationProperties
) extends Logging {

  /**
   * Calls Bitbucket as the given Bamboo user, for the repository of the plan.
   */
  def callInBambooUserContext[T](
    context: CommonContext,
    repoConfig: Map[String, String],
    bambooUserName: String,
    call: (BitbucketClient, BitbucketRepository) => T
  ): T = {
    val repository = repositoryOf(repoConfig)
    debug(s"Calling Bitbucket for ${context.getPlanKey} as $bambooUserName on $repository")
    impersonationService.runAsUser[T](bambooUserName, () => call(new BitbucketClient(applicationLinkService), repository)).call()
  }

  /** Project key and slug from a clone URL such as http://host/scm/proj/repo.git or ssh://git@host:7999/proj/repo.git. */
  private def repositoryOf(repoConfig: Map[String, String]): BitbucketRepository = {
    val url = repoConfig.get(BitbucketHelper.RepositoryUrlKey).filter(_.trim.nonEmpty).getOrElse(
      throw new IllegalStateException(s"The plan has no Bitbucket repository (Bamboo at ${applicationProperties.getBaseUrl(com.atlassian.sal.api.UrlMode.CANONICAL)})."))
    val uri = URI.create(url)
    uri.getPath.split('/').filter(_.nonEmpty).takeRight(2) match {
      case Array(project, repo) => BitbucketRepository(uri.getHost, project.toUpperCase, repo.stripSuffix(".git"))
      case _ => throw new IllegalStateException(s"Not a Bitbucket repository URL: $url")
    }
  }
}
