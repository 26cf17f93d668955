package com.sun.apoc.policy.organization;

import com.sun.apoc.policy.common.EntityId;
import com.sun.apoc.policy.common.EntityType;
import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.PolicyGroupUse;
import com.sun.apoc.policy.common.PolicyId;
import com.sun.apoc.policy.common.PolicySetId;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.datastore.DataStore;
import com.sun.apoc.policy.datastore.ldap.LdapDataStore;
import com.sun.apoc.policy.pmgr.ClientContext;
import com.sun.apoc.policy.util.MetaConfiguration;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPException;

/** LDAP implementation of the Organization object.
 *
 * Entity type values used below: 2 member (all member types), 3 organization,
 * 4 domain, 5 role, 6 user, 7 host.
 */
public class LdapOrganization extends Organization {

    private static final boolean DNS_REQUIRED = true;
    private static final String MODULE = "LdapOrganization";
    private static final String OBJCLASS = "ObjectClass";
    private static final String NAMING_ATTR = "NamingAttribute";
    private static final String CONTAINER = "Container";
    private static final String UNIQUE_ATTR = "UniqueIdAttribute";
    private static final String MEMBER_ATTR = "MemberAttribute";
    private static final String LISTING_ATTR = "VirtualMemberAttribute";
    private static final String DISPLAY = "DisplayNameFormat";
    private static final String DEFAULT_DISPLAY = "sn, givenname";

    /** List mapping, such as for roles.
     */
    static class ListMapping extends ContainerMapping {
	/** Container entry for the objects in this mapping. */
	String mContainerEntry = null;
	/** Attribute for role member list. */
	String mMemberAttribute = null;
	/** Attribute for role listing for entity. */
	String mListingAttribute = null;

	ListMapping(String prefix, MetaConfiguration meta, String error)
	    throws RegistryException {
	    super(prefix, meta, error);
	    mMemberAttribute = meta.getString(prefix + LdapOrganization.MEMBER_ATTR);
	    mListingAttribute = meta.getString(prefix + LdapOrganization.LISTING_ATTR);
	    if (mMemberAttribute == null || mListingAttribute == null) {
		throw new RegistryException(
		    "Error in settings prefixed: " + prefix, error, MODULE, 0);
	    }
	    // determine if a container is specified
	    mContainerEntry = meta.getString(prefix + LdapOrganization.CONTAINER);
	    if (mContainerEntry != null && mContainerEntry.length() == 0) {
		mContainerEntry = null;
	    }
	}
    }

    /** Container mapping, such as for organizations.
     */
    static class ContainerMapping {
	/** The objectclasses to filter the search on. */
	String[] mObjectClasses;
	/** The naming attributes, one per entry of mObjectClasses. */
	String[] mNamingAttributes;

	ContainerMapping(String prefix, MetaConfiguration meta, String error)
	    throws RegistryException {
	    mObjectClasses = meta.getStrings(prefix + LdapOrganization.OBJCLASS);
	    mNamingAttributes = meta.getStrings(prefix + LdapOrganization.NAMING_ATTR);
	    if (mObjectClasses == null || mNamingAttributes == null
		|| mObjectClasses.length != mNamingAttributes.length) {
		throw new RegistryException(
		    "Error in settings prefixed " + prefix, error, MODULE, 0);
	    }
	}
    }

    /** Base item mapping, such as for users and hosts.
     */
    static class ItemMapping {
	/** The objectclass to filter the search on. */
	String mObjectClass = null;
	/** The attribute holding the unique id. */
	String mUniqueAttribute = null;
	/** The container name for the downscope of the search. */
	String mContainerEntry = null;
	/** List of all possible attributes to be returned from a search. */
	String[] mSearchAttributes = null;

	ItemMapping(String prefix, MetaConfiguration meta, String error)
	    throws RegistryException {
	    mObjectClass = meta.getString(prefix + LdapOrganization.OBJCLASS);
	    mUniqueAttribute = meta.getString(prefix + LdapOrganization.UNIQUE_ATTR);
	    if (mObjectClass == null || mUniqueAttribute == null) {
		throw new RegistryException(
		    "Error in settings prefixed: " + prefix, error, MODULE, 0);
	    }
	    // determine if a container is specified
	    mContainerEntry = meta.getString(prefix + LdapOrganization.CONTAINER);
	    if (mContainerEntry != null && mContainerEntry.length() == 0) {
		mContainerEntry = null;
	    }
	}

	String[] getSearchAttributes() {
	    if (mSearchAttributes == null) {
		mSearchAttributes = new String[1];
		mSearchAttributes[0] = mUniqueAttribute;
	    }
	    return mSearchAttributes;
	}
    }

    /** User mapping mapping, extension for display attribute.
     */
    static class UserMapping extends ItemMapping {
	/** Display string for user generation. */
	String mDisplayFormat = null;
	/** Display attribute array for searches. */
	String[] mDisplayAttributes = null;

	UserMapping(String prefix, MetaConfiguration meta, String error)
	    throws RegistryException {
	    super(prefix, meta, error);
	    mDisplayFormat = meta.getString(prefix + LdapOrganization.DISPLAY);
	    if (mDisplayFormat == null || mDisplayFormat.length() == 0) {
		mDisplayFormat = LdapOrganization.DEFAULT_DISPLAY;
	    }

	    // tokenize attributes from display format string
	    StringTokenizer st = new StringTokenizer(mDisplayFormat, ",");
	    int count = 0;
	    mDisplayAttributes = new String[st.countTokens()];
	    while (st.hasMoreTokens()) {
		mDisplayAttributes[count++] = st.nextToken().trim();
	    }
	}

	String[] getSearchAttributes() {
	    if (mSearchAttributes == null) {
		mSearchAttributes = new String[1 + mDisplayAttributes.length];
		int curr = 0;
		mSearchAttributes[curr] = mUniqueAttribute;
		for (int i = 0; i < mDisplayAttributes.length; i++) {
		    mSearchAttributes[++curr] = mDisplayAttributes[i];
		}
	    }
	    return mSearchAttributes;
	}
    }

    // --------------------------------------------------------------------------
    //
    // instance variables
    //
    // --------------------------------------------------------------------------

    /** Datastore to use for the organization.  A call to specialized methods
     * is needed for most requests. */
    public LdapDataStore mDataStore = null;

    /** The EntityId of the root organization. */
    public EntityId mRootOrgEntityId = null;
    /** The EntityId of the root domain component. */
    public EntityId mRootDomainEntityId = null;

    private ContainerMapping mOrgMapping = null;
    private ContainerMapping mDomainMapping = null;
    private ListMapping mRoleMapping = null;
    private UserMapping mUserMapping = null;
    private ItemMapping mHostMapping = null;

    // --------------------------------------------------------------------
    // GLOBALS
    // --------------------------------------------------------------------

    private static final String DEFAULT_DISPLAY_FORMAT = "sn, givenname";
    private static final String SKIPPABLES = "()|&! \t";

    // --------------------------------------------------------------------
    //
    // construction
    //
    // --------------------------------------------------------------------

    public LdapOrganization (DataStore ds)
	throws RegistryException {
	mDataStore = (LdapDataStore)ds;
	MetaConfiguration meta = mDataStore.getDataStoreMetaConfiguration();

	mOrgMapping = new ContainerMapping(
	    "Organization/", meta, "error.org.settings");
	mDomainMapping = new ContainerMapping(
	    "Domain/", meta, "error.domain.settings");
	mRoleMapping = new ListMapping(
	    "Role/", meta, "error.role.settings");
	mUserMapping = new UserMapping(
	    "User/", meta, "error.user.settings");
	mHostMapping = new ItemMapping(
	    "Host/", meta, "error.host.settings");
    }

    private ContainerMapping getContainerMapping(int type) {
	switch (type) {
	case 3: // organization
	    return mOrgMapping;
	case 4: // domain
	    return mDomainMapping;
	case 5: // role
	    return mRoleMapping;
	}
	return null;
    }

    private ItemMapping getItemMapping(int type) {
	switch (type) {
	case 6: // user
	    return mUserMapping;
	case 7: // host
	    return mHostMapping;
	}
	return null;
    }

    // --------------------------------------------------------------------
    //
    // interface methods
    //
    // --------------------------------------------------------------------

    /** Get the root organization's EntityId. */
    public EntityId getRootEntityId(EntityType type, ClientContext ctx)
	throws RegistryException {
	EntityId eid = null;
	String dn;

	int ival = type.getIntValue();
	switch (ival) {
	case 3:
	    if (mRootOrgEntityId == null) {
		dn = mDataStore.readEntryDN(mDataStore.getBaseDN(), ctx);
		mRootOrgEntityId = new EntityId(EntityType.ORG, dn, false, -1);
	    }
	    eid = mRootOrgEntityId;
	    break;
	case 4:
	    if (mRootDomainEntityId == null) {
		dn = mDataStore.readEntryDN(mDataStore.getBaseDN(), ctx);
		mRootDomainEntityId = new EntityId(EntityType.DOMAIN, dn, false, -1);
	    }
	    eid = mRootDomainEntityId;
	    break;
	}

	if (eid == null) {
	    throw new RegistryException(
		"Cannot create root EntityId.", "error.occurred", MODULE, 0);
	}
	return eid;
    }

