/*
 * Runs the RGC scheduler three times on one track plan and checks how each crane's schedule
 * changes as work is marked and completed between runs. Before each later run, the test opens a
 * Hibernate session and gives chosen work instructions an assigned chassis. It also completes the
 * moves expected as locked in the prior result and sets each crane's last known position to where
 * its last completed move dropped off. After each run, included moves are grouped by assigned
 * worker and sorted with RgcMoveEmtComparator. Each group is then checked for its count, its
 * leading locked moves, a priority block and a plain tail.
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
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Inherits from BaseRgcSchedulerTestCase the session helpers, runRgcScheduler,
 * setTctPriorityForTrack and assertPriorityMovesScheduledFirst used below.
 */
public class RgcTctPriorityByTracksLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase {

	/**
	 * Purged in setUp and later passed to setTctPriorityForTrack, so both steps act on the same
	 * plan name.
	 */
	private static final String TRACK_PLAN_NAME = "TRPL1";

	/**
	 * Passes the test name on to the base test case.
	 */
	public RgcTctPriorityByTracksLockedMovesSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {

		// Base setup runs first; the purge then gets its own session so leftover data under
		// TRACK_PLAN_NAME is removed before the layout loads.
		super.setUp();
		startHibernateAtYard1111();
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}

	public void testTctPriorityAndLockingSequenceAndExecuting() throws Exception {

		// Layout data is loaded and committed in its own session first; the move document is
		// supplied afterwards through setMoveDataDocument and loaded in a separate session.
		RgcSchedulerTestData data = new RgcSchedulerTestData(
				"testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml",
				null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		data.setMoveDataDocument("testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml");
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		// One configuration serves all three runs: dual cycles are off for high priority moves,
		// and the minimum TCT slack is 60.0.
		RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider
				.getDefaultTestConfigProvider();
		configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
		configurationProvider.setMinTctSlackTime(60.0d);
		// The TCT time is fixed once at now plus TCT_OFFSET (600000 ms, ten minutes) and reused by
		// every assertPriorityMovesScheduledFirst call, so all rounds check against the same
		// deadline.
		Date tctTime = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);
		setTctPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS, tctTime);

		startHibernateAtYard1111();
		try {
			// The first run's result only supplies the moves whose work instructions are edited
			// next; nothing is asserted on it.
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();
			endHibernate();


			// These hold the drop positions of each crane's last completed move and carry them
			// from the move loops into the Che updates. They stay null until the matching unit is
			// seen.
			LocPosition locPositionForRGC0 = null;
			LocPosition locPositionForRGC1 = null;
			LocPosition locPositionForRGC2 = null;


			// Per-crane move lists are filled after each run and cleared before the next, so
			// counts never mix rounds.
			List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

			// Looked up again after every run, because moves are matched to workers by reference
			// within the same results model.
			IRgcWorker rgcWorker0 = null;
			IRgcWorker rgcWorker1 = null;
			IRgcWorker rgcWorker2 = null;

			//assign generic chassis to the first set of mock wis...
			startHibernateAtYard1111();
			// Six units, two per crane, get a chassis, and the later checks expect exactly these
			// six to come first and locked. Each work instruction is loaded by wiGkey inside the
			// open session, so the field is set on the persisted entity rather than on the
			// scheduler's move.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				String unitId = move.getUnit().getUnitId();
				if("TEST010101".equals(unitId) || "TEST020104".equals(unitId) || "TEST010401".equals(unitId) ||
						"TEST020404".equals(unitId) || "TEST010701".equals(unitId) || "TEST020704".equals(unitId)) {

					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}
			}
			endHibernate();
			startHibernateAtYard1111();
			// The second run sees the chassis assignments, and this is the first result the test
			// asserts on.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

			completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			// Maps worker names to local references; names other than RGC1, RGC2 and RGC3 are
			// ignored.
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();

