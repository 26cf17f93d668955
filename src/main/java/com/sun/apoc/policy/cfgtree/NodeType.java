package com.sun.apoc.policy.cfgtree;

import com.sun.apoc.policy.common.StringRangeEnum;

/**
 * NodeType is an enumeration of the kinds of configuration nodes: a node
 * with children, or a property with a value.  The names are the elements
 * of the policy data format.  There is one instance per value, so instances
 * can be compared with ==.
 *
 */
public class NodeType extends StringRangeEnum {
    private static final String[] ENUM_STRINGS = {"node", "prop"};

    /** Unknown node type */
    public static final NodeType UNKNOWN = new NodeType(UNKNOWN_ENUM);
    /** Node with children */
    public static final NodeType NODE = new NodeType(0);
    /** Property with a value */
    public static final NodeType PROPERTY = new NodeType(1);

    private NodeType(int value) {
        super(value);
    }

    protected String[] getEnumStrings() {
        return ENUM_STRINGS;
    }
}
