package com.sun.apoc.policy.cfgtree;

import com.sun.apoc.policy.common.EntityId;
import com.sun.apoc.policy.common.NodeKey;
import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.PolicyId;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.datastore.DataStore;
import com.sun.apoc.policy.organization.Organization;
import com.sun.apoc.policy.pmgr.ClientContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// Reads, merges and writes configuration policy data as trees of ConfigNodeImpl objects.
// The application accesses it through getNode(), createNode() and updateNodes().
//
public class ConfigDataManager
{
    // The Organization object used to manipulate organizations, policy sets and policies.
    private Organization mOrganization;

    // The DataStore object used by the provider to manipulate ConfigProvider
    // policy data buffers.
    private DataStore mDataStore;

    // The locale used for the configuration data.
    private String mConfigDataLocaleName;

    // The locale of the application
    private String mApplicationLocaleName;

    // The class that implements XML 'data parsing' used to get configuration
    // data from XML into ConfigNodeImpl objects.
    private NodeParsing mParser = new NodeParsing();

    // JAXP SAX parser
    private XMLReader mReader;

    // Cache for efficiently storing and retrieving previously merged data.
    protected MergedNodeCache mMergedCache;

    // Maximum number of merged cfg tree entries allowed in the cache.
    private int mMaximumCacheEntries = 20;

    private static final String MODULE = "ConfigDataManager";

    // Strings specifying SAX features used by the ConfigProvider.
    private static final String SAX_NAMESPACES = "http://xml.org/sax/features/namespaces";
    private static final String SAX_NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

    //  Unused in current implementation
    public static final int BUFFER_SIZE = 200;

    private static final SAXParserFactory sSAXParserFactory = SAXParserFactory.newInstance();

    public ConfigDataManager(DataStore ds, Organization organ) throws RegistryException
    {
        mOrganization = organ;
        mDataStore = ds;

        // sanity check
        if (mOrganization == null || mDataStore == null) {
            throw new RegistryException("Cannot instantiate ConfigDataManager.", "error.application.initialize", MODULE, 0);
        }

        try {
            mParser.setConfigDataManager(this);
            // The factory is shared by all managers, while each manager builds its own reader once
            // and reuses it for every parse.
            mReader = sSAXParserFactory.newSAXParser().getXMLReader();
            mReader.setContentHandler(mParser);
            // Namespace and prefix reporting are both on, so the content handler receives
            // namespace URIs and the xmlns attributes as well.
            mReader.setFeature(SAX_NAMESPACES, true);
            mReader.setFeature(SAX_NAMESPACE_PREFIXES, true);
            // Do not resolve external entities in the policy data.
            mReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            mReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Parse errors go to mParser, and any exception thrown out of parse becomes a
            // RegistryException in parseData.
            mReader.setErrorHandler(mParser); // set the parser to handle errors as it parses the data.
        }
        catch (Exception e) {
            throw new RegistryException("The parser cannot be created. " + e, "error.create.parser", MODULE, 0);
        }
    }

    // Set the number of entities that can be cached in memory
    public void setMaximumCacheEntries(int max)
    {
        // Passing the current limit does nothing, so the default of 20 never creates the cache
        // here. The cache is then created on first use.
        if (max != mMaximumCacheEntries) {
            mMaximumCacheEntries = max;
            if (mMergedCache == null) {
                mMergedCache = new MergedNodeCache(max);
            }
            else {
                mMergedCache.setMaxEntries(max);
            }
        }
    }

    // Remove all the entities from the cache.
    public void flushNodeCache()
    {
        if (mMergedCache != null) {
            mMergedCache.flush();
        }
    }

    // Sets the locale to use for the configuration data.
    public void setConfigDataLocaleName(String name)
    {
        mConfigDataLocaleName = name;
    }

    // Used to ensure the data presented to update(...) is structured
    // correctly.
    private void checkUpdateNodeValidity(ConfigNodeImpl node, String componentName) throws RegistryException
    {
        String packageName, subComponent;

        if (node.getName() == null) {
            throw new RegistryException("The policy data is invalid.", "error.policy.data.invalid", MODULE, 0);
        }

        // Ensure the package and sub component names in the data are the same
        // as the name of the component being read.

        packageName = node.getPackage();
        subComponent = node.getName();

        if (packageName == null || subComponent == null ||
            !componentName.equalsIgnoreCase(packageName + "." + subComponent)) {
            throw new RegistryException("The package or component name is invalid in the update data for the component " +
                                        node.getName() + ".", "error.policy.data.invalid", MODULE, 0);
        }
    }

