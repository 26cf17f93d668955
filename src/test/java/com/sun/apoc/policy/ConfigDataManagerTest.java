/*
 * Tests ConfigDataManager against the data store, organization and client context that a Directory
 * fixture supplies. setUp creates three user policy groups on the root organization, the Sales
 * organization and user jdoe, and the merge tests read them as layers from root up to the user.
 * Tests store XML component data, then read it back as ConfigNode trees from a single group, from
 * an entity's merged layers or from two explicit groups. Other tests write changes with
 * updateNodes, check the read-only, finalized and mandatory guards through the codes that
 * Directory.codeOf returns, and count organization reads to observe the cache.
 */
package com.sun.apoc.policy;

import static org.junit.Assert.*;

import com.sun.apoc.policy.cfgtree.ConfigDataManager;
import com.sun.apoc.policy.cfgtree.ConfigNode;
import com.sun.apoc.policy.cfgtree.NodeType;
import com.sun.apoc.policy.cfgtree.PropertyNodeImpl;
import com.sun.apoc.policy.common.EntityId;
import com.sun.apoc.policy.common.EntityType;
import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.PolicyGroupUse;
import com.sun.apoc.policy.common.PolicyId;
import com.sun.apoc.policy.common.PolicySetId;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.datastore.ldap.LdapDataStore;
import com.sun.apoc.policy.organization.LdapOrganization;
import com.sun.apoc.policy.pmgr.ClientContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Reading, merging and writing configuration trees through ConfigDataManager. */
public class ConfigDataManagerTest {
    /**
     * Full component name, package plus name; it matches oor:package and oor:name in data(), and
     * every node path starts with it followed by "/".
     */
    private static final String COMPONENT = "org.example.Settings";

    private Directory dir;
    private LdapDataStore ds;
    private ConfigDataManager cdm;
    private EntityId jdoe;
    private PolicyGroupIdImpl rootGroup;
    private PolicyGroupIdImpl salesGroup;
    private PolicyGroupIdImpl userGroup;

    @Before
    public void setUp() throws Exception {
        dir = new Directory();
        ds = dir.ds;
        cdm = dir.cdm;
        LdapOrganization org = dir.org;
        // The root organization entity and jdoe's entity anchor the groups, with Sales taken from
        // its location, so that reads through userGroup see all three layers.
        EntityId root = org.getRootEntityId(EntityType.ORG, dir.ctx);
        jdoe = org.findUserEntityId("jdoe", dir.ctx);
        rootGroup = (PolicyGroupIdImpl)ds.createPolicyGroup(root, "RootGroup", PolicyGroupUse.USER, 0, dir.ctx);
        salesGroup = (PolicyGroupIdImpl)ds.createPolicyGroup(org.getEntityIdFromLocation("o=Sales,o=Acme", dir.ctx),
                                                             "SalesGroup", PolicyGroupUse.USER, 0, dir.ctx);
        userGroup = (PolicyGroupIdImpl)ds.createPolicyGroup(jdoe, "UserGroup", PolicyGroupUse.USER, 0, dir.ctx);
    }

    @After
    public void tearDown() {
        dir.close();
    }

    /**
     * Wraps body in the component-data root element for org.example.Settings; tests that need
     * other root attributes edit the returned string with replace.
     */
    private static String data(String body) {
        return "<oor:component-data xmlns:oor=\"http://openoffice.org/2001/registry\" "
            + "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" oor:package=\"org.example\" oor:name=\"Settings\">"
            + body + "</oor:component-data>";
    }

    private void store(PolicySetId group, String body) throws Exception {
        ds.storePolicy(group, COMPONENT, data(body), dir.ctx);
    }

    /**
     * Builds a string-typed property holding one value with no xml:lang; name and value are
     * inserted without escaping, so callers pass plain text.
     */
    private static String prop(String name, String value) {
        return "<prop oor:name=\"" + name + "\" oor:type=\"xs:string\"><value>" + value + "</value></prop>";
    }

    /**
     * Resolves the path through cdm and casts the result to PropertyNodeImpl, so it suits property
     * paths only; a path that does not resolve gives null.
     */
    private String value(String path, PolicyGroupIdImpl group) throws Exception {
        ConfigNode node = cdm.getNode(COMPONENT + "/" + path, group, dir.ctx);
        return (node == null) ? null : ((PropertyNodeImpl)node).getValue();
    }

