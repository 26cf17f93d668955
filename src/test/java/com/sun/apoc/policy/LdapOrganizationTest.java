/*
 * Tests the LDAP organization view over a fresh directory for each test: setUp builds it from
 * test.ldif and tearDown shuts it down, so writes never carry over between tests. It covers which
 * bootstrap data and credentials open the store, how EntityIds get their type and parents from DNs
 * and object classes, the parent and layer paths that include roles, and listings of children and
 * role members. It also covers search by name and by filter. at resolves a DN to an EntityId, and
 * dns and set turn results into sorted sets so comparisons ignore order and duplicates.
 */
package com.sun.apoc.policy;

import static org.junit.Assert.*;

import com.sun.apoc.policy.common.EntityId;
import com.sun.apoc.policy.common.EntityType;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.datastore.DataStore;
import com.sun.apoc.policy.organization.LdapOrganization;
import com.sun.apoc.policy.pmgr.ClientContext;
import com.sun.apoc.policy.util.BootstrapData;
import com.sun.apoc.policy.util.MetaConfiguration;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Opening the store and reading the directory, through LdapOrganization over LdapDataStore. */
public class LdapOrganizationTest {
    private Directory dir;
    private LdapOrganization org;
    private EntityId root;

    @Before
    public void setUp() throws Exception {
        dir = new Directory();
        org = dir.org;
        // The ORG root resolves to the base DN, o=Acme, as the first test asserts.
        root = org.getRootEntityId(EntityType.ORG, dir.ctx);
    }

    @After
    public void tearDown() {
        dir.close();
    }

    private EntityId at(String dn) throws Exception {
        return org.getEntityIdFromLocation(dn, dir.ctx);
    }

    private static TreeSet<String> dns(EntityId[] eids) {
        TreeSet<String> dns = new TreeSet<String>();
        for (EntityId eid : eids) {
            dns.add(eid.getLocation());
        }
        return dns;
    }

    private static TreeSet<String> set(String... dns) {
        return new TreeSet<String>(Arrays.asList(dns));
    }

    @Test
    public void opensTheStoreAndRefusesWhatItCannotOpen() throws Exception {
        assertEquals("o=Acme", root.getLocation());
        // A context with null user and password is expected to open the store without error.
        assertNull(Directory.codeOf(() -> DataStore.getDataStore(dir.bootstrap("LDAP", "o=Acme"),
                                                                  new ClientContext(null, null))));
        assertEquals(RegistryException.ERROR_USER_INVALID, Directory.codeOf(() ->
            DataStore.getDataStore(dir.bootstrap("LDAP", "o=Acme"), new ClientContext(Directory.ADMIN, "wrong"))));
        // A base DN with no entry in the directory fails as a bootstrap error.
        assertEquals(RegistryException.ERROR_LDAP_BOOTSTRAP, Directory.codeOf(() ->
            DataStore.getDataStore(dir.bootstrap("LDAP", "o=Nowhere"), dir.ctx)));
        assertEquals(RegistryException.ERROR_UNSUPPORTED_DATASTORE, Directory.codeOf(() ->
            DataStore.getDataStore(dir.bootstrap("Identity Server", "o=Acme"), dir.ctx)));
        // Written before close, because bootstrap embeds the listen port of the running server.
        BootstrapData unreachable = dir.bootstrap("LDAP", "o=Acme");
        dir.close();
        assertEquals(RegistryException.ERROR_OPEN_CONNECTION, Directory.codeOf(() ->
            DataStore.getDataStore(unreachable, dir.ctx)));
        assertEquals(RegistryException.ERROR_BOOTSTRAP_UNAVAILABLE, Directory.codeOf(() ->
            new BootstrapData("/nonexistent/bootstrap.properties")));
        // This file has no BaseDN line, so BootstrapData is expected to refuse it as incomplete.
        java.io.File incomplete = java.io.File.createTempFile("bootstrap", ".properties");
        incomplete.deleteOnExit();
        java.nio.file.Files.write(incomplete.toPath(), "DataStoreType=LDAP\nHost=localhost\nPort=389\n".getBytes());
        assertEquals(RegistryException.ERROR_BOOTSTRAP_INCOMPLETE, Directory.codeOf(() ->
            new BootstrapData(incomplete.getPath())));
    }

