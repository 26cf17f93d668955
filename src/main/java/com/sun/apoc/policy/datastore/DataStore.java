package com.sun.apoc.policy.datastore;

import com.sun.apoc.policy.cfgtree.ConfigDataManager;
import com.sun.apoc.policy.common.EntityId;
import com.sun.apoc.policy.common.NodeKey;
import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.PolicyGroupUse;
import com.sun.apoc.policy.common.PolicyId;
import com.sun.apoc.policy.common.PolicySetId;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.datastore.ldap.LdapDataStore;
import com.sun.apoc.policy.pmgr.ClientContext;
import com.sun.apoc.policy.util.BootstrapData;

import java.util.Hashtable;
import java.util.Vector;

/**
 * DataStore is a generic interface to a backend store (such as an LDAP
 * server) that is used to store the policy information.
 *
 */
public abstract class DataStore {
    /** Database type */
    private static int mDataStoreType = DataStoreType.STORE_UNKNOWN;
    /**
     *  Config Data Manager interface used to manage memory cache that represents
     *  system data.
     */
    private ConfigDataManager mConfigDataManager;

    /** Default length for StringBuffers */
    public static final int BUFFER_LENGTH = 200;
    /** Flag for recursive search on an attribute - appropriate if hierarchy searched for attribute */
    public static final boolean RECURSIVE_SEARCH = true;
    /** Flag for non-recursive search on an attribute - appropriate if attribute searched at given level */
    public static final boolean NON_RECURSIVE_SEARCH = false;

    /**
     * This module name is reported in every RegistryException thrown from this class.
     */
    private static final String MODULE = "DataStore";

    /**
     * Construct a DataStore object using the database type specified in the
     * bootstrapping information.
     *
     * @param bsData bootstrapping information
     * @param clientContext information about the user
     * @return DataStore subclass
     * @exception RegistryException indicates DataStore type not supported
     */
    public static DataStore getDataStore(BootstrapData bsData, ClientContext clientContext)
        throws RegistryException {
        DataStore dataStore = null;
        // The static type is recorded before the switch, so it changes even when the call then
        // throws. It is shared by all DataStore instances, so getDataStoreType reports the most
        // recent request. A null or unrecognised type string becomes STORE_UNKNOWN.
        mDataStoreType = DataStoreType.getInt(bsData.getDataStoreType());
        // Only LDAP has an implementation here. STORE_IDENTITY_SERVER is a valid DataStoreType
        // value, but it still falls to the default case and throws.
        switch (mDataStoreType) {
            case DataStoreType.STORE_LDAP:
                dataStore = new LdapDataStore(bsData, clientContext);
                break;
            default:
                throw new RegistryException("The datastore type specified in the bootstrapping information is not supported.",
                                            RegistryException.ERROR_UNSUPPORTED_DATASTORE,
                                            MODULE, 0);
        }

        return dataStore;
    }


    /**
     * Setter for ConfigDataManager, which is responsible for managing a memory
     * cache of configuration data.  The DataStore interface handles the
     * interface to the underlying ldap database, while the ConfigDataManager
     * handles the interface to the memory and synchronization of modifications
     * to the in-memory data structures.
     *
     * @param cdm config data manager
     */
    public void setConfigDataManager(ConfigDataManager cdm) {
        // getDataStore does not set the manager, so getConfigDataManager returns null until a
        // caller sets it.
        mConfigDataManager = cdm;
    }

    /**
     * Getter for ConfigDataManager, which is responsible for managing the
     * cache to the configuration data or return NULL if not set
     *
     * @return configuration tree manager
     */
    public ConfigDataManager getConfigDataManager() {
        return mConfigDataManager;
    }

    /**
     * Allows for notification of an edit to a given component so that
     * specialized processing can be performed.
     *
     * @param key key of the node that is being edited
     * @param componentName name of the component that is being edited
     * @param clientContext information about the user
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract void writeComponent(NodeKey key, String componentName, ClientContext clientContext)
        throws RegistryException;

    /**
     * Returns the int value of the database type as defined in DataStoreType.
     * This value is used for instantiating the appropriate DataStrore.
     *
     * @return int value of the database type
     */
    public static int getDataStoreType() {
        // This is static, so it reflects the last getDataStore call rather than any particular
        // instance. It is STORE_UNKNOWN before the first call.
        return mDataStoreType;
    }