    /**
     * Keeps the iterator's order, so the assertions comparing against ordered lists also check the
     * order in which children are kept.
     */
    private static List<String> childNames(ConfigNode node) {
        List<String> names = new ArrayList<String>();
        for (Iterator it = node.getChildren(); it.hasNext(); ) {
            names.add(((ConfigNode)it.next()).getName());
        }
        return names;
    }

    /**
     * Returns the raw XML stored for the component in the group, bypassing the manager, to see
     * exactly what updateNodes wrote.
     */
    private String stored(PolicySetId group) throws Exception {
        return ds.getPolicies(group, new String[] {COMPONENT}, dir.ctx)[0];
    }

    @Test
    public void readsTheComponentOfAGroup() throws Exception {
        // Window is finalized and holds the mandatory Title, and Zoom sits at the top level, so
        // the top node lists Window then Zoom.
        store(rootGroup, "<node oor:name=\"Window\" oor:finalized=\"true\">" + prop("Width", "640")
              + "<prop oor:name=\"Title\" oor:mandatory=\"true\"><value>Hello</value></prop></node>" + prop("Zoom", "1"));
        ConfigNode top = cdm.getNode(COMPONENT, rootGroup, dir.ctx);
        assertEquals("Settings", top.getName());
        assertEquals("org.example", top.getPackage());
        assertEquals(java.util.Arrays.asList("Window", "Zoom"), childNames(top));
        ConfigNode width = cdm.getNode(COMPONENT + "/Window/Width", rootGroup, dir.ctx);
        assertEquals("org.example.Settings/Window/Width", width.getPath());
        assertEquals(NodeType.PROPERTY, width.getNodeType());
        assertEquals(NodeType.NODE, width.getParent().getNodeType());
        assertEquals("640", ((PropertyNodeImpl)width).getValue());
        assertTrue(width.getParent().isFinalized());
        // The origin is the group the node came from; here only rootGroup holds data.
        assertEquals(rootGroup, width.getOrigin());
        assertTrue(cdm.getNode(COMPONENT + "/Window/Title", rootGroup, dir.ctx).isMandatory());
        assertFalse(cdm.getNode(COMPONENT + "/Zoom", rootGroup, dir.ctx).isMandatory());
        // A path through a missing node, or an unknown component, gives null rather than an
        // exception.
        assertNull(cdm.getNode(COMPONENT + "/Window/Missing/Width", rootGroup, dir.ctx));
        assertNull(cdm.getNode("org.example.Other", rootGroup, dir.ctx));
        // Truncated XML in salesGroup makes the read fail with ERROR_POLICY_READ instead of
        // returning null.
        ds.storePolicy(salesGroup, COMPONENT, "<oor:component-data", dir.ctx);
        assertEquals(RegistryException.ERROR_POLICY_READ, Directory.codeOf(() -> cdm.getNode(COMPONENT, salesGroup, dir.ctx)));
    }

