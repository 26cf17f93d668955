package com.sun.apoc.policy.common;

/**
 * Encapsulates a group of Strings as an enumeration.  Allows strongly typed
 * usage of Strings as enumerations.
 *
 */
public abstract class StringEnum {
    /**
     * Only the constructor sets this value, and no member here changes it.
     */
    private int value;

    /**
     * Construct a StringEnum
     * @param value internal integer representation
     */
    protected StringEnum(int value) {
        this.value = value;
    }

    /**
     * Return the internal integer representation of this enumeration
     * @return integer value
     */
    public int getIntValue() {
        return value;
    }

    /**
     * Return this enumeration as a String
     * @return string version of enumeration
     */
    public String toString() {
        // Returns whatever the subclass gives, so it may be null, for example for a
        // StringRangeEnum with a negative value.
        return getStringValue();
    }

    /**
     * Return this enumeration as a string.  This is the function sub-classes
     * of StringEnum should implement.
     * @return string version of enumeration
     */
    public abstract String getStringValue();
}