    /** Get the EntityId of the <code>EntityId</code>'s immediate org/domain parent. */
    public EntityId getEntityParent(EntityId eid, EntityType ptype, ClientContext ctx)
	throws RegistryException {
	if (eid == null || ptype == null) {
	    return null;
	}

	EntityId parent = null;
	int ctype = eid.getEntityType().getIntValue();
	switch (ptype.getIntValue()) {
	case 3:
	    switch (ctype) {
	    case 6:
	    case 5:
	    case 3:
		parent = getParentOrgOrDomain(eid, ptype, ctx);
	    }
	    break;
	case 4:
	    switch (ctype) {
	    case 7:
	    case 5:
	    case 4:
		parent = getParentOrgOrDomain(eid, ptype, ctx);
	    }
	    break;
	case 5:
	    if (ctype == 5) {
		parent = eid.getParentBeforeContainer();
	    }
	    break;
	}

	return parent;
    }

    /** Get an array of the EntityId of all parents of the given type, root first.
     */
    private EntityId[] getAllParents(EntityId eid, EntityType ptype, ClientContext ctx)
	throws RegistryException {
	Vector stack = new Vector();

	switch (ptype.getIntValue()) {
	case 3:
	case 4:
	    EntityId parent = getParentOrgOrDomain(eid, ptype, ctx);
	    while (parent != null) {
		// got one, so add it
		stack.add(parent);
		parent = getParentOrgOrDomain(parent, ptype, ctx);
	    }
	    break;
	case 5:
	    // only roles can have nested roles
	    if (eid.getEntityType() == EntityType.ROLE) {
		parent = eid.getParentBeforeContainer();
		while (parent != null) {
		    // got one, so add it
		    stack.add(parent);
		    parent = parent.getParentBeforeContainer();
		}
	    }
	    break;
	default:
	    return new EntityId[0];
	}

	// convert to an array and reverse the order of the elements
	int len = stack.size();
	EntityId[] eida = new EntityId[len];
	for (int i = 0; i < len; i++) {
	    eida[i] = (EntityId)stack.get(len - 1 - i);
	}

	return eida;
    }

    /** Get all parent org, domain, and role organizations for current entity.
     * @param eid The entity.
     * @return Array of <code>EntityId</code> for parents, or zero length array of none.
     * @exception RegistryException Constructing <code>EntityId</code> for a parent failed.
     */
    public EntityId[] getAllParentsInPath(EntityId eid, ClientContext ctx)
	throws RegistryException {
	if (eid == null) {
	    return new EntityId[0];
	}

	// get the parent roles of a role
	int etype = eid.getEntityType().getIntValue();
	EntityId[] aryp1 = null;
	int matches = 0;
	if (etype == 5) {
	    aryp1 = getAllParents(eid, EntityType.ROLE, ctx);
	    matches += aryp1.length;
	}

	// get the parent container list
	EntityType ptype = EntityType.UNKNOWN;
	switch (etype) {
	case 6:
	case 3:
	case 5:
	    ptype = EntityType.ORG;
	    break;
	case 7:
	case 4:
	    ptype = EntityType.DOMAIN;
	    break;
	}
	EntityId[] aryp2 = getAllParents(eid, ptype, ctx);

	// combine the arrays and return
	EntityId[] eida = new EntityId[matches + aryp2.length];
	int curr = 0;
	if (aryp1 != null) {
	    for (int i = 0; i < aryp1.length; i++) {
		eida[curr++] = aryp1[i];
	    }
	}
	for (int i = 0; i < aryp2.length; i++) {
	    eida[curr++] = aryp2[i];
	}
	return eida;
    }

    /** Get the EntityId of LDAP DN for the organization or domain of the DN. */
    private EntityId getParentOrgOrDomain(EntityId eid, EntityType ptype, ClientContext ctx)
	throws RegistryException {
	// if already at top level, return null
	if (eid.equals(getRootEntityId(ptype, ctx))) {
	    return null;
	}
	return eid.getParentEntity(ptype);
    }

    /** Get role entity ids for the <code>EntityId</code> that is a member of roles. */
    public EntityId[] getRolesEntityIsAMemberOf(EntityId eid, ClientContext ctx)
	throws RegistryException {

	if (eid == null) {
	    return new EntityId[0];
	}

	EntityId[] eida = null;

	// get roles for entity
	switch (eid.getEntityType().getIntValue()) {
	case 6:
	case 7:
	    eida = getRolesForMemberEntity(eid, ctx);
	    break;
	}

	// return
	return (eida == null) ? new EntityId[0] : eida;
    }

    /** Get the roles listed for the user or host.
     */
    private EntityId[] getRolesForMemberEntity(EntityId eid, ClientContext ctx)
	throws RegistryException {
	Vector rps = mDataStore.getListedRolesForEntity(
	    eid, mRoleMapping.mListingAttribute, ctx);

	int index = 0;

	// any role that does not map to a valid entity id
	// will be removed from the list and will NOT be returned
	int ofInterest = 0;
	if (!rps.isEmpty()) {
	    ofInterest = rps.size();
	    for (int i = 0; i < ofInterest; i++) {
		try {
		    EntityId ret = convertDnToEntityId(
			(String)rps.get(i), EntityType.ROLE, false, null, ctx);
		    rps.set(index++, ret);
		} catch (RegistryException rex) {
		    // skip roles that cannot be mapped
		}
	    }
	}

	// create the EntityId array
	EntityId[] roles = new EntityId[index];
	for (int i = 0; i < index; i++) {
	    roles[i] = (EntityId)rps.get(i);
	}

	return roles;
    }

    /** Get direct children of the <code>EntityId</code>. */
    public EntityId[] getEntityChildren(EntityId eid, EntityType filter, ClientContext ctx)
	throws RegistryException {
	// bad parameters
	if (eid == null || filter == null) {
	    return new EntityId[0];
	}
	return getEntityChildren(eid, filter, false, ctx, new BooleanReturnObject(false));
    }

    /** Get members of the role.
     * @param eid User of entity.
     * @param filter Filter to only return a certain type.
     * @return Array of <code>EntityId</code> for members, or zero length array if none.
     * @exception RegistryException Failure in mapping.  Size limit exceeded.
     */
    public EntityId[] getRoleMembers(EntityId eid, EntityType filter, ClientContext ctx)
	throws RegistryException {
	return getRoleMembers(eid, filter, false, ctx, new BooleanReturnObject(false));
    }

    /** Get role members of one or all types.  If <code>exists</code> is set, only
     * the existence of members is determined.
     */
    private EntityId[] getRoleMembers(EntityId eid, EntityType filter, boolean exists, ClientContext ctx,
				      BooleanReturnObject returnExists)
	throws RegistryException {

	Vector vetsa = null;
	EntityId[] eidas = null;

	// get role members
	// only return all members if entity is role
	if (eid.getEntityType() == EntityType.ROLE) {
	    switch (filter.getIntValue()) {
	    case 2:
		vetsa = new Vector();

		// look for users
		Vector v1 = searchForMembers(
		    eid, 6, exists, ctx, returnExists);
		if (!returnExists.getReturnValue()) {
		    if (v1.size() > 0) {
			vetsa.addAll(v1);
		    }

		    // look for hosts
		    Vector v2 = searchForMembers(
			eid, 7, exists, ctx, returnExists);
		    if (v2.size() > 0) {
			vetsa.addAll(v2);
		    }
		}
		break;

	    case 6:
		vetsa = searchForMembers(eid, 6, exists, ctx, returnExists);
		break;

	    case 7:
		vetsa = searchForMembers(eid, 7, exists, ctx, returnExists);
		break;
	    }
	}

	// convert the vector to EntityId array, where search was not just for existence
	if (!exists && vetsa != null) {
	    int len = vetsa.size();
	    eidas = new EntityId[len];
	    for (int i = 0; i < len; i++) {
		eidas[i] = (EntityId)vetsa.get(i);
	    }
	}

	return (eidas == null) ? new EntityId[0] : eidas;
    }