    @Test
    public void mergesTheLayersOfAnEntity() throws Exception {
        // Root data that is not component-data yields no tree when read through userGroup.
        ds.storePolicy(rootGroup, COMPONENT, "<empty/>", dir.ctx);
        assertNull(cdm.getNode(COMPONENT, userGroup, dir.ctx));
        store(rootGroup, "<node oor:name=\"Window\">" + prop("Width", "640") + prop("Height", "480") + "</node>"
              + "<node oor:name=\"Locked\" oor:finalized=\"true\">" + prop("Color", "red") + "</node>" + prop("Gone", "x")
              + "<node oor:name=\"Box\">" + prop("A", "1") + "</node>");
        // Sales overrides Width, adds Depth, replaces Box with only B, tries to recolour Locked
        // and removes Gone, and the user overrides only Height. The expected merge is Width 800,
        // Height 600, Depth 3, no Gone, and a dynamic Box holding only B, while Color stays red
        // because root finalized Locked.
        store(salesGroup, "<node oor:name=\"Window\">" + prop("Width", "800") + prop("Depth", "3") + "</node>"
              + "<node oor:name=\"Box\" oor:op=\"replace\">" + prop("B", "2") + "</node>"
              + "<node oor:name=\"Locked\">" + prop("Color", "blue") + "</node>"
              + "<prop oor:name=\"Gone\" oor:op=\"remove\"/>");
        store(userGroup, "<node oor:name=\"Window\">" + prop("Height", "600") + "</node>");
        assertEquals("800", value("Window/Width", userGroup));
        assertEquals("600", value("Window/Height", userGroup));
        assertEquals("3", value("Window/Depth", userGroup));
        assertNull(value("Gone", userGroup));
        ConfigNode box = cdm.getNode(COMPONENT + "/Box", userGroup, dir.ctx);
        assertEquals(java.util.Arrays.asList("B"), childNames(box));
        assertTrue(box.isDynamic());
        assertEquals("red", value("Locked/Color", userGroup));
        ConfigNode color = cdm.getNode(COMPONENT + "/Locked/Color", userGroup, dir.ctx);
        assertTrue(color.isReadOnly());
        // The finalize came from the root group and was set on Locked, not on Color itself.
        assertEquals(rootGroup, color.getOriginOfFinalized());
        assertEquals(COMPONENT + "/Locked", color.getNameOfNodeWhereFinalizedSet());
        assertFalse(cdm.getNode(COMPONENT + "/Window/Width", userGroup, dir.ctx).isReadOnly());

        // Lang is finalized in the user's own group, so Title is not read-only when read through
        // that group.
        store(userGroup, "<node oor:name=\"Window\"><node oor:name=\"Lang\" oor:finalized=\"true\">"
              + "<prop oor:name=\"Title\"><value xml:lang=\"en-US\">Hello</value><value xml:lang=\"de\">Hallo</value>"
              + "<value>Hi</value></prop></node></node>");
        // de-DE picks the de value, fr matches nothing and falls back to the value without
        // xml:lang, and en-US matches exactly.
        cdm.setConfigDataLocaleName("de-DE");
        assertEquals("Hallo", value("Window/Lang/Title", userGroup));
        assertFalse(cdm.getNode(COMPONENT + "/Window/Lang/Title", userGroup, dir.ctx).isReadOnly());
        cdm.setConfigDataLocaleName("fr");
        assertEquals("Hi", value("Window/Lang/Title", userGroup));
        cdm.setConfigDataLocaleName("en-US");
        assertEquals("Hello", value("Window/Lang/Title", userGroup));
    }

    @Test
    public void mergesTwoGroups() throws Exception {
        store(rootGroup, prop("A", "1") + prop("B", "2"));
        store(salesGroup, prop("B", "3") + prop("C", "4"));
        // Merging salesGroup with rootGroup gives children A, B, C in that order, and B is 3 from
        // salesGroup, the first group passed.
        ConfigNode merged = cdm.getNode(COMPONENT, salesGroup, rootGroup, dir.ctx);
        assertEquals(java.util.Arrays.asList("A", "B", "C"), childNames(merged));
        assertEquals("3", ((PropertyNodeImpl)merged.getChild("B")).getValue());
        assertEquals("4", ((PropertyNodeImpl)cdm.getNode(COMPONENT + "/C", salesGroup, rootGroup, dir.ctx)).getValue());
        // Global is created without an entity; merged explicitly with userGroup it shows E, but
        // userGroup alone does not, so Global is not among the user's layers.
        PolicyGroupIdImpl global = (PolicyGroupIdImpl)ds.createPolicyGroup("Global", PolicyGroupUse.USER, 0, dir.ctx);
        store(global, prop("E", "5"));
        cdm.setConfigDataLocaleName("en");
        assertNotNull(cdm.getNode(COMPONENT, global, userGroup, dir.ctx).getChild("E"));
        assertNull(cdm.getNode(COMPONENT + "/E", userGroup, dir.ctx));
    }

