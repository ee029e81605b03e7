/*
 * Checks HorizontalTransportReadyComponent end to end. A model read from a spreadsheet is written
 * to the database, the AGV's last known position for one unit's move is set, and the scheduler is
 * run on the block. With the position in the second-lane slot, the result move carries
 * HORIZONTAL_TRANSPORT_READY as true. After the position moves to the third-lane slot and the
 * scheduler runs again, the property is absent.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class HorizontalTransportReadyComponentSaTestSuite extends BaseAscDataTestCase {
  public HorizontalTransportReadyComponentSaTestSuite(String inS) {
    super(inS);
  }

  public void testSetHorizontalTransportReadyOnSingleInboundMove() throws Exception {
    final String filepath = "testdata/ascdata/id/singleTestCases/HorizontalTransportReadyComponentSaTestSuite.test.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    final String locSlotIn2ndLane = "W60022.1";
    Serializable ascMoveGkey = (Serializable)excelModel.findFirstMoveForUnit("M6XY000001").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
    updateAgvLastKnownPosition(locSlotIn2ndLane, ascMoveGkey);
    IAscModel resultsModel = runAscidScheduler(blockGkey).getResultsModel();
    assertTrue("the optional property IAscMove.HORIZONTAL_TRANSPORT_READY should be set to true", (Boolean)resultsModel.findFirstMoveForUnit("M6XY000001").getOptionalProperty("HORIZONTAL_TRANSPORT_READY"));

    final String locSlotIn3rdLane = "W60023.1";
    // Moves the same AscMove's AGV and reruns the scheduler, producing a fresh results model, so
    // the null check shows the property is not carried over from the first run.
    updateAgvLastKnownPosition(locSlotIn3rdLane, ascMoveGkey);
    resultsModel = runAscidScheduler(blockGkey).getResultsModel();
    assertNull(resultsModel.findFirstMoveForUnit("M6XY000001").getOptionalProperty("HORIZONTAL_TRANSPORT_READY"));
  }

  private static final Logger LOGGER = Logger.getLogger(HorizontalTransportReadyComponentSaTestSuite.class);
}
