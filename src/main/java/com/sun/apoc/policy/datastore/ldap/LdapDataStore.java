/*
 * Stores policy groups and their policies in an LDAP directory over one netscape.ldap connection,
 * which the constructor opens and binds and every method then shares. Group methods build DNs from
 * fixed organizational units, below an entity or, for global groups, below the base DN. Entries
 * read back become Hashtables of Vectors and then PolicyGroupIdImpl objects, kept in TreeSets so
 * they come out by priority, lowest first. A global group assigned to an entity is a reference
 * entry in that entity's use level; reading it resolves to the global group, and renaming or
 * deleting a global group also updates or removes the references found by searching for its
 * lower-cased DN. Policies are entries below their group, named by the stored form of the
 * component name; missing organizational units on the way to a new group are created on demand.
 */
package com.sun.apoc.policy.datastore.ldap;

import com.sun.apoc.policy.common.EntityId;
import com.sun.apoc.policy.common.NodeKey;
import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.PolicyGroupUse;
import com.sun.apoc.policy.common.PolicyId;
import com.sun.apoc.policy.common.PolicySetId;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.datastore.DataStore;
import com.sun.apoc.policy.organization.BooleanReturnObject;
import com.sun.apoc.policy.pmgr.ClientContext;
import com.sun.apoc.policy.util.BootstrapData;
import com.sun.apoc.policy.util.MetaConfiguration;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv3;

/**
 * LDAP implementation of the DataStore.  Policy groups of an entity lie in
 * cn=group,ou=use,ou=PolicyGroups,ou=OrganizationConfig,ou=ConfigurationPolicy,ou=services
 * below the entity, global groups in cn=group,ou=use,ou=PolicyGroups,ou=ConfigurationPolicy,
 * ou=services below the base DN; a global group assigned to an entity has an entry at the
 * entity's group level that refers to it.  Each policy is an entry below its group, named by
 * the stored form of its component name.
 *
 */
public class LdapDataStore extends DataStore {
    /**
     * Module name passed to every RegistryException built here.
     */
    private static final String MODULE = "LdapDataStore";

    /**
     * RDNs of the fixed path to the groups; getGroupsBase joins them with or without ORG_CONFIG
     * depending on whether the owner is an entity or the global base.
     */
    private static final String SERVICES = "ou=services";
    private static final String SERVICE = "ou=ConfigurationPolicy";
    private static final String ORG_CONFIG = "ou=OrganizationConfig";
    private static final String GROUPS = "ou=PolicyGroups";
    /**
     * Attribute names are lower case because toTable stores attributes under lower-cased names and
     * getFirst looks them up by these constants.
     */
    private static final String OBJCLASS_ATTR = "objectclass";
    /**
     * Object classes telling a group entry, a reference to a global group and a policy entry
     * apart; toGroupId and unassignPolicyGroupsFromEntity compare object class values against
     * these exact strings.
     */
    private static final String GROUP_CLASS = "policygroup";
    private static final String REF_CLASS = "policygroupref";
    private static final String POLICY_CLASS = "policy";
    private static final String PRIORITY_ATTR = "policypriority";
    private static final String FLAGS_ATTR = "policyflags";
    /**
     * The reference attribute shares its name with the reference class; it holds the lower-cased
     * DN of the global group, as written by assignPolicyGroupsToEntity and renamePolicyGroup and
     * searched for by getListOfEntitiesForPolicyGroup.
     */
    private static final String REF_ATTR = "policygroupref";
    private static final String DATA_ATTR = "policydata";
    /**
     * Operational attribute: it is returned only because POLICY_ATTRS requests it by name.
     */
    private static final String TIME_ATTR = "modifytimestamp";
    private static final String GROUP_FILTER = "(objectclass=" + GROUP_CLASS + ")";
    private static final String REF_FILTER = "(objectclass=" + REF_CLASS + ")";
    private static final String POLICY_FILTER = "(objectclass=" + POLICY_CLASS + ")";
    /**
     * Matches own groups and reference entries alike; used where assigned global groups must be
     * included, whereas GROUP_FILTER keeps only groups stored at that level and REF_FILTER only
     * the assignments.
     */
    private static final String ANY_GROUP_FILTER = "(|" + GROUP_FILTER + REF_FILTER + ")";
    /**
     * Includes the object class and the reference attribute, which toGroupId needs to recognise
     * and resolve a reference entry.
     */
    private static final String[] GROUP_ATTRS = {OBJCLASS_ATTR, "cn", PRIORITY_ATTR, FLAGS_ATTR, REF_ATTR};
    private static final String[] POLICY_ATTRS = {"cn", DATA_ATTR, TIME_ATTR};
    /**
     * Asks the server for no attributes, for reads and searches where only the DN or existence
     * matters.
     */
    private static final String[] NO_ATTRS = {LDAPv3.NO_ATTRS};
    /**
     * Order matters: toGroupId maps a use level to index 0 when it equals the first use's string
     * value and to index 1 otherwise, and readEntityGroups walks this array to expand ALL into
     * both levels.
     */
    private static final PolicyGroupUse[] USES = {PolicyGroupUse.USER, PolicyGroupUse.HOST};

    /**
     * One connection for all methods; the ClientContext arguments of the methods are never used to
     * rebind, so every operation runs as the identity bound in the constructor.
     */
    private LDAPConnection mConnection = new LDAPConnection();
    private String mBaseDN;
    /**
     * Read by getUserProfLdapAttribute and exposed through getDataStoreMetaConfiguration.
     */
    private MetaConfiguration mMetaConfiguration;
    /**
     * getStoredFormat maps a component name to the cn used in DNs, filters and new entries;
     * getOutputFormat maps a cn read back to the name given to callers, so the two must stay
     * inverse for reads to find what writes stored.
     */
    private ComponentNameParser mNameParser = new ComponentNameParser();

