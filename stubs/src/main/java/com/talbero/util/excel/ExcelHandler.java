package com.talbero.util.excel;

import com.talbero.framework.util.BizViolation;

/** Stand-in for the host platform's spreadsheet access: only what this module calls. */
public interface ExcelHandler {
    /** @return a handler of the workbook in the file, its first sheet active */
    static ExcelHandler open(final String inPath) throws BizViolation {
        return ExcelHandlerInternal.open(inPath);
    }

    /** @return a handler of a new workbook with one empty sheet, "Sheet1", active */
    static ExcelHandler create() throws BizViolation {
        return ExcelHandlerInternal.create();
    }

    /** @return whether the workbook has a sheet of the name */
    boolean sheetExists(String inSheetName) throws BizViolation;

    /** Makes the named sheet the active one; fails when there is none. */
    void activateSheet(String inSheetName) throws BizViolation;

    /** Adds a sheet of the name and makes it the active one. */
    void createSheet(String inSheetName) throws BizViolation;

    /** Removes the active sheet; the first remaining sheet becomes active. */
    void removeSheet() throws BizViolation;

    /** @return the cell of the active sheet at the row and column (both from 0) */
    Object readCell(int inRow, int inCol) throws BizViolation;

    /** @return the cells of the named range */
    CellRangeIterator readRange(String inRangeName) throws BizViolation;

    /** @return the cells of the active sheet between the two corners, e.g. "B2" and "D9" */
    CellRangeIterator readArea(String inTopLeft, String inBottomRight) throws BizViolation;

    /** @return the cells of the active sheet from the top left cell, the given numbers of rows and columns */
    CellRangeIterator readAreaBySize(int inTopRow, int inLeftCol, int inNbrRows, int inNbrCols) throws BizViolation;

    /** @return all used cells of the active sheet, from its first cell */
    CellRangeIterator readSheet() throws BizViolation;

    /** Writes the values into the active sheet from the top left cell. */
    void writeArea(int inTopRow, int inLeftCol, Object[][] inValues) throws BizViolation;

    /** Saves the workbook in the file. */
    void saveAs(String inPath) throws BizViolation;
}
