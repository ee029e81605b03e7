/*
 * Runs the Excel scenario importer against three workbooks inside a Hibernate session for yard
 * 1111. A test fails if the returned message collector holds any error, and the failure text lists
 * every collected message, one per line.
 */
package com.talbero.control.data.importer;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.message.MessageCollector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TestScenarioExcelDataImporterSaTestSuite extends BaseArgoTestCase {

    private static final String SMALL_DATA = "testdata/excel/TestScenarioExcelDataSmall.xlsx";
    private static final String LARGE_DATA = "testdata/excel/TestScenarioExcelDataLarge.xlsx";
    private static final String BASIC_AGV = "testdata/excel/30Moves1Qc6Agv2Blocks.xlsx";

    static {
        // Setting both importer loggers to INFO lets the import timer's INFO-level report be
        // printed.
        Logger.getLogger(AbstractExcelDataImporter.class).setLevel(Level.INFO);
        Logger.getLogger(TestScenarioExcelDataImporter.class).setLevel(Level.INFO);
    }

    public TestScenarioExcelDataImporterSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        // Event distribution is switched off before the base setUp runs.
        EventBusTestUtils.setEventDistribution(false);
        super.setUp();
    }

    public void testImportSmall() {
        startHibernateAtYard1111();
        TestScenarioExcelDataImporter importer = new TestScenarioExcelDataImporter(SMALL_DATA);
        MessageCollector mc = importer.execute();
        assertFalse("Error found: " + StringUtils.join(mc.getMessages(), "\n"), mc.hasError());
        endHibernate();
    }

    /**
     * The name lacks the test prefix, so JUnit 3-style method discovery skips the large-workbook
     * import.
     */
    public void donttestImportLarge() {
        startHibernateAtYard1111();
        TestScenarioExcelDataImporter importer = new TestScenarioExcelDataImporter(LARGE_DATA);
        MessageCollector mc = importer.execute();
        assertFalse("Error found: " + StringUtils.join(mc.getMessages(), "\n"), mc.hasError());
        endHibernate();
    }

    public void testImportBasicAgv() {
        startHibernateAtYard1111();
        TestScenarioExcelDataImporter importer = new TestScenarioExcelDataImporter(BASIC_AGV);
        MessageCollector mc = importer.execute();
        assertFalse("Error found: " + StringUtils.join(mc.getMessages(), "\n"), mc.hasError());
        endHibernate();
    }
}
