/*
 * Tests policy groups in the LDAP store over a fresh directory for each test, with the sales org,
 * the Staff role and user jdoe resolved up front. Groups are either global, created with no
 * container, or owned by one entity. The tests look them up by name, entity and use, rename and
 * delete them, assign global groups to entities, reorder priorities, store component data, and
 * read the layered policy sets that LdapOrganization builds from parents, roles and the entity.
 * Failures are checked through their error codes with Directory.codeOf.
 */
package com.sun.apoc.policy;

import static org.junit.Assert.*;

import com.sun.apoc.policy.common.EntityId;
import com.sun.apoc.policy.common.EntityType;
import com.sun.apoc.policy.common.NodeKey;
import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.PolicyGroupUse;
import com.sun.apoc.policy.common.PolicyId;
import com.sun.apoc.policy.common.PolicySetId;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.datastore.ldap.LdapDataStore;
import com.sun.apoc.policy.organization.LdapOrganization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Policy groups and policies in LdapDataStore, and their layers through LdapOrganization. */
public class PolicyGroupTest {
    private Directory dir;
    private LdapDataStore ds;
    private LdapOrganization org;
    private EntityId root;
    private EntityId sales;
    private EntityId staff;
    private EntityId jdoe;

    @Before
    public void setUp() throws Exception {
        dir = new Directory();
        ds = dir.ds;
        org = dir.org;
        root = org.getRootEntityId(EntityType.ORG, dir.ctx);
        sales = org.getEntityIdFromLocation("o=Sales,o=Acme", dir.ctx);
        staff = org.getEntityIdFromLocation("cn=Staff,o=Acme", dir.ctx);
        // jdoe is found by uid rather than by DN.
        jdoe = org.findUserEntityId("jdoe", dir.ctx);
    }

    @After
    public void tearDown() {
        dir.close();
    }

    private PolicyGroupIdImpl create(EntityId eid, String name, PolicyGroupUse use) throws Exception {
        // Flags 0 request no special behaviour; a null entity makes the group global, with a null
        // container.
        return (PolicyGroupIdImpl)ds.createPolicyGroup(eid, name, use, 0, dir.ctx);
    }

    /**
     * Takes Object[] so it can also read the toArray of a collection; each element must be a
     * PolicySetId.
     */
    private static List<String> names(Object[] groups) {
        List<String> names = new ArrayList<String>();
        for (Object group : groups) {
            names.add(((PolicySetId)group).getName());
        }
        return names;
    }

