package com.sun.apoc.policy.datastore;

/**
 * DataStoreType is an enumeration used by the system
 * specify the type database and to construct the appropriate interface
 * for accessing it.
 *
 */
public class DataStoreType {
    // Supported database types
    /** LDAP Store name */
    public static final String LDAP_STORE = "LDAP";
    /** Identity Server Store name */
    public static final String IDENTITY_SERVER_STORE = "Identity Server";

    /** Enumeration for unknown store type (-1) */
    public static final int STORE_UNKNOWN = -1;
    /** Enumeration for LDAP Store */
    public static final int STORE_LDAP = 0;
    /** Enumeration for Identity Server Store */
    public static final int STORE_IDENTITY_SERVER = 1;

    /** String names of data store type */
    private static final String[] STORE_STRINGS = {
        LDAP_STORE,
        IDENTITY_SERVER_STORE};

    /**
     * Returns the array index, so STORE_STRINGS must stay in the same order as the STORE_
     * constants. Matching is exact and case-sensitive, and null or any other string gives
     * STORE_UNKNOWN.
     */
    public static int getInt(String dataStoreString) {
        for (int i = 0; i < STORE_STRINGS.length; i++) {
            if (STORE_STRINGS[i].equals(dataStoreString)) {
                return i;
            }
        }
        return STORE_UNKNOWN;
    }

    public static String getString(int dataStoreInt) {
        // Negative values, including STORE_UNKNOWN, and indexes past the end of the array give
        // null.
        if ((dataStoreInt >= 0) && (dataStoreInt < STORE_STRINGS.length)) {
            return STORE_STRINGS[dataStoreInt];
        }
        else {
            return null;
        }
    }
}
