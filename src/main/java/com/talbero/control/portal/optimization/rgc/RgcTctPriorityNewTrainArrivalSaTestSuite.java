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

/* Test for Track Committed Time (TCT) Priority (using simulated annealing). */
public class RgcTctPriorityNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase  {

  /**
   * 10 * 60 * 1000 = 600,000 ms, so the TCT falls ten minutes after the time it is computed. That
   * is well under the 60-minute minimum slack set below.
   */
  private static long TCT_OFFSET = 10 * 60 * 1000L; // 10 mins from now

  // define Receiving Tracks to partition the list of tracks into two groups:
  // - a list of HIGH priority tracks defined by HIGH_PRIORITY_TRACKS
  // - a list of LOW priority tracks defined by the remaining tracks (Track Committed Time is NULL)
  // Next test case is to verify that HIGH priority tracks are scheduled first before LOW priority tracks.

  private static final String[] HIGH_PRIORITY_TRACKS = new String[]{"TRF"};

  private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
	private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";

  private static final Logger LOGGER = Logger.getLogger(RgcTctPriorityNewTrainArrivalSaTestSuite.class);

  private static final String TRACK_PLAN_NAME = "TRPL1";

  public RgcTctPriorityNewTrainArrivalSaTestSuite(final @NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    startHibernateAtYard1111();
    // This removes any track plan left under this name so each run starts from the data files
    // alone.
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
    endHibernate();
  }

	/**
	 * TCT Priority - New Train Arrival
	 * Workers share same Worker Locked Move while solving - Simulated Annealing
	 *
	 * @throws Exception
	 */
  public void testTctPriorityNewTrainArrival() throws Exception {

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

      // organize helper structures
      LocPosition locPositionForRGC0 = null;
      LocPosition locPositionForRGC1 = null;
      LocPosition locPositionForRGC2 = null;
      List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
      IRgcWorker rgcWorker0 = null;
      IRgcWorker rgcWorker1 = null;
      IRgcWorker rgcWorker2 = null;
      
			// Deactivate the New Train in DischargeWorkQueue associated with TRN4 so that it does not get released and in effect no new
			// train arrival.
			Map<String, WorkQueue> workQueues = data.getWorkQueues();
			WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");
      // The gkey is kept rather than the entity because the queue is loaded again in a later
      // session to re-activate it.
      Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();

			WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
			wq.setActive(false);
      // The deactivation is made in its own session so it is in place before the first solve.
      endHibernate();

			
			// no dual cycles for high priority moves, min TCT slack time of 60 minutes
			RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
			// High-priority moves are not combined into dual cycles in any of the three solves.
			configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);

      configurationProvider.setMinTctSlackTime(60.0);


      // set TCT Priority for tracks
      Date tctTime = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);
      // Only TRF gets a TCT. All other tracks keep a null TCT and form the low-priority group.
      setTctPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS, tctTime);

//		====================================================================================================
//	Phase I 	-----------  Schedule moves with the new train's discharge work queue deactivated
//		====================================================================================================


      LOGGER.info("Running solver for first phase...");
			startHibernateAtYard1111();
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      RgcSchedulerSolveCompletionEvent completionEvent
              = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      IRgcModel resultsModel = completionEvent.getResultsModel();

			endHibernate();
      LOGGER.info("Completed solver for first phase...");

			// get the worker(s)
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				// Worker variables are numbered from 0 while CHE names start at 1: rgcWorker0 is
				// RGC1, rgcWorker1 is RGC2 and rgcWorker2 is RGC3.
				if ("RGC1".equals(cheName)) {
					rgcWorker0 = rgcWorker;
				} else if ("RGC2".equals(cheName)) {
					rgcWorker1 = rgcWorker;
				} else if ("RGC3".equals(cheName)) {
					rgcWorker2 = rgcWorker;
				}
			}

			// Make a list of Moves for each worker
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				// Workers are matched by reference against the ones found in this same results
				// model. A move assigned to none of the three lands in no list, so the size checks
				// below fail.
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}

			// sort queues
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// RGC1 should have 15 moves, RGC2 should have 15 moves and RGC3 should have 15 moves
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);

			// validate Move details for each list of Moves --- verify there are no PRIORITY Moves
			for (int i=0; i < 15; i++) {
        // TRF already has a TCT, yet no move is priority in this phase. Priority moves are only
        // expected in phase III, after the new train's queue is re-activated.
        assertFalse(listRgc0Moves.get(i).isPriority());
      }

			for (int i=0; i < 15; i++) {
        assertFalse(listRgc1Moves.get(i).isPriority());
      }
			
			for (int i=0; i < 15; i++) {
        assertFalse(listRgc2Moves.get(i).isPriority());
      }

			// clear the list of moves for the workers
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			
//		====================================================================================================
//	Phase II 	-----------  Set CHASSIS details for the moves TEST010101, TEST020102, TEST010401,
//			TEST020402 and TEST010701 and schedule again
//		====================================================================================================
		LOGGER.info("Running solver for 2nd phase...");
			startHibernateAtYard1111();
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				String unitId = move.getUnit().getUnitId();
				if ("TEST010101".equals(unitId) ||
						"TEST020102".equals(unitId) ||
						"TEST010401".equals(unitId) ||
						"TEST020402".equals(unitId) ||
						"TEST010701".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          // The phase II assertions expect exactly these five moves to come back locked and at the
          // head of their workers' queues.
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
				}
			}
			endHibernate();
			
			startHibernateAtYard1111();
			// The configuration is the same as in phase I, so only the chassis assignments differ
			// between the two solves.
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent
							= (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			LOGGER.info("Completed solver for 2nd phase...");

			// get the worker(s)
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

			// Make a list of Moves for each worker
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
				if (move.getAssignedWorker() == rgcWorker0) {
					listRgc0Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker1) {
					listRgc1Moves.add(move);
				} else if (move.getAssignedWorker() == rgcWorker2) {
					listRgc2Moves.add(move);
				}
			}

			// sort queues
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// RGC1 should have 15 moves, RGC2 should have 15 moves and RGC3 should have 15 moves
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);

			// validate Move details for each list of Moves
			// The moves with GENERIC_CHESSIS are LOCKED and scheduled first in order (TEST010101 followed by TEST020102).
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
			assertFalse(listRgc0Moves.get(0).isPriority());
			assertTrue(listRgc0Moves.get(0).isLocked());

			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
			assertFalse(listRgc0Moves.get(1).isPriority());
			assertTrue(listRgc0Moves.get(1).isLocked());

      // Indexes 0 and 1 hold the two locked moves checked above.
      for (int i=2; i < 15; i++) {
        assertFalse(listRgc0Moves.get(i).isLocked());
        assertFalse(listRgc0Moves.get(i).isPriority());
      }

			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
			assertFalse(listRgc1Moves.get(0).isPriority());
			assertTrue(listRgc1Moves.get(0).isLocked());

			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
			assertFalse(listRgc1Moves.get(1).isPriority());
			assertTrue(listRgc1Moves.get(1).isLocked());

			// 13 moves for RGC2 should be NOT PRIORITY AND NOT LOCKED.
			for (int i=2; i < 15; i++) {
				assertFalse(listRgc1Moves.get(i).isLocked());
				assertFalse(listRgc1Moves.get(i).isPriority());
			}
			
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
			assertFalse(listRgc2Moves.get(0).isPriority());
			assertTrue(listRgc2Moves.get(0).isLocked());

			// 14 moves for RGC3 should be NOT PRIORITY AND NOT LOCKED.
			for (int i=1; i < 15; i++) {
				assertFalse(listRgc2Moves.get(i).isLocked());
				assertFalse(listRgc2Moves.get(i).isPriority());
			}

			// clear the list of moves for the workers
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

