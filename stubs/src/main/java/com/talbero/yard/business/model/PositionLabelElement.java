package com.talbero.yard.business.model;

/** Stand-in for the host platform's element of a position label scheme: only what this module calls. */
public class PositionLabelElement {

    /** Type of a tier element. */
    public static final int TIER = 0;
    /** Type of a column element. */
    public static final int COLUMN = 1;
    /** Type of a row element. */
    public static final int ROW = 2;
    /** Type of a block element. */
    public static final int BLOCK = 3;
    /** Type of a separator element. */
    public static final int SEPARATOR = 4;

    private final int _labelElemType;
    private final short _nChars;
    private final char _separator;

    /** Creates an element of the given type and width; the separator is used by separator elements only. */
    public PositionLabelElement(final int inLabelElemType, final short inNChars, final char inSeparator) {
        _labelElemType = inLabelElemType;
        _nChars = inNChars;
        _separator = inSeparator;
    }

    /** @return the element type */
    public int getLabelElemType() {
        return _labelElemType;
    }

    /** @return the number of characters of the element */
    public short getNChars() {
        return _nChars;
    }

    /** @return the separator character of a separator element */
    public char getSeparator() {
        return _separator;
    }
}