    // Merges the data of the layer 'nodeToAdd' into the merged tree.
    // The topNode parameter is the top node of the existing merged information.
    private void readMergeUpdateLayer(ConfigNodeImpl topNode, ConfigNodeImpl nodeToAdd,
                                      NodeKey key, boolean makeReadOnly, ClientContext clientContext)
        throws RegistryException
    {
        StringBuffer path;

        path = new StringBuffer();
        // The path joins the layer's package with the top node's name. For example, package a.b
        // and name C give a.b.C, and children get a.b.C/child.
        path.append(nodeToAdd.getPackage());
        path.append(".");
        path.append(topNode.getName());

        // Pass on finalized markers to the top node, along with keeping track of the finalizer's
        // level.
        if (nodeToAdd.isFinalized()) {
            // The finalized marker is kept on the top node together with the layer that set it.
            // With makeReadOnly the top node also becomes read only, which ends the layer loop in
            // readComponent.
            topNode.setFinalized(true, topNode.getPath(), (PolicyGroupIdImpl)nodeToAdd.getOriginOfFinalized());

            if (makeReadOnly) {
                topNode.setReadOnly();
            }
        }

        // Add information from the children of the layer to the children
        // of the base component.
        Vector children = nodeToAdd.getChildrenVector();
        if (children != null) {
            String parentPath = path.toString() + "/";
            int i, numNodes = children.size();
            ConfigNodeImpl node;
            StringBuffer fullName;

            for (i = 0; i < numNodes; i++) {
                node = (ConfigNodeImpl)children.get(i);
                // Null or unnamed children are skipped rather than rejected.
                if (node != null && node.getName() != null) {
                    fullName = new StringBuffer();
                    fullName.append(parentPath);
                    fullName.append(node.getName());
                    node.processReadOperation(topNode, key, fullName.toString(), makeReadOnly);
                }
            }
        }
    }

    // Creates the node described by the remaining path in 'ndxTokens' below 'children',
    // adding any missing intermediate nodes.  An existing node that is not marked as
    // deleted is returned as it is.
    private ConfigNode createChildNode(ConfigNode children, StringTokenizer ndxTokens,
                                       NodeType type, boolean isDynamic, PolicyGroupIdImpl policyGroupId)
        throws RegistryException
    {
        // Counts only the tokens left after the component name. For a.b.C/x/y/z that is 3: x and y
        // are walked or created as hierarchy nodes, and z is created as the requested type.
        int ndx, tokensLeft = ndxTokens.countTokens();
        ConfigNodeImpl newNode = null;
        ConfigNodeImpl child;
        String nextNode = null;

        // The path contains only the component name.
        if (tokensLeft == 0) {
            return children;
        }

        // Create the necessary hierarchy.
        for (ndx = 1; ndx < tokensLeft; ndx++) {
            nextNode = ndxTokens.nextToken();
            // Every node on the path must be a HierarchyNodeImpl, because a property in the middle
            // fails the cast.
            child = (ConfigNodeImpl)children.getChild(nextNode);
            if (child == null) {
                ((HierarchyNodeImpl)children).addNode(nextNode, policyGroupId);
            }

            children = children.getChild(nextNode);
        }

        // Create the last node of the path.
        nextNode = ndxTokens.nextToken();
        // A deleted child is replaced by a new node. Any other existing child is returned
        // unchanged, whatever its type and whatever isDynamic says.
        child = (ConfigNodeImpl)children.getChild(nextNode);

        // OP_REMOVE marks a deleted node.
        if (child == null || child.getOperationType() == ConfigNodeImpl.OP_REMOVE) {
            if (type == NodeType.PROPERTY) {
                newNode = ((HierarchyNodeImpl)children).addProperty(nextNode, policyGroupId);
            }
            else {
                newNode = ((HierarchyNodeImpl)children).addNode(nextNode, policyGroupId);
            }

            if (isDynamic) {
                newNode.setDynamic();
                newNode.setOperationType(ConfigNodeImpl.OP_REPLACE);
            }

            return newNode;
        }
        else {
            return child;
        }
    }

    // Create a node that represents the component name passed to the method.
    // This method is what is called when you want to create a description from scratch,
    // i.e. when the name can't be retrieved from the Policy API layer.
    private HierarchyNodeImpl createComponentNode(String displayName, PolicyGroupIdImpl policyGroupId)
        throws RegistryException
    {
        String packageName, subComponent;
        HierarchyNodeImpl node;
        // The name has to contain a '.'. For example, a.b.C gives package a.b and component C. The
        // split is at the last '.', so the package may contain dots but the component name cannot.
        int i = displayName.lastIndexOf(".");

        if (i == -1) {
            throw new RegistryException("Invalid path name specified.", "error.path.invalid", MODULE, 0);
        }

        // The part after the last '.' is the component name, the rest is the package.
        packageName = displayName.substring(0, i);
        subComponent = displayName.substring(i + 1);
        node = new HierarchyNodeImpl();
        node.setName(subComponent);
        node.setPackage(packageName);
        node.setPath(displayName);
        node.setConfigDataManager(this);

        // Cache the new node of an entity so it is found by later reads.
        if (policyGroupId.getContainerId() != null) {
            if (mMergedCache == null) {
                mMergedCache = new MergedNodeCache(mMaximumCacheEntries);
            }
            mMergedCache.put(displayName, node, policyGroupId, mConfigDataLocaleName);
        }
        return node;
    }

