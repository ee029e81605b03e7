package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.jetbrains.annotations.NotNull;
import org.junit.Ignore;

/**
 *
 *   Tests for the prioritization of rail load moves.
 *
 *   Note:  test methods prefixed with xx (double x) are turned off at the moment.
 *
 */
public class RgcPrioritizationSaTestSuite extends BaseRgcSchedulerTestCase {

	public RgcPrioritizationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// purge the track plan
		startHibernateAtYard1111();
			// Purging and layout loading run in separate sessions, so the purge finishes before
			// the layout data is created.
			RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();

		startHibernateAtYard1111();
			_data.initLayoutData();
		endHibernate();
	}

	/**
	 *   Test a twin rail load; neither of the two moves should be prioritized
	 *
	 */
	@Ignore
	public void xxTestPrioritizationRailLoad() throws Exception {
		// init for this test case
		_data.setMoveDataDocument(TWIN_RAIL_LOAD);

		// create real moves in DB
		startHibernateAtYard1111();
			_data.initMoveData();
		endHibernate();

		// run rgcScheduler for the rail moves added above
		ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

		// solution event should tell us whether it returned valid results
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

		// assert that the two moves were not prioritized
		assertFirstMoveOnlyPrioritized(completionEvent, "LOADTW0001", "LOADTW0002");
	}

	/**
	 *   Asserts that neither of the two load moves specified by the parameters is prioritized.
	 */
	protected void assertFirstMoveOnlyPrioritized(RgcSchedulerSolveCompletionEvent inCompletionEvent,
												  String inFirstUnitId, String inSecondUnitId) {
		// Opens its own session so the work instructions written by the scheduler can be loaded.
		// It is closed at the end of the method.
		startHibernateAtYard1111();

		// get result
		IRgcModel resultsModel = inCompletionEvent != null ? inCompletionEvent.getResultsModel() : null;

		// sanity check
		boolean isResultModelValid = resultsModel != null && resultsModel.getIncludedRgcMoves() != null && resultsModel.getIncludedRgcMoves().size() > 1;

		assertTrue("Scheduler should have planned moves.", isResultModelValid);

		// Moves for any other unit are ignored. A named unit that never appears among the included
		// moves is not reported as a failure.
		for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
			WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());

			if (inFirstUnitId.equals(move.getUnit().getUnitId())) {

				assertNotNull("There should be a WI for " + inFirstUnitId, wi);
				// Passes for any fetch state other than PRIORITY_FETCH, including a null state.
				assertFalse("The 1st WI should not be prioritized " + inFirstUnitId, WiEcStateEnum.PRIORITY_FETCH.equals(wi.getWiEcStateFetch()));

			} else if (inSecondUnitId.equals(move.getUnit().getUnitId())) {

				assertNotNull("There should be a WI for " + inSecondUnitId, wi);
				assertFalse("The 2nd WI should not be prioritized " + inSecondUnitId, WiEcStateEnum.PRIORITY_FETCH.equals(wi.getWiEcStateFetch()));
			}
		}
		endHibernate();
	}

	///////////////
	// CONSTANTS
	///////////////
	private RgcSchedulerTestData _data = new RgcSchedulerTestData(TWO_TWENTY_RGC_LAYOUT_DATA_XML, null);


	private static final String TRACK_PLAN_NAME = "TRPL1";
	private static final String TWO_TWENTY_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/TwoTwentyRgcLayoutData.xml";
	private static final String TWIN_RAIL_LOAD = "testdata/rgcdata/TwinRailLoad.xml";

}
