package com.sun.apoc.policy.common;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.ldap.LDAPDN;

/**
 * Identifier of a directory entity: its type and DN.  The leading RDNs of
 * the DN that belong to the entity, before its parent organization or
 * domain, give its parents.
 *
 */
public class EntityId {
    private EntityType mType;
    private String mLocation;
    private String[] mRdns;
    private boolean mHasContainer;
    private int mEntityRdns;
    private String mDisplayName = null;
    private String mUniqueId = null;

    /**
     * Construct an EntityId.
     * @param type type of the entity
     * @param dn DN of the entity
     * @param hasContainer whether the entities of the type lie in a container entry
     * @param entityRdns number of leading RDNs of the DN, container included, before the
     *        parent organization or domain; -1 or less for an entity without parents
     */
    public EntityId(EntityType type, String dn, boolean hasContainer, int entityRdns) {
        mType = type;
        mLocation = dn;
        mRdns = LDAPDN.explodeDN(dn, false);
        if (mRdns == null) {
            mRdns = new String[0];
        }
        mHasContainer = hasContainer;
        mEntityRdns = entityRdns;
    }

    public EntityType getEntityType() {
        return mType;
    }

    /**
     * The DN of the entity.
     * @return DN
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Get the organization or domain that contains the entity.
     * @param type type of the parent
     * @return parent, or null if the entity has none
     */
    public EntityId getParentEntity(EntityType type) {
        if (mEntityRdns < 1 || mEntityRdns >= mRdns.length) {
            return null;
        }
        return new EntityId(type, joinRdns(mRdns, mEntityRdns), false, 1);
    }

    /**
     * Get the role that contains a nested role, before the container of the roles.
     * @return parent role, or null if there is none
     */
    public EntityId getParentBeforeContainer() {
        int roleRdns = mHasContainer ? mEntityRdns - 1 : mEntityRdns;
        if (mType != EntityType.ROLE || roleRdns < 2) {
            return null;
        }
        return new EntityId(mType, joinRdns(mRdns, 1), mHasContainer, mEntityRdns - 1);
    }

    /** The DN of the RDNs from start on, such as the parent DN for start 1. */
    public static String joinRdns(String[] rdns, int start) {
        StringBuffer sb = new StringBuffer();
        for (int i = start; i < rdns.length; i++) {
            sb.append((i > start) ? "," : "").append(rdns[i]);
        }
        return sb.toString();
    }

    /**
     * Build the display name from a format such as "sn, givenname", replacing each
     * attribute name by the first value of the attribute; a separator is kept only
     * between two values that are there.
     * @param attributes attribute values of the entity, each a Vector under its name
     * @param names attribute names used in the format
     * @param format display format
     */
    public void setDisplayName(Hashtable attributes, String[] names, String format) {
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        String separator = "";
        StringTokenizer st = new StringTokenizer(format, ",", true);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String name = token.trim();
            Vector values = (Vector)attributes.get(name);
            if (values != null && !values.isEmpty()) {
                if (found) {
                    sb.append(separator).append(token.substring(0, token.indexOf(name)));
                }
                sb.append(values.get(0));
                found = true;
                separator = "";
            }
            else if (name.equals(",")) {
                separator = token;
            }
        }
        mDisplayName = found ? sb.toString() : null;
    }

    /**
     * The display name, or the value of the first RDN if none was set.
     * @return display name
     */
    public String getDisplayName() {
        if (mDisplayName != null || mRdns.length == 0) {
            return mDisplayName;
        }
        return mRdns[0].substring(mRdns[0].indexOf('=') + 1);
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    /**
     * DN in a form that compares equal for equal DNs.
     */
    private String normalizedLocation() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mRdns.length; i++) {
            int eq = mRdns[i].indexOf('=');
            if (i > 0) {
                sb.append(',');
            }
            if (eq > 0) {
                sb.append(mRdns[i].substring(0, eq).trim()).append('=');
            }
            sb.append(mRdns[i].substring(eq + 1).trim());
        }
        return sb.toString().toLowerCase();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof EntityId)) {
            return false;
        }
        EntityId other = (EntityId)obj;
        return mType == other.mType && normalizedLocation().equals(other.normalizedLocation());
    }

    public int hashCode() {
        return normalizedLocation().hashCode();
    }
}