    @Test
    public void createsAndWritesTheDataOfAGroup() throws Exception {
        PolicyGroupIdImpl global = (PolicyGroupIdImpl)ds.createPolicyGroup("Global", PolicyGroupUse.USER, 0, dir.ctx);
        // The boolean is false for Width and true for Title and Extra; only Extra is checked
        // afterwards, and it reads back as dynamic.
        PropertyNodeImpl width = (PropertyNodeImpl)cdm.createNode(COMPONENT + "/Window/Width", NodeType.PROPERTY,
                                                                  global, false, dir.ctx);
        width.setValue("640");
        ConfigNode window = width.getParent();
        window.protect(true);
        PropertyNodeImpl title = (PropertyNodeImpl)cdm.createNode(COMPONENT + "/Window/Title", NodeType.PROPERTY,
                                                                  global, true, dir.ctx);
        // An ampersand, an accented letter and a surrogate pair check that the written XML escapes
        // and round-trips characters outside plain ASCII.
        title.setValue("Tom & Jerry \u00e9 \ud83d\ude00");
        title.setMandatory(true);
        ConfigNode extra = cdm.createNode(COMPONENT + "/Extra", NodeType.NODE, global, true, dir.ctx);
        // All three nodes are written in one call, and the reads that follow see each of them.
        cdm.updateNodes(new ConfigNode[] {width, title, extra}, global, dir.ctx);
        assertEquals("640", value("Window/Width", global));
        assertEquals("Tom & Jerry \u00e9 \ud83d\ude00", value("Window/Title", global));
        assertTrue(cdm.getNode(COMPONENT + "/Window", global, dir.ctx).isFinalized());
        assertTrue(cdm.getNode(COMPONENT + "/Window/Title", global, dir.ctx).isMandatory());
        assertTrue(cdm.getNode(COMPONENT + "/Extra", global, dir.ctx).isDynamic());

        PropertyNodeImpl height = (PropertyNodeImpl)cdm.createNode(COMPONENT + "/Window/Height", NodeType.PROPERTY,
                                                                   global, false, dir.ctx);
        height.setValue("480");
        // Writing only Height keeps Width, so an update adds to the stored data rather than
        // replacing it.
        cdm.updateNodes(new ConfigNode[] {height}, global, dir.ctx);
        assertEquals("640", value("Window/Width", global));
        assertEquals("480", value("Window/Height", global));
        ConfigNode stale = cdm.getNode(COMPONENT + "/Window/Width", global, dir.ctx);
        // Deleting a node read back from the store and passing it to updateNodes removes just that
        // property.
        stale.delete();
        cdm.updateNodes(new ConfigNode[] {stale}, global, dir.ctx);
        assertNull(value("Window/Width", global));
        assertEquals("480", value("Window/Height", global));
        ConfigNode top = cdm.getNode(COMPONENT, global, dir.ctx);
        ((PropertyNodeImpl)top.getChild("Window").getChild("Height")).setValue("500");
        // Passing the top node writes a change made deep in its subtree; deleting the top node and
        // updating leaves no component, so getNode returns null.
        cdm.updateNodes(new ConfigNode[] {top}, global, dir.ctx);
        assertEquals("500", value("Window/Height", global));
        top.delete();
        cdm.updateNodes(new ConfigNode[] {top}, global, dir.ctx);
        assertNull(cdm.getNode(COMPONENT, global, dir.ctx));

        // Localized data is stored directly, then another property is written under en-US; reading
        // under de still gives Hallo, so the write kept the other locale's value.
        store(global, "<prop oor:name=\"Hi\"><value xml:lang=\"en-US\">Hello</value><value xml:lang=\"de\">Hallo</value></prop>");
        cdm.setConfigDataLocaleName("en-US");
        ConfigNode other = cdm.createNode(COMPONENT + "/Other", NodeType.PROPERTY, global, false, dir.ctx);
        cdm.updateNodes(new ConfigNode[] {other}, global, dir.ctx);
        cdm.setConfigDataLocaleName("de");
        assertEquals("Hallo", value("Hi", global));
    }

