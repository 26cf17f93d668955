package com.sun.apoc.policy.cfgtree;

import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.RegistryException;

import java.util.Vector;

/**
 * A configuration node with children: a component or a node within it.
 *
 */
public class HierarchyNodeImpl extends ConfigNodeImpl {

    public HierarchyNodeImpl() {
        mChildren = new Vector();
    }

    public NodeType getNodeType() {
        return NodeType.NODE;
    }

    /**
     * Add a child node with children, replacing a child of the same name.
     * @return the new node
     */
    ConfigNodeImpl addNode(String name, PolicyGroupIdImpl origin) throws RegistryException {
        return addNew(new HierarchyNodeImpl(), name, origin);
    }

    /**
     * Add a property, replacing a child of the same name.
     * @return the new property
     */
    ConfigNodeImpl addProperty(String name, PolicyGroupIdImpl origin) throws RegistryException {
        return addNew(new PropertyNodeImpl(), name, origin);
    }

    /** Add a child node with children, of the same origin as this node. */
    void addHierarchyNode(String name) throws RegistryException {
        addNode(name, mOrigin);
    }

    /**
     * Remove the child of the given name.  An inherited child is remembered,
     * so that its removal is written with the layer.
     */
    void deleteChild(String name) {
        ConfigNodeImpl child = (ConfigNodeImpl)getChild(name);
        if (child != null) {
            mChildren.remove(child);
            if (child.mIsDefault) {
                if (mRemovedDefaults == null) {
                    mRemovedDefaults = new Vector();
                }
                mRemovedDefaults.add(child);
            }
        }
    }

    private ConfigNodeImpl addNew(ConfigNodeImpl node, String name, PolicyGroupIdImpl origin)
        throws RegistryException {
        checkWritable();
        node.setName(name);
        node.setPath(getPath() + PATH_SEPARATOR + name);
        node.setOrigin(origin);
        node.setConfigDataManager(mConfigDataManager);
        addChild(node);
        return node;
    }
}
