/*
 * Runs the RGC scheduler again and again over one loaded yard and checks how high-priority moves
 * of train visits TVA and TVC are locked to, taken from and handed back to three RGC workers. Each
 * test loads layout data and then move data, marks both train visits high priority, and solves
 * once to reach the moves' work instructions. It then gives chosen moves a chassis id and solves
 * again. Later phases set RGC2's Che unavailable and take away its Che zones, solve, then restore
 * both and solve again. After each solve the moves are bucketed per worker, sorted, and checked by
 * count, position, priority flag and locked flag.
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
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.entity.TrainVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds two scenario tests that share the same data files and setup. They differ in which moves
 * get a chassis id before RGC2 goes offline and in the phases run afterwards. Both lean on the
 * base class helpers runRgcScheduler, setHighPriorityForTrainVisits, removeCheZonesForRgcWorker
 * and restoreCheZonesForRgcWorker.
 */
public class RgcHighPriorityByTrainVisitsAndLockedMovesRgcGoesOfflineSaTestSuite extends BaseRgcSchedulerTestCase {
	/**
	 * Hands the test name to the base class; nothing else is prepared here.
	 */
	public RgcHighPriorityByTrainVisitsAndLockedMovesRgcGoesOfflineSaTestSuite( @NotNull String inTestName ) {
		super( inTestName );
	}

	/**
	 * Fixture hook: the base setUp is called before anything else, then the purge runs in a
	 * session of its own that is closed again before the test method opens its first session.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// RgcTestUtils.purgeTrackPlan is called between startHibernateAtYard1111 and endHibernate
		// with TRACK_PLAN_NAME. That constant is declared at the end of the class, but as a
		// compile-time constant it can be used here.
		startHibernateAtYard1111();
		RgcTestUtils.purgeTrackPlan( TRACK_PLAN_NAME );
		endHibernate();
	}

	/**
	 * Train visit keys looked up in the loaded data and flagged high priority before the first
	 * solve. A key that the data does not hold is skipped rather than failing, so dropping or
	 * misspelling one here quietly shrinks the high-priority set and breaks the isPriority checks.
	 */
	private static final String[] HIGH_PRIORITY_TRAIN_VISITS = { "TVA", "TVC" };
	/**
	 * Layout document passed to RgcSchedulerTestData and loaded by initLayoutData before any move
	 * data.
	 */
	private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutRGCGoesOfflineData.xml";

	/**
	 * Move document loaded by initMoveData after the layout. Its moves must yield 45 included
	 * moves spread 15 per worker in the first check, with six high-priority moves per worker.
	 */
	private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";

	/**
	 * Scenario 1: all eighteen high-priority moves get a chassis id. When RGC2 goes offline its
	 * six move to RGC1 and RGC3 unlocked, become locked there once RGC2 is back, and return to
	 * RGC2 unlocked after their chassis id is cleared. Each phase starts from buckets emptied by
	 * the previous phase and from worker references taken from the newest results model.
	 */
	public void testRgcGoesOfflineAndGetsOnlineBackScenario1() throws Exception {
		// The second constructor argument is null. Layout and moves are loaded in two separate
		// sessions, layout first, and the move document is only set after initLayoutData has run.
		RgcSchedulerTestData data = new RgcSchedulerTestData( BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null );
		startHibernateAtYard1111();
		// Layout loading is bracketed by its own start and end of session, so the move data on the
		// next lines is read in a fresh session.
		data.initLayoutData();
		endHibernate();

		data.setMoveDataDocument( BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES );
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		// Starts from the default test configuration and changes a single setting. The same
		// provider instance is passed to every solve in this test, so the setting holds across all
		// phases.
		RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider
				.getDefaultTestConfigProvider();
		// Dual cycles for high-priority moves are switched off. The per-worker counts and orders
		// asserted below were chosen with this setting in force.
		configurationProvider.setUseDualCyclesForHighPriorityMoves( Boolean.FALSE );

		// Builds the list of TrainVisitDetails for TVA and TVC. With both present the list has two
		// entries; an entry for which get yields null is dropped by the check below.
		List<TrainVisitDetails> tvdList = new ArrayList<>();
		for ( int i = 0; i < HIGH_PRIORITY_TRAIN_VISITS.length; i++ ) {
			TrainVisitDetails tvd = data.getTrainVisits().get( HIGH_PRIORITY_TRAIN_VISITS[i] );
			// Guards against a train visit key the loaded data does not contain, so
			// setHighPriorityForTrainVisits only ever sees real entries.
			if ( tvd != null ) {
				tvdList.add( tvd );
			}
		}
		// Applied once, before the first solve and outside any session opened in this method.
		// Every later solve relies on these two visits staying high priority, which the isPriority
		// checks expect for exactly six moves per worker at first.
		setHighPriorityForTrainVisits( tvdList );

		startHibernateAtYard1111();
		// The finally block calls endHibernate even when an assertion throws while a session
		// started inside the block is still open.
		try {

			// Test Case - locked HP moves assigned to a generic chassis.
			// BASIC Configuration: 3 RGCS, 2 HIGH Priority TVs.
			ISolveStatusEvent solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			// runRgcScheduler returns a status event whose completion event is cast to
			// RgcSchedulerSolveCompletionEvent. A solve that reports another completion type fails
			// here with a ClassCastException.
			RgcSchedulerSolveCompletionEvent completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			// This first solve's model is used only to reach the moves' work instruction keys.
			// None of its assignments are asserted.
			IRgcModel resultsModel = completionEvent.getResultsModel();
			endHibernate();

			LocPosition locPositionForRGC0 = null;
			LocPosition locPositionForRGC1 = null;
			LocPosition locPositionForRGC2 = null;

			// Per-worker buckets: list 0 is RGC1, list 1 is RGC2, list 2 is RGC3. They are reused
			// across all phases and cleared after each phase's checks. A phase that skipped the
			// clear would also count the previous solve's moves and fail the size checks.
			List<IRgcMove> listRgc0Moves = new ArrayList<>();
			List<IRgcMove> listRgc1Moves = new ArrayList<>();
			List<IRgcMove> listRgc2Moves = new ArrayList<>();

			// Worker references are reassigned after every solve and are null until the first
			// lookup.
			IRgcWorker rgcWorker0 = null;
			IRgcWorker rgcWorker1 = null;
			IRgcWorker rgcWorker2 = null;

			// Gkey of RGC2's worker. It is captured when RGC2 is marked unavailable and used again
			// to load the same Che when it is set back to WORKING.
			Serializable rgcWorker1Gkey = null;

			// Opens the session in which the work instructions are loaded and edited. It is closed
			// before the next solve, which starts in a new session.
			startHibernateAtYard1111();

			// Assign the listed moves to a generic chassis.

			IRgcMove move;
			String unitId;
			// Walks the included moves of the first solve and skips every move whose unit id is
			// not listed below. Only listed moves get their work instruction edited. A move whose
			// getUnit() returns null would throw a NullPointerException here.
			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();

				unitId = move.getUnit().getUnitId();
				// Eighteen unit ids, six per worker as the later checks place them. RGC1 holds
				// TEST010101, TEST010201, TEST010301, TEST020103, TEST020203 and TEST020303. RGC2
				// follows the same pattern with 04 to 06 in the middle digits, and RGC3 with 07 to
				// 09.
				if ( !"TEST010101".equals( unitId ) && !"TEST010201".equals( unitId ) && !"TEST010301".equals( unitId )
						&& !"TEST020103".equals( unitId ) && !"TEST020203".equals( unitId )
						&& !"TEST020303".equals( unitId ) && !"TEST010401".equals( unitId )
						&& !"TEST010501".equals( unitId ) && !"TEST010601".equals( unitId )
						&& !"TEST020403".equals( unitId ) && !"TEST020503".equals( unitId )
						&& !"TEST020603".equals( unitId ) && !"TEST010701".equals( unitId )
						&& !"TEST010801".equals( unitId ) && !"TEST010901".equals( unitId )
						&& !"TEST020703".equals( unitId ) && !"TEST020803".equals( unitId )
						&& !"TEST020903".equals( unitId ) ) {
					continue;
				}

				// Each move carries the gkey of its work instruction. The entity is fetched by
				// that key in the open session and cast to WorkInstruction.
				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = ( WorkInstruction ) HibernateApi.getInstance().get( WorkInstruction.class,
						wiGkey );

				// Writing a non-empty assigned chassis id on these work instructions is the only
				// data change before the next solve. The checks then expect exactly these eighteen
				// moves to report isLocked.
				wi.setFieldValue( MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS" );
			}
			// Closes the editing session before the scheduler runs again, so the next solve starts
			// in a new session after the chassis ids were written.
			endHibernate();

			startHibernateAtYard1111();
			// Second solve with the same track plan gkey and configuration. Its model is the first
			// one whose assignments are checked.
			solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			String cheName;
			// Maps name keys to worker references from this model: RGC1 to rgcWorker0, RGC2 to
			// rgcWorker1 and RGC3 to rgcWorker2. Any other name key is ignored. A name that does
			// not appear leaves its variable at its old value, which here is null.
			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}

			// Buckets moves by reference equality against the workers just taken from the same
			// model. A move assigned to some other worker goes into no list. If a worker variable
			// is still null, moves whose assigned worker is null land in that bucket.
			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();

				if ( move.getAssignedWorker() == rgcWorker0 ) {
					listRgc0Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker1 ) {
					listRgc1Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker2 ) {
					listRgc2Moves.add( move );
				}
			}
			// Orders each bucket with RgcMoveEmtComparator. Every positional get(i) check below
			// depends on this order, so changing the comparator changes which unit id sits at each
			// index.
			Collections.sort( listRgc0Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc1Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc2Moves, new RgcMoveEmtComparator() );