    /**
     * Connect to the directory of the bootstrap information and bind as the client.
     *
     * @param bsData bootstrapping information
     * @param clientContext information about the user; a null DN binds anonymously
     * @exception RegistryException the server cannot be reached, the credentials are
     *  refused, or the base DN is not in the directory
     */
    public LdapDataStore(BootstrapData bsData, ClientContext clientContext)
        throws RegistryException {
        mBaseDN = bsData.getBaseDN();
        mMetaConfiguration = new MetaConfiguration();
        try {
            // A failure to reach the server is reported as ERROR_OPEN_CONNECTION with the LDAP
            // result code as error code.
            mConnection.connect(bsData.getHost(), bsData.getPort());
        }
        catch (LDAPException e) {
            throw error("Cannot connect to " + bsData.getHost() + ":" + bsData.getPort(),
                        RegistryException.ERROR_OPEN_CONNECTION, e);
        }
        // A missing context or a context without a user DN binds with an empty DN and password,
        // which LDAP treats as an anonymous bind; the first argument of authenticate selects
        // protocol version 3.
        String dn = (clientContext == null) ? null : clientContext.getUserDN();
        try {
            mConnection.authenticate(3, (dn == null) ? "" : dn,
                                     (dn == null) ? "" : clientContext.getPassword());
        }
        catch (LDAPException e) {
            throw error("Cannot bind as " + dn, RegistryException.ERROR_USER_INVALID, e);
        }
        try {
            // Reading the base DN checks that it exists and is visible to the bound identity; the
            // read failure is rewrapped as ERROR_LDAP_BOOTSTRAP, passing on the error code of the
            // failed read.
            readEntryDN(mBaseDN, clientContext);
        }
        catch (RegistryException e) {
            throw new RegistryException("The base DN " + mBaseDN + " is not in the directory.",
                                        RegistryException.ERROR_LDAP_BOOTSTRAP, MODULE, e.getErrorCode());
        }
    }

    /**
     * The LDAP result code becomes the error code of the RegistryException, which is what
     * searchIfPresent, checkIfSizeLimitExceeded and callers compare against LDAPException
     * constants.
     */
    private static RegistryException error(String message, String code, LDAPException e) {
        return new RegistryException(message + ": " + e, code, MODULE, e.getLDAPResultCode());
    }

    /**
     * Throw ERROR_LDAP_RESULTS_SIZE if the exception comes from a search that
     * exceeded the size limit; return otherwise.
     *
     * @param rex exception of a data store operation
     * @exception RegistryException the size limit was exceeded
     */
    public static void checkIfSizeLimitExceeded(RegistryException rex) throws RegistryException {
        // This comparison works for exceptions built by error, whose error code is the LDAP result
        // code of the failed search.
        if (rex.getErrorCode() == LDAPException.SIZE_LIMIT_EXCEEDED) {
            throw new RegistryException("Too many results: " + rex.getMessage(),
                                        RegistryException.ERROR_LDAP_RESULTS_SIZE, MODULE,
                                        LDAPException.SIZE_LIMIT_EXCEEDED);
        }
    }

    public MetaConfiguration getDataStoreMetaConfiguration() {
        return mMetaConfiguration;
    }

    public String getBaseDN() {
        return mBaseDN;
    }

    /**
     * Get the DN of the entry as the directory holds it.
     * @param dn DN of the entry
     * @param ctx information about the user
     * @return DN as the directory holds it
     * @exception RegistryException the entry cannot be read
     */
    public String readEntryDN(String dn, ClientContext ctx) throws RegistryException {
        try {
            // With no attributes requested this is an existence check whose result is the DN as
            // the server returns it, for example in the directory's own case when the caller's
            // spelling differs.
            LDAPEntry entry = mConnection.read(dn, NO_ATTRS);
            if (entry == null) {
                // A null entry is turned into NO_SUCH_OBJECT so that callers see the same result
                // code as for an entry the server reports missing.
                throw new LDAPException("no entry", LDAPException.NO_SUCH_OBJECT);
            }
            return entry.getDN();
        }
        catch (LDAPException e) {
            throw error("Cannot read " + dn, RegistryException.ERROR_LDAP_READ, e);
        }
    }

    /**
     * Get the directory attribute of a user profile name such as sn or givenname.
     * @param name user profile name
     * @return directory attribute
     * @exception RegistryException the name has no mapping
     */
    public String getUserProfLdapAttribute(String name) throws RegistryException {
        // The mapping is looked up under the key UserProfile/ followed by the name; both a null
        // and an empty value count as unmapped, and the error code is 0 because no LDAP call
        // failed.
        String attr = mMetaConfiguration.getString("UserProfile/" + name);
        if (attr == null || attr.length() == 0) {
            throw new RegistryException("The user profile attribute " + name + " is not mapped.",
                                        RegistryException.ERROR_USERPROFILE_ATTR, MODULE, 0);
        }
        return attr;
    }

    /** Convert an entry to a table of its attribute values, each a Vector under the lower-case name. */
    private static Hashtable toTable(LDAPEntry entry, boolean withDN) {
        // Each attribute becomes a Vector of its string values; multi-valued attributes keep all
        // values in the order the enumeration gives them.
        Hashtable table = new Hashtable();
        Enumeration attrs = entry.getAttributeSet().getAttributes();
        while (attrs.hasMoreElements()) {
            LDAPAttribute attr = (LDAPAttribute)attrs.nextElement();
            Vector values = new Vector();
            Enumeration strings = attr.getStringValues();
            // A null enumeration leaves an empty Vector instead of failing.
            while (strings != null && strings.hasMoreElements()) {
                values.add(strings.nextElement());
            }
            // Lower-casing lets lookups by the lower-case constants match whatever case the server
            // uses for attribute names.
            table.put(attr.getName().toLowerCase(), values);
        }
        if (withDN) {
            Vector dn = new Vector();
            dn.add(entry.getDN());
            // The DN goes under upper-case DN, which cannot clash with the lower-cased attribute
            // names, as a one-element Vector so getFirst reads it like any attribute.
            table.put("DN", dn);
        }
        return table;
    }

    /**
     * First value of the attribute, or null when the attribute is missing or has no values.
     */
    private static String getFirst(Hashtable table, String name) {
        Vector values = (Vector)table.get(name);
        return (values == null || values.isEmpty()) ? null : (String)values.get(0);
    }