    /**
     * Get the list of components for the given policy sets.  The identifiers
     * are passed as an array to allow for more efficient searching mechanisms.
     *
     * @param values identifiers of the policy sets to search
     * @param clientContext information about the user
     * @return list of component names
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract String[] getComponentList(PolicySetId[] values, ClientContext clientContext)
        throws RegistryException;

    /**
     * Get the list of components for the given policy set.
     *
     * @param policySetId identifier of the component
     * @param clientContext information about the user
     * @return list of component names
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public String[] listComponents(PolicySetId policySetId, ClientContext clientContext)
        throws RegistryException {
        // Wraps the single id in a one-element array, so subclasses implement only the array form.
        PolicySetId[] policySetIds = new PolicySetId[1];
        policySetIds[0] = policySetId;
        return getComponentList(policySetIds, clientContext);
    }


    /**
     * Get a list of unique identifiers for a set of policies that are associated with
     * the entity or policy group and have the given element names.
     *
     * @param policySetId identifier of the policy group
     * @param elementNames element names of policies to search for
     * @param noRecursion search locally vs. globally
     * @param clientContext information about the user
     * @return list of keys for policies
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicyId[] getPolicyIds(PolicySetId policySetId, String[] elementNames,
                                            boolean noRecursion, ClientContext clientContext)
        throws RegistryException;

    /**
     * Get a list of fully specified policies that are associated with
     * the entity or policy group and have the given element names.
     *
     * @param policySetId identifier of the policy group
     * @param elementNames element names of policies to get
     * @param clientContext information about the user
     * @return list of policies
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract String[] getPolicies(PolicySetId policySetId, String[] elementNames,
                                         ClientContext clientContext)
        throws RegistryException;


    /**
     * Get PolicyGroupId with the given name.  Throw exception if policy group
     * isn't found
     *
     * @param name name of policy group
     * @param clientContext information about the user
     * @return identifier of policy group
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicySetId getPolicyGroupId(String name, ClientContext clientContext)
         throws RegistryException;

    /**
     *  Gets the Id of the Policy Group entry assigned to the entity.
     *
     * @param entityId container for policies
     * @param policyGroupUse type of policy group being assigned
     * @param clientContext information about the user
     * @return policy group
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicySetId getPolicyGroupId(EntityId entityId,
                                                 PolicyGroupUse policyGroupUse,
                                                 ClientContext clientContext)
         throws RegistryException;

    /**
     * Return the policy group for the given entity.  If the policy group isn't
     * found, create one with the given name if flag is set
     *
     * @param entityId identifier for the container of the policy group
     * @param name name of policy group
     * @param policyGroupUse purpose of policy group
     * @param flags how to create/find the policy group
     * @param clientContext information about the user
     * @return policy group
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicySetId getPolicyGroupId(String name, EntityId entityId,
                                                 PolicyGroupUse policyGroupUse,
                                                 int flags,
                                                 ClientContext clientContext)
        throws RegistryException;

    /**
     * Put the given policy into the policy set.
     *
     * @param policyGroupId identifier of policy group
     * @param elementName element name of policy
     * @param policy policy in format of element
     * @param clientContext information about the user
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract void storePolicy(PolicySetId policyGroupId,
                                     String elementName, String policy,
                                     ClientContext clientContext)
        throws RegistryException;

    /**
     * Return whether the entity is writable.
     *
     * @param entityId identifier of the container for the policy group
     * @param clientContext information about the user
     * @return entity is writable
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract boolean isEntityWritable(EntityId entityId, ClientContext clientContext)
        throws RegistryException;

    /**
     * Get the policy groups of the given use.
     *
     * @param policyGroupUse use of the policy groups
     * @param clientContext information about the user
     * @return policy group list
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicySetId[] getPolicyGroups(PolicyGroupUse policyGroupUse,
                                                  ClientContext clientContext)
        throws RegistryException;

    /**
     * Creates a policy group with the given use
     *
     * @param name name of policy group
     * @param policyGroupUse intended use of the policy group
     * @param flags PolicyGroupId flags
     * @param clientContext information about the user
     * @return policy group identifier
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public PolicySetId createPolicyGroup(String name,
                                         PolicyGroupUse policyGroupUse,
                                         int flags,
                                         ClientContext clientContext)
        throws RegistryException {
        // Delegates with a null entity id, so every implementation of the five-argument form must
        // accept a null entityId.
        return createPolicyGroup(null, name, policyGroupUse, flags, clientContext);
    }

    /**
     * Creates a policy group for the entity with the given use.
     *
     * @param entityId identifier of the entity that is going to contain
     *  the policy group
     * @param name name of policy group
     * @param policyGroupUse intended use of the policy group
     * @param flags PolicyGroupId flags
     * @param clientContext information about the user
     * @return policy group identifier
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicySetId createPolicyGroup(EntityId entityId, String name,
                                                  PolicyGroupUse policyGroupUse,
                                                  int flags,
                                                  ClientContext clientContext)
        throws RegistryException;

    /**
     * Delete the policy groups from the set.
     *
     * @param policyGroupIds policy group identifiers
     * @param clientContext information about the user
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract void deletePolicyGroups(PolicySetId[] policyGroupIds,
                                            ClientContext clientContext)
        throws RegistryException ;

    /**
     * Rename the given policy group.  Throw an exception if the policy
     * group isn't renameable (for one reason or another).
     *
     * @param policyGroupId name of policy group being replaced
     * @param newName new name of policy group
     * @param clientContext information about the user
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract void renamePolicyGroup(PolicyGroupIdImpl policyGroupId,
                                           String newName,
                                           ClientContext clientContext)
        throws RegistryException;

    /**
     * Get the policy group used by the given entity of the given use.
     *
     * @param entityId entity id
     * @param policyGroupUse usage of the policy group
     * @param clientContext information about the user
     * @return array of PolicyGroupId objects
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicySetId[] getPolicyGroupsAssignedToEntity(EntityId entityId,
                                                                  PolicyGroupUse policyGroupUse,
                                                                  ClientContext clientContext)
                    throws RegistryException;

    /**
     * Modify the set of policy groups to be assigned to the entity.
     *
     * @param entityId entity id
     * @param policyGroupIds array of PolicyGroupId objects
     * @param clientContext information about the user
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract void assignPolicyGroupsToEntity(EntityId entityId,
                                                    PolicySetId[] policyGroupIds,
                                                    ClientContext clientContext)
        throws RegistryException;

    /**
     * Unassign the set of policy groups from the entity.
     *
     * @param entityId entity id
     * @param policyGroupIds array of PolicyGroupId objects
     * @param clientContext information about the user
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract void unassignPolicyGroupsFromEntity(EntityId entityId,
                                                        PolicySetId[] policyGroupIds,
                                                        ClientContext clientContext)
        throws RegistryException;

    /**
     * Get the list of NodeKey for the entities that use the PolicyGroupId.
     *
     * @param policyGroupId group id
     * @param clientContext information about the user
     * @return Vector of string values (of NodeKeys)
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract Vector getListOfEntitiesForPolicyGroup(PolicyGroupIdImpl policyGroupId,
                                                           ClientContext clientContext)
        throws RegistryException;

    /**
     * Set the set of policy group priorities using the given array.
     *
     * @param policyGroupIds policy group id - first is highest priority
     * @param isSystemPGs flag indicating if the policy groups are located in the system
     * @param clientContext information about the user
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract void setPolicyGroupPriorities(PolicySetId[] policyGroupIds,
                                                  boolean isSystemPGs,
                                                  ClientContext clientContext)
        throws RegistryException;

    /**
     * Get the policy groups used by the given entity in priority order.
     *
     * @param entityId container for policies
     * @param policyGroupUse type of policy group
     * @param clientContext information about the user
     * @return Vector of policy group priorities
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract Vector getPolicyGroupPriorities(EntityId entityId,
                                                    PolicyGroupUse policyGroupUse,
                                                    ClientContext clientContext)
        throws RegistryException;

    /**
     * Check the given policy group to see if its priority is already used.
     * If so, make room for the policy group.
     *
     * @param policyGroupId ID containing priority
     * @param clientContext information about the user
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract void checkForPriorityConflict(PolicySetId policyGroupId,
                                                  ClientContext clientContext)
        throws RegistryException;

    /**
     * Find the given policy group for the given entity and return it. If
     * the group doesn't exist, return null.
     *
     * @param policyGroupName name of policy group
     * @param entityId ID of entity
     * @param policyGroupUse use of policy group
     * @param clientContext information about the user
     * @return policy group identifier
     * @exception RegistryException indicates an unexpected error has occurred
     */
    public abstract PolicySetId findPolicyGroup(String policyGroupName,
                                                EntityId entityId,
                                                PolicyGroupUse policyGroupUse,
                                                ClientContext clientContext)
        throws RegistryException;

