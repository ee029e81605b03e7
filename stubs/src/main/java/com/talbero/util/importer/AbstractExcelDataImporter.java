package com.talbero.util.importer;

import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's base of importers that read a spreadsheet and produce a result. */
public abstract class AbstractExcelDataImporter<E> {
    private static final Logger LOGGER = Logger.getLogger(AbstractExcelDataImporter.class);
    /** The separator of the parts of a location, as a pattern. */
    protected static final String LOC_SPLIT = "\\.";
    /** The spreadsheet file to read. */
    protected final String _excelFilePath;

    /** Creates an importer of the file. */
    protected AbstractExcelDataImporter(final String inExcelFilePath) {
        _excelFilePath = inExcelFilePath;
    }

    /** Opens the spreadsheet and imports it; a violation is logged. @return the result */
    public E execute() {
        CodeTimer ct = new CodeTimer(LOGGER, Level.INFO);
        try {
            innerExecute(ExcelHandler.open(_excelFilePath), ct);
        } catch (BizViolation bv) {
            LOGGER.error(bv.getLocalizedMessage());
        }
        ct.reportTotalInterval("Finished Import");
        return getOutput();
    }

    /** @return all cells of the named sheet, which becomes the handler's active sheet */
    protected Object[][] readExcelSheet(final ExcelHandler inHandler, final String inSheet) throws BizViolation {
        inHandler.activateSheet(inSheet);
        CellRangeIterator cells = inHandler.readSheet();
        return cells.getOriginalArray();
    }

    /** @return all cells of the named sheet, which becomes the handler's active sheet, or null when there is no such sheet */
    protected Object[][] readExcelSheetIfExists(final ExcelHandler inHandler, final String inSheet) throws BizViolation {
        return inHandler.sheetExists(inSheet) ? readExcelSheet(inHandler, inSheet) : null;
    }

    /** @return the cells of the row by the names in row 0 */
    protected Map<String, Object> getRow(final Object[][] inSheetMatrix, final int inRow) {
        Map<String, Object> row = new HashMap<>();
        for (int j = 0; j < inSheetMatrix[0].length; j++) {
            row.put((String) inSheetMatrix[0][j], inSheetMatrix[inRow][j]);
        }
        return row;
    }

    /** Imports the spreadsheet. */
    protected abstract void innerExecute(ExcelHandler inHandler, CodeTimer inCodeTimer) throws BizViolation;

    /** @return the result of the import */
    protected abstract E getOutput();
}
