package com.talbero.control.data.importer;

import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An importer that uses information from an external Excel spreadsheet.
 *
 */
public abstract class AbstractExcelDataImporter<E> {

  /**
   * String.split takes a regex, so the dot is escaped to split on a literal ".".
   */
  protected final static String LOC_SPLIT = "\\.";
  protected final String _excelFilePath;

  public AbstractExcelDataImporter(String inExcelFilePath) {
    _excelFilePath = inExcelFilePath;
  }

  /**
   * A BizViolation from opening or importing is only logged. getOutput() is still returned and may
   * hold a partial result.
   */
  public E execute() {

    ExcelHandler handler = null;
    CodeTimer ct = new CodeTimer(LOGGER, Level.INFO);
    try {
      handler = ExcelHandler.open(_excelFilePath);
      innerExecute(handler, ct);
    } catch (BizViolation inBizViolation) {
      LOGGER.error(inBizViolation.getLocalizedMessage());
    }
    ct.reportTotalInterval("Finished Import");
    return getOutput();
  }

  protected Object[][] readExcelSheet(ExcelHandler inHandler, String inSheet) throws BizViolation {
    // Activating the sheet changes the handler's state, so any later read on this handler uses
    // this sheet.
    inHandler.activateSheet(inSheet);
    CellRangeIterator cells = inHandler.readSheet();
    return cells.getOriginalArray();
  }

  /**
   *
   * @param inSheetMatrix
   *          Raw object
   * @param inRow
   *          Row Number for which the row map has to be generated.
   * @return map of the header row's column names to the cell values of the given row
   */
  protected Map<String, Object> getRow(Object[][] inSheetMatrix, int inRow) {
    // Row 0 is the header. Header cells must be Strings, and a header name that appears twice
    // keeps only its last column. A row shorter than the header throws
    // ArrayIndexOutOfBoundsException.
    Map<String, Object> row = new HashMap<String, Object>();
    for (int j = 0; j < inSheetMatrix[0].length; j++) {
      row.put((String) inSheetMatrix[0][j], inSheetMatrix[inRow][j]);
    }

    return row;
  }

  protected abstract void innerExecute(ExcelHandler inHandler, CodeTimer inCodeTimer) throws BizViolation;

  protected abstract E getOutput();

  private static final Logger LOGGER = Logger.getLogger(AbstractExcelDataImporter.class);
}
