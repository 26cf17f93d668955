package com.sun.apoc.policy.cfgtree;

import com.sun.apoc.policy.common.NodeKey;
import com.sun.apoc.policy.common.PolicyGroupIdImpl;
import com.sun.apoc.policy.common.PolicySetId;
import com.sun.apoc.policy.common.RegistryException;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base of the configuration nodes.  A node of a merged tree knows the layer
 * its data comes from, whether it is finalized or mandatory and by which
 * layer, and, once the inherited layers are merged, the inherited settings,
 * so that only what a layer sets itself is written to it.
 * A node finalized in an inherited layer is read only, with everything below it.
 *
 */
public abstract class ConfigNodeImpl implements ConfigNode, Cloneable {
    private static final String MODULE = "ConfigNodeImpl";
    /** Operation types of a node in a layer */
    static final int OP_MODIFY = 0;
    static final int OP_REPLACE = 1;
    static final int OP_REMOVE = 2;

    String mName = null;
    String mPackage = null;
    String mPath = null;
    ConfigNodeImpl mParent = null;
    /** Children, null for a property */
    Vector mChildren = null;
    PolicyGroupIdImpl mOrigin = null;
    ConfigDataManager mConfigDataManager = null;
    boolean mReadOnly = false;
    boolean mFinalized = false;
    PolicyGroupIdImpl mOriginOfFinalized = null;
    String mNameOfNodeWhereFinalizedSet = null;
    boolean mMandatory = false;
    PolicyGroupIdImpl mOriginOfMandatory = null;
    boolean mDynamic = false;
    int mOperationType = OP_MODIFY;
    /** Inherited settings, set by addNodeDefaults */
    boolean mIsDefault = false;
    boolean mDefaultFinalized = false;
    boolean mDefaultMandatory = false;
    /** Inherited children that a later layer removed */
    Vector mRemovedDefaults = null;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPackage() {
        return (mPackage != null || mParent == null) ? mPackage : mParent.getPackage();
    }

