package com.sun.apoc.policy.common;

/**
 * RegistryException is thrown to indicate any error in accessing the policy portal.
 * The exception includes the error code to indicate the location and type of
 * error.  Error messages are supplied for use by the application interface.
 *
 */
public class RegistryException extends Exception {
    /** Localized error message to use for a runtime exception.  These currently
     *  have a one-to-one relation with the java exception messages, but may
     *  be customized for each locale.
     */
    private String mLocalizedErrorMessageCode = RegistryException.ERROR_OCCURRED;

    // Registry Error codes. These codes plus the modules and error codes
    // that use them should be applied to the localized messages.
    public static final String ERROR_OCCURRED = "error.occurred";
    /**
     * Each value here is what getLocalizedErrorMessageCode returns. The string value is the key,
     * not the constant name, so changing a value changes the code every caller receives.
     */
    public static final String ERROR_OPEN_CONNECTION = "error.open.connection";
    public static final String ERROR_CLOSE_CONNECTION = "error.close.connection";
    public static final String ERROR_USER_INVALID = "error.user.invalid";
    public static final String ERROR_HOST_INVALID = "error.host.invalid";
    public static final String ERROR_UNSUPPORTED_DATASTORE = "error.unsupported.datastore";
    public static final String ERROR_APPLICATION_INIT = "error.application.initialize";
    public static final String ERROR_BOOTSTRAP_INCOMPLETE = "error.bootstrap.incomplete";
    public static final String ERROR_BOOTSTRAP_UNAVAILABLE = "error.bootstrap.unavailable";
    public static final String ERROR_LDAP_BOOTSTRAP = "error.ldap.bootstrap";
    // These need to be combined
    public static final String ERROR_ORG_SETTINGS = "error.org.settings";
    public static final String ERROR_DOMAIN_SETTINGS = "error.domain.settings";
    public static final String ERROR_ROLE_SETTINGS = "error.role.settings";
    public static final String ERROR_USER_SETTINGS = "error.user.settings";
    public static final String ERROR_HOST_SETTINGS = "error.host.settings";
    // These could be rolled together into a general parsing error
    public static final String ERROR_CREATE_PARSER = "error.create.parser";
    /**
     * Unlike the other codes, this value has an upper-case part. Keep it exactly as written,
     * because callers receive this string unchanged.
     */
    public static final String ERROR_FILTER = "error.FILTER";
    public static final String ERROR_POLICY_READ = "error.policy.read";
    public static final String ERROR_POLICY_DATA_INVALID = "error.policy.data.invalid";
    public static final String ERROR_POLICY_INVALID = "error.policy.invalid";
    public static final String ERROR_PATH_INVALID = "error.path.invalid";
    public static final String ERROR_USERPROFILE_ATTR = "error.userprofile.attribute";
    public static final String ERROR_LOCALE_SUPPORT = "error.locale.support";
    public static final String ERROR_LDAP_READ = "error.ldap.read";
    public static final String ERROR_LDAP_WRITE = "error.ldap.write";
    public static final String ERROR_LDAP_SEARCH = "error.ldap.search";
    public static final String ERROR_LDAP_RESULTS_SIZE = "error.ldap.results.size";

    public static final String ERROR_LDAP_POLICYGROUP_CREATION = "error.ldap.policygroup.creation";
    public static final String ERROR_LDAP_POLICYGROUP_DELETION = "error.ldap.policygroup.deletion";
    public static final String ERROR_LDAP_POLICYGROUP_RENAME = "error.ldap.policygroup.rename";

    public static final String ERROR_UNPROTECT_ITEM = "error.unprotect.item";
    public static final String ERROR_READONLY_ITEM = "error.readonly.item";
    public static final String ERROR_MANDATORY_SETTING = "error.mandatory.setting";
    public static final String ERROR_MANDATORY_REMOVE = "error.mandatory.remove";
    public static final String ERROR_COMPLY_CONSTRAINTS = "error.comply.constraints";
    public static final String ERROR_NILLABLE_ITEM = "error.nillable.item";

    /**
     * These values use the prefix "error.policygroup.", although the constant names do not.
     */
    public static final String ERROR_PRIORITY_EXISTS = "error.policygroup.priority.exists";
    public static final String ERROR_POLICYGROUP_NAME_EXISTS = "error.policygroup.name.exists";
    public static final String ERROR_POLICYGROUP_DOESNT_EXIST = "error.policygroup.not.exists";

    public static final String ERROR_PRIORITIES_INCORRECT = "error.priorities.incorrect";
    public static final String ERROR_PRIORITIES_INVALID = "error.priorities.invalid";

    public static final String ERROR_EXPORT_POLICYGROUP = "error.export.policygroup";
    public static final String ERROR_IMPORT_POLICYGROUP = "error.import.policygroup";
    public static final String ERROR_EXPORT_POLICYGROUP_DATA = "error.export.policygroup_data";
    public static final String ERROR_IMPORT_POLICYGROUP_DATA = "error.import.policygroup_data";

    /**
     * These defaults hold only until the constructor runs. The single constructor always
     * overwrites both, with null or 0 if the caller passes those.
     */
    private String mModule = null;
    private int mErrorCode = 0;

    /**
     * Constructor that uses and keeps the error code.
     *
     * @param message The error message, which should be the same as the localized message.
     * @param localizedErrorMessageCode code of the localized error message
     * @param module name of the module reporting the error
     * @param errorCode An error code to be logged by the caller.
    **/
    public RegistryException(String message, String localizedErrorMessageCode, String module, int errorCode) {
        // The plain message goes to Exception, so getMessage returns it. The code, module and
        // number are kept separately from it.
        super(message);
        // There is no fallback here: a null code replaces the ERROR_OCCURRED default.
        mLocalizedErrorMessageCode = localizedErrorMessageCode;
        mModule = module;
        mErrorCode = errorCode;
    }

    /**
     * Getter for localized error message code.
     * @return String containing the code of the localized error message
     */
    public String getLocalizedErrorMessageCode() {
        return mLocalizedErrorMessageCode;
    }

    /**
     * Getter for module.
     * @return String containing the module name
     */
    public String getModule() {
        return mModule;
    }

    /**
     * Getter for the error code, which can be used to determine the location
     * and type of error, as well as to log a message.
     * @return error code
     */
    public int getErrorCode() {
        // The number is whatever the thrower chose. Exceptions thrown by DataStore pass 0.
        return mErrorCode;
    }
}
