package com.sun.apoc.policy.cfgtree;

import com.sun.apoc.policy.common.RegistryException;

import java.io.PrintStream;

/**
 * A configuration property: a node with a value and no children.
 *
 */
public class PropertyNodeImpl extends ConfigNodeImpl {
    /** The value, or null if this layer sets none */
    String mValue = null;
    /** The value inherited from the lower layers */
    String mDefaultValue = null;
    /** Type of the value, such as xs:int, or null */
    String mType = null;
    /** Language of the value, or null */
    String mLang = null;

    public NodeType getNodeType() {
        return NodeType.PROPERTY;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Set the value.
     * @param value new value
     * @exception RegistryException the property is read only
     */
    public void setValue(String value) throws RegistryException {
        checkWritable();
        mValue = value;
    }

    public void clear() throws RegistryException {
        checkWritable();
        mValue = mDefaultValue;
    }

    public void addNodeDefaults() {
        super.addNodeDefaults();
        mDefaultValue = mValue;
    }

    boolean hasOwnSettings() {
        return super.hasOwnSettings() || !isDefaultValue();
    }

    ConfigNodeImpl copyOwnSettings() {
        PropertyNodeImpl copy = (PropertyNodeImpl)super.copyOwnSettings();
        if (isDefaultValue()) {
            copy.mValue = null;
        }
        return copy;
    }

    private boolean isDefaultValue() {
        return (mValue == null) ? mDefaultValue == null : mValue.equals(mDefaultValue);
    }

    void mergeLayer(ConfigNodeImpl layerNode) {
        PropertyNodeImpl layerProperty = (PropertyNodeImpl)layerNode;
        if (layerProperty.mValue != null) {
            mValue = layerProperty.mValue;
            mLang = layerProperty.mLang;
            mOrigin = layerProperty.mOrigin;
        }
        if (layerProperty.mType != null) {
            mType = layerProperty.mType;
        }
    }

    void printAttributes(PrintStream out) {
        if (mType != null) {
            out.print(" oor:type=\"" + escape(mType) + "\"");
        }
    }

    void printContent(String location, PrintStream out, int level) {
        if (mValue != null) {
            indent(out, level);
            out.print("<value");
            if (mLang != null) {
                out.print(" xml:lang=\"" + escape(mLang) + "\"");
            }
            out.println(">" + escape(mValue) + "</value>");
        }
    }
}
