/*
 * A test that drives the RGC scheduler through four solves over one loaded yard layout and move
 * set, with dual cycles enabled for high-priority moves and tracks TRA and TRD marked high
 * priority. Between solves it edits the stored work instructions and crane records. It gives
 * chosen moves an assigned chassis id, completes chosen moves, and puts each crane at the
 * to-position of a move completed in that pass. After the second, third and fourth solves the
 * included moves are split per crane (RGC1, RGC2, RGC3) by worker identity and sorted with
 * RgcMoveEmtComparator. They are then checked for count, order and the priority and locked flags.
 * Each read or write of persisted data happens between startHibernateAtYard1111 and endHibernate,
 * and each solve runs inside a session opened just for it.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Scheduler test on top of BaseRgcSchedulerTestCase, which supplies the session helpers,
 * setHighPriorityForTrack and runRgcScheduler used below; the only fields are the four constants,
 * so all working state lives inside the test method.
 */
public class RgcHighPriorityByTracksDualCycleAndLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase {
	/**
	 * Takes the test name and hands it unchanged to the base class.
	 */
	public RgcHighPriorityByTracksDualCycleAndLockedMovesSaTestSuite(@NotNull String inTestName){
			super(inTestName);
		}
	/**
	 * Tracks marked high priority on plan TRPL1 before the first solve.
	 */
	private static final String [] HIGH_PRIORITY_TRACKS = new String[]{"TRA", "TRD"};
	/**
	 * Layout document, stored before any move data is loaded.
	 */
	private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
	/**
	 * Move document attached after the layout is stored; the TEST unit ids checked below are
	 * looked up among the moves it produces.
	 */
	private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";
	/**
	 * Plan name purged in setUp and given high-priority tracks in the test, so each run starts
	 * without a plan of this name left from an earlier run.
	 */
	private static final String TRACK_PLAN_NAME = "TRPL1";

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		// Purge runs in a session of its own, which is closed before the test body opens new ones.
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}
	/**
	 * Checks four solves in a row: chassis-assigned moves come back locked, priority moves head
	 * each crane's sequence, and completing moves while moving the cranes shrinks each crane's
	 * sequence from 15 to 13 to 8 moves.
	 */
	public void testHighPriorityAndLockingSequenceAndExecuting() throws Exception {
		// Starts with only the layout document; the move document is set separately once the
		// layout is stored.
		RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
		startHibernateAtYard1111();
		// Layout is stored in one session and the moves in a second one, in that order.
		data.initLayoutData();
		endHibernate();
		data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		// dual cycle high priority run (3 worker model)
		RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
		// Enables dual cycles for high-priority moves on the provider returned here; this same
		// object is passed to all four solves.
		configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);
		// Runs outside the sessions opened in this method, before the first solve.
		setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);
		startHibernateAtYard1111();
		try {
			// First solve: its model is used only to find the moves whose work instructions get a
			// chassis; nothing about it is asserted.
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			// The cast expects the scheduler to report a RgcSchedulerSolveCompletionEvent; any
			// other type ends the test with a ClassCastException.
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();

			// Session ended once the model is taken; the model is read again in a new session
			// below.
			endHibernate();
			// To-positions for placing each crane before the third and fourth solves; they stay
			// null until a matching unit is found.
			LocPosition locPositionForRGC0 = null;
			LocPosition locPositionForRGC1 = null;
			LocPosition locPositionForRGC2 = null;
			// The lists numbered 0, 1 and 2 collect the moves of the workers named RGC1, RGC2 and
			// RGC3; they are reused across passes and cleared after each set of checks.
			List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
			List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

			// Rebound from each new results model, because moves are matched to workers by
			// reference and a worker from an older model would match no move.
			IRgcWorker rgcWorker0 = null;
			IRgcWorker rgcWorker1 = null;
			IRgcWorker rgcWorker2 = null;

			startHibernateAtYard1111();
			// Walks the first solve's moves to find the work instructions of eighteen units.
			Iterator<IRgcMove> iter = resultsModel.getIncludedRgcMoves().iterator();

			// run LOAD and DSCH locks - re-run solver with the LOAD and DSCH
			// at respective worker models position
			String unitId;
			IRgcMove move;
			Long wiGkey;
			WorkInstruction wi;
			while(iter.hasNext()){
				move = iter.next();
				unitId = move.getUnit().getUnitId();
				// TEST010101 to TEST010901 and TEST020104 to TEST020904; after the next solve
				// exactly these are expected to be locked and priority, six to a crane.
				if("TEST010101".equals(unitId) ||
				   "TEST010201".equals(unitId) ||
				   "TEST010301".equals(unitId) ||
				   "TEST010401".equals(unitId) ||
				   "TEST010501".equals(unitId) ||
				   "TEST010601".equals(unitId) ||
				   "TEST010701".equals(unitId) ||
				   "TEST010801".equals(unitId) ||
				   "TEST010901".equals(unitId) ||
				   "TEST020104".equals(unitId) ||
				   "TEST020204".equals(unitId) ||
				   "TEST020304".equals(unitId) ||
				   "TEST020404".equals(unitId) ||
				   "TEST020504".equals(unitId) ||
				   "TEST020604".equals(unitId) ||
				   "TEST020704".equals(unitId) ||
				   "TEST020804".equals(unitId) ||
				   "TEST020904".equals(unitId)){

					wiGkey = move.getWiGkey();
					// Loads the stored work instruction by the move's key and changes the field on
					// that loaded object while the session is open.
					wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
				    // Setting an assigned chassis id is the only edit before the second solve; the
				    // checks below expect these moves to come back locked.
				    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}
			}
			// Ends the session holding the chassis edits before the second solve opens its own.
			endHibernate();
			startHibernateAtYard1111();
			// Second solve, the first one checked: same track plan and provider, now with the
			// chassis ids set.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
		    completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		    resultsModel = completionEvent.getResultsModel();
		    endHibernate();

			// Maps worker names to the three variables; any other name is ignored, and a missing
			// name leaves its variable at the previous value (null on this pass).
			for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				if("RGC1".equals(cheName)){
					rgcWorker0 = rgcWorker;
				}else if("RGC2".equals(cheName)){
					rgcWorker1 = rgcWorker;
				}else if("RGC3".equals(cheName)){
					rgcWorker2 = rgcWorker;
				}
			}

			// Splits moves by identity of their assigned worker; a move whose worker matches none
			// of the three goes into no list, so the size checks count only these cranes' moves.
			for(IRgcMove move1:resultsModel.getIncludedRgcMoves()){
				if(move1.getAssignedWorker() == rgcWorker0){
					listRgc0Moves.add(move1);
				}else if(move1.getAssignedWorker() == rgcWorker1){
					listRgc1Moves.add(move1);
				}else if(move1.getAssignedWorker() == rgcWorker2){
					listRgc2Moves.add(move1);
				}
			}
			// The index checks below depend on this comparator's order, not on the order in which
			// the model returns its moves.
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// Fifteen per crane, 45 in all, before any move has been completed.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);

			// RGC1 must start with its six chassis-assigned units, alternating TEST010x01 and
			// TEST020x04 for x = 1, 2, 3, each both priority and locked.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
			assertTrue(listRgc0Moves.get(0).isPriority());
			assertTrue(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
			assertTrue(listRgc0Moves.get(1).isPriority());
			assertTrue(listRgc0Moves.get(1).isLocked());
			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
			assertTrue(listRgc0Moves.get(2).isPriority());
			assertTrue(listRgc0Moves.get(2).isLocked());
			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020204"));
			assertTrue(listRgc0Moves.get(3).isPriority());
			assertTrue(listRgc0Moves.get(3).isLocked());
			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
			assertTrue(listRgc0Moves.get(4).isPriority());
			assertTrue(listRgc0Moves.get(4).isLocked());
			assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020304"));
			assertTrue(listRgc0Moves.get(5).isPriority());
			assertTrue(listRgc0Moves.get(5).isLocked());

			// Indexes 6 to 14, the nine other moves, carry neither flag.
			for(int i = 6; i < 15; i ++){
				assertFalse(listRgc0Moves.get(i).isPriority());
				assertFalse(listRgc0Moves.get(i).isLocked());
			}

			// RGC2 follows the same pattern with x = 4, 5, 6.
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
			assertTrue(listRgc1Moves.get(0).isPriority());
			assertTrue(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020404"));
			assertTrue(listRgc1Moves.get(1).isPriority());
			assertTrue(listRgc1Moves.get(1).isLocked());
			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
			assertTrue(listRgc1Moves.get(2).isPriority());
			assertTrue(listRgc1Moves.get(2).isLocked());
			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020504"));
			assertTrue(listRgc1Moves.get(3).isPriority());
			assertTrue(listRgc1Moves.get(3).isLocked());
			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
			assertTrue(listRgc1Moves.get(4).isPriority());
			assertTrue(listRgc1Moves.get(4).isLocked());
			assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020604"));
			assertTrue(listRgc1Moves.get(5).isPriority());
			assertTrue(listRgc1Moves.get(5).isLocked());

			for(int i = 6; i < 15; i ++){
				assertFalse(listRgc1Moves.get(i).isPriority());
				assertFalse(listRgc1Moves.get(i).isLocked());
			}

			// RGC3 follows it with x = 7, 8, 9, so the eighteen chassis-assigned units split into
			// three runs of consecutive x values.
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
			assertTrue(listRgc2Moves.get(0).isPriority());
			assertTrue(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020704"));
			assertTrue(listRgc2Moves.get(1).isPriority());
			assertTrue(listRgc2Moves.get(1).isLocked());
			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
			assertTrue(listRgc2Moves.get(2).isPriority());
			assertTrue(listRgc2Moves.get(2).isLocked());
			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020804"));
			assertTrue(listRgc2Moves.get(3).isPriority());
			assertTrue(listRgc2Moves.get(3).isLocked());
			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
			assertTrue(listRgc2Moves.get(4).isPriority());
			assertTrue(listRgc2Moves.get(4).isLocked());
			assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020904"));
			assertTrue(listRgc2Moves.get(5).isPriority());
			assertTrue(listRgc2Moves.get(5).isLocked());

			for(int i = 6; i < 15; i ++){
				assertFalse(listRgc2Moves.get(i).isPriority());
				assertFalse(listRgc2Moves.get(i).isLocked());
			}

			// Emptied so that the next pass fills them from the new model only.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			// run LOAD and DSCH locks - re-run solver with the LOAD and DSCH
			// at respective worker models position
			startHibernateAtYard1111();
			// Iterates the second solve's model, whose moves were just checked.
			iter = resultsModel.getIncludedRgcMoves().iterator();

			while(iter.hasNext()){
				move = iter.next();
				unitId = move.getUnit().getUnitId();
				// Six more units, two per crane, get a chassis; after the next solve they are
				// expected to be locked but not priority.
				if("TEST020302".equals(unitId) ||
				   "TEST020303".equals(unitId) ||
				   "TEST020602".equals(unitId) ||
				   "TEST020603".equals(unitId) ||
				   "TEST020902".equals(unitId) ||
				   "TEST020903".equals(unitId)){

					wiGkey = move.getWiGkey();
					wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
				    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}

				// TEST020104 is second in RGC1's checked order; its to-position becomes RGC1's
				// position for the third solve, as TEST020404 and TEST020704 do for RGC2 and RGC3.
				if("TEST020104".equals(unitId)){
					wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					// Read before completeForMockTestUnit runs on this same move further down in
					// the iteration.
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}

				if("TEST020404".equals(unitId)){
					wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}

				if("TEST020704".equals(unitId)){
					wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
				}

				// Completes the first two moves in each crane's checked order; the next size check
				// expects 15 - 2 = 13 per crane, so completed moves must drop out.
				if("TEST010101".equals(unitId) ||
				   "TEST020104".equals(unitId) ||
				   "TEST010401".equals(unitId) ||
				   "TEST020404".equals(unitId) ||
				   "TEST010701".equals(unitId) ||
				   "TEST020704".equals(unitId)){

					wiGkey = move.getWiGkey();
					wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.completeForMockTestUnit();
				}
			}

			// simulate the Che to set the last position to the discharge position
			Serializable cheGkey;
			Che che;

			// Each worker has one name, so at most one of these separate if branches runs per
			// worker.
			for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				if("RGC1".equals(cheName)){
					// The crane record is loaded with the worker's gkey as its key.
					cheGkey = rgcWorker.getGkey();
					che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					// Passes null if TEST020104 was not among the included moves.
					che.setCheLastKnownLocPos(locPositionForRGC0);
				}
				if("RGC2".equals(cheName)){
					cheGkey = rgcWorker.getGkey();
					che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC1);
				}
				if("RGC3".equals(cheName)){
					cheGkey = rgcWorker.getGkey();
					che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC2);
				}
			}
			// Ends the session holding the chassis, completion and position edits before the third
			// solve.
			endHibernate();

			startHibernateAtYard1111();
			// Third solve, with six moves completed and the cranes repositioned.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
		    completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		    resultsModel = completionEvent.getResultsModel();
		    endHibernate();

			// Rebound to the third model's workers; those from the second model would match no
			// move here.
			for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				if("RGC1".equals(cheName)){
					rgcWorker0 = rgcWorker;
				}else if("RGC2".equals(cheName)){
					rgcWorker1 = rgcWorker;
				}else if("RGC3".equals(cheName)){
					rgcWorker2 = rgcWorker;
				}
			}

			for(IRgcMove movez:resultsModel.getIncludedRgcMoves()){
				if(movez.getAssignedWorker() == rgcWorker0){
					listRgc0Moves.add(movez);
				}else if(movez.getAssignedWorker() == rgcWorker1){
					listRgc1Moves.add(movez);
				}else if(movez.getAssignedWorker() == rgcWorker2){
					listRgc2Moves.add(movez);
				}
			}

			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// Thirteen per crane: the fifteen from before minus the two completed.
			assertTrue(listRgc0Moves.size() == 13);
			assertTrue(listRgc1Moves.size() == 13);
			assertTrue(listRgc2Moves.size() == 13);

			// RGC1 now starts at what was its third move; its four remaining chassis-assigned
			// moves stay first, priority and locked.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
			assertTrue(listRgc0Moves.get(0).isPriority());
			assertTrue(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020204"));
			assertTrue(listRgc0Moves.get(1).isPriority());
			assertTrue(listRgc0Moves.get(1).isLocked());
			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
			assertTrue(listRgc0Moves.get(2).isPriority());
			assertTrue(listRgc0Moves.get(2).isLocked());
			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020304"));
			assertTrue(listRgc0Moves.get(3).isPriority());
			assertTrue(listRgc0Moves.get(3).isLocked());
			// Index 4 is TEST020305, expected locked but not priority, followed by the two units
			// given a chassis in this pass, in the order 020303 then 020302.
			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020305"));
			assertFalse(listRgc0Moves.get(4).isPriority());
			assertTrue(listRgc0Moves.get(4).isLocked());
			assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
			assertFalse(listRgc0Moves.get(5).isPriority());
			assertTrue(listRgc0Moves.get(5).isLocked());
			assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020302"));
			assertFalse(listRgc0Moves.get(6).isPriority());
			assertTrue(listRgc0Moves.get(6).isLocked());

			// Indexes 7 to 12, the six other moves, carry neither flag.
			for(int x = 7; x < 13; x ++){
				assertFalse(listRgc0Moves.get(x).isPriority());
				assertFalse(listRgc0Moves.get(x).isLocked());
			}

			// RGC2 follows the same pattern, with 020605, 020603 and 020602 after its four
			// priority moves.
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010501"));
			assertTrue(listRgc1Moves.get(0).isPriority());
			assertTrue(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020504"));
			assertTrue(listRgc1Moves.get(1).isPriority());
			assertTrue(listRgc1Moves.get(1).isLocked());
			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
			assertTrue(listRgc1Moves.get(2).isPriority());
			assertTrue(listRgc1Moves.get(2).isLocked());
			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020604"));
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

			for(int x = 7; x < 13; x ++){
				assertFalse(listRgc1Moves.get(x).isPriority());
				assertFalse(listRgc1Moves.get(x).isLocked());
			}

			// RGC3 follows it with 020905, 020903 and 020902.
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801"));
			assertTrue(listRgc2Moves.get(0).isPriority());
			assertTrue(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020804"));
			assertTrue(listRgc2Moves.get(1).isPriority());
			assertTrue(listRgc2Moves.get(1).isLocked());
			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
			assertTrue(listRgc2Moves.get(2).isPriority());
			assertTrue(listRgc2Moves.get(2).isLocked());
			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020904"));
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

			for(int x = 7; x < 13; x ++){
				assertFalse(listRgc2Moves.get(x).isPriority());
				assertFalse(listRgc2Moves.get(x).isLocked());
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			// run LOAD and DSCH locks - re-run solver with the LOAD and DSCH
			// at respective worker models position
			startHibernateAtYard1111();
			// Iterates the third solve's model.
			iter = resultsModel.getIncludedRgcMoves().iterator();

			while(iter.hasNext()){
				move = iter.next();
				unitId = move.getUnit().getUnitId();

				// TEST020305 is the last of RGC1's moves completed in this pass, so its
				// to-position is the crane's next position; 020605 and 020905 do the same for RGC2
				// and RGC3.
				if("TEST020305".equals(unitId)){
					wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}

				if("TEST020605".equals(unitId)){
					wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}

				if("TEST020905".equals(unitId)){
					wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
				}

				// Completes fifteen moves, five per crane: its four priority moves and its 0x05
				// move, leaving 13 - 5 = 8 per crane for the next size check.
				if("TEST010201".equals(unitId) ||
				   "TEST020204".equals(unitId) ||
				   "TEST010301".equals(unitId) ||
				   "TEST020304".equals(unitId) ||
				   "TEST010501".equals(unitId) ||
				   "TEST020504".equals(unitId) ||
				   "TEST010601".equals(unitId) ||
				   "TEST020604".equals(unitId) ||
				   "TEST010801".equals(unitId) ||
				   "TEST020804".equals(unitId) ||
				   "TEST010901".equals(unitId) ||
				   "TEST020904".equals(unitId) ||
				   "TEST020305".equals(unitId) ||
				   "TEST020605".equals(unitId) ||
				   "TEST020905".equals(unitId)){

					wiGkey = move.getWiGkey();
					wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.completeForMockTestUnit();
				}
			}

			// simulate the Che to set the last position to the discharge position


			for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				// Same crane placement as before, now at this pass's positions; if a unit was not
				// found, the position from the previous pass is used again.
				if("RGC1".equals(cheName)){
					cheGkey = rgcWorker.getGkey();
					che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC0);
				}
				if("RGC2".equals(cheName)){
					cheGkey = rgcWorker.getGkey();
					che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC1);
				}
				if("RGC3".equals(cheName)){
					cheGkey = rgcWorker.getGkey();
					che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC2);
				}
			}
			// Ends the session with the completions and new positions before the fourth solve.
			endHibernate();

			startHibernateAtYard1111();
			// Fourth and last solve.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
		    completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		    resultsModel = completionEvent.getResultsModel();
		    endHibernate();

			// Rebound to the fourth model's workers.
			for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				if("RGC1".equals(cheName)){
					rgcWorker0 = rgcWorker;
				}else if("RGC2".equals(cheName)){
					rgcWorker1 = rgcWorker;
				}else if("RGC3".equals(cheName)){
					rgcWorker2 = rgcWorker;
				}
			}

			for(IRgcMove movez:resultsModel.getIncludedRgcMoves()){
				if(movez.getAssignedWorker() == rgcWorker0){
					listRgc0Moves.add(movez);
				}else if(movez.getAssignedWorker() == rgcWorker1){
					listRgc1Moves.add(movez);
				}else if(movez.getAssignedWorker() == rgcWorker2){
					listRgc2Moves.add(movez);
				}
			}

			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// Eight per crane after the fifteen further completions.
			assertTrue(listRgc0Moves.size() == 8);
			assertTrue(listRgc1Moves.size() == 8);
			assertTrue(listRgc2Moves.size() == 8);

			// No priority move is left; the two moves given a chassis in the previous pass lead
			// each crane's sequence, locked and not priority.
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020303"));
			assertFalse(listRgc0Moves.get(0).isPriority());
			assertTrue(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020302"));
			assertFalse(listRgc0Moves.get(1).isPriority());
			assertTrue(listRgc0Moves.get(1).isLocked());

			// The other six moves carry neither flag.
			for(int x = 2; x < 8; x ++){
				assertFalse(listRgc0Moves.get(x).isPriority());
				assertFalse(listRgc0Moves.get(x).isLocked());
			}

			// RGC2 is expected to start with 020603 then 020602.
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020603"));
			assertFalse(listRgc1Moves.get(0).isPriority());
			assertTrue(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020602"));
			assertFalse(listRgc1Moves.get(1).isPriority());
			assertTrue(listRgc1Moves.get(1).isLocked());

			for(int x = 2; x < 8; x ++){
				assertFalse(listRgc1Moves.get(x).isPriority());
				assertFalse(listRgc1Moves.get(x).isLocked());
			}

			// RGC3 is expected to start with 020903 then 020902.
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020903"));
			assertFalse(listRgc2Moves.get(0).isPriority());
			assertTrue(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020902"));
			assertFalse(listRgc2Moves.get(1).isPriority());
			assertTrue(listRgc2Moves.get(1).isLocked());

			for(int x = 2; x < 8; x ++){
				assertFalse(listRgc2Moves.get(x).isPriority());
				assertFalse(listRgc2Moves.get(x).isLocked());
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
		}
		finally{
					// Runs whether the test passes or fails, so a session left open by a throwing
					// assertion or solve is ended.
					endHibernate();
		}
	}
}
