package com.talbero.control.portal.optimization.agv.util;

import com.talbero.control.portal.dtm.ExcelDriveTimeManager;
import com.talbero.control.portal.dtm.providers.ExcelBackedDriveDataProvider;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.fail;

/**
 * Tests of {@link AgvExcelFileReader}.
 */
public class AgvExcelFileReaderTest {

    /**
     * A spreadsheet that cannot be opened fails the construction instead of leaving a reader without its workbook.
     */
    @Test
    public void testUnreadableSpreadsheetFailsConstruction() {
        // the module's bean ids for the Excel drive time manager and its provider
        PortalApplicationContext.getBeanFactory().registerSingleton("excelDriveTimeManager", new ExcelDriveTimeManager());
        PortalApplicationContext.getBeanFactory().registerSingleton("excelBackedDriveDataProvider", new ExcelBackedDriveDataProvider());
        try {
            new AgvExcelFileReader(new File("no-such-agv-model.xlsx"));
            fail("a reader was built on a spreadsheet that cannot be opened");
        } catch (IllegalArgumentException expected) {
            // the spreadsheet could not be opened
        }
    }
}