    // Interface to the SAX 'parsing' engine.
    private ConfigNodeImpl parseData(String data, NodeKey key) throws RegistryException
    {
        // No data gives no node, while a parse failure throws instead.
        if (data == null) {
            return null;
        }
        StringReader reader = new StringReader(data);
        InputSource inputSource = new InputSource(reader);
        try {

            // Pass in key information to the parser before starting it so
            // it knows things like the locale and system group layer ID.
            mParser.setSourceLayer(key.mGroupLayer);
            mParser.setLocale(key.mLocale);
            mParser.setComponentName(key.mComponentName);
            mReader.parse(inputSource);
            return mParser.mRoot;

        }
        catch (Exception e) {
            throw new RegistryException("The policy data cannot be read: " + e, "error.policy.read", MODULE, 0);
        }
    }

    // Method to pick out all the top level ConfigNode objects from an array that have
    // different path attributes.
    private Hashtable getUniqueComponentNodes(ConfigNode[] configNodes) throws RegistryException
    {
        int i, numNodes = configNodes.length;
        Hashtable components = new Hashtable();
        String name;
        ConfigNode node;
        StringTokenizer strTokens;

        for (i = 0; i < numNodes; i++) {
            // Any null node, name or path rejects the whole update before anything is written.
            if (configNodes[i] == null || configNodes[i].getName() == null ||
                configNodes[i].getPath() == null) {
                throw new RegistryException("The policy data is invalid.", "error.policy.data.invalid", MODULE, 0);
            }

            // First get the component name from the path.
            name = configNodes[i].getPath();
            strTokens = new StringTokenizer(name, "/");

            if (strTokens.hasMoreTokens()) {
                name = strTokens.nextToken();
            }

            if (name == null) {
                throw new RegistryException("The policy data is invalid.", "error.policy.data.invalid", MODULE, 0);
            }
            // this node might not exactly be the root node, so iterate up the chain.
            node = configNodes[i];
            while (node.getParent() != null) {
                node = node.getParent();
            }

            // Now it is safe to put the information onto the hash.
            components.put(name, node);
        }
        return components;
    }

    // Builds the reduced copy of 'specifiedNode' that is written to the data store.
    // If no children are left, a plain copy is returned for a finalized node and
    // null otherwise.
    private ConfigNodeImpl createUpdateNode(ConfigNodeImpl specifiedNode, PolicyGroupIdImpl policyGroupId)
        throws RegistryException
    {
        ConfigNodeImpl newNode = specifiedNode.shallowCopy();
        StringBuffer myPath = new StringBuffer();
        myPath.append(specifiedNode.getPackage());
        myPath.append(".");
        myPath.append(specifiedNode.getName());
        myPath.append("/");

        // processUpdateNodeChildren fills newNode with what is to be written and returns false
        // when nothing is left. A finalized node is still written, as a shallow copy, so its
        // finalized marker is kept.
        boolean ok = specifiedNode.processUpdateNodeChildren(newNode, policyGroupId, myPath.toString());
        if (ok == false) {
            if (specifiedNode.isFinalized()) {
                newNode = specifiedNode.shallowCopy();
            }
            else {
                newNode = null;
            }
        }

        return newNode;
    }

    // Create a Node to be used as part of a policy transaction.  Once the transaction is updated,
    // you can retrieve the node from the policy and set the value, as well as assign
    // the node to a new parent via addChild(...).
    public ConfigNode createNode(String nodeName, NodeType type, PolicyGroupIdImpl policyGroupId,
                                 boolean isDynamic, ClientContext clientContext)
        throws RegistryException
    {
        ConfigNodeImpl node = null;
        String name = null;
        StringTokenizer strTokens;
        EntityId id;

        if (nodeName == null || type == null || type == NodeType.UNKNOWN || policyGroupId == null) {
            throw new RegistryException("Cannot create node as parameters are invalid.", "error.occurred", MODULE, 0);
        }

        id = policyGroupId.getContainerId();

        // Get the component name from the path.
        strTokens = new StringTokenizer(nodeName, "/");
        // The first path segment is the component name. An empty name, or one made only of '/',
        // has no token, and nextToken throws NoSuchElementException.
        name = strTokens.nextToken();

        // For an entity, the node is created inside the merged tree that readComponent keeps in
        // the cache, so it shows up in later reads of the same group and locale.
        if (id != null) {

            // First we get the node from the organizational policies
            node = readComponent(name, policyGroupId, clientContext);
            // If the node doesn't already exist, build it and cache it.
            if (node == null) {
                node = createComponentNode(name, policyGroupId);
                node.setOrigin(policyGroupId);
            }
            return createChildNode(node, strTokens, type, isDynamic, policyGroupId);
        }
        else {
            // Create a node from the top policy group.
            node = readPolicyGroupComponent(name, policyGroupId, clientContext);
            // Create the node if it doesn't already exist.
            if (node == null) {
                node = createComponentNode(name, policyGroupId);
                node.setOrigin(policyGroupId);
            }
            return createChildNode(node, strTokens, type, isDynamic, policyGroupId);
        }
    }

