package com.sun.apoc.policy.common;

/**
 * Encapsulates a finite group of Strings as an enumeration that have a potential range
 * of values.  The inherited value is treated as an index for static initialization
 * of the enumeration.
 *
 */
public abstract class StringRangeEnum extends StringEnum {
    /** Unknown enumeration value (-1) */
    public static final int UNKNOWN_ENUM = -1;

    /**
     * Construct a StringRangeEnum
     * @param value internal integer representation
     */
    protected StringRangeEnum(int value) {
        super(value);
    }

    /**
     * Return the static array of enumeration strings for the class.  This
     * function should return a list of values in order of their index.
     * @return array of strings uniquely identifying the enumeration
     */
    protected abstract String[] getEnumStrings();

    /**
     * Return the maximum index (inclusive) of strings for this enumeration.
     * @return maximum index
     */
    public int getMaxIntValue() {
        // An empty string array gives -1, which is the same value as UNKNOWN_ENUM.
        return getEnumStrings().length - 1;
    }

    /**
     * Get the enumeration string at the given index.
     * @param index index of enumeration strings
     * @return Enumerated string at that index, or null if out of range
     */
    public String enumString(int index) {
        String[] enums = getEnumStrings();
        // Both bounds are checked, so any int may be passed and an out-of-range index yields null.
        if (index >= 0 && index < enums.length) {
            return enums[index];
        }
        else {
            return null;
        }
    }

    /**
     * Return this enumeration as a string.
     * @return string version of enumeration int value or null if unknown
     */
    public String getStringValue() {
        String[] enums = getEnumStrings();
        int enumIdx = getIntValue();
        // Only the lower bound is checked here. Negative values, including UNKNOWN_ENUM, give
        // null, but a value above getMaxIntValue() throws ArrayIndexOutOfBoundsException.
        // Subclasses must therefore construct values within the array.
        if (enumIdx >= 0) {
            return enums[enumIdx];
        }
        else {
            return null;
        }
    }
}
