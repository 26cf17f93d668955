package com.sun.apoc.policy.organization;

import com.sun.apoc.policy.common.EntityId;
import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.PolicyId;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.pmgr.ClientContext;

/**
 * An organization of entities whose policy groups are layered.  The
 * ConfigDataManager reads policies through it.
 *
 */
public abstract class Organization {

    /**
     * Get the policy of the given name in the policy group.
     * @param name name of the policy
     * @param policyGroupId policy group
     * @param getData if the data is also to be read
     * @param ctx information about the user
     * @return the policy, or null if the group does not hold it
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicyId getPolicyId(String name, PolicyGroupIdImpl policyGroupId,
                                         boolean getData, ClientContext ctx)
        throws RegistryException;

    /**
     * Get the policies of the given names in all layers of the entity, the
     * lowest layer first.
     * @param eid the entity
     * @param names names of the policies
     * @param getData if the data is also to be read
     * @param ctx information about the user
     * @return one array of policies per name
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicyId[][] getLayeredPolicies(EntityId eid, String[] names,
                                                    boolean getData, ClientContext ctx)
        throws RegistryException;
}
