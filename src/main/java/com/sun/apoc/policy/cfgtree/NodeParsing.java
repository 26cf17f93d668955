/*
 * Turns SAX events for one component's policy data into a tree of ConfigNodeImpl nodes, held in
 * mRoot after the parse. startElement creates hierarchy nodes and properties under mCurrent and
 * copies name, path, layer, finalized, mandatory and op attributes onto them. endElement moves
 * mCurrent back to the parent and decides where each collected value goes. The layer, locale,
 * component name and manager setters must be called before parsing, because nodes copy those
 * values as they are created. Each value gets a locale score; the best one becomes the property's
 * value and the rest are kept in mOtherValues.
 */
package com.sun.apoc.policy.cfgtree;

import com.sun.apoc.policy.common.PolicyGroupIdImpl;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the policy data of one component in one layer into
 * a tree of configuration nodes.  Of the values of a property in several
 * languages, the one that fits the locale best is its value; the others are
 * kept to be written back.
 *
 */
public class NodeParsing extends DefaultHandler {
    /**
     * Namespace of the oor attributes read here and written out again by printToStream.
     */
    static final String OOR_NS = "http://openoffice.org/2001/registry";
    static final String XS_NS = "http://www.w3.org/2001/XMLSchema";
    /**
     * Namespace of the xml:lang attribute on value elements.
     */
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /** The component node of the last parse */
    ConfigNodeImpl mRoot = null;

    private ConfigDataManager mConfigDataManager = null;
    private PolicyGroupIdImpl mSourceLayer = null;
    private String mLocale = null;
    private String mComponentName = null;

    private ConfigNodeImpl mCurrent = null;
    private PropertyNodeImpl mProperty = null;
    private StringBuffer mText = null;
    private String mValueLang = null;
    /**
     * Score of the value mProperty currently holds; -1 means the property has no value yet.
     */
    private int mValueMatch = 0;

    public void setConfigDataManager(ConfigDataManager configDataManager) {
        mConfigDataManager = configDataManager;
    }

    /** The layer the parsed data belongs to. */
    public void setSourceLayer(PolicyGroupIdImpl sourceLayer) {
        mSourceLayer = sourceLayer;
    }

    /** The locale whose values are kept, or null. */
    public void setLocale(String locale) {
        mLocale = locale;
    }

    /** The name of the component, the path of the component node. */
    public void setComponentName(String componentName) {
        mComponentName = componentName;
    }

    /**
     * Resets the parse state, so mRoot stays null for a document without a component-data element.
     */
    public void startDocument() {
        mRoot = null;
        mCurrent = null;
        mProperty = null;
        mText = null;
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        if (localName.equals("component-data")) {
            mRoot = new HierarchyNodeImpl();
            mRoot.setPackage(attrs.getValue(OOR_NS, "package"));
            // Unless a component name was set, the path is package plus "." plus name, for example
            // package "org.example" and name "Settings" give "org.example.Settings".
            setUp(mRoot, attrs, (mComponentName != null) ? mComponentName
                  : mRoot.getPackage() + "." + attrs.getValue(OOR_NS, "name"));
            mCurrent = mRoot;
        }
        else if (mCurrent == null) {
            // Elements before the component-data element are ignored because there is no node to
            // attach them to.
            return;
        }
        else if (localName.equals("node")) {
            ConfigNodeImpl node = new HierarchyNodeImpl();
            addNode(node, attrs);
            // The new node becomes current so its children attach to it; the matching end tag
            // moves back up.
            mCurrent = node;
        }
        else if (localName.equals("prop")) {
            mProperty = new PropertyNodeImpl();
            mProperty.mType = attrs.getValue(OOR_NS, "type");
            addNode(mProperty, attrs);
            // With a score of -1, the first value of the property always wins, because matchLocale
            // never returns less than 0.
            mValueMatch = -1;
        }
        else if (localName.equals("value") && mProperty != null) {
            // A non-null buffer tells characters to collect the text of this value.
            mText = new StringBuffer();
            mValueLang = attrs.getValue(XML_NS, "lang");
        }
    }

    private void addNode(ConfigNodeImpl node, Attributes attrs) {
        // A child's path is its parent's path, the separator and its own name.
        setUp(node, attrs, mCurrent.getPath() + ConfigNode.PATH_SEPARATOR + attrs.getValue(OOR_NS, "name"));
        mCurrent.addChild(node);
    }

    private void setUp(ConfigNodeImpl node, Attributes attrs, String path) {
        node.setName(attrs.getValue(OOR_NS, "name"));
        node.setPath(path);
        node.setOrigin(mSourceLayer);
        node.setConfigDataManager(mConfigDataManager);
        if ("true".equals(attrs.getValue(OOR_NS, "finalized"))) {
            node.setFinalized(true, path, mSourceLayer);
        }
        if ("true".equals(attrs.getValue(OOR_NS, "mandatory"))) {
            node.mMandatory = true;
            node.mOriginOfMandatory = mSourceLayer;
        }
        String op = attrs.getValue(OOR_NS, "op");
        if ("replace".equals(op)) {
            node.setOperationType(ConfigNodeImpl.OP_REPLACE);
            // A replaced node is also marked as dynamic.
            node.setDynamic();
        }
        else if ("remove".equals(op)) {
            node.setOperationType(ConfigNodeImpl.OP_REMOVE);
        }
    }

    public void characters(char[] ch, int start, int length) {
        if (mText != null) {
            // The parser may deliver one text in several chunks, so each chunk is appended.
            mText.append(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName) {
        if (mText != null && localName.equals("value")) {
            int match = matchLocale(mValueLang);
            // Ties keep the earlier value. With locale "en-US" and values with no language, "en"
            // and "de", the scores are 1, 2 and 0: the value with no language is moved to the
            // other values when "en" arrives, and "de" goes straight there.
            if (match <= mValueMatch) {
                mProperty.mOtherValues.add(new String[] {mValueLang, mText.toString()});
            }
            else {
                // When the score is still -1 there is no earlier value to move aside.
                if (mValueMatch >= 0) {
                    mProperty.mOtherValues.add(new String[] {mProperty.mLang, mProperty.mValue});
                }
                mProperty.mValue = mText.toString();
                mProperty.mLang = mValueLang;
                mValueMatch = match;
            }
            mText = null;
        }
        else if (localName.equals("prop")) {
            // Clearing the property means value elements outside a prop are ignored.
            mProperty = null;
        }
        else if (localName.equals("node") && mCurrent != null) {
            // Only node end tags move up, so after the document the current node is still the
            // component node.
            mCurrent = mCurrent.mParent;
        }
    }

    /**
     * How well a value's language fits the locale: 3 the same, 2 the same language,
     * 1 a value without language, 0 another language.
     */
    private int matchLocale(String lang) {
        if (lang == null) {
            return 1;
        }
        if (mLocale == null) {
            // Without a locale, every value with a language scores 0, below a value without one.
            return 0;
        }
        String value = lang.replace('_', '-').toLowerCase();
        String locale = mLocale.replace('_', '-').toLowerCase();
        if (value.equals(locale)) {
            return 3;
        }
        // The trailing dash stops prefix matches inside a word: "en_GB" against "en-US" gives
        // "en-gb-", which starts with "en-" and scores 2, while "eng" gives "eng-" and scores 0.
        return (value + "-").startsWith(locale.split("-")[0] + "-") ? 2 : 0;
    }
}
