/*
 * Runs the RGC scheduler end to end against a yard loaded from XML test data, with two tracks
 * marked high priority, and checks how it orders, prioritises and locks each crane's moves. The
 * solver runs four times. The first run only exposes the included moves so chassis can be written
 * onto their work instructions. Before the third and fourth runs the test completes some work
 * instructions and moves each crane's last known position to where its last completed move ended,
 * so each solve sees the database state left by the previous step. Each asserted result is split
 * per crane by worker identity, sorted with RgcMoveEmtComparator, and checked by index for unit id
 * and for the priority and locked flags.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * JUnit-style test case whose single test walks the scheduler through successive simulated
 * execution steps, relying on BaseRgcSchedulerTestCase for session handling and runRgcScheduler.
 */
public class RgcHighPriorityByTracksAndLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase {
	
	/**
	 * Passes the test name to the base case, which uses it to select the test method to run.
	 */
	public RgcHighPriorityByTracksAndLockedMovesSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}
	
	/**
	 * Runs the base setup first, then removes any track plan named TRACK_PLAN_NAME inside its own
	 * session, so the test never starts with a plan left over from an earlier run.
	 */
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}
	
	
	/**
	 * Sets up layout and moves, solves, then twice simulates partial execution and re-solves,
	 * asserting after every solve except the first. The assertions depend on the exact data in the
	 * two XML resources: per-crane counts of 15, 13 and 8 and the unit ids at each index.
	 */
	public void testHighPriorityAndLockingSequenceAndExecuting() throws Exception {
		// create layout data for this test
		RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();
		// The move document is set only after the layout exists, because initMoveData loads moves
		// into that layout.
		data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
		// init moves into a test database
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();
		// create a test configuration provider
		RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
		// no dual cycles for high priority moves
		configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
		// setup priority track
		setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);
		startHibernateAtYard1111();
		try {
			// test run
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			// The cast assumes this scheduler always reports an RgcSchedulerSolveCompletionEvent;
			// any other type fails the test with a ClassCastException.
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			// close test persistence
			endHibernate();
			
			// last known location position for each crane after its completed moves
			LocPosition locPositionForRGC0  = null;
			LocPosition locPositionForRGC1  = null;
			LocPosition locPositionForRGC2  = null;

			// moves assigned to each of the cranes
			List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

			// Set by name lookup after each solve, because each solve returns a new results model
			// with its own worker objects.
			IRgcWorker rgcWorker0 = null;
			IRgcWorker rgcWorker1 = null;
			IRgcWorker rgcWorker2 = null;
			
			// assign a generic chassis to the moves of the first nine discharge and load rows
			startHibernateAtYard1111();
			// Gives a chassis to the 18 moves of the first nine discharge rows and the first nine
			// load rows, nine of each.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				if (MULTIPLE_DISCHARGES_FIRST_ROW.equals(unitId) || MULTIPLE_DISCHARGES_SECOND_ROW.equals(unitId) || MULTIPLE_DISCHARGES_THIRD_ROW.equals(unitId) ||
						MULTIPLE_DISCHARGES_FOURTH_ROW.equals(unitId) || MULTIPLE_DISCHARGES_FIFTH_ROW.equals(unitId) || MULTIPLE_DISCHARGES_SIX_ROW.equals(unitId) ||
						MULTIPLE_DISCHARGES_SEVEN_ROW.equals(unitId) || MULTIPLE_DISCHARGES_EIGHT_ROW.equals(unitId) || MULTIPLE_DISCHARGES_NINE_ROW.equals(unitId) ||
						MULTIPLE_LOADS_FIRST_ROW.equals(unitId) || MULTIPLE_LOADS_SECOND_ROW.equals(unitId) || MULTIPLE_LOADS_THIRD_ROW.equals(unitId) ||
						MULTIPLE_LOADS_FOURTH_ROW.equals(unitId) || MULTIPLE_LOADS_FIFTH_ROW.equals(unitId) || MULTIPLE_LOADS_SIX_ROW.equals(unitId) ||
						MULTIPLE_LOADS_SEVEN_ROW.equals(unitId) || MULTIPLE_LOADS_EIGHT_ROW.equals(unitId) || MULTIPLE_LOADS_NINE_ROW.equals(unitId)) {
					// The work instruction is loaded by the move's gkey in the session opened just
					// above, and the chassis field is written on that entity so the next solve can
					// see it.
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, GENERIC_CHESSIS);
				}
			}
			endHibernate();
			// test run: re-execution of the optimization model after the chassis assignments
			startHibernateAtYard1111();
			// Second solve, the first one whose output is asserted; it runs after the chassis
			// assignments.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			// retrieve workers for each of the cranes
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if (RGC1.equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if (RGC2.equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if (RGC3.equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}
			// collect moves assigned to each of the cranes
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				// Reference comparison is enough because the moves and the workers come from the
				// same results model; a move whose worker matches none of the three is not
				// collected.
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}
			// sort assigned moves for each of the cranes
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// 45 moves in total, split evenly as 15 per crane.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);

			// 15 sequence validations: Crane 0
			// make sure that moves with priority belonging to priority track are completely locked for each of the cranes

			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_FIRST_ROW));
			assertTrue(listRgc0Moves.get(0).isPriority());
			assertTrue(listRgc0Moves.get(0).isLocked());

			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals(MULTIPLE_LOADS_FIRST_ROW));
			assertTrue(listRgc0Moves.get(1).isPriority());
			assertTrue(listRgc0Moves.get(1).isLocked());

			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_SECOND_ROW));
			assertTrue(listRgc0Moves.get(2).isPriority());
			assertTrue(listRgc0Moves.get(2).isLocked());

			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals(MULTIPLE_LOADS_SECOND_ROW));
			assertTrue(listRgc0Moves.get(3).isPriority());
			assertTrue(listRgc0Moves.get(3).isLocked());

			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_THIRD_ROW));
			assertTrue(listRgc0Moves.get(4).isPriority());
			assertTrue(listRgc0Moves.get(4).isLocked());

			assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals(MULTIPLE_LOADS_THIRD_ROW));
			assertTrue(listRgc0Moves.get(5).isPriority());
			assertTrue(listRgc0Moves.get(5).isLocked());


			// Indexes 6 to 14 are the remaining nine moves; none of them is priority and, in this
			// solve, none is locked.
			for (int moveIdx = 6; moveIdx < 15; moveIdx++) {
				assertFalse(listRgc0Moves.get(moveIdx).isPriority());
				assertFalse(listRgc0Moves.get(moveIdx).isLocked());
			}

			// 15 sequence validations: Crane 1
			// make sure that moves with priority belonging to priority track are completely locked for each of the cranes
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_FOURTH_ROW));
			assertTrue(listRgc1Moves.get(0).isPriority());
			assertTrue(listRgc1Moves.get(0).isLocked());

			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals(MULTIPLE_LOADS_FOURTH_ROW));
			assertTrue(listRgc1Moves.get(1).isPriority());
			assertTrue(listRgc1Moves.get(1).isLocked());

			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_FIFTH_ROW));
			assertTrue(listRgc1Moves.get(2).isPriority());
			assertTrue(listRgc1Moves.get(2).isLocked());

			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals(MULTIPLE_LOADS_FIFTH_ROW));
			assertTrue(listRgc1Moves.get(3).isPriority());
			assertTrue(listRgc1Moves.get(3).isLocked());

			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_SIX_ROW));
			assertTrue(listRgc1Moves.get(4).isPriority());
			assertTrue(listRgc1Moves.get(4).isLocked());

			assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals(MULTIPLE_LOADS_SIX_ROW));
			assertTrue(listRgc1Moves.get(5).isPriority());
			assertTrue(listRgc1Moves.get(5).isLocked());


			for (int moveIdx = 6; moveIdx < 15; moveIdx++) {
				assertFalse(listRgc1Moves.get(moveIdx).isPriority());
				assertFalse(listRgc1Moves.get(moveIdx).isLocked());
			}

			// 15 sequence validations: Crane 2
			// make sure that moves with priority belonging to priority track are completely locked for each of the cranes
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_SEVEN_ROW));
			assertTrue(listRgc2Moves.get(0).isPriority());
			assertTrue(listRgc2Moves.get(0).isLocked());

			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals(MULTIPLE_LOADS_SEVEN_ROW));
			assertTrue(listRgc2Moves.get(1).isPriority());
			assertTrue(listRgc2Moves.get(1).isLocked());

			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_EIGHT_ROW));
			assertTrue(listRgc2Moves.get(2).isPriority());
			assertTrue(listRgc2Moves.get(2).isLocked());

			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals(MULTIPLE_LOADS_EIGHT_ROW));
			assertTrue(listRgc2Moves.get(3).isPriority());
			assertTrue(listRgc2Moves.get(3).isLocked());

			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_NINE_ROW));
			assertTrue(listRgc2Moves.get(4).isPriority());
			assertTrue(listRgc2Moves.get(4).isLocked());

			assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals(MULTIPLE_LOADS_NINE_ROW));
			assertTrue(listRgc2Moves.get(5).isPriority());
			assertTrue(listRgc2Moves.get(5).isLocked());


			for (int moveIdx = 6; moveIdx < 15; moveIdx++) {
				assertFalse(listRgc2Moves.get(moveIdx).isPriority());
				assertFalse(listRgc2Moves.get(moveIdx).isLocked());
			}

			//
			// Simulate scenario when crane starts executing these assigned moves and goes further
			// simulate partial execution and re-write locked part by next solve
			//
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
			// prepare test persistence model: chassis assignments, completed moves and crane positions
			startHibernateAtYard1111();
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				// Six non-priority moves, two per crane, get a chassis; after the next solve they
				// appear locked without being priority.
				if ("TEST020302".equals(unitId) || "TEST020303".equals(unitId)
						|| "TEST020602".equals(unitId) || "TEST020603".equals(unitId)
						|| "TEST020902".equals(unitId) || "TEST020903".equals(unitId)) {
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, GENERIC_CHESSIS);
				}
				
				// The load move of row 1 is crane 0's last move in the simulated step, so its
				// destination becomes the crane's position; rows 4 and 7 do the same for cranes 1
				// and 2.
				if (MULTIPLE_LOADS_FIRST_ROW.equals(unitId)) {
					WorkInstruction lastWiForRGC0 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}
				if (MULTIPLE_LOADS_FOURTH_ROW.equals(unitId)) {
					WorkInstruction lastWiForRGC1 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}
				if (MULTIPLE_LOADS_SEVEN_ROW.equals(unitId)) {
					WorkInstruction lastWiForRGC2 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
				}

				// Completes the first discharge and load pair of each crane (rows 1, 4 and 7), two
				// moves per crane, which gives the 15 − 2 = 13 count asserted after the next
				// solve.
				if (MULTIPLE_DISCHARGES_FIRST_ROW.equals(unitId) || MULTIPLE_LOADS_FIRST_ROW.equals(unitId) ||
						MULTIPLE_DISCHARGES_FOURTH_ROW.equals(unitId) || MULTIPLE_LOADS_FOURTH_ROW.equals(unitId) ||
						MULTIPLE_DISCHARGES_SEVEN_ROW.equals(unitId) || MULTIPLE_LOADS_SEVEN_ROW.equals(unitId)) {
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					// Completion goes through the mock-unit path on the work instruction; the
					// following counts show completed moves drop out of the included moves.
					wi.completeForMockTestUnit();
				}
			}
			// Must run after the loop above has filled the three positions; each crane's Che
			// entity is loaded by the worker's gkey and given the position where its last
			// completed move ended.
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if (RGC1.equals(cheName)) {
					Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker.getGkey());
					che.setCheLastKnownLocPos(locPositionForRGC0);
				} else if (RGC2.equals(cheName)) {
					Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker.getGkey());
					che.setCheLastKnownLocPos(locPositionForRGC1);
				} else if (RGC3.equals(cheName)) {
					Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker.getGkey());
					che.setCheLastKnownLocPos(locPositionForRGC2);
				}
			}
			endHibernate();
			// solve again.
			startHibernateAtYard1111();
			// Third solve, run against the completed moves, chassis and crane positions just
			// written.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			// retrieve workers for each of the cranes
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if (RGC1.equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if (RGC2.equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if (RGC3.equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}
			// collect moves assigned to each of the cranes
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}
			// sort assigned moves for each of the cranes
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// Two completed moves per crane leave 13 each.
			assertTrue(listRgc0Moves.size() == 13);
			assertTrue(listRgc1Moves.size() == 13);
			assertTrue(listRgc2Moves.size() == 13);

			// 13 sequence validations: Crane 0
			// make sure that moves with priority belonging to priority track are completely locked for each of the cranes

			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_SECOND_ROW));
			assertTrue(listRgc0Moves.get(0).isPriority());
			assertTrue(listRgc0Moves.get(0).isLocked());

			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals(MULTIPLE_LOADS_SECOND_ROW));
			assertTrue(listRgc0Moves.get(1).isPriority());
			assertTrue(listRgc0Moves.get(1).isLocked());

			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_THIRD_ROW));
			assertTrue(listRgc0Moves.get(2).isPriority());
			assertTrue(listRgc0Moves.get(2).isLocked());

			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals(MULTIPLE_LOADS_THIRD_ROW));
			assertTrue(listRgc0Moves.get(3).isPriority());
			assertTrue(listRgc0Moves.get(3).isLocked());

			// After the priority block come three locked non-priority moves in the order 0305,
			// 0303, 0302; 0303 and 0302 are the units given a chassis above, while 0305 received
			// none in this step.
			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020305"));
			assertFalse(listRgc0Moves.get(4).isPriority());
			assertTrue(listRgc0Moves.get(4).isLocked());

			assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
			assertFalse(listRgc0Moves.get(5).isPriority());
			assertTrue(listRgc0Moves.get(5).isLocked());

			assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020302"));
			assertFalse(listRgc0Moves.get(6).isPriority());
			assertTrue(listRgc0Moves.get(6).isLocked());

			// The last six moves, indexes 7 to 12, are neither priority nor locked.
			for (int moveIdx = 7; moveIdx < 13; moveIdx++) {
				assertFalse(listRgc0Moves.get(moveIdx).isPriority());
				assertFalse(listRgc0Moves.get(moveIdx).isLocked());
			}
			// 13 sequence validations: Crane 1
			// make sure that moves with priority belonging to priority track are completely locked for each of the cranes
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_FIFTH_ROW));
			assertTrue(listRgc1Moves.get(0).isPriority());
			assertTrue(listRgc1Moves.get(0).isLocked());

			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals(MULTIPLE_LOADS_FIFTH_ROW));
			assertTrue(listRgc1Moves.get(1).isPriority());
			assertTrue(listRgc1Moves.get(1).isLocked());

			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_SIX_ROW));
			assertTrue(listRgc1Moves.get(2).isPriority());
			assertTrue(listRgc1Moves.get(2).isLocked());

			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals(MULTIPLE_LOADS_SIX_ROW));
			assertTrue(listRgc1Moves.get(3).isPriority());
			assertTrue(listRgc1Moves.get(3).isLocked());

			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020605"));
			assertFalse(listRgc1Moves.get(4).isPriority());
			assertTrue(listRgc1Moves.get(4).isLocked());

			assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020603"));
			assertFalse(listRgc1Moves.get(5).isPriority());
			assertTrue(listRgc1Moves.get(5).isLocked());

			assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020602"));
			assertFalse(listRgc1Moves.get(6).isPriority());
			assertTrue(listRgc1Moves.get(6).isLocked());


			for (int moveIdx = 7; moveIdx < 13; moveIdx++) {
				assertFalse(listRgc1Moves.get(moveIdx).isPriority());
				assertFalse(listRgc1Moves.get(moveIdx).isLocked());
			}

			// 13 sequence validations: Crane 2
			// make sure that moves with priority belonging to priority track are completely locked for each of the cranes
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_EIGHT_ROW));
			assertTrue(listRgc2Moves.get(0).isPriority());
			assertTrue(listRgc2Moves.get(0).isLocked());

			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals(MULTIPLE_LOADS_EIGHT_ROW));
			assertTrue(listRgc2Moves.get(1).isPriority());
			assertTrue(listRgc2Moves.get(1).isLocked());

			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals(MULTIPLE_DISCHARGES_NINE_ROW));
			assertTrue(listRgc2Moves.get(2).isPriority());
			assertTrue(listRgc2Moves.get(2).isLocked());

			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals(MULTIPLE_LOADS_NINE_ROW));
			assertTrue(listRgc2Moves.get(3).isPriority());
			assertTrue(listRgc2Moves.get(3).isLocked());

			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020905"));
			assertFalse(listRgc2Moves.get(4).isPriority());
			assertTrue(listRgc2Moves.get(4).isLocked());

			assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
			assertFalse(listRgc2Moves.get(5).isPriority());
			assertTrue(listRgc2Moves.get(5).isLocked());

			assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020902"));
			assertFalse(listRgc2Moves.get(6).isPriority());
			assertTrue(listRgc2Moves.get(6).isLocked());

			for (int moveIdx = 7; moveIdx < 13; moveIdx++) {
				assertFalse(listRgc2Moves.get(moveIdx).isPriority());
				assertFalse(listRgc2Moves.get(moveIdx).isLocked());
			}

			//
			//  Simulate the next major event: each crane has completed its remaining priority moves and its first
			//	locked non-priority move; its location is set to the last completed move
			//
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
			// prepare test persistence model: completed moves and crane positions
			startHibernateAtYard1111();
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				// Each crane's new position is the destination of its first locked non-priority
				// move, 0305, 0605 or 0905, since that is the last move completed in this step.
				if ("TEST020305".equals(unitId)) {
					WorkInstruction lastWiForRGC0 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}
				if ("TEST020605".equals(unitId)) {
					WorkInstruction lastWiForRGC1 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}
				if ("TEST020905".equals(unitId)) {
					WorkInstruction lastWiForRGC2 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
				}


				// Completes all remaining priority moves (rows 2, 3, 5, 6, 8 and 9, discharge and
				// load) plus the three moves ending in 05, five per crane, giving the 13 − 5 = 8
				// asserted next.
				if (MULTIPLE_DISCHARGES_SECOND_ROW.equals(unitId) || MULTIPLE_LOADS_SECOND_ROW.equals(unitId) ||
						MULTIPLE_DISCHARGES_THIRD_ROW.equals(unitId) || MULTIPLE_LOADS_THIRD_ROW.equals(unitId) ||
						MULTIPLE_DISCHARGES_FIFTH_ROW.equals(unitId) || MULTIPLE_LOADS_FIFTH_ROW.equals(unitId) ||
						MULTIPLE_DISCHARGES_SIX_ROW.equals(unitId) || MULTIPLE_LOADS_SIX_ROW.equals(unitId) ||
						MULTIPLE_DISCHARGES_EIGHT_ROW.equals(unitId) || MULTIPLE_LOADS_EIGHT_ROW.equals(unitId) ||
						MULTIPLE_DISCHARGES_NINE_ROW.equals(unitId) || MULTIPLE_LOADS_NINE_ROW.equals(unitId) ||
						"TEST020305".equals(unitId) || "TEST020605".equals(unitId) ||
						"TEST020905".equals(unitId)) {
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
					wi.completeForMockTestUnit();
				}
			}
			// Same position update as before, now using the positions gathered in the loop above.
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if (RGC1.equals(cheName)) {
					Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker.getGkey());
					che.setCheLastKnownLocPos(locPositionForRGC0);
				} else if (RGC2.equals(cheName)) {
					Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker.getGkey());
					che.setCheLastKnownLocPos(locPositionForRGC1);
				} else if (RGC3.equals(cheName)) {
					Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker.getGkey());
					che.setCheLastKnownLocPos(locPositionForRGC2);
				}
			}
			endHibernate();
			// final solve.
			startHibernateAtYard1111();
			// Final solve, run with every priority move completed.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			// retrieve workers for each of the cranes
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if (RGC1.equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if (RGC2.equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if (RGC3.equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}
			// collect moves assigned to each of the cranes
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}
			// sort assigned moves for each of the cranes
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// Eight moves per crane remain.
			assertTrue(listRgc0Moves.size() == 8);
			assertTrue(listRgc1Moves.size() == 8);
			assertTrue(listRgc2Moves.size() == 8);

			// 8 sequence validations: Crane 0

			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020303"));
			assertFalse(listRgc0Moves.get(0).isPriority());
			assertTrue(listRgc0Moves.get(0).isLocked());

			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020302"));
			assertFalse(listRgc0Moves.get(1).isPriority());
			assertTrue(listRgc0Moves.get(1).isLocked());

			// Indexes 2 to 7 are the six remaining moves, none priority or locked.
			for (int moveIdx = 2; moveIdx < 8; moveIdx++) {
				assertFalse(listRgc0Moves.get(moveIdx).isPriority());
				assertFalse(listRgc0Moves.get(moveIdx).isLocked());
			}
			// 8 sequence validations: Crane 1

			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020603"));
			assertFalse(listRgc1Moves.get(0).isPriority());
			assertTrue(listRgc1Moves.get(0).isLocked());

			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020602"));
			assertFalse(listRgc1Moves.get(1).isPriority());
			assertTrue(listRgc1Moves.get(1).isLocked());


			for (int moveIdx = 2; moveIdx < 8; moveIdx++) {
				assertFalse(listRgc1Moves.get(moveIdx).isPriority());
				assertFalse(listRgc1Moves.get(moveIdx).isLocked());
			}

			// 8 sequence validations: Crane 2

			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020903"));
			assertFalse(listRgc2Moves.get(0).isPriority());
			assertTrue(listRgc2Moves.get(0).isLocked());

			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020902"));
			assertFalse(listRgc2Moves.get(1).isPriority());
			assertTrue(listRgc2Moves.get(1).isLocked());

			for (int moveIdx = 2; moveIdx < 8; moveIdx++) {
				assertFalse(listRgc2Moves.get(moveIdx).isPriority());
				assertFalse(listRgc2Moves.get(moveIdx).isLocked());
			}
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
		} finally {
			// Runs on every exit from the try, so a solver error or failed assertion raised while
			// a session is open still reaches endHibernate.
			endHibernate();
		}
	}
	
	/**
	 * Name keys used to match workers and Che records; RGC1 corresponds to the variables suffixed
	 * 0.
	 */
	private static final String RGC1 = "RGC1";
	private static final String RGC2 = "RGC2";
	private static final String RGC3 = "RGC3";
	/**
	 * Track plan purged in setUp and given the high-priority tracks.
	 */
	private static final String TRACK_PLAN_NAME = "TRPL1";
	
	/**
	 * Value written into each selected work instruction's assigned chassis field.
	 */
	private static final String GENERIC_CHESSIS = "GENERIC_CHESSIS";
	
	/**
	 * Tracks whose moves the scheduler treats as priority in this test.
	 */
	private static final String[] HIGH_PRIORITY_TRACKS = {"TRA", "TRD"};

    /**
     * Classpath resources for the yard layout and for the moves, one move per row, loaded in that
     * order.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";

	/**
	 * Unit ids of the discharge moves on the nine priority rows; each id differs from the next
	 * only in the digits for the row.
	 */
	private static final String MULTIPLE_DISCHARGES_FIRST_ROW = "TEST010101";
	private static final String MULTIPLE_DISCHARGES_SECOND_ROW= "TEST010201";
	private static final String MULTIPLE_DISCHARGES_THIRD_ROW = "TEST010301";
	private static final String MULTIPLE_DISCHARGES_FOURTH_ROW= "TEST010401";
	private static final String MULTIPLE_DISCHARGES_FIFTH_ROW = "TEST010501";
	private static final String MULTIPLE_DISCHARGES_SIX_ROW   = "TEST010601";
	private static final String MULTIPLE_DISCHARGES_SEVEN_ROW = "TEST010701";
	private static final String MULTIPLE_DISCHARGES_EIGHT_ROW = "TEST010801";
	private static final String MULTIPLE_DISCHARGES_NINE_ROW  = "TEST010901";
	
	/**
	 * Unit ids of the load moves on the same nine rows; the assertions expect each to follow the
	 * discharge of its row.
	 */
	private static final String MULTIPLE_LOADS_FIRST_ROW = "TEST020104";
	private static final String MULTIPLE_LOADS_SECOND_ROW= "TEST020204";
	private static final String MULTIPLE_LOADS_THIRD_ROW = "TEST020304";
	private static final String MULTIPLE_LOADS_FOURTH_ROW= "TEST020404";
	private static final String MULTIPLE_LOADS_FIFTH_ROW = "TEST020504";
	private static final String MULTIPLE_LOADS_SIX_ROW   = "TEST020604";
	private static final String MULTIPLE_LOADS_SEVEN_ROW = "TEST020704";
	private static final String MULTIPLE_LOADS_EIGHT_ROW = "TEST020804";
	private static final String MULTIPLE_LOADS_NINE_ROW  = "TEST020904";
}