			// Fifteen moves per worker, 45 in all: six high-priority moves and nine ordinary ones
			// each.
			assertTrue( listRgc0Moves.size() == 15 );
			assertTrue( listRgc1Moves.size() == 15 );
			assertTrue( listRgc2Moves.size() == 15 );

			// RGC1's first six positions alternate between the TEST01 and TEST02 series:
			// TEST010101, TEST020103, TEST010201, TEST020203, TEST010301, TEST020303. Each one is
			// both priority and locked.
			assertTrue( listRgc0Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010101" ) );
			assertTrue( listRgc0Moves.get( 0 ).isPriority() );
			assertTrue( listRgc0Moves.get( 0 ).isLocked() );

			assertTrue( listRgc0Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020103" ) );
			assertTrue( listRgc0Moves.get( 1 ).isPriority() );
			assertTrue( listRgc0Moves.get( 1 ).isLocked() );

			assertTrue( listRgc0Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010201" ) );
			assertTrue( listRgc0Moves.get( 2 ).isPriority() );
			assertTrue( listRgc0Moves.get( 2 ).isLocked() );

			assertTrue( listRgc0Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020203" ) );
			assertTrue( listRgc0Moves.get( 3 ).isPriority() );
			assertTrue( listRgc0Moves.get( 3 ).isLocked() );

			assertTrue( listRgc0Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010301" ) );
			assertTrue( listRgc0Moves.get( 4 ).isPriority() );
			assertTrue( listRgc0Moves.get( 4 ).isLocked() );

			assertTrue( listRgc0Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020303" ) );
			assertTrue( listRgc0Moves.get( 5 ).isPriority() );
			assertTrue( listRgc0Moves.get( 5 ).isLocked() );

			// Positions 6 to 14 are the nine ordinary moves. The checks expect them to be neither
			// locked nor priority, so only the high-priority moves that got a chassis id show as
			// locked.
			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc0Moves.get( i ).isLocked() );
				assertFalse( listRgc0Moves.get( i ).isPriority() );
			}

			// RGC2 holds the 04 to 06 pairs in the same alternating order, all locked. These six
			// are the moves reassigned when RGC2 goes offline.
			assertTrue( listRgc1Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010401" ) );
			assertTrue( listRgc1Moves.get( 0 ).isPriority() );
			assertTrue( listRgc1Moves.get( 0 ).isLocked() );

			assertTrue( listRgc1Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020403" ) );
			assertTrue( listRgc1Moves.get( 1 ).isPriority() );
			assertTrue( listRgc1Moves.get( 1 ).isLocked() );

			assertTrue( listRgc1Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010501" ) );
			assertTrue( listRgc1Moves.get( 2 ).isPriority() );
			assertTrue( listRgc1Moves.get( 2 ).isLocked() );

			assertTrue( listRgc1Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020503" ) );
			assertTrue( listRgc1Moves.get( 3 ).isPriority() );
			assertTrue( listRgc1Moves.get( 3 ).isLocked() );

			assertTrue( listRgc1Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010601" ) );
			assertTrue( listRgc1Moves.get( 4 ).isPriority() );
			assertTrue( listRgc1Moves.get( 4 ).isLocked() );

			assertTrue( listRgc1Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020603" ) );
			assertTrue( listRgc1Moves.get( 5 ).isPriority() );
			assertTrue( listRgc1Moves.get( 5 ).isLocked() );

			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc1Moves.get( i ).isLocked() );
				assertFalse( listRgc1Moves.get( i ).isPriority() );
			}

			// RGC3 holds the 07 to 09 pairs, all locked. These six stay at the front of RGC3 in
			// every later phase of both scenarios.
			assertTrue( listRgc2Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010701" ) );
			assertTrue( listRgc2Moves.get( 0 ).isPriority() );
			assertTrue( listRgc2Moves.get( 0 ).isLocked() );

			assertTrue( listRgc2Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020703" ) );
			assertTrue( listRgc2Moves.get( 1 ).isPriority() );
			assertTrue( listRgc2Moves.get( 1 ).isLocked() );

			assertTrue( listRgc2Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010801" ) );
			assertTrue( listRgc2Moves.get( 2 ).isPriority() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );

			assertTrue( listRgc2Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020803" ) );
			assertTrue( listRgc2Moves.get( 3 ).isPriority() );
			assertTrue( listRgc2Moves.get( 3 ).isLocked() );

			assertTrue( listRgc2Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010901" ) );
			assertTrue( listRgc2Moves.get( 4 ).isPriority() );
			assertTrue( listRgc2Moves.get( 4 ).isLocked() );

			assertTrue( listRgc2Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020903" ) );
			assertTrue( listRgc2Moves.get( 5 ).isPriority() );
			assertTrue( listRgc2Moves.get( 5 ).isLocked() );

			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc2Moves.get( i ).isLocked() );
				assertFalse( listRgc2Moves.get( i ).isPriority() );
			}

			// Emptied so the next phase's buckets hold only moves from its own solve.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			// Test Case - When RGC2 becomes unavailable THEN its HP moves get attributed to the other RGCs
			// BASIC Configuration: 3 RGCS, 2 HIGH Priority TVs.

			startHibernateAtYard1111();
			// mark RGC2 as unavailable
			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				// Uses the previous solve's model only to find RGC2's gkey and load its Che. The
				// worker references set here are replaced after the next solve.
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
					// The worker gkey is also the key under which the Che entity is fetched on the
					// next line.
					rgcWorker1Gkey = rgcWorker.getGkey();

					// Loaded in the session opened just above and set to CheStatusEnum.UNAVAIL.
					// The next solve runs in a new session after endHibernate.
					Che che = ( Che ) HibernateApi.getInstance().get( Che.class, rgcWorker1Gkey );
					che.setCheStatusEnum( CheStatusEnum.UNAVAIL );
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}
			endHibernate();

			// Called with RGC2's worker between sessions. The returned collection of CheZone is
			// kept and handed to restoreCheZonesForRgcWorker when RGC2 is brought back, so it must
			// not be discarded.
			Collection<CheZone> cheZones = removeCheZonesForRgcWorker( rgcWorker1 );

			startHibernateAtYard1111();
			// Third solve, with RGC2 unavailable and without its zones.
			solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			// Worker references are looked up again because the buckets compare by reference
			// against this new model's workers.
			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}

			// RGC2's bucket is filled but not checked in this phase.
			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();
				if ( move.getAssignedWorker() == rgcWorker0 ) {
					listRgc0Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker1 ) {
					listRgc1Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker2 ) {
					listRgc2Moves.add( move );
				}
			}
			Collections.sort( listRgc0Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc1Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc2Moves, new RgcMoveEmtComparator() );

			// RGC1 is unavailable
			assertTrue( listRgc0Moves.size() == 20 );
			// 20 plus 25 equals the 45 moves seen before, so RGC2's 15 are spread over the other
			// two. RGC1 gains 5 moves (two high priority, three ordinary) and RGC3 gains 10 (four
			// high priority, six ordinary).
			assertTrue( listRgc2Moves.size() == 25 );

			// RGC1 keeps its own six locked moves at the front, in the same order as in the first
			// check.
			assertTrue( listRgc0Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010101" ) );
			assertTrue( listRgc0Moves.get( 0 ).isPriority() );
			assertTrue( listRgc0Moves.get( 0 ).isLocked() );

			assertTrue( listRgc0Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020103" ) );
			assertTrue( listRgc0Moves.get( 1 ).isPriority() );
			assertTrue( listRgc0Moves.get( 1 ).isLocked() );

			assertTrue( listRgc0Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010201" ) );
			assertTrue( listRgc0Moves.get( 2 ).isPriority() );
			assertTrue( listRgc0Moves.get( 2 ).isLocked() );

			assertTrue( listRgc0Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020203" ) );
			assertTrue( listRgc0Moves.get( 3 ).isPriority() );
			assertTrue( listRgc0Moves.get( 3 ).isLocked() );

			assertTrue( listRgc0Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010301" ) );
			assertTrue( listRgc0Moves.get( 4 ).isPriority() );
			assertTrue( listRgc0Moves.get( 4 ).isLocked() );

			assertTrue( listRgc0Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020303" ) );
			assertTrue( listRgc0Moves.get( 5 ).isPriority() );
			assertTrue( listRgc0Moves.get( 5 ).isLocked() );

			// Indices 6 and 7 are RGC2's TEST010401 and TEST020403. They are still priority but
			// not locked on their new worker, even though their work instructions kept the chassis
			// id.
			assertTrue( listRgc0Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010401" ) );
			assertTrue( listRgc0Moves.get( 6 ).isPriority() );
			assertFalse( listRgc0Moves.get( 6 ).isLocked() );

			assertTrue( listRgc0Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020403" ) );
			assertTrue( listRgc0Moves.get( 7 ).isPriority() );
			assertFalse( listRgc0Moves.get( 7 ).isLocked() );

			// Positions 8 to 19 are twelve ordinary moves: the nine RGC1 had plus three taken
			// over.
			for ( int i = 8; i < 20; i++ ) {
				assertFalse( listRgc0Moves.get( i ).isLocked() );
				assertFalse( listRgc0Moves.get( i ).isPriority() );
			}

			assertTrue( listRgc2Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010701" ) );
			assertTrue( listRgc2Moves.get( 0 ).isPriority() );
			assertTrue( listRgc2Moves.get( 0 ).isLocked() );

			assertTrue( listRgc2Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020703" ) );
			assertTrue( listRgc2Moves.get( 1 ).isPriority() );
			assertTrue( listRgc2Moves.get( 1 ).isLocked() );

			assertTrue( listRgc2Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010801" ) );
			assertTrue( listRgc2Moves.get( 2 ).isPriority() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );

			assertTrue( listRgc2Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020803" ) );
			assertTrue( listRgc2Moves.get( 3 ).isPriority() );
			assertTrue( listRgc2Moves.get( 3 ).isLocked() );

			assertTrue( listRgc2Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010901" ) );
			assertTrue( listRgc2Moves.get( 4 ).isPriority() );
			assertTrue( listRgc2Moves.get( 4 ).isLocked() );

			assertTrue( listRgc2Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020903" ) );
			assertTrue( listRgc2Moves.get( 5 ).isPriority() );
			assertTrue( listRgc2Moves.get( 5 ).isLocked() );

			// Indices 6 to 9 on RGC3 are RGC2's other four high-priority moves, in the order
			// TEST010601, TEST020603, TEST010501, TEST020503, all unlocked.
			assertTrue( listRgc2Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010601" ) );
			assertTrue( listRgc2Moves.get( 6 ).isPriority() );
			assertFalse( listRgc2Moves.get( 6 ).isLocked() );

			assertTrue( listRgc2Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020603" ) );
			assertTrue( listRgc2Moves.get( 7 ).isPriority() );
			assertFalse( listRgc2Moves.get( 7 ).isLocked() );

			assertTrue( listRgc2Moves.get( 8 ).getUnit().getUnitId().equals( "TEST010501" ) );
			assertTrue( listRgc2Moves.get( 8 ).isPriority() );
			assertFalse( listRgc2Moves.get( 8 ).isLocked() );

			assertTrue( listRgc2Moves.get( 9 ).getUnit().getUnitId().equals( "TEST020503" ) );
			assertTrue( listRgc2Moves.get( 9 ).isPriority() );
			assertFalse( listRgc2Moves.get( 9 ).isLocked() );

			// Positions 10 to 24 are fifteen ordinary moves: nine of RGC3's own plus six taken
			// over.
			for ( int i = 10; i < 25; i++ ) {
				assertFalse( listRgc2Moves.get( i ).isLocked() );
				assertFalse( listRgc2Moves.get( i ).isPriority() );
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			// Test Case - When RGC2 is back on line THEN the locked moves stay with the other RGCs.
			// BASIC Configuration: 3 RGCS, 2 HIGH Priority TVs.

			startHibernateAtYard1111();
			// Loads RGC2's Che by the gkey saved while marking it unavailable and sets it back to
			// WORKING. This and the zone restore below both happen before the next solve.
			Che che = ( Che ) HibernateApi.getInstance().get( Che.class, rgcWorker1Gkey );
			che.setCheStatusEnum( CheStatusEnum.WORKING );
			endHibernate();

			// Puts back the zones kept from removeCheZonesForRgcWorker, outside any session.
			restoreCheZonesForRgcWorker( rgcWorker1, cheZones );

			startHibernateAtYard1111();
			// Fourth solve with RGC2 working again. The chassis ids written earlier are unchanged.
			solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			// Fresh lookup for the same reason as after every solve: bucketing compares against
			// this model's worker objects.
			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}

			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();
				if ( move.getAssignedWorker() == rgcWorker0 ) {
					listRgc0Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker1 ) {
					listRgc1Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker2 ) {
					listRgc2Moves.add( move );
				}
			}
			Collections.sort( listRgc0Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc1Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc2Moves, new RgcMoveEmtComparator() );

			// The same 20 and 25 split as while RGC2 was offline. Its former moves, still carrying
			// a chassis id, are not handed back.
			assertTrue( listRgc0Moves.size() == 20 );
			assertTrue( listRgc2Moves.size() == 25 );

			assertTrue( listRgc0Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010101" ) );
			assertTrue( listRgc0Moves.get( 0 ).isPriority() );
			assertTrue( listRgc0Moves.get( 0 ).isLocked() );

			assertTrue( listRgc0Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020103" ) );
			assertTrue( listRgc0Moves.get( 1 ).isPriority() );
			assertTrue( listRgc0Moves.get( 1 ).isLocked() );

			assertTrue( listRgc0Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010201" ) );
			assertTrue( listRgc0Moves.get( 2 ).isPriority() );
			assertTrue( listRgc0Moves.get( 2 ).isLocked() );

			assertTrue( listRgc0Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020203" ) );
			assertTrue( listRgc0Moves.get( 3 ).isPriority() );
			assertTrue( listRgc0Moves.get( 3 ).isLocked() );

			assertTrue( listRgc0Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010301" ) );
			assertTrue( listRgc0Moves.get( 4 ).isPriority() );
			assertTrue( listRgc0Moves.get( 4 ).isLocked() );

			assertTrue( listRgc0Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020303" ) );
			assertTrue( listRgc0Moves.get( 5 ).isPriority() );
			assertTrue( listRgc0Moves.get( 5 ).isLocked() );

			// The two moves that went to RGC1 are now reported locked there instead of returning
			// to RGC2.
			assertTrue( listRgc0Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010401" ) );
			assertTrue( listRgc0Moves.get( 6 ).isPriority() );
			assertTrue( listRgc0Moves.get( 6 ).isLocked() );

			assertTrue( listRgc0Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020403" ) );
			assertTrue( listRgc0Moves.get( 7 ).isPriority() );
			assertTrue( listRgc0Moves.get( 7 ).isLocked() );

			for ( int i = 8; i < 20; i++ ) {
				assertFalse( listRgc0Moves.get( i ).isLocked() );
				assertFalse( listRgc0Moves.get( i ).isPriority() );
			}

			assertTrue( listRgc2Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010701" ) );
			assertTrue( listRgc2Moves.get( 0 ).isPriority() );
			assertTrue( listRgc2Moves.get( 0 ).isLocked() );

			assertTrue( listRgc2Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020703" ) );
			assertTrue( listRgc2Moves.get( 1 ).isPriority() );
			assertTrue( listRgc2Moves.get( 1 ).isLocked() );

			assertTrue( listRgc2Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010801" ) );
			assertTrue( listRgc2Moves.get( 2 ).isPriority() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );

			assertTrue( listRgc2Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020803" ) );
			assertTrue( listRgc2Moves.get( 3 ).isPriority() );
			assertTrue( listRgc2Moves.get( 3 ).isLocked() );

			assertTrue( listRgc2Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010901" ) );
			assertTrue( listRgc2Moves.get( 4 ).isPriority() );
			assertTrue( listRgc2Moves.get( 4 ).isLocked() );

			assertTrue( listRgc2Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020903" ) );
			assertTrue( listRgc2Moves.get( 5 ).isPriority() );
			assertTrue( listRgc2Moves.get( 5 ).isLocked() );

			// RGC3's four taken-over moves are now locked at indices 6 to 9 as well.
			assertTrue( listRgc2Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010601" ) );
			assertTrue( listRgc2Moves.get( 6 ).isPriority() );
			assertTrue( listRgc2Moves.get( 6 ).isLocked() );

			assertTrue( listRgc2Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020603" ) );
			assertTrue( listRgc2Moves.get( 7 ).isPriority() );
			assertTrue( listRgc2Moves.get( 7 ).isLocked() );

			assertTrue( listRgc2Moves.get( 8 ).getUnit().getUnitId().equals( "TEST010501" ) );
			assertTrue( listRgc2Moves.get( 8 ).isPriority() );
			assertTrue( listRgc2Moves.get( 8 ).isLocked() );

			assertTrue( listRgc2Moves.get( 9 ).getUnit().getUnitId().equals( "TEST020503" ) );
			assertTrue( listRgc2Moves.get( 9 ).isPriority() );
			assertTrue( listRgc2Moves.get( 9 ).isLocked() );

			// The fifteen ordinary moves on RGC3 stay unlocked and non-priority.
			for ( int i = 10; i < 25; i++ ) {
				assertFalse( listRgc2Moves.get( i ).isLocked() );
				assertFalse( listRgc2Moves.get( i ).isPriority() );
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			// Test Case - Remove the chassis from the former RGC2 HP moves THEN they return to RGC2 unlocked
			// BASIC Configuration: 3 RGCS, 2 HIGH Priority TVs.

			startHibernateAtYard1111();
			// Iterates the fourth solve's model and picks only the six high-priority moves RGC2
			// held in the first check.
			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();

				unitId = move.getUnit().getUnitId();
				if ( !"TEST010401".equals( unitId ) && !"TEST010501".equals( unitId ) && !"TEST010601".equals( unitId )
						&& !"TEST020403".equals( unitId ) && !"TEST020503".equals( unitId )
						&& !"TEST020603".equals( unitId ) ) {
					continue;
				}

				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = ( WorkInstruction ) HibernateApi.getInstance().get( WorkInstruction.class,
						wiGkey );

				// Clears the assigned chassis id with an empty string. The next solve then expects
				// these six back on RGC2, priority but unlocked.
				wi.setFieldValue( MovesField.WI_ASSIGNED_CHASS_ID, "" );
			}
			endHibernate();

			startHibernateAtYard1111();
			// Fifth solve, after the chassis ids of RGC2's former moves were cleared.
			solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}

			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();
				if ( move.getAssignedWorker() == rgcWorker0 ) {
					listRgc0Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker1 ) {
					listRgc1Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker2 ) {
					listRgc2Moves.add( move );
				}
			}
			Collections.sort( listRgc0Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc1Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc2Moves, new RgcMoveEmtComparator() );

			// Back to 15 per worker as in the first check. RGC1 drops from 20 by its two borrowed
			// high-priority moves and three ordinary ones, so the ordinary moves return to RGC2 as
			// well.
			assertTrue( listRgc0Moves.size() == 15 );
			assertTrue( listRgc1Moves.size() == 15 );
			assertTrue( listRgc2Moves.size() == 15 );

			assertTrue( listRgc0Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010101" ) );
			assertTrue( listRgc0Moves.get( 0 ).isPriority() );
			assertTrue( listRgc0Moves.get( 0 ).isLocked() );

			assertTrue( listRgc0Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020103" ) );
			assertTrue( listRgc0Moves.get( 1 ).isPriority() );
			assertTrue( listRgc0Moves.get( 1 ).isLocked() );

			assertTrue( listRgc0Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010201" ) );
			assertTrue( listRgc0Moves.get( 2 ).isPriority() );
			assertTrue( listRgc0Moves.get( 2 ).isLocked() );

			assertTrue( listRgc0Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020203" ) );
			assertTrue( listRgc0Moves.get( 3 ).isPriority() );
			assertTrue( listRgc0Moves.get( 3 ).isLocked() );

			assertTrue( listRgc0Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010301" ) );
			assertTrue( listRgc0Moves.get( 4 ).isPriority() );
			assertTrue( listRgc0Moves.get( 4 ).isLocked() );

			assertTrue( listRgc0Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020303" ) );
			assertTrue( listRgc0Moves.get( 5 ).isPriority() );
			assertTrue( listRgc0Moves.get( 5 ).isLocked() );

			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc0Moves.get( i ).isLocked() );
				assertFalse( listRgc0Moves.get( i ).isPriority() );
			}

			// RGC2's six appear in the same order as in the first check but are now unlocked.
			// Without a chassis id they are no longer held on RGC1 or RGC3.
			assertTrue( listRgc1Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010401" ) );
			assertTrue( listRgc1Moves.get( 0 ).isPriority() );
			assertFalse( listRgc1Moves.get( 0 ).isLocked() );

			assertTrue( listRgc1Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020403" ) );
			assertTrue( listRgc1Moves.get( 1 ).isPriority() );
			assertFalse( listRgc1Moves.get( 1 ).isLocked() );

			assertTrue( listRgc1Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010501" ) );
			assertTrue( listRgc1Moves.get( 2 ).isPriority() );
			assertFalse( listRgc1Moves.get( 2 ).isLocked() );

			assertTrue( listRgc1Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020503" ) );
			assertTrue( listRgc1Moves.get( 3 ).isPriority() );
			assertFalse( listRgc1Moves.get( 3 ).isLocked() );

			assertTrue( listRgc1Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010601" ) );
			assertTrue( listRgc1Moves.get( 4 ).isPriority() );
			assertFalse( listRgc1Moves.get( 4 ).isLocked() );

			assertTrue( listRgc1Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020603" ) );
			assertTrue( listRgc1Moves.get( 5 ).isPriority() );
			assertFalse( listRgc1Moves.get( 5 ).isLocked() );

			// RGC2's nine ordinary moves at positions 6 to 14 are unlocked and non-priority.
			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc1Moves.get( i ).isLocked() );
				assertFalse( listRgc1Moves.get( i ).isPriority() );
			}

			// RGC3's own six remain locked and in place, unaffected by every step taken on RGC2.
			assertTrue( listRgc2Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010701" ) );
			assertTrue( listRgc2Moves.get( 0 ).isPriority() );
			assertTrue( listRgc2Moves.get( 0 ).isLocked() );

			assertTrue( listRgc2Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020703" ) );
			assertTrue( listRgc2Moves.get( 1 ).isPriority() );
			assertTrue( listRgc2Moves.get( 1 ).isLocked() );

			assertTrue( listRgc2Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010801" ) );
			assertTrue( listRgc2Moves.get( 2 ).isPriority() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );

			assertTrue( listRgc2Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020803" ) );
			assertTrue( listRgc2Moves.get( 3 ).isPriority() );
			assertTrue( listRgc2Moves.get( 3 ).isLocked() );

			assertTrue( listRgc2Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010901" ) );
			assertTrue( listRgc2Moves.get( 4 ).isPriority() );
			assertTrue( listRgc2Moves.get( 4 ).isLocked() );

			assertTrue( listRgc2Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020903" ) );
			assertTrue( listRgc2Moves.get( 5 ).isPriority() );
			assertTrue( listRgc2Moves.get( 5 ).isLocked() );

			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc2Moves.get( i ).isLocked() );
				assertFalse( listRgc2Moves.get( i ).isPriority() );
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

		} finally {
			// Runs whether the body finished or an assertion threw, so a session opened inside the
			// try is ended in either case.
			endHibernate();
		}
	}

	/**
	 * Scenario 2: only two of RGC2's six high-priority moves, TEST010601 and TEST020603, get a
	 * chassis id. Offline RGC2 hands its six to the others, and a second solve while still offline
	 * locks just those two on RGC3. Once RGC2 is back it receives the four without a chassis and
	 * ends with 13 moves, while RGC3 has 17. A final unchanged solve must reproduce that split.
	 */
	public void testRgcGoesOfflineAndGetsOnlineBackScenario2() throws Exception {
		RgcSchedulerTestData data = new RgcSchedulerTestData( BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null );
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// As in scenario 1, move data is set and loaded only after the layout session has ended.
		data.setMoveDataDocument( BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES );
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider
				.getDefaultTestConfigProvider();
		// Same configuration as scenario 1, so differences in the outcome come only from which
		// moves get a chassis id.
		configurationProvider.setUseDualCyclesForHighPriorityMoves( Boolean.FALSE );

		List<TrainVisitDetails> tvdList = new ArrayList<>();
		for ( int i = 0; i < HIGH_PRIORITY_TRAIN_VISITS.length; i++ ) {
			TrainVisitDetails tvd = data.getTrainVisits().get( HIGH_PRIORITY_TRAIN_VISITS[i] );
			if ( tvd != null ) {
				tvdList.add( tvd );
			}
		}
		// Marks TVA and TVC high priority before the first solve, as in scenario 1.
		setHighPriorityForTrainVisits( tvdList );

		startHibernateAtYard1111();
		try {

			// Test Case - locked HP moves assigned to a generic chassis, except some of the RGC2 moves.
			// BASIC Configuration: 3 RGCS, 2 HIGH Priority TVs.
			ISolveStatusEvent solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			// Same cast as in scenario 1: a different completion event type fails with a
			// ClassCastException.
			RgcSchedulerSolveCompletionEvent completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent
					.getCompletionEvent();

			IRgcModel resultsModel = completionEvent.getResultsModel();
			endHibernate();

			LocPosition locPositionForRGC0 = null;
			LocPosition locPositionForRGC1 = null;
			LocPosition locPositionForRGC2 = null;

			List<IRgcMove> listRgc0Moves = new ArrayList<>();
			List<IRgcMove> listRgc1Moves = new ArrayList<>();
			List<IRgcMove> listRgc2Moves = new ArrayList<>();

			IRgcWorker rgcWorker0 = null;
			IRgcWorker rgcWorker1 = null;
			IRgcWorker rgcWorker2 = null;

			Serializable rgcWorker1Gkey = null;

			startHibernateAtYard1111();

			// Assign the listed moves to a generic chassis.

			IRgcMove move;
			String unitId;
			// The first solve's model serves only to find work instruction keys for the listed
			// moves.
			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();

				unitId = move.getUnit().getUnitId();
				// Fourteen ids: the eighteen of scenario 1 minus TEST010401, TEST010501,
				// TEST020403 and TEST020503. On RGC2 only TEST010601 and TEST020603 get a chassis
				// id.
				if ( !"TEST010101".equals( unitId ) && !"TEST010201".equals( unitId ) && !"TEST010301".equals( unitId )
						&& !"TEST020103".equals( unitId ) && !"TEST020203".equals( unitId )
						&& !"TEST020303".equals( unitId ) && !"TEST010601".equals( unitId )
						&& !"TEST020603".equals( unitId ) && !"TEST010701".equals( unitId )
						&& !"TEST010801".equals( unitId ) && !"TEST010901".equals( unitId )
						&& !"TEST020703".equals( unitId ) && !"TEST020803".equals( unitId )
						&& !"TEST020903".equals( unitId ) ) {
					continue;
				}

				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = ( WorkInstruction ) HibernateApi.getInstance().get( WorkInstruction.class,
						wiGkey );

				// Same chassis id as in scenario 1, written only for the fourteen listed moves.
				wi.setFieldValue( MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS" );
			}
			endHibernate();

			startHibernateAtYard1111();
			solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			String cheName;
			// Maps RGC1, RGC2 and RGC3 to the worker variables from the second solve's model.
			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}

			// Buckets by reference against those workers; a move with any other assigned worker is
			// left out.
			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();

				if ( move.getAssignedWorker() == rgcWorker0 ) {
					listRgc0Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker1 ) {
					listRgc1Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker2 ) {
					listRgc2Moves.add( move );
				}
			}
			Collections.sort( listRgc0Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc1Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc2Moves, new RgcMoveEmtComparator() );

			// Same 15 per worker as in scenario 1 at this stage.
			assertTrue( listRgc0Moves.size() == 15 );
			assertTrue( listRgc1Moves.size() == 15 );
			assertTrue( listRgc2Moves.size() == 15 );

			assertTrue( listRgc0Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010101" ) );
			assertTrue( listRgc0Moves.get( 0 ).isPriority() );
			assertTrue( listRgc0Moves.get( 0 ).isLocked() );

			assertTrue( listRgc0Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020103" ) );
			assertTrue( listRgc0Moves.get( 1 ).isPriority() );
			assertTrue( listRgc0Moves.get( 1 ).isLocked() );

			assertTrue( listRgc0Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010201" ) );
			assertTrue( listRgc0Moves.get( 2 ).isPriority() );
			assertTrue( listRgc0Moves.get( 2 ).isLocked() );

			assertTrue( listRgc0Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020203" ) );
			assertTrue( listRgc0Moves.get( 3 ).isPriority() );
			assertTrue( listRgc0Moves.get( 3 ).isLocked() );

			assertTrue( listRgc0Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010301" ) );
			assertTrue( listRgc0Moves.get( 4 ).isPriority() );
			assertTrue( listRgc0Moves.get( 4 ).isLocked() );

			assertTrue( listRgc0Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020303" ) );
			assertTrue( listRgc0Moves.get( 5 ).isPriority() );
			assertTrue( listRgc0Moves.get( 5 ).isLocked() );

			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc0Moves.get( i ).isPriority() );
				assertFalse( listRgc0Moves.get( i ).isLocked() );
			}

			// These checks still expect all six of RGC2's high-priority moves to be locked after
			// this solve, including the four whose work instructions got no chassis id.
			assertTrue( listRgc1Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010401" ) );
			assertTrue( listRgc1Moves.get( 0 ).isPriority() );
			assertTrue( listRgc1Moves.get( 0 ).isLocked() );

			assertTrue( listRgc1Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020403" ) );
			assertTrue( listRgc1Moves.get( 1 ).isPriority() );
			assertTrue( listRgc1Moves.get( 1 ).isLocked() );

			assertTrue( listRgc1Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010501" ) );
			assertTrue( listRgc1Moves.get( 2 ).isPriority() );
			assertTrue( listRgc1Moves.get( 2 ).isLocked() );

			assertTrue( listRgc1Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020503" ) );
			assertTrue( listRgc1Moves.get( 3 ).isPriority() );
			assertTrue( listRgc1Moves.get( 3 ).isLocked() );

			assertTrue( listRgc1Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010601" ) );
			assertTrue( listRgc1Moves.get( 4 ).isPriority() );
			assertTrue( listRgc1Moves.get( 4 ).isLocked() );

			assertTrue( listRgc1Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020603" ) );
			assertTrue( listRgc1Moves.get( 5 ).isPriority() );
			assertTrue( listRgc1Moves.get( 5 ).isLocked() );

			// RGC2's nine ordinary moves are neither priority nor locked.
			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc1Moves.get( i ).isLocked() );
				assertFalse( listRgc1Moves.get( i ).isPriority() );
			}

			// RGC3's six are locked just as in scenario 1.
			assertTrue( listRgc2Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010701" ) );
			assertTrue( listRgc2Moves.get( 0 ).isPriority() );
			assertTrue( listRgc2Moves.get( 0 ).isLocked() );

			assertTrue( listRgc2Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020703" ) );
			assertTrue( listRgc2Moves.get( 1 ).isPriority() );
			assertTrue( listRgc2Moves.get( 1 ).isLocked() );

			assertTrue( listRgc2Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010801" ) );
			assertTrue( listRgc2Moves.get( 2 ).isPriority() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );

			assertTrue( listRgc2Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020803" ) );
			assertTrue( listRgc2Moves.get( 3 ).isPriority() );
			assertTrue( listRgc2Moves.get( 3 ).isLocked() );

			assertTrue( listRgc2Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010901" ) );
			assertTrue( listRgc2Moves.get( 4 ).isPriority() );
			assertTrue( listRgc2Moves.get( 4 ).isLocked() );

			assertTrue( listRgc2Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020903" ) );
			assertTrue( listRgc2Moves.get( 5 ).isPriority() );
			assertTrue( listRgc2Moves.get( 5 ).isLocked() );

			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc2Moves.get( i ).isLocked() );
				assertFalse( listRgc2Moves.get( i ).isPriority() );
			}

			// Cleared before the offline phase.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			// Test Case - When RGC2 becomes unavailable THEN its HP moves get attributed to the other RGCs
			// BASIC Configuration: 3 RGCS, 2 HIGH Priority TVs.

			startHibernateAtYard1111();
			// mark RGC2 as unavailable
			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				// Reuses the second solve's model to find RGC2's gkey and set its Che unavailable
				// in the open session.
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
					// Saved so the same Che can be set back to WORKING later in this test.
					rgcWorker1Gkey = rgcWorker.getGkey();

					Che che = ( Che ) HibernateApi.getInstance().get( Che.class, rgcWorker1Gkey );
					che.setCheStatusEnum( CheStatusEnum.UNAVAIL );
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}
			endHibernate();

			// Same offline step as in scenario 1; the returned zones are kept for the restore.
			Collection<CheZone> cheZones = removeCheZonesForRgcWorker( rgcWorker1 );

			startHibernateAtYard1111();
			// Third solve, right after RGC2 goes offline.
			solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}

			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();
				if ( move.getAssignedWorker() == rgcWorker0 ) {
					listRgc0Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker1 ) {
					listRgc1Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker2 ) {
					listRgc2Moves.add( move );
				}
			}
			Collections.sort( listRgc0Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc1Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc2Moves, new RgcMoveEmtComparator() );

			// RGC1 is unavailable
			assertTrue( listRgc0Moves.size() == 20 );
			// Same 20 and 25 split as in scenario 1. Two of RGC2's high-priority moves go to RGC1
			// and four to RGC3, none of them locked on the solve right after the switch.
			assertTrue( listRgc2Moves.size() == 25 );

			// RGC1's own six stay locked at the front.
			assertTrue( listRgc0Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010101" ) );
			assertTrue( listRgc0Moves.get( 0 ).isPriority() );
			assertTrue( listRgc0Moves.get( 0 ).isLocked() );

			assertTrue( listRgc0Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020103" ) );
			assertTrue( listRgc0Moves.get( 1 ).isPriority() );
			assertTrue( listRgc0Moves.get( 1 ).isLocked() );

			assertTrue( listRgc0Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010201" ) );
			assertTrue( listRgc0Moves.get( 2 ).isPriority() );
			assertTrue( listRgc0Moves.get( 2 ).isLocked() );

			assertTrue( listRgc0Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020203" ) );
			assertTrue( listRgc0Moves.get( 3 ).isPriority() );
			assertTrue( listRgc0Moves.get( 3 ).isLocked() );

			assertTrue( listRgc0Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010301" ) );
			assertTrue( listRgc0Moves.get( 4 ).isPriority() );
			assertTrue( listRgc0Moves.get( 4 ).isLocked() );

			assertTrue( listRgc0Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020303" ) );
			assertTrue( listRgc0Moves.get( 5 ).isPriority() );
			assertTrue( listRgc0Moves.get( 5 ).isLocked() );

			// TEST010401 and TEST020403 move to RGC1 at indices 6 and 7, priority but unlocked.
			assertTrue( listRgc0Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010401" ) );
			assertTrue( listRgc0Moves.get( 6 ).isPriority() );
			assertFalse( listRgc0Moves.get( 6 ).isLocked() );

			assertTrue( listRgc0Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020403" ) );
			assertTrue( listRgc0Moves.get( 7 ).isPriority() );
			assertFalse( listRgc0Moves.get( 7 ).isLocked() );

			for ( int i = 8; i < 20; i++ ) {
				assertFalse( listRgc0Moves.get( i ).isPriority() );
				assertFalse( listRgc0Moves.get( i ).isLocked() );
			}

			assertTrue( listRgc2Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010701" ) );
			assertTrue( listRgc2Moves.get( 0 ).isPriority() );
			assertTrue( listRgc2Moves.get( 0 ).isLocked() );

			assertTrue( listRgc2Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020703" ) );
			assertTrue( listRgc2Moves.get( 1 ).isPriority() );
			assertTrue( listRgc2Moves.get( 1 ).isLocked() );

			assertTrue( listRgc2Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010801" ) );
			assertTrue( listRgc2Moves.get( 2 ).isPriority() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );

			assertTrue( listRgc2Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020803" ) );
			assertTrue( listRgc2Moves.get( 3 ).isPriority() );
			assertTrue( listRgc2Moves.get( 3 ).isLocked() );

			assertTrue( listRgc2Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010901" ) );
			assertTrue( listRgc2Moves.get( 4 ).isPriority() );
			assertTrue( listRgc2Moves.get( 4 ).isLocked() );

			assertTrue( listRgc2Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020903" ) );
			assertTrue( listRgc2Moves.get( 5 ).isPriority() );
			assertTrue( listRgc2Moves.get( 5 ).isLocked() );

			// Even TEST010601 and TEST020603, which carry a chassis id, are unlocked on RGC3 in
			// this first solve after the switch.
			assertTrue( listRgc2Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010601" ) );
			assertTrue( listRgc2Moves.get( 6 ).isPriority() );
			assertFalse( listRgc2Moves.get( 6 ).isLocked() );

			assertTrue( listRgc2Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020603" ) );
			assertTrue( listRgc2Moves.get( 7 ).isPriority() );
			assertFalse( listRgc2Moves.get( 7 ).isLocked() );

			assertTrue( listRgc2Moves.get( 8 ).getUnit().getUnitId().equals( "TEST010501" ) );
			assertTrue( listRgc2Moves.get( 8 ).isPriority() );
			assertFalse( listRgc2Moves.get( 8 ).isLocked() );

			assertTrue( listRgc2Moves.get( 9 ).getUnit().getUnitId().equals( "TEST020503" ) );
			assertTrue( listRgc2Moves.get( 9 ).isPriority() );
			assertFalse( listRgc2Moves.get( 9 ).isLocked() );

			for ( int i = 10; i < 25; i++ ) {
				assertFalse( listRgc2Moves.get( i ).isPriority() );
				assertFalse( listRgc2Moves.get( i ).isLocked() );
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			// Test Case - Rerun while RGC2 is still unavailable.
			// BASIC Configuration: 3 RGCS, 2 HIGH Priority TVs.

			startHibernateAtYard1111();
			// Extra solve with nothing changed while RGC2 is still unavailable. It shows which
			// taken-over moves become locked on their new worker.
			solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			// Worker references are taken again from the newest model before bucketing.
			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}

			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();
				if ( move.getAssignedWorker() == rgcWorker0 ) {
					listRgc0Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker1 ) {
					listRgc1Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker2 ) {
					listRgc2Moves.add( move );
				}
			}
			Collections.sort( listRgc0Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc1Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc2Moves, new RgcMoveEmtComparator() );

			// Counts hold at 20 and 25, so no moves shift between RGC1 and RGC3 on this repeat
			// solve.
			assertTrue( listRgc0Moves.size() == 20 );
			assertTrue( listRgc2Moves.size() == 25 );

			assertTrue( listRgc0Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010101" ) );
			assertTrue( listRgc0Moves.get( 0 ).isPriority() );
			assertTrue( listRgc0Moves.get( 0 ).isLocked() );

			assertTrue( listRgc0Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020103" ) );
			assertTrue( listRgc0Moves.get( 1 ).isPriority() );
			assertTrue( listRgc0Moves.get( 1 ).isLocked() );

			assertTrue( listRgc0Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010201" ) );
			assertTrue( listRgc0Moves.get( 2 ).isPriority() );
			assertTrue( listRgc0Moves.get( 2 ).isLocked() );

			assertTrue( listRgc0Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020203" ) );
			assertTrue( listRgc0Moves.get( 3 ).isPriority() );
			assertTrue( listRgc0Moves.get( 3 ).isLocked() );

			assertTrue( listRgc0Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010301" ) );
			assertTrue( listRgc0Moves.get( 4 ).isPriority() );
			assertTrue( listRgc0Moves.get( 4 ).isLocked() );

			assertTrue( listRgc0Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020303" ) );
			assertTrue( listRgc0Moves.get( 5 ).isPriority() );
			assertTrue( listRgc0Moves.get( 5 ).isLocked() );

			// RGC1's TEST010401 and TEST020403 have no chassis id and stay unlocked at indices 6
			// and 7.
			assertTrue( listRgc0Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010401" ) );
			assertTrue( listRgc0Moves.get( 6 ).isPriority() );
			assertFalse( listRgc0Moves.get( 6 ).isLocked() );

			assertTrue( listRgc0Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020403" ) );
			assertTrue( listRgc0Moves.get( 7 ).isPriority() );
			assertFalse( listRgc0Moves.get( 7 ).isLocked() );

			for ( int i = 8; i < 20; i++ ) {
				assertFalse( listRgc0Moves.get( i ).isPriority() );
				assertFalse( listRgc0Moves.get( i ).isLocked() );
			}

			assertTrue( listRgc2Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010701" ) );
			assertTrue( listRgc2Moves.get( 0 ).isPriority() );
			assertTrue( listRgc2Moves.get( 0 ).isLocked() );

			assertTrue( listRgc2Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020703" ) );
			assertTrue( listRgc2Moves.get( 1 ).isPriority() );
			assertTrue( listRgc2Moves.get( 1 ).isLocked() );

			assertTrue( listRgc2Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010801" ) );
			assertTrue( listRgc2Moves.get( 2 ).isPriority() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );

			assertTrue( listRgc2Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020803" ) );
			assertTrue( listRgc2Moves.get( 3 ).isPriority() );
			assertTrue( listRgc2Moves.get( 3 ).isLocked() );

			assertTrue( listRgc2Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010901" ) );
			assertTrue( listRgc2Moves.get( 4 ).isPriority() );
			assertTrue( listRgc2Moves.get( 4 ).isLocked() );

			assertTrue( listRgc2Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020903" ) );
			assertTrue( listRgc2Moves.get( 5 ).isPriority() );
			assertTrue( listRgc2Moves.get( 5 ).isLocked() );

			// TEST010601 and TEST020603, the two RGC2 moves given a chassis id, are now locked on
			// RGC3.
			assertTrue( listRgc2Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010601" ) );
			assertTrue( listRgc2Moves.get( 6 ).isPriority() );
			assertTrue( listRgc2Moves.get( 6 ).isLocked() );

			assertTrue( listRgc2Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020603" ) );
			assertTrue( listRgc2Moves.get( 7 ).isPriority() );
			assertTrue( listRgc2Moves.get( 7 ).isLocked() );

			// TEST010501 and TEST020503 had no chassis id and stay unlocked on RGC3.
			assertTrue( listRgc2Moves.get( 8 ).getUnit().getUnitId().equals( "TEST010501" ) );
			assertTrue( listRgc2Moves.get( 8 ).isPriority() );
			assertFalse( listRgc2Moves.get( 8 ).isLocked() );

			assertTrue( listRgc2Moves.get( 9 ).getUnit().getUnitId().equals( "TEST020503" ) );
			assertTrue( listRgc2Moves.get( 9 ).isPriority() );
			assertFalse( listRgc2Moves.get( 9 ).isLocked() );

			// The fifteen ordinary moves on RGC3 remain unflagged.
			for ( int i = 10; i < 25; i++ ) {
				assertFalse( listRgc2Moves.get( i ).isPriority() );
				assertFalse( listRgc2Moves.get( i ).isLocked() );
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			// Test Case - When RGC2 is back on line THEN the unlocked HP moves get attributed to it.
			// BASIC Configuration: 3 RGCS, 2 HIGH Priority TVs.

			startHibernateAtYard1111();

			// Sets RGC2 back to WORKING using the gkey saved earlier.
			Che che = ( Che ) HibernateApi.getInstance().get( Che.class, rgcWorker1Gkey );
			che.setCheStatusEnum( CheStatusEnum.WORKING );
			endHibernate();

			// Zones are restored after the status session has ended and before the next solve.
			restoreCheZonesForRgcWorker( rgcWorker1, cheZones );

			startHibernateAtYard1111();
			// Fourth solve, after RGC2 returns.
			solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}

			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();
				if ( move.getAssignedWorker() == rgcWorker0 ) {
					listRgc0Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker1 ) {
					listRgc1Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker2 ) {
					listRgc2Moves.add( move );
				}
			}
			Collections.sort( listRgc0Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc1Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc2Moves, new RgcMoveEmtComparator() );

			// 15, 13 and 17 again total 45. RGC1 loses its two unlocked borrowed moves and three
			// ordinary ones, back to 6 + 9. RGC2 takes the four unlocked high-priority moves plus
			// nine ordinary ones, 4 + 9 = 13. RGC3 keeps its two newly locked moves, 6 + 2 + 9 =
			// 17.
			assertTrue( listRgc0Moves.size() == 15 );
			assertTrue( listRgc1Moves.size() == 13 );
			assertTrue( listRgc2Moves.size() == 17 );

			assertTrue( listRgc0Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010101" ) );
			assertTrue( listRgc0Moves.get( 0 ).isPriority() );
			assertTrue( listRgc0Moves.get( 0 ).isLocked() );

			assertTrue( listRgc0Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020103" ) );
			assertTrue( listRgc0Moves.get( 1 ).isPriority() );
			assertTrue( listRgc0Moves.get( 1 ).isLocked() );

			assertTrue( listRgc0Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010201" ) );
			assertTrue( listRgc0Moves.get( 2 ).isPriority() );
			assertTrue( listRgc0Moves.get( 2 ).isLocked() );

			assertTrue( listRgc0Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020203" ) );
			assertTrue( listRgc0Moves.get( 3 ).isPriority() );
			assertTrue( listRgc0Moves.get( 3 ).isLocked() );

			assertTrue( listRgc0Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010301" ) );
			assertTrue( listRgc0Moves.get( 4 ).isPriority() );
			assertTrue( listRgc0Moves.get( 4 ).isLocked() );

			assertTrue( listRgc0Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020303" ) );
			assertTrue( listRgc0Moves.get( 5 ).isPriority() );
			assertTrue( listRgc0Moves.get( 5 ).isLocked() );

			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc0Moves.get( i ).isPriority() );
				assertFalse( listRgc0Moves.get( i ).isLocked() );
			}

			// RGC2 holds TEST010401, TEST020403, TEST010501 and TEST020503 at indices 0 to 3, all
			// priority and unlocked.
			assertTrue( listRgc1Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010401" ) );
			assertTrue( listRgc1Moves.get( 0 ).isPriority() );
			assertFalse( listRgc1Moves.get( 0 ).isLocked() );

			assertTrue( listRgc1Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020403" ) );
			assertTrue( listRgc1Moves.get( 1 ).isPriority() );
			assertFalse( listRgc1Moves.get( 1 ).isLocked() );

			assertTrue( listRgc1Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010501" ) );
			assertTrue( listRgc1Moves.get( 2 ).isPriority() );
			assertFalse( listRgc1Moves.get( 2 ).isLocked() );

			assertTrue( listRgc1Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020503" ) );
			assertTrue( listRgc1Moves.get( 3 ).isPriority() );
			assertFalse( listRgc1Moves.get( 3 ).isLocked() );

			// Indices 4 to 12 are RGC2's nine ordinary moves.
			for ( int i = 4; i < 13; i++ ) {
				assertFalse( listRgc1Moves.get( i ).isPriority() );
				assertFalse( listRgc1Moves.get( i ).isLocked() );
			}

			assertTrue( listRgc2Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010701" ) );
			assertTrue( listRgc2Moves.get( 0 ).isPriority() );
			assertTrue( listRgc2Moves.get( 0 ).isLocked() );

			assertTrue( listRgc2Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020703" ) );
			assertTrue( listRgc2Moves.get( 1 ).isPriority() );
			assertTrue( listRgc2Moves.get( 1 ).isLocked() );

			assertTrue( listRgc2Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010801" ) );
			assertTrue( listRgc2Moves.get( 2 ).isPriority() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );

			assertTrue( listRgc2Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020803" ) );
			assertTrue( listRgc2Moves.get( 3 ).isPriority() );
			assertTrue( listRgc2Moves.get( 3 ).isLocked() );

			assertTrue( listRgc2Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010901" ) );
			assertTrue( listRgc2Moves.get( 4 ).isPriority() );
			assertTrue( listRgc2Moves.get( 4 ).isLocked() );

			assertTrue( listRgc2Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020903" ) );
			assertTrue( listRgc2Moves.get( 5 ).isPriority() );
			assertTrue( listRgc2Moves.get( 5 ).isLocked() );

			// The two locked moves stay on RGC3 at indices 6 and 7 rather than going back to RGC2.
			assertTrue( listRgc2Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010601" ) );
			assertTrue( listRgc2Moves.get( 6 ).isPriority() );
			assertTrue( listRgc2Moves.get( 6 ).isLocked() );

			assertTrue( listRgc2Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020603" ) );
			assertTrue( listRgc2Moves.get( 7 ).isPriority() );
			assertTrue( listRgc2Moves.get( 7 ).isLocked() );

			// Indices 8 to 16 are RGC3's nine ordinary moves.
			for ( int i = 8; i < 17; i++ ) {
				assertFalse( listRgc2Moves.get( i ).isPriority() );
				assertFalse( listRgc2Moves.get( i ).isLocked() );
			}

			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

			startHibernateAtYard1111();
			// Final solve with no change in between. The checks repeat the previous phase's
			// exactly, so the 15, 13 and 17 split and the lock flags must stay stable across
			// solves.
			solveStatusEvent = runRgcScheduler( data.getTrackPlanGkey(), configurationProvider );
			completionEvent = ( RgcSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent();

			resultsModel = completionEvent.getResultsModel();
			endHibernate();

			for ( Iterator<IRgcWorker> iterator = resultsModel.getWorkers().iterator(); iterator.hasNext(); ) {
				IRgcWorker rgcWorker = iterator.next();
				cheName = rgcWorker.getNameKey();
				if ( "RGC1".equals( cheName ) ) {
					rgcWorker0 = rgcWorker;
				} else if ( "RGC2".equals( cheName ) ) {
					rgcWorker1 = rgcWorker;
				} else if ( "RGC3".equals( cheName ) ) {
					rgcWorker2 = rgcWorker;
				}
			}

			for ( Iterator<IRgcMove> iterator = resultsModel.getIncludedRgcMoves().iterator(); iterator.hasNext(); ) {
				move = iterator.next();
				if ( move.getAssignedWorker() == rgcWorker0 ) {
					listRgc0Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker1 ) {
					listRgc1Moves.add( move );
				} else if ( move.getAssignedWorker() == rgcWorker2 ) {
					listRgc2Moves.add( move );
				}
			}
			Collections.sort( listRgc0Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc1Moves, new RgcMoveEmtComparator() );
			Collections.sort( listRgc2Moves, new RgcMoveEmtComparator() );

			// Same counts as the solve before, proving that the unlocked moves on RGC2 are not
			// pulled back to RGC1 or RGC3.
			assertTrue( listRgc0Moves.size() == 15 );
			assertTrue( listRgc1Moves.size() == 13 );
			assertTrue( listRgc2Moves.size() == 17 );

			assertTrue( listRgc0Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010101" ) );
			assertTrue( listRgc0Moves.get( 0 ).isPriority() );
			assertTrue( listRgc0Moves.get( 0 ).isLocked() );

			assertTrue( listRgc0Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020103" ) );
			assertTrue( listRgc0Moves.get( 1 ).isPriority() );
			assertTrue( listRgc0Moves.get( 1 ).isLocked() );

			assertTrue( listRgc0Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010201" ) );
			assertTrue( listRgc0Moves.get( 2 ).isPriority() );
			assertTrue( listRgc0Moves.get( 2 ).isLocked() );

			assertTrue( listRgc0Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020203" ) );
			assertTrue( listRgc0Moves.get( 3 ).isPriority() );
			assertTrue( listRgc0Moves.get( 3 ).isLocked() );

			assertTrue( listRgc0Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010301" ) );
			assertTrue( listRgc0Moves.get( 4 ).isPriority() );
			assertTrue( listRgc0Moves.get( 4 ).isLocked() );

			assertTrue( listRgc0Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020303" ) );
			assertTrue( listRgc0Moves.get( 5 ).isPriority() );
			assertTrue( listRgc0Moves.get( 5 ).isLocked() );

			for ( int i = 6; i < 15; i++ ) {
				assertFalse( listRgc0Moves.get( i ).isPriority() );
				assertFalse( listRgc0Moves.get( i ).isLocked() );
			}

			// RGC2's four high-priority moves remain unlocked on the repeat solve; being assigned
			// twice to the same worker does not lock them.
			assertTrue( listRgc1Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010401" ) );
			assertTrue( listRgc1Moves.get( 0 ).isPriority() );
			assertFalse( listRgc1Moves.get( 0 ).isLocked() );

			assertTrue( listRgc1Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020403" ) );
			assertTrue( listRgc1Moves.get( 1 ).isPriority() );
			assertFalse( listRgc1Moves.get( 1 ).isLocked() );

			assertTrue( listRgc1Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010501" ) );
			assertTrue( listRgc1Moves.get( 2 ).isPriority() );
			assertFalse( listRgc1Moves.get( 2 ).isLocked() );

			assertTrue( listRgc1Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020503" ) );
			assertTrue( listRgc1Moves.get( 3 ).isPriority() );
			assertFalse( listRgc1Moves.get( 3 ).isLocked() );

			for ( int i = 4; i < 13; i++ ) {
				assertFalse( listRgc1Moves.get( i ).isPriority() );
				assertFalse( listRgc1Moves.get( i ).isLocked() );
			}

			assertTrue( listRgc2Moves.get( 0 ).getUnit().getUnitId().equals( "TEST010701" ) );
			assertTrue( listRgc2Moves.get( 0 ).isPriority() );
			assertTrue( listRgc2Moves.get( 0 ).isLocked() );

			assertTrue( listRgc2Moves.get( 1 ).getUnit().getUnitId().equals( "TEST020703" ) );
			assertTrue( listRgc2Moves.get( 1 ).isPriority() );
			assertTrue( listRgc2Moves.get( 1 ).isLocked() );

			assertTrue( listRgc2Moves.get( 2 ).getUnit().getUnitId().equals( "TEST010801" ) );
			assertTrue( listRgc2Moves.get( 2 ).isPriority() );
			assertTrue( listRgc2Moves.get( 2 ).isLocked() );

			assertTrue( listRgc2Moves.get( 3 ).getUnit().getUnitId().equals( "TEST020803" ) );
			assertTrue( listRgc2Moves.get( 3 ).isPriority() );
			assertTrue( listRgc2Moves.get( 3 ).isLocked() );

			assertTrue( listRgc2Moves.get( 4 ).getUnit().getUnitId().equals( "TEST010901" ) );
			assertTrue( listRgc2Moves.get( 4 ).isPriority() );
			assertTrue( listRgc2Moves.get( 4 ).isLocked() );

			assertTrue( listRgc2Moves.get( 5 ).getUnit().getUnitId().equals( "TEST020903" ) );
			assertTrue( listRgc2Moves.get( 5 ).isPriority() );
			assertTrue( listRgc2Moves.get( 5 ).isLocked() );

			// The two chassis-bearing moves stay locked on RGC3.
			assertTrue( listRgc2Moves.get( 6 ).getUnit().getUnitId().equals( "TEST010601" ) );
			assertTrue( listRgc2Moves.get( 6 ).isPriority() );
			assertTrue( listRgc2Moves.get( 6 ).isLocked() );

			assertTrue( listRgc2Moves.get( 7 ).getUnit().getUnitId().equals( "TEST020603" ) );
			assertTrue( listRgc2Moves.get( 7 ).isPriority() );
			assertTrue( listRgc2Moves.get( 7 ).isLocked() );

			for ( int i = 8; i < 17; i++ ) {
				assertFalse( listRgc2Moves.get( i ).isPriority() );
				assertFalse( listRgc2Moves.get( i ).isLocked() );
			}

			// Cleared at the end like every other phase, leaving nothing for the finally block but
			// the session.
			listRgc0Moves.clear();
			listRgc1Moves.clear();
			listRgc2Moves.clear();

		} finally {
			// Ends the session if the body left one open, including after a failed assertion.
			endHibernate();
		}
	}

	/**
	 * Name of the track plan purged in setUp.
	 */
	private static final String TRACK_PLAN_NAME = "TRPL1";
	private static final Logger LOGGER = Logger.getLogger( RgcHighPriorityByTrainVisitsAndLockedMovesRgcGoesOfflineSaTestSuite.class );
}