    // Retrieve the component information.  This information is returned just like it is in the text file.
    // It doesn't include higher layer finalization information and only provides information
    // for the top policy group under contextual consideration.
    private ConfigNodeImpl readPolicyGroupComponent(String componentName, PolicyGroupIdImpl policyGroupId,
                                                    ClientContext clientContext)
        throws RegistryException
    {
        if (componentName == null) {
            throw new RegistryException("The name of the configuration policy is null.", "error.policy.invalid", MODULE, 0);
        }

        // Without a policy id, nothing is parsed and null is returned.
        PolicyId policyId = mOrganization.getPolicyId(componentName, policyGroupId, false, clientContext);
        ConfigNodeImpl node = null;

        if (policyId != null) {
            NodeKey key = new NodeKey();
            key.mComponentName = componentName;
            key.mLocale = mConfigDataLocaleName;
            key.mGroupLayer = policyGroupId;

            node = parseData(policyId.getData(), key);
            if (node != null) {
                node.setSettingsForAddedNode((node.getPackage() + "." + node.getName()), policyGroupId, true);
            }
        }
        return node;

    }

    // Builds the component information merged from all the policy layers of the entity.
    // The result, including an empty one, is kept in the merged node cache.
    private ConfigNodeImpl readComponent(String componentName, PolicyGroupIdImpl policyGroupId, ClientContext clientContext)
        throws RegistryException
    {
        if (componentName == null) {
            throw new RegistryException("The name of the configuration policy is null.", "error.policy.invalid", MODULE, 0);
        }
        EntityId id = policyGroupId.getContainerId();
        ConfigNodeImpl nodeToAdd = null;
        ConfigNodeImpl existingNode = null;
        NodeKey key;
        PolicyId[][] policies;
        int i, numGroups;

        if (mMergedCache == null) {
            mMergedCache = new MergedNodeCache(mMaximumCacheEntries);
        }
        else {
            // Besides looking up the entry, find switches the cache to this group and locale,
            // which has to happen before containsKey is asked.
            existingNode = mMergedCache.find(componentName, policyGroupId, mConfigDataLocaleName);
            if (existingNode != null) {
                return existingNode;
            }
            else if (mMergedCache.containsKey(componentName, policyGroupId, mConfigDataLocaleName)) {
                // The information has already been cached and is empty, just return the null value.
                return existingNode;
            }
        }

        String[] compName = { componentName };
        policies = mOrganization.getLayeredPolicies(id, compName, false, clientContext);
        // policies[0] holds the layers of the one requested component. With no layers, null is
        // cached, so the next read is answered through containsKey without asking the
        // organization.
        numGroups = policies[0].length;
        if (numGroups == 0) {
            // Nothing to do, cache the null pointer and return null.
            mMergedCache.put(componentName, existingNode, policyGroupId, mConfigDataLocaleName);
            return existingNode;
        }

        key = new NodeKey();
        key.mComponentName = componentName;
        key.mLocale = mConfigDataLocaleName;

        // Despite the name, true means the defaults are still to be added. It is also passed as
        // makeReadOnly, so every layer merged while it is true is merged read only.
        boolean defaultsAdded = true;

        // Merge the layers in the order they are returned.
        for (i = 0; i < numGroups; i++) {

            key.mGroupLayer = (PolicyGroupIdImpl)policies[0][i].getPolicySetId();
            nodeToAdd = parseData(policies[0][i].getData(), key);

            if (nodeToAdd == null) {
                continue;
            }
            else {
                checkUpdateNodeValidity(nodeToAdd, componentName);
            }

            // If the last layer belongs to the entity itself, add the defaults before
            // merging it and keep it writable.
            if (defaultsAdded && i == numGroups - 1 &&
                key.mGroupLayer.getContainerId() != null &&
                key.mGroupLayer.getContainerId().equals(id)) {

                // From here on, the entity's own layer is merged writable and after the defaults,
                // so its values override the defaults and stay editable. When that layer is also
                // the first one parsed, existingNode is still null, and the defaults are added
                // neither here nor after the loop.
                defaultsAdded = false;

                if (existingNode != null) {
                    existingNode.addNodeDefaults();
                }
            }

            // The first layer found becomes the base of the merged tree.
            if (existingNode == null) {
                existingNode = nodeToAdd;

                if (numGroups == 1) {
                    existingNode.setSettingsForAddedNode((existingNode.getPackage() + "." + existingNode.getName()),
                                                         key.mGroupLayer, defaultsAdded);

                    if (defaultsAdded) {
                        existingNode.setReadOnly();
                    }
                }
                else {
                    existingNode.expand((existingNode.getPackage() + "." + existingNode.getName()), defaultsAdded);
                }
            }
            else {  // Otherwise merge this layer into the existing node.

                readMergeUpdateLayer(existingNode, nodeToAdd, key, defaultsAdded, clientContext);
            }

            // Once the merged node is read only, the lower layers cannot change it.
            if (existingNode.isReadOnly()) {
                // A finalized layer merged with makeReadOnly turns the top node read only, and
                // every layer returned after it is skipped.
                break;
            }
        }

        //  Add in the defaults if that was not done above. Layers without data leave no tree.
        if (defaultsAdded && existingNode != null) {
            existingNode.addNodeDefaults();
        }

        // The cache keys on the component name alone, since the group and locale are held by the
        // cache itself.
        mMergedCache.put(componentName, existingNode, policyGroupId, mConfigDataLocaleName);
        return existingNode;
    }