    @Test
    public void createsFindsRenamesAndDeletesGroups() throws Exception {
        // The overload without an entity creates a global group.
        PolicyGroupIdImpl global = (PolicyGroupIdImpl)ds.createPolicyGroup("Base", PolicyGroupUse.USER, 0, dir.ctx);
        create(null, "Servers", PolicyGroupUse.HOST);
        PolicyGroupIdImpl own = create(sales, "SalesDefaults", PolicyGroupUse.USER);
        assertNull(global.getContainerId());
        assertEquals(sales, own.getContainerId());
        assertEquals(global, ds.getPolicyGroupId("Base", dir.ctx));
        assertEquals(own, ds.getPolicyGroupId(sales, PolicyGroupUse.USER, dir.ctx));
        assertEquals(own, ds.findPolicyGroup("SalesDefaults", sales, PolicyGroupUse.USER, dir.ctx));
        // The use must match as well as the name and owner.
        assertNull(ds.findPolicyGroup("SalesDefaults", sales, PolicyGroupUse.HOST, dir.ctx));
        // getPolicyGroups lists global groups of one use only, so the owned SalesDefaults is
        // absent.
        assertEquals(Arrays.asList("Base"), names(ds.getPolicyGroups(PolicyGroupUse.USER, dir.ctx)));
        assertEquals(Arrays.asList("Servers"), names(ds.getPolicyGroups(PolicyGroupUse.HOST, dir.ctx)));
        // FLAG_CREATE creates the group when it is missing; the lookup with flags 0 then finds the
        // same group.
        PolicySetId created = ds.getPolicyGroupId("Mine", jdoe, PolicyGroupUse.USER,
                                                  PolicyGroupIdImpl.FLAG_CREATE, dir.ctx);
        assertEquals(created, ds.getPolicyGroupId("Mine", jdoe, PolicyGroupUse.USER, 0, dir.ctx));
        assertTrue(ds.isEntityWritable(jdoe, dir.ctx));
        assertFalse(ds.isEntityWritable(new EntityId(EntityType.ORG, "o=Missing,o=Acme", false, 1), dir.ctx));

        // Data stored before the rename must still be readable under the new name.
        ds.storePolicy(own, "org.example.Settings", "<data/>", dir.ctx);
        ds.renamePolicyGroup(own, "SalesGroup", dir.ctx);
        PolicySetId renamed = ds.findPolicyGroup("SalesGroup", sales, PolicyGroupUse.USER, dir.ctx);
        assertEquals(Arrays.asList("<data/>"), Arrays.asList(ds.getPolicies(renamed, new String[] {"org.example.Settings"}, dir.ctx)));
        ds.deletePolicyGroups(new PolicySetId[] {renamed}, dir.ctx);
        assertNull(ds.findPolicyGroup("SalesGroup", sales, PolicyGroupUse.USER, dir.ctx));
        ds.createPolicyGroup(sales, "SalesGroup", PolicyGroupUse.USER, 0, dir.ctx);
        // The recreated group starts empty, so deleting a group also removed its policies.
        assertEquals(0, ds.listComponents(ds.findPolicyGroup("SalesGroup", sales, PolicyGroupUse.USER, dir.ctx), dir.ctx).length);
    }

    @Test
    public void refusesDuplicateMissingAndUnwritableGroups() throws Exception {
        PolicyGroupIdImpl global = create(null, "Base", PolicyGroupUse.USER);
        PolicyGroupIdImpl own = create(sales, "Own", PolicyGroupUse.USER);
        // Names must be unique whatever the use: a HOST group cannot take the name of an existing
        // USER group.
        assertEquals(RegistryException.ERROR_POLICYGROUP_NAME_EXISTS, Directory.codeOf(() -> create(null, "Base", PolicyGroupUse.HOST)));
        assertEquals(RegistryException.ERROR_POLICYGROUP_NAME_EXISTS, Directory.codeOf(() -> create(sales, "Own", PolicyGroupUse.HOST)));
        // Renaming a group to its own current name is refused too.
        assertEquals(RegistryException.ERROR_POLICYGROUP_NAME_EXISTS, Directory.codeOf(() -> ds.renamePolicyGroup(own, "Own", dir.ctx)));
        ds.assignPolicyGroupsToEntity(sales, new PolicySetId[] {global}, dir.ctx);
        // Once Base is assigned to sales it is expected to clash with sales' own group "Own", and
        // the failed rename leaves Base unchanged.
        assertEquals(RegistryException.ERROR_POLICYGROUP_NAME_EXISTS, Directory.codeOf(() -> ds.renamePolicyGroup(global, "Own", dir.ctx)));
        assertEquals(global, ds.getPolicyGroupId("Base", dir.ctx));
        // Both the assigned global group and the owned group are listed, global first.
        assertEquals(Arrays.asList(global, own), Arrays.asList(ds.getAllPolicyGroupsForEntity(sales, PolicyGroupUse.USER, dir.ctx)));
        assertEquals(RegistryException.ERROR_POLICYGROUP_DOESNT_EXIST, Directory.codeOf(() -> ds.getPolicyGroupId("Nothing", dir.ctx)));
        assertEquals(RegistryException.ERROR_POLICYGROUP_DOESNT_EXIST, Directory.codeOf(() ->
            ds.getPolicyGroupId("Nothing", sales, PolicyGroupUse.USER, 0, dir.ctx)));
        assertEquals(RegistryException.ERROR_POLICYGROUP_DOESNT_EXIST, Directory.codeOf(() ->
            ds.getPolicyGroupId(root, PolicyGroupUse.HOST, dir.ctx)));
        EntityId missing = new EntityId(EntityType.ORG, "o=Missing,o=Acme", false, 1);
        // Creating a group under an entry that does not exist fails as an LDAP creation error.
        assertEquals(RegistryException.ERROR_LDAP_POLICYGROUP_CREATION, Directory.codeOf(() ->
            create(missing, "X", PolicyGroupUse.USER)));
        // After deletion the stale id is refused by every call, a second delete included.
        ds.deletePolicyGroups(new PolicySetId[] {global}, dir.ctx);
        assertEquals(RegistryException.ERROR_POLICYGROUP_DOESNT_EXIST, Directory.codeOf(() ->
            ds.deletePolicyGroups(new PolicySetId[] {global}, dir.ctx)));
        assertEquals(RegistryException.ERROR_POLICYGROUP_DOESNT_EXIST, Directory.codeOf(() ->
            ds.renamePolicyGroup(global, "Other", dir.ctx)));
        assertEquals(RegistryException.ERROR_POLICYGROUP_DOESNT_EXIST, Directory.codeOf(() ->
            ds.storePolicy(global, "org.example.Settings", "<data/>", dir.ctx)));
        assertEquals(RegistryException.ERROR_POLICYGROUP_DOESNT_EXIST, Directory.codeOf(() ->
            ds.assignPolicyGroupsToEntity(sales, new PolicySetId[] {global}, dir.ctx)));
    }

