package com.sun.apoc.policy.common;

/**
 * Key of a configuration component: its name, the locale its data is read
 * in, and the policy group layer the data belongs to.
 *
 */
public class NodeKey {
    /** Name of the component, such as org.example.Settings */
    public String mComponentName;
    /** Locale of the data, or null */
    public String mLocale;
    /** Policy group that holds the data */
    public PolicyGroupIdImpl mGroupLayer;
}
