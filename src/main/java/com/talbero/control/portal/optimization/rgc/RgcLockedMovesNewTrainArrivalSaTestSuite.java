/*
 * Drives the RGC scheduler through five solves of one track plan and checks how it marks moves as
 * locked once they have an assigned chassis. Layout and move fixtures are loaded in separate
 * Hibernate sessions at yard 1111. Between solves, the test changes persisted state, each change
 * inside its own session: work instructions get a chassis or are completed, CHE last-known
 * positions are rewritten, and the DQ2 work queue's active flag is toggled. After every solve, the
 * included moves are bucketed by the worker named RGC1, RGC2 or RGC3 and sorted by estimated move
 * time with the inner comparator. The test then asserts each bucket's size, unit order and locked
 * flag. Each phase's expectations assume that every earlier phase's changes are still in place.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds a single long scenario test. setUp purges the named track plan, so the test builds its
 * data only from the two XML fixtures.
 */
public class RgcLockedMovesNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase {

	/**
	 * Name of the track plan that setUp purges before the layout fixture is loaded.
	 */
	private static final String TRACK_PLAN_NAME = "TRPL1";

	/**
	 * Layout fixture given to RgcSchedulerTestData. initLayoutData loads it before any move data
	 * is read.
	 */
	private static final String LAYOUT_DATA =
			"testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
	/**
	 * Move fixture, attached to the test data only after the layout has been initialised and its
	 * session closed.
	 */
	private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";

	/**
	 * Passes the test name to the base test case.
	 */
	public RgcLockedMovesNewTrainArrivalSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Sets up this test case.
	 *
	 * @throws Exception an error has occurred
	 */
	@Override
	protected void setUp() throws Exception {
		// The base setup runs first, before any Hibernate session is opened here.
		super.setUp();

		// The purge needs an open session at yard 1111, the same yard every later step of the test
		// uses.
		startHibernateAtYard1111();
		// Removes the track plan named TRACK_PLAN_NAME, so the later layout load does not meet an
		// existing plan of that name.
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);