    // Writes the updated nodes of a policy group to the data store.
    public void updateNodes(ConfigNode[] configNodes, PolicyGroupIdImpl policyGroupId, ClientContext clientContext)
        throws RegistryException
    {
        if (configNodes == null) {
            throw new RegistryException("Invalid parameter for method that updates data.",
                                        "error.occurred", MODULE, 0);
        }

        // Policy group update
        EntityId id = policyGroupId.getContainerId();
        // policyGroupId must not be null, because only the array is checked. A group without a
        // container may be a layer of any entity's merged tree, so all cached trees are dropped
        // after the write. Entity updates leave the cache as it is.
        if (id == null) {
            processGlobalPolicyGroupUpdate(configNodes, policyGroupId, clientContext);
            flushNodeCache();
        }
        else {
            // Entity group updates

            processEntityPolicyGroupUpdate(configNodes, policyGroupId, clientContext);
        }
    }

    // Applies the updated nodes to the stored data of a policy group without a container.
    private void processGlobalPolicyGroupUpdate(ConfigNode[] configNodes, PolicyGroupIdImpl policyGroupId,
                                                ClientContext clientContext)
        throws RegistryException
    {
        NodeKey key = new NodeKey();
        key.mGroupLayer = policyGroupId;

        // Group the updated nodes by component name.
        Hashtable componentNodes = new Hashtable();
        int i;

        // Nodes are grouped by the first segment of their path, which is the component name.
        for (i = 0; i < configNodes.length; i++) {
            if (configNodes[i] == null || configNodes[i].getName() == null
                || configNodes[i].getPath() == null) {
                throw new RegistryException("The policy data is invalid.", "error.policy.data.invalid", MODULE, 0);
            }

            // First get the component name from the path.
            StringTokenizer strTokens = new StringTokenizer(configNodes[i].getPath(), "/");
            String currentToken = null;

            if (strTokens.hasMoreTokens()) {
                currentToken = strTokens.nextToken();
            }

            if (currentToken == null) {
                break;
            }

            Vector children = (Vector)componentNodes.get(currentToken);
            if (children == null) {
                children = new Vector();
                componentNodes.put(currentToken, children);
            }
            children.add(configNodes[i]);
        }

        ConfigNodeImpl newNode, existingNode, child;
        String allData;
        Vector nodeVector;
        Enumeration componentNames = componentNodes.keys();
        ByteArrayOutputStream outStream;

        // Now go through each individual component
        while (componentNames.hasMoreElements()) {
            key.mComponentName = (String)componentNames.nextElement();
            nodeVector = (Vector)componentNodes.get(key.mComponentName);
            if (nodeVector == null || nodeVector.isEmpty()) {
                break;
            }

            // Read the stored component of the policy group, without the cache.
            existingNode = readPolicyGroupComponent(key.mComponentName, policyGroupId, clientContext);

            int ndx;
            for (i = 0; i < nodeVector.size(); i++) {

                child = (ConfigNodeImpl)nodeVector.get(i);
                int operationType = child.getOperationType();

                // With no stored component, the root of the first node that is not deleted becomes
                // the tree, and the later nodes are applied to it. Deletes that come before that
                // point change nothing.
                if (existingNode == null) {

                    // The component doesn't exist yet, so the tree of the updated node is used
                    // unless the node is deleted (OP_REMOVE).

                    if (operationType != ConfigNodeImpl.OP_REMOVE) {
                        existingNode = child;
                        while (existingNode.getParent() != null) {
                            existingNode = (ConfigNodeImpl)existingNode.getParent();
                        }
                    }
                    continue;
                }

                // parents[0] is the updated node itself, and the last element is the node just
                // below the root. For root C and path C/x/y/z the vector is [z, y, x], so the
                // loops below step down through x and y and then act on z.
                Vector parents = new Vector();

                // Get the entire chain of parent objects before actually building
                // anything.

                while (child.getParent() != null) {
                    parents.add(child);
                    child = (ConfigNodeImpl)child.getParent();
                }

                int vectorSize = parents.size();
                ConfigNodeImpl grandParent = null;
                ConfigNodeImpl nestedChild = null;
                ConfigNodeImpl topParent = null;

                // The updated node is the component node itself: it takes the place of the
                // stored tree, or removes it when deleted.
                if (vectorSize == 0) {
                    existingNode = (operationType == ConfigNodeImpl.OP_REMOVE) ? null : child;
                    continue;
                }

                // Delete the node from the existing tree.
                if (operationType == ConfigNodeImpl.OP_REMOVE) {
                    ConfigNodeImpl rootNode = existingNode;

                    // Walk down to the parent of the node to delete.
                    if (vectorSize > 1) {
                        // A missing step means the node to delete is not stored, and the loop
                        // stops with existingNode null.
                        for (ndx = vectorSize - 1; ndx > 0; ndx--) {
                            grandParent = (ConfigNodeImpl)parents.get(ndx);
                            existingNode = (ConfigNodeImpl)existingNode.getChild(grandParent.getName());
                            if (existingNode == null) {
                                break;
                            }
                        }
                    }

                    // We can now delete the first element off the vector from the absolute parent.
                    if (existingNode != null) {
                        topParent = (ConfigNodeImpl)parents.get(0);
                        if (topParent != null) {
                            ((HierarchyNodeImpl)existingNode).deleteChild(topParent.getName());
                        }

                        // Update all reference points back to the top of the original configuration nodes
                        // that were passed in.
                        while (existingNode.getParent() != null) {
                            existingNode = (ConfigNodeImpl)existingNode.getParent();
                        }
                    }
                    else {
                        // The node to delete is not in the stored data; keep the tree as it is.
                        existingNode = rootNode;
                    }

                }
                else {
                    // This case is hard, because we're adding a child
                    // to the existing node in an arbitrarily deep location.
                    if (vectorSize > 1) {
                        for (ndx = vectorSize - 1; ndx > 0; ndx--) {
                            grandParent = (ConfigNodeImpl)parents.get(ndx);
                            String currentName = grandParent.getName();
                            nestedChild = (ConfigNodeImpl)existingNode.getChild(currentName);
                            // Missing intermediate levels are created as plain hierarchy nodes.
                            if (nestedChild == null) {
                                ((HierarchyNodeImpl)existingNode).addHierarchyNode(currentName);
                            }
                            existingNode = (ConfigNodeImpl)existingNode.getChild(currentName);
                        }

                    }
                    // Now we can add the child onto the last element in the existingNode.
                    topParent = (ConfigNodeImpl)parents.get(0);
                    if (topParent != null) {
                        existingNode.addChild(topParent);
                    }

                    // Climb back to the root so the next updated node starts from the top.
                    while (existingNode.getParent() != null) {
                        existingNode = (ConfigNodeImpl)existingNode.getParent();
                    }
                }
            }

            // Build the data to be written for the component.
            allData = null;
            // A component without children, or with nothing left to write, is passed on as null
            // data. Groups are printed with flag 0, while entities use 1.
            if (existingNode != null && existingNode.hasChildren()) {
                newNode = createUpdateNode(existingNode, null);
                if (newNode != null) {
                    outStream = new ByteArrayOutputStream();
                    newNode.printToStream("", new PrintStream(outStream), 0);
                    allData = outStream.toString();
                }
            }

            // The data will be null if the node has been deleted.
            mDataStore.writeComponent(key, allData, clientContext);
        }
    }

