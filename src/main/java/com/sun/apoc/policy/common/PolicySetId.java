package com.sun.apoc.policy.common;

/**
 * Identifier of a set of policies, such as a policy group.  Sets are
 * ordered by priority, lowest first.
 *
 */
public interface PolicySetId extends Comparable {

    /**
     * Name of the policy set.
     * @return name
     */
    String getName();

    /**
     * The entity that contains the policy set.
     * @return container entity, or null for a global set
     */
    EntityId getContainerId();
}
