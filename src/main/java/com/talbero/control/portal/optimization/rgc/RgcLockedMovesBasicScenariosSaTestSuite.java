package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each test loads the layout, then the move data, each in a session ended before the next step,
 * and runs the scheduler in a fresh session. Only DISC000001 and DISC000002 are checked. Scenarios
 * 1 to 3 expect both on RGC1, and scenarios 4 and 5 expect the second on RGC2.
 */
public class RgcLockedMovesBasicScenariosSaTestSuite extends BaseRgcSchedulerTestCase {

	/* 
	 * RGC assignment with 2 moves locked to RGC based on locked start and end time. 
	 * We provide information on which work queue to be used for each move in xml 
	 * Scenario1: Locked start time and end time present for both moves
	 */
	public void testTwoMovesLockedToRgcScenario1() throws Exception {
		// All five scenarios share this layout file; only the move data document differs between
		// them.
		final RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		String errorMessage;

		// load RGC layout data (rails, berths, etc.)
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// load move data. Two moves are provided. Both moves are locked to RGC1 based on start and end time
		data.setMoveDataDocument(MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_1_XML);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		// run the scheduler on the same layout
		startHibernateAtYard1111();
		try {
			final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			// The cast assumes the scheduler completes with an RgcSchedulerSolveCompletionEvent;
			// any other completion event type ends the test with a ClassCastException.
			final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			// Units other than the two listed ids are not checked, and a listed unit absent from
			// the included moves raises no failure.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				// check whether move has been assigned to RGC1 which is locked for this move
				// also verify an EMT has been assigned to locked moves
				if ("DISC000001".equals(unitId)) {
					errorMessage = "Move should be assigned to RGC1";
					// getAssignedWorker() must be non-null for this unit, otherwise the test fails
					// with a NullPointerException rather than the assertion message.
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC1");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}

				// check whether move has been assigned to RGC1 which is locked for this move
				// also verify an EMT has been assigned to locked moves
				if ("DISC000002".equals(unitId)) {
					errorMessage = "Move should be assigned to RGC1";
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC1");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}
			}

		} finally {
			// Ends the session even when an assertion fails, so the next test's setUp can open its
			// own.
			endHibernate();
		}
	}

	/* 
	 * RGC assignment with 2 moves locked to RGC based on locked start and end time. 
	 * We provide information on which work queue to be used for each move in xml 
	 * Scenario2: Locked start time and end time present for both moves
	 */
	public void testTwoMovesLockedToRgcScenario2() throws Exception {
		final RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		String errorMessage;

		// load RGC layout data (rails, berths, etc.)
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// load move data. Two moves are provided. Both moves are locked to RGC1 based on start and end time.
		data.setMoveDataDocument(MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_2_XML);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		// run the scheduler on the same layout
		startHibernateAtYard1111();
		try {
			final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				// check whether move has been assigned to RGC1 which is locked for this move.
				// also verify an EMT has been assigned to locked moves.
				if ("DISC000001".equals(unitId)) {
					errorMessage = "Move should be assigned to RGC1";
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC1");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}

				// check whether move has been assigned to RGC1 which is locked for both the moves.
				// also verify an EMT has been assigned to locked moves.
				if ("DISC000002".equals(unitId)) {
					errorMessage = "Move should be assigned to RGC1";
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC1");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}
			}

		} finally {
			endHibernate();
		}
	}

	/* 
	 * RGC assignment with 2 moves locked to RGC based on locked start and end time. 
	 * We provide information on which work queue to be used for each move in xml 
	 * Scenario3: Locked start time and end time present for both moves
	 */
	public void testTwoMovesLockedToRgcScenario3() throws Exception {
		final RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		String errorMessage;

		// load RGC layout data (rails, berths, etc.)
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// load move data. Two moves are provided. Both moves are locked to RGC1 based on start and end time
		data.setMoveDataDocument(MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_3_XML);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		// run the scheduler on the same layout
		startHibernateAtYard1111();
		try {
			final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				// check whether move has been assigned to RGC1 which is locked for this move.
				// also verify an EMT has been assigned to locked moves.
				if ("DISC000001".equals(unitId)) {
					errorMessage = "Move should be assigned to RGC1";
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC1");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}

				// check whether move has been assigned to RGC1 which is locked for this move.
				// also verify an EMT has been assigned to locked moves.
				if ("DISC000002".equals(unitId)) {
					errorMessage = "Move should be assigned to RGC1";
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC1");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}
			}

		} finally {
			endHibernate();
		}
	}

	/* 
	 * RGC assignment with 2 moves locked to RGC based on lock end time.
	 * We provide information on which work queue to be used for each move in xml 
	 * Scenario4: Locked end time is present for first move and second move has lock end time but no lock start time.
	 * Second move is expected to be assigned to RGC2
	 */
	public void testTwoMovesLockedToRgcScenario4() throws Exception {
		final RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		String errorMessage;

		// load RGC layout data (rails, berths, etc.)
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// load move data. Two moves are provided 
		// Locked start time and end time is present for first move DISC000001 and hence locked to RGC1
		// Locked end time is present for second move DISC000002 and no lock start time 
		data.setMoveDataDocument(MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_4_XML);
		startHibernateAtYard1111();
		// The session stays open after loading the move data, so the DQ work queue it created can
		// be read back by gkey below.
		data.initMoveData();

		// set the last activation change of the DQ work queue to the epoch
		Long wqGkey = data.getWorkQueues().get("DQ").getWqGkey();
		// get("DQ") is null when the move data defines no DQ work queue, and the test then fails
		// with a NullPointerException.
		WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
		// new Date(0) is the epoch, 0 ms. The change is made before endHibernate, so it is in
		// place when the scheduler runs in the next session.
		wq.setFieldValue(MovesField.WQ_LAST_ACTIVATION_CHANGE, new Date(0));
		endHibernate();

		// run the scheduler on the same layout
		startHibernateAtYard1111();
		try {
			final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				// check whether first move has been assigned to RGC1 which is locked for this move based on lock end time.
				// also verify an EMT has been assigned to locked moves.
				if ("DISC000001".equals(unitId)) {
					errorMessage = "Move should be assigned to RGC1";
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC1");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}

				// check whether second move which has lock end time but no lock start time has been assigned to RGC2
				// also verify an EMT has been assigned to locked moves.
				if ("DISC000002".equals(unitId)) {
					// Unlike scenarios 1 to 3, the second move has a lock end time but no lock
					// start time, and is expected on RGC2 instead of RGC1.
					errorMessage = "Move should be assigned to RGC2";
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC2");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}
			}

		} finally {
			endHibernate();
		}
	}

	/* 
	 * RGC assignment with 2 moves locked to RGC based on lock start time. 
	 * We provide information on which work queue to be used for each move in xml 
	 * Scenario5: Locked start time is present for first move and second move has lock start time but no lock end time.
	 * Second move is expected to be assigned to RGC2
	 */
	public void testTwoMovesLockedToRgcScenario5() throws Exception {
		final RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		String errorMessage;

		// load RGC layout data (rails, berths, etc.)
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// load move data. Two moves are provided 
		// Locked start time and end time is present for first move DISC000001 and hence locked to RGC1
		// Locked start time is present for second move DISC000002 and no lock end time 
		data.setMoveDataDocument(MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_5_XML);
		startHibernateAtYard1111();
		data.initMoveData();

		// set the last activation change of the DQ work queue to the epoch
		Long wqGkey = data.getWorkQueues().get("DQ").getWqGkey();
		// Same epoch reset as in scenario 4. Scenario 5 differs only in its move data, where the
		// second move has a lock start time but no lock end time.
		WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
		wq.setFieldValue(MovesField.WQ_LAST_ACTIVATION_CHANGE, new Date(0));
		endHibernate();

		// run the scheduler on the same layout
		startHibernateAtYard1111();
		try {
			final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				// check whether first move has been assigned to RGC1 which is locked for this move based on lock start time .
				// also verify an EMT has been assigned to locked moves.
				if ("DISC000001".equals(unitId)) {
					errorMessage = "Move should be assigned to RGC1";
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC1");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}

				// check whether second move which has lock start time but no lock end time has been assigned to RGC2
				// also verify an EMT has been assigned to locked moves.
				if ("DISC000002".equals(unitId)) {
					// With only a lock start time, the second move is expected on RGC2.
					errorMessage = "Move should be assigned to RGC2";
					assertEquals(errorMessage, move.getAssignedWorker().getNameKey(), "RGC2");
					errorMessage = "Move should have estimated move time";
					assertNotNull(errorMessage, move.getEstimatedMoveTime());
				}
			}

		} finally {
			endHibernate();
		}
	}

	/**
	 * super.setUp() runs first. The named track plan is then purged so each test's initLayoutData
	 * starts without a plan left by an earlier test.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		//purge the track plan records
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}

	private static final String TRACK_PLAN_NAME = "TRPL1";
	private static final String CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/CheZonesOrdered123.xml";
	private static final String MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_1_XML = "testdata/rgcdata/MultipleRailDischargeWithLockedMovesScenario1.xml";
	private static final String MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_2_XML = "testdata/rgcdata/MultipleRailDischargeWithLockedMovesScenario2.xml";
	private static final String MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_3_XML = "testdata/rgcdata/MultipleRailDischargeWithLockedMovesScenario3.xml";
	private static final String MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_4_XML = "testdata/rgcdata/MultipleRailDischargeWithLockedMovesScenario4.xml";
	private static final String MULTIPLE_RAIL_DISCHARGE_WITH_LOCKED_MOVES_SCENARIO_5_XML = "testdata/rgcdata/MultipleRailDischargeWithLockedMovesScenario5.xml";
	
	private static final Logger LOGGER = Logger.getLogger(RgcLockedMovesBasicScenariosSaTestSuite.class);

	/**
	 * JUnit 3 style constructor; the name selects the test method to run.
	 */
	public RgcLockedMovesBasicScenariosSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}
	
}
