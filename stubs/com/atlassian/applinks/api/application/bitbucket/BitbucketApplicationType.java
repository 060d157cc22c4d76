/* Stand-in for applinks' BitbucketApplicationType: marks links to a Bitbucket server. */
package com.atlassian.applinks.api.application.bitbucket;

import com.atlassian.applinks.api.ApplicationType;

public class BitbucketApplicationType implements ApplicationType {
}
