package ch.callavan.bamboo.sonar4bamboo.bitbucket

/** An open pull request of a Bitbucket repository. */
case class PullRequest(id: Long)

/** A file that a pull request changes, by its path in the repository. */
case class ChangedFile(path: String)

/** A Bitbucket repository, named by the host it is served from, its project key and its slug. */
case class BitbucketRepository(host: String, projectKey: String, slug: String)
