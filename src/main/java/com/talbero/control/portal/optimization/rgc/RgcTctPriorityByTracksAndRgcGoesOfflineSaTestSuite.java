/*
 * Runs the RGC scheduler three times over one loaded yard layout and move set, checking that moves
 * on TCT-priority tracks stay at the head of each RGC's sorted route while RGC2 goes unavailable
 * and then returns. Each run's results are read the same way: workers are picked out by name key,
 * included moves are split among them by the identity of their assigned worker, and each list is
 * sorted with RgcMoveEmtComparator before the assertions. Between runs the test changes yard state
 * in its own Hibernate sessions. First it marks RGC2 unavailable and removes its CHE zones. Then
 * it completes four work instructions, moves two RGCs' last known positions and restores RGC2 with
 * its saved zones. The same configuration provider, track plan and TCT time are reused for every
 * run, so only the yard state differs between solves.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Relies on the base case for session handling, scheduler runs and the TCT and zone helpers; every
 * database step here sits between startHibernateAtYard1111 and endHibernate.
 */
public class RgcTctPriorityByTracksAndRgcGoesOfflineSaTestSuite extends BaseRgcSchedulerTestCase {

	public RgcTctPriorityByTracksAndRgcGoesOfflineSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		// Purges track plan TRPL1 in a session that is closed before the test body runs, so the
		// test starts without that plan from an earlier run.
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}

	/***
	 * Tests tct priority by tracks when an rgc goes offline and comes back online.
	 * @throws Exception does not catch any errors thrown
	 */
	public void testTctPriorityRgcGoesOfflineAndGetsOnlineBackScenario() throws Exception {
		// The layout is loaded and its session ended before the move document is set and loaded,
		// so the two imports never share a session.
		RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();
		data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();
		//Setup configuration provider
		RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
		configurationProvider.setUseDualCyclesForHighPriorityMoves(false);
		configurationProvider.setMinTctSlackTime(210.0d);
		// tctTime is 13 minutes (780,000 ms) ahead of now; the same Date goes to every
		// assertPriorityMovesScheduledFirst call, so all three runs are checked against one fixed
		// deadline while wall time moves on.
		Date tctTime = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);
		// Marks tracks TRA and TRC of plan TRPL1 as TCT priority before the first solve; the later
		// solves reuse this setting unchanged.
		setTctPriorityForTrack(TRACK_PLAN_NAME, PRIORITY_TRACKS, tctTime);
		//Run solver
		startHibernateAtYard1111();
		try {
			ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			// A completion event of any other type makes this cast throw, which fails the test.
			RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			IRgcModel resultsModel = completionEvent.getResultsModel();
			// The session ends right after the results are read, so the assertions below work only
			// on the in-memory results model.
			endHibernate();
			LocPosition locPositionForRGC0 = null;
			LocPosition locPositionForRGC1 = null;
			LocPosition locPositionForRGC2 = null;
			//Verify results
			List<IRgcMove> listRgc0Moves = new ArrayList<>();
			List<IRgcMove> listRgc1Moves = new ArrayList<>();
			List<IRgcMove> listRgc2Moves = new ArrayList<>();
			IRgcWorker rgcWorker0 = null;
			IRgcWorker rgcWorker1 = null;
			IRgcWorker rgcWorker2 = null;
			Serializable rgcWorker1Gkey = null;
			// Local names are shifted by one from the name keys: rgcWorker0 is RGC1, rgcWorker1 is
			// RGC2 and rgcWorker2 is RGC3; workers with any other name are ignored.
			for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				if("RGC1".equals(cheName)){
					rgcWorker0 = rgcWorker;
				}
				else if("RGC2".equals(cheName)){
					rgcWorker1 = rgcWorker;
				}
				else if("RGC3".equals(cheName)){
					rgcWorker2 = rgcWorker;
				}
			}
			// Moves are matched to workers by reference, so a move whose worker is some other one,
			// or none, lands in no list.
			for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
				if(move.getAssignedWorker() == rgcWorker0){
					listRgc0Moves.add(move);
				}
				else if(move.getAssignedWorker() == rgcWorker1){
					listRgc1Moves.add(move);
				}
				else if(move.getAssignedWorker() == rgcWorker2){
					listRgc2Moves.add(move);
				}
			}
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
			// Three lists of 15 give 45 scheduled moves, the total that the second run must
			// redistribute.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 15);
			assertTrue(listRgc2Moves.size() == 15);

			//Make sure that rgc1 moves in the expected order
			assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
			assertTrue(listRgc0Moves.get(0).isPriority());
			assertFalse(listRgc0Moves.get(0).isLocked());
			assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
			assertTrue(listRgc0Moves.get(1).isPriority());
			assertFalse(listRgc0Moves.get(1).isLocked());
			assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
			assertTrue(listRgc0Moves.get(2).isPriority());
			assertFalse(listRgc0Moves.get(2).isLocked());
			assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202"));
			// The first nine moves hold six priority moves at indexes 0, 1, 2, 4, 7 and 8, with
			// non-priority moves at 3, 5 and 6 between them.
			assertFalse(listRgc0Moves.get(3).isPriority());
			assertFalse(listRgc0Moves.get(3).isLocked());

			assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020203"));
			assertTrue(listRgc0Moves.get(4).isPriority());
			assertFalse(listRgc0Moves.get(4).isLocked());
			assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020204"));
			assertFalse(listRgc0Moves.get(5).isPriority());
			assertFalse(listRgc0Moves.get(5).isLocked());
			assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020205"));
			assertFalse(listRgc0Moves.get(6).isPriority());
			assertFalse(listRgc0Moves.get(6).isLocked());

			assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST010301"));
			assertTrue(listRgc0Moves.get(7).isPriority());
			assertFalse(listRgc0Moves.get(7).isLocked());
			assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020303"));
			assertTrue(listRgc0Moves.get(8).isPriority());
			assertFalse(listRgc0Moves.get(8).isLocked());
			// The remaining six moves, indexes 9 to 14, are neither priority nor locked, so none
			// of RGC1's 15 moves is locked.
			for(int i = 9; i < 15; i++){
				assertFalse(listRgc0Moves.get(i).isLocked());
				assertFalse(listRgc0Moves.get(i).isPriority());
			}

			// RGC2's list follows the same index pattern as RGC1's, with units from TEST010401 to
			// TEST020603.
			assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
			assertTrue(listRgc1Moves.get(0).isPriority());
			assertFalse(listRgc1Moves.get(0).isLocked());
			assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
			assertTrue(listRgc1Moves.get(1).isPriority());
			assertFalse(listRgc1Moves.get(1).isLocked());
			assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
			assertTrue(listRgc1Moves.get(2).isPriority());
			assertFalse(listRgc1Moves.get(2).isLocked());
			assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502"));
			assertFalse(listRgc1Moves.get(3).isPriority());
			assertFalse(listRgc1Moves.get(3).isLocked());

			assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020503"));
			assertTrue(listRgc1Moves.get(4).isPriority());
			assertFalse(listRgc1Moves.get(4).isLocked());
			assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020504"));
			assertFalse(listRgc1Moves.get(5).isPriority());
			assertFalse(listRgc1Moves.get(5).isLocked());
			assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020505"));
			assertFalse(listRgc1Moves.get(6).isPriority());
			assertFalse(listRgc1Moves.get(6).isLocked());

			assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST010601"));
			assertTrue(listRgc1Moves.get(7).isPriority());
			assertFalse(listRgc1Moves.get(7).isLocked());
			assertTrue(listRgc1Moves.get(8).getUnit().getUnitId().equals("TEST020603"));
			assertTrue(listRgc1Moves.get(8).isPriority());
			assertFalse(listRgc1Moves.get(8).isLocked());
			for(int i = 9; i < 15; i++){
				assertFalse(listRgc1Moves.get(i).isLocked());
				assertFalse(listRgc1Moves.get(i).isPriority());
			}

			// RGC3's list follows the same pattern again, with units from TEST010701 to
			// TEST020903.
			assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
			assertTrue(listRgc2Moves.get(0).isPriority());
			assertFalse(listRgc2Moves.get(0).isLocked());
			assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
			assertTrue(listRgc2Moves.get(1).isPriority());
			assertFalse(listRgc2Moves.get(1).isLocked());
			assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
			assertTrue(listRgc2Moves.get(2).isPriority());
			assertFalse(listRgc2Moves.get(2).isLocked());
			assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802"));
			assertFalse(listRgc2Moves.get(3).isPriority());
			assertFalse(listRgc2Moves.get(3).isLocked());

			assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020803"));
			assertTrue(listRgc2Moves.get(4).isPriority());
			assertFalse(listRgc2Moves.get(4).isLocked());
			assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020804"));
			assertFalse(listRgc2Moves.get(5).isPriority());
			assertFalse(listRgc2Moves.get(5).isLocked());
			assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020805"));
			assertFalse(listRgc2Moves.get(6).isPriority());
			assertFalse(listRgc2Moves.get(6).isLocked());

			assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST010901"));
			assertTrue(listRgc2Moves.get(7).isPriority());
			assertFalse(listRgc2Moves.get(7).isLocked());
			assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST020903"));
			assertTrue(listRgc2Moves.get(8).isPriority());
			assertFalse(listRgc2Moves.get(8).isLocked());
			for(int i = 9; i < 15; i++){
				assertFalse(listRgc2Moves.get(i).isLocked());
				assertFalse(listRgc2Moves.get(i).isPriority());
			}
			// The lists are reused for every run, so they are emptied before the next partition.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			startHibernateAtYard1111();
			//take rgc2 offline
			for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				if("RGC1".equals(cheName)){
					rgcWorker0 = rgcWorker;
				}
				else if("RGC2".equals(cheName)){
					rgcWorker1 = rgcWorker;
					// The gkey is kept because the later session that puts RGC2 back to WORKING
					// reloads the Che by it.
					rgcWorker1Gkey = rgcWorker.getGkey();

					Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
					che.setCheStatusEnum(CheStatusEnum.UNAVAIL);

				}
				else if("RGC3".equals(cheName)){
					rgcWorker2 = rgcWorker;
				}
			}
			endHibernate();
			// The removed zones are held so they can be given back to RGC2 before the third solve.
			Collection<CheZone> cheZones = removeCheZonesForRgcWorker(rgcWorker1);
			startHibernateAtYard1111();

			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			//Make sure route for only 2 RGCs created
			for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				if("RGC1".equals(cheName)){
					rgcWorker0 = rgcWorker;
				}
				else if("RGC2".equals(cheName)){
					rgcWorker1 = rgcWorker;
				}
				else if("RGC3".equals(cheName)){
					rgcWorker2 = rgcWorker;
				}
			}

			// The worker lookup above is repeated after each solve because this partition compares
			// by reference, so the worker references must come from the same results model as the
			// moves.
			for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
				if(move.getAssignedWorker() == rgcWorker0){
					listRgc0Moves.add(move);
				}
				else if(move.getAssignedWorker() == rgcWorker1){
					listRgc1Moves.add(move);
				}
				else if(move.getAssignedWorker() == rgcWorker2){
					listRgc2Moves.add(move);
				}
			}
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

			// With RGC2 unavailable, 20 + 25 = 45 moves, the whole first-run total, fall to RGC1
			// and RGC3; the size of RGC2's list is not asserted.
			assertTrue(listRgc0Moves.size() == 20);
			assertTrue(listRgc2Moves.size() == 25);
			//first get all the priority moves for rgc0 and rgc2
			assertPriorityMovesScheduledFirst(listRgc0Moves, 8, 1, tctTime);
			for(int i = 9; i < 20; i++){
				assertFalse(listRgc0Moves.get(i).isLocked());
				assertFalse(listRgc0Moves.get(i).isPriority());
			}
			assertPriorityMovesScheduledFirst(listRgc2Moves, 10, 0,  tctTime);
			for(int i = 10; i < 25; i++){
				assertFalse(listRgc2Moves.get(i).isLocked());
				assertFalse(listRgc2Moves.get(i).isPriority());
			}
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			startHibernateAtYard1111();
			//Complete the first two moves of rgc1 and rgc3 and remember where each of them ends up
			for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
				String unitId = move.getUnit().getUnitId();
				if("TEST020103".equals(unitId)){
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
				}
				if("TEST020703".equals(unitId)){
					Long wiGkey = move.getWiGkey();
					WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
				}
				// These four units are the first two moves of RGC1 and of RGC3 in the first run,
				// so TEST020103 is both completed and the source of RGC1's position.
				if("TEST010101".equals(unitId) || "TEST020103".equals(unitId) || "TEST010701".equals(unitId) || "TEST020703".equals(unitId)) {
					Long wiGkey = move.getWiGkey();
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					wi.completeForMockTestUnit();
				}				
			}
			// RGC1 and RGC3 get the to-position of the second move completed above as their last
			// known location.
			for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				if("RGC1".equals(cheName)){
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC0);
				}
				if("RGC2".equals(cheName)){
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC1);
				}
				if("RGC3".equals(cheName)){
					Serializable cheGkey = rgcWorker.getGkey();
					Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
					che.setCheLastKnownLocPos(locPositionForRGC2);
				}
			}
			endHibernate();
			startHibernateAtYard1111();
			//turn rgc2 back on
			Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
			che.setCheStatusEnum(CheStatusEnum.WORKING);
			endHibernate();
			// Zones are restored after the status session has ended, as the removal also ran
			// outside a session.
			restoreCheZonesForRgcWorker(rgcWorker1, cheZones);
			startHibernateAtYard1111();
			solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
			completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			resultsModel = completionEvent.getResultsModel();
			endHibernate();
			for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
				String cheName = rgcWorker.getNameKey();
				if("RGC1".equals(cheName)){
					rgcWorker0 = rgcWorker;
				}
				else if("RGC2".equals(cheName)){
					rgcWorker1 = rgcWorker;
				}
				else if("RGC3".equals(cheName)){
					rgcWorker2 = rgcWorker;
				}
			}
			for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
				if(move.getAssignedWorker() == rgcWorker0){
					listRgc0Moves.add(move);
				}
				else if(move.getAssignedWorker() == rgcWorker1){
					listRgc1Moves.add(move);
				}
				else if(move.getAssignedWorker() == rgcWorker2){
					listRgc2Moves.add(move);
				}
			}
			Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
			Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
			// 15 + 13 + 13 = 41, which is the 45 first-run moves less the four completed ones.
			assertTrue(listRgc0Moves.size() == 15);
			assertTrue(listRgc1Moves.size() == 13);
			assertTrue(listRgc2Moves.size() == 13);
			// As before, each tail loop starts at the sum of the two counts: 6 + 3 = 9, 4 + 4 = 8
			// and 4 + 3 = 7.
			assertPriorityMovesScheduledFirst(listRgc0Moves, 6, 3, tctTime);
			for(int i = 9; i < 15; i++){
				assertFalse(listRgc0Moves.get(i).isLocked());
				assertFalse(listRgc0Moves.get(i).isPriority());
			}
			assertPriorityMovesScheduledFirst(listRgc1Moves, 4, 4, tctTime);
			for(int i = 8; i < 13; i++){
				assertFalse(listRgc1Moves.get(i).isLocked());
				assertFalse(listRgc1Moves.get(i).isPriority());
			}
			assertPriorityMovesScheduledFirst(listRgc2Moves, 4, 3, tctTime);
			for(int i = 7; i < 13; i++){
				assertFalse(listRgc2Moves.get(i).isLocked());
				assertFalse(listRgc2Moves.get(i).isPriority());
			}
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();
		} finally {
			// Ends whatever session is open when an assertion or solver error leaves the body
			// between a start and an end.
			endHibernate();
		}
	}

	/**
	 * 13 minutes in milliseconds: 13 × 60 × 1000 = 780,000.
	 */
	private static long TCT_OFFSET = 13L * 60L * 1000L;
	/**
	 * Tracks given TCT priority in plan TRPL1 before the first solve.
	 */
	private static final String[] PRIORITY_TRACKS = new String[]{"TRA", "TRC"};
	private static final String TRACK_PLAN_NAME = "TRPL1";
	private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutRGCGoesOfflineData.xml";
	private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";
	private final static Logger LOGGER = Logger.getLogger(RgcTctPriorityByTracksAndRgcGoesOfflineSaTestSuite.class);
}