    /**
     * Search the directory.
     *
     * @param base search base
     * @param recursive RECURSIVE_SEARCH for the whole subtree below the base, otherwise
     *  the entries directly below it
     * @param filter search filter
     * @param attrs attributes to return, or null for all
     * @param withDN whether each result also holds its DN under "DN"
     * @param exists only determine whether anything matches, into returnExists
     * @param returnExists set to whether anything matches, when exists is set
     * @param typesOnly return attribute names without values
     * @param ctx information about the user
     * @return Vector of Hashtables, one per entry; empty when exists is set
     * @exception RegistryException the search failed; the error code is the LDAP result code
     */
    public Vector performSearch(String base, boolean recursive, String filter, String[] attrs,
                                boolean withDN, boolean exists, BooleanReturnObject returnExists,
                                boolean typesOnly, ClientContext ctx)
        throws RegistryException {
        Vector entries = new Vector();
        // Non-recursive searches cover only the entries directly below the base, not the base
        // itself.
        int scope = recursive ? LDAPConnection.SCOPE_SUB : LDAPConnection.SCOPE_ONE;
        try {
            if (exists) {
                // The default constraints are cloned before limiting them to one result, so the
                // shared connection's defaults stay unchanged; only DNs are fetched.
                LDAPSearchConstraints cons = (LDAPSearchConstraints)mConnection.getSearchConstraints().clone();
                cons.setMaxResults(1);
                LDAPSearchResults res = mConnection.search(base, scope, filter, NO_ATTRS, true, cons);
                // hasMoreElements is tested before next so an empty result gives false; in this
                // mode the returned Vector is always empty.
                returnExists.setReturnValue(res.hasMoreElements() && res.next() != null);
                return entries;
            }
            // All results are read into memory; an error raised while iterating, such as a size
            // limit, is caught below like a failed search.
            LDAPSearchResults res = mConnection.search(base, scope, filter, attrs, typesOnly);
            while (res.hasMoreElements()) {
                entries.add(toTable(res.next(), withDN));
            }
        }
        catch (LDAPException e) {
            // The LDAP result code is kept as error code so callers can tell a missing base or an
            // exceeded size limit from other failures.
            throw error("Search failed below " + base, RegistryException.ERROR_LDAP_SEARCH, e);
        }
        return entries;
    }

    /**
     * Search below the base, without the DN of each entry unless asked.
     */
    public Vector getEntriesAttributes(String base, boolean recursive, String filter, String[] attrs,
                                       boolean withDN, ClientContext ctx)
        throws RegistryException {
        // Attribute values are always requested and the existence flag is a throwaway object, so
        // this always returns the entries.
        return performSearch(base, recursive, filter, attrs, withDN, false,
                             new BooleanReturnObject(false), false, ctx);
    }

    /** Search, giving an empty result where the base does not exist. */
    private Vector searchIfPresent(String base, boolean recursive, String filter, String[] attrs)
        throws RegistryException {
        // Group subtrees are created only when a group is first added, so a missing base is a
        // normal empty result here; every other failure propagates. The DN is always requested
        // because toGroupId and the callers read it.
        try {
            return getEntriesAttributes(base, recursive, filter, attrs, true, null);
        }
        catch (RegistryException e) {
            if (e.getErrorCode() == LDAPException.NO_SUCH_OBJECT) {
                return new Vector();
            }
            throw e;
        }
    }

    /**
     * Get the children of the entity that match the filter, in its container entry if one is given.
     */
    public Vector getListOfChildren(EntityId eid, String container, String filter, boolean recursive,
                                    String[] attrs, boolean exists, ClientContext ctx,
                                    BooleanReturnObject returnExists)
        throws RegistryException {
        // The container is a DN fragment prefixed to the entity's DN, e.g. container ou=People
        // under entity o=x searches below ou=People,o=x; each result holds its DN.
        String base = (container == null) ? eid.getLocation() : container + "," + eid.getLocation();
        return performSearch(base, recursive, filter, attrs, true, exists, returnExists, false, ctx);
    }

    /**
     * Get the entries of the object class below the base entity whose member attribute
     * lists the role.
     */
    public Vector getRoleMembers(EntityId role, String objectClass, String memberAttribute,
                                 String[] attrs, EntityId base, boolean exists, ClientContext ctx,
                                 BooleanReturnObject returnExists)
        throws RegistryException {
        // The role DN is escaped as a filter value, so a role cn=r(a),o=x with member attribute M
        // gives the term (M=cn=r\28a\29,o=x).
        String filter = "(&(objectclass=" + objectClass + ")(" + memberAttribute + "="
            + escapeFilterValue(role.getLocation()) + "))";
        // The whole subtree below the base entity is searched, and each result holds its DN.
        return performSearch(base.getLocation(), RECURSIVE_SEARCH, filter, attrs, true, exists,
                             returnExists, false, ctx);
    }

    /**
     * Get the DNs of the roles that the entity lists in the attribute.
     */
    public Vector getListedRolesForEntity(EntityId eid, String listingAttribute, ClientContext ctx)
        throws RegistryException {
        try {
            // Only the listing attribute is requested, and the DN is not added to the table.
            Hashtable table = getAttributeValueTable(eid.getLocation(), false,
                                                     new String[] {listingAttribute}, ctx);
            // toTable lower-cases names, so the lookup lower-cases the listing attribute too; a
            // null table or an absent attribute gives an empty Vector rather than null.
            Vector roles = (table == null) ? null : (Vector)table.get(listingAttribute.toLowerCase());
            return (roles == null) ? new Vector() : roles;
        }
        catch (LDAPException e) {
            throw error("Cannot read " + eid.getLocation(), RegistryException.ERROR_LDAP_READ, e);
        }
    }

    /**
     * Read the attributes of one entry.
     * @return table of the attribute values, or null if there is no entry
     */
    public Hashtable getAttributeValueTable(String dn, boolean withDN, String[] attrs, ClientContext ctx)
        throws LDAPException {
        // Failures propagate as LDAPException so callers can test the result code, as readGroup,
        // readPolicy and unassignPolicyGroupsFromEntity do for NO_SUCH_OBJECT.
        LDAPEntry entry = mConnection.read(dn, attrs);
        return (entry == null) ? null : toTable(entry, withDN);
    }

