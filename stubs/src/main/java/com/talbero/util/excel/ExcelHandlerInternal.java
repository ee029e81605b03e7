package com.talbero.util.excel;

import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKeyImpl;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Stand-in for the host platform's spreadsheet handler, on Apache POI. Workbooks of the .xls format are read
 * and written with POI's own classes; the .xlsx format needs POI's OOXML classes on the class path.
 */
public class ExcelHandlerInternal implements ExcelHandler {
    private static final Logger LOGGER = Logger.getLogger(ExcelHandlerInternal.class);
    private static final PropertyKeyImpl EXCEL_ERROR = new PropertyKeyImpl("EXCEL_ERROR", "spreadsheet error: {0}");
    private final Workbook _workbook;
    private final FormulaEvaluator _evaluator;
    private Sheet _activeSheet;

    private ExcelHandlerInternal(final Workbook inWorkbook) {
        _workbook = inWorkbook;
        _evaluator = inWorkbook.getCreationHelper().createFormulaEvaluator();
        _activeSheet = inWorkbook.getNumberOfSheets() > 0 ? inWorkbook.getSheetAt(0) : null;
    }

    /** @return a handler of the workbook in the file */
    static ExcelHandlerInternal open(final String inPath) throws BizViolation {
        File file = new File(inPath);
        try {
            Workbook workbook;
            try {
                Class<?> factory = Class.forName("org.apache.poi.ss.usermodel.WorkbookFactory");
                workbook = (Workbook) factory.getMethod("create", File.class).invoke(null, file);
            } catch (ClassNotFoundException e) {
                try (InputStream in = new FileInputStream(file)) {
                    workbook = new HSSFWorkbook(in);
                }
            }
            LOGGER.debug("opened " + inPath);
            return new ExcelHandlerInternal(workbook);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw failure("cannot open " + inPath, e.getCause());
        } catch (Exception e) {
            throw failure("cannot open " + inPath, e);
        }
    }

    /** @return a handler of a new workbook with an empty sheet "Sheet1" */
    static ExcelHandlerInternal create() throws BizViolation {
        Workbook workbook;
        try {
            workbook = (Workbook) Class.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook").getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            workbook = new HSSFWorkbook();
        } catch (ReflectiveOperationException e) {
            throw failure("cannot create a workbook", e);
        }
        workbook.createSheet("Sheet1");
        return new ExcelHandlerInternal(workbook);
    }

    @Override
    public boolean sheetExists(final String inSheetName) {
        return _workbook.getSheet(inSheetName) != null;
    }

    @Override
    public void activateSheet(final String inSheetName) throws BizViolation {
        Sheet sheet = _workbook.getSheet(inSheetName);
        if (sheet == null) {
            throw failure("no sheet named " + inSheetName, null);
        }
        _activeSheet = sheet;
    }

    @Override
    public void createSheet(final String inSheetName) throws BizViolation {
        try {
            _activeSheet = _workbook.createSheet(inSheetName);
        } catch (IllegalArgumentException e) {
            throw failure("cannot create sheet " + inSheetName, e);
        }
    }

    @Override
    public void removeSheet() throws BizViolation {
        Sheet sheet = activeSheet();
        _workbook.removeSheetAt(_workbook.getSheetIndex(sheet));
        _activeSheet = _workbook.getNumberOfSheets() > 0 ? _workbook.getSheetAt(0) : null;
    }

    @Override
    public Object readCell(final int inRow, final int inCol) throws BizViolation {
        return valueOf(activeSheet(), inRow, inCol);
    }

    @Override
    public CellRangeIterator readRange(final String inRangeName) throws BizViolation {
        Name name = _workbook.getName(inRangeName);
        if (name == null) {
            throw failure("no range named " + inRangeName, null);
        }
        AreaReference area = new AreaReference(name.getRefersToFormula(), _workbook.getSpreadsheetVersion());
        CellReference first = area.getFirstCell();
        CellReference last = area.getLastCell();
        Sheet sheet = first.getSheetName() == null ? activeSheet() : _workbook.getSheet(first.getSheetName());
        if (sheet == null) {
            throw failure("no sheet named " + first.getSheetName() + " for range " + inRangeName, null);
        }
        return read(sheet, first.getRow(), first.getCol(), last.getRow() - first.getRow() + 1, last.getCol() - first.getCol() + 1);
    }