    // Method to process an individual entity group update.
    private void processEntityPolicyGroupUpdate(ConfigNode[] configNodes, PolicyGroupIdImpl policyGroupId,
                                                ClientContext clientContext)
        throws RegistryException
    {
        NodeKey key = new NodeKey();
        key.mGroupLayer = policyGroupId;

        // Get the top node of each updated component.
        Hashtable componentNodes = getUniqueComponentNodes(configNodes);

        Enumeration componentNames = componentNodes.keys();
        String allData = null;
        ByteArrayOutputStream outStream = null;
        ConfigNodeImpl child, newNode;

        // Now go through each individual component.
        while (componentNames.hasMoreElements()) {
            key.mComponentName = (String)componentNames.nextElement();

            child = (ConfigNodeImpl)componentNodes.get(key.mComponentName);
            // Each component is written as a whole tree, reduced for this entity's layer.
            newNode = createUpdateNode(child, policyGroupId);

            allData = null;
            if (newNode != null) {
                outStream = new ByteArrayOutputStream();
                newNode.printToStream("", new PrintStream(outStream), 1);
                allData = outStream.toString();
            }
            // The data will be sent to the DataStore object for storage.  If the data is null, this
            // will be the equivalent of a delete operation at whatever policy layer was provided
            // with the update nodes.

            mDataStore.writeComponent(key, allData, clientContext);
        }
    }