    @Test
    public void entityIdParentsFollowTheRdnsOfTheEntity() throws Exception {
        EntityId user = at("uid=jdoe,ou=People,o=Sales,o=Acme");
        assertEquals(EntityType.USERID, user.getEntityType());
        // ou=People is skipped because it is no ORG, so the user's ORG parent is o=Sales.
        EntityId sales = user.getParentEntity(EntityType.ORG);
        assertEquals(at("o=Sales,o=Acme"), sales);
        assertEquals(root, sales.getParentEntity(EntityType.ORG));
        EntityId dev = at("cn=Dev,cn=Staff,o=Acme");
        // A role's parent role is cn=Staff; one step further up, at cn=Staff,o=Acme, there is
        // none, so null is expected.
        assertEquals(at("cn=Staff,o=Acme"), dev.getParentBeforeContainer());
        assertNull(dev.getParentBeforeContainer().getParentBeforeContainer());
        assertEquals(root, dev.getParentEntity(EntityType.ORG));
        EntityId host = at("cn=h1,ou=Hosts,dc=lab,o=Acme");
        assertEquals("dc=lab,o=Acme", host.getParentEntity(EntityType.DOMAIN).getLocation());
        // An EntityId built from the upper-cased DN is expected to equal root, so location
        // matching ignores case here.
        assertEquals(new EntityId(EntityType.ORG, "O=ACME", false, -1), root);
        // The DOMAIN root is expected to differ from the ORG root.
        assertNotEquals(org.getRootEntityId(EntityType.DOMAIN, dir.ctx), root);
    }

    @Test
    public void rootParentsAndLayerPath() throws Exception {
        EntityId user = at("uid=jdoe,ou=People,o=Sales,o=Acme");
        assertEquals(EntityType.DOMAIN, org.getRootEntityId(EntityType.DOMAIN, dir.ctx).getEntityType());
        assertEquals(at("o=Sales,o=Acme"), org.getEntityParent(user, EntityType.ORG, dir.ctx));
        assertNull(org.getEntityParent(root, EntityType.ORG, dir.ctx));
        // Parents are listed from the top down and exclude the entity itself: o=Acme, then
        // o=Sales.
        assertEquals(Arrays.asList(root, at("o=Sales,o=Acme")),
                     Arrays.asList(org.getAllParentsInPath(user, dir.ctx)));
        // The layer path adds the roles the entity belongs to after its parents; jdoe is a member
        // of cn=Dev but not of cn=Staff.
        assertEquals(Arrays.asList(root, at("o=Sales,o=Acme"), at("cn=Dev,cn=Staff,o=Acme")),
                     Arrays.asList(org.getLayerPath(user, dir.ctx)));
        EntityId host = at("cn=h1,ou=Hosts,dc=lab,o=Acme");
        // A host's path runs through the domain chain and then its role, cn=Staff, of which h1 is
        // a member.
        assertEquals(Arrays.asList(org.getRootEntityId(EntityType.DOMAIN, dir.ctx), at("dc=lab,o=Acme"),
                                   at("cn=Staff,o=Acme")),
                     Arrays.asList(org.getLayerPath(host, dir.ctx)));
        // For a role, the parents are expected nearest first, cn=Staff and then o=Acme, which is
        // the reverse of the user order above.
        assertEquals(Arrays.asList(at("cn=Staff,o=Acme"), root),
                     Arrays.asList(org.getAllParentsInPath(at("cn=Dev,cn=Staff,o=Acme"), dir.ctx)));
    }

