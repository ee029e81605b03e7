/*
 * Checks that the RGC scheduler puts moves on high-priority tracks first, and how it treats them
 * when moves get locked, units are completed and a new train's discharge queue arrives. The single
 * test builds layout and move data, deactivates queue DQ2, gives tracks TRA and TRF a TCT
 * deadline, and solves. Each solve's included moves are grouped per machine (RGC1, RGC2, RGC3) and
 * sorted with RgcMoveEmtComparator before position-by-position assertions. Between solves the test
 * edits the stored work instructions, machines and queue in a Hibernate session, then starts a new
 * session for the next solve. Later phases build on the state left by earlier ones, so the phases
 * only pass in this order.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.api.ArgoUtils;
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
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcTctPriorityByTracksNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase {
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000; it is added to the current time to get
	 * the TCT deadline for the priority tracks.
	 */
	private static long TCT_OFFSET = 10 * 60 * 1000;

	/**
	 * @param inTestName name of the test method in this test case class
	 */
	public RgcTctPriorityByTracksNewTrainArrivalSaTestSuite(@NotNull String inTestName) {
		// The name picks which test method the runner calls on this instance.
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Removes any leftover TRPL1 plan in its own session, so each run starts without a plan
		// from an earlier run.
		startHibernateAtYard1111();
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}

	public void testTctPriorityNewTrainArrival() throws Exception {
		// Layout and moves are loaded in separate sessions, and the moves document is set only
		// after the layout is in place.
		RgcSchedulerTestData data = new RgcSchedulerTestData(LAYOUT_DATA, null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();
		data.setMoveDataDocument(MOVES_DATA);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();
		startHibernateAtYard1111();
		try {
			LocPosition locPositionForRGC0 = null;
			LocPosition locPositionForRGC1 = null;
			LocPosition locPositionForRGC2 = null;
			List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
			IRgcWorker rgcWorker0 = null;
			IRgcWorker rgcWorker1 = null;
			IRgcWorker rgcWorker2 = null;
			final Map<String, WorkQueue> workQueues = data.getWorkQueues();
			// DQ2 is the queue held back until the third phase; its key is kept so the same entity
			// can be reloaded there and reactivated.
			WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");
			final Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();
			WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
			// The queue is reloaded in the current session so the inactive flag is set on a
			// managed entity and is in place before the first solve.
			wq.setActive(false);
			endHibernate();
			final RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
			// Dual cycles are turned off for high-priority moves, and the minimum TCT slack is set
			// to 60; the same provider object is reused for all three solves.
			configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
			configurationProvider.setMinTctSlackTime(60d);
			// One deadline, now plus 600000 ms, is shared by every solve and every priority check
			// below, so all phases measure against the same instant.
			final Date tctTime = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);
			setTctPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS, tctTime);
			LOGGER.info("Running solver for first phase...");
			startHibernateAtYard1111();
			// The solve runs in its own session, and its results model is read from the completion
			// event before that session ends.
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();
			endHibernate();
			LOGGER.info("Completed solver for first phase...");
			// Verify that every RGC are assigned proper work
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if ("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}
			// Grouping compares workers by identity, so the worker references must come from the
			// same results model as the moves; moves on any other worker go into no list.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}
			// Each list is put into the order the assertions expect by index, using
			// RgcMoveEmtComparator.
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
			// With DQ2 inactive, each of the three machines gets 15 moves, 45 in all.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);
			// At the start each machine's first move is a priority move and its second is not, and
			// at this point no move is locked.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
			assertTrue(listRgc0Moves.get(0).isPriority());
			assertFalse(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
			assertFalse(listRgc0Moves.get(1).isPriority());
			assertFalse(listRgc0Moves.get(1).isLocked());
			// Only the inherited helper, called with 3 and 6, checks indices 2 to 8; the loop
			// below starts at 9, which is 3 + 6, and requires non-priority moves through the last
			// index, 14.
			assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 6, tctTime);
			for (int i = 9; i < 15; i++) {
				assertFalse(listRgc0Moves.get(i).isPriority());
			}

			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
			assertTrue(listRgc1Moves.get(0).isPriority());
			assertFalse(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
			assertFalse(listRgc1Moves.get(1).isPriority());
			assertFalse(listRgc1Moves.get(1).isLocked());
			assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 6, tctTime);
			for (int i = 9; i < 15; i++) {
				assertFalse(listRgc1Moves.get(i).isPriority());
			}

			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
			assertTrue(listRgc2Moves.get(0).isPriority());
			assertFalse(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
			assertFalse(listRgc2Moves.get(1).isPriority());
			assertFalse(listRgc2Moves.get(1).isLocked());
			assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 6, tctTime);
			for (int i = 9; i < 15; i++) {
				assertFalse(listRgc2Moves.get(i).isPriority());
			}
			// The lists are emptied so the next phase's grouping does not add to this phase's
			// moves.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			LOGGER.info("Running solver for 2nd phase...");
			startHibernateAtYard1111();
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				// Five units are chosen: the first two moves of RGC1 and RGC2 and the first move
				// of RGC3 from the first solve.
				if ("TEST010101".equals(unitId) || "TEST020102".equals(unitId)|| "TEST010401".equals(unitId) || "TEST020402".equals(unitId) || "TEST010701".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					// Giving these instructions an assigned chassis is what the next solve must
					// show as locked moves.
					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID,"GENERIC_CHESSIS");
				}
			}
			endHibernate();

			startHibernateAtYard1111();
			// The second solve uses the same track plan and provider, so any change in results
			// comes only from the chassis assignments.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			LOGGER.info("Completed solver for 2nd phase...");
			// Verify that every RGC are assigned proper work
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if ("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
			assertTrue(listRgc0Moves.get(0).isPriority());
			// The first solve left these moves unlocked and now they are locked, while they keep
			// their place at the front and their priority flags.
			assertTrue(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
			assertFalse(listRgc0Moves.get(1).isPriority());
			assertTrue(listRgc0Moves.get(1).isLocked());
			assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 6, tctTime);
			for (int i = 9; i < 15; i++) {
				assertFalse(listRgc0Moves.get(i).isLocked());
				assertFalse(listRgc0Moves.get(i).isPriority());
			}
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
			assertTrue(listRgc1Moves.get(0).isPriority());
			assertTrue(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
			assertFalse(listRgc1Moves.get(1).isPriority());
			assertTrue(listRgc1Moves.get(1).isLocked());
			assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 6, tctTime);
			for (int i = 9; i < 15; i++) {
				assertFalse(listRgc1Moves.get(i).isLocked());
				assertFalse(listRgc1Moves.get(i).isPriority());
			}

			// Only index 0 is checked for RGC3 here, because only its first move received a
			// chassis.
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
			assertTrue(listRgc2Moves.get(0).isPriority());
			assertTrue(listRgc2Moves.get(0).isLocked());
			assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 6, tctTime);
			// Indices 9 to 14 must now be neither locked nor priority, so locking stays limited to
			// the five edited moves.
			for (int i = 9; i < 15; i++) {
				assertFalse(listRgc2Moves.get(i).isLocked());
				assertFalse(listRgc2Moves.get(i).isPriority());
			}
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
			LOGGER.info("Running solver for 3rd phase...");
			startHibernateAtYard1111();
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				// The target positions of each machine's last edited move are recorded
				// (TEST020102, TEST020402, TEST010701) so the machines can be placed where that
				// work would leave them.
				if ("TEST020102".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}
				if ("TEST020402".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}
				if ("TEST010701".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
				}
				if ("TEST010101".equals(unitId) || "TEST020102".equals(unitId)|| "TEST010401".equals(unitId) || "TEST020402".equals(unitId) || "TEST010701".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					// All five edited instructions are completed, so the third solve should no
					// longer include them.
					wi.completeForMockTestUnit();
				}
			}
			// Each machine is matched by name to its recorded position, and its last known
			// position and time are set, so the next solve starts from where the finished work
			// left it.
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if ("RGC1".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC0);
					che.setCheLastTime(ArgoUtils.timeNow());
				}
				if ("RGC2".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC1);
					che.setCheLastTime(ArgoUtils.timeNow());
				}
				if ("RGC3".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC2);
					che.setCheLastTime(ArgoUtils.timeNow());
				}
			}
			wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
			// Reactivating DQ2 releases the new train's discharge moves into the third solve.
			wq.setActive(true);
			endHibernate();
			startHibernateAtYard1111();
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			LOGGER.info("Completed solver for 3rd phase...");
			// Verify that every RGC are assigned proper work
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if ("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
			// The totals go from 45 to 49 while five moves were completed, so 9 more included
			// moves now appear, with RGC3 taking one more than the other two.
			assertTrue(listRgc0Moves.size() == 16);
			assertTrue(listRgc1Moves.size() == 16);
			assertTrue(listRgc2Moves.size() == 17);
			// The first two moves on each machine are priority moves again, and none of them are
			// locked now that the locked units are complete.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020106"));
			assertTrue(listRgc0Moves.get(0).isPriority());
			assertFalse(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
			assertTrue(listRgc0Moves.get(1).isPriority());
			assertFalse(listRgc0Moves.get(1).isLocked());
			// Here the helper gets 5 and 2, and the tail loop starts at 7, which is 5 + 2.
			assertPriorityMovesScheduledFirst(listRgc0Moves, 5, 2, tctTime);
			for (int i = 7; i < 16; i++) {
				assertFalse(listRgc0Moves.get(i).isLocked());
				assertFalse(listRgc0Moves.get(i).isPriority());
			}
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020406"));
			assertTrue(listRgc1Moves.get(0).isPriority());
			assertFalse(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
			assertTrue(listRgc1Moves.get(1).isPriority());
			assertFalse(listRgc1Moves.get(1).isLocked());
			assertPriorityMovesScheduledFirst(listRgc1Moves, 5, 2, tctTime);
			for (int i = 7; i < 16; i++) {
				assertFalse(listRgc1Moves.get(i).isLocked());
				assertFalse(listRgc1Moves.get(i).isPriority());
			}
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020706"));
			assertTrue(listRgc2Moves.get(0).isPriority());
			assertFalse(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
			assertTrue(listRgc2Moves.get(1).isPriority());
			assertFalse(listRgc2Moves.get(1).isLocked());
			assertPriorityMovesScheduledFirst(listRgc2Moves, 5, 2, tctTime);
			// RGC3's loop runs to 17 because its list has one more move than the other two.
			for (int i = 7; i < 17; i++) {
				assertFalse(listRgc2Moves.get(i).isLocked());
				assertFalse(listRgc2Moves.get(i).isPriority());
			}
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
		} finally {
			// Runs on every exit, so a failed assertion while a session is open still reaches
			// endHibernate.
			endHibernate();
		}
	}

	/**
	 * The plan that setUp purges and that the priority tracks are set on.
	 */
	private static final String TRACK_PLAN_NAME = "TRPL1";
	/**
	 * Tracks whose moves get the TCT deadline through setTctPriorityForTrack.
	 */
	private static final String[] HIGH_PRIORITY_TRACKS = new String[] { "TRA", "TRF" };
	/**
	 * Layout and moves come from two test data documents, loaded in that order by the test.
	 */
	private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
	private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";
	private static final Logger LOGGER = Logger.getLogger(RgcTctPriorityByTracksNewTrainArrivalSaTestSuite.class);
}