//		====================================================================================================
//	Phase III 	-----------  Complete the locked moves, resume the workers from their last positions
//			and re-activate the new train's discharge work queue
//		====================================================================================================

			// prepare RGC Worker LastKnownLocPos for resuming
			LOGGER.info("Running solver for 3rd phase...");
			startHibernateAtYard1111();
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
        String unitId = move.getUnit().getUnitId();
        // These are separate ifs, not else-ifs, which works because the unit ids are distinct.
        // Each worker resumes from the to-position of its last locked move: the second one for
        // RGC1 and RGC2, and the only one for RGC3.
        if ("TEST020102".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
        } if ("TEST020402".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
        } if ("TEST010701".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
        }

        if ("TEST010101".equals(unitId) ||
						"TEST020102".equals(unitId) ||
						"TEST010401".equals(unitId) ||
						"TEST020402".equals(unitId) ||
						"TEST010701".equals(unitId)) {

					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					// Completing the five locked moves happens in the same session as the CHE
					// updates and re-activation, before the phase III solve.
					wi.completeForMockTestUnit();
				}
			}

			// set RGC Worker LastKnownLocPos and Last Time
			for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
				String cheName = rgcWorker.getNameKey();
				if ("RGC1".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC0);
					// A current last time goes with the last-known position used for resuming.
					che.setCheLastTime(ArgoUtils.timeNow());

				} else if ("RGC2".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC1);
					che.setCheLastTime(ArgoUtils.timeNow());

				} else if ("RGC3".equals(cheName)) {
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC2);
					che.setCheLastTime(ArgoUtils.timeNow());

				}
			}

			// Re-activate the deactivated discharge WorkQueue of the new train
			wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
			wq.setActive(true);
			endHibernate();

			startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      completionEvent
              = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
			endHibernate();
      LOGGER.info("Completed solver for 3rd phase...");

			// get the worker(s)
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

			// Make a list of Moves for each worker
			for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
        if (move.getAssignedWorker() == rgcWorker0) {
          listRgc0Moves.add(move);
        } else if (move.getAssignedWorker() == rgcWorker1) {
          listRgc1Moves.add(move);
        } else if (move.getAssignedWorker() == rgcWorker2) {
          listRgc2Moves.add(move);
        }
      }

			// sort queues
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// RGC1 should have 15 moves, RGC2 should have 16 moves and RGC3 should have 18 moves
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 16);
			assertTrue(listRgc2Moves.size() == 18);

			// New Scenario- assignments as expected
			assertPriorityMovesScheduledFirst(listRgc0Moves, 2, 5, tctTime);
			for (int i=7; i < 15; i++) {
				assertFalse(listRgc0Moves.get(i).isLocked());
				assertFalse(listRgc0Moves.get(i).isPriority());
			}

			assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 4, tctTime);
			for (int i=7; i < 16; i++) {
				assertFalse(listRgc1Moves.get(i).isLocked());
				assertFalse(listRgc1Moves.get(i).isPriority());
			}
			
			assertPriorityMovesScheduledFirst(listRgc2Moves, 4, 2, tctTime );
			for (int i=6; i < 18; i++) {
        assertFalse(listRgc2Moves.get(i).isLocked());
        assertFalse(listRgc2Moves.get(i).isPriority());
      }
		
			// clear the list of moves for the workers
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

    } finally {
      // This also ends the session if an assertion or the solver fails while a session is open.
      endHibernate();
    }
  }
}