    @Test
    public void assignsGlobalGroupsToEntities() throws Exception {
        PolicyGroupIdImpl base = create(null, "Base", PolicyGroupUse.USER);
        ds.assignPolicyGroupsToEntity(sales, new PolicySetId[] {base}, dir.ctx);
        ds.assignPolicyGroupsToEntity(staff, new PolicySetId[] {base}, dir.ctx);
        assertEquals(Arrays.asList(base), Arrays.asList(ds.getPolicyGroupsAssignedToEntity(sales, PolicyGroupUse.USER, dir.ctx)));
        // Compared as sets, because the order of assigned entities is not asserted.
        assertEquals(new HashSet<EntityId>(Arrays.asList(sales, staff)),
                     new HashSet<EntityId>(Arrays.asList(org.getEntitiesForPolicyGroup(base, dir.ctx))));
        // A rename keeps the assignments: staff sees the group under its new name.
        ds.renamePolicyGroup(base, "Renamed", dir.ctx);
        PolicyGroupIdImpl renamed = (PolicyGroupIdImpl)ds.getPolicyGroupId("Renamed", dir.ctx);
        assertEquals(Arrays.asList(renamed), Arrays.asList(ds.getPolicyGroupsAssignedToEntity(staff, PolicyGroupUse.USER, dir.ctx)));
        ds.unassignPolicyGroupsFromEntity(sales, new PolicySetId[] {renamed}, dir.ctx);
        assertEquals(0, ds.getPolicyGroupsAssignedToEntity(sales, PolicyGroupUse.USER, dir.ctx).length);
        assertEquals(Arrays.asList(staff), Arrays.asList(org.getEntitiesForPolicyGroup(renamed, dir.ctx)));
        PolicyGroupIdImpl own = create(sales, "Own", PolicyGroupUse.USER);
        // For an owned group, the only entity listed is its container.
        assertEquals(Arrays.asList(sales), Arrays.asList(org.getEntitiesForPolicyGroup(own, dir.ctx)));
        ds.deletePolicyGroups(new PolicySetId[] {renamed}, dir.ctx);
        // Deleting a global group also removes it from the entities it was assigned to.
        assertEquals(0, ds.getAllPolicyGroupsForEntity(staff, PolicyGroupUse.USER, dir.ctx).length);
    }