    @Test
    public void writesOnlyWhatTheEntityItselfSets() throws Exception {
        store(rootGroup, "<node oor:name=\"Window\">" + prop("Width", "640") + prop("Height", "480") + prop("Gone", "x")
              + "<prop oor:name=\"Hi\"><value xml:lang=\"en-US\">Hello</value><value xml:lang=\"de\">Hallo</value></prop>"
              + "</node><node oor:name=\"Extras\" oor:op=\"replace\">" + prop("Tip", "yes") + prop("Hint", "h") + "</node>");
        // The root group's data is kept to prove that edits made through userGroup leave it
        // untouched.
        String parentData = stored(rootGroup);
        cdm.setConfigDataLocaleName("en-US"); // the merged tree that the edits change is cached per locale
        PropertyNodeImpl width = (PropertyNodeImpl)cdm.createNode(COMPONENT + "/Window/Width", NodeType.PROPERTY,
                                                                  userGroup, false, dir.ctx);
        // createNode on an inherited path returns a node that already carries the merged value
        // 640.
        assertEquals("640", width.getValue());
        width.setValue("1024");
        PropertyNodeImpl added = (PropertyNodeImpl)cdm.createNode(COMPONENT + "/Window/Depth", NodeType.PROPERTY,
                                                                  userGroup, false, dir.ctx);
        added.setValue("3");
        // Gone is deleted, Height protected and Extras/Tip changed on nodes of the same merged
        // tree, yet only width and added go to updateNodes; the checks below show that all of
        // these changes still reach userGroup's data.
        ConfigNode gone = width.getParent().getChild("Gone");
        gone.delete();
        width.getParent().getChild("Height").protect(true);
        ((PropertyNodeImpl)cdm.getNode(COMPONENT + "/Extras/Tip", userGroup, dir.ctx)).setValue("no");
        cdm.updateNodes(new ConfigNode[] {width, added}, userGroup, dir.ctx);

        String own = stored(userGroup);
        // The user's data holds only its own differences: the new width, Depth and a remove for
        // Gone, without inherited values such as 640, 480, Hallo or the replaced Extras' Hint.
        assertTrue(own, own.contains("1024") && own.contains("Depth") && own.contains("oor:op=\"remove\""));
        assertFalse(own, own.contains("640") || own.contains("480") || own.contains("Hallo") || own.contains("Hint"));
        assertEquals(parentData, stored(rootGroup));
        // Flushing makes the following reads parse the stored data instead of the cached tree.
        cdm.flushNodeCache();
        assertEquals("1024", value("Window/Width", userGroup));
        assertEquals("480", value("Window/Height", userGroup));
        assertTrue(cdm.getNode(COMPONENT + "/Window/Height", userGroup, dir.ctx).isFinalized());
        assertNull(value("Window/Gone", userGroup));
        assertEquals("no", value("Extras/Tip", userGroup));
        assertEquals("h", value("Extras/Hint", userGroup));

        // A second write to the same group keeps the earlier remove, adds Depth 4 and still leaves
        // out the inherited Height.
        ConfigNode depth = cdm.createNode(COMPONENT + "/Window/Depth", NodeType.PROPERTY, userGroup, false, dir.ctx);
        ((PropertyNodeImpl)depth).setValue("4");
        cdm.updateNodes(new ConfigNode[] {depth}, userGroup, dir.ctx);
        own = stored(userGroup);
        assertTrue(own, own.contains("oor:op=\"remove\"") && own.contains("4") && !own.contains("480"));
    }

    @Test
    public void guardsReadOnlyFinalizedAndMandatoryNodes() throws Exception {
        store(rootGroup, "<node oor:name=\"Locked\" oor:finalized=\"true\">" + prop("Color", "red") + "</node>"
              + "<node oor:name=\"Open\">" + "<prop oor:name=\"Must\" oor:mandatory=\"true\"><value>1</value></prop>"
              + "</node>");
        // Root finalized Locked, so through userGroup every edit of it or of its child fails with
        // ERROR_READONLY_ITEM, and deleting an inherited mandatory property fails with
        // ERROR_MANDATORY_REMOVE.
        ConfigNode locked = cdm.getNode(COMPONENT + "/Locked", userGroup, dir.ctx);
        PropertyNodeImpl color = (PropertyNodeImpl)locked.getChild("Color");
        assertEquals(RegistryException.ERROR_READONLY_ITEM, Directory.codeOf(() -> color.setValue("blue")));
        assertEquals(RegistryException.ERROR_READONLY_ITEM, Directory.codeOf(() -> locked.protect(false)));
        assertEquals(RegistryException.ERROR_READONLY_ITEM, Directory.codeOf(() -> color.delete()));
        assertEquals(RegistryException.ERROR_READONLY_ITEM, Directory.codeOf(() -> locked.clear()));
        assertEquals(RegistryException.ERROR_READONLY_ITEM, Directory.codeOf(() -> color.setMandatory(true)));
        assertEquals(RegistryException.ERROR_MANDATORY_REMOVE, Directory.codeOf(() ->
            cdm.getNode(COMPONENT + "/Open/Must", userGroup, dir.ctx).delete()));
        assertEquals(RegistryException.ERROR_READONLY_ITEM, Directory.codeOf(() ->
            cdm.createNode(COMPONENT + "/Locked/New", NodeType.PROPERTY, userGroup, false, dir.ctx)));
        assertFalse(cdm.getNode(COMPONENT, userGroup, dir.ctx).isReadOnly());
        // Sales finalizes the component root; the mandatory Must can still be overridden to 2,
        // while B, which comes from that finalized layer, reads as read-only to the user.
        ds.storePolicy(salesGroup, COMPONENT, data("<node oor:name=\"Open\">" + prop("Must", "2") + "</node>" + prop("B", "5"))
                       .replace("oor:name=\"Settings\"", "oor:name=\"Settings\" oor:finalized=\"true\""), dir.ctx);
        assertEquals("2", value("Open/Must", userGroup));
        assertTrue(cdm.getNode(COMPONENT + "/B", userGroup, dir.ctx).isReadOnly());

        // Through its own group a finalized node is not read-only; unprotecting Color fails with
        // ERROR_UNPROTECT_ITEM, while unprotecting its parent Locked leaves Color no longer
        // finalized.
        ConfigNode own = cdm.getNode(COMPONENT + "/Locked/Color", rootGroup, dir.ctx);
        assertFalse(own.isReadOnly());
        assertEquals(RegistryException.ERROR_UNPROTECT_ITEM, Directory.codeOf(() -> own.protect(false)));
        own.getParent().protect(false);
        assertFalse(own.isFinalized());
        // An UNKNOWN node type gives ERROR_OCCURRED, and a component name without a package part
        // gives ERROR_PATH_INVALID.
        assertEquals(RegistryException.ERROR_OCCURRED, Directory.codeOf(() ->
            cdm.createNode(COMPONENT + "/X", NodeType.UNKNOWN, rootGroup, false, dir.ctx)));
        assertEquals(RegistryException.ERROR_PATH_INVALID, Directory.codeOf(() ->
            cdm.createNode("NoPackage/X", NodeType.PROPERTY, salesGroup, false, dir.ctx)));
    }