				if("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}

			// Identity comparison works because moves and workers come from the same results
			// model; a move assigned to any other worker joins no list.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				if(move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if(move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if(move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}

			// Sorting puts each list in the comparator's order, which the index-based checks below
			// rely on.
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// The run is expected to produce 15 included moves per crane, 45 across the three.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);


			// RGC1's first two moves must be the two units given a chassis, in this order, each
			// both priority and locked.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
			assertTrue(listRgc0Moves.get(0).isPriority() == true);
			assertTrue(listRgc0Moves.get(0).isLocked() == true);

			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
			assertTrue(listRgc0Moves.get(1).isPriority() == true);
			assertTrue(listRgc0Moves.get(1).isLocked() == true);

			// The base helper checks the priority moves against tctTime with counts 6 and 3. The
			// tail check then starts at 6 + 3 = 9 and covers indices 9 to 14, which must be
			// neither priority nor locked.
			assertPriorityMovesScheduledFirst(listRgc0Moves, 6, 3, tctTime);
			for(int i = 9 ; i< 15; i++ ) {
				assertFalse(listRgc0Moves.get(i).isPriority());
				assertFalse(listRgc0Moves.get(i).isLocked());
			}


			// RGC2 repeats the same pattern with units TEST010401 and TEST020404.
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
			assertTrue(listRgc1Moves.get(0).isPriority() == true);
			assertTrue(listRgc1Moves.get(0).isLocked() == true);

			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020404"));
			assertTrue(listRgc1Moves.get(1).isPriority() == true);
			assertTrue(listRgc1Moves.get(1).isLocked() == true);

			assertPriorityMovesScheduledFirst(listRgc1Moves, 6, 3, tctTime);
			for(int i = 9 ; i< 15; i++ ) {
				assertFalse(listRgc1Moves.get(i).isPriority());
				assertFalse(listRgc1Moves.get(i).isLocked());
			}


			// RGC3 repeats it with units TEST010701 and TEST020704.
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
			assertTrue(listRgc2Moves.get(0).isPriority() == true);
			assertTrue(listRgc2Moves.get(0).isLocked() == true);


			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020704"));
			assertTrue(listRgc2Moves.get(1).isPriority() == true);
			assertTrue(listRgc2Moves.get(1).isLocked() == true);


			assertPriorityMovesScheduledFirst(listRgc2Moves, 6, 3, tctTime);
			for(int i = 9 ; i< 15; i++ ) {
				assertFalse(listRgc2Moves.get(i).isPriority());
				assertFalse(listRgc2Moves.get(i).isLocked());
			}

			// Lists are emptied so the next grouping starts fresh, while the worker references are
			// simply overwritten.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();


			//assign generic chassis to the next set of mock wis AND complete the first set of mock wis....
			startHibernateAtYard1111();
			// This pass over the second run's moves does three things. It gives a chassis to the
			// next six units and captures the drop positions of TEST020104, TEST020404 and
			// TEST020704, each crane's second locked move. It also completes all six first-round
			// locked moves.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				String unitId = move.getUnit().getUnitId();

				if("TEST010201".equals(unitId) || "TEST020204".equals(unitId) || "TEST010501".equals(unitId) ||
						"TEST020504".equals(unitId) || "TEST010801".equals(unitId) || "TEST020804".equals(unitId)) {

					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}
				// The position is read from the persisted work instruction in the same pass that
				// completes this unit further down.
				if("TEST020104".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}
				if("TEST020404".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}
				if("TEST020704".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC2 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
				}


				//Complete the first set of Mock WIs.
				if("TEST010101".equals(unitId) || "TEST020104".equals(unitId) || "TEST010401".equals(unitId) ||
						"TEST020404".equals(unitId) || "TEST010701".equals(unitId) || "TEST020704".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					// Completing these removes two moves per crane from the next run, so the
					// expected count falls from 15 to 13.
					wi.completeForMockTestUnit();

				}
			}

			// Still inside the session opened before the move loop, each crane's last known
			// position is set to the drop position of its second completed move. The next run
			// therefore starts each crane where that move ended.
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();

