package com.sun.apoc.policy.cfgtree;

import com.sun.apoc.policy.common.RegistryException;

import java.io.PrintStream;
import java.util.Vector;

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
    /** The values in the other languages of this layer, each {language, value} */
    Vector mOtherValues = new Vector();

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
        mOtherValues = new Vector();
    }

    /** Remember the value as the inherited one; the inherited values in other languages are not written again. */
    public void addNodeDefaults() {
        super.addNodeDefaults();
        mDefaultValue = mValue;
        mOtherValues = new Vector();
    }

    boolean hasOwnSettings() {
        return super.hasOwnSettings() || !isDefaultValue() || !mOtherValues.isEmpty();
    }

    ConfigNodeImpl copyOwnSettings() {
        PropertyNodeImpl copy = (PropertyNodeImpl)super.copyOwnSettings();
        if (isDefaultValue() && mOtherValues.isEmpty()) {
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
            mOtherValues = layerProperty.mOtherValues;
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
            printValue(out, level, mLang, mValue);
        }
        for (int i = 0; i < mOtherValues.size(); i++) {
            String[] other = (String[])mOtherValues.get(i);
            printValue(out, level, other[0], other[1]);
        }
    }

    private static void printValue(PrintStream out, int level, String lang, String value) {
        indent(out, level);
        out.print("<value");
        if (lang != null) {
            out.print(" xml:lang=\"" + escape(lang) + "\"");
        }
        out.println(">" + escape(value) + "</value>");
    }
}
