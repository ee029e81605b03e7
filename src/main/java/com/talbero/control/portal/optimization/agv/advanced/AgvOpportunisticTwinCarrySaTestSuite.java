/*
 * Tests an opportunistic twin-carry move finder against small, hand-built AHT scenarios of vessel
 * load, vessel discharge and X-ray moves. Each test first resets its test data and writes
 * estimated move times (EMTs) as minute offsets from a common base time, in one hibernate session.
 * In a second session it builds AHT moves, either straight from carry work instructions or from
 * the zone queues of an AGV pool, and asks the finder for a twin of one candidate. The shared
 * `_snapshot` comes from one run of the advanced AHT scheduler in `initSnapshot`. `identifyTwin`
 * then reuses it, adding the candidate moves and a table-driven drive time manager whose legs come
 * from a `MultiKeyMap` of origin/destination names.
 */
package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AbstractAgvSchedulerDataProvider;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvOpportunisticTwinCarryMoveFinder;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.IAgvOpportunisticTwinCarryMoveFinder;
import com.talbero.control.business.agv.IAhtZoneProvider;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Relies on the base test case for `startHibernateAtYard1111`/`endHibernate` and `_hibernateApi`.
 * Every database step here runs between one such start and end pair.
 */
public class AgvOpportunisticTwinCarrySaTestSuite extends BaseControlTestCase {
	
	/**
	 * Built by `initSnapshot`, either lazily from `identifyTwin` or every time from `getMoves`.
	 * Moves that `identifyTwin` adds stay in it until the field is set back to null or rebuilt.
	 */
	private AhtProblemSnapshot _snapshot;
	
	/**
	 * XML sources read by the test data providers. Each `getTestData` call picks one job from the
	 * file by a key such as "102".
	 */
	private static final String TEST_DATA_LOAD="testdata/steadystate/VesselLoadTestDataForOpportunisticTwin.xml";
	private static final String TEST_DATA_DISCH="testdata/steadystate/VesselDischargeTestDataForOpportunisticTwin.xml";
	
	public AgvOpportunisticTwinCarrySaTestSuite(@NotNull String inS) {
		super(inS);
		// Loads the system problem solutions up front, so the problem solver builder in
		// `initSnapshot` can find the "aht scheduler" problem type.
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		AgvTestUtils.setMoreVerboseLogging(true);
	}
	