    /** Escape the special characters of a filter value. */
    private static String escapeFilterValue(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Backslash, asterisk, both parentheses and NUL become a backslash and two hex digits,
            // as LDAP filter syntax requires.
            if (c == '\\' || c == '*' || c == '(' || c == ')' || c == '\0') {
                // OR-ing 0x100 always yields three hex digits, so dropping the first leaves
                // exactly two with a leading zero kept: '*' (0x2a) gives 12a and then \2a, NUL
                // gives 100 and then \00.
                sb.append('\\').append(Integer.toHexString(0x100 | c).substring(1));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escape the special characters of an RDN value. */
    private static String escapeRdnValue(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Characters with a meaning in DN syntax get a preceding backslash, and so do a
            // leading # or space: a,b becomes a\,b and #x becomes \#x.
            if (",+\"\\<>;=".indexOf(c) != -1 || (i == 0 && (c == '#' || c == ' '))) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String getParentDN(String dn) {
        // Drops the first RDN, e.g. cn=g,ou=User,ou=PolicyGroups,... gives
        // ou=User,ou=PolicyGroups,...; a one-RDN DN gives an empty string.
        return EntityId.joinRdns(LDAPDN.explodeDN(dn, false), 1);
    }

    // ------------------------------------------------------------------
    // policy groups
    // ------------------------------------------------------------------

    private String getGroupsBase(EntityId eid) {
        // A null entity gives ou=PolicyGroups,ou=ConfigurationPolicy,ou=services under the base
        // DN; entity o=x gives
        // ou=PolicyGroups,ou=OrganizationConfig,ou=ConfigurationPolicy,ou=services,o=x.
        return (eid == null) ? GROUPS + "," + SERVICE + "," + SERVICES + "," + mBaseDN
            : GROUPS + "," + ORG_CONFIG + "," + SERVICE + "," + SERVICES + "," + eid.getLocation();
    }

    private String getUseBase(EntityId eid, PolicyGroupUse use) {
        // Each use has its own level named ou= followed by the use's string value, directly below
        // the groups base.
        return "ou=" + use.getStringValue() + "," + getGroupsBase(eid);
    }

    private String getGroupDN(EntityId eid, String name, PolicyGroupUse use) {
        // The name is escaped as an RDN value, so a group a,b is stored as cn=a\,b at its use
        // level.
        return "cn=" + escapeRdnValue(name) + "," + getUseBase(eid, use);
    }

    private static String getNameFilter(String name, String classFilter) {
        // For example name g and GROUP_FILTER give (&(cn=g)(objectclass=policygroup)).
        return "(&(cn=" + escapeFilterValue(name) + ")" + classFilter + ")";
    }

    /**
     * Build the group of an entry; an entry that refers to a global group gives that group.
     * @return the group, or null if a referred group does not exist
     */
    private PolicyGroupIdImpl toGroupId(Hashtable table, EntityId container) throws RegistryException {
        Vector classes = (Vector)table.get(OBJCLASS_ATTR);
        String ref = getFirst(table, REF_ATTR);
        // A reference entry resolves to the global group it names, read with no container, so the
        // result equals that global group and carries its priority, not anything of the entity; a
        // reference whose target is gone gives null.
        if (ref != null && classes != null && classes.contains(REF_CLASS)) {
            return readGroup(ref, null);
        }
        String dn = getFirst(table, "DN");
        // The second RDN value of a group DN is its use level: cn=g,ou=Host,... gives Host, and
        // anything not equal, ignoring case, to the user use's string value is taken as HOST.
        String useName = LDAPDN.explodeDN(dn, true)[1];
        PolicyGroupUse use = USES[USES[0].getStringValue().equalsIgnoreCase(useName) ? 0 : 1];
        String priority = getFirst(table, PRIORITY_ATTR);
        String flags = getFirst(table, FLAGS_ATTR);
        // Missing priority or flags default to 0; the name comes from the cn attribute, not from
        // the DN.
        return new PolicyGroupIdImpl(getFirst(table, "cn"), container, use,
                                     (priority == null) ? 0 : Integer.parseInt(priority),
                                     (flags == null) ? 0 : Integer.parseInt(flags), dn);
    }

    /** Read the group stored at the DN, or null if there is none. */
    private PolicyGroupIdImpl readGroup(String dn, EntityId container) throws RegistryException {
        try {
            // The DN is added to the table because toGroupId takes the group's location and use
            // from it.
            Hashtable table = getAttributeValueTable(dn, true, GROUP_ATTRS, null);
            return (table == null) ? null : toGroupId(table, container);
        }
        catch (LDAPException e) {
            // A missing entry, whether reported by the server or returned as null, gives null so
            // callers can use this as an existence test.
            if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
                return null;
            }
            throw error("Cannot read the policy group " + dn, RegistryException.ERROR_LDAP_READ, e);
        }
    }

    /** Read the groups below the base that match the filter. */
    private Vector readGroups(String base, boolean recursive, String filter, EntityId container)
        throws RegistryException {
        Vector entries = searchIfPresent(base, recursive, filter, GROUP_ATTRS);
        Vector groups = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            // The same container is attached to every own group found, and unresolvable
            // references, which come back null, are left out.
            PolicyGroupIdImpl group = toGroupId((Hashtable)entries.get(i), container);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    /** Read the groups of the entity (global groups for null) of the use, in priority order. */
    private TreeSet readEntityGroups(EntityId eid, PolicyGroupUse use, String filter)
        throws RegistryException {
        // The TreeSet orders by priority, then lower-cased DN, and keeps one of any groups equal
        // under compareTo: own groups at priorities 3 and 1 and a reference to a global group at
        // priority 2 come out 1, 2, 3.
        TreeSet groups = new TreeSet();
        for (int i = 0; i < USES.length; i++) {
            // ALL reads both use levels into one set; any other use reads only its own level.
            if (use == PolicyGroupUse.ALL || use == USES[i]) {
                groups.addAll(readGroups(getUseBase(eid, USES[i]), false, filter, eid));
            }
        }
        return groups;
    }

    private static PolicySetId[] toArray(TreeSet groups) {
        // Keeps the ascending priority order of the set.
        return (PolicySetId[])groups.toArray(new PolicySetId[groups.size()]);
    }

    /**
     * Error code 0 because no LDAP call failed.
     */
    private static RegistryException noGroup(String name) {
        return new RegistryException("The policy group " + name + " does not exist.",
                                     RegistryException.ERROR_POLICYGROUP_DOESNT_EXIST, MODULE, 0);
    }

    /** Add an entry, creating missing organizational unit parents. */
    private void addEntry(String dn, LDAPAttributeSet attrs) throws LDAPException {
        try {
            mConnection.add(new LDAPEntry(dn, attrs));
        }
        catch (LDAPException e) {
            String parent = getParentDN(dn);
            // NO_SUCH_OBJECT is taken to mean a missing parent; only a parent whose first RDN is
            // an ou is created, so the entity itself or any other parent is never made and the
            // original error is rethrown.
            if (e.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT
                || !parent.toLowerCase().startsWith("ou=")) {
                throw e;
            }
            try {
                // Recursion creates the whole chain of missing organizational units, up to the
                // first existing entry, before the retry; a parent that already exists, for
                // instance one added meanwhile, is accepted.
                addEntry(parent, getUnitAttributes(parent));
            }
            catch (LDAPException pe) {
                if (pe.getLDAPResultCode() != LDAPException.ENTRY_ALREADY_EXISTS) {
                    throw pe;
                }
            }
            // The add is retried once; a failure now propagates unchanged.
            mConnection.add(new LDAPEntry(dn, attrs));
        }
    }

    /** Attributes of an organizational unit entry named by the first RDN of the DN. */
    private static LDAPAttributeSet getUnitAttributes(String dn) {
        LDAPAttributeSet unit = new LDAPAttributeSet();
        // The ou value is the unescaped value of the first RDN, e.g. ou=PolicyGroups,... gives
        // PolicyGroups.
        unit.add(new LDAPAttribute(OBJCLASS_ATTR, new String[] {"top", "organizationalunit"}));
        unit.add(new LDAPAttribute("ou", LDAPDN.explodeDN(dn, true)[0]));
        return unit;
    }

    /** Delete the entry and everything below it. */
    private void deleteTree(String dn) throws LDAPException {
        // LDAP refuses to delete an entry that has children, so all child DNs are collected first
        // and deleted depth first before the entry itself.
        LDAPSearchResults res = mConnection.search(dn, LDAPConnection.SCOPE_ONE, "(objectclass=*)",
                                                   NO_ATTRS, true);
        Vector children = new Vector();
        while (res.hasMoreElements()) {
            children.add(res.next().getDN());
        }
        for (int i = 0; i < children.size(); i++) {
            deleteTree((String)children.get(i));
        }
        mConnection.delete(dn);
    }

    private void writePriority(PolicyGroupIdImpl group, int priority) throws RegistryException {
        try {
            mConnection.modify(group.getLocation(), new LDAPModification(LDAPModification.REPLACE,
                new LDAPAttribute(PRIORITY_ATTR, String.valueOf(priority))));
            // The in-memory priority changes only after the server accepted the write, so a
            // failure leaves the object as it was.
            group.setPriority(priority);
        }
        catch (LDAPException e) {
            throw error("Cannot write the priority of " + group.getName(),
                        RegistryException.ERROR_LDAP_WRITE, e);
        }
    }

    /** Refuse a group name that the owner of the groups base already uses. */
    private void checkNameIsFree(String groupsBase, String name) throws RegistryException {
        // The whole groups base of the owner is searched, both use levels and both own groups and
        // references, so creating a Host group g fails when a User group g or an assignment of a
        // global group g already exists there.
        if (!readGroups(groupsBase, RECURSIVE_SEARCH,
                        getNameFilter(name, ANY_GROUP_FILTER), null).isEmpty()) {
            throw new RegistryException("The policy group " + name + " already exists.",
                                        RegistryException.ERROR_POLICYGROUP_NAME_EXISTS, MODULE, 0);
        }
    }

    public PolicySetId createPolicyGroup(EntityId entityId, String name, PolicyGroupUse policyGroupUse,
                                         int flags, ClientContext clientContext)
        throws RegistryException {
        checkNameIsFree(getGroupsBase(entityId), name);
        // A new group gets one more than the highest own group of the same use, or 1 when there is
        // none: own groups at 1 and 4 give 5. References are not counted because GROUP_FILTER is
        // used.
        int priority = 1;
        TreeSet groups = readEntityGroups(entityId, policyGroupUse, GROUP_FILTER);
        if (!groups.isEmpty()) {
            priority = ((PolicyGroupIdImpl)groups.last()).getPriority() + 1;
        }
        String dn = getGroupDN(entityId, name, policyGroupUse);
        LDAPAttributeSet attrs = new LDAPAttributeSet();
        attrs.add(new LDAPAttribute(OBJCLASS_ATTR, new String[] {"top", GROUP_CLASS}));
        attrs.add(new LDAPAttribute("cn", name));
        attrs.add(new LDAPAttribute(PRIORITY_ATTR, String.valueOf(priority)));
        attrs.add(new LDAPAttribute(FLAGS_ATTR, String.valueOf(flags)));
        try {
            addEntry(dn, attrs);
        }
        catch (LDAPException e) {
            throw error("Cannot create the policy group " + name,
                        RegistryException.ERROR_LDAP_POLICYGROUP_CREATION, e);
        }
        // The group is read back so the returned id carries the DN as the server returns it and
        // the stored values.
        return readGroup(dn, entityId);
    }

    public PolicySetId findPolicyGroup(String policyGroupName, EntityId entityId,
                                       PolicyGroupUse policyGroupUse, ClientContext clientContext)
        throws RegistryException {
        // A direct read of the expected DN, null when absent; at an entity level a reference entry
        // of that name is found too and resolves to the global group.
        return readGroup(getGroupDN(entityId, policyGroupName, policyGroupUse), entityId);
    }

    public PolicySetId getPolicyGroupId(String name, ClientContext clientContext)
        throws RegistryException {
        // Own groups of the name in every use level below the global base; the first in search
        // order is returned, and createPolicyGroup and renamePolicyGroup refuse a name already
        // used there.
        Vector groups = readGroups(getGroupsBase(null), RECURSIVE_SEARCH,
                                   getNameFilter(name, GROUP_FILTER), null);
        if (groups.isEmpty()) {
            throw noGroup(name);
        }
        return (PolicySetId)groups.get(0);
    }

    public PolicySetId getPolicyGroupId(EntityId entityId, PolicyGroupUse policyGroupUse,
                                        ClientContext clientContext)
        throws RegistryException {
        TreeSet groups = readEntityGroups(entityId, policyGroupUse, GROUP_FILTER);
        if (groups.isEmpty()) {
            throw noGroup(policyGroupUse + " of " + entityId.getLocation());
        }
        // The last element is the highest-priority own group of the entity and use; no group at
        // all is an error.
        return (PolicySetId)groups.last();
    }

    public PolicySetId getPolicyGroupId(String name, EntityId entityId, PolicyGroupUse policyGroupUse,
                                        int flags, ClientContext clientContext)
        throws RegistryException {
        PolicySetId group = findPolicyGroup(name, entityId, policyGroupUse, clientContext);
        if (group == null) {
            // Creation is only attempted with FLAG_CREATE; the flags, FLAG_CREATE included, are
            // then stored with the new group.
            if ((flags & PolicyGroupIdImpl.FLAG_CREATE) == 0) {
                throw noGroup(name);
            }
            group = createPolicyGroup(entityId, name, policyGroupUse, flags, clientContext);
        }
        return group;
    }

    public PolicySetId[] getPolicyGroups(PolicyGroupUse policyGroupUse, ClientContext clientContext)
        throws RegistryException {
        // A null entity selects the global groups base.
        return toArray(readEntityGroups(null, policyGroupUse, GROUP_FILTER));
    }

    /**
     * Get the groups of the entity and the groups assigned to it, lowest priority first.
     */
    public PolicySetId[] getAllPolicyGroupsForEntity(EntityId entityId, PolicyGroupUse policyGroupUse,
                                                     ClientContext clientContext)
        throws RegistryException {
        // ANY_GROUP_FILTER adds the entity's assignments, resolved to the global groups they name.
        return toArray(readEntityGroups(entityId, policyGroupUse, ANY_GROUP_FILTER));
    }

    /**
     * Get the groups of the entities and the groups assigned to them, lowest priority first.
     */
    public TreeSet getAssignedPolicyGroupTreeForEntities(EntityId[] entityIds,
                                                         PolicyGroupUse policyGroupUse,
                                                         ClientContext clientContext)
        throws RegistryException {
        // One set for all entities: a global group assigned to several of them appears once, since
        // its resolved ids share priority and DN and compare equal.
        TreeSet groups = new TreeSet();
        for (int i = 0; i < entityIds.length; i++) {
            groups.addAll(readEntityGroups(entityIds[i], policyGroupUse, ANY_GROUP_FILTER));
        }
        return groups;
    }

    public PolicySetId[] getPolicyGroupsAssignedToEntity(EntityId entityId, PolicyGroupUse policyGroupUse,
                                                         ClientContext clientContext)
        throws RegistryException {
        // Only the assignments, each resolved to its global group; dangling ones are left out.
        return toArray(readEntityGroups(entityId, policyGroupUse, REF_FILTER));
    }

    public void assignPolicyGroupsToEntity(EntityId entityId, PolicySetId[] policyGroupIds,
                                           ClientContext clientContext)
        throws RegistryException {
        for (int i = 0; i < policyGroupIds.length; i++) {
            PolicyGroupIdImpl group = (PolicyGroupIdImpl)policyGroupIds[i];
            // The global group must still exist before a reference to it is written.
            if (readGroup(group.getLocation(), null) == null) {
                throw noGroup(group.getName());
            }
            // The reference sits where an own group of that name would, so an entity cannot hold
            // an own group and an assignment of the same name at one use level.
            String dn = getGroupDN(entityId, group.getName(), group.getPolicyGroupUse());
            LDAPAttributeSet attrs = new LDAPAttributeSet();
            attrs.add(new LDAPAttribute(OBJCLASS_ATTR, new String[] {"top", REF_CLASS}));
            attrs.add(new LDAPAttribute("cn", group.getName()));
            // Stored lower-cased so that getListOfEntitiesForPolicyGroup and renamePolicyGroup can
            // match it with the lower-cased group DN.
            attrs.add(new LDAPAttribute(REF_ATTR, group.getLocation().toLowerCase()));
            try {
                addEntry(dn, attrs);
            }
            catch (LDAPException e) {
                if (e.getLDAPResultCode() != LDAPException.ENTRY_ALREADY_EXISTS) {
                    throw error("Cannot assign " + group.getName(), RegistryException.ERROR_LDAP_WRITE, e);
                }
                // An existing entry is accepted when it resolves to this group, so assigning twice
                // changes nothing; an own group or a reference to another group of that name is
                // refused.
                if (!group.equals(readGroup(dn, entityId))) {
                    throw new RegistryException("The entity has another policy group " + group.getName(),
                                                RegistryException.ERROR_POLICYGROUP_NAME_EXISTS, MODULE, 0);
                }
            }
        }
    }

    public void unassignPolicyGroupsFromEntity(EntityId entityId, PolicySetId[] policyGroupIds,
                                               ClientContext clientContext)
        throws RegistryException {
        for (int i = 0; i < policyGroupIds.length; i++) {
            PolicyGroupIdImpl group = (PolicyGroupIdImpl)policyGroupIds[i];
            String dn = getGroupDN(entityId, group.getName(), group.getPolicyGroupUse());
            try {
                Hashtable table = getAttributeValueTable(dn, false, GROUP_ATTRS, clientContext);
                // Only reference entries are deleted, so an own group of the same name is left
                // alone; a missing entry is ignored below, making a repeated unassignment
                // harmless.
                if (table != null && ((Vector)table.get(OBJCLASS_ATTR)).contains(REF_CLASS)) {
                    mConnection.delete(dn);
                }
            }
            catch (LDAPException e) {
                if (e.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
                    throw error("Cannot unassign " + group.getName(), RegistryException.ERROR_LDAP_WRITE, e);
                }
            }
        }
    }

    /**
     * Get the entries that hold the group at each entity that uses it: the group itself
     * for an entity's group, the referring entries for a global group.  Each entry lies
     * six RDNs below its entity.
     */
    public Vector getListOfEntitiesForPolicyGroup(PolicyGroupIdImpl policyGroupId,
                                                  ClientContext clientContext)
        throws RegistryException {
        if (policyGroupId.getContainerId() != null) {
            // An entity's own group is used only at that entity, so its own DN is returned in the
            // same form as a search result: a Hashtable holding a one-element DN Vector.
            Vector dn = new Vector();
            dn.add(policyGroupId.getLocation());
            Hashtable table = new Hashtable();
            table.put("DN", dn);
            Vector entries = new Vector();
            entries.add(table);
            return entries;
        }
        // For a global group every reference below the base DN holding its lower-cased DN is
        // found, each result carrying only its DN.
        return searchIfPresent(mBaseDN, RECURSIVE_SEARCH, "(" + REF_ATTR + "="
                               + escapeFilterValue(policyGroupId.getLocation().toLowerCase()) + ")", NO_ATTRS);
    }

    public void renamePolicyGroup(PolicyGroupIdImpl policyGroupId, String newName,
                                  ClientContext clientContext)
        throws RegistryException {
        EntityId container = policyGroupId.getContainerId();
        // The new name must be free at the group's owner and, for a global group, at each entity
        // that has it assigned.
        checkNameIsFree(getGroupsBase(container), newName);
        String newRdn = "cn=" + escapeRdnValue(newName);
        String newDN = newRdn + "," + getParentDN(policyGroupId.getLocation());
        Vector refs = getListOfEntitiesForPolicyGroup(policyGroupId, clientContext);
        for (int i = 0; container == null && i < refs.size(); i++) {
            // Two RDNs above a reference lies that entity's groups base:
            // cn=g,ou=User,ou=PolicyGroups,ou=OrganizationConfig,ou=ConfigurationPolicy,ou=services,o=x
            // gives ou=PolicyGroups,ou=OrganizationConfig,ou=ConfigurationPolicy,ou=services,o=x.
            checkNameIsFree(getParentDN(getParentDN(getFirst((Hashtable)refs.get(i), "DN"))), newName);
        }
        try {
            // The group is renamed first, then each reference gets the new lower-cased DN and the
            // same new RDN; true removes the old cn value so each entry keeps only the new name.
            mConnection.rename(policyGroupId.getLocation(), newRdn, true);
            for (int i = 0; container == null && i < refs.size(); i++) {
                String dn = getFirst((Hashtable)refs.get(i), "DN");
                mConnection.modify(dn, new LDAPModification(LDAPModification.REPLACE,
                    new LDAPAttribute(REF_ATTR, newDN.toLowerCase())));
                mConnection.rename(dn, newRdn, true);
            }
        }
        catch (LDAPException e) {
            // A missing entry during the rename is reported as a missing group.
            if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
                throw noGroup(policyGroupId.getName());
            }
            throw error("Cannot rename the policy group " + policyGroupId.getName(),
                        RegistryException.ERROR_LDAP_POLICYGROUP_RENAME, e);
        }
    }

    public void deletePolicyGroups(PolicySetId[] policyGroupIds, ClientContext clientContext)
        throws RegistryException {
        for (int i = 0; i < policyGroupIds.length; i++) {
            PolicyGroupIdImpl group = (PolicyGroupIdImpl)policyGroupIds[i];
            Vector refs = getListOfEntitiesForPolicyGroup(group, clientContext);
            try {
                // References are removed before the group, so no entity keeps pointing at a
                // deleted global group; own groups have no references to remove.
                for (int j = 0; group.getContainerId() == null && j < refs.size(); j++) {
                    mConnection.delete(getFirst((Hashtable)refs.get(j), "DN"));
                }
                // The group entry goes with all the policy entries below it.
                deleteTree(group.getLocation());
            }
            catch (LDAPException e) {
                if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
                    throw noGroup(group.getName());
                }
                throw error("Cannot delete the policy group " + group.getName(),
                            RegistryException.ERROR_LDAP_POLICYGROUP_DELETION, e);
            }
        }
    }

    /**
     * Whether the client can write policy data below the entity.
     */
    public boolean isEntityWritable(EntityId entityId, ClientContext clientContext)
        throws RegistryException {
        String dn = SERVICES + "," + entityId.getLocation();
        try {
            // Write access is tested by adding ou=services below the entity, the top of the tree
            // that addEntry later extends; a new entry stays in place after a successful test.
            mConnection.add(new LDAPEntry(dn, getUnitAttributes(dn)));
        }
        catch (LDAPException e) {
            switch (e.getLDAPResultCode()) {
                // An existing ou=services counts as writable, while a missing entity, denied
                // access or a refusal give false; other errors propagate.
                case LDAPException.ENTRY_ALREADY_EXISTS:
                    break;
                case LDAPException.NO_SUCH_OBJECT:
                case LDAPException.INSUFFICIENT_ACCESS_RIGHTS:
                case LDAPException.UNWILLING_TO_PERFORM:
                    return false;
                default:
                    throw error("Cannot write below " + entityId.getLocation(),
                                RegistryException.ERROR_LDAP_WRITE, e);
            }
        }
        return true;
    }

    // ------------------------------------------------------------------
    // priorities
    // ------------------------------------------------------------------

    /**
     * Set the priorities of all groups of one entity and use, or of all global groups
     * of one use, the first of the array highest.
     */
    public void setPolicyGroupPriorities(PolicySetId[] policyGroupIds, boolean isSystemPGs,
                                         ClientContext clientContext)
        throws RegistryException {
        if (policyGroupIds == null || policyGroupIds.length == 0 || policyGroupIds[0] == null) {
            throw new RegistryException("No policy groups are given.",
                                        RegistryException.ERROR_PRIORITIES_INVALID, MODULE, 0);
        }
        PolicyGroupIdImpl first = (PolicyGroupIdImpl)policyGroupIds[0];
        // The first group fixes the scope, its parent DN, which is one use level of one owner.
        String scope = getParentDN(first.getLocation());
        HashSet seen = new HashSet();
        for (int i = 0; i < policyGroupIds.length; i++) {
            PolicyGroupIdImpl group = (PolicyGroupIdImpl)policyGroupIds[i];
            // Every group must lie at that same level and be global exactly when isSystemPGs is
            // set.
            if (group == null || (group.getContainerId() == null) != isSystemPGs
                || !getParentDN(group.getLocation()).equalsIgnoreCase(scope)) {
                throw new RegistryException("The policy groups do not belong together.",
                                            RegistryException.ERROR_PRIORITIES_INVALID, MODULE, 0);
            }
            // Duplicates are found by equals on the DN ignoring case, so one group given twice
            // under different spellings is caught.
            if (!seen.add(group)) {
                throw new RegistryException("The policy group " + group.getName() + " is given twice.",
                                            RegistryException.ERROR_PRIORITY_EXISTS, MODULE, 0);
            }
        }
        // Together with the checks above, the array must hold exactly the own groups at that
        // level: with three own groups an array of two is refused. References are not counted.
        if (readGroups(scope, false, GROUP_FILTER, null).size() != policyGroupIds.length) {
            throw new RegistryException("The policy groups are not all the groups of their owner.",
                                        RegistryException.ERROR_PRIORITIES_INCORRECT, MODULE, 0);
        }
        for (int i = 0; i < policyGroupIds.length; i++) {
            // Priorities count down from the array length: groups A, B, C get 3, 2, 1, so the
            // first is highest. Each write is separate, so a failure midway keeps the earlier
            // writes.
            writePriority((PolicyGroupIdImpl)policyGroupIds[i], policyGroupIds.length - i);
        }
    }

    /**
     * Get the groups of the entity of the use (global groups for a null entity),
     * highest priority first.
     */
    public Vector getPolicyGroupPriorities(EntityId entityId, PolicyGroupUse policyGroupUse,
                                           ClientContext clientContext)
        throws RegistryException {
        Vector groups = new Vector(readEntityGroups(entityId, policyGroupUse, GROUP_FILTER));
        // The ascending set is reversed to highest first, the order setPolicyGroupPriorities
        // takes.
        Collections.reverse(groups);
        return groups;
    }

    public void checkForPriorityConflict(PolicySetId policyGroupId, ClientContext clientContext)
        throws RegistryException {
        PolicyGroupIdImpl group = (PolicyGroupIdImpl)policyGroupId;
        int priority = group.getPriority();
        // Own groups at the same level; remove relies on equals by DN, so the group itself is not
        // shifted.
        Vector others = readGroups(getParentDN(group.getLocation()), false, GROUP_FILTER, null);
        others.remove(group);
        boolean taken = false;
        for (int i = 0; i < others.size(); i++) {
            // Groups shift only when another group already holds this priority.
            taken |= ((PolicyGroupIdImpl)others.get(i)).getPriority() == priority;
        }
        for (int i = 0; taken && i < others.size(); i++) {
            PolicyGroupIdImpl other = (PolicyGroupIdImpl)others.get(i);
            if (other.getPriority() >= priority) {
                // Every other group at or above the priority moves up one: others at 2, 3 and 5
                // with the group at 3 become 2, 4 and 6.
                writePriority(other, other.getPriority() + 1);
            }
        }
        // The group's own priority is written either way, so the directory holds the value the
        // object carries.
        writePriority(group, priority);
    }

    // ------------------------------------------------------------------
    // policies
    // ------------------------------------------------------------------

    private String getPolicyDN(PolicySetId policyGroupId, String name) {
        // For an id resolved from a reference this is below the global group, so an assigned
        // group's policies are read and written at the global group.
        return "cn=" + escapeRdnValue(mNameParser.getStoredFormat(name)) + ","
            + ((PolicyGroupIdImpl)policyGroupId).getLocation();
    }

    private String getPolicyFilter(String[] names) {
        if (names == null) {
            // Null names select every policy.
            return POLICY_FILTER;
        }
        // One OR term per stored name: names a and b give (&(objectclass=policy)(|(cn=a)(cn=b))).
        // getPolicyIds returns before an empty array reaches this.
        StringBuffer sb = new StringBuffer("(&" + POLICY_FILTER + "(|");
        for (int i = 0; i < names.length; i++) {
            sb.append("(cn=").append(escapeFilterValue(mNameParser.getStoredFormat(names[i]))).append(")");
        }
        return sb.append("))").toString();
    }

    /**
     * Read the data and time stamp of the policy; they stay null if the group does not hold it.
     */
    public void readPolicy(PolicyId policyId, boolean getData, ClientContext clientContext)
        throws RegistryException {
        String dn = getPolicyDN(policyId.getPolicySetId(), policyId.getName());
        try {
            // Data and time stamp come from one read, and a missing policy or group leaves the
            // PolicyId unchanged.
            Hashtable table = getAttributeValueTable(dn, false, POLICY_ATTRS, clientContext);
            if (table != null) {
                policyId.setData(getFirst(table, DATA_ATTR));
                policyId.setTimeStamp(getFirst(table, TIME_ATTR));
            }
        }
        catch (LDAPException e) {
            if (e.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
                throw error("Cannot read the policy " + policyId.getName(), RegistryException.ERROR_LDAP_READ, e);
            }
        }
    }

    public void storePolicy(PolicySetId policyGroupId, String elementName, String policy,
                            ClientContext clientContext)
        throws RegistryException {
        String dn = getPolicyDN(policyGroupId, elementName);
        try {
            // Null data deletes the policy; deleting one that does not exist is caught below and
            // ignored.
            if (policy == null) {
                mConnection.delete(dn);
                return;
            }
            try {
                // Replacing the data of an existing entry keeps its cn and object classes.
                mConnection.modify(dn, new LDAPModification(LDAPModification.REPLACE,
                    new LDAPAttribute(DATA_ATTR, policy)));
            }
            catch (LDAPException e) {
                if (e.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
                    throw e;
                }
                // Only a missing policy entry leads to an add; it is added directly, so a missing
                // group is not created, and the add's NO_SUCH_OBJECT is reported below as a
                // missing group.
                LDAPAttributeSet attrs = new LDAPAttributeSet();
                attrs.add(new LDAPAttribute(OBJCLASS_ATTR, new String[] {"top", POLICY_CLASS}));
                attrs.add(new LDAPAttribute("cn", mNameParser.getStoredFormat(elementName)));
                attrs.add(new LDAPAttribute(DATA_ATTR, policy));
                mConnection.add(new LDAPEntry(dn, attrs));
            }
        }
        catch (LDAPException e) {
            if (e.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
                throw error("Cannot write the policy " + elementName, RegistryException.ERROR_LDAP_WRITE, e);
            }
            else if (policy != null) {
                throw noGroup(policyGroupId.getName());
            }
        }
    }

    /**
     * Write the data of the component to its policy group; null data deletes it.
     */
    public void writeComponent(NodeKey key, String componentData, ClientContext clientContext)
        throws RegistryException {
        // The key's group layer is the group written to, and its component name names the policy.
        storePolicy(key.mGroupLayer, key.mComponentName, componentData, clientContext);
    }

    public String[] getPolicies(PolicySetId policySetId, String[] elementNames, ClientContext clientContext)
        throws RegistryException {
        // Results line up with the names by index; a missing policy leaves null at its position.
        // Each name costs one read.
        String[] data = new String[elementNames.length];
        for (int i = 0; i < elementNames.length; i++) {
            PolicyId policyId = new PolicyId(elementNames[i], (PolicyGroupIdImpl)policySetId);
            readPolicy(policyId, true, clientContext);
            data[i] = policyId.getData();
        }
        return data;
    }

    /**
     * Get the policies of the names (all for null) in the group or, with recursion, in
     * every group of the group's owner.
     */
    public PolicyId[] getPolicyIds(PolicySetId policySetId, String[] elementNames,
                                   boolean noRecursion, ClientContext clientContext)
        throws RegistryException {
        PolicyGroupIdImpl group = (PolicyGroupIdImpl)policySetId;
        // An empty array gives no policies without a search, while null means all of them.
        if (elementNames != null && elementNames.length == 0) {
            return new PolicyId[0];
        }
        // With recursion the whole groups base of the group's owner is searched, both use levels
        // and every group, instead of the group alone; a missing base gives no policies.
        Vector entries = searchIfPresent(noRecursion ? group.getLocation() : getGroupsBase(group.getContainerId()),
                                         !noRecursion, getPolicyFilter(elementNames), POLICY_ATTRS);
        PolicyId[] policyIds = new PolicyId[entries.size()];
        for (int i = 0; i < policyIds.length; i++) {
            Hashtable table = (Hashtable)entries.get(i);
            PolicyGroupIdImpl owner = noRecursion ? group
                : readGroup(getParentDN(getFirst(table, "DN")), group.getContainerId());
            // The cn is turned back into the component name callers use.
            policyIds[i] = new PolicyId(mNameParser.getOutputFormat(getFirst(table, "cn")), owner);
            policyIds[i].setData(getFirst(table, DATA_ATTR));
            policyIds[i].setTimeStamp(getFirst(table, TIME_ATTR));
        }
        return policyIds;
    }

    public String[] getComponentList(PolicySetId[] values, ClientContext clientContext)
        throws RegistryException {
        Vector names = new Vector();
        for (int i = 0; i < values.length; i++) {
            // Only the direct children of each group are listed; a missing group gives nothing.
            Vector entries = searchIfPresent(((PolicyGroupIdImpl)values[i]).getLocation(), false,
                                             POLICY_FILTER, new String[] {"cn"});
            for (int j = 0; j < entries.size(); j++) {
                String name = mNameParser.getOutputFormat(getFirst((Hashtable)entries.get(j), "cn"));
                // Names keep first-seen order without duplicates, so a component held by two
                // groups is listed once.
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return (String[])names.toArray(new String[names.size()]);
    }
}
