/*
 * Measures the rgc scheduler's run time by loading one locked layout and one set of move data,
 * then solving the same track plan 1000 times. Each database step runs inside its own Hibernate
 * session at yard 1111.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This ITS test runs the rgc scheduler repeatedly to measure its run time.
 */
public class RgcRunTimePerformanceTest extends BaseRgcSchedulerTestCase {

  /**
   * The track plan that setUp purges before each test.
   */
  private static final String TRACK_PLAN_NAME = "TRPL1";

    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";

    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES =
              "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";




  public RgcRunTimePerformanceTest(@NotNull final String inTestName) {
    super(inTestName);
  }

    /**
     * Purges the track plan in its own session, so that each run starts without data left from
     * earlier runs.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
      startHibernateAtYard1111();
      RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    public void testRgcSovlerRunTimes() throws Exception {

        // Layout data is loaded in its own session before the move document is set and loaded in a
        // second one.
        final RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);

        startHibernateAtYard1111();
        //setup the move data to run the solver.
        data.initMoveData();
        endHibernate();

        //  execute the rgc scheduler repeatedly.
        for (int i = 1; i <= 1000; i++) {
            // Each run opens and closes its own session. The completion event is cast to the rgc
            // type, and its results model is read and then discarded.
            startHibernateAtYard1111();
            final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
            completionEvent.getResultsModel();

            endHibernate();
        }

    }


  private static final Logger LOGGER = Logger.getLogger(RgcRunTimePerformanceTest.class);
}