    /**
     *  The ComponentNameParser converts component names between their
     *  original form and a stored form in which case is preserved by escaping.
     *  Each instance of this class should be assigned to a single thread.
     */
    public class ComponentNameParser {
        /** Cache of component names and their converted forms */
        Hashtable componentNames = new Hashtable();

        /**
         * One buffer is reused by both conversions and cleared at the start of each. This shared
         * buffer is why an instance must stay on one thread.
         */
        StringBuffer compBuf = new StringBuffer(DataStore.BUFFER_LENGTH);
        /**
         * This character marks the following character as upper case in the stored form. A literal
         * '/' is escaped as well, becoming "//".
         */
        char ESCAPE_CHAR = '/';

        /**
         * Gets the string to be stored in the data store.
         * @param nameToEscape A string with the original component (the one entered by the user)
         * @return A string with characters preceeded by the escape character where necessary.
        **/
        public String getStoredFormat(String nameToEscape) {
            // A null name gives null, and nothing is cached.
            if (nameToEscape == null) {
                return null;
            }
            // The cache maps original names to stored forms. Entries also come from
            // getOutputFormat, so a name read back from the store is returned without being
            // escaped again.
            String escapedName = (String)componentNames.get(nameToEscape);
            if (escapedName != null) {
                return escapedName;
            }
            // Clears whatever the previous call left in the shared buffer.
            compBuf.delete(0, compBuf.length());

            String lowercaseName = nameToEscape.toLowerCase();

            char[] nameToEscapeValues = nameToEscape.toCharArray();
            char[] lowercaseNameValues = lowercaseName.toCharArray();
            // Each character whose lower-case form differs is preceded by '/', and the character
            // itself is kept. For example, "MyComp" becomes "/My/Comp" and "a/b" becomes "a//b".
            // An empty name gives an empty string.
            for (int i=0; i<nameToEscapeValues.length; i++) {
                if (nameToEscapeValues[i] == ESCAPE_CHAR || nameToEscapeValues[i] != lowercaseNameValues[i]) {
                    compBuf.append(ESCAPE_CHAR);
                }
                compBuf.append(nameToEscapeValues[i]);
            }

            escapedName = compBuf.toString();

            // cache the result
            componentNames.put(nameToEscape, escapedName);

            return escapedName;
        }

