package com.talbero.util.excel;

import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKeyImpl;
import org.apache.poi.ss.usermodel.DateUtil;

import java.util.Date;
import java.util.NoSuchElementException;

/**
 * Stand-in for the host platform's reader of a rectangle of spreadsheet cells: it walks the cells row by row;
 * numbers are Doubles, text Strings, booleans Booleans and empty cells null.
 */
public class CellRangeIterator {
    private static final PropertyKeyImpl CELL_ERROR = new PropertyKeyImpl("EXCEL_ERROR", "spreadsheet error: {0}");
    private final Object[][] _cells;
    private final int _nbrRows;
    private final int _nbrCols;
    private int _row;
    private int _col;
    private int _lastReadRow = -1;

    /** Creates an iterator over the given rows of cells. */
    public CellRangeIterator(final Object[][] inCells) {
        _cells = inCells;
        _nbrRows = inCells.length;
        int cols = 0;
        for (Object[] row : inCells) {
            cols = Math.max(cols, row == null ? 0 : row.length);
        }
        _nbrCols = cols;
    }

    /** @return the cells as given */
    public Object[][] getOriginalArray() {
        return _cells;
    }

    /** @return the number of rows */
    public int getNbrRows() {
        return _nbrRows;
    }

    /** @return the number of columns */
    public int getNbrCols() {
        return _nbrCols;
    }

    /** @return the cell at the row and column of the range (both from 0) */
    public Object getRelative(final int inRow, final int inCol) {
        Object[] row = _cells[inRow];
        return row == null || inCol >= row.length ? null : row[inCol];
    }

    /** @return whether cells are left */
    public boolean hasNext() {
        return _nbrCols > 0 && _row < _nbrRows;
    }

    /** @return the next cell */
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException("no cell left in range of " + _nbrRows + "x" + _nbrCols);
        }
        Object value = getRelative(_row, _col);
        _lastReadRow = _row;
        if (++_col >= _nbrCols) {
            _col = 0;
            _row++;
        }
        return value;
    }

    /** @return the next cell as text (a whole number without decimals), or null when empty */
    public String nextString() {
        Object value = next();
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    /** @return the next cell as an int; fails when it holds no number */
    public int nextInt() throws BizViolation {
        return (int) Math.round(nextDouble());
    }

    /** @return the next cell as a double; fails when it holds no number */
    public double nextDouble() throws BizViolation {
        Object value = next();
        try {
            return toDouble(value);
        } catch (IllegalStateException | NumberFormatException e) {
            throw BizViolation.create(CELL_ERROR, e, "not a number: " + value);
        }
    }

    /** @return the next cell as a date (a number is a spreadsheet date), or null when empty */
    public Date nextDate() {
        Object value = next();
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return DateUtil.getJavaDate(((Number) value).doubleValue());
        }
        throw new IllegalArgumentException("not a date: " + value);
    }

    /** Skips the rest of the row of the last cell read, so that the next cell is the first of the following row. */
    public void endOfRow() {
        int target = _lastReadRow >= 0 ? _lastReadRow + 1 : _row + (_col == 0 ? 0 : 1);
        _row = Math.min(target, _nbrRows);
        _col = 0;
        _lastReadRow = -1;
    }

    /** @return the cells as numbers (empty cells and text that is no number give null) */
    public Double[][] createDoubleMatrix() {
        Double[][] result = new Double[_nbrRows][_nbrCols];
        for (int r = 0; r < _nbrRows; r++) {
            for (int c = 0; c < _nbrCols; c++) {
                Object value = getRelative(r, c);
                result[r][c] = value == null ? null : toDoubleOrNull(value);
            }
        }
        return result;
    }

    /** @return the cells as doubles (empty cells give 0) */
    public double[][] createPrimitiveDoubleMatrix() {
        double[][] result = new double[_nbrRows][_nbrCols];
        for (int r = 0; r < _nbrRows; r++) {
            for (int c = 0; c < _nbrCols; c++) {
                Object value = getRelative(r, c);
                result[r][c] = value == null ? 0.0 : toDouble(value);
            }
        }
        return result;
    }

    /** @return the cells as rounded ints (empty cells give 0) */
    public int[][] createPrimitiveIntMatrix() {
        int[][] result = new int[_nbrRows][_nbrCols];
        for (int r = 0; r < _nbrRows; r++) {
            for (int c = 0; c < _nbrCols; c++) {
                Object value = getRelative(r, c);
                result[r][c] = value == null ? 0 : (int) Math.round(toDouble(value));
            }
        }
        return result;
    }

    /** @return the cells as text (empty cells give null) */
    public String[][] createStringMatrix() {
        String[][] result = new String[_nbrRows][_nbrCols];
        for (int r = 0; r < _nbrRows; r++) {
            for (int c = 0; c < _nbrCols; c++) {
                Object value = getRelative(r, c);
                result[r][c] = value == null ? null : value.toString();
            }
        }
        return result;
    }

    private static double toDouble(final Object inValue) {
        if (inValue instanceof Number) {
            return ((Number) inValue).doubleValue();
        }
        if (inValue instanceof Boolean) {
            return (Boolean) inValue ? 1.0 : 0.0;
        }
        if (inValue == null) {
            throw new IllegalStateException("empty cell where a number was expected");
        }
        return Double.parseDouble(inValue.toString().trim());
    }

    private static Double toDoubleOrNull(final Object inValue) {
        try {
            return toDouble(inValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