    // Method for interface to 'merge' nodes from any two component policy sets.  This
    // gets around the necessity of having to fit everything into a single
    // policy group tree.
    public ConfigNode getNode(String componentName, PolicyGroupIdImpl policyGroupId1, PolicyGroupIdImpl policyGroupId2,
                              ClientContext clientContext)
        throws RegistryException
    {
        // The merged result is not cached.
        ConfigNodeImpl nodeToAdd = (ConfigNodeImpl)getNode(componentName, policyGroupId1, clientContext);
        ConfigNodeImpl existingNode = (ConfigNodeImpl)getNode(componentName, policyGroupId2, clientContext);

        if (nodeToAdd == null) {
            return existingNode;
        }
        else if (existingNode == null) {
            return nodeToAdd;
        }
        // The key carries only the component name and locale into the merge, with no group layer.
        NodeKey key = new NodeKey();
        StringTokenizer tokens = new StringTokenizer(componentName, "/");
        if (tokens.hasMoreTokens()) {
            key.mComponentName = tokens.nextToken();
        }
        else {
            key.mComponentName = componentName;
        }
        key.mLocale = mConfigDataLocaleName;

        ConfigNodeImpl nodeToAddTop, existingTopNode;
        // Both results are climbed back to their roots, because the merge works on whole component
        // trees.
        nodeToAddTop = (ConfigNodeImpl)nodeToAdd.getParent();
        if (nodeToAddTop == null) {
            nodeToAddTop = nodeToAdd;
        }
        else {
            while (nodeToAddTop.getParent() != null) {
                nodeToAddTop = (ConfigNodeImpl)nodeToAddTop.getParent();
            }
        }
        // The merge is applied to this tree itself, the one returned for policyGroupId2.
        existingTopNode = (ConfigNodeImpl)existingNode.getParent();
        if (existingTopNode == null) {
            existingTopNode = existingNode;
        }
        else {
            while (existingTopNode.getParent() != null) {
                existingTopNode = (ConfigNodeImpl)existingTopNode.getParent();
            }
        }

        // The tree of the first policy group is merged into the tree of the second one,
        // existingTopNode. The merge changes that tree and moves nodes out of the first one, so
        // the component leaves the cache, which may hold either tree.
        if (mMergedCache != null) {
            mMergedCache.remove(key.mComponentName);
        }
        readMergeUpdateLayer(existingTopNode, nodeToAddTop, key, false, clientContext);

        // Walk down the merged tree along the remaining path.
        while (existingTopNode != null && tokens.hasMoreTokens()) {
            // After the merge, the rest of the path is walked again from the root, and a missing
            // step returns null.
            existingTopNode = (ConfigNodeImpl)existingTopNode.getChild(tokens.nextToken());
        }
        return (existingTopNode);
    }

    // Returns the node at the given path of the component in the given policy group.
    public ConfigNode getNode(String componentName, PolicyGroupIdImpl policyGroupId, ClientContext clientContext)
        throws RegistryException
    {
        if (componentName == null) {
            throw new RegistryException("The name of the configuration policy is null.", "error.policy.invalid", MODULE, 0);
        }
        else if (policyGroupId == null) {
            throw new RegistryException("The policy group is null.", "error.occurred", MODULE, 0);
        }

        EntityId id = policyGroupId.getContainerId();
        ConfigNodeImpl node = null;

        // For example, a.b.C/x/y reads component a.b.C and then descends to x and y, and a missing
        // step gives null. An empty name, or one made only of '/', returns null.
        StringTokenizer strTokens = new StringTokenizer(componentName, "/");
        if (strTokens.hasMoreTokens()) {
            String component = strTokens.nextToken();

            if (id != null) {
                // if you are asking for an entity, get the fully populated layer tree
                node = readComponent(component, policyGroupId, clientContext);
            }
            else {
                // for a policy group, just return its own data
                node = readPolicyGroupComponent(component, policyGroupId, clientContext);
            }
            // If tokens are left and node is null, just give up.
            while (node != null && strTokens.hasMoreTokens()) {
                node = (ConfigNodeImpl)node.getChild(strTokens.nextToken());
            }
        }
        return node;
    }