    /** Search for users or hosts that are role members. */
    private Vector searchForMembers(EntityId eid, int type, boolean exists, ClientContext ctx,
			 BooleanReturnObject returnExists)
	throws RegistryException {

	Vector vetsa = null;
	String dn = null;
	ItemMapping itemMapping = getItemMapping(type);

	// determine the search base (only real constraints are that
	// users are in orgs and hosts are in domains)
	EntityId base = null;
	if (type == 6) {
	    base = getParentOrgOrDomain(eid, EntityType.ORG, ctx);
	} else {
	    base = getParentOrgOrDomain(eid, EntityType.DOMAIN, ctx);
	}

	// search for members; a failed search leaves no members
	vetsa = new Vector();
	try {
	    vetsa = mDataStore.getRoleMembers(
		eid, itemMapping.mObjectClass, mRoleMapping.mMemberAttribute,
		itemMapping.getSearchAttributes(), base, exists, ctx, returnExists);
	    if (exists) {
		return vetsa;
	    }
	} catch (RegistryException rex) {
	    LdapDataStore.checkIfSizeLimitExceeded(rex);
	}

	// construct the entity id for each member based on their dn
	// eliminating those that cannot be mapped
	int index = 0;
	if (vetsa != null && !vetsa.isEmpty()) {
	    int ofInterest1 = vetsa.size();
	    EntityId eidx = null;

	    for (int i = 0; i < ofInterest1; i++) {
		Hashtable hat = (Hashtable)vetsa.get(i);
		eidx = null;

		try {
		    // get the DN
		    Vector v1 = (Vector)hat.get("DN");
		    dn = (String)v1.get(0);

		    // get the entity id
		    if (type == 6) {
			eidx = convertDnToEntityId(dn, EntityType.USERID, false, hat, ctx);
		    } else {
			eidx = convertDnToEntityId(dn, EntityType.HOST, false, hat, ctx);
		    }
		    vetsa.set(index++, eidx);

		} catch (Exception ex) { }
	        eidx = null;
	    }

	    // drop the entries that could not be mapped
	    vetsa.setSize(index);
	}

	return vetsa;
    }

    /** Search LDAP for the children of the given type, or only determine
     * their existence if <code>exists</code> is set.
     */
    private EntityId[] getEntityChildren(EntityId eid, EntityType filter, boolean exists,
					 ClientContext ctx, BooleanReturnObject returnExists)
	throws RegistryException {

	EntityId[] eidas = null;
	int ctype = 0;
	int ctypex = filter.getIntValue();
	switch (eid.getEntityType().getIntValue()) {

	case 3:
	    switch (ctypex) {
	    case 3:
	    case 6:
	    case 5:
	    case 2:
		ctype = ctypex;
		break;
	    }
	    break;

	case 4:
	    switch (ctypex) {
	    case 4:
	    case 7:
	    case 5:
	    case 2:
		ctype = ctypex;
		break;
	    }
	    break;

	case 5:
	    switch (ctypex) {
	    case 5:
	    case 2:
		ctype = ctypex;
		break;
	    }
	    break;
	}

	// perform search if acceptable
	if (ctype != 0) {
	    eidas = searchForChildren(eid, filter, exists, ctx, returnExists);
	}

	return (eidas == null) ? new EntityId[0] : eidas;
    }

    /** Determine if the <code>EntityId</code> has children. */
    public boolean hasEntityChildren(EntityId eid, EntityType filter, ClientContext ctx)
	throws RegistryException {

	// bad parameters
	if (eid == null || filter == null) {
	    return false;
	}

	// search
	BooleanReturnObject bro = new BooleanReturnObject(false);
	getEntityChildren(eid, filter, true, ctx, bro);
	return bro.getReturnValue();
    }

    /** Determine if the <code>EntityId</code> has members. */
    public boolean hasMembers(EntityId eid, EntityType filter, ClientContext ctx)
	throws RegistryException {

	// bad parameters
	if (eid == null || filter == null) {
	    return false;
	}

	// search
	BooleanReturnObject bro = new BooleanReturnObject(false);
	getRoleMembers(eid, filter, true, ctx, bro);
	return bro.getReturnValue();
    }

    /** Search LDAP for children that match the <code>filter</code> and parent
     * type.  A single type is searched in one search; for all member types
     * each child type of the parent is searched separately.
     */
    private EntityId[] searchForChildren(EntityId eid, EntityType filter, boolean exists,
					 ClientContext ctx, BooleanReturnObject returnExists)
	throws RegistryException {
	EntityId[] eida = null;
	Vector v = null;
	int ctype = filter.getIntValue();
	int ptype = eid.getEntityType().getIntValue();

	if (ctype != 2) {
	    // a single type: just one search
	    v = getListOfChildren(eid, filter, buildClassFilter(filter, false), exists, ctx, returnExists);
	} else if (exists) {
	    // all child types, existence only: stop at the first type found
	    switch (ptype) {
	    case 3:
		v = getListOfChildren(eid, EntityType.ORG, buildClassFilter(EntityType.ORG, false), exists, ctx, returnExists);
		if (returnExists.getReturnValue()) {
		    break;
		}
		v = getListOfChildren(eid, EntityType.ROLE, buildClassFilter(EntityType.ROLE, false), exists, ctx, returnExists);
		if (returnExists.getReturnValue()) {
		    break;
		}
		v = getListOfChildren(eid, EntityType.USERID, buildClassFilter(EntityType.USERID, false), exists, ctx, returnExists);
		break;

	    case 4:
		v = getListOfChildren(eid, EntityType.DOMAIN, buildClassFilter(EntityType.DOMAIN, false), exists, ctx, returnExists);
		if (returnExists.getReturnValue()) {
		    break;
		}
		v = getListOfChildren(eid, EntityType.ROLE, buildClassFilter(EntityType.ROLE, false), exists, ctx, returnExists);
		if (returnExists.getReturnValue()) {
		    break;
		}
		v = getListOfChildren(eid, EntityType.HOST, buildClassFilter(EntityType.HOST, false), exists, ctx, returnExists);
		break;

	    case 5:
		v = getListOfChildren(eid, EntityType.ROLE, buildClassFilter(EntityType.ROLE, false), exists, ctx, returnExists);
		break;
	    }
	} else {
	    // all child types: search each type and combine the results
	    EntityId[] eida1 = null;
	    EntityId[] eida2 = null;
	    EntityId[] eida3 = null;
	    EntityId[] eida4 = null;
	    int matches = 0;
	    switch (ptype) {
	    case 3:
		eida1 = searchForChildren(eid, EntityType.ORG, exists, ctx,
					  returnExists);
		eida2 = searchForChildren(eid, EntityType.ROLE, exists, ctx,
					  returnExists);
		eida3 = searchForChildren(eid, EntityType.USERID, exists, ctx,
					  returnExists);
		matches = eida1.length + eida2.length + eida3.length;
		break;

	    case 4:
		eida1 = searchForChildren(eid, EntityType.DOMAIN, exists, ctx,
					  returnExists);
		eida2 = searchForChildren(eid, EntityType.ROLE, exists, ctx,
					  returnExists);
		eida4 = searchForChildren(eid, EntityType.HOST, exists, ctx,
					  returnExists);
		matches = eida1.length + eida2.length + eida4.length;
		break;

	    case 5:
		eida2 = searchForChildren(eid, EntityType.ROLE, exists, ctx,
					  returnExists);
		matches = eida2.length;
		break;
	    }

	    // combine the search results
	    int curr = 0;
	    eida = new EntityId[matches];
	    if (eida1 != null) {
		for (int i = 0; i < eida1.length; i++) {
		    eida[curr++] = eida1[i];
		}
	    }
	    if (eida2 != null) {
		for (int i = 0; i < eida2.length; i++) {
		    eida[curr++] = eida2[i];
		}
	    }
	    if (eida3 != null) {
		for (int i = 0; i < eida3.length; i++) {
		    eida[curr++] = eida3[i];
		}
	    }
	    if (eida4 != null) {
		for (int i = 0; i < eida4.length; i++) {
		    eida[curr++] = eida4[i];
		}
	    }
	}

	// convert to EntityId array
	if (!exists && ctype != 2) {
	    int len = 0;
	    eida = null;

	    // convert the entries to EntityId, skipping those that cannot be mapped
	    if (v != null && !v.isEmpty()) {
		int ofInterest = v.size();
		EntityId eidx = null;

		// iterate through all maps in vector
		for (int i = 0; i < ofInterest; i++) {
		    try {
			Hashtable hat = (Hashtable)v.get(i);
			Vector v1 = (Vector)hat.get("DN");
			if (v1 != null && !v1.isEmpty()) {
			    String dn = (String)v1.get(0);
			    eidx = convertDnToEntityId(dn, filter, false, hat, ctx);
			    v.set(len++, eidx);
			}
			eidx = null;

		    } catch (Exception ex) {
		    }
		}
	    }

	    // copy the converted EntityId's to the array and returns
	    eida = new EntityId[len];
	    for (int i = 0; i < len; i++) {
		eida[i] = (EntityId)v.get(i);
	    }
	}

	return eida;
    }

    /** Search for the children of one type; sets existence return
     *  variable if told to search for existence. */
    private Vector getListOfChildren(EntityId eid, EntityType filter, String fstr, boolean exists,
				     ClientContext ctx, BooleanReturnObject returnExists)
	throws RegistryException {
	Vector v = null;
	String container = null;
	String[] attrs = null;

	int ctype = filter.getIntValue();
	switch (ctype) {
	case 6:
	case 7:
	    ItemMapping itemMapping = getItemMapping(ctype);
	    attrs = itemMapping.getSearchAttributes();
	    container = itemMapping.mContainerEntry;
	    break;
	case 5:
	    container = mRoleMapping.mContainerEntry;
	    break;
	}

	try {
	    v = mDataStore.getListOfChildren(eid, container, fstr,
		false, attrs, exists, ctx, returnExists);
	} catch (RegistryException rex) {
	    LdapDataStore.checkIfSizeLimitExceeded(rex);
	}

	return v;
    }

