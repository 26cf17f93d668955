/*
 * Builds a data store, organization and ConfigDataManager from a bootstrap file, then writes a
 * width and a finalized title into an organization-level policy group. It then writes a larger
 * width into the user's own policy group, trying along the way to change the inherited title.
 * Finally it reads the component merged for the user's group and prints it both as policy XML and
 * as one path-and-value line per property. Any RegistryException from these steps ends the run
 * with exit status 1.
 */
import com.sun.apoc.policy.cfgtree.ConfigDataManager;
import com.sun.apoc.policy.cfgtree.ConfigNode;
import com.sun.apoc.policy.cfgtree.NodeType;
import com.sun.apoc.policy.cfgtree.PropertyNodeImpl;
import com.sun.apoc.policy.common.EntityId;
import com.sun.apoc.policy.common.EntityType;
import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.PolicyGroupUse;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.datastore.DataStore;
import com.sun.apoc.policy.organization.LdapOrganization;
import com.sun.apoc.policy.pmgr.ClientContext;
import com.sun.apoc.policy.util.BootstrapData;

import java.util.Iterator;

/**
 * Example: the organization sets a window width and a finalized title, the
 * user jdoe overrides the width, and the user's merged settings are printed.
 */
public class Example {
    /**
     * Component name and first path segment of every node this example creates or reads.
     */
    private static final String COMPONENT = "org.example.Settings";

    public static void main(String[] args) {
        try {
            BootstrapData bs = new BootstrapData("example/bootstrap.properties");
            ClientContext ctx = new ClientContext("cn=Directory Manager", "secret");
            DataStore ds = DataStore.getDataStore(bs, ctx);
            LdapOrganization org = new LdapOrganization(ds);
            ConfigDataManager cdm = new ConfigDataManager(ds, org);
            // The data store and the manager are each given a reference to the other, so the
            // manager has to be built before it is registered here.
            ds.setConfigDataManager(cdm);
            cdm.setConfigDataLocaleName("en-US");

            EntityId user = org.findUserEntityId("jdoe", ctx);
            System.out.println("user: " + user.getDisplayName() + " (" + user.getLocation() + ")");

            EntityId root = org.getRootEntityId(EntityType.ORG, ctx);
            // FLAG_CREATE is passed so that a missing group is created instead of failing.
            PolicyGroupIdImpl orgGroup = (PolicyGroupIdImpl)ds.getPolicyGroupId(
                "OrganizationDefaults", root, PolicyGroupUse.USER, PolicyGroupIdImpl.FLAG_CREATE, ctx);
            PropertyNodeImpl width = (PropertyNodeImpl)cdm.createNode(
                COMPONENT + "/Window/Width", NodeType.PROPERTY, orgGroup, false, ctx);
            width.setValue("640");
            PropertyNodeImpl title = (PropertyNodeImpl)cdm.createNode(
                COMPONENT + "/Window/Title", NodeType.PROPERTY, orgGroup, false, ctx);
            title.setValue("Example Corp.");
            // Finalizing sets the marker with this node's path and origin; that is what later
            // marks the title read only in layers built on top of this one.
            title.protect(true);
            // Both nodes go to the organization group in one update; nodes not listed here are not
            // passed to updateNodes.
            cdm.updateNodes(new ConfigNode[] {width, title}, orgGroup, ctx);

            PolicyGroupIdImpl userGroup = (PolicyGroupIdImpl)ds.getPolicyGroupId(
                "PersonalSettings", user, PolicyGroupUse.USER, PolicyGroupIdImpl.FLAG_CREATE, ctx);
            cdm.flushNodeCache();
            PropertyNodeImpl userWidth = (PropertyNodeImpl)cdm.createNode(
                COMPONENT + "/Window/Width", NodeType.PROPERTY, userGroup, false, ctx);
            userWidth.setValue("1024");
            // The title is reached through the width node's parent in the user's tree; setValue
            // calls checkWritable, which throws RegistryException with ERROR_READONLY_ITEM when
            // the node is read only.
            try {
                ((PropertyNodeImpl)userWidth.getParent().getChild("Title")).setValue("Mine");
            }
            catch (RegistryException e) {
                // This inner catch only prints the error code, so a rejected title change does not
                // end the run.
                System.out.println("changing the title: " + e.getLocalizedErrorMessageCode());
            }
            // Only the width node is passed for the user group, so the attempted title change is
            // not passed to this update.
            cdm.updateNodes(new ConfigNode[] {userWidth}, userGroup, ctx);

            cdm.flushNodeCache();
            // The node returned for the component name is the root of the component tree read for
            // the user's group.
            ConfigNode merged = cdm.getNode(COMPONENT, userGroup, ctx);
            System.out.println("merged settings of " + user.getUniqueId() + ":");
            // A root node with no parent and a package set is written as the oor:component-data
            // element, with its subtree indented one tab per level.
            merged.printToStream("", System.out, 0);
            printValues(merged);
        }
        catch (RegistryException e) {
            System.err.println("error: " + e.getLocalizedErrorMessageCode() + " (" + e.getMessage() + ")");
            System.exit(1);
        }
    }

    /**
     * Walks the tree depth first and prints one line per property with its path and value.
     */
    private static void printValues(ConfigNode node) {
        if (node instanceof PropertyNodeImpl) {
            // isReadOnly is true for nodes made read only because they are finalized in an
            // inherited layer.
            System.out.println(node.getPath() + " = " + ((PropertyNodeImpl)node).getValue()
                               + (node.isReadOnly() ? "  (read only)" : ""));
        }
        // A property has no children vector, and getChildren then returns an empty iterator, so
        // the recursion stops at properties.
        for (Iterator it = node.getChildren(); it.hasNext(); ) {
            printValues((ConfigNode)it.next());
        }
    }
}