    // Cache of merged ConfigNodeImpl trees.  Note that if the
    // Policy Group or Locale change, the entries in this cache are automatically flushed,
    // and the locale/group id are set to the new values...
    private static class MergedNodeCache extends ConfigCache
    {
        PolicyGroupIdImpl mPolicyGroupId = null;
        String mConfigLocale = null;

        MergedNodeCache()
        {
        }

        MergedNodeCache(int maxElements)
        {
            super(maxElements);
        }

        MergedNodeCache(PolicyGroupIdImpl policyGroupId, String cfgLocale)
        {
            mPolicyGroupId = policyGroupId;
            mConfigLocale = cfgLocale;
        }

        MergedNodeCache(PolicyGroupIdImpl policyGroupId, String cfgLocale, int max)
        {
            super(max);
            mPolicyGroupId = policyGroupId;
            mConfigLocale = cfgLocale;
        }

        PolicyGroupIdImpl getPolicyGroupId()
        {
            return mPolicyGroupId;
        }

        /**
         * The cache holds entries for one policy group and one locale only. A call with another
         * group or locale empties the cache and switches it to the new pair, so alternating
         * between two groups rereads every component. A null group or locale never finds anything.
         */
        ConfigNodeImpl find(String componentName, PolicyGroupIdImpl policyGroupId, String locale)
        {
            if (policyGroupId == null || locale == null) {
                return null;
            }
            else if (mConfigLocale == null || mPolicyGroupId == null || mConfigLocale.equals(locale) == false
                     || mPolicyGroupId.equals(policyGroupId) == false) {
                flush();
                mConfigLocale = locale;
                mPolicyGroupId = policyGroupId;
                return null;
            }
            else {
                return find(componentName);
            }
        }

        /**
         * Follows the same switching rule as find. In readComponent, find runs first, so after a
         * switch this sees the emptied cache and returns false. True together with a null value
         * from find means the component was read and found empty.
         */
        boolean containsKey(String componentName, PolicyGroupIdImpl policyGroupId, String locale)
        {
            if (policyGroupId == null || locale == null) {
                return false;
            }
            else if (mConfigLocale == null || mPolicyGroupId == null || mConfigLocale.equals(locale) == false
                     || mPolicyGroupId.equals(policyGroupId) == false) {
                flush();
                mConfigLocale = locale;
                mPolicyGroupId = policyGroupId;
                return false;
            }
            else {
                return containsKey(componentName);
            }
        }

        /**
         * A null group or locale stores nothing. With no config data locale set, nothing is ever
         * cached and every read merges the layers again.
         */
        void put(String componentName, ConfigNodeImpl mergedNode, PolicyGroupIdImpl policyGroupId, String locale)
        {
            if (policyGroupId == null || locale == null) {
                return;
            }
            else if (mConfigLocale == null || mPolicyGroupId == null || mConfigLocale.equals(locale) == false
                     || mPolicyGroupId.equals(policyGroupId) == false) {

                flush();
                mConfigLocale = locale;
                mPolicyGroupId = policyGroupId;
            }
            put(componentName, mergedNode);
        }

    }

    static abstract class ConfigCache
    {
        int mMaxEntries = 20;
        float mLoadFactor = 0.75f;
        Map mCacheMap = null;
        ConfigCache()
        {
            createCacheMap();
        }

        ConfigCache(int maxEntries)
        {
            mMaxEntries = maxEntries;
            createCacheMap();
        }

        void createCacheMap()
        {
            // The capacity is twice the maximum so that, with the 0.75 load factor, the map never
            // resizes before eviction starts. For example, 20 entries give a capacity of 40 and a
            // resize threshold of 30.
            final int size = mMaxEntries * 2;

            // Cheap LRU cache: ConfigCacheMap keeps the map in access order and drops the
            // least recently used entry once it holds more than mMaxEntries components.
            mCacheMap = new ConfigCacheMap(this, size, mLoadFactor, /*accessOrder=*/ true);
        }

        /**
         * Builds a new map, so every cached entry is dropped even though only the limit changes.
         */
        void setMaxEntries(int max)
        {
            mMaxEntries = max;
            createCacheMap();
        }

        ConfigNodeImpl find(String displayName)
        {
            if (mCacheMap == null || displayName == null) {
                return null;
            }
            else {
                return (ConfigNodeImpl)mCacheMap.get(displayName);
            }
        }

        boolean containsKey(String displayName)
        {
            if (mCacheMap == null || displayName == null) {
                return false;
            }
            else {
                return mCacheMap.containsKey(displayName);
            }
        }

        void put(String displayName, ConfigNodeImpl node)
        {
            if (displayName == null) {
                return;
            }
            mCacheMap.put(displayName, node);
        }

        void remove(String displayName)
        {
            if (displayName == null) {
                return;
            }
            mCacheMap.remove(displayName);
        }

        void flush()
        {
            mCacheMap.clear();
        }
    }
}