    /** Construct an OR filter on the object classes in <code>arry1</code>
      * and <code>arry2</code>.
      */
    private String buildUnionFilter(String[] arry1, String[] arry2) {
	if (arry1 == null) {
	    if (arry2 == null) {
		return null;
	    }
	    arry1 = arry2;
	    arry2 = null;
	}

	StringBuffer sb = new StringBuffer();
	boolean doOR = (arry1.length > 1 || arry2 != null);
	if (doOR) {
	    sb.append("(|");
	}

	for (int i = 0; i < arry1.length; i++) {
	    sb.append("(").append("objectclass").
		append("=").append(arry1[i]).append(")");
	}

	if (arry2 != null) {
	    for (int i = 0; i < arry2.length; i++) {
		    sb.append("(").append("objectclass");
		    sb.append("=").append(arry2[i]).append(")");
	    }
	}

	if (doOR) {
	    sb.append(")");
	}

	return sb.toString();
    }

    /** Get the layer path for the <code>EntityId</code>: its parent
     * containers, root first, followed by its parent roles or the roles
     * it is a member of.
     */
    public EntityId[] getLayerPath(EntityId eid, ClientContext ctx)
	throws RegistryException {
	if (eid == null) {
	    return new EntityId[0];
	}

	EntityId[] eidapr = null;
	EntityId[] eidar = null;
	int matches = 0;
	int etype1 = eid.getEntityType().getIntValue();

	switch (etype1) {
	case 6:
	case 3:
	case 5:
	    eidapr = getAllParents(eid, EntityType.ORG, ctx);
	    break;
	case 7:
	case 4:
	    eidapr = getAllParents(eid, EntityType.DOMAIN, ctx);
	    break;
	}
	matches += eidapr.length;

	// get list of nested roles for ROLE or users and host
	if (etype1 == 5) {
	    eidar = getAllParents(eid, EntityType.ROLE, ctx);
	    matches += eidar.length;
	} else if (etype1 == 6 || etype1 == 7) {
	    eidar = getRolesEntityIsAMemberOf(eid, ctx);
	    matches += eidar.length;
	}

	// combine the EntityId for roles and parents and return
	int curr = 0;
	EntityId[] eida = new EntityId[matches];
	for (int i = 0; i < eidapr.length; i++) {
	    eida[curr++] = eidapr[i];
	}
	if (eidar != null) {
	    for (int i = 0; i < eidar.length; i++) {
		eida[curr++] = eidar[i];
	    }
	}
	return eida;
    }

    /** Get layered policy groups for the <code>EntityId</code>, if any.  This includes all
     * layered groups for parents.  This differs from <code>getLayerPath</code> in
     * that it retrieves the actual policy group ids.
     * The format for the groups is:<p>
     * <pre>parent-policy-groups*, role-policy-groups*, entity-policy-groups</pre><p>
     */
    public PolicySetId[] getLayeredPolicySetIds(EntityId eid, ClientContext ctx)
	throws RegistryException {
	if (eid == null) {
	    return new PolicySetId[0];
	}

	EntityId[] eidapr = null;
	EntityId[] eidar = null;
	int size = 0;
	int etype1 = eid.getEntityType().getIntValue();

	// for parents
	PolicyGroupUse groupUse = PolicyGroupUse.UNKNOWN;
	EntityType parentType = EntityType.UNKNOWN;
	switch (etype1) {
	case 6:
	case 3:
	case 5:
	    groupUse = PolicyGroupUse.USER;
	    parentType = EntityType.ORG;
	    break;
	case 7:
	case 4:
	    groupUse = PolicyGroupUse.HOST;
	    parentType = EntityType.DOMAIN;
	    break;
	default:
	    return new PolicySetId[0];
	}
	eidapr = getAllParents(eid, parentType, ctx);

	// get all group ids for the parents
	Vector vpgids = new Vector();
	for (int i = 0; i < eidapr.length; i++) {
	    PolicySetId[] gids =
		mDataStore.getAllPolicyGroupsForEntity(eidapr[i], groupUse, ctx);
	    for (int j = 0; j < gids.length; j++) {
		vpgids.add(gids[j]);
		size++;
	    }
	}

	// get list of nested roles for ROLE or users and host
	TreeSet roleGroups = null;
	if (etype1 == 5) {
	    eidar = getAllParents(eid, EntityType.ROLE, ctx);
	} else if (etype1 == 6 || etype1 == 7) {
	    eidar = getRolesEntityIsAMemberOf(eid, ctx);
	}
	if (eidar != null && eidar.length > 0) {
	    roleGroups = mDataStore.getAssignedPolicyGroupTreeForEntities(
		eidar, PolicyGroupUse.ALL, ctx);
	    size += roleGroups.size();
	}

	// get all policy group ids for this entity
	PolicySetId[] gidas = mDataStore.getAllPolicyGroupsForEntity(eid, groupUse, ctx);
	PolicySetId[] retids = new PolicySetId[size + gidas.length];

	int curr = 0;
	int ofInterest = vpgids.size();
	for (int i = 0; i < ofInterest; i++) {
	    retids[curr++] = (PolicySetId)vpgids.get(i);
	}

	// add the groups of the roles
	Iterator iter = null;
	if (roleGroups != null) {
	    iter = roleGroups.iterator();
	    while (iter.hasNext()) {
		retids[curr++] = (PolicySetId)iter.next();
	    }
	}

	for (int i = 0; i < gidas.length; i++) {
	    retids[curr++] = gidas[i];
	}

	return retids;
    }

    /** Get all possible policies in all groups for the <code>EntityId</code>.
     * @param eid The entity to check policies for.
     * @param names Array of names of policies to find.
     * @param getData If to also get the data.
     * @return Array of arrays of <code>PolicyId</code>, one array per policy name.
     * @exception RegistryException A policy name is null.
     */
    public PolicyId[][] getLayeredPolicies(
	EntityId eid, String[] names, boolean getData, ClientContext ctx)
	throws RegistryException {

	// check paramters
	int nc = names.length;
	for (int i = 0; i < nc; i++) {
	    if (names[i] == null) {
		throw new RegistryException("The policy name is null.",
		    "error.policy.invalid", MODULE, 0);
	    }
	}

	PolicySetId[] gidas = getLayeredPolicySetIds(eid, ctx);

	// return groups that are NOT NULL
	PolicyId[] policies = null;
	Vector v = new Vector();
	int curr = 0;
	for (int i = 0; i < nc; i++) {
	    policies = getPolicies(names[i], gidas, getData, ctx);
	    if (policies != null) {
		v.add(policies);
		curr++;
	    }
	}

	// copy the results into an array
	PolicyId[][] policieslist = new PolicyId[curr][];
	for (int i = 0; i < curr; i++) {
	    policieslist[i] = (PolicyId[])v.get(i);
	}

	return policieslist;
    }

    /** Get possible policies from all group ids for entity.
     * @param eid The entity to check policies for.
     * @param name The name of the policy to find.
     * @return Array of <code>PolicyId</code> for the policy.  Zero length if not found.
     */
    public PolicyId[] getLayeredPolicies(EntityId eid, String name, ClientContext ctx)
	throws RegistryException {
	if (name == null) {
	    throw new RegistryException("The policy name is null.",
		"error.policy.invalid", MODULE, 0);
	}
	PolicySetId[] gidas = getLayeredPolicySetIds(eid, ctx);
	return getPolicies(name, gidas, false, ctx);
    }

    /** Get the policy of the given name from each policy group id,
     * in the same order as <code>gidas</code>.  Groups without the
     * policy are left out.
     * @param name The name of the policy to find.
     * @param gidas Array of policy group ids.
     * @param getData If to also get the data.
     * @return Array of <code>PolicyId</code> for the policy.  Zero length if not found.
     */
    public PolicyId[] getPolicies(String name, PolicySetId[] gidas,
	boolean getData, ClientContext ctx)
	throws RegistryException {

	PolicyId grp = null;
	int curr = 0;

	Vector v = new Vector();
	for (int i = 0; i < gidas.length; i++) {
	    grp = getPolicyId(name, (PolicyGroupIdImpl)gidas[i], getData, ctx);
	    if (grp != null) {
		v.add(grp);
		curr++;
	    }
	}

	// copy the results into an array
	PolicyId[] policies = new PolicyId[curr];
	for (int i = 0; i < curr; i++) {
	    policies[i] = (PolicyId)v.get(i);
	}

	return policies;
    }

    /** Get the <code>PolicyId</code>, or <code>null</code> if not found.
     */
    public PolicyId getPolicyId(String name, PolicyGroupIdImpl gid,
	boolean getData, ClientContext ctx)
	throws RegistryException {
	PolicyId pid = new PolicyId(name, gid);
	mDataStore.readPolicy(pid, getData, ctx);
	if (!getData) {
	    return (pid.getData() != null && pid.getTimeStamp() != null)
		? pid : null;
	}
	return (pid.getTimeStamp() == null) ? null : pid;
    }

