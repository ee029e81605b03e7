/*
 * JUnit 3 tests that read the default ASC spreadsheet with AscidExcelFileReader and check the
 * resulting problem snapshot and model. setUp raises logging for the two Excel handler classes,
 * and tearDown sets both back to WARN. One test reads with strict database mode off and runs the
 * snapshot assertions. Another reads with the reader's default mode and runs the model assertions.
 * A third checks that a numeric block-name prefix appears in every block name and every waypoint's
 * block name.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.business.asc.AscExcelUtils;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.AscProblemSnapshotAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.util.excel.ExcelHandlerInternal;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscExcelReaderSaTestSuite  extends TestCase {
  public final static String ASC_FILEPATH = AscExcelUtils.getOriginalSpreadsheetDefaultFilepath();

  protected void setUp() throws Exception {
    super.setUp();
    Logger.getLogger(ExcelHandlerInternal.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(ExcelHandler.class.getName()).setLevel(Level.INFO);
    LOGGER.setLevel(Level.INFO);
  }

  protected void tearDown() throws Exception {
    super.tearDown();
    Logger.getLogger(ExcelHandlerInternal.class.getName()).setLevel(Level.WARN);
    Logger.getLogger(ExcelHandler.class.getName()).setLevel(Level.WARN);
  }

  public void testReadImminentDispatchSnapshot() throws Exception {
    AscidExcelFileReader reader = new AscidExcelFileReader(ASC_FILEPATH);
    // Only this test turns strict database mode off; the next test keeps the reader's default.
    reader.setStrictDatabaseMode(false);
    IAscProblemSnapshot snapshot = reader.readFile();

    AscProblemSnapshotAssertions snapshotAssertions = new AscProblemSnapshotAssertions(snapshot);
    snapshotAssertions.doAssert();
  }

  public void testReadImminentDispatchModelStrictDatabase() throws Exception {
    // No mode is set here, so the reader's default applies, which the test name calls strict
    // database mode.
    AscidExcelFileReader reader = new AscidExcelFileReader(ASC_FILEPATH);
    IAscProblemSnapshot snapshot = reader.readFile();

    AscModelAssertions modelAssertions = new AscModelAssertions(snapshot.getModel());
    modelAssertions.doAssert();
  }

  public void testChangeBlockName() throws Exception {
    // read the file with block name prefix 9
    AscidExcelFileReader reader = new AscidExcelFileReader(ASC_FILEPATH);
    // Prefix 9 is expected to show as "09" in every block name, and no block may keep "05".
    reader.setBlockNameNumericPrefix(9);
    IAscProblemSnapshot snapshot = reader.readFile();

    IAscLayout layout = snapshot.getModel().getASCLayout();
    for (IAscBlock b : layout.getBlocks()) {
      assertTrue(b.getBlockName().contains("09"));
      assertFalse(b.getBlockName().contains("05"));
    }

    // Waypoints carry the block name in their coordinates, so the prefix must reach them as well.
    for (IAscWaypoint w : snapshot.getModel().getWaypoints()) {
      assertTrue(w.getCoordinates().getBlockName().contains("09"));
    }

    // read the file again, changing the prefix
    AscidExcelFileReader secondReader = new AscidExcelFileReader(ASC_FILEPATH);
    secondReader.setBlockNameNumericPrefix(12);
    IAscProblemSnapshot secondSnapshot = secondReader.readFile();

    IAscLayout secondLayout = secondSnapshot.getModel().getASCLayout();
    for (IAscBlock b : secondLayout.getBlocks()) {
      // A two-digit prefix such as 12 is expected to appear unchanged.
      assertTrue(b.getBlockName().contains("12"));
      assertFalse(b.getBlockName().contains("05"));
    }

    for (IAscWaypoint w : secondSnapshot.getModel().getWaypoints()) {
      assertTrue(w.getCoordinates().getBlockName().contains("12"));
    }
  }

  private static final Logger LOGGER = Logger.getLogger(AscExcelReaderSaTestSuite.class);
}