    @Test
    public void prioritiesOrderTheGroupsLowestFirst() throws Exception {
        PolicyGroupIdImpl a = create(sales, "A", PolicyGroupUse.USER);
        PolicyGroupIdImpl b = create(sales, "B", PolicyGroupUse.USER);
        PolicyGroupIdImpl c = create(sales, "C", PolicyGroupUse.USER);
        // New groups are listed in creation order.
        assertEquals(Arrays.asList("A", "B", "C"), names(ds.getAllPolicyGroupsForEntity(sales, PolicyGroupUse.USER, dir.ctx)));
        // The array is read highest priority first: getPolicyGroupPriorities returns it as given,
        // A, C, B, while getAllPolicyGroupsForEntity lists the reverse, B, C, A.
        ds.setPolicyGroupPriorities(new PolicySetId[] {a, c, b}, false, dir.ctx);
        assertEquals(Arrays.asList("B", "C", "A"), names(ds.getAllPolicyGroupsForEntity(sales, PolicyGroupUse.USER, dir.ctx)));
        assertEquals(Arrays.asList("A", "C", "B"), names(ds.getPolicyGroupPriorities(sales, PolicyGroupUse.USER, dir.ctx).toArray()));

        b.setPriority(3);
        // Setting b to 3 clashes with another group; after the check, B is expected to sit between
        // C and A.
        ds.checkForPriorityConflict(b, dir.ctx);
        assertEquals(Arrays.asList("C", "B", "A"), names(ds.getAllPolicyGroupsForEntity(sales, PolicyGroupUse.USER, dir.ctx)));

        // A repeated group, a list shorter than the entity's groups, owned groups with the global
        // flag true, and a global group mixed into owned ones are each refused; a list holding
        // only global groups with true is accepted.
        assertEquals(RegistryException.ERROR_PRIORITY_EXISTS, Directory.codeOf(() ->
            ds.setPolicyGroupPriorities(new PolicySetId[] {a, a, b}, false, dir.ctx)));
        assertEquals(RegistryException.ERROR_PRIORITIES_INCORRECT, Directory.codeOf(() ->
            ds.setPolicyGroupPriorities(new PolicySetId[] {a, b}, false, dir.ctx)));
        assertEquals(RegistryException.ERROR_PRIORITIES_INVALID, Directory.codeOf(() ->
            ds.setPolicyGroupPriorities(new PolicySetId[] {a, b, c}, true, dir.ctx)));
        PolicyGroupIdImpl global = create(null, "G", PolicyGroupUse.USER);
        assertEquals(RegistryException.ERROR_PRIORITIES_INVALID, Directory.codeOf(() ->
            ds.setPolicyGroupPriorities(new PolicySetId[] {a, b, global}, false, dir.ctx)));
        ds.setPolicyGroupPriorities(new PolicySetId[] {global}, true, dir.ctx);
    }