    public void setPackage(String packageName) {
        mPackage = packageName;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public ConfigNode getParent() {
        return mParent;
    }

    public PolicySetId getOrigin() {
        return mOrigin;
    }

    public void setOrigin(PolicyGroupIdImpl origin) {
        mOrigin = origin;
    }

    public void setConfigDataManager(ConfigDataManager configDataManager) {
        mConfigDataManager = configDataManager;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * Make the finalized nodes of this subtree read only.
     */
    public void setReadOnly() {
        if (isFinalized()) {
            mReadOnly = true;
        }
        for (int i = 0; mChildren != null && i < mChildren.size(); i++) {
            ((ConfigNodeImpl)mChildren.get(i)).setReadOnly();
        }
    }

    void checkWritable() throws RegistryException {
        if (mReadOnly) {
            throw new RegistryException("The item " + mPath + " is read only.",
                                        RegistryException.ERROR_READONLY_ITEM, MODULE, 0);
        }
    }

    /** Whether this node, or a node above it, is finalized. */
    public boolean isFinalized() {
        return mFinalized || (mParent != null && mParent.isFinalized());
    }

    /**
     * Set or clear the finalized marker of this node.
     * @param finalized marker
     * @param nodeName path of the node where it was set
     * @param origin layer that set it
     */
    public void setFinalized(boolean finalized, String nodeName, PolicyGroupIdImpl origin) {
        mFinalized = finalized;
        mNameOfNodeWhereFinalizedSet = finalized ? nodeName : null;
        mOriginOfFinalized = finalized ? origin : null;
    }

    /**
     * Finalize or unfinalize the node.  A node finalized above it cannot be unfinalized.
     */
    public void protect(boolean lock) throws RegistryException {
        checkWritable();
        if (!lock && !mFinalized && isFinalized()) {
            throw new RegistryException("The item " + mPath + " is finalized at "
                                        + getNameOfNodeWhereFinalizedSet() + ".",
                                        RegistryException.ERROR_UNPROTECT_ITEM, MODULE, 0);
        }
        setFinalized(lock, mPath, mOrigin);
    }

    public PolicySetId getOriginOfFinalized() {
        return (mFinalized || mParent == null) ? mOriginOfFinalized : mParent.getOriginOfFinalized();
    }

    public String getNameOfNodeWhereFinalizedSet() {
        return (mFinalized || mParent == null) ? mNameOfNodeWhereFinalizedSet
            : mParent.getNameOfNodeWhereFinalizedSet();
    }

    public boolean isDynamic() {
        return mDynamic;
    }

    /** Mark the node as added at run time. */
    public void setDynamic() {
        mDynamic = true;
    }

    public boolean isMandatory() {
        return mMandatory;
    }

    public void setMandatory(boolean mandatory) throws RegistryException {
        checkWritable();
        mMandatory = mandatory;
        mOriginOfMandatory = mandatory ? mOrigin : null;
    }

    public PolicySetId getOriginOfMandatory() {
        return mOriginOfMandatory;
    }

    /**
     * The operation of the node in its layer: 0 modify, 1 replace, 2 remove.
     */
    public int getOperationType() {
        return mOperationType;
    }

    public void setOperationType(int operationType) {
        mOperationType = operationType;
    }

    public boolean hasChildren() {
        return mChildren != null && !mChildren.isEmpty();
    }

    /** The children, or null for a property. */
    public Vector getChildrenVector() {
        return mChildren;
    }

    public Iterator getChildren() {
        return (mChildren == null) ? new Vector().iterator() : mChildren.iterator();
    }

    public Iterator getChildren(NodeType nodeType) {
        Vector children = new Vector();
        for (int i = 0; mChildren != null && i < mChildren.size(); i++) {
            if (((ConfigNode)mChildren.get(i)).getNodeType() == nodeType) {
                children.add(mChildren.get(i));
            }
        }
        return children.iterator();
    }

    public ConfigNode getChild(String name) {
        for (int i = 0; mChildren != null && i < mChildren.size(); i++) {
            ConfigNode child = (ConfigNode)mChildren.get(i);
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Add the node as a child, in place of a child of the same name.
     */
    public void addChild(ConfigNodeImpl child) {
        ConfigNode existing = getChild(child.getName());
        if (existing != null) {
            mChildren.set(mChildren.indexOf(existing), child);
        }
        else {
            mChildren.add(child);
        }
        child.mParent = this;
    }

    /** Reset the values of the subtree to the inherited ones. */
    public void clear() throws RegistryException {
        checkWritable();
        for (int i = 0; mChildren != null && i < mChildren.size(); i++) {
            ((ConfigNode)mChildren.get(i)).clear();
        }
    }

    /** Mark the node as removed; it is removed from the data when the update is written. */
    public void delete() throws RegistryException {
        checkWritable();
        if (mMandatory) {
            throw new RegistryException("The item " + mPath + " is mandatory.",
                                        RegistryException.ERROR_MANDATORY_REMOVE, MODULE, 0);
        }
        mOperationType = OP_REMOVE;
    }

    /**
     * Set the path and origin of the node, and of its subtree if recursive is set.
     */
    public void setSettingsForAddedNode(String path, PolicyGroupIdImpl origin, boolean recursive) {
        mPath = path;
        mOrigin = origin;
        for (int i = 0; recursive && mChildren != null && i < mChildren.size(); i++) {
            ConfigNodeImpl child = (ConfigNodeImpl)mChildren.get(i);
            child.setSettingsForAddedNode(path + PATH_SEPARATOR + child.mName, origin, true);
        }
    }

    /**
     * Prepare the first layer of a merged tree, making its finalized nodes read only if asked.
     */
    public void expand(String path, boolean makeReadOnly) {
        setSettingsForAddedNode(path, mOrigin, true);
        if (makeReadOnly) {
            setReadOnly();
        }
    }

    /**
     * Remember the current settings of the subtree as the inherited ones.
     */
    public void addNodeDefaults() {
        mIsDefault = true;
        mDefaultFinalized = mFinalized;
        mDefaultMandatory = mMandatory;
        for (int i = 0; mChildren != null && i < mChildren.size(); i++) {
            ((ConfigNodeImpl)mChildren.get(i)).addNodeDefaults();
        }
    }

    /**
     * Merge this node of a layer into the merged tree of topNode, at fullName.  A node
     * that another layer made read only there is left as it is; a removed node is dropped, a new or
     * replacing node is added with its subtree, and an existing node takes the values
     * and markers of the layer.
     */
    public void processReadOperation(ConfigNodeImpl topNode, NodeKey key, String fullName,
                                     boolean makeReadOnly) {
        ConfigNodeImpl parent = topNode;
        StringTokenizer tokens = new StringTokenizer(fullName, PATH_SEPARATOR);
        tokens.nextToken();
        for (int i = tokens.countTokens(); i > 1 && parent != null; i--) {
            parent = (ConfigNodeImpl)parent.getChild(tokens.nextToken());
        }
        if (parent == null || parent.mChildren == null) {
            return;
        }
        ConfigNodeImpl existing = (ConfigNodeImpl)parent.getChild(mName);
        if (existing != null && existing.mReadOnly && !mOrigin.equals(existing.getOriginOfFinalized())) {
            return;
        }
        if (mOperationType == OP_REMOVE) {
            ((HierarchyNodeImpl)parent).deleteChild(mName);
        }
        else if (existing == null || mOperationType == OP_REPLACE || existing.getNodeType() != getNodeType()) {
            parent.addChild(this);
            setSettingsForAddedNode(fullName, mOrigin, true);
            if (makeReadOnly) {
                setReadOnly();
            }
        }
        else {
            existing.mergeLayer(this);
            if (mMandatory) {
                existing.mMandatory = true;
                existing.mOriginOfMandatory = mOriginOfMandatory;
            }
            for (int i = 0; mChildren != null && i < mChildren.size(); i++) {
                ConfigNodeImpl child = (ConfigNodeImpl)mChildren.get(i);
                child.processReadOperation(topNode, key, fullName + PATH_SEPARATOR + child.mName, makeReadOnly);
            }
            if (mFinalized) {
                existing.setFinalized(true, fullName, mOriginOfFinalized);
                if (makeReadOnly) {
                    existing.setReadOnly();
                }
            }
        }
    }

    /** Take the values of the same node in a later layer. */
    void mergeLayer(ConfigNodeImpl layerNode) {
    }

    /** Whether the node has settings of its own besides the inherited ones. */
    boolean hasOwnSettings() {
        return (mFinalized && !mDefaultFinalized) || (mMandatory && !mDefaultMandatory);
    }

    /** A copy of the node without children, holding only its own settings; it modifies the inherited node. */
    ConfigNodeImpl copyOwnSettings() {
        ConfigNodeImpl copy = shallowCopy();
        if (mOperationType == OP_REPLACE) {
            copy.mOperationType = OP_MODIFY;
        }
        copy.mFinalized = mFinalized && !mDefaultFinalized;
        copy.mMandatory = mMandatory && !mDefaultMandatory;
        return copy;
    }

    /**
     * A copy of the node without parent and children.
     */
    public ConfigNodeImpl shallowCopy() {
        try {
            ConfigNodeImpl copy = (ConfigNodeImpl)clone();
            copy.mParent = null;
            copy.mChildren = (mChildren == null) ? null : new Vector();
            copy.mRemovedDefaults = null;
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Add to newNode copies of the children to be written to the policy group.  For
     * a null group everything that is not removed is written; for the group of an entity,
     * inherited nodes are written only with the settings the entity changed, and the
     * inherited nodes it removed as removal markers.
     * @return whether anything was added
     */
    public boolean processUpdateNodeChildren(ConfigNodeImpl newNode, PolicyGroupIdImpl policyGroupId,
                                             String path) {
        boolean written = false;
        for (int i = 0; mChildren != null && i < mChildren.size(); i++) {
            ConfigNodeImpl child = (ConfigNodeImpl)mChildren.get(i);
            boolean own = policyGroupId == null || !child.mIsDefault;
            ConfigNodeImpl copy = own ? child.shallowCopy() : child.copyOwnSettings();
            if (child.mOperationType == OP_REMOVE) {
                if (own) {
                    continue;
                }
            }
            else if (!child.processUpdateNodeChildren(copy, own ? null : policyGroupId,
                                                      path + child.mName + PATH_SEPARATOR)
                     && !own && !child.hasOwnSettings()) {
                continue;
            }
            newNode.addChild(copy);
            written = true;
        }
        for (int i = 0; policyGroupId != null && mRemovedDefaults != null && i < mRemovedDefaults.size(); i++) {
            ConfigNodeImpl copy = ((ConfigNodeImpl)mRemovedDefaults.get(i)).shallowCopy();
            copy.mOperationType = OP_REMOVE;
            newNode.addChild(copy);
            written = true;
        }
        return written;
    }

    // ------------------------------------------------------------------
    // writing
    // ------------------------------------------------------------------

    static void indent(PrintStream out, int level) {
        for (int i = 0; i < level; i++) {
            out.print(TAB);
        }
    }

    /** Escape text for XML, with characters beyond ASCII as references, one per code point. */
    static String escape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, c; i < text.length(); i += Character.charCount(c)) {
            c = text.codePointAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c > 126) {
                        sb.append("&#").append(c).append(';');
                    }
                    else {
                        sb.append((char)c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Write the node and its subtree in the policy data format, indented by level tabs;
     * a component node is written as the document element.
     */
    public void printToStream(String location, PrintStream out, int level) {
        boolean isComponent = mParent == null && mPackage != null;
        String element = isComponent ? "oor:component-data" : getNodeType().getStringValue();
        indent(out, level);
        out.print("<" + element);
        if (isComponent) {
            out.print(" xmlns:oor=\"" + NodeParsing.OOR_NS + "\" xmlns:xs=\"" + NodeParsing.XS_NS
                      + "\" oor:package=\"" + escape(mPackage) + "\"");
        }
        out.print(" oor:name=\"" + escape(mName) + "\"");
        printAttributes(out);
        if (mFinalized) {
            out.print(" oor:finalized=\"true\"");
        }
        if (mMandatory) {
            out.print(" oor:mandatory=\"true\"");
        }
        if (mOperationType != OP_MODIFY) {
            out.print(" oor:op=\"" + ((mOperationType == OP_REPLACE) ? "replace" : "remove") + "\"");
        }
        out.println(">");
        printContent(location, out, level + 1);
        indent(out, level);
        out.println("</" + element + ">");
    }

    void printAttributes(PrintStream out) {
    }

    void printContent(String location, PrintStream out, int level) {
        for (int i = 0; mChildren != null && i < mChildren.size(); i++) {
            ((ConfigNode)mChildren.get(i)).printToStream(location, out, level);
        }
    }
}
