package com.sun.apoc.policy.common;

/**
 * EntityType is an enumeration of the kinds of directory entities that
 * hold policy: organizations, domains, roles, users and hosts.
 * There is one instance per value, so instances can be compared with ==.
 *
 */
public class EntityType extends StringRangeEnum {
    /** Names of the values, by index; 0 and 1 have no type */
    private static final String[] ENUM_STRINGS = {
        null, null, "ALL", "ORG", "DOMAIN", "ROLE", "USERID", "HOST"};

    /** Unknown type */
    public static final EntityType UNKNOWN = new EntityType(UNKNOWN_ENUM);
    /** All member types */
    public static final EntityType ALL = new EntityType(2);
    /** Organization */
    public static final EntityType ORG = new EntityType(3);
    /** Domain */
    public static final EntityType DOMAIN = new EntityType(4);
    /** Role */
    public static final EntityType ROLE = new EntityType(5);
    /** User */
    public static final EntityType USERID = new EntityType(6);
    /** Host */
    public static final EntityType HOST = new EntityType(7);

    private EntityType(int value) {
        super(value);
    }

    protected String[] getEnumStrings() {
        return ENUM_STRINGS;
    }
}