		// Closes the setup session. The test opens a fresh session for every step it takes.
		endHibernate();
	}

	/**
	 * Tests locked moves when a new train arrives.
	 *
	 * @throws Exception an error has occurred
	 */
	public void testNewTrainArrival() throws Exception {

		// ----------------------------------------------------
		// Init Layout data
		// ----------------------------------------------------
		RgcSchedulerTestData data = new RgcSchedulerTestData(LAYOUT_DATA, null);
		// The layout is initialised in its own session, before the move data is attached.
		startHibernateAtYard1111();
		// Loads the layout fixture given to the constructor above.
		data.initLayoutData();
		// Closes the layout session before the moves are loaded.
		endHibernate();

		// ----------------------------------------------------
		// Init Move data
		// ----------------------------------------------------
		data.setMoveDataDocument(MOVES_DATA);
		// Move data gets its own session, opened only after the layout session has closed.
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		// ----------------------------------------------------
		// Run RGC Solver
		// ----------------------------------------------------
		startHibernateAtYard1111();
		// The finally block ends the session, so a failed assertion inside any phase still
		// releases it.
		try {

			// Positions written to each CHE as its last known location. They keep their values
			// from one phase to the next. RGC3's value, set in phase three, is written again
			// unchanged in phases four and five.
			LocPosition locPositionForRGC0 = null;
			LocPosition locPositionForRGC1 = null;
			LocPosition locPositionForRGC2 = null;

			// Per-worker buckets, reused for every solve. Each is filled after a solve, sorted,
			// asserted and then cleared before the next solve.
			List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

			List<IRgcMove> listRgc0IncludedMoves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc1IncludedMoves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc2IncludedMoves = new ArrayList<IRgcMove>();

			// Worker references from the current results model. Buckets are filled by reference
			// comparison, so these are resolved again after every solve.
			IRgcWorker rgcWorker0 = null;
			IRgcWorker rgcWorker1 = null;
			IRgcWorker rgcWorker2 = null;

			// ----------------------------------------------------
			// Run solver first time
			// ----------------------------------------------------
			Map<String, WorkQueue> workQueues = data.getWorkQueues();
			// The DQ2 queue is taken from the fixture's work queues. Its gkey is kept so the queue
			// can be reloaded in later sessions.
			WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");
			Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();
			// The queue is fetched again by gkey inside the current session, rather than changed
			// through the instance the fixture loader returned.
			WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
			// DQ2 stays inactive for the first two solves. It is switched back on before the third
			// solve, whose bucket sizes rise from 15 to 17.
			wq.setActive(false);
			endHibernate();

			LOGGER.info("Running solver for first phase...");
			startHibernateAtYard1111();
			// Solves the track plan created by the layout fixture. The status event carries a
			// completion event whose results model holds the workers and the included moves.
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			// The cast assumes the completion event is an RGC scheduler completion. Any other type
			// would throw a ClassCastException here.
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();
			endHibernate();
			LOGGER.info("Completed solver for first phase...");

			// Maps the three RGC workers by name key onto the three references. Workers with any
			// other name leave the references untouched.
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

				String cheName = rgcWorker.getNameKey();

				if ("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				} else {
					continue;
				}
			}

			// Moves whose assigned worker is not one of the three references, including moves with
			// no worker, are left out of every bucket.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}

			// After sorting, index 0 holds the earliest estimated move time. Every positional
			// assertion below depends on that order.
			Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

			// In the first solve each of the three workers gets 15 moves, with DQ2 still inactive.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);

			// The buckets are emptied so the second solve's moves are not added to the first
			// solve's moves.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			LOGGER.info("Running solver for 2nd phase...");

			// ----------------------------------------------------
			// Make some chassis assigned to moves
			// ----------------------------------------------------

			startHibernateAtYard1111();
			// Walks the first solve's moves to pick out which work instructions get a chassis.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				String unitId = move.getUnit().getUnitId();

				// The empty branches form a whitelist of ten unit ids. Any other unit reaches the
				// continue and is left unchanged.
				if ("TEST010101".equals(unitId)) {
				} else if ("TEST020102".equals(unitId)) {
				} else if ("TEST020103".equals(unitId)) {
				} else if ("TEST020104".equals(unitId)) {
				} else if ("TEST020105".equals(unitId)) {
				} else if ("TEST010401".equals(unitId)) {
				} else if ("TEST020505".equals(unitId)) {
				} else if ("TEST010701".equals(unitId)) {
				} else if ("TEST010801".equals(unitId)) {
				} else if ("TEST010901".equals(unitId)) {
				} else {
					continue;
				}

				// The work instruction is loaded again by gkey in the current session, because the
				// move object only holds the key.
				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

				// Setting an assigned chassis is the change the second solve is expected to turn
				// into locked moves.
				wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");

			}
			endHibernate();

			// ----------------------------------------------------
			// Run solver second time
			// ----------------------------------------------------
			startHibernateAtYard1111();
			// The second solve runs with the chassis assignments in place and DQ2 still inactive.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();

			endHibernate();
			LOGGER.info("Completed solver for 2nd phase...");

			// Workers are resolved again against the new results model before the buckets are
			// filled.
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

				String cheName = rgcWorker.getNameKey();

				if ("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				} else {
					continue;
				}
			}

			// Buckets the second solve's moves by identity against the freshly resolved workers.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}

			}

			Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

			// Sizes stay at 15 per worker, because only chassis data changed before this solve.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);

			// ----------------------------------------------------
			// make sure the chassis moves were locked and placed at the head
			// ----------------------------------------------------

			// RGC 1
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
			// For RGC1, the chassis-assigned units TEST010101 and TEST020102 to TEST020105 are
			// expected to fill indexes 0 to 4, each one locked.
			assertTrue(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
			assertTrue(listRgc0Moves.get(1).isLocked());
			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
			assertTrue(listRgc0Moves.get(2).isLocked());
			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020104"));
			assertTrue(listRgc0Moves.get(3).isLocked());
			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020105"));
			assertTrue(listRgc0Moves.get(4).isLocked());

			// Indexes 5 to 14 of RGC1 are expected unlocked. None of these moves was given a
			// chassis.
			assertFalse(listRgc0Moves.get(5).isLocked());
			assertFalse(listRgc0Moves.get(6).isLocked());
			assertFalse(listRgc0Moves.get(7).isLocked());
			assertFalse(listRgc0Moves.get(8).isLocked());
			assertFalse(listRgc0Moves.get(9).isLocked());
			assertFalse(listRgc0Moves.get(10).isLocked());
			assertFalse(listRgc0Moves.get(11).isLocked());
			assertFalse(listRgc0Moves.get(12).isLocked());
			assertFalse(listRgc0Moves.get(13).isLocked());
			assertFalse(listRgc0Moves.get(14).isLocked());

			// RGC 2
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
			// Only TEST010401 and TEST020505 of RGC2's moves got a chassis, yet indexes 0 to 9 are
			// all expected locked. Every move sorted before TEST020505, the last chassis-assigned
			// move at index 9, is locked too.
			assertTrue(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
			assertTrue(listRgc1Moves.get(1).isLocked());
			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020403"));
			assertTrue(listRgc1Moves.get(2).isLocked());
			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020404"));
			assertTrue(listRgc1Moves.get(3).isLocked());
			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020405"));
			assertTrue(listRgc1Moves.get(4).isLocked());
			assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST010501"));
			assertTrue(listRgc1Moves.get(5).isLocked());
			assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020502"));
			assertTrue(listRgc1Moves.get(6).isLocked());
			assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020503"));
			assertTrue(listRgc1Moves.get(7).isLocked());
			assertTrue(listRgc1Moves.get(8).getUnit().getUnitId().equals("TEST020504"));
			assertTrue(listRgc1Moves.get(8).isLocked());
			assertTrue(listRgc1Moves.get(9).getUnit().getUnitId().equals("TEST020505"));
			assertTrue(listRgc1Moves.get(9).isLocked());

			// RGC2's moves after index 9, the last chassis-assigned move, are expected unlocked.
			assertFalse(listRgc1Moves.get(10).isLocked());
			assertFalse(listRgc1Moves.get(11).isLocked());
			assertFalse(listRgc1Moves.get(12).isLocked());
			assertFalse(listRgc1Moves.get(13).isLocked());
			assertFalse(listRgc1Moves.get(14).isLocked());

			// RGC 3
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
			// RGC3 has chassis on TEST010701, TEST010801 and TEST010901, at indexes 0, 5 and 10.
			// Indexes 0 to 10 are expected locked, including the moves in between.
			assertTrue(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
			assertTrue(listRgc2Moves.get(1).isLocked());
			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
			assertTrue(listRgc2Moves.get(2).isLocked());
			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020704"));
			assertTrue(listRgc2Moves.get(3).isLocked());
			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020705"));
			assertTrue(listRgc2Moves.get(4).isLocked());
			assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST010801"));
			assertTrue(listRgc2Moves.get(5).isLocked());
			assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020802"));
			assertTrue(listRgc2Moves.get(6).isLocked());
			assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020803"));
			assertTrue(listRgc2Moves.get(7).isLocked());
			assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST020804"));
			assertTrue(listRgc2Moves.get(8).isLocked());
			assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020805"));
			assertTrue(listRgc2Moves.get(9).isLocked());
			assertTrue(listRgc2Moves.get(10).getUnit().getUnitId().equals("TEST010901"));
			assertTrue(listRgc2Moves.get(10).isLocked());

			// RGC3's four moves after TEST010901 at index 10 are expected unlocked.
			assertFalse(listRgc2Moves.get(11).isLocked());
			assertFalse(listRgc2Moves.get(12).isLocked());
			assertFalse(listRgc2Moves.get(13).isLocked());
			assertFalse(listRgc2Moves.get(14).isLocked());

			// Clears the second solve's buckets before the third phase refills them.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			LOGGER.info("Running solver for 3rd phase...");


			// ----------------------------------------------------
			// Complete some moves, update the RGC positions and enable the disabled work queue
			// ----------------------------------------------------
			startHibernateAtYard1111();
			// The three updates in the loop are independent checks, so one move can match several
			// of them. TEST010101 both gives RGC1's position and gets completed.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				String unitId = move.getUnit().getUnitId();

				// Gives TEST020205 a chassis. The third solve expects RGC1 to be locked through
				// this unit at index 8.
				if ("TEST020205".equals(unitId)) {   // chassis assigned test for Locked Jobs
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}

				// Reads the to-position of the RGC1 move that is about to be completed. It becomes
				// RGC1's last known location.
				if ("TEST010101".equals(unitId)) {   // to update the location tp of RMG1
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}

				// Same for RGC2, using TEST010401's to-position.
				if ("TEST010401".equals(unitId)) {   // to update the location tp of RMG2
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}

				// Same for RGC3, using TEST010701's to-position. Phases four and five reuse this
				// value unchanged.
				if ("TEST010701".equals(unitId)) {  // to update last location tp of RMG3
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
				}

				// Completes the head move of each worker. The positions were read earlier in the
				// same iteration, before completion.
				if ("TEST010101".equals(unitId) || "TEST010401".equals(unitId) || "TEST010701".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					// completeForMockTestUnit is called on the instruction reloaded in this
					// session. The third solve no longer lists these three units.
					wi.completeForMockTestUnit();
				}

			}

			// Writes the stored positions to each CHE, with the current time as its last-seen
			// time.
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

				String cheName = rgcWorker.getNameKey();

				if ("RGC1".equals(cheName)) {
					// The worker's gkey is the CHE key, so the Che entity is loaded directly from
					// it.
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

			// DQ2 is reloaded by the gkey saved in phase one and made active again in the same
			// session as the completions.
			wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
			wq.setActive(true);
			endHibernate();

			// ----------------------------------------------------
			// Run solver 3rd time
			// ----------------------------------------------------
			startHibernateAtYard1111();
			// The third solve sees the completions, the new CHE positions, one more chassis and
			// the active DQ2 queue.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();

			endHibernate();

			setWiUpdateTimes(resultsModel.getIncludedRgcMoves());

			LOGGER.info("Completed solver for 3rd phase...");

			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

				String cheName = rgcWorker.getNameKey();

				if ("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				} else {
					continue;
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

			Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

			// Each worker now has 17 moves, even though one move per worker was completed, once
			// DQ2 is active again.
			assertTrue(listRgc0Moves.size() == 17);
			assertTrue(listRgc1Moves.size() == 17);
			assertTrue(listRgc2Moves.size() == 17);

			// RGC1 starts at TEST020102 because TEST010101 was completed. Indexes 0 to 8 are
			// expected locked, ending at TEST020205, which got its chassis in this phase.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
			assertTrue(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
			assertTrue(listRgc0Moves.get(1).isLocked());
			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020104"));
			assertTrue(listRgc0Moves.get(2).isLocked());
			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020105"));
			assertTrue(listRgc0Moves.get(3).isLocked());
			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010201"));
			assertTrue(listRgc0Moves.get(4).isLocked());
			assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020202"));
			assertTrue(listRgc0Moves.get(5).isLocked());
			assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020203"));
			assertTrue(listRgc0Moves.get(6).isLocked());
			assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020204"));
			assertTrue(listRgc0Moves.get(7).isLocked());
			assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020205"));
			assertTrue(listRgc0Moves.get(8).isLocked());

			assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST020206"));
			// From TEST020206 onward RGC1 is unlocked. TEST020106 is expected last, at index 16.
			assertFalse(listRgc0Moves.get(9).isLocked());
			assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST010301"));
			assertFalse(listRgc0Moves.get(10).isLocked());
			assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020302"));
			assertFalse(listRgc0Moves.get(11).isLocked());
			assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020303"));
			assertFalse(listRgc0Moves.get(12).isLocked());
			assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020304"));
			assertFalse(listRgc0Moves.get(13).isLocked());
			assertTrue(listRgc0Moves.get(14).getUnit().getUnitId().equals("TEST020305"));
			assertFalse(listRgc0Moves.get(14).isLocked());
			assertTrue(listRgc0Moves.get(15).getUnit().getUnitId().equals("TEST020306"));
			assertFalse(listRgc0Moves.get(15).isLocked());
			assertTrue(listRgc0Moves.get(16).getUnit().getUnitId().equals("TEST020106"));
			assertFalse(listRgc0Moves.get(16).isLocked());

			// RGC2 loses the completed TEST010401. It stays locked through TEST020505, now at
			// index 8.
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020402"));
			assertTrue(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
			assertTrue(listRgc1Moves.get(1).isLocked());
			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020404"));
			assertTrue(listRgc1Moves.get(2).isLocked());
			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020405"));
			assertTrue(listRgc1Moves.get(3).isLocked());
			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010501"));
			assertTrue(listRgc1Moves.get(4).isLocked());
			assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020502"));
			assertTrue(listRgc1Moves.get(5).isLocked());
			assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020503"));
			assertTrue(listRgc1Moves.get(6).isLocked());
			assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020504"));
			assertTrue(listRgc1Moves.get(7).isLocked());
			assertTrue(listRgc1Moves.get(8).getUnit().getUnitId().equals("TEST020505"));
			assertTrue(listRgc1Moves.get(8).isLocked());

			assertTrue(listRgc1Moves.get(9).getUnit().getUnitId().equals("TEST020506"));
			// RGC2's moves from TEST020506 to TEST020606 and TEST020406 are expected unlocked,
			// with TEST020406 last at index 16.
			assertFalse(listRgc1Moves.get(9).isLocked());
			assertTrue(listRgc1Moves.get(10).getUnit().getUnitId().equals("TEST010601"));
			assertFalse(listRgc1Moves.get(10).isLocked());
			assertTrue(listRgc1Moves.get(11).getUnit().getUnitId().equals("TEST020602"));
			assertFalse(listRgc1Moves.get(11).isLocked());
			assertTrue(listRgc1Moves.get(12).getUnit().getUnitId().equals("TEST020603"));
			assertFalse(listRgc1Moves.get(12).isLocked());
			assertTrue(listRgc1Moves.get(13).getUnit().getUnitId().equals("TEST020604"));
			assertFalse(listRgc1Moves.get(13).isLocked());
			assertTrue(listRgc1Moves.get(14).getUnit().getUnitId().equals("TEST020605"));
			assertFalse(listRgc1Moves.get(14).isLocked());
			assertTrue(listRgc1Moves.get(15).getUnit().getUnitId().equals("TEST020606"));
			assertFalse(listRgc1Moves.get(15).isLocked());
			assertTrue(listRgc1Moves.get(16).getUnit().getUnitId().equals("TEST020406"));
			assertFalse(listRgc1Moves.get(16).isLocked());

			// RGC3 loses the completed TEST010701. It stays locked through TEST010901, now at
			// index 9.
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020702"));
			assertTrue(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
			assertTrue(listRgc2Moves.get(1).isLocked());
			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020704"));
			assertTrue(listRgc2Moves.get(2).isLocked());
			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020705"));
			assertTrue(listRgc2Moves.get(3).isLocked());
			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010801"));
			assertTrue(listRgc2Moves.get(4).isLocked());
			assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020802"));
			assertTrue(listRgc2Moves.get(5).isLocked());
			assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020803"));
			assertTrue(listRgc2Moves.get(6).isLocked());
			assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020804"));
			assertTrue(listRgc2Moves.get(7).isLocked());
			assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST020805"));
			assertTrue(listRgc2Moves.get(8).isLocked());
			assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST010901"));
			assertTrue(listRgc2Moves.get(9).isLocked());

			assertTrue(listRgc2Moves.get(10).getUnit().getUnitId().equals("TEST020902"));
			// RGC3's tail is expected unlocked, with TEST020806 and TEST020706 at indexes 15 and
			// 16.
			assertFalse(listRgc2Moves.get(10).isLocked());
			assertTrue(listRgc2Moves.get(11).getUnit().getUnitId().equals("TEST020903"));
			assertFalse(listRgc2Moves.get(11).isLocked());
			assertTrue(listRgc2Moves.get(12).getUnit().getUnitId().equals("TEST020904"));
			assertFalse(listRgc2Moves.get(12).isLocked());
			assertTrue(listRgc2Moves.get(13).getUnit().getUnitId().equals("TEST020905"));
			assertFalse(listRgc2Moves.get(13).isLocked());
			assertTrue(listRgc2Moves.get(14).getUnit().getUnitId().equals("TEST020906"));
			assertFalse(listRgc2Moves.get(14).isLocked());
			assertTrue(listRgc2Moves.get(15).getUnit().getUnitId().equals("TEST020806"));
			assertFalse(listRgc2Moves.get(15).isLocked());
			assertTrue(listRgc2Moves.get(16).getUnit().getUnitId().equals("TEST020706"));
			assertFalse(listRgc2Moves.get(16).isLocked());

			// Clears the third solve's buckets before phase four.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			LOGGER.info("Running solver for 4th phase...");

			// ----------------------------------------------------
			// Make some chassis assigned to moves and complete some moves
			// ----------------------------------------------------

			startHibernateAtYard1111();
			// Walks the third solve's moves to add chassis and complete two more moves.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				String unitId = move.getUnit().getUnitId();

				// Chassis go to TEST010201, TEST010301 and TEST020302. The fourth solve expects
				// RGC1 locked through TEST020302.
				if ("TEST010201".equals(unitId) || "TEST010301".equals(unitId) || "TEST020302".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}

				// RGC1's new position is the to-position of TEST020105, which is completed just
				// below.
				if ("TEST020105".equals(unitId)) {   // to update the location tp of RMG1
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}

				// TEST010801's to-position is stored in the RGC2 position variable. That variable
				// is written to the CHE named RGC2 below.
				if ("TEST010801".equals(unitId)) {   // to update the location tp of RMG2
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}

				// Completes TEST020105 and TEST010801. They sat in RGC1's and RGC3's buckets in
				// the third solve.
				if ("TEST020105".equals(unitId) || "TEST010801".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.completeForMockTestUnit();
				}

			}

			// Writes the positions again. RGC3 receives the value stored in phase three, because
			// nothing reset it.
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
			endHibernate();

			// ----------------------------------------------------
			// Run solver 4th time
			// ----------------------------------------------------
			startHibernateAtYard1111();
			// The fourth solve runs with DQ2 still active and no queue change.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			LOGGER.info("Completed solver for 4th phase...");

			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

				String cheName = rgcWorker.getNameKey();

				if ("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				} else {
					continue;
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

			Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

			// RGC1 and RGC3 each drop to 16 after losing one completed move. RGC2 keeps 17, since
			// none of its moves were completed.
			assertTrue(listRgc0Moves.size() == 16);
			assertTrue(listRgc1Moves.size() == 17);
			assertTrue(listRgc2Moves.size() == 16);

			// RGC1 is locked from index 0 to 10, ending at TEST020302. TEST020105 is gone.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
			assertTrue(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
			assertTrue(listRgc0Moves.get(1).isLocked());
			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020104"));
			assertTrue(listRgc0Moves.get(2).isLocked());
			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST010201"));
			assertTrue(listRgc0Moves.get(3).isLocked());
			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020202"));
			assertTrue(listRgc0Moves.get(4).isLocked());
			assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020203"));
			assertTrue(listRgc0Moves.get(5).isLocked());
			assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020204"));
			assertTrue(listRgc0Moves.get(6).isLocked());
			assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020205"));
			assertTrue(listRgc0Moves.get(7).isLocked());
			assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020206"));
			assertTrue(listRgc0Moves.get(8).isLocked());
			assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST010301"));
			assertTrue(listRgc0Moves.get(9).isLocked());
			assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST020302"));
			assertTrue(listRgc0Moves.get(10).isLocked());

			assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020303"));
			// RGC1's moves from TEST020303 onward, ending with TEST020106, are expected unlocked.
			assertFalse(listRgc0Moves.get(11).isLocked());
			assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020304"));
			assertFalse(listRgc0Moves.get(12).isLocked());
			assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020305"));
			assertFalse(listRgc0Moves.get(13).isLocked());
			assertTrue(listRgc0Moves.get(14).getUnit().getUnitId().equals("TEST020306"));
			assertFalse(listRgc0Moves.get(14).isLocked());
			assertTrue(listRgc0Moves.get(15).getUnit().getUnitId().equals("TEST020106"));
			assertFalse(listRgc0Moves.get(15).isLocked());

			// RGC2's expected order and locking are the same as after the third solve.
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020402"));
			assertTrue(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
			assertTrue(listRgc1Moves.get(1).isLocked());
			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020404"));
			assertTrue(listRgc1Moves.get(2).isLocked());
			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020405"));
			assertTrue(listRgc1Moves.get(3).isLocked());
			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010501"));
			assertTrue(listRgc1Moves.get(4).isLocked());
			assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020502"));
			assertTrue(listRgc1Moves.get(5).isLocked());
			assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020503"));
			assertTrue(listRgc1Moves.get(6).isLocked());
			assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020504"));
			assertTrue(listRgc1Moves.get(7).isLocked());
			assertTrue(listRgc1Moves.get(8).getUnit().getUnitId().equals("TEST020505"));
			assertTrue(listRgc1Moves.get(8).isLocked());

			assertTrue(listRgc1Moves.get(9).getUnit().getUnitId().equals("TEST020506"));
			// RGC2's unlocked tail is also the same as after the third solve.
			assertFalse(listRgc1Moves.get(9).isLocked());
			assertTrue(listRgc1Moves.get(10).getUnit().getUnitId().equals("TEST010601"));
			assertFalse(listRgc1Moves.get(10).isLocked());
			assertTrue(listRgc1Moves.get(11).getUnit().getUnitId().equals("TEST020602"));
			assertFalse(listRgc1Moves.get(11).isLocked());
			assertTrue(listRgc1Moves.get(12).getUnit().getUnitId().equals("TEST020603"));
			assertFalse(listRgc1Moves.get(12).isLocked());
			assertTrue(listRgc1Moves.get(13).getUnit().getUnitId().equals("TEST020604"));
			assertFalse(listRgc1Moves.get(13).isLocked());
			assertTrue(listRgc1Moves.get(14).getUnit().getUnitId().equals("TEST020605"));
			assertFalse(listRgc1Moves.get(14).isLocked());
			assertTrue(listRgc1Moves.get(15).getUnit().getUnitId().equals("TEST020606"));
			assertFalse(listRgc1Moves.get(15).isLocked());
			assertTrue(listRgc1Moves.get(16).getUnit().getUnitId().equals("TEST020406"));
			assertFalse(listRgc1Moves.get(16).isLocked());

			// RGC3 no longer has TEST010801. It stays locked through TEST010901, now at index 8.
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020702"));
			assertTrue(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
			assertTrue(listRgc2Moves.get(1).isLocked());
			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020704"));
			assertTrue(listRgc2Moves.get(2).isLocked());
			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020705"));
			assertTrue(listRgc2Moves.get(3).isLocked());
			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020802"));
			assertTrue(listRgc2Moves.get(4).isLocked());
			assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020803"));
			assertTrue(listRgc2Moves.get(5).isLocked());
			assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020804"));
			assertTrue(listRgc2Moves.get(6).isLocked());
			assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020805"));
			assertTrue(listRgc2Moves.get(7).isLocked());
			assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010901"));
			assertTrue(listRgc2Moves.get(8).isLocked());

			assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020902"));
			// RGC3's unlocked tail keeps the third solve's order, shifted down by one index.
			assertFalse(listRgc2Moves.get(9).isLocked());
			assertTrue(listRgc2Moves.get(10).getUnit().getUnitId().equals("TEST020903"));
			assertFalse(listRgc2Moves.get(10).isLocked());
			assertTrue(listRgc2Moves.get(11).getUnit().getUnitId().equals("TEST020904"));
			assertFalse(listRgc2Moves.get(11).isLocked());
			assertTrue(listRgc2Moves.get(12).getUnit().getUnitId().equals("TEST020905"));
			assertFalse(listRgc2Moves.get(12).isLocked());
			assertTrue(listRgc2Moves.get(13).getUnit().getUnitId().equals("TEST020906"));
			assertFalse(listRgc2Moves.get(13).isLocked());
			assertTrue(listRgc2Moves.get(14).getUnit().getUnitId().equals("TEST020806"));
			assertFalse(listRgc2Moves.get(14).isLocked());
			assertTrue(listRgc2Moves.get(15).getUnit().getUnitId().equals("TEST020706"));
			assertFalse(listRgc2Moves.get(15).isLocked());

			// Clears the fourth solve's buckets before the final phase.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			LOGGER.info("Running solver for 5th phase...");

			// Holds TEST020505's work instruction from the move loop. The worker loop below needs
			// it set first, so the two loops must run in this order.
			WorkInstruction onGoingWi = null;
			// ----------------------------------------------------
			// mimic a completed job for RGC1 and an ongoing job for RGC2
			// ----------------------------------------------------
			startHibernateAtYard1111();
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

				String unitId = move.getUnit().getUnitId();

				// RGC1's position becomes the to-position of TEST020103, which is completed in the
				// same iteration.
				if ("TEST020103".equals(unitId)) {   // to update the location tp of RMG1
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}

				// RGC2 takes the from-position of TEST020505 rather than a to-position, because
				// this move is left in progress instead of completed.
				if ("TEST020505".equals(unitId)) {   // to update the location tp of RMG2
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiFromPosition();
				}

				// TEST020103 is the only move completed in this phase.
				if ("TEST020103".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.completeForMockTestUnit();
				}

				// The instruction is only captured here. It is changed in the worker loop, once
				// RGC2's Che is loaded.
				if ("TEST020505".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					onGoingWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
				}

			}

			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

				String cheName = rgcWorker.getNameKey();

				if ("RGC1".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC0);
					che.setCheLastTime(ArgoUtils.timeNow());
				}

				// Turns TEST020505 into an ongoing job for RGC2: the CHE is nominated, a work
				// assignment is created, and the move stage is set to CARRY_UNDERWAY.
				if ("RGC2".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC1);
					che.setCheLastTime(ArgoUtils.timeNow());
					// Dereferences onGoingWi, which the move loop above set from TEST020505.
					onGoingWi.setFieldValue(MovesField.WI_NOMINATED_CHE, che.getCheGkey());
					// The new work assignment is created for RGC2's Che, with both its status and
					// its move purpose left as UNKNOWN.
					WorkAssignment workAssignment = WorkAssignment.create(che);
					workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
					workAssignment.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
					onGoingWi.updateWiCheWorkAssignment(workAssignment);
					// The move stage is set after the assignment is attached, which marks the move
					// as underway for the next solve.
					onGoingWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
				}

				if ("RGC3".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC2);
					che.setCheLastTime(ArgoUtils.timeNow());
				}

			}
			endHibernate();

			// ----------------------------------------------------
			// Run solver 5th time
			// ----------------------------------------------------
			startHibernateAtYard1111();
			// The fifth solve sees one completed RGC1 move and one in-progress RGC2 move.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();

			endHibernate();
			LOGGER.info("Completed solver for 5th phase...");

			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

				String cheName = rgcWorker.getNameKey();

				if ("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				} else {
					continue;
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

			Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

			assertTrue(listRgc0Moves.size() == 15);  // RGC1 has one move completed
			// RGC2 drops to 16, because TEST020505, now underway, no longer appears among its
			// included moves.
			assertTrue(listRgc1Moves.size() == 16);
			// RGC3 stays at 16, because none of its moves changed in this phase.
			assertTrue(listRgc2Moves.size() == 16);

			// RGC1 loses TEST020103 and is locked from index 0 to 9, ending at TEST020302.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
			assertTrue(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
			assertTrue(listRgc0Moves.get(1).isLocked());
			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
			assertTrue(listRgc0Moves.get(2).isLocked());
			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202"));
			assertTrue(listRgc0Moves.get(3).isLocked());
			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020203"));
			assertTrue(listRgc0Moves.get(4).isLocked());
			assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020204"));
			assertTrue(listRgc0Moves.get(5).isLocked());
			assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020205"));
			assertTrue(listRgc0Moves.get(6).isLocked());
			assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020206"));
			assertTrue(listRgc0Moves.get(7).isLocked());
			assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST010301"));
			assertTrue(listRgc0Moves.get(8).isLocked());
			assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST020302"));
			assertTrue(listRgc0Moves.get(9).isLocked());

			// RGC1's five moves after TEST020302 are expected unlocked, with TEST020106 last.
			assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST020303"));
			assertFalse(listRgc0Moves.get(10).isLocked());
			assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020304"));
			assertFalse(listRgc0Moves.get(11).isLocked());
			assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020305"));
			assertFalse(listRgc0Moves.get(12).isLocked());
			assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020306"));
			assertFalse(listRgc0Moves.get(13).isLocked());
			assertTrue(listRgc0Moves.get(14).getUnit().getUnitId().equals("TEST020106"));
			assertFalse(listRgc0Moves.get(14).isLocked());

			// With TEST020505 underway, no RGC2 move is expected locked. TEST010501 now comes
			// first.
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010501"));
			assertFalse(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020502"));
			assertFalse(listRgc1Moves.get(1).isLocked());
			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020503"));
			assertFalse(listRgc1Moves.get(2).isLocked());
			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020504"));
			assertFalse(listRgc1Moves.get(3).isLocked());
			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020506"));
			assertFalse(listRgc1Moves.get(4).isLocked());
			assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST010601"));
			assertFalse(listRgc1Moves.get(5).isLocked());
			assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020602"));
			assertFalse(listRgc1Moves.get(6).isLocked());
			assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020603"));
			assertFalse(listRgc1Moves.get(7).isLocked());
			assertTrue(listRgc1Moves.get(8).getUnit().getUnitId().equals("TEST020604"));
			assertFalse(listRgc1Moves.get(8).isLocked());
			assertTrue(listRgc1Moves.get(9).getUnit().getUnitId().equals("TEST020605"));
			assertFalse(listRgc1Moves.get(9).isLocked());
			assertTrue(listRgc1Moves.get(10).getUnit().getUnitId().equals("TEST020606"));
			assertFalse(listRgc1Moves.get(10).isLocked());
			// TEST020402 to TEST020406, which headed RGC2 in earlier solves, are expected at the
			// tail, at indexes 11 to 15.
			assertTrue(listRgc1Moves.get(11).getUnit().getUnitId().equals("TEST020402"));
			assertFalse(listRgc1Moves.get(11).isLocked());
			assertTrue(listRgc1Moves.get(12).getUnit().getUnitId().equals("TEST020403"));
			assertFalse(listRgc1Moves.get(12).isLocked());
			assertTrue(listRgc1Moves.get(13).getUnit().getUnitId().equals("TEST020404"));
			assertFalse(listRgc1Moves.get(13).isLocked());
			assertTrue(listRgc1Moves.get(14).getUnit().getUnitId().equals("TEST020405"));
			assertFalse(listRgc1Moves.get(14).isLocked());
			assertTrue(listRgc1Moves.get(15).getUnit().getUnitId().equals("TEST020406"));
			assertFalse(listRgc1Moves.get(15).isLocked());

			// RGC3's expected order and locking are the same as after the fourth solve.
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020702"));
			assertTrue(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
			assertTrue(listRgc2Moves.get(1).isLocked());
			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020704"));
			assertTrue(listRgc2Moves.get(2).isLocked());
			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020705"));
			assertTrue(listRgc2Moves.get(3).isLocked());
			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020802"));
			assertTrue(listRgc2Moves.get(4).isLocked());
			assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020803"));
			assertTrue(listRgc2Moves.get(5).isLocked());
			assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020804"));
			assertTrue(listRgc2Moves.get(6).isLocked());
			assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020805"));
			assertTrue(listRgc2Moves.get(7).isLocked());
			assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010901"));
			assertTrue(listRgc2Moves.get(8).isLocked());

			// RGC3's unlocked tail is also the same as after the fourth solve.
			assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020902"));
			assertFalse(listRgc2Moves.get(9).isLocked());
			assertTrue(listRgc2Moves.get(10).getUnit().getUnitId().equals("TEST020903"));
			assertFalse(listRgc2Moves.get(10).isLocked());
			assertTrue(listRgc2Moves.get(11).getUnit().getUnitId().equals("TEST020904"));
			assertFalse(listRgc2Moves.get(11).isLocked());
			assertTrue(listRgc2Moves.get(12).getUnit().getUnitId().equals("TEST020905"));
			assertFalse(listRgc2Moves.get(12).isLocked());
			assertTrue(listRgc2Moves.get(13).getUnit().getUnitId().equals("TEST020906"));
			assertFalse(listRgc2Moves.get(13).isLocked());
			assertTrue(listRgc2Moves.get(14).getUnit().getUnitId().equals("TEST020806"));
			assertFalse(listRgc2Moves.get(14).isLocked());
			assertTrue(listRgc2Moves.get(15).getUnit().getUnitId().equals("TEST020706"));
			assertFalse(listRgc2Moves.get(15).isLocked());

			// Clears the last buckets. Nothing reads them after this point.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

		} finally {
			// Ends whatever session is open when the test leaves the try block.
			endHibernate();
		}

	}

	/**
	 * Comparator for estimated move time, used to put each bucket in schedule order before the
	 * positional assertions.
	 */
	class IRgcMoveEmtComparator implements Comparator<IRgcMove> {

		/**
		 * Both arguments are read only through getEstimatedMoveTime. The comparator keeps no state
		 * of its own.
		 */
		@Override
		public int compare(@NotNull final IRgcMove inRgcMove1, @NotNull final IRgcMove inRgcMove2) {

			// Two moves without an estimated time compare as equal, so the sort keeps their
			// relative order.
			if (inRgcMove1.getEstimatedMoveTime() == null && inRgcMove2.getEstimatedMoveTime() == null) {
				return 0;
			} else if (inRgcMove1.getEstimatedMoveTime() != null && inRgcMove2.getEstimatedMoveTime() == null) {
				return -1;
			} else if (inRgcMove1.getEstimatedMoveTime() == null && inRgcMove2.getEstimatedMoveTime() != null) {
				return -1;
			} else {
				// When both times are present, the earlier time sorts first. A move due earlier
				// gets a negative result and lands at the lower index.
				return inRgcMove1.getEstimatedMoveTime().compareTo(inRgcMove2.getEstimatedMoveTime());
			}
		}
	}

	/**
	 * log4j logger used only for the phase start and finish messages.
	 */
	private static final Logger LOGGER = Logger.getLogger(RgcLockedMovesNewTrainArrivalSaTestSuite.class);

}
