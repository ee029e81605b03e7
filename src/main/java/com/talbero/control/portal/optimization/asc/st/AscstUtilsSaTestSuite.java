package com.talbero.control.portal.optimization.asc.st;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;

/**
 * Round trip: a model read from the default imminent dispatch file is stored in the database, then
 * the ASC short-term scheduler is run for the stored block gkey.
 */
public class AscstUtilsSaTestSuite extends BaseAscDataTestCase {

  public AscstUtilsSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Solves an asc model read from the default imminent dispatch file.
   */
  public void testAscstUtils() throws Exception {
    // read the model from the default imminent dispatch file
    String filePath = AscTestUtils.getDefaultImminentDispatchFilepath();
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    // save to database; returns unique identifier
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // run the scheduler for the saved block
    ISolveStatusEvent solveStatusEvent = AscTestUtils.runAscstScheduler(
        getUserContext(), new AscSchedulerSolveContext(blockGkey));

    // The test passes only if the solve reports success; the contents of the solution are never
    // checked.
    assertTrue(solveStatusEvent.isSuccess());
  }
}
