/*
 * Drives the RGC scheduler through four solves of one track plan and checks, after each, how the
 * included moves are split among the workers named RGC1, RGC2 and RGC3, and in what order. Between
 * solves the test changes the stored data that the next solve reads. It sets an assigned chassis
 * id on chosen work instructions, completes others, gives each worker's Che the to-position of a
 * completed instruction as its last known position, and turns work queue DQ2 off before the first
 * solve and back on before the third. Every read or write goes through HibernateApi between a
 * startHibernateAtYard1111 and an endHibernate call. One configuration provider, with dual cycles
 * for high-priority moves turned on, serves all four solves. The assertions check list sizes, the
 * unit ids at fixed indexes after sorting with RgcMoveEmtComparator, the locked and priority
 * flags, and the move kind names RLOD and RDSC.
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
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A single test method runs the whole four-phase scenario, and setUp prepares the track plan
 * before it.
 */
public class RgcHighPriorityDualCycleNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase {

	/**
	 * Track names that setHighPriorityForTrack marks as high priority within TRACK_PLAN_NAME. The
	 * array holds one entry.
	 */
	private static final String[] HIGH_PRIORITY_TRACKS = new String[] {"TRF"};
	/**
	 * The layout document is loaded by initLayoutData in its own session. The move document below
	 * is attached only after that load has finished.
	 */
	private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
	private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";
	/**
	 * setUp purges this plan and the test sets its high-priority tracks. The solver itself is run
	 * with the track plan gkey held by the test data.
	 */
	private static final String TRACK_PLAN_NAME = "TRPL1";
	private static final Logger LOGGER = Logger.getLogger(RgcHighPriorityDualCycleNewTrainArrivalSaTestSuite.class);

	/**
	 * Passes the test name on to the base case unchanged.
	 */
	public RgcHighPriorityDualCycleNewTrainArrivalSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Calls super.setUp first, then runs RgcTestUtils.purgeTrackPlan for the plan this test later
	 * configures.
	 */
	@Override
	protected void setUp() throws Exception {
        super.setUp();
		// The purge runs in a session of its own, which is closed before the test method opens
		// any.
		startHibernateAtYard1111();
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}

	/**
	 * All four solve phases share one configuration provider, the same three move lists and the
	 * worker variables. Each list is cleared after its assertions, so the next phase fills it from
	 * empty.
	 */
	public void testHighPriorityNewTrainArrival() throws Exception {

		// Read data from xml
        RgcSchedulerTestData data = new RgcSchedulerTestData(LAYOUT_DATA, /* move data */ null);
        startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// The move document is set only after the layout session has ended, and initMoveData then
		// runs in a new session.
		data.setMoveDataDocument(MOVES_DATA);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();
		
		// The session opened here is closed inside the try block once DQ2 has been changed. The
		// finally block still calls endHibernate again when the method ends.
		startHibernateAtYard1111();
		
		try{
	        // Each of these holds the to-position of a work instruction completed for that RGC.
	        // They stay null until the third phase and are written to each Che as its last known
	        // position.
	        LocPosition locPositionForRGC0 = null;
	        LocPosition locPositionForRGC1 = null;
	        LocPosition locPositionForRGC2 = null;
	        // One list per worker. Each is refilled after every solve and sorted before the
	        // index-based assertions read it.
	        List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
	        List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
	        List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
			// Worker objects taken from the current results model. Moves are matched to them with
			// ==, so they are looked up again after every solve.
			IRgcWorker rgcWorker0 = null;
			IRgcWorker rgcWorker1 = null;
			IRgcWorker rgcWorker2 = null;
	        Map<String, WorkQueue> workQueues = data.getWorkQueues();
	        // The gkey of work queue DQ2 is kept so the queue can be loaded again in the third
	        // phase, when it is switched back on.
	        WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");
	        Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();
	        // The queue is fetched again by gkey through HibernateApi, so the active flag is
	        // changed on the object returned in this session. DQ2 stays inactive for the first two
	        // solves.
	        WorkQueue wq = (WorkQueue)HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
	        wq.setActive(false);
	        endHibernate();
	
			//Set up config provider
			final RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
			configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);
	
			//Set track config for high priority
			setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);

