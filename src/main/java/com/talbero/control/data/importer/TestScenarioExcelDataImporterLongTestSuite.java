package com.talbero.control.data.importer;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.util.importer.AbstractExcelDataImporter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test case for long running tests for {@code TestScenarioExcelDataImporter}
 */
public class TestScenarioExcelDataImporterLongTestSuite extends BaseArgoTestCase {

  private static final String SMALL_DATA = "testdata/excel/TestScenarioExcelDataSmall.xlsx";
  private static final String LARGE_DATA = "testdata/excel/TestScenarioExcelDataLarge.xlsx";
  private static final String BASIC_AGV = "testdata/excel/30Moves1Qc6Agv2Blocks.xlsx";

  static {
    // Set once when the class loads, so every test here logs these two importers at INFO whatever
    // the default logging configuration is.
    Logger.getLogger(AbstractExcelDataImporter.class).setLevel(Level.INFO);
    Logger.getLogger(TestScenarioExcelDataImporter.class).setLevel(Level.INFO);
  }

  public TestScenarioExcelDataImporterLongTestSuite(String inS) {
    super(inS);
  }

  @Override
  public void setUp() throws Exception {
    // Event distribution is switched off before the base setup runs, so the setup itself already
    // runs with it disabled.
    EventBusTestUtils.setEventDistribution(false);
    super.setUp();
  }

  /**
   * Each test imports one workbook at yard 1111 under the AUTOMATION data source. It fails if the
   * importer collected any error, and the failure text lists every collected message.
   */
  public void testImportSmall() {
    startHibernateAtYard1111();

    // Importer is using the thread datasource to perform imports.  Rather than try to complexify this test
    // by allowing all datasources to be imported, we'll force the datasource to AUTOMATION for this test.
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    TestScenarioExcelDataImporter importer = new TestScenarioExcelDataImporter(SMALL_DATA);
    MessageCollector mc = importer.execute();

    assertFalse("Error found: " + StringUtils.join(mc.getMessages(), "\n"), mc.hasError());
    endHibernate();
  }

  public void testImportLarge() {
    startHibernateAtYard1111();

    // Importer is using the thread datasource to perform imports.  Rather than try to complexify this test
    // by allowing all datasources to be imported, we'll force the datasource to AUTOMATION for this test.
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    TestScenarioExcelDataImporter importer = new TestScenarioExcelDataImporter(LARGE_DATA);
    MessageCollector mc = importer.execute();

    assertFalse("Error found: " + StringUtils.join(mc.getMessages(), "\n"), mc.hasError());
    endHibernate();
  }

  public void testImportBasicAgv() {
    startHibernateAtYard1111();

    // Importer is using the thread datasource to perform imports.  Rather than try to complexify this test
    // by allowing all datasources to be imported, we'll force the datasource to AUTOMATION for this test.
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    TestScenarioExcelDataImporter importer = new TestScenarioExcelDataImporter(BASIC_AGV);
    MessageCollector mc = importer.execute();

    assertFalse("Error found: " + StringUtils.join(mc.getMessages(), "\n"), mc.hasError());
    endHibernate();
  }
}
