package com.sun.apoc.policy.common;

/**
 * PolicyGroupUse is an enumeration of what a policy group applies to:
 * users (with organizations and roles) or hosts (with domains).
 * There is one instance per value, so instances can be compared with ==.
 *
 */
public class PolicyGroupUse extends StringRangeEnum {
    /** Names of the values, by index; also the directory names of the uses */
    private static final String[] ENUM_STRINGS = {"User", "Host", "All"};

    /** Unknown use */
    public static final PolicyGroupUse UNKNOWN = new PolicyGroupUse(UNKNOWN_ENUM);
    /** Groups for users */
    public static final PolicyGroupUse USER = new PolicyGroupUse(0);
    /** Groups for hosts */
    public static final PolicyGroupUse HOST = new PolicyGroupUse(1);
    /** Groups of every use */
    public static final PolicyGroupUse ALL = new PolicyGroupUse(2);

    private PolicyGroupUse(int value) {
        super(value);
    }

    protected String[] getEnumStrings() {
        return ENUM_STRINGS;
    }
}
