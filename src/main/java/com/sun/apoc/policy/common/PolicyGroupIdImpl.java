package com.sun.apoc.policy.common;

/**
 * Identifier of a policy group: its name, use, priority and flags, the
 * entity that contains it (none for a global group) and the entry that
 * stores it.  Groups are ordered by priority, lowest first.
 *
 */
public class PolicyGroupIdImpl implements PolicySetId {
    /** Flag for the data store to create a group that is not found */
    public static final int FLAG_CREATE = 1;

    private String mName;
    private EntityId mContainerId;
    private PolicyGroupUse mUse;
    private int mPriority;
    private int mFlags;
    private String mLocation;

    /**
     * Construct a PolicyGroupIdImpl.
     * @param name name of the group
     * @param containerId entity that contains the group, or null for a global group
     * @param use use of the group
     * @param priority priority; a higher value is a higher priority
     * @param flags flags of the group
     * @param location DN of the entry that stores the group
     */
    public PolicyGroupIdImpl(String name, EntityId containerId, PolicyGroupUse use,
                             int priority, int flags, String location) {
        mName = name;
        mContainerId = containerId;
        mUse = use;
        mPriority = priority;
        mFlags = flags;
        mLocation = location;
    }

    public String getName() {
        return mName;
    }

    public EntityId getContainerId() {
        return mContainerId;
    }

    public PolicyGroupUse getPolicyGroupUse() {
        return mUse;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * DN of the entry that stores the group.
     * @return DN
     */
    public String getLocation() {
        return mLocation;
    }

    public boolean equals(Object obj) {
        return (obj instanceof PolicyGroupIdImpl)
            && mLocation.equalsIgnoreCase(((PolicyGroupIdImpl)obj).mLocation);
    }

    public int hashCode() {
        return mLocation.toLowerCase().hashCode();
    }

    public int compareTo(Object obj) {
        PolicyGroupIdImpl other = (PolicyGroupIdImpl)obj;
        if (mPriority != other.mPriority) {
            return (mPriority < other.mPriority) ? -1 : 1;
        }
        return mLocation.toLowerCase().compareTo(other.mLocation.toLowerCase());
    }
}