    @Test
    public void childrenAndMembers() throws Exception {
        EntityId lab = at("dc=lab,o=Acme");
        EntityId staff = at("cn=Staff,o=Acme");
        // Called first so that the listings below run with that extra entry present and must leave
        // it out.
        dir.ds.isEntityWritable(root, dir.ctx); // writes ou=services, which is no entity
        assertEquals(set("o=Sales,o=Acme"), dns(org.getEntityChildren(root, EntityType.ORG, dir.ctx)));
        assertEquals(set("cn=Staff,o=Acme"), dns(org.getEntityChildren(root, EntityType.ROLE, dir.ctx)));
        assertEquals(set("uid=asmith,ou=People,o=Acme"),
                     dns(org.getEntityChildren(root, EntityType.USERID, dir.ctx)));
        // ALL yields the union of the three typed listings; jdoe, who sits under o=Sales, is not a
        // child of root.
        assertEquals(set("o=Sales,o=Acme", "cn=Staff,o=Acme", "uid=asmith,ou=People,o=Acme"),
                     dns(org.getEntityChildren(root, EntityType.ALL, dir.ctx)));
        assertEquals(set("cn=h1,ou=Hosts,dc=lab,o=Acme"), dns(org.getEntityChildren(lab, EntityType.HOST, dir.ctx)));
        assertEquals(set("dc=sub,dc=lab,o=Acme"), dns(org.getEntityChildren(lab, EntityType.DOMAIN, dir.ctx)));
        assertEquals(set("cn=Dev,cn=Staff,o=Acme"), dns(org.getEntityChildren(staff, EntityType.ALL, dir.ctx)));
        assertTrue(org.hasEntityChildren(root, EntityType.ALL, dir.ctx));
        assertTrue(org.hasEntityChildren(lab, EntityType.HOST, dir.ctx));
        assertFalse(org.hasEntityChildren(at("o=Sales,o=Acme"), EntityType.ORG, dir.ctx));
        assertFalse(org.hasEntityChildren(at("dc=sub,dc=lab,o=Acme"), EntityType.ALL, dir.ctx));

        // Only direct members of cn=Staff are expected; jdoe belongs to the sub-role cn=Dev and is
        // not listed.
        assertEquals(set("uid=asmith,ou=People,o=Acme", "cn=h1,ou=Hosts,dc=lab,o=Acme"),
                     dns(org.getRoleMembers(staff, EntityType.ALL, dir.ctx)));
        assertEquals(set("cn=h1,ou=Hosts,dc=lab,o=Acme"), dns(org.getRoleMembers(staff, EntityType.HOST, dir.ctx)));
        assertTrue(org.hasMembers(staff, EntityType.USERID, dir.ctx));
        EntityId gone = new EntityId(EntityType.ROLE, "cn=Gone,o=Gone,o=Acme", false, 1);
        // A role under a nonexistent org yields an empty array, not an exception.
        assertEquals(0, org.getRoleMembers(gone, EntityType.ALL, dir.ctx).length);
        assertFalse(org.hasMembers(at("cn=Dev,cn=Staff,o=Acme"), EntityType.HOST, dir.ctx));
        assertEquals(set("cn=Dev,cn=Staff,o=Acme"),
                     dns(org.getRolesEntityIsAMemberOf(at("uid=jdoe,ou=People,o=Sales,o=Acme"), dir.ctx)));
    }