    @Test
    public void storesAndReadsPolicies() throws Exception {
        PolicyGroupIdImpl group = create(sales, "Own", PolicyGroupUse.USER);
        ds.storePolicy(group, "org.example.MyComp", "<one/>", dir.ctx);
        // Writes through a NodeKey with its fields set directly; component names are
        // case-sensitive, so MyComp and mycomp are separate components.
        NodeKey key = new NodeKey();
        key.mGroupLayer = group;
        key.mComponentName = "org.example.mycomp";
        ds.writeComponent(key, "<two/>", dir.ctx);
        assertEquals(Arrays.asList("org.example.MyComp", "org.example.mycomp"),
                     new ArrayList<String>(new java.util.TreeSet<String>(Arrays.asList(ds.listComponents(group, dir.ctx)))));
        PolicyId pid = new PolicyId("org.example.MyComp", group);
        // readPolicy fills the data and timestamp into pid itself.
        ds.readPolicy(pid, false, dir.ctx);
        assertEquals("<one/>", pid.getData());
        assertNotNull(pid.getTimeStamp());
        // A component the group lacks yields null at its position.
        assertEquals(Arrays.asList("<two/>", null),
                     Arrays.asList(ds.getPolicies(group, new String[] {"org.example.mycomp", "org.example.None"}, dir.ctx)));
        PolicyId[] pids = ds.getPolicyIds(group, new String[] {"org.example.MyComp"}, true, dir.ctx);
        assertEquals(1, pids.length);
        assertEquals("<one/>", pids[0].getData());
        assertEquals(0, ds.getPolicyIds(group, new String[0], true, dir.ctx).length);
        PolicyGroupIdImpl other = create(sales, "Other", PolicyGroupUse.HOST);
        ds.storePolicy(other, "org.example.MyComp", "<three/>", dir.ctx);
        // With false, the policies of every group at the same container are returned, so the HOST
        // group "Other" appears too; true keeps to the given group.
        pids = ds.getPolicyIds(group, new String[] {"org.example.MyComp"}, false, dir.ctx);
        assertEquals(new HashSet(Arrays.asList(group, other)),
                     new HashSet(Arrays.asList(pids[0].getPolicySetId(), pids[1].getPolicySetId())));
        assertEquals(1, ds.getPolicyIds(group, new String[] {"org.example.MyComp"}, true, dir.ctx).length);
        // Names are merged across groups: {MyComp, mycomp} with {MyComp} gives 2.
        assertEquals(2, ds.getComponentList(new PolicySetId[] {group, other}, dir.ctx).length);
        // Writing null removes the component.
        ds.writeComponent(key, null, dir.ctx);
        assertEquals(Arrays.asList("org.example.MyComp"), Arrays.asList(ds.listComponents(group, dir.ctx)));
    }

    @Test
    public void layersAreParentsThenRolesThenTheEntity() throws Exception {
        PolicyGroupIdImpl rootGroup = create(root, "RootGroup", PolicyGroupUse.USER);
        PolicyGroupIdImpl salesGroup = create(sales, "SalesGroup", PolicyGroupUse.USER);
        PolicyGroupIdImpl roleGroup = create(null, "RoleGroup", PolicyGroupUse.USER);
        PolicyGroupIdImpl userGroup = create(jdoe, "UserGroup", PolicyGroupUse.USER);
        ds.assignPolicyGroupsToEntity(org.getEntityIdFromLocation("cn=Dev,cn=Staff,o=Acme", dir.ctx),
                                      new PolicySetId[] {roleGroup}, dir.ctx);
        create(sales, "HostGroup", PolicyGroupUse.HOST);
        // Layers run from the root's group to sales, then the role's assigned group, then jdoe's
        // own; the HOST group is left out for a user.
        assertEquals(Arrays.asList(rootGroup, salesGroup, roleGroup, userGroup),
                     Arrays.asList(org.getLayeredPolicySetIds(jdoe, dir.ctx)));
        ds.storePolicy(rootGroup, "org.example.Settings", "<root/>", dir.ctx);
        ds.storePolicy(roleGroup, "org.example.Settings", "<role/>", dir.ctx);
        ds.storePolicy(userGroup, "org.example.Settings", "<user/>", dir.ctx);
        // salesGroup holds no Settings, so the first component's layer has only three entries and
        // the role group sits at index 1.
        PolicyId[][] layers = org.getLayeredPolicies(jdoe, new String[] {"org.example.Settings"}, false, dir.ctx);
        List<String> data = new ArrayList<String>();
        for (PolicyId pid : layers[0]) {
            data.add(pid.getData());
        }
        assertEquals(Arrays.asList("<root/>", "<role/>", "<user/>"), data);
        assertEquals(roleGroup, layers[0][1].getPolicySetId());
        assertEquals(3, org.getLayeredPolicies(jdoe, "org.example.Settings", dir.ctx).length);
        // Null is returned when the group has no data for the component.
        assertNull(org.getPolicyId("org.example.Settings", salesGroup, true, dir.ctx));
    }
}