    /** Get all entity ids with the policy group. */
    public EntityId[] getEntitiesForPolicyGroup(PolicyGroupIdImpl gid, ClientContext ctx)
	throws RegistryException {
	if (gid == null) {
	    throw new RegistryException(
		"Invalid policy group parameter for method that finds entities for a policy group.",
		"error.policygroup.not.exists", MODULE, 0);
	}

	// get the entity ids and check for valid data
	int index = 0;
	Vector vgids = mDataStore.getListOfEntitiesForPolicyGroup(gid, ctx);
	int ofInterest = 0;
	if (!vgids.isEmpty()) {
	    ofInterest = vgids.size();
	    for (int i = 0; i < ofInterest; i++) {
		try {
		    Hashtable hat = (Hashtable)vgids.get(i);
		    Vector v1 = (Vector)hat.get("DN");
		    if (v1 != null && !v1.isEmpty()) {
			EntityId eid = convertDnToEntityId(
			    (String)v1.get(0), EntityType.UNKNOWN, true, null, ctx);
			vgids.set(index++, eid);
		    }
		} catch (Exception ex) {
		}
	    }
	}

	// create the array return
	EntityId[] aryeid = new EntityId[index];
	for (int i = 0; i < index; i++) {
	    aryeid[i] = (EntityId)vgids.get(i);
	}
	return aryeid;
    }

    /** Detect the object's type by checking objectclasses against mapped classes. */
    private EntityType detectEntityType(String dn, Hashtable hat) {
	// determine the type of the object from its object classes
	EntityType type = EntityType.UNKNOWN;
	Vector v = (Vector)hat.get("objectclass");
	if (v != null && !v.isEmpty()) {
	    Enumeration objcls = v.elements();
	    ArrayList lscls = new ArrayList();
	    for(; objcls.hasMoreElements(); ) {
		lscls.add(objcls.nextElement());
	    }
	    int ofInterest = lscls.size();
	    for(int i=0;i<ofInterest && type==EntityType.UNKNOWN;i++) {
		String cls = (String)lscls.get(i);
		if (cls.equalsIgnoreCase(mUserMapping.mObjectClass)) {
		    type = EntityType.USERID;
		    break;
		} else if (cls.equalsIgnoreCase(mHostMapping.mObjectClass)) {
		    type = EntityType.HOST;
		    break;
		}

		// check the object classes of all container types
		int i2;
		for (i2 = 0; i2 < mOrgMapping.mObjectClasses.length; i2++) {
		    if (cls.equalsIgnoreCase(mOrgMapping.mObjectClasses[i2])) {
			type = EntityType.ORG;
			break;
		    }
		}

		if (type == EntityType.UNKNOWN) {
		    for (i2 = 0; i2 < mDomainMapping.mObjectClasses.length; i2++) {
			if (cls.equalsIgnoreCase(mDomainMapping.mObjectClasses[i2])) {
			    type = EntityType.DOMAIN;
			    break;
			}
		    }
		}

		if (type == EntityType.UNKNOWN) {
		    for (i2 = 0; i2 < mRoleMapping.mObjectClasses.length; i2++) {
			if (cls.equalsIgnoreCase(mRoleMapping.mObjectClasses[i2])) {
			    type = EntityType.ROLE;
			    break;
			}
		    }
		}
	    }

	    // a user that also has the host class is a host
	    if (type == EntityType.USERID) {
		for(int c=0;c<ofInterest;c++) {
	            if (((String)lscls.get(c)).equalsIgnoreCase(mHostMapping.mObjectClass)) {
			return EntityType.HOST;
	            }
	        }
	    }
	}
	return type;
    }

    /** Find the position of the container element in the exploded dn array.
     * With <code>mappedContainer</code> it is the entry equal to it; without,
     * it is the last entry that has the same attribute name as the first.
     * @param toks Tokens to check containers for.
     * @param startCoord The coordinate in the tokens to start at.
     * @param mappedContainer Container entry to find, or <code>null</code>.
     * @return The position, or -1 if not found.
     */
    private static int findContainer(String[] toks, int startCoord, String mappedContainer) {
	String rdn = toks[startCoord].substring(0, toks[startCoord].indexOf("="));
	for (int i = startCoord + 1; i < toks.length; i++) {
	    if (mappedContainer != null) {
		if (mappedContainer.equalsIgnoreCase(toks[i])) {
		    return i;
		}
	    } else if (!toks[i].startsWith(rdn)) {
		return i - 1;
	    }
	}
	return -1;
    }

    /** Convert a DN to a EntityId; this uses mapping to determine
     * the type, and uses the DN to determine location and the container
     * of the object.
     * @param dn The distinguished name.
     * @param etype Type of object or <code>EntityType.UNKNOWN</code> to detect it
     *   from the object classes.
     * @param isRelative <code>true</code> if the first six RDNs of <code>dn</code>
     *   are to be dropped.
     * @param hat Additional attributes from the DN, or <code>null</code>.
     * @return Instance of <code>EntityId</code>, or <code>null</code> if not found.
     */
    private EntityId getEntityIdFromDn(
	String dn, EntityType etype, boolean isRelative, Hashtable hat,
	ClientContext ctx) {

	if (dn == null) {
	    return null;
	}

	// divide the dn into its rdns
	String[] dnparts = LDAPDN.explodeDN(dn, false);
	if (dnparts == null) {
	    return null;
	}

	// adjust the start depending on what rules need to be applied
	int start = 0;
	if (isRelative) {
	    start = 6;
	}
	if (start >= dnparts.length) {
	    return null;
	}
	if (isRelative) {
	    StringBuffer sb = new StringBuffer(dnparts[start]);
	    for (int i = start + 1; i < dnparts.length; i++) {
		sb.append(",").append(dnparts[i]);
	    }
	    dn = sb.toString();
	}

	// make sure the attribute table has values for use
	if (hat == null) {
	    String[] attributes = new String[3 + mUserMapping.mDisplayAttributes.length];
	    attributes[0] = "objectclass";
	    attributes[1] = mUserMapping.mUniqueAttribute;
	    attributes[2] = mHostMapping.mUniqueAttribute;
	    int curr = 3;
	    for (int i = 0; i < mUserMapping.mDisplayAttributes.length; i++) {
		attributes[curr++] = mUserMapping.mDisplayAttributes[i];
	    }

	    try {
		hat = mDataStore.getAttributeValueTable(dn, true, attributes, ctx);
	    } catch (LDAPException lex) {
		return null;
	    }

	    if (hat == null) {
		return null;
	    }

	    Vector v = (Vector)hat.get("DN");
	    if (v == null || v.isEmpty()) {
		return null;
	    }
	    dn = (String)v.get(0);
	}

	// detect type from object class if unknown
	if (etype == EntityType.UNKNOWN) {
	    etype = detectEntityType(dnparts[start], hat);
	    if (etype == EntityType.UNKNOWN) {
		return null;
	    }
	}

	// construct the EntityId
	EntityId eidx = null;
	String container = null;
	String uniqueattr = null;
	int backups = 1;
	int int_type = etype.getIntValue();
	switch (int_type) {
	case 5:
	    container = mRoleMapping.mContainerEntry;
	    backups = -1;
	    break;
	case 6:
	    container = mUserMapping.mContainerEntry;
	    break;
	case 7:
	    container = mHostMapping.mContainerEntry;
	    break;
	default:
	    backups = 0;
	    break;
	}
	if (container != null && container.length() == 0) {
	    container = null;
	}

	// back up the appropriate number of coordinates for container specified
	if (backups == -1) {
	    int container_coord = findContainer(dnparts, start, container);
	    if (container_coord == -1) {
		return null;
	    }
	    backups = container_coord - start;
	}

	// create and continue initialization
	eidx = new EntityId(etype, dn, container != null,
			    backups + 1);

	// set display name and unique id for users and hosts
	switch (int_type) {
	case 6:
	    eidx.setDisplayName(hat, mUserMapping.mDisplayAttributes,
				mUserMapping.mDisplayFormat);
	    uniqueattr = mUserMapping.mUniqueAttribute;
	    break;
	case 7:
	    uniqueattr = mHostMapping.mUniqueAttribute;
	    break;
	}
	if (uniqueattr != null) {
	    Vector v = (Vector)hat.get(uniqueattr);
	    if (v != null && !v.isEmpty()) {
		String uniqueid = (String)v.get(0);
		if (uniqueid != null) {
		    eidx.setUniqueId(uniqueid);
		}
	    }
	}

	// return
	return eidx;
    }

    /** Get the <code>EntityId</code> for an LDAP DN location.
     */
    public EntityId getEntityIdFromLocation(String loc, ClientContext ctx)
	throws RegistryException {

	// convert the dn to entity id
	return convertDnToEntityId(loc, EntityType.UNKNOWN, false, null, ctx);
    }