    @Test
    public void cachesMergedTreesPerGroupAndLocale() throws Exception {
        // A one-element array lets the anonymous subclass bump a counter that the test body reads
        // back.
        final int[] reads = new int[1];
        LdapOrganization counting = new LdapOrganization(ds) {
            public PolicyId[][] getLayeredPolicies(EntityId eid, String[] names, boolean getData, ClientContext ctx)
                throws RegistryException {
                reads[0]++;
                return super.getLayeredPolicies(eid, names, getData, ctx);
            }
        };
        // A separate manager over the counting organization makes each layered read visible in
        // reads[0].
        ConfigDataManager cached = new ConfigDataManager(ds, counting);
        store(rootGroup, prop("A", "1"));
        ds.storePolicy(rootGroup, "org.example.Other", data("").replace("\"Settings\"", "\"Other\""), dir.ctx);
        // With no locale set, both reads go to the organization (count 2); after setting en the
        // first read is cached (3) and the second returns the same object, and after a flush the
        // next read goes to the organization again (4).
        cached.getNode(COMPONENT, userGroup, dir.ctx);
        cached.getNode(COMPONENT, userGroup, dir.ctx);
        assertEquals(2, reads[0]);
        cached.setConfigDataLocaleName("en");
        ConfigNode first = cached.getNode(COMPONENT, userGroup, dir.ctx);
        assertSame(first, cached.getNode(COMPONENT, userGroup, dir.ctx));
        assertEquals(3, reads[0]);
        cached.flushNodeCache();
        cached.getNode(COMPONENT, userGroup, dir.ctx);
        assertEquals(4, reads[0]);

        // With room for one entry the count moves from 4 to 6 over these three calls: Settings is
        // read again, Other is read once and then served from cache, and Settings needs a further
        // read (7) once Other holds the only entry.
        cached.setMaximumCacheEntries(1);
        cached.getNode(COMPONENT, userGroup, dir.ctx);
        cached.getNode("org.example.Other", userGroup, dir.ctx);
        cached.getNode("org.example.Other", userGroup, dir.ctx);
        assertEquals(6, reads[0]);
        cached.getNode(COMPONENT, userGroup, dir.ctx);
        assertEquals(7, reads[0]);

        // Creating and writing a node in Global and then reading Settings for userGroup again
        // costs exactly one more organization read, bringing the count to 8.
        PolicyGroupIdImpl global = (PolicyGroupIdImpl)ds.createPolicyGroup("Global", PolicyGroupUse.USER, 0, dir.ctx);
        ConfigNode node = cached.createNode(COMPONENT + "/B", NodeType.PROPERTY, global, false, dir.ctx);
        cached.updateNodes(new ConfigNode[] {node}, global, dir.ctx);
        cached.getNode(COMPONENT, userGroup, dir.ctx);
        assertEquals(8, reads[0]);
    }
}
