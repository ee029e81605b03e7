package com.talbero.control.portal.optimization.agv.util;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.snapshot.AgvProblemSnapshotAssertions;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.util.excel.ExcelHandlerInternal;

import java.io.File;
import java.util.Date;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tests of class {@link AgvExcelFileReader}.
 *
 * Various component tests. These tests are rather setting up the reader class and its dependencies than
 * attempting to test the actual behaviour of the class. Some assumptions regarding the test spreadsheet implicitly
 * arise from the structure of the reader class. The framework API should describe the file to be read, in a more general
 * way. These assumptions are currently not tested.
 */
public class AgvExcelReaderSaTestSuite extends TestCase {
    private static final Logger LOGGER = Logger.getLogger(AgvExcelReaderSaTestSuite.class);
    /**
     * Built once when the class loads and shared by every test; each reader below opens this same
     * file.
     */
    public static final File AGV_MODEL_SPREADSHEET = new File(AgvTestUtils.getAgvModelSpreadsheetName());

    /**
     * {@inheritDoc}
     *
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Log4j loggers are global, so these levels stay in force after the test and are never
        // reset here.
        Logger.getLogger(ExcelHandlerInternal.class).setLevel(Level.DEBUG);
        Logger.getLogger(ExcelHandler.class).setLevel(Level.INFO);
        LOGGER.setLevel(Level.INFO);
    }

    /**
     * Reads the "MoveKinds" range and checks its first three entries.
     */
    public void testReadMoveKinds() throws Exception {
        ExcelHandler excelHandler = ExcelHandler.open(AgvTestUtils.getAgvModelSpreadsheetName());
        CellRangeIterator objectsForRange = excelHandler.readRange("MoveKinds");

        assertNotNull(objectsForRange);
        // Depends on the order of the first three cells of the "MoveKinds" range; reordering the
        // spreadsheet breaks these checks.
        assertEquals("Range Content does not match:", "DSCH", objectsForRange.getRelative(0, 0));
        assertEquals("Range Content does not match:", "LOAD", objectsForRange.getRelative(1, 0));
        assertEquals("Range Content does not match:", "YARD", objectsForRange.getRelative(2, 0));
    }

    /**
     * This is basically an end-to-end test.
     */
    public void testReadAgvProblemSnapshot() throws Exception {
        AhtProblemSnapshot snapshot = readAgvProblemSnapshot();
        new AgvProblemSnapshotAssertions(snapshot).doAssert();
    }

    /**
     * Reads the problem snapshot from the model spreadsheet.
     */
    protected AhtProblemSnapshot readAgvProblemSnapshot() throws Exception {
        // A fresh reader per call, so repeated reads in the loop test share no reader state.
        AgvExcelFileReader reader = new AgvExcelFileReader(AGV_MODEL_SPREADSHEET);
        return reader.readAgvModel();
    }

    /**
     * This is basically a component test.
     *
     * TODO Add assertions.
     */
    public void testReadAgvProblemConfig() throws Exception {
        AgvExcelFileReader reader = new AgvExcelFileReader(AGV_MODEL_SPREADSHEET);
        reader.readZoneTypes();
        reader.readSpecialMoves();
        reader.readSpecialWorkers();
        reader.readJobStepModels();

        assertTrue(true);
    }

    /**
     * Reads and checks the problem snapshot several times in a row.
     */
    public void testReadAgvProblemSnapshotSeveralTimes() throws Exception {
        // Ten full reads of the same file must each pass the same assertions.
        for (int i = 0; i < 10; i++) {
            LogUtils.forceLogAtDebug(LOGGER, "testReadAgvProblemSnapshotSeveralTimes: " + i + " at " + new Date());
            AhtProblemSnapshot snapshot = readAgvProblemSnapshot();
            new AgvProblemSnapshotAssertions(snapshot).doAssert();
        }
    }

    public void testCreateASampleCalculator() throws Exception {
        AgvExcelFileReader reader = new AgvExcelFileReader(AGV_MODEL_SPREADSHEET);
        IIlogInputCalculator lChesCalculator =
                reader.createCalculator("lChes", SnapshotCalculatorDataTypeEnum.INT_SCALAR, "PR_LCHES");
        assertNotNull("The calculator could not be created!", lChesCalculator);

        // This cast holds only while INT_SCALAR yields a BasicIntScalarCalculator; otherwise the
        // test errors instead of failing the assertion.
        int data = ((BasicIntScalarCalculator)lChesCalculator).getDataAsIntScalar();
        // The spreadsheet must hold 1 for this scalar.
        assertEquals("Expected value can not be read", 1, data);
    }
}