    /** Convert a DN to a EntityId; this requires that the <code>dn</code> be syntactically correct
     * as used in search or any other operation.
     * @param dn The DN to convert.
     * @param etype Type of the entity if used internally for fewer mapping operations
     *   (<code>EntityType.UNKNOWN</code> if not known).
     * @param isRelative <code>true</code> if the first six RDNs of <code>dn</code>
     *   are to be dropped.
     * @param hat Hashtable of attribute/value pairs for the object, or <code>null</code>.
     * @exception RegistryException Error in mapping the value or the entity type is not valid.
     */
    public EntityId convertDnToEntityId(String dn, EntityType etype,
	boolean isRelative, Hashtable hat, ClientContext ctx)
	throws RegistryException {
	EntityId eidx = getEntityIdFromDn(dn, etype, isRelative, hat, ctx);
	if (eidx == null) {
	    throw new RegistryException(
		"Cannot convert LDAP DN to EntityId.", "error.occurred", MODULE, 0);
	}
	return eidx;
    }

    /** Find single user base on their username attribute value.
     * @param loginName The name of the user to find.
     * @return Instance of <code>EntityId</code> of the user.
     * @exception RegistryException Could not find exactly one user, or the username was
     * in wrong format such as a wilcard.
     */
    public EntityId findUserEntityId(String loginName, ClientContext ctx)
	throws RegistryException {

	// a little validation on the entity name
	if (loginName == null || loginName.indexOf("*") !=  -1) {
	    throw new RegistryException("The username is invalid.",
		"error.user.invalid", MODULE, 0);
	}

	EntityId[] aryeid = findEntitiesByName(
	    mRootOrgEntityId, EntityType.USERID, loginName, true, ctx);
	if (aryeid.length != 1) {
	    throw new RegistryException("The username is invalid.", "error.user.invalid", MODULE, 0);
	}
	return aryeid[0];
    }

    /** Find single host based on their host attribute value.
     * @param hostname The name of the host to find.
     * @return Instance of <code>EntityId</code> of the host.
     * @exception RegistryException Could not find exactly one host, or the host name
     * was in wrong format such as a wildcard.
     */
    public EntityId findHostEntityId(String hostname, ClientContext ctx)
	throws RegistryException {

	// a little validation for the entity name
	if (hostname == null || hostname.indexOf("*") != -1) {
	    throw new RegistryException(
		"The host name is invalid.", "error.host.invalid", MODULE, 0);
	}

	EntityId[] ary = findEntitiesByName(
	    mRootDomainEntityId, EntityType.HOST, hostname, true, ctx);
	if (ary.length != 1) {
	    throw new RegistryException(
		"The host name is invalid.", "error.host.invalid", MODULE, 0);
	}
	return ary[0];
    }

    /** Find entities by partial or full name.
     * @param eid Starting point of the entity to search under.
     * @param etype Type of entity to find, or <code>EntityType.ALL</code>.
     * @param eName The name of the entity.
     * @param userScopeOnly <code>true</code> to search from <code>eid</code> itself,
     *   <code>false</code> to search within the mapped container of the type.
     * @return Array of entities found that match the name, or zero length if none.
     * @exception RegistryException The name is not one that is resolvable, ie it is not valid
     *   or the directory object was not found.
     */
    public EntityId[] findEntitiesByName(EntityId eid, EntityType etype,
	String eName, boolean userScopeOnly, ClientContext ctx)
	throws RegistryException {

	if (etype == null) {
	    return new EntityId[0];
	} else if (etype != EntityType.ALL) {
	    return searchForEntities(eid, etype,
		buildNameFilter(etype, "=", eName, userScopeOnly), userScopeOnly, ctx);
	}

	// search for ALL types
	EntityId[] aryeidRole = null;
	EntityId[] aryeidCtr = null;
	EntityId[] aryeidUsers = null;
	EntityId[] aryeidHosts = null;
	int matches = 0;

	switch (eid.getEntityType().getIntValue()) {
	case 3:
	    aryeidCtr = searchForEntities(eid, EntityType.ORG,
		buildNameFilter(EntityType.ORG, "=", eName, userScopeOnly), userScopeOnly, ctx);
	    aryeidRole = searchForEntities(eid, EntityType.ROLE,
		buildNameFilter(EntityType.ROLE, "=", eName, userScopeOnly), userScopeOnly, ctx);
	    aryeidUsers = searchForEntities(eid, EntityType.USERID,
		buildNameFilter(EntityType.USERID, "=", eName, userScopeOnly), userScopeOnly, ctx);
	    matches = aryeidCtr.length + aryeidRole.length + aryeidUsers.length;
	    break;
	case 4:
	    aryeidCtr = searchForEntities(eid, EntityType.DOMAIN,
		buildNameFilter(EntityType.DOMAIN, "=", eName, userScopeOnly), userScopeOnly, ctx);
	    aryeidRole = searchForEntities(eid, EntityType.ROLE,
		buildNameFilter(EntityType.ROLE, "=", eName, userScopeOnly), userScopeOnly, ctx);
	    aryeidHosts = searchForEntities(eid, EntityType.HOST,
		buildNameFilter(EntityType.HOST, "=", eName, userScopeOnly), userScopeOnly, ctx);
	    matches = aryeidCtr.length + aryeidRole.length + aryeidHosts.length;
	    break;
	case 5:
	    aryeidUsers = searchForEntities(eid, EntityType.USERID,
		buildNameFilter(EntityType.USERID, "=", eName, userScopeOnly), userScopeOnly, ctx);
	    aryeidHosts = searchForEntities(eid, EntityType.HOST,
		buildNameFilter(EntityType.HOST, "=", eName, userScopeOnly), userScopeOnly, ctx);
	    matches = aryeidUsers.length + aryeidHosts.length;
	    break;
	}

	// combine the search results
	int curr = 0;
	EntityId[] eida = new EntityId[matches];
	if (aryeidCtr != null) {
	    for (int i = 0; i < aryeidCtr.length; i++) {
		eida[curr++] = aryeidCtr[i];
	    }
	}
	if (aryeidRole != null) {
	    for (int i = 0; i < aryeidRole.length; i++) {
		eida[curr++] = aryeidRole[i];
	    }
	}
	if (aryeidUsers != null) {
	    for (int i = 0; i < aryeidUsers.length; i++) {
		eida[curr++] = aryeidUsers[i];
	    }
	}
	if (aryeidHosts != null) {
	    for (int i = 0; i < aryeidHosts.length; i++) {
		eida[curr++] = aryeidHosts[i];
	    }
	}

	return eida;
    }

    /** Add a name filter for the entity name.
     */
    private void addNameFilter(String oclass, String nattr,
	String oper, String name, Vector filters) {
	filters.add(
	    "(&(objectclass=" + oclass + ")(" + nattr +
	    oper + ((name == null) ? "*" : escapeNameValue(name)) + "))");
    }

    /** Escape the filter special characters of a name value, keeping
     * '*' as the wildcard for partial names.
     */
    private static String escapeNameValue(String name) {
	StringBuffer sb = new StringBuffer(name.length());
	for (int i = 0; i < name.length(); i++) {
	    char c = name.charAt(i);
	    switch (c) {
	    case '\\':
		sb.append("\\5c");
		break;
	    case '(':
		sb.append("\\28");
		break;
	    case ')':
		sb.append("\\29");
		break;
	    case '\0':
		sb.append("\\00");
		break;
	    default:
		sb.append(c);
		break;
	    }
	}
	return sb.toString();
    }
    private void addNameFilters(ContainerMapping cm, String operator,
	String name, Vector filters) {
	for (int i = 0; i < cm.mObjectClasses.length; i++) {
	    addNameFilter(cm.mObjectClasses[i], cm.mNamingAttributes[i],
		operator, name, filters);
	}
    }

    /** Build the name search filter for the type.
     * @param type The type to find.
     * @param oper The comparison operator.
     * @param name Name of the node.
     * @param entitiesOnly If the organization configuration entry is also excluded.
     * @exception RegistryException Type, attribute, or mapping failed.
     */
    private String buildNameFilter(EntityType type, String oper,
	String name, boolean entitiesOnly) throws RegistryException {

	if (type == null) {
	    throw new RegistryException("An entity type was not provided for the search.",
		"error.FILTER", MODULE, 0);
	} else if (name == null) {
	    throw new RegistryException(
		"The filter is badly formatted.", "error.FILTER", MODULE, 0);
	}

	// it is required that a type be provided for this operation
	Vector filters = new Vector();

	int int_type = type.getIntValue();
	ContainerMapping cm = getContainerMapping(int_type);
	if (cm == null) {
	    ItemMapping im = getItemMapping(int_type);
	    if (im == null) {
		throw new RegistryException(
		    "The type provided for the search is invalid.", "error.FILTER", MODULE, 0);
	    }
	    addNameFilter(im.mObjectClass, im.mUniqueAttribute, oper, name, filters);
	} else {
	    addNameFilters(cm, oper, name, filters);
	}

	StringBuffer filter = new StringBuffer();
	if (int_type == 5) {
	    createRoleFilter(filters, filter);
	} else {
	    // add the single or multiple OR expressions
	    if (filters.size() > 1) {
		filter.append("(|");
		int filterCount = filters.size();
		for (int i = 0; i < filterCount; i++) {
		    filter.append(filters.get(i));
		}
		filter.append(")");
	    } else {
		filter.append(filters.get(0));
	    }
	}

	if (int_type == 6) {
	    // add filter to prevent hosts from showing up
	    // even though they match the pattern
	    filter.insert(0, "(&(!(objectclass=" + mHostMapping.mObjectClass + "))");
	    filter.append(")");
	}

	// put filter on outside to exclude filter values
	excludeServiceEntriesFromSearchFilter(entitiesOnly, filter);

	return filter.toString();
    }

