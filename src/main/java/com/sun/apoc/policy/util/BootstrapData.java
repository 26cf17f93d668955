/*
 * Loads the data store bootstrap settings from a properties file, once, in the constructor, and
 * the getters hand them out afterwards. The constructor loads the file, then takes each required
 * key through getSetting, which rejects a missing or blank value and trims the rest. The port is
 * parsed last, as an int. An I/O failure becomes a RegistryException with the unavailable code,
 * and a missing or non-numeric setting becomes one with the incomplete code.
 */
package com.sun.apoc.policy.util;

import com.sun.apoc.policy.common.RegistryException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Bootstrap settings of the data store, read from a properties file:
 * DataStoreType, Host, Port and BaseDN.
 *
 */
public class BootstrapData {
    private static final String MODULE = "BootstrapData";

    private String mDataStoreType;
    private String mHost;
    private int mPort;
    private String mBaseDN;

    /**
     * Read the bootstrap settings from the file.
     * @param fileName path of the properties file
     * @exception RegistryException the file cannot be read, or a setting is missing
     */
    public BootstrapData(String fileName) throws RegistryException {
        Properties props = new Properties();
        try {
            InputStream in = new FileInputStream(fileName);
            try {
                props.load(in);
            }
            finally {
                // Closing in finally releases the stream even when load throws.
                in.close();
            }
        }
        catch (IOException e) {
            throw new RegistryException("The bootstrap information is unavailable: " + fileName,
                                        RegistryException.ERROR_BOOTSTRAP_UNAVAILABLE, MODULE, 0);
        }
        mDataStoreType = getSetting(props, "DataStoreType");
        mHost = getSetting(props, "Host");
        mBaseDN = getSetting(props, "BaseDN");
        try {
            // Values arrive trimmed, so "Port= 389 " parses to 389, while "abc" fails and is
            // reported with the incomplete code.
            mPort = Integer.parseInt(getSetting(props, "Port"));
        }
        catch (NumberFormatException e) {
            throw new RegistryException("The bootstrap port is not a number.",
                                        RegistryException.ERROR_BOOTSTRAP_INCOMPLETE, MODULE, 0);
        }
    }

    private static String getSetting(Properties props, String key) throws RegistryException {
        String value = props.getProperty(key);
        // A value holding only whitespace counts as missing, just like an absent key.
        if (value == null || value.trim().length() == 0) {
            throw new RegistryException("The bootstrap information has no " + key + ".",
                                        RegistryException.ERROR_BOOTSTRAP_INCOMPLETE, MODULE, 0);
        }
        return value.trim();
    }

    public String getDataStoreType() {
        return mDataStoreType;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getBaseDN() {
        return mBaseDN;
    }
}
