package com.sun.apoc.policy.common;

/**
 * Identifier of one policy: the data of one component in one policy group.
 *
 */
public class PolicyId {
    private String mName;
    private PolicyGroupIdImpl mPolicyGroupId;
    private String mData = null;
    private String mTimeStamp = null;

    /**
     * Construct a PolicyId.
     * @param name name of the component
     * @param policyGroupId policy group that holds the policy
     */
    public PolicyId(String name, PolicyGroupIdImpl policyGroupId) {
        mName = name;
        mPolicyGroupId = policyGroupId;
    }

    public String getName() {
        return mName;
    }

    public PolicySetId getPolicySetId() {
        return mPolicyGroupId;
    }

    /**
     * The policy data, or null if it was not read or does not exist.
     * @return policy data
     */
    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    /**
     * Time of the last change, as the data store gives it, or null if the
     * policy was not read or does not exist.
     * @return time stamp
     */
    public String getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        mTimeStamp = timeStamp;
    }
}