    /** Excludes service container entiries, and if
     * <code>includeOrgConfigEntry</code> is specified the organization
     * configuration container as well.  Stores a filter of the exclusion
     * into <code>fbuf</code>.
     * @param includeOrgConfigEntry <code>true</code> to also exclude org configuration.
     * @param fbuf String buffer to receive the filter exclusion.  It is expected
     *             that the buffer has a filter already constructed within
     *             it that will be tacked onto.
     */
    private void excludeServiceEntriesFromSearchFilter(
	boolean includeOrgConfigEntry, StringBuffer fbuf) {

	// a null fbuf means nothing to do
	if (fbuf == null) {
	    return;
	}

	StringBuffer ebuf = new StringBuffer();
	ebuf.append("(&(!(");
	ebuf.append("ou=services");
	ebuf.append("))");
	if (includeOrgConfigEntry) {
	    ebuf.append("(!(");
	    ebuf.append("ou=OrganizationConfig");
	    ebuf.append("))");
	}

	fbuf.insert(0, ebuf.toString());
	fbuf.append(")");
    }

    /** Add all possible filters for the class type.
     * @param type The type to find, or all children if a container.
     * @exception RegistryException Type, attribute, or mapping failed.
     */
    private String buildClassFilter(EntityType type, boolean addExcludesOnly) throws RegistryException {
	if (type == null) {
	    throw new RegistryException(
		"The type provided for the search is invalid.", "error.FILTER", MODULE, 0);
	}

	Vector filters = new Vector();
	StringBuffer filter = new StringBuffer();

	int int_type = type.getIntValue();

	// containers have several object classes, items a single one
	ContainerMapping cm = getContainerMapping(int_type);
	if (cm == null) {
	    ItemMapping im = getItemMapping(int_type);
	    if (im == null) {
		throw new RegistryException(
		    "The type provided for the search is invalid.", "error.FILTER", MODULE, 0);
	    }
	    filters.add("(objectclass=" + im.mObjectClass + ")");
	} else {
	    for (int i = 0; i < cm.mObjectClasses.length; i++) {
		filters.add(
		    "(objectclass=" + cm.mObjectClasses[i] + ")");
	    }
	}

	if (int_type == 5) {
	    createRoleFilter(filters, filter);
	} else {
	    // add the single or multiple OR expressions
	    if (filters.size() > 1) {
		filter.append("(|");
		int filterCount = filters.size();
		for (int i = 0; i < filterCount; i++) {
		    filter.append(filters.get(i));
		}
		filter.append(")");
	    } else {
		filter.append(filters.get(0));
	    }
	}

	if (int_type == 6) {
	    // add filter to prevent hosts from showing up
	    // even though they match the pattern
	    filter.insert(0, "(&(!(objectclass=" + mHostMapping.mObjectClass + "))");
	    filter.append(")");
	}

	excludeServiceEntriesFromSearchFilter(addExcludesOnly, filter);

	return filter.toString();
    }

    /** Build role filter. */
    private void createRoleFilter(Vector filters, StringBuffer filter) {
	// add the single or multiple OR expressions
	if (filters.size() > 1) {
	    filter.append("(|");
	    int filterCount = filters.size();
	    for (int i = 0; i < filterCount; i++) {
		filter.append(filters.get(i));
	    }
	    filter.append(")");
	} else {
	    filter.append(filters.get(0));
	}

	// also match ldapsubentry entries with the same classes
	String cpy = filter.toString();
	filter.insert(0, "(|");
	filter.append("(&(");
	filter.append("objectclass");
	filter.append("=ldapsubentry)");
	filter.append(cpy);
	filter.append("))");
    }

    /** An inner class to return objects from a parsing operation.
     */
    private static class ParsedAttribute {
	/** Attribute name or null if not used. */
	public String mAttribute;
	/** Operator such as "=", "~=", ">=". */
	public String mOperator = "=";
	/** Attribute value, or in a non-attribute, the entire value. */
	public String mValue;
	/** Coordinate of the closing ')' or end of string. */
	public int mLastChar;
    }

    /** Analyze string for next attribute-value pair in specified filter.
     * @return The start coordinate of the pair, or -1 if none is left.
     */
    private int parseNextAttribute(
	String filter, int startCoord, int type, ParsedAttribute pa)
	throws RegistryException {
	pa.mAttribute = null;
	int len = filter.length();

	// find next start
	int startAttr;
	for (startAttr = startCoord; startAttr < len; startAttr++) {
	    if (LdapOrganization.SKIPPABLES.indexOf(filter.charAt(startAttr)) == -1) {
		break;
	    }
	}
	if (startAttr >= len) {
	    return -1;
	}

	// find the operator, if any, before the closing parenthesis
	int endAttr = filter.indexOf(")", startAttr);
	int startVal = filter.indexOf('=', startAttr);
	if (startVal == -1 || (endAttr != -1 && startVal >= endAttr)) {
	    // no attribute name, only a value
	    pa.mLastChar = startAttr;

	} else {
	    char fc = filter.charAt(startVal - 1);
	    if (fc == '<' || fc == '>' || fc == '~') {
		pa.mAttribute = filter.substring(startAttr, startVal - 1);
		pa.mOperator = filter.substring(startVal - 1, startVal + 1);
		pa.mLastChar = startVal + 1;
	    } else {
		if (startAttr < startVal) {
		    pa.mAttribute = filter.substring(startAttr, startVal);
		}
		pa.mOperator = "=";
		pa.mLastChar = startVal + 1;
	    }
	}
	// advance to the closing parenthesis that is not escaped
	for (; pa.mLastChar < len && (filter.charAt(pa.mLastChar) != ')'
	    || filter.charAt(pa.mLastChar - 1) == '\\'); pa.mLastChar++) {}

	// set value
	if (startVal != -1 && (endAttr == -1 || startVal < endAttr)) {
	    pa.mValue = filter.substring(startVal + 1, pa.mLastChar);
	} else {
	    pa.mValue = filter.substring(startAttr, pa.mLastChar);
	}

	// clean up
	if (pa.mAttribute != null) {
	    pa.mAttribute = pa.mAttribute.trim().toLowerCase();
	}
	pa.mValue = pa.mValue.trim();

	return startAttr;
    }

    /** Build search filter or filter for the type by mapping all attributes to their
     * directory names.
     */
    private String buildMappedFilter(String filter, EntityType type)
	throws RegistryException {

	if (type == null) {
	    throw new RegistryException("The type provided for the search is invalid.",
		"error.FILTER", MODULE, 0);
	}

	int int_type = type.getIntValue();

	// map each attribute name to its directory name, keeping
	// the operator and value
	int startCoord = 0;
	if (filter.charAt(0) == '(') {
	    startCoord = 1;
	}

	ParsedAttribute pa = new ParsedAttribute();
	startCoord = parseNextAttribute(filter, startCoord, int_type, pa);

	StringBuffer tbuf = new StringBuffer(DataStore.BUFFER_LENGTH);
	Vector filters = new Vector();

	while (startCoord != -1) {
	    tbuf.delete(0, tbuf.length());

	    ContainerMapping cm = getContainerMapping(int_type);
	    if (cm != null) {
		// add a possible name filter for all naming attributes, any of which may match
		if (cm.mNamingAttributes.length > 1) {
		    tbuf.append("(|");
		}
		for (int c = 0; c < cm.mNamingAttributes.length; c++) {
		    tbuf.append("(");
		    tbuf.append(cm.mNamingAttributes[c]);
		    tbuf.append(pa.mOperator).append(pa.mValue).append(")");
		}
		if (cm.mNamingAttributes.length > 1) {
		    tbuf.append(")");
		}
		filters.add(tbuf.toString());

	    } else {
		ItemMapping im = getItemMapping(int_type);
		if (im == null) {
		    throw new RegistryException(
			"The type provided for the search is invalid.", "error.FILTER", MODULE, 0);
		} else if (pa.mAttribute == null || pa.mAttribute.length() == 0) {
		    // default the name to unique id
		    pa.mAttribute = im.mUniqueAttribute;
		} else {
		    // users may only be filtered on surname and given name
		    if (int_type == 6
			&& (pa.mAttribute.equals("sn")
			    || pa.mAttribute.equals("givenname"))) {
			pa.mAttribute = mDataStore.getUserProfLdapAttribute(pa.mAttribute);
		    } else {
			throw new RegistryException(
			    "The filter is badly formatted.", "error.FILTER", MODULE, 0);
		    }
		}

		// add an associated filter for the single attribute
		tbuf.append("(").append(pa.mAttribute).
			append(pa.mOperator).append(pa.mValue).append(")");
		filters.add(tbuf.toString());
	    }
	    startCoord = parseNextAttribute(filter, pa.mLastChar, int_type, pa);
	}

	StringBuffer filter2 = new StringBuffer(DataStore.BUFFER_LENGTH);
	if (filters.size() > 1) {
	    filter2.append("(&");
	    int filterCount = filters.size();
	    for (int i = 0; i < filterCount; i++) {
		filter2.append(filters.get(i));
	    }
	    filter2.append(")");
	} else {
	    filter2.append(filters.get(0));
	}

	return filter2.toString();
    }

