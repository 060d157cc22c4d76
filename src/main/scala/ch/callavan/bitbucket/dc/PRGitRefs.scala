/*
 * Carries both commit SHAs and branch refs, satisfying CommitRefs and BranchRefs through its
 * fields.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.git.{BranchRef, CommitSha, SourceRef}

final case class PRGitRefs[R](
    from: CommitSha[R],
    to: CommitSha[R],
    source: SourceRef[R],
    destination: BranchRef[R]
) extends CommitRefs[R] with BranchRefs[R]
