package com.sun.apoc.policy.organization;

/**
 * A boolean that a called method sets, such as a search that only
 * determines whether anything matches.
 *
 */
public class BooleanReturnObject {
    private boolean mReturnValue;

    public BooleanReturnObject(boolean value) {
        mReturnValue = value;
    }

    public boolean getReturnValue() {
        return mReturnValue;
    }

    public void setReturnValue(boolean value) {
        mReturnValue = value;
    }
}
