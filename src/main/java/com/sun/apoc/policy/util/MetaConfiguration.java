package com.sun.apoc.policy.util;

import com.sun.apoc.policy.common.RegistryException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Mapping settings of the data store, such as the object classes and
 * attributes of each entity type, read from the MetaConfiguration.properties
 * resource beside this class.
 *
 */
public class MetaConfiguration {
    private static final String MODULE = "MetaConfiguration";
    private static final String RESOURCE = "MetaConfiguration.properties";

    private Properties mProperties = new Properties();

    public MetaConfiguration() throws RegistryException {
        InputStream in = MetaConfiguration.class.getResourceAsStream(RESOURCE);
        try {
            if (in == null) {
                throw new IOException(RESOURCE);
            }
            try {
                mProperties.load(in);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            throw new RegistryException("The mapping settings cannot be read: " + e,
                                        RegistryException.ERROR_APPLICATION_INIT, MODULE, 0);
        }
    }

    /**
     * Get a setting.
     * @param key name of the setting, such as Organization/ObjectClass
     * @return value, or null if not set
     */
    public String getString(String key) {
        String value = mProperties.getProperty(key);
        return (value == null) ? null : value.trim();
    }

    /**
     * Get a setting that holds a comma separated list.
     * @param key name of the setting
     * @return values, or null if not set
     */
    public String[] getStrings(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(value, ",");
        String[] values = new String[st.countTokens()];
        for (int i = 0; i < values.length; i++) {
            values[i] = st.nextToken().trim();
        }
        return values;
    }
}