    /** Map a search filter for the LDAP search.  The class filter of the type
     * is ANDed with the filter whose attribute names are mapped to their
     * directory names.
     * @param filter Filter to map, or <code>null</code> or empty for the class filter only.
     * @param type Type of object to filter on.
     * @param excludeOrgConfigEntry <code>true</code> to also exclude the organization
     * configuration entry.
     * @exception RegistryException Attributes being searched for are not mapped,
     * or improper format.
     */
    public String mapFilter(String filter, EntityType type, boolean excludeOrgConfigEntry)
	throws RegistryException {

	String fbase = buildClassFilter(type, excludeOrgConfigEntry);

	if (filter == null || filter.length() == 0) {
	    return fbase;
	}

	StringBuffer filterb = new StringBuffer();
	filterb.append("(&").
	    append(fbase).
	    append(buildMappedFilter(filter, type)).
	    append(")");

	return filterb.toString();
    }

    /** Find entities by filter.  The filter must be of a certain format.  The
     * basic format is taken into account and attribute names are remapped.
     * @param eid Starting point of the entity to search under.
     * @param etype Type of entity to find, or <code>EntityType.ALL</code>.
     * @param filter Filter against member entities.
     * @param userScopeOnly <code>true</code> to search from <code>eid</code> itself,
     *   <code>false</code> to search within the mapped container of the type.
     * @return Array of entities found that match the filter.
     * @exception RegistryException The filter is not valid or the search failed.
     */
    public EntityId[] findEntitiesByFilter(
	EntityId eid, EntityType etype, String filter, boolean userScopeOnly, ClientContext ctx)
	throws RegistryException {

	if (etype == null) {
	    return new EntityId[0];
	} else if (etype != EntityType.ALL) {
	    return searchForEntities(eid, etype, mapFilter(filter, etype, userScopeOnly), userScopeOnly, ctx);
	}

	EntityId[] aryeidRole = null;
	EntityId[] aryeidCtr = null;
	EntityId[] aryeidUsers = null;
	EntityId[] aryeidHosts = null;
	int matches = 0;
	switch (eid.getEntityType().getIntValue()) {
	case 3:
	    aryeidCtr = searchForEntities(eid, EntityType.ORG,
		mapFilter(filter, EntityType.ORG, userScopeOnly), userScopeOnly, ctx);
	    aryeidRole = searchForEntities(eid, EntityType.ROLE,
		mapFilter(filter, EntityType.ROLE, userScopeOnly), userScopeOnly, ctx);
	    aryeidUsers = searchForEntities(eid, EntityType.USERID,
		mapFilter(filter, EntityType.USERID, userScopeOnly), userScopeOnly, ctx);
	    matches = aryeidCtr.length + aryeidRole.length + aryeidUsers.length;
	    break;
	case 4:
	    aryeidCtr = searchForEntities(eid, EntityType.DOMAIN,
		mapFilter(filter, EntityType.DOMAIN, userScopeOnly), userScopeOnly, ctx);
	    aryeidRole = searchForEntities(eid, EntityType.ROLE,
		mapFilter(filter, EntityType.ROLE, userScopeOnly), userScopeOnly, ctx);
	    aryeidHosts = searchForEntities(eid, EntityType.HOST,
		mapFilter(filter, EntityType.HOST, userScopeOnly), userScopeOnly, ctx);
	    matches = aryeidCtr.length + aryeidRole.length + aryeidHosts.length;
	    break;
	case 5:
	    aryeidUsers = searchForEntities(eid, EntityType.USERID,
		mapFilter(filter, EntityType.USERID, userScopeOnly), userScopeOnly, ctx);
	    aryeidHosts = searchForEntities(eid, EntityType.HOST,
		mapFilter(filter, EntityType.HOST, userScopeOnly), userScopeOnly, ctx);
	    matches = aryeidUsers.length + aryeidHosts.length;
	    break;
	}

	// combine the search results
	int curr = 0;
	EntityId[] eida = new EntityId[matches];
	if (aryeidCtr != null) {
	    for (int i = 0; i < aryeidCtr.length; i++) {
		eida[curr++] = aryeidCtr[i];
	    }
	}
	if (aryeidRole != null) {
	    for (int i = 0; i < aryeidRole.length; i++) {
		eida[curr++] = aryeidRole[i];
	    }
	}
	if (aryeidUsers != null) {
	    for (int i = 0; i < aryeidUsers.length; i++) {
		eida[curr++] = aryeidUsers[i];
	    }
	}
	if (aryeidHosts != null) {
	    for (int i = 0; i < aryeidHosts.length; i++) {
		eida[curr++] = aryeidHosts[i];
	    }
	}
	return eida;
    }

    /** Search for entities of one type under <code>eid</code>, or under the
     * root when <code>eid</code> is <code>null</code>.  When
     * <code>userScopeOnly</code> is <code>false</code> the search starts at
     * the mapped container of the type.  If the start entity is of the
     * searched type, it is left out of the result once.
     */
    private EntityId[] searchForEntities(EntityId eid, EntityType etype,
	String filter, boolean userScopeOnly, ClientContext ctx)
	throws RegistryException {

	if (etype == null) {
	    throw new RegistryException(
		"The type provided for the search is invalid.", "error.FILTER", MODULE, 0);
	}

	int int_type = etype.getIntValue();
	if (int_type == 0 || int_type == 1) {
	    throw new RegistryException(
		"The type provided for the search is invalid.", "error.FILTER", MODULE, 0);
	}

	// build the search base
	StringBuffer base = new StringBuffer(DataStore.BUFFER_LENGTH);
	String[] attrs = null;
	switch (int_type) {
	case 5:
	    if (!userScopeOnly && mRoleMapping.mContainerEntry != null
		&& !mRoleMapping.mContainerEntry.equals("")) {
		base.append(mRoleMapping.mContainerEntry).append(",");
	    }
	    break;
	case 6:
	case 7:
	    ItemMapping im = getItemMapping(int_type);
	    attrs = im.getSearchAttributes();
	    if (!userScopeOnly && im.mContainerEntry != null
		&& !im.mContainerEntry.equals("")) {
		base.append(im.mContainerEntry).append(",");
	    }
	    break;
	}

	int ptype;
	if (eid != null) {
	    base.append(eid.getLocation());
	    ptype = eid.getEntityType().getIntValue();
	} else {
	    switch (int_type) {
	    case 4:
	    case 7:
		ptype = 4;
		eid = mRootDomainEntityId;
		break;
	    default:
		ptype = 3;
		eid = mRootOrgEntityId;
		break;
	    }
	    base.append(mDataStore.getBaseDN());
	}

	Vector v;
	try {
	    v = mDataStore.performSearch(base.toString(), userScopeOnly, filter, attrs,
		true, false, new BooleanReturnObject(false), false, ctx);
	} catch (RegistryException rex) {
	    // the search base does not exist
	    if (rex.getErrorCode() == LDAPException.NO_SUCH_OBJECT) {
		return new EntityId[0];
	    }
	    LdapDataStore.checkIfSizeLimitExceeded(rex);
	    throw rex;
	}

	// convert the entries to EntityId, skipping those that cannot be mapped
	int len = 0;
	if (!v.isEmpty()) {
	    int ofInterest = v.size();
	    boolean skipSelf = userScopeOnly && int_type == ptype;
	    EntityId eidx = null;
	    for (int i = 0; i < ofInterest; i++) {
		try {
		    Hashtable hat = (Hashtable)v.get(i);
		    Vector v1 = (Vector)hat.get("DN");
		    if (v1 != null && !v1.isEmpty()) {
			eidx = convertDnToEntityId((String)v1.get(0), etype, false, hat, ctx);
		    }
		    if (skipSelf) {
			if (!eid.equals(eidx)) {
			    v.set(len++, eidx);
			} else {
			    skipSelf = false;
			}
		    } else {
			v.set(len++, eidx);
		    }
		} catch (Exception ex) {
		}
	    }
	}

	EntityId[] eida = new EntityId[len];
	for (int i = 0; i < len; i++) {
	    eida[i] = (EntityId)v.get(i);
	}
	return eida;
    }

    /** Recursively collect all entries below <code>base</code> that match
     * the filter into <code>v</code>.
     */
    private void getSubEntities(
	String base, String filter, String[] attrs, Vector v, ClientContext ctx)
	throws RegistryException {

	// search down and return all items that match the filter from current pos
	Vector ary = mDataStore.getEntriesAttributes(base, false, filter, attrs, true, ctx);

	if (ary != null &&  ary.size() != 0) {
	    v.addAll(ary);

	    // call down-tree, using the entry returned
	    int ind = ary.size();
	    for (int i = 0; i < ind; i++) {
		getSubEntities(((String[])ary.get(i))[ind], filter, attrs, v, ctx);
	    }
	}
    }
}