    @Override
    public CellRangeIterator readArea(final String inTopLeft, final String inBottomRight) throws BizViolation {
        CellReference first = new CellReference(inTopLeft);
        CellReference last = new CellReference(inBottomRight);
        return read(activeSheet(), first.getRow(), first.getCol(), last.getRow() - first.getRow() + 1, last.getCol() - first.getCol() + 1);
    }

    @Override
    public CellRangeIterator readAreaBySize(final int inTopRow, final int inLeftCol, final int inNbrRows, final int inNbrCols)
            throws BizViolation {
        return read(activeSheet(), inTopRow, inLeftCol, inNbrRows, inNbrCols);
    }

    @Override
    public CellRangeIterator readSheet() throws BizViolation {
        Sheet sheet = activeSheet();
        int nbrCols = 0;
        for (Row row : sheet) {
            nbrCols = Math.max(nbrCols, Math.max(0, row.getLastCellNum()));
        }
        int nbrRows = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
        return read(sheet, 0, 0, nbrRows, nbrCols);
    }

    @Override
    public void writeArea(final int inTopRow, final int inLeftCol, final Object[][] inValues) throws BizViolation {
        Sheet sheet = activeSheet();
        for (int r = 0; r < inValues.length; r++) {
            if (inValues[r] == null) {
                continue;
            }
            Row row = sheet.getRow(inTopRow + r);
            if (row == null) {
                row = sheet.createRow(inTopRow + r);
            }
            for (int c = 0; c < inValues[r].length; c++) {
                Object value = inValues[r][c];
                if (value == null) {
                    continue;
                }
                Cell cell = row.createCell(inLeftCol + c);
                if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    cell.setCellValue((Boolean) value);
                } else if (value instanceof Date) {
                    cell.setCellValue((Date) value);
                } else {
                    cell.setCellValue(value.toString());
                }
            }
        }
    }

    @Override
    public void saveAs(final String inPath) throws BizViolation {
        File file = new File(inPath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            _workbook.write(out);
        } catch (Exception e) {
            throw failure("cannot save " + inPath, e);
        }
    }

    private Sheet activeSheet() throws BizViolation {
        if (_activeSheet == null) {
            throw failure("the workbook has no active sheet", null);
        }
        return _activeSheet;
    }

    private CellRangeIterator read(final Sheet inSheet, final int inTopRow, final int inLeftCol, final int inNbrRows,
                                   final int inNbrCols) {
        Object[][] cells = new Object[inNbrRows][inNbrCols];
        for (int r = 0; r < inNbrRows; r++) {
            for (int c = 0; c < inNbrCols; c++) {
                cells[r][c] = valueOf(inSheet, inTopRow + r, inLeftCol + c);
            }
        }
        return new CellRangeIterator(cells);
    }

    private Object valueOf(final Sheet inSheet, final int inRow, final int inCol) {
        Row row = inSheet.getRow(inRow);
        Cell cell = row == null ? null : row.getCell(inCol);
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellTypeEnum();
        if (type == CellType.FORMULA) {
            CellValue value = _evaluator.evaluate(cell);
            switch (value.getCellTypeEnum()) {
                case NUMERIC:
                    return value.getNumberValue();
                case STRING:
                    return value.getStringValue();
                case BOOLEAN:
                    return value.getBooleanValue();
                default:
                    return null;
            }
        }
        switch (type) {
            case NUMERIC:
                return cell.getNumericCellValue();
            case STRING:
                String text = cell.getStringCellValue();
                return text.isEmpty() ? null : text;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                return null;
        }
    }

    private static BizViolation failure(final String inMessage, final Throwable inCause) {
        return BizViolation.create(EXCEL_ERROR, inCause, null, null, new Object[]{inMessage});
    }
}