			//Run solver for first phase
			LOGGER.info("Running solver for first phase...");
			startHibernateAtYard1111();
			// Solves the stored track plan. The completion event is cast to
			// RgcSchedulerSolveCompletionEvent, so a different event type would end the test with
			// a ClassCastException.
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();
			endHibernate();
			LOGGER.info("Completed solver for first phase...");
	        
	        // Maps the names RGC1, RGC2 and RGC3 to rgcWorker0, rgcWorker1 and rgcWorker2. Workers
	        // with any other name are ignored.
	        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
	            final String cheName = rgcWorker.getNameKey();
	            if ("RGC1".equals(cheName)) {
	            	rgcWorker0 = rgcWorker;
	            } else if ("RGC2".equals(cheName)) {
	            	rgcWorker1 = rgcWorker;
	            } else if ("RGC3".equals(cheName)) {
	            	rgcWorker2 = rgcWorker;
	            } 
	        } 	
	        // A move is bucketed by reference comparison of its assigned worker. Included moves
	        // assigned to none of the three workers go into no list.
	        for (final IRgcMove move : resultsModel.getIncludedRgcMoves()) {
	        	if (move.getAssignedWorker() == rgcWorker0) {
	        		listRgc0Moves.add(move);
	        	} else if (move.getAssignedWorker() == rgcWorker1) {
	        		listRgc1Moves.add(move);
	        	} else if (move.getAssignedWorker() == rgcWorker2) {
	        		listRgc2Moves.add(move);
	        	}
	        }
	        
			// After sorting, a move's list index is its position in RgcMoveEmtComparator order,
			// and every later get(i) assertion depends on that order.
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
			
			// First phase, with DQ2 inactive: each worker has exactly 15 moves, and the loops
			// below require that none of them is priority.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);

			for (int i = 0; i < 15; i++) {
				assertFalse (listRgc0Moves.get(i).isPriority());
			}
			for (int i = 0; i < 15; i++) {
				assertFalse (listRgc1Moves.get(i).isPriority());
			}
			for (int i = 0; i < 15; i++) {
				assertFalse (listRgc2Moves.get(i).isPriority());
			}
			
			//Clear lists to reuse
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
			
			//Now let's add two chassis for 2 loads for each rgc to trigger a dual cycle
			//Run solver for second phase
			LOGGER.info("Running solver for 2nd phase...");
			startHibernateAtYard1111();
			// Iterates the first-phase moves and reloads each chosen work instruction by gkey in
			// this session so its assigned chassis id can be set.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				final String unitId = move.getUnit().getUnitId();
				// Two units per worker: TEST010101 and TEST020102 for RGC1, TEST010401 and
				// TEST020402 for RGC2, and TEST010701 and TEST020702 for RGC3. These pairs are
				// exactly what the second-phase assertions expect at the head of each list.
				if ("TEST010101".equals(unitId) || "TEST020102".equals(unitId) || "TEST010401".equals(unitId) || "TEST020402".equals(unitId) || "TEST010701".equals(unitId) || "TEST020702".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}
			}
			// The chassis changes are closed off with endHibernate before a fresh session runs the
			// solver.
			endHibernate();
			startHibernateAtYard1111();
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			LOGGER.info("Completed solver for 2nd phase...");
			
	        // The workers are looked up again because the second solve produced a new results
	        // model.
	        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
	            final String cheName = rgcWorker.getNameKey();
	            if ("RGC1".equals(cheName)) {
	            	rgcWorker0 = rgcWorker;
	            } else if ("RGC2".equals(cheName)) {
	            	rgcWorker1 = rgcWorker;
	            } else if ("RGC3".equals(cheName)) {
	            	rgcWorker2 = rgcWorker;
	            } 
	        } 	
	        for (final IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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
			
			// Second phase: each worker still has 15 moves. The two units that just received a
			// chassis now sit at indexes 0 and 1 of their worker's list, locked but not priority.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);

			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
			assertFalse (listRgc0Moves.get(0).isPriority());
			assertTrue	(listRgc0Moves.get(0).isLocked());
			
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
			assertFalse (listRgc0Moves.get(1).isPriority());
			assertTrue	(listRgc0Moves.get(1).isLocked());
			

			// For RGC1 the unlocked, non-priority check covers indexes 3 to 14.
			for (int i = 3; i < 15; i++) {
				assertFalse (listRgc0Moves.get(i).isLocked());
				assertFalse (listRgc0Moves.get(i).isPriority());
			}
			
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
			assertFalse (listRgc1Moves.get(0).isPriority());
			assertTrue	(listRgc1Moves.get(0).isLocked());
			
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
			assertFalse (listRgc1Moves.get(1).isPriority());
			assertTrue	(listRgc1Moves.get(1).isLocked());			
			// For RGC2 the same check covers indexes 3 to 16.
			for (int i = 3; i < 15; i++) {
				assertFalse (listRgc1Moves.get(i).isLocked());
				assertFalse (listRgc1Moves.get(i).isPriority());
			}
			
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
			assertFalse (listRgc2Moves.get(0).isPriority());
			assertTrue	(listRgc2Moves.get(0).isLocked());
			
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
			assertFalse (listRgc2Moves.get(1).isPriority());
			assertTrue	(listRgc2Moves.get(1).isLocked());			
			// For RGC3 the unlocked, non-priority check starts at index 4.
			for (int i = 4; i < 15; i++) {
				assertFalse (listRgc2Moves.get(i).isLocked());
				assertFalse (listRgc2Moves.get(i).isPriority());
			}
			
			//Clear lists to reuse
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
			
			//Now let's complete 1.5 dual cycle and add two more dual cycle
			//Run solver for third phase
			LOGGER.info("Running solver for 3rd phase...");
			// Third-phase changes, all in one session: a chassis for TEST020103, completion of the
			// first unit of each locked pair, a new last known position for each Che, and DQ2
			// switched back on.
			startHibernateAtYard1111();

			//Let's complete first load loads of each rgc and change their last known pos
			//Add chassis for more moves			
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				final String unitId = move.getUnit().getUnitId();
				// TEST020103 gets the same chassis id used in the second phase, so RGC1 ends up
				// with two locked moves again.
				if ("TEST020103".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}
				// The to-position is read before completeForMockTestUnit runs on the same
				// instruction later in this iteration.
				if ("TEST010101".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}
				if ("TEST010401".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}
				if ("TEST010701".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC2 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
				}
				// Completes TEST010101, TEST010401 and TEST010701, the index-0 move of each worker
				// in the second phase.
				if ("TEST010101".equals(unitId) || "TEST010401".equals(unitId) || "TEST010701".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
	                wi.completeForMockTestUnit();
				}
			}
	        // Each Che is loaded by its worker's gkey and given the recorded position and the
	        // current time. If one of the three unit ids was not among the included moves, that
	        // worker's position is still null when it is written here.
	        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
	            final String cheName = rgcWorker.getNameKey();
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
			// DQ2 is reloaded with the gkey saved before the first solve and made active again in
			// the same session as the Che updates. Nothing later turns it off, so it stays active
			// for the fourth solve.
			wq = (WorkQueue)HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
	        wq.setActive(true);
			endHibernate();
			startHibernateAtYard1111();
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
            // Runs after endHibernate, on the third-phase moves. No other phase makes this call.
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());
			LOGGER.info("Completed solver for 3rd phase...");

	        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
	            final String cheName = rgcWorker.getNameKey();
	            if ("RGC1".equals(cheName)) {
	            	rgcWorker0 = rgcWorker;
	            } else if ("RGC2".equals(cheName)) {
	            	rgcWorker1 = rgcWorker;
	            } else if ("RGC3".equals(cheName)) {
	            	rgcWorker2 = rgcWorker;
	            } 
	        } 	
	        for (final IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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
			
			//RGC0 should have pair moves with one completed
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 17);
			assertTrue(listRgc2Moves.size() == 19);

			//RGC0 -- first dual cycle
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
			assertFalse (listRgc0Moves.get(0).isPriority());
			assertTrue	(listRgc0Moves.get(0).isLocked());
			
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
			assertFalse (listRgc0Moves.get(1).isPriority());
			assertTrue	(listRgc0Moves.get(1).isLocked());			
			
			//RGC0 -- second dual cycle
			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020106"));
	        assertTrue(listRgc0Moves.get(2).isPriority());
			assertFalse (listRgc0Moves.get(2).isLocked());

			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST010201"));
			assertFalse (listRgc0Moves.get(3).isPriority());
			assertFalse (listRgc0Moves.get(3).isLocked());
			assertEquals(listRgc0Moves.get(3).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020206"));
	        assertTrue(listRgc0Moves.get(4).isPriority());
			assertFalse (listRgc0Moves.get(4).isLocked());
			assertEquals(listRgc0Moves.get(4).getMoveKind().getNameKey(), "RDSC");
			
			// Every move after that pair, indexes 5 to 14, must be neither locked nor priority.
			for (int i = 5; i < 15; i++) {
				assertFalse (listRgc0Moves.get(i).isLocked());
				assertFalse (listRgc0Moves.get(i).isPriority());
			}
			
			//RGC1 -- first dual cycle
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020402"));
			assertFalse (listRgc1Moves.get(0).isPriority());
			assertTrue	(listRgc1Moves.get(0).isLocked());			
			
			//RGC1 -- second dual cycle
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020406"));
	        assertTrue(listRgc1Moves.get(1).isPriority());
			assertFalse (listRgc1Moves.get(1).isLocked());

			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
			assertFalse (listRgc1Moves.get(2).isPriority());
			assertFalse	(listRgc1Moves.get(2).isLocked());
			assertEquals(listRgc1Moves.get(2).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020506"));
	        assertTrue(listRgc1Moves.get(3).isPriority());
			assertFalse (listRgc1Moves.get(3).isLocked());
			assertEquals(listRgc1Moves.get(3).getMoveKind().getNameKey(), "RDSC");

			//RGC1 -- third dual cycle
			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
			assertFalse (listRgc1Moves.get(4).isPriority());
			assertFalse (listRgc1Moves.get(4).isLocked());
			assertEquals(listRgc1Moves.get(4).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020306"));
	        assertTrue(listRgc1Moves.get(5).isPriority());
			assertFalse (listRgc1Moves.get(5).isLocked());
			assertEquals(listRgc1Moves.get(5).getMoveKind().getNameKey(), "RDSC");

			// The remaining RGC2 moves, indexes 6 to 16, are neither locked nor priority.
			for (int i = 6; i < 17; i++) {
				assertFalse (listRgc1Moves.get(i).isLocked());
				assertFalse (listRgc1Moves.get(i).isPriority());
			}
			
			//RGC2 -- first dual cycle
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020702"));
			assertFalse (listRgc2Moves.get(0).isPriority());
			assertTrue	(listRgc2Moves.get(0).isLocked());			
			
			//RGC2 -- second dual cycle
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020706"));
	        assertTrue(listRgc2Moves.get(1).isPriority());
			assertFalse (listRgc2Moves.get(1).isLocked());

			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
			assertFalse (listRgc2Moves.get(2).isPriority());
			assertFalse	(listRgc2Moves.get(2).isLocked());
			assertEquals(listRgc2Moves.get(2).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020806"));
	        assertTrue(listRgc2Moves.get(3).isPriority());
			assertFalse (listRgc2Moves.get(3).isLocked());
			assertEquals(listRgc2Moves.get(3).getMoveKind().getNameKey(), "RDSC");

			//RGC2 -- third dual cycle
			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
			assertFalse (listRgc2Moves.get(4).isPriority());
			assertFalse (listRgc2Moves.get(4).isLocked());
			assertEquals(listRgc2Moves.get(4).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020906"));
	        assertTrue(listRgc2Moves.get(5).isPriority());
			assertFalse (listRgc2Moves.get(5).isLocked());
			assertEquals(listRgc2Moves.get(5).getMoveKind().getNameKey(), "RDSC");

			//RGC2 -- 4th dual cycle
			assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
			assertFalse (listRgc2Moves.get(6).isPriority());
			assertFalse (listRgc2Moves.get(6).isLocked());
			assertEquals(listRgc2Moves.get(6).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020606"));
	        assertTrue(listRgc2Moves.get(7).isPriority());
			assertFalse (listRgc2Moves.get(7).isLocked());
			assertEquals(listRgc2Moves.get(7).getMoveKind().getNameKey(), "RDSC");

			// The remaining RGC3 moves, indexes 8 to 18, are neither locked nor priority.
			for (int i = 8; i < 19; i++) {
				assertFalse (listRgc2Moves.get(i).isLocked());
				assertFalse (listRgc2Moves.get(i).isPriority());
			}
			
			//Clear lists to reuse
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
			
			//Now let's complete second half of second dual cycle and set last known position of each rgc to the last completed wi
			//Run solver for fourth phase
			LOGGER.info("Running solver for 4th phase...");
			// Fourth-phase changes: the rest of the locked moves are completed, and each Che is
			// moved to the to-position of one of them before solving again.
			startHibernateAtYard1111();

			// Iterates the third-phase moves. Positions are taken from TEST020103 for RGC1,
			// TEST020402 for RGC2 and TEST020703 for RGC3.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				final String unitId = move.getUnit().getUnitId();
				if ("TEST020103".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}
				if ("TEST020402".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
				}
				// If no included move has unit TEST020703, locPositionForRGC2 keeps the position
				// recorded in the third phase.
				if ("TEST020703".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC1 = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC2 = lastWiForRGC1.getWiToPosition();
				}
				// Completes both locked moves of RGC1, the locked heads of RGC2 and RGC3, and
				// TEST020703. After this, no move asserted in the third phase as locked is left
				// uncompleted.
				if ("TEST020102".equals(unitId) || "TEST020103".equals(unitId) || "TEST020402".equals(unitId) || "TEST020702".equals(unitId) || "TEST020703".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
	                wi.completeForMockTestUnit();
				}
			}
	        // Same Che update as in the third phase, now using the positions just recorded.
	        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
	            final String cheName = rgcWorker.getNameKey();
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
			// Unlike the third phase, the work queue is not touched here.
			endHibernate();
			startHibernateAtYard1111();
			// Fourth solve, with the same provider and track plan.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			LOGGER.info("Completed solver for 4th phase...");

	        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
	            final String cheName = rgcWorker.getNameKey();
	            if ("RGC1".equals(cheName)) {
	            	rgcWorker0 = rgcWorker;
	            } else if ("RGC2".equals(cheName)) {
	            	rgcWorker1 = rgcWorker;
	            } else if ("RGC3".equals(cheName)) {
	            	rgcWorker2 = rgcWorker;
	            } 
	        } 	
	        for (final IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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
			
			//RGC0 should have pair moves with one completed
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 16);
			assertTrue(listRgc2Moves.size() == 15);

			//RGC0 -- first dual cycle
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020106"));
	        assertTrue(listRgc0Moves.get(0).isPriority());
			assertFalse (listRgc0Moves.get(0).isLocked());

			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
			assertFalse (listRgc0Moves.get(1).isPriority());
			assertFalse (listRgc0Moves.get(1).isLocked());
			assertEquals(listRgc0Moves.get(1).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020206"));
	        assertTrue(listRgc0Moves.get(2).isPriority());
			assertFalse (listRgc0Moves.get(2).isLocked());
			assertEquals(listRgc0Moves.get(2).getMoveKind().getNameKey(), "RDSC");


			//RGC0 -- second dual cycle
			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST010301"));
			assertFalse (listRgc0Moves.get(3).isPriority());
			assertFalse (listRgc0Moves.get(3).isLocked());
			assertEquals(listRgc0Moves.get(3).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020306"));
	        assertTrue(listRgc0Moves.get(4).isPriority());
			assertFalse (listRgc0Moves.get(4).isLocked());
			assertEquals(listRgc0Moves.get(4).getMoveKind().getNameKey(), "RDSC");

			// The remaining RGC1 moves, indexes 5 to 14, are neither locked nor priority.
			for (int i = 5; i < 15; i++) {
				assertFalse (listRgc0Moves.get(i).isLocked());
				assertFalse (listRgc0Moves.get(i).isPriority());
			}
			
			//RGC1 -- first dual cycle
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020406"));
	        assertTrue(listRgc1Moves.get(0).isPriority());
			assertFalse (listRgc1Moves.get(0).isLocked());

			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
			assertFalse (listRgc1Moves.get(1).isPriority());
			assertFalse	(listRgc1Moves.get(1).isLocked());
			assertEquals(listRgc1Moves.get(1).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020506"));
	        assertTrue(listRgc1Moves.get(2).isPriority());
			assertFalse (listRgc1Moves.get(2).isLocked());
			assertEquals(listRgc1Moves.get(2).getMoveKind().getNameKey(), "RDSC");

			//RGC1 -- second dual cycle
			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST010601"));
			assertFalse (listRgc1Moves.get(3).isPriority());
			assertFalse (listRgc1Moves.get(3).isLocked());
			assertEquals(listRgc1Moves.get(3).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020606"));
	        assertTrue(listRgc1Moves.get(4).isPriority());
			assertFalse (listRgc1Moves.get(4).isLocked());
			assertEquals(listRgc1Moves.get(4).getMoveKind().getNameKey(), "RDSC");

			// The remaining RGC2 moves, indexes 5 to 15, are neither locked nor priority.
			for (int i = 5; i < 16; i++) {
				assertFalse (listRgc1Moves.get(i).isLocked());
				assertFalse (listRgc1Moves.get(i).isPriority());
			}
			
			//RGC2 -- first dual cycle
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020706"));
	        assertTrue(listRgc2Moves.get(0).isPriority());
			assertFalse (listRgc2Moves.get(0).isLocked());

			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
			assertFalse (listRgc2Moves.get(1).isPriority());
			assertFalse	(listRgc2Moves.get(1).isLocked());
			assertEquals(listRgc2Moves.get(1).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020806"));
	        assertTrue(listRgc2Moves.get(2).isPriority());
			assertFalse (listRgc2Moves.get(2).isLocked());
			assertEquals(listRgc2Moves.get(2).getMoveKind().getNameKey(), "RDSC");

			//RGC2 -- second dual cycle
			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST010901"));
			assertFalse (listRgc2Moves.get(3).isPriority());
			assertFalse (listRgc2Moves.get(3).isLocked());
			assertEquals(listRgc2Moves.get(3).getMoveKind().getNameKey(), "RLOD");

			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020906"));
	        assertTrue(listRgc2Moves.get(4).isPriority());
			assertFalse (listRgc2Moves.get(4).isLocked());
			assertEquals(listRgc2Moves.get(4).getMoveKind().getNameKey(), "RDSC");

			// The remaining RGC3 moves, indexes 5 to 14, are neither locked nor priority.
			for (int i = 5; i < 15; i++) {
				assertFalse (listRgc2Moves.get(i).isLocked());
				assertFalse (listRgc2Moves.get(i).isPriority());
			}
			
			//Clear lists to reuse
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();			

		} finally {
			// Runs however the try block ends, including after a failed assertion, so the test
			// never leaves a session open.
			endHibernate();
		}
	}
}
