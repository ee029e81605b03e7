/*
 * Holds the parts of a position (id, column, row and tier, per the index constants) and joins them
 * with `String.format`. The first constructor picks a default format by part count from `FORMATS`,
 * which has one only for four parts; the second takes an explicit format. `format` handles one to
 * four parts.
 */
package com.talbero.control.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PositionParts {

    private final String[] _positionParts;
    private final String _format;

    /**
     * Only a four-part array has a default format. With assertions off, shorter arrays leave the
     * format null, and five or more parts throw `ArrayIndexOutOfBoundsException`.
     */
    public PositionParts(@NotNull final String[] inParts) {
        // Keeps the caller's array itself, so later changes to it show up in `getPart` and
        // `format`.
        _positionParts = inParts;
        assert (FORMATS.length > inParts.length) : "no format available for inParts.length=" + inParts.length;
        _format = FORMATS[inParts.length];
        assert (_format != null) : "no format available for inParts.length=" + inParts.length;
    }

    /**
     * The explicit format replaces the default, but the part count is still limited to at most
     * four.
     */
    public PositionParts(@NotNull final String inFormat, @NotNull final String[] inParts) {
        _positionParts = inParts;
        _format = inFormat;
        assert (FORMATS.length > inParts.length) : "no format available for inParts.length=" + inParts.length;
    }


    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getParts() {
        return _positionParts;
    }

    public String getPart(int inDex) {
        assert (_positionParts.length > inDex) : "_positionParts out of range for inDex " + inDex;
        return _positionParts[inDex];
    }

    @Nullable
    public String format() {
        return format(_format);
    }

    /**
     * Passes exactly as many arguments as there are parts. For example, parts
     * `{"A","01","02","3"}` with the default `"%s%s%s.%s"` give `"A0102.3"`. Zero or more than
     * four parts reach the default branch and, with assertions off, return null.
     */
    @Nullable
    public String format(@NotNull final String inFormat) {
        switch (_positionParts.length) {
            case 1:
                return String.format(inFormat, _positionParts[0]);
            case 2:
                return String.format(inFormat, _positionParts[0], _positionParts[1]);
            case 3:
                return String.format(inFormat, _positionParts[0], _positionParts[1], _positionParts[2]);
            case 4:
                return String.format(inFormat, _positionParts[0], _positionParts[1], _positionParts[2], _positionParts[3]);
            default:
                assert false : "unsupported number of parts to format";
                return null;
        }
    }

    // Default format per number of parts; only four parts have one
    private static final String[] FORMATS = {null, null, null, null, "%s%s%s.%s"};

    /**
     * Index constants for `getPart`. The block, LSTZ and WSTZ sets all use the same order: id 0,
     * column 1, row 2, tier 3.
     */
    public static final int ASC_BLOCK_ID = 0;
    public static final int ASC_BLOCK_COL = 1;
    public static final int ASC_BLOCK_ROW = 2;
    public static final int ASC_BLOCK_TIER = 3;

    public static final int ASC_LSTZ_ID = 0;
    public static final int ASC_LSTZ_COL = 1;
    public static final int ASC_LSTZ_ROW = 2;
    public static final int ASC_LSTZ_TIER = 3;

    public static final int ASC_WSTZ_ID = 0;
    public static final int ASC_WSTZ_COL = 1;
    public static final int ASC_WSTZ_ROW = 2;
    public static final int ASC_WSTZ_TIER = 3;

}
