package com.talbero.yard.business.decking;

/** Stand-in for the host platform's row and column range of a block: only what this module calls. */
public class RowColumnRange {

    private final long _minRow;
    private final long _maxRow;
    private final long _minColumn;
    private final long _maxColumn;

    /** Creates the range (bounds included). */
    public RowColumnRange(final long inMinRow, final long inMaxRow, final long inMinColumn, final long inMaxColumn) {
        _minRow = inMinRow;
        _maxRow = inMaxRow;
        _minColumn = inMinColumn;
        _maxColumn = inMaxColumn;
    }

    /** @return the first row */
    public long getMinRow() {
        return _minRow;
    }

    /** @return the last row */
    public long getMaxRow() {
        return _maxRow;
    }

    /** @return the first column */
    public long getMinColumn() {
        return _minColumn;
    }

    /** @return the last column */
    public long getMaxColumn() {
        return _maxColumn;
    }
}
