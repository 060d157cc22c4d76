/* Stand-in for the OSGi javaconfig BambooOnly condition: matches when the host is Bamboo, which this host always is. */
package com.atlassian.plugins.osgi.javaconfig.conditions.product;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class BambooOnly implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return true;
    }
}