        /**
         * Takes a string as retrieved from the data store and strips the escape characters.
         * Any escaped character is turned into uppercase.
         * @param escapedName Stored string with escape characters
         * @return A string stripped off the escape characters
        **/
        public String getOutputFormat(String escapedName) {
            // A null name gives null, and nothing is cached.
            if (escapedName == null) {
                return null;
            }

            // This is the same shared buffer as getStoredFormat uses, and any contents from that
            // call are discarded.
            compBuf.delete(0, compBuf.length());

            char[] escapedNameArray = escapedName.toCharArray();
            // The character after '/' is upper-cased on its own, so case folding in the store
            // does not lose it. Both "/my/comp" and "/My/Comp" give "MyComp", and "//" gives
            // "/".
            for (int i=0; i<escapedNameArray.length; i++) {
                if (escapedNameArray[i] == ESCAPE_CHAR) {
                    // The pre-increment consumes the escaped character, so the loop does not copy
                    // it a second time.
                    compBuf.append(Character.toUpperCase(escapedNameArray[++i]));
                }
                else {
                    compBuf.append(escapedNameArray[i]);
                }
            }

            // Holds the decoded name, which is the value returned.
            String unEscapedName = compBuf.toString();
            // Caches the output form against the stored form, the same direction as
            // getStoredFormat uses. A later getStoredFormat call on this name therefore returns
            // the exact string read from the store.
            componentNames.put(unEscapedName, escapedName);

            return unEscapedName;
        }
    }
}