    @Test
    public void findsEntitiesByNameAndFilter() throws Exception {
        // With true the search reaches below o=Sales; with false, below, "*" finds only asmith,
        // who sits directly under root.
        assertEquals(set("uid=jdoe,ou=People,o=Sales,o=Acme"),
                     dns(org.findEntitiesByName(root, EntityType.USERID, "j*", true, dir.ctx)));
        assertEquals(set("o=Sales,o=Acme"), dns(org.findEntitiesByName(root, EntityType.ALL, "Sales", true, dir.ctx)));
        assertEquals(set("uid=asmith,ou=People,o=Acme"),
                     dns(org.findEntitiesByName(root, EntityType.USERID, "*", false, dir.ctx)));
        EntityId jdoe = org.findUserEntityId("jdoe", dir.ctx);
        assertEquals("uid=jdoe,ou=People,o=Sales,o=Acme", jdoe.getLocation());
        // Display names read "sn, givenName" when both are set, and just the one present
        // otherwise: "Evans" with only sn, "Fay" with only givenName.
        assertEquals("Doe, John", jdoe.getDisplayName());
        assertEquals("jdoe", jdoe.getUniqueId());
        assertEquals("Evans", org.findUserEntityId("evans", dir.ctx).getDisplayName());
        // Modified on the server directly, not through the store, so the next lookup must read the
        // entry again.
        dir.server.modify("uid=evans,ou=People,o=Sales,o=Acme", new Modification(ModificationType.DELETE, "sn"),
                          new Modification(ModificationType.ADD, "givenName", "Fay"));
        assertEquals("Fay", org.findUserEntityId("evans", dir.ctx).getDisplayName());
        assertEquals("cn=h1,ou=Hosts,dc=lab,o=Acme", org.findHostEntityId("h1", dir.ctx).getLocation());
        // A wildcard uid is refused with the same code as an unknown user.
        assertEquals(RegistryException.ERROR_USER_INVALID, Directory.codeOf(() -> org.findUserEntityId("j*", dir.ctx)));
        assertEquals(RegistryException.ERROR_USER_INVALID, Directory.codeOf(() -> org.findUserEntityId("nobody", dir.ctx)));
        assertEquals(RegistryException.ERROR_HOST_INVALID, Directory.codeOf(() -> org.findHostEntityId("h9", dir.ctx)));

        assertEquals(set("uid=asmith,ou=People,o=Acme"),
                     dns(org.findEntitiesByFilter(root, EntityType.USERID, "(sn=Smi*)", true, dir.ctx)));
        assertEquals(set("uid=jdoe,ou=People,o=Sales,o=Acme"),
                     dns(org.findEntitiesByFilter(root, EntityType.ALL, "(&(sn=Doe)(givenname=John))", true, dir.ctx)));
        // mapFilter is expected to reject mail as a USERID search attribute.
        assertEquals(RegistryException.ERROR_FILTER, Directory.codeOf(() ->
            org.mapFilter("(mail=x)", EntityType.USERID, true)));
        // Edits the store's private mapping properties in place through reflection, so that
        // organizations match organizationalUnit as well and are named by o or ou.
        java.lang.reflect.Field settings = MetaConfiguration.class.getDeclaredField("mProperties");
        settings.setAccessible(true);
        java.util.Properties mapping = (java.util.Properties)settings.get(dir.ds.getDataStoreMetaConfiguration());
        mapping.setProperty("Organization/ObjectClass", "organization,organizationalUnit");
        mapping.setProperty("Organization/NamingAttribute", "o,ou");
        // Built after the edit; the bare "(Sales)" filter is expected to match on the naming
        // attributes and find o=Sales.
        assertEquals(set("o=Sales,o=Acme"), dns(new LdapOrganization(dir.ds).findEntitiesByFilter(
            root, EntityType.ORG, "(Sales)", true, dir.ctx)));
    }

    @Test
    public void entityIdFromLocationIsTypedByObjectClass() throws Exception {
        // The type comes from the object class, not the RDN attribute: cn=Dev is a ROLE, while
        // cn=h1 is a HOST.
        assertEquals(EntityType.ORG, at("o=Sales,o=Acme").getEntityType());
        assertEquals(EntityType.DOMAIN, at("dc=lab,o=Acme").getEntityType());
        assertEquals(EntityType.ROLE, at("cn=Dev,cn=Staff,o=Acme").getEntityType());
        assertEquals(EntityType.HOST, at("cn=h1,ou=Hosts,dc=lab,o=Acme").getEntityType());
        assertEquals("Smith, Anna", at("uid=asmith,ou=People,o=Acme").getDisplayName());
        // ou=People is a container and no entity, so it fails with the same code as a DN that
        // doesn't exist.
        assertEquals(RegistryException.ERROR_OCCURRED, Directory.codeOf(() -> at("ou=People,o=Acme")));
        assertEquals(RegistryException.ERROR_OCCURRED, Directory.codeOf(() -> at("o=Missing,o=Acme")));
    }
}