	/**
	 * Two load moves with EMTs one minute apart and default drive times (zones B and C are 7
	 * apart). The finder is expected to pick T2 for T1.
	 */
	public void testOpportunisticTwinningOfLoadMoves() throws BizViolation{
		
		changeModelForYard1111("543381");

		BasicVesselLoadJobTestData vslLoadT1 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "102");
		BasicVesselLoadJobTestData vslLoadT2 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "103");	     
	    // Purges earlier moves, resets both jobs and prepares the YARD point of work before any
	    // EMT is written.
	    resetLoadMoveData(vslLoadT1, vslLoadT2);

	    // The EMTs are written and the session is ended before a new session builds the moves, so
	    // the moves are created from the updated work instructions.
	    startHibernateAtYard1111();
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    updateWiEmt(vslLoadT1, baseTime);
	    updateWiEmt(vslLoadT2, ControlTestUtils.incrementByMinute(baseTime, 1));
	    endHibernate();

        startHibernateAtYard1111();
		// The candidate itself is also put in the potential list, as it would be in a real pool.
		// The assertion below checks that the finder returns the other move, not the candidate.
		IAhtMove candidateMove = AgvModelHelper.createAgvMove(vslLoadT1.getCarryWi());
		List<IAhtMove> potentialMovesList = new ArrayList<>();
		potentialMovesList.add(candidateMove);
		potentialMovesList.add(AgvModelHelper.createAgvMove(vslLoadT2.getCarryWi()));

		IAhtMove bestTwin = identifyTwin(candidateMove, potentialMovesList, getDefaultDriveTimeMap());
		assertNotNull("No twin move found", bestTwin);
		assertEquals("Twin move finder returns wrong candidate for twinning.",
				         vslLoadT2.getCarryWiGkey(), bestTwin.getGkey()); 
		
	    endHibernate();
	}
	
	
	/**
	 * Same jobs and one-minute EMT gap as the first twinning test. Only the B/C drive time
	 * changes, from 7 to 150, and that alone must turn the result into null.
	 */
	public void testCannotTwinFartherLoadMoves() throws BizViolation{
		
		changeModelForYard1111("543382");

		BasicVesselLoadJobTestData vslLoadT1 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "102");
		BasicVesselLoadJobTestData vslLoadT2 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "103");	     
	    resetLoadMoveData(vslLoadT1, vslLoadT2);

	    startHibernateAtYard1111();
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    updateWiEmt(vslLoadT1, baseTime);
	    updateWiEmt(vslLoadT2, ControlTestUtils.incrementByMinute(baseTime, 1));
	    endHibernate();

        startHibernateAtYard1111();
		IAhtMove candidateMove = AgvModelHelper.createAgvMove(vslLoadT1.getCarryWi());
		List<IAhtMove> potentialMovesList = new ArrayList<>();
		potentialMovesList.add(candidateMove);
		potentialMovesList.add(AgvModelHelper.createAgvMove(vslLoadT2.getCarryWi()));

        // `getDefaultDriveTimeMap` builds a new map on every call, so these overrides affect only
        // this test.
        MultiKeyMap driveTimeMap = getDefaultDriveTimeMap();
        driveTimeMap.put("B", "C", 150d); // Intentionally keep a very high drive time between move's destination zones
		driveTimeMap.put("C", "B", 150d); 

		IAhtMove bestTwin = identifyTwin(candidateMove, potentialMovesList, driveTimeMap);
		assertNull("Twin finder should NOT return a move as there is NO potential twin move.", bestTwin); 
	    endHibernate();
	}
	
	
	/**
	 * Jobs 101 and 102 with a 15-minute EMT gap, against the 1-minute gap in the positive test.
	 * The finder must return null here.
	 */
	public void testCannotTwinLoadMovesWithEmtDifferenceBeyondLimit() throws BizViolation{
		
		changeModelForYard1111("543383");

		BasicVesselLoadJobTestData vslLoadT1 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "101");
		BasicVesselLoadJobTestData vslLoadT2 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "102");	     
	    resetLoadMoveData(vslLoadT1, vslLoadT2);

	    startHibernateAtYard1111();
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    updateWiEmt(vslLoadT1, baseTime);
	    updateWiEmt(vslLoadT2, ControlTestUtils.incrementByMinute(baseTime, 15));
	    endHibernate();

        startHibernateAtYard1111();
		IAhtMove candidateMove = AgvModelHelper.createAgvMove(vslLoadT1.getCarryWi());
		List<IAhtMove> potentialMovesList = new ArrayList<>();
		potentialMovesList.add(candidateMove);
		potentialMovesList.add(AgvModelHelper.createAgvMove(vslLoadT2.getCarryWi()));

		IAhtMove bestTwin = identifyTwin(candidateMove, potentialMovesList, getDefaultDriveTimeMap());
		assertNull("Twin finder should NOT return a move as the EMT difference between the moves exceeds the cut-off.", bestTwin); 
		
	    endHibernate();
	}
	

	/**
	 * T3 is the candidate at the base time, and T1 and T2 both sit one minute later. With equal
	 * EMT offsets the test expects T2, compared by unit id against the move's name key.
	 */
	public void testIdentifyLoadTwinsAmongMultipleMoves() throws BizViolation{
		
		changeModelForYard1111("543384");

		BasicVesselLoadJobTestData vslLoadT1 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "101");
		BasicVesselLoadJobTestData vslLoadT2 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "102");	     
		BasicVesselLoadJobTestData vslLoadT3 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "103");	     
	    resetLoadMoveData(vslLoadT1, vslLoadT2, vslLoadT3);

	    startHibernateAtYard1111();
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    // T3 is stamped first at the base time, so it is the earliest move and serves as the
	    // candidate below.
	    updateWiEmt(vslLoadT3, baseTime);
	    updateWiEmt(vslLoadT1, ControlTestUtils.incrementByMinute(baseTime, 1));
	    updateWiEmt(vslLoadT2, ControlTestUtils.incrementByMinute(baseTime, 1));
	    endHibernate();

        startHibernateAtYard1111();
		IAhtMove candidateMove = AgvModelHelper.createAgvMove(vslLoadT3.getCarryWi());
		List<IAhtMove> potentialMovesList = new ArrayList<>();
		potentialMovesList.add(candidateMove);
		potentialMovesList.add(AgvModelHelper.createAgvMove(vslLoadT1.getCarryWi()));	// T1
		potentialMovesList.add(AgvModelHelper.createAgvMove(vslLoadT2.getCarryWi()));	// T2

		IAhtMove bestTwin = identifyTwin(candidateMove, potentialMovesList, getDefaultDriveTimeMap());
		assertNotNull("Twin finder did NOT return a twin companion.", bestTwin);
		assertEquals("Twin finder return a wrong twin companion", vslLoadT2.getUnitId(), bestTwin.getNameKey()); 
		
	    endHibernate();
	}
	
	
	/**
	 * Mixes two load moves with one discharge move. T2 (load) and T5 (discharge) have the same
	 * one-minute EMT offset from candidate T3, and the load move T2 is expected.
	 */
	public void testIdentifyTwinsAmongDifferentMoveKinds() throws BizViolation{
		
		changeModelForYard1111("543385");

		BasicVesselLoadJobTestData vslLoadT3 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "103");	     
		BasicVesselLoadJobTestData vslLoadT2 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "102");	     
	
		BasicVesselDschJobTestData vslDschT5 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "105");	     
	    resetLoadMoveData(vslLoadT3, vslLoadT2, vslDschT5);

	    startHibernateAtYard1111();
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    updateWiEmt(vslLoadT3, baseTime);
	    updateWiEmt(vslLoadT2, ControlTestUtils.incrementByMinute(baseTime, 1));
	    updateWiEmt(vslDschT5, ControlTestUtils.incrementByMinute(baseTime, 1));
	    endHibernate();

        startHibernateAtYard1111();
		IAhtMove candidateMove = AgvModelHelper.createAgvMove(vslLoadT3.getCarryWi());
		List<IAhtMove> potentialMovesList = new ArrayList<>();
		potentialMovesList.add(candidateMove);	// T3
		potentialMovesList.add(AgvModelHelper.createAgvMove(vslLoadT2.getCarryWi()));	// T2
		potentialMovesList.add(AgvModelHelper.createAgvMove(vslDschT5.getCarryWi()));	// T5

		IAhtMove bestTwin = identifyTwin(candidateMove, potentialMovesList, getDefaultDriveTimeMap());
		assertNotNull("Twin finder did NOT return a twin companion.", bestTwin);
		assertEquals("Twin finder return a wrong twin companion", vslLoadT2.getUnitId(), bestTwin.getNameKey()); 
		
	    endHibernate();
	}

	
	/**
	 * Discharge jobs 101 and 102, four minutes apart, are expected not to twin. Here the moves
	 * come from the AGV pool's zone queues, not from the work instructions directly.
	 */
	public void testCannotTwinDischargeFromDifferentQc() throws BizViolation{

		changeModelForYard1111("543386");

		BasicVesselDschJobTestData vslDschT0 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "101");
		BasicVesselDschJobTestData vslDschT1 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "102");
		
	    // Order matters: both `resetLoadMoveData` and `assignAgvPool` take the CHE pool from the
	    // first element only.
	    resetLoadMoveData(vslDschT1, vslDschT0);
	    
        startHibernateAtYard1111();
        // The pool and dispatch mode are set on the points of work in the same session as the EMT
        // updates. That way `getMoves` later finds these moves in that pool's zones.
        Serializable agvPoolGKey = assignAgvPool(vslDschT1, vslDschT0);
        
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    updateWiEmt(vslDschT1, baseTime);
	    updateWiEmt(vslDschT0, ControlTestUtils.incrementByMinute(baseTime, 4));
	    endHibernate();

        startHibernateAtYard1111();
        Map<String, IAhtMove> moves = getMoves(agvPoolGKey);
		
		// Works because `getMoves` keys its map by move name key, which these tests match to the
		// unit id.
		IAhtMove candidateMove = moves.get(vslDschT0.getUnitId());
		IAhtMove bestTwin = identifyTwin(candidateMove, moves.values(), getDefaultDriveTimeMap()); 
		assertNull("Twin finder should NOT return a move as the moves are executed by different QCs.", bestTwin); 
	    endHibernate();
	}

	
	/**
	 * EMTs are T3 at 0, T4 at +1 and T5 at +3 minutes. Candidate T4 is 1 minute from T3 and 2 from
	 * T5, and T3 is expected.
	 */
	public void testOpportunisticTwinningOfDischargeMoves() throws BizViolation{
		
		changeModelForYard1111("543389");

		BasicVesselDschJobTestData vslDschT3 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "103");
		BasicVesselDschJobTestData vslDschT4 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "104");
		BasicVesselDschJobTestData vslDschT5 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "105");
		
	    resetLoadMoveData(vslDschT5, vslDschT3, vslDschT4);
	    
        startHibernateAtYard1111();
        Serializable agvPoolGKey = assignAgvPool(vslDschT5, vslDschT3, vslDschT4);
        
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    updateWiEmt(vslDschT3, baseTime);
	    updateWiEmt(vslDschT5, ControlTestUtils.incrementByMinute(baseTime, 3));
	    updateWiEmt(vslDschT4, ControlTestUtils.incrementByMinute(baseTime, 1));
	    endHibernate();

        startHibernateAtYard1111();
        Map<String, IAhtMove> moves = getMoves(agvPoolGKey);
		
		IAhtMove candidateMove = moves.get(vslDschT4.getUnitId());
		IAhtMove bestTwin = identifyTwin(candidateMove, moves.values(), getDefaultDriveTimeMap()); 
		
		assertNotNull("Twin finder did NOT return a potential twin.", bestTwin);
		assertTrue("Twin finder returns wrong move", vslDschT3.getUnitId().equals(bestTwin.getNameKey()));
	    endHibernate();
	}
	
	
	/**
	 * Same jobs as the positive discharge test, but T4 is moved to +11 and T5 to +4. Candidate T4
	 * is then 11 minutes from T3 and 7 from T5, and no twin is expected.
	 */
	public void testCannotTwinDischargeMovesWithEmtDeviationBeyondLimit() throws BizViolation{
		
		changeModelForYard1111("543391");

		BasicVesselDschJobTestData vslDschT3 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "103");
		BasicVesselDschJobTestData vslDschT4 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "104");
		BasicVesselDschJobTestData vslDschT5 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "105");
		
	    resetLoadMoveData(vslDschT5, vslDschT3, vslDschT4);
	    
        startHibernateAtYard1111();
        Serializable agvPoolGKey = assignAgvPool(vslDschT5, vslDschT3, vslDschT4);
        
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    updateWiEmt(vslDschT3, baseTime);
	    updateWiEmt(vslDschT5, ControlTestUtils.incrementByMinute(baseTime, 4));
	    updateWiEmt(vslDschT4, ControlTestUtils.incrementByMinute(baseTime, 11));
	    endHibernate();

        startHibernateAtYard1111();
        Map<String, IAhtMove> moves = getMoves(agvPoolGKey);
		
		IAhtMove candidateMove = moves.get(vslDschT4.getUnitId());
		IAhtMove bestTwin = identifyTwin(candidateMove, moves.values(), getDefaultDriveTimeMap()); 
		assertNull("Twin finder should NOT return a twin as their EMT deviation is beyond cut-off limit.", bestTwin); 
	    endHibernate();
	}

	
	/**
	 * Keeps the EMT offsets of the positive discharge test. The only difference is the single
	 * drive-time leg changed below.
	 */
	public void testCannotTwinDischargeMovesWithTotalTripTimeBeyondLimit() throws BizViolation{
		
		changeModelForYard1111("543392");

		BasicVesselDschJobTestData vslDschT3 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "103");
		BasicVesselDschJobTestData vslDschT4 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "104");
		BasicVesselDschJobTestData vslDschT5 = VesselDischargeTestDataProvider.getTestData(
				TEST_DATA_DISCH, "105");
		
	    resetLoadMoveData(vslDschT5, vslDschT3, vslDschT4);
	    
        startHibernateAtYard1111();
        Serializable agvPoolGKey = assignAgvPool(vslDschT5, vslDschT3, vslDschT4);
        
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    updateWiEmt(vslDschT3, baseTime);
	    updateWiEmt(vslDschT5, ControlTestUtils.incrementByMinute(baseTime, 3));
	    updateWiEmt(vslDschT4, ControlTestUtils.incrementByMinute(baseTime, 1));
	    endHibernate();

        startHibernateAtYard1111();
        Map<String, IAhtMove> moves = getMoves(agvPoolGKey);
		
		IAhtMove candidateMove = moves.get(vslDschT4.getUnitId());
		MultiKeyMap driveTimeMap = getDefaultDriveTimeMap(); 
		// This raises one leg from its default of 50 to 500. The EMT offsets are the same as in
		// the positive discharge twinning test above.
		driveTimeMap.put("QC01", "03WS",  500d);  // Higher trip time for this leg
		IAhtMove bestTwin = identifyTwin(candidateMove, moves.values(),driveTimeMap); 
		assertNull("Twin finder should NOT return a twin as their total trip time is beyond cut-off limit.", bestTwin); 
	    endHibernate();
	}
	
	/**
	 * Test scenario to ensure that Xray moves can not be twinned opportunistically with 
	 * other moves.
	 */
	public void testNoOpportunisticTwinningIfOneOfTheMoveIsXRAY() throws BizViolation{
		
		changeModelForYard1111("543393");

		BasicVesselLoadJobTestData vslLoadT2 = VesselLoadTestDataProvider.getTestData(
				TEST_DATA_LOAD, "102");	     
		// The X-ray job comes from its own provider. It still shares the reset, EMT and
		// move-building path through `BaseSingleCntrMoveTestData`.
		BasicXrayJobTestData xray = BasicXrayJobTestData.getTestData();
        resetLoadMoveData(vslLoadT2, xray);

	    startHibernateAtYard1111();
	    Calendar cal = Calendar.getInstance();
	    Date baseTime = cal.getTime();
	    updateWiEmt(vslLoadT2, baseTime);
	    updateWiEmt(xray, ControlTestUtils.incrementByMinute(baseTime, 1));
	    endHibernate();

        startHibernateAtYard1111();
        // The X-ray carry work instruction is relabelled as a vessel load and saved. Both moves
        // then share a move kind, so the null result below cannot come from differing move kinds.
        WorkInstruction wi = xray.getCarryWi();
		wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
		_hibernateApi.update(wi);
		
		IAhtMove candidateMove = AgvModelHelper.createAgvMove(wi);
		List<IAhtMove> potentialMovesList = new ArrayList<>();
		potentialMovesList.add(candidateMove);	// Xray
		potentialMovesList.add(AgvModelHelper.createAgvMove(vslLoadT2.getCarryWi()));	// T2

		IAhtMove bestTwinOpp = identifyTwin(candidateMove, potentialMovesList, getDefaultDriveTimeMap());
		assertNull("Move should not be twin move", bestTwinOpp);
		
		// Forces `identifyTwin` to build a new snapshot. Otherwise it would append
		// `potentialMovesList` to the snapshot's move list a second time.
		_snapshot = null;
		// Checks the other direction: a fresh T2 move is the candidate while the X-ray move is
		// still among the potential twins.
		bestTwinOpp = identifyTwin(AgvModelHelper.createAgvMove(vslLoadT2.getCarryWi()), potentialMovesList, getDefaultDriveTimeMap());
		assertNull("Move should not be twin move", bestTwinOpp);
	    endHibernate();
	}


	/**
	 * Opens and ends its own session. For that reason `resetLoadMoveData` calls it before opening
	 * its session rather than inside it.
	 */
	private void purgeMoveHistory() {
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		
		AscTestUtils.getAscMoveManager().deleteMoves();
		
 	    endHibernate();
	}
	
	/**
	 * Needs an open session, because it saves through `_hibernateApi`. Callers wrap it in
	 * `startHibernateAtYard1111`/`endHibernate`.
	 */
	private void updateWiEmt(BaseSingleCntrMoveTestData inData, Date inEmt) {
		WorkInstruction wi = inData.getCarryWi();
		wi.setEstimatedMoveTime(inEmt);
		_hibernateApi.update(wi);
	}
	

	/**
	 * Needs at least one argument: `inLoadDataList[0]` throws `ArrayIndexOutOfBoundsException` on
	 * an empty call.
	 */
	private void resetLoadMoveData(BaseSingleCntrMoveTestData... inLoadDataList) throws BizViolation {
		purgeMoveHistory();
		startHibernateAtYard1111();
	   for  (BaseSingleCntrMoveTestData vslLoadData : inLoadDataList) {
		   vslLoadData.reset(false);
	   }

        // Only the first job's carry CHE pool is used to find or create the YARD point of work.
        ControlTestUtils.findOrCreatePow("YARD", inLoadDataList[0].getCarryChe().getChePool());
	    updateContainerEqType(inLoadDataList);
	    endHibernate();		
	}
	
	
	private static class MyTestDriveTimeManager implements IDriveTimeManager {
	    
		private MultiKeyMap _driveTimeMap;
		
	    private MyTestDriveTimeManager(MultiKeyMap inDriveTimeMap) {
	    	_driveTimeMap = inDriveTimeMap;
	    }
		
		@Override
		public Double getDriveTime(IWorker inWorker,
				IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest,
				CheJobStepStateEnum inJobStepState, Date inTimeAtOrig,
				Date inTimeAtDest) throws BizViolation {
			
			String origin = resolvePosition(inWpOrig);
			String destination = resolvePosition(inWpDest);
			
			// A pair missing from the table gives `INVALID_DRIVE_TIME`. A waypoint of an
			// unsupported type resolves to null, which has no entry in the tables built here, so
			// it gets the same result.
			Double driveTime = (Double) _driveTimeMap.get(origin, destination);
			
			return (driveTime != null ? driveTime : IDriveModel.INVALID_DRIVE_TIME);
		}
		
		@Override
		public Double getDriveTime(IWorker inWorker,
				IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest,
				CheJobStepStateEnum inJobStepState) throws BizViolation {
			
			// Passes null times. The five-argument overload never reads them.
			return getDriveTime(inWorker, inWpOrig, inWpDest, inJobStepState, null, null);
		}
		
		

		@Override
		@NotNull
		public IDriveModel getDriveModel() {
			return null;
		}

		/**
		 * Yard transfer points, yard transfer zones and QC buffers map to the name of their
		 * ancestor bin at level 2. Quay crane waypoints map to the crane name, and any other type
		 * maps to null. For example, a leg from crane QC01 to a yard waypoint under 03WS looks up
		 * ("QC01", "03WS") and gets 50 by default.
		 */
		private static String resolvePosition(IAhtWaypoint inWaypoint) {
			String position = null;
			
			if (AhtWaypointTypeEnum.YARD_TP.equals(inWaypoint.getAgvWaypointType())
					|| AhtWaypointTypeEnum.YARD_TZ.equals(inWaypoint.getAgvWaypointType())
					|| AhtWaypointTypeEnum.QC_BUFFER.equals(inWaypoint.getAgvWaypointType())) {
				
				// The cast assumes that these three waypoint types are bin-backed. The asserts
				// fail the test at once if the bin or its level-2 ancestor is missing.
				AbstractBin bin = ((BinBackedAhtWaypoint) inWaypoint).getBin();
				TestCase.assertNotNull(bin);
				AbstractBin positionBlock = bin.findAncestorBinAtLevel(2L);
				TestCase.assertNotNull(positionBlock);
				position = positionBlock.getAbnName();
			} else if (AhtWaypointTypeEnum.QUAY_CRANE.equals(inWaypoint.getAgvWaypointType())){
				position = ((QcWorkQueueAhtWaypoint) inWaypoint).getQcName();
			}
			
			return position;
		}
	}
	
	/**
	 * Builds a new mutable table each time. Yard-to-yard legs are symmetric, but crane legs are
	 * not: for example, ("03WS", "QC01") is absent and gives an invalid drive time.
	 */
	private static MultiKeyMap getDefaultDriveTimeMap() {
		MultiKeyMap driveTimeMap = new MultiKeyMap();
		driveTimeMap.put("A", "B", 7d);	
		driveTimeMap.put("B", "A", 7d); 
		driveTimeMap.put("B", "C", 7d); 
		driveTimeMap.put("C", "B", 7d); 
		
		// Every yard area reaches QC01 in 50 and QC02 in 60, so crane choice adds 10 to each such
		// leg.
		driveTimeMap.put("A", "QC01", 50d); 
		driveTimeMap.put("B", "QC01", 50d); 
		driveTimeMap.put("C", "QC01", 50d); 
		driveTimeMap.put("A", "QC02", 60d); 
		driveTimeMap.put("B", "QC02", 60d); 
		driveTimeMap.put("C", "QC02", 60d); 
		driveTimeMap.put("QC01", "03WS", 50d);
		driveTimeMap.put("QC01", "01WS", 50d);
		driveTimeMap.put("QC02", "03WS", 60d);
		driveTimeMap.put("QC02", "01WS", 60d);
		// Crane-to-crane legs cost 260, and staying at the same crane costs 0.
		driveTimeMap.put("QC01", "QC02", 260d);
		driveTimeMap.put("QC02", "QC01", 260d);
		driveTimeMap.put("QC01", "QC01", 0d);
		driveTimeMap.put("QC02", "QC02", 0d);
		driveTimeMap.put("03WS", "01WS", 7d);
		driveTimeMap.put("01WS", "03WS", 7d);
		
		
		return driveTimeMap;
	}

	/**
	 * Resolves the container from each unit's primary equipment, sets its equipment type to "2100"
	 * with the `USER_DBA` data source, and saves it. This needs an open session.
	 */
	private void updateContainerEqType(BaseSingleCntrMoveTestData... inDataList) {
		for (BaseSingleCntrMoveTestData data : inDataList) {
			Container ctr = Container.resolveCtrFromEq(data.getUfv().getUfvUnit().getPrimaryEq());
			ctr.upgradeEqType("2100", DataSourceEnum.USER_DBA);
			_hibernateApi.update(ctr);
		}
	}

	/**
	 * Instantiate an opportunistic twin move finder and invoke it with the provided argument 
	 * to identify a potential opportunistic twin move
	 */
	private IAhtMove identifyTwin(IAhtMove inAgvMove, 
			Collection<IAhtMove> inPotentialTwins, 
			MultiKeyMap inDriveTimeMap)  throws BizViolation {
		
		// Builds the snapshot only on first use, so later calls in the same test reuse it along
		// with every move added before.
		if (_snapshot == null) {
			initSnapshot();
		}
		// Appends, never replaces. Calling this twice on the same snapshot adds the same moves
		// twice.
		_snapshot.getMoves().addAll(inPotentialTwins);
		// The drive time manager is replaced on every call, so each call uses exactly the table it
		// is given.
		_snapshot.setDriveTimeManager(new MyTestDriveTimeManager(inDriveTimeMap));
		
		// A new finder is created for each call, so no finder state carries over between calls.
		IAgvOpportunisticTwinCarryMoveFinder twinMoveFinder = getTwinMoveFinder();
		return twinMoveFinder.identifyOpportunisticTwin(inAgvMove, _snapshot);
	}
	
	/**
	 * Always rebuilds the snapshot, then sets the AGV pool key for the zone provider. It collects
	 * the moves from every queue of every zone, and when one name key appears in several queues
	 * the first move found is kept.
	 */
	private Map<String, IAhtMove> getMoves(Serializable inAgvPoolGKey) throws BizViolation {
		IAhtZoneProvider zoneProvider = (IAhtZoneProvider) Roastery.getBean("agvZoneProvider");
		
		initSnapshot();
		_snapshot.setAgvPoolKey(inAgvPoolGKey);
        Collection<IAhtZone> zones = zoneProvider.provideAgvZones(_snapshot);
        
        Map<String, IAhtMove> moves = new HashMap<>();
		for (IAhtZone zone : zones) {
			for (IAhtZoneQueue queue : zone.getAgvZoneQueueMap().values()) {
				for (IAhtMove move : queue.getMoveQueue()) {
					if (!moves.containsKey(move.getNameKey())) {
						moves.put(move.getNameKey(), move);
					}
				}
			}
		}
		return moves;
	}

	/**
	 * Runs the advanced AHT scheduler once with push rate off, the test configuration provider and
	 * the Groovy configuration reader. It asserts that the solve succeeds, then keeps the data
	 * provider's problem snapshot.
	 */
	private void initSnapshot() {
		AgvTestConfigurationProvider configurationProvider = 
				new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configurationProvider.setUsePushRate(false);
		
		DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
		solveContext.setConfigProviderOverride(configurationProvider);
		solveContext.setProperty("OPTIONAL_CONFIGURATION_READER",
								 getConfigurationReader());
		
		IProblemSolver problemSolver = IProblemSolver
				.newBuilder()
				.setProblemType("aht scheduler")
				.setSolveContext(solveContext)
				.setDataProviderFromPath(
						"extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy")
				.setSolveStrategyFromPath(
						"extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy")
				.buildProblemSolver();
		
		ISolveStatusEvent e = problemSolver.call();
		assertTrue("expecting AHT scheduler success", e.isSuccess());
		
		// The cast assumes the Groovy data provider extends `AbstractAgvSchedulerDataProvider`.
		_snapshot = (AhtProblemSnapshot) ((AbstractAgvSchedulerDataProvider) problemSolver.getDataProvider()).getProblemSnapshot();
		// The test configuration provider is also set on the snapshot itself, so the same settings
		// apply when the finder later reads the snapshot.
		_snapshot.setConfigurationProvider(configurationProvider);
	}
	
	/**
	 * Reads the Groovy source as a string, compiles it through `GroovyClassCache` and creates an
	 * instance. Any failure, including a bad cast, is rethrown wrapped by `BizFailure`.
	 */
	private IAgvModelConfigurationReader getConfigurationReader() {
		try {
			URL url = ResourceUtils.loadResource(
					"extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy").getURL();
			return (IAgvModelConfigurationReader) new GroovyClassCache()
					.getGroovyClass(IOUtils.toString(url))
					.newInstance();
		} catch (Exception e) {
			throw BizFailure.wrap(e);
		}
	}

	/**
	 * Takes the first job's carry CHE pool. For each job it picks a point of work: through the
	 * carry work instruction's queue and work shift when a carry WI gkey exists, otherwise the put
	 * CHE's point of work. It assigns that point of work to the pool with dispatch mode A4 and
	 * returns the pool's primary key.
	 */
	private static Serializable assignAgvPool(BaseSingleCntrMoveTestData... inLoadDataList) {
		ChePool agvPool = inLoadDataList[0].getCarryChe().getChePool();
		for (BaseSingleCntrMoveTestData data : inLoadDataList) {
			PointOfWork pow = data.getCarryWiGkey() != null ? data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift() 
					: data.getPutChe().getChePointOfWork();
			pow.setPointofworkOwnerPool(agvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}
		return agvPool.getPrimaryKey();
	}

	/**
	 * Returns a new finder on every call, so no instance is shared between tests or calls.
	 */
	private static IAgvOpportunisticTwinCarryMoveFinder getTwinMoveFinder() {
		return new AgvOpportunisticTwinCarryMoveFinder();
	}
}