				if("RGC1".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC0);

				}
				if ("RGC2".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC1);

				}
				if ("RGC3".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC2);
				}
			}
			// A single endHibernate covers the chassis assignments, completions and crane
			// positions, so the third run reads all of them together.
			endHibernate();


			startHibernateAtYard1111();
			// The third run is the one checked against the expectations below.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

			completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();

				if("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}

			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				if(move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if(move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if(move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}

			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// Two completed moves per crane give 15 - 2 = 13.
			assertTrue(listRgc0Moves.size() == 13);
			assertTrue(listRgc1Moves.size() == 13);
			assertTrue(listRgc2Moves.size() == 13);



			// Units given a chassis in the previous pass now lead, and they are priority and
			// locked.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
			assertTrue(listRgc0Moves.get(0).isPriority() == true);
			assertTrue(listRgc0Moves.get(0).isLocked() == true);

			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020204"));
			assertTrue(listRgc0Moves.get(1).isPriority() == true);
			assertTrue(listRgc0Moves.get(1).isLocked() == true);

			// Counts 4 and 3 here, so the tail checks indices 4 + 3 = 7 through 12.
			assertPriorityMovesScheduledFirst(listRgc0Moves, 4, 3, tctTime);
			for(int i = 7 ; i< 13; i++ ) {
				assertFalse(listRgc0Moves.get(i).isPriority());
				assertFalse(listRgc0Moves.get(i).isLocked());
			}



			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010501"));
			assertTrue(listRgc1Moves.get(0).isPriority() == true);
			assertTrue(listRgc1Moves.get(0).isLocked() == true);

			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020504"));
			assertTrue(listRgc1Moves.get(1).isPriority() == true);
			assertTrue(listRgc1Moves.get(1).isLocked() == true);

			assertPriorityMovesScheduledFirst(listRgc1Moves, 4, 3, tctTime);
			for(int i = 7 ; i< 13; i++ ) {
				assertFalse(listRgc1Moves.get(i).isPriority());
				assertFalse(listRgc1Moves.get(i).isLocked());
			}



			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801"));
			assertTrue(listRgc2Moves.get(0).isPriority() == true);
			assertTrue(listRgc2Moves.get(0).isLocked() == true);


			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020804"));
			assertTrue(listRgc2Moves.get(1).isPriority() == true);
			assertTrue(listRgc2Moves.get(1).isLocked() == true);

			assertPriorityMovesScheduledFirst(listRgc2Moves, 4, 3, tctTime);
			for(int i = 7 ; i< 13; i++ ) {
				assertFalse(listRgc2Moves.get(i).isPriority());
				assertFalse(listRgc2Moves.get(i).isLocked());
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();



			//assign generic chassis to the remaining mock wis AND complete the second set of mock wis...
			startHibernateAtYard1111();
			// This pass gives a chassis to six units, including TEST020204, TEST020504 and
			// TEST020804, which already had one. It captures the drop positions of each crane's
			// first locked move and completes only those three.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				String unitId = move.getUnit().getUnitId();

				if("TEST020204".equals(unitId) || "TEST020205".equals(unitId) || "TEST020504".equals(unitId) ||
						"TEST020505".equals(unitId) || "TEST020804".equals(unitId) || "TEST020805".equals(unitId)) {

					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}
				if("TEST010201".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}
				if("TEST010501".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}
				if("TEST010801".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC2 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();

				}

				//Complete the remaining set of Mock WIs.
				if("TEST010201".equals(unitId) || "TEST010501".equals(unitId) || "TEST010801".equals(unitId)) {
					// Only one move per crane completes here, so the next expected count drops by
					// one, from 13 to 12.
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.completeForMockTestUnit();
				}
			}

			// Each crane's position moves to the drop of the single move just completed for it.
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();

				if("RGC1".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC0);

				}
				if ("RGC2".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC1);

				}
				if ("RGC3".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC2);
				}
			}

			// Closes the session holding this pass's changes before the last run opens a new one.
			endHibernate();
			startHibernateAtYard1111();
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

			completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();

				if("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}

			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				if(move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if(move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if(move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}

			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// The count is 12 = 13 - 1 after one completion per crane.
			assertTrue(listRgc0Moves.size() == 12);
			assertTrue(listRgc1Moves.size() == 12);
			assertTrue(listRgc2Moves.size() == 12);



			// The remaining locked move from the earlier round leads and is still priority. The
			// newly chassised TEST020205 follows as locked but not priority, so lock and priority
			// are checked independently.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020204"));
			assertTrue(listRgc0Moves.get(0).isPriority() == true);
			assertTrue(listRgc0Moves.get(0).isLocked() == true);

			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020205"));
			assertTrue(listRgc0Moves.get(1).isPriority() == false);
			assertTrue(listRgc0Moves.get(1).isLocked() == true);

			// Counts 3 and 3 here, so the tail runs from index 6 through 11.
			assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 3, tctTime);
			for(int i = 6 ; i< 12; i++ ) {
				assertFalse(listRgc0Moves.get(i).isPriority());
				assertFalse(listRgc0Moves.get(i).isLocked());
			}



			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020504"));
			assertTrue(listRgc1Moves.get(0).isPriority() == true);
			assertTrue(listRgc1Moves.get(0).isLocked() == true);

			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020505"));
			assertTrue(listRgc1Moves.get(1).isPriority() == false);
			assertTrue(listRgc1Moves.get(1).isLocked() == true);

			assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 3, tctTime);
			for(int i = 6 ; i< 12; i++ ) {
				assertFalse(listRgc1Moves.get(i).isPriority());
				assertFalse(listRgc1Moves.get(i).isLocked());
			}



			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020804"));
			assertTrue(listRgc2Moves.get(0).isPriority() == true);
			assertTrue(listRgc2Moves.get(0).isLocked() == true);

			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020805"));
			assertTrue(listRgc2Moves.get(1).isPriority() == false);
			assertTrue(listRgc2Moves.get(1).isLocked() == true);

			assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 3, tctTime);
			for(int i = 6 ; i< 12; i++ ) {
				assertFalse(listRgc2Moves.get(i).isPriority());
				assertFalse(listRgc2Moves.get(i).isLocked());
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();



		}finally {
			// Runs on every exit, so endHibernate also runs when an assertion or the scheduler
			// throws.
			endHibernate();
		}
	}


	/**
	 * Track names given TCT priority in the plan before the first run.
	 */
	private static final String[] HIGH_PRIORITY_TRACKS = { "TRA", "TRD" };
	/**
	 * Milliseconds added to the current time to get the TCT deadline.
	 */
	private static long TCT_OFFSET = 600000L;
	private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
	private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";

	private static final Logger LOGGER =  Logger.getLogger(RgcTctPriorityByTracksLockedMovesSaTestSuite.class);



}
