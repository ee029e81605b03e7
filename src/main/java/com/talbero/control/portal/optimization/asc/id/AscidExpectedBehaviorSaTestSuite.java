/*
 * Integration tests that run the imminent-dispatch crane scheduler on small spreadsheet scenarios
 * and check who does which move, in what order and when. Each test reads a model from a
 * spreadsheet and writes it to the database to get a block key. It may then edit stored work
 * instructions or stack status, or tune a test configuration provider by changing settings,
 * penalty tables, components or calculators. It then runs the scheduler on that key and requires
 * success. Database edits must come after the model is written and before the run for the
 * scheduler to read them. The protected helpers at the end hold the shared assertions, and
 * `clearTimeShifts` zeroes every move's time shift in the results model in place before most
 * checks.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.google.common.collect.Iterables;
import com.google.common.collect.Table;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscMoveCategoryComponent;
import com.talbero.control.business.asc.reader.AscSchedulerAgvUtil;
import com.talbero.control.business.asc.reader.AscidWorkInstructionComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.ForcedCraneAssignmentCalculator;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.IntRange;
import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains tests that are not algorithmic correctness tests but rather describe the expected behavior
 * of the application.
 */
public class AscidExpectedBehaviorSaTestSuite extends BaseAscDataTestCase {

	/**
	 * Passes the test name straight to the base test case; the class keeps no state of its own.
	 */
	public AscidExpectedBehaviorSaTestSuite(String inS) {
		super(inS);
	}

	// Two intrastack moves, one per crane. Both are expected to start immediately without overlapping sockets.
	public void testWorkDistribution1() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testWorkDistribution1.xlsx";
		// Reads the scenario from the spreadsheet; `writeModelToDatabase` below stores it and
		// returns the block key the scheduler run needs.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel);

		// The chained `assertSuccess` hands back the same results object, so the run and its
		// success check are one step.
		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey ).assertSuccess();
		// Every move's time shift is set to zero on the results model itself, and that same model
		// is returned for the assertions.
		IAscModel results = clearTimeShifts( testResults.getResultsModel() );

		// Verify restuls
		assertEquals( "unexpected number of moves", 2, countMoves( results, WaMovePurposeEnum.INTRASTACK ) );
		// Only each unit's first move is checked: it must be on the named crane at sequence 1, so
		// each crane gets exactly one of the two moves.
		assertWorkerMoveSequence( results, "C03XYW", "03XY000002", 1 );
		assertWorkerMoveSequence( results, "C03XYE", "03XY000001", 1 );
		// Passes when the move starts no more than 5 seconds after the snapshot time.
		assertMoveStartsImmediately( results, "03XY000002" );
		assertMoveStartsImmediately( results, "03XY000001" );
		// Takes the full results rather than the model because the socket calculator comes from
		// the original snapshot.
		assertNonOverlappingMoves( testResults, "03XY000001", "03XY000002" );
	}

	// Same as previous case, but the move for 03XY000001 is expected to be in progress.
	public void testWorkDistribution2() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testWorkDistribution2.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey ).assertSuccess();
		IAscModel results = clearTimeShifts( testResults.getResultsModel() );

		// Verify restuls
		assertEquals( "unexpected number of moves", 2, countMoves( results, WaMovePurposeEnum.INTRASTACK ) );
		assertWorkerMoveSequence( results, "C03XYW", "03XY000002", 1 );
		assertWorkerMoveSequence( results, "C03XYE", "03XY000001", 1 );
		assertMoveStartsImmediately( results, "03XY000002" );
		assertMoveStartsImmediately( results, "03XY000001" );

		// The worker check above already asserted this unit has a move, so no null check is needed
		// before calling `isMoveInProgress`.
		IAscMove move001 = results.findFirstMoveForUnit( "03XY000001" );
		assertTrue( "move should be ongoing " + move001, move001.isMoveInProgress() );

		assertNonOverlappingMoves( testResults, "03XY000001", "03XY000002" );
	}

	// We expect to see both cranes to be busy.
	public void testWorkDistribution3() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testWorkDistribution3.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey ).assertSuccess();
		IAscModel results = clearTimeShifts( testResults.getResultsModel() );

		// Verify restuls
		assertEquals( "unexpected number of moves", 4, countMoves( results, WaMovePurposeEnum.TRANSFER_IN ) );
		assertWorkerMoveSequence( results, "C03XYE", "03XY000001", 1 );
		assertWorkerMoveSequence( results, "C03XYE", "03XY000002", 2 );
		assertWorkerMoveSequence( results, "C03XYW", "03XY000003", 1 );
		assertWorkerMoveSequence( results, "C03XYW", "03XY000004", 2 );
	}

	/**
	 * Two transfer-in moves, one per crane and each first in its crane's sequence, whose socket
	 * ranges must stay apart.
	 */
	public void testWorkDistribution4() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testWorkDistribution4.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey ).assertSuccess();
		IAscModel results = clearTimeShifts( testResults.getResultsModel() );

		// Verify restuls
		assertEquals( "unexpected number of moves", 2, countMoves( results, WaMovePurposeEnum.TRANSFER_IN ) );
		assertWorkerMoveSequence( results, "C03XYE", "03XY000001", 1 );
		assertWorkerMoveSequence( results, "C03XYW", "03XY000003", 1 );

		// Checks that the two cranes' moves do not share sockets even though both are first on
		// their cranes.
		assertNonOverlappingMoves( testResults, "03XY000001", "03XY000003" );
	}

	// With the minimum operational distance halved, both moves are expected on C03XYE in sequence.
	public void testIdleTimeBeforeTransferIn() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testIdleTimeBeforeTransferIn.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// The current value is multiplied by 0.5, so for example 20 becomes 10; the changed
		// provider is passed to the run explicitly.
		configProvider.setMinimumOperationalDistance( configProvider.getMinimumOperationalDistance() * 0.5 );

		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey, configProvider ).assertSuccess();
		IAscModel results = clearTimeShifts( testResults.getResultsModel() );

		// Verify restuls
		assertEquals( "unexpected number of moves", 1, countMoves( results, WaMovePurposeEnum.INTRASTACK ) );
		assertEquals( "unexpected number of moves", 1, countMoves( results, WaMovePurposeEnum.TRANSFER_IN ) );
		// Both units land on the east crane, 03XY000001 first and 03XY000002 second, instead of
		// being split across cranes.
		assertWorkerMoveSequence( results, "C03XYE", "03XY000001", 1 );
		assertWorkerMoveSequence( results, "C03XYE", "03XY000002", 2 );

		// Moves on the same crane are still checked for disjoint socket ranges.
		assertNonOverlappingMoves( testResults, "03XY000001", "03XY000002" );
	}

	// With housekeeping enabled, a housekeeping move is expected to fill the idle gap between the other two moves.
	public void testInsertHousekeepingIntoIdleGap() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testInsertHousekeepingIntoIdleGap.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// Turns housekeeping on for this run so the scheduler may create housekeeping moves; the
		// count below expects exactly one.
		configProvider.setHousekeepingEnabled( true );

		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey, configProvider ).assertSuccess();
		IAscModel results = clearTimeShifts( testResults.getResultsModel() );

		// Verify restuls
		assertEquals( "unexpected number of moves", 1, countMoves( results, WaMovePurposeEnum.INTRASTACK ) );
		assertEquals( "unexpected number of moves", 1, countMoves( results, WaMovePurposeEnum.TRANSFER_IN ) );
		assertEquals( "unexpected number of moves", 1, countMoves( results, WaMovePurposeEnum.HOUSEKEEPING ) );

		// Sequence 2 for 03XY000003 places it between the other two moves on the same crane.
		assertWorkerMoveSequence( results, "C03XYE", "03XY000001", 1 );
		assertWorkerMoveSequence( results, "C03XYE", "03XY000003", 2 );
		assertWorkerMoveSequence( results, "C03XYE", "03XY000002", 3 );
	}

	// The housekeeping move should be scheduled first and start immediately.
	public void testHousekeepingMovePushedForward() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testHousekeepingMovePushedForward.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		configProvider.setHousekeepingEnabled( true );

		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey, configProvider ).assertSuccess();
		IAscModel results = clearTimeShifts( testResults.getResultsModel() );

		// Verify restuls
		assertEquals( "unexpected number of moves", 1, countMoves( results, WaMovePurposeEnum.HOUSEKEEPING ) );
		// 03XY000003 must be first on the east crane and start within 5 seconds of the snapshot.
		assertWorkerMoveSequence( results, "C03XYE", "03XY000003", 1 );
		assertMoveStartsImmediately( results, "03XY000003" );
	}

	// The housekeeping move should shift so that it comes before the transfer-in move
	public void testHousekeepingMoveBeforeTransferIn() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testHousekeepingMoveBeforeTransferIn.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		configProvider.setHousekeepingEnabled( true );

		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey, configProvider ).assertSuccess();
		IAscModel results = clearTimeShifts( testResults.getResultsModel() );

		// Verify restuls
		assertEquals( "unexpected number of moves", 1, countMoves( results, WaMovePurposeEnum.HOUSEKEEPING ) );
		assertEquals( "unexpected number of moves", 1, countMoves( results, WaMovePurposeEnum.TRANSFER_IN ) );
		// 03XY000003 first and the transfer-in unit 03XY000002 second on the same crane.
		assertWorkerMoveSequence( results, "C03XYE", "03XY000003", 1 );
		assertWorkerMoveSequence( results, "C03XYE", "03XY000002", 2 );
		assertMoveStartsImmediately( results, "03XY000003" );
	}

	/**
	 * Runs the scheduler twice on the same stored block. First with housekeeping on and default
	 * settings, where 03XY000003 is first on the east crane. Then all units are limited to the
	 * west crane, every inbound move is tagged as vessel discharge, and inbound transfer times
	 * equal the snapshot time, so 03XY000001 becomes an async transfer. In that second run
	 * 03XY000003 drops to sequence 3 behind both transfer-in moves.
	 */
	public void testAsyncTransferInPreferredOverHousekeeping() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testAsyncTransferInPreferredOverHousekeeping.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		configProvider.setHousekeepingEnabled( true );

		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey, configProvider ).assertSuccess();
		IAscModel results = clearTimeShifts( testResults.getResultsModel() );

		assertEquals( "unexpected number of moves", 1, countMoves( results, WaMovePurposeEnum.HOUSEKEEPING ) );
		assertEquals( "unexpected number of moves", 2, countMoves( results, WaMovePurposeEnum.TRANSFER_IN ) );
		// Only the first unit's placement is checked in this run; the other two moves are only
		// counted.
		assertWorkerMoveSequence( results, "C03XYE", "03XY000003", 1 );



		// Repeat with all three units restricted to C03XYW and move1 made an async transfer at snapshot time
		AscTestConfigurationProvider configProvider1 = getAscidConfigProvider();
		// A second provider is fetched and configured for the second run; the first run's results
		// are not used after this point.
		configProvider1.setHousekeepingEnabled( true );

		// Forced crane assignment calculator.
		ForcedCraneAssignmentCalculator calculator = new ForcedCraneAssignmentCalculator();

		// Only C03XYW is allowed for these units
		calculator.setAllowedAssignment( "C03XYW", "03XY000001" );
		calculator.setAllowedAssignment( "C03XYW", "03XY000002" );
		calculator.setAllowedAssignment( "C03XYW", "03XY000003" );

		// Registers the forced-assignment calculator under the move-time calculator's name key and
		// interface, in place of the configured one.
		configProvider1.replaceCalculator( IMoveTimeCalculator.NAME_KEY, IMoveTimeCalculator.class, calculator );

		// Set move kind of all inbound moves to vessel discharge
		configProvider1.replaceComponent( AscMoveCategoryComponent.class, new AscMoveCategoryComponent() {
			// Runs the normal set-up first, then sets the move kind on the model's moves before
			// the component goes on processing.
			@Override
			protected void beforeProcess( IAscModelReaderContext inContext ) {
				super.beforeProcess( inContext );
				for( IAscMove m : inContext.getModel().getMoves() ) {
					// Only inbound moves are changed; the later category check expects the
					// "VesselDischarge" name key from this kind.
					if( m.isInboundMove() ) {
						m.setOptionalProperty( "WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslDisch );
					}
				}
			}
		} );

		// Now let's set the transfer time of the inbound to be exactly at snapshot time
		configProvider1.replaceComponent( AscidWorkInstructionComponent.class, new AscidWorkInstructionComponent() {
			// Returning the snapshot time for every inbound ITV makes the transfer time equal the
			// snapshot time in the assertion below.
			@Override
			@Nullable
			protected Date findTransferTimeForInboundItv( WorkInstruction inAscWi, ICandidateMove inAscMove ) {
				return getContext().getModel().getSnapshotTime();
			}
		} );

		// Same block key as the first run, so both runs start from the same stored scenario and
		// differ only in configuration.
		AscSchedulerTestResults testResults1 = runAscidScheduler( blockGkey, configProvider1 ).assertSuccess();
		IAscModel results1 = clearTimeShifts( testResults1.getResultsModel() );

		assertEquals( "unexpected number of moves", 1, countMoves( results1, WaMovePurposeEnum.HOUSEKEEPING ) );
		assertEquals( "unexpected number of moves", 2, countMoves( results1, WaMovePurposeEnum.TRANSFER_IN ) );
		IAscMove move1 = results1.findFirstMoveForUnit( "03XY000001" );
		// The transfer type must be async, with the interchange time equal to the snapshot time
		// set by the replaced component.
		assertTrue( "expecting async transfer " + move1, move1.getTransferType().isAsync() );
		assertEquals( "transfer time should match snapshot time " + move1, results1.getSnapshotTime(), move1.getTransportInterchangeTime() );
		assertEquals( "unexpected move category " + move1, "VesselDischarge", move1.getMoveCategory().getNameKey() );
		// Sequence 3 means the housekeeping move now follows both transfer-in moves on the west
		// crane.
		assertWorkerMoveSequence( results1, "C03XYW", "03XY000003", 3 );
	}

	/**
	 * Fails when the worker is not found, when the unit has no move, when the unit's first move is
	 * on another worker, or when its assigned sequence differs from inSequence; the tests use
	 * sequence 1 for the first move.
	 */
	protected void assertWorkerMoveSequence( IAscModel inModel, String inWorker, String inUnit, int inSequence ) {
		// The worker is looked up by name key. A null result fails with the
		// worker name.
		IAscWorker worker = inModel.getWorkers().findByNameKey( inWorker );
		assertNotNull( "cannot locate worker " + inWorker, worker );

		// Only the first move found for the unit is checked; any later moves of the same unit are
		// ignored.
		IAscMove move = inModel.findFirstMoveForUnit( inUnit );
		assertNotNull( "unit does not have any moves " + inUnit, move );
		// The worker found by name must equal the move's assigned worker, so an unassigned move
		// fails here too.
		assertEquals( "move was not assigned to worker " + move, worker, move.getAssignedWorker() );
		assertEquals( "move does not have correct sequence " + move, inSequence, move.getAssignedSequence() );
	}

	/**
	 * Fails when the unit has no move or when its first move starts more than 5 seconds after the
	 * model's snapshot time.
	 */
	protected void assertMoveStartsImmediately( IAscModel inModel, String inUnit ) {
		IAscMove move = inModel.findFirstMoveForUnit( inUnit );
		assertNotNull( "unit does not have any moves " + inUnit, move );

		// Start time in seconds relative to the snapshot; for example a start 3 seconds after the
		// snapshot gives 3 and passes, 6 fails. Only an upper bound is checked.
		int startTime = AscSchedulerUtils.getRelativeTimeSeconds( move.getStartTime(), inModel.getSnapshotTime() );
		assertTrue( "move does not start within 5 seconds " + move, startTime <= 5 );
	}

	// Assert that two moves do not overlap in sockets they use.
	protected void assertNonOverlappingMoves( AscSchedulerTestResults inTestResults, String inMove1, String inMove2 ) {
		// The socket calculator comes from the original snapshot's calculators, looked up by name
		// key and cast; the moves come from the results model.
		ISocketCalculator socketCalculator = ( ISocketCalculator )inTestResults.getOriginalSnapshot().getCalculators().getByName( ISocketCalculator.NAME_KEY );
		IAscMove move1 = inTestResults.getResultsModel().findFirstMoveForUnit( inMove1 );
		assertNotNull( "cannot locate move for " + inMove1, move1 );
		IAscMove move2 = inTestResults.getResultsModel().findFirstMoveForUnit( inMove2 );
		assertNotNull( "cannot locate move for " + inMove2, move2 );

		// Commons-lang IntRange orders its two bounds, so the inclusive range covers move1's
		// sockets whichever end is higher.
		IntRange range1 = new IntRange( socketCalculator.getSocketFor( move1.getStartWaypoint() ), socketCalculator.getSocketFor( move1.getEndWaypoint() ) );
		// Only move2's start and end sockets are tested against move1's range: move1 on sockets 3
		// to 7 and move2 on 8 to 10 passes, while move2 on 5 to 10 fails.
		assertFalse( "moves overlap", range1.containsInteger( socketCalculator.getSocketFor( move2.getStartWaypoint() ) ) );
		assertFalse( "moves overlap", range1.containsInteger( socketCalculator.getSocketFor( move2.getEndWaypoint() ) ) );
	}

	/**
	 * Changes the given model in place through each move's mutator and returns it so calls can be
	 * chained; a model with no moves comes back unchanged.
	 */
	protected IAscModel clearTimeShifts( IAscModel inModel ) {
		for( IAscMove move : inModel.getMoves() ) {
			move.getMutator().setTimeShift( 0L, TimeUnit.SECONDS );
		}

		return inModel;
	}

	/**
	 * Sets every row's cell in the inOperationType column to inValue through the column view's
	 * entries; an absent or empty column changes nothing.
	 */
	protected void setTimingPenalties( Table<String, String, Number> inPenalties, String inOperationType, int inValue ) {
		for( Map.Entry<String, Number> e : inPenalties.column( inOperationType ).entrySet() ) {
			e.setValue( inValue );
		}
	}

	// 03XY000001 is a rack transfer and 03XY000002 a direct transfer with a later transfer time.
	// The direct transfer is expected to be done first.
	public void testDirectInboundPreferredOverAsyncInbound() throws Exception {

		// 03XY000001 gets the earlier transfer time and remains a rack (async) transfer, while
		// 03XY000002's source stack has its rack status cleared so it becomes a direct transfer
		// with a later time.
		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testDirectInboundPreferredOverAsyncInbound.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		Serializable blockGkey = writeModelToDatabase( excelModel );

		// Offsets of -1000 and -700 relative to the snapshot time, so date1 is earlier than date2;
		// both are final so the anonymous component can use them.
		final Date date1 = AscSchedulerUtils.getAbsoluteTime( -1000, excelModel.getSnapshotTime() );
		final Date date2 = AscSchedulerUtils.getAbsoluteTime( -700, excelModel.getSnapshotTime() );

		// Clear the rack status of the stack the move of 03XY000002 starts from
		startHibernateWithAscUser();
		try {
			IAscMove move2 = excelModel.findFirstMoveForUnit( "03XY000002" );
			// The stored work instruction key is kept as an optional property on the spreadsheet
			// move and read back as a Long.
			Long wiGkey = ( Long )move2.getOptionalProperty( "NEW_WORK_INSTRUCTION_GKEY_PROPERTY" );
			WorkInstruction wi = WorkInstruction.hydrate( wiGkey );
			YardStack fromBin = YardStack.downcast( wi.getWiFromPosition().getPosBin() );
			StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus( fromBin );
			// Sets the rack flag of the move's source stack to false, finding or creating the
			// stack status first.
			StackStatusUtils.updateRackStatus( stackStatus, false );
		} finally {
			endHibernate();
		}

		// A fresh provider built on the default configuration, so only the component replaced
		// below differs from the defaults.
		AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider( AscTestUtils.getDefaultAscidConfigProvider() );

		configProvider.replaceComponent( AscidWorkInstructionComponent.class, new AscidWorkInstructionComponent() {
			@Override
			@Nullable
			protected Date findTransferTimeForInboundItv( WorkInstruction inAscWi, ICandidateMove inAscMove ) {
				// Chooses the time by whether the work instruction's description contains
				// 03XY000001: that unit gets date1 and every other inbound ITV gets date2.
				return inAscWi.describeWi().contains( "03XY000001" ) ? date1 : date2;
			}
		} );

		AscSchedulerTestResults testResults = runAscidScheduler( blockGkey, configProvider ).assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		IAscMove move1 = resultsModel.findFirstMoveForUnit( "03XY000001" );
		// The move with the earlier time must remain async and keep date1 as its interchange time.
		assertTrue( "expecting rack transfer", move1.getTransferType().isAsync() );
		assertEquals( "unexpected transfer time", date1, move1.getTransportInterchangeTime() );

		IAscMove move2 = resultsModel.findFirstMoveForUnit( "03XY000002" );
		assertFalse( "expecting direct transfer", move2.getTransferType().isAsync() );
		assertEquals( "unexpected transfer time", date2, move2.getTransportInterchangeTime() );

		// The direct transfer takes sequence 1 even though its transfer time, date2, is later than
		// the rack transfer's date1.
		assertEquals( "unexpected sequence for " + move2, 1, move2.getAssignedSequence() );
		assertEquals( "unexpected sequence for " + move1, 2, move1.getAssignedSequence() );
	}

	// 03XY000001 is marked as vessel load and 03XY000002 as vessel discharge. The lateness penalties are changed
	// so that the load move is done first.
	public void testLoadPreferredOverOutboundArgo91026() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscidExpectedBehaviorSaTestSuite.testLoadPreferredOverOutboundArgo91026.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider( AscTestUtils.getDefaultAscidConfigProvider() );

		// Only these four cells are overwritten, and all other move kinds keep their defaults.
		// Load late in SYNC_SOFT costs 9999.0 against 10 for the other cells, so the load
		// move is expected first.
		Table<String, ControlHorizTransferTypeEnum, Number> penalties = configProvider.getLatenessPenalties();
		penalties.put( "VesselLoad", ControlHorizTransferTypeEnum.SYNC_SOFT, 9999.0 );
		penalties.put( "VesselLoad", ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT, 10 );
		penalties.put( "VesselDischarge", ControlHorizTransferTypeEnum.SYNC_SOFT, 10 );
		penalties.put( "VesselDischarge", ControlHorizTransferTypeEnum.ASYNC_PUT_HARD, 10 );
		// The edited table is set back on the provider; later runs in this test read the changed
		// cells.
		configProvider.setLatenessPenalties( penalties );

		configProvider.replaceComponent( AscMoveCategoryComponent.class, new AscMoveCategoryComponent() {
			@Override
			protected void createCategories() throws BizViolation {
				IAscMove move1 = getContext().getModel().findFirstMoveForUnit( "03XY000001" );
				IAscMove move2 = getContext().getModel().findFirstMoveForUnit( "03XY000002" );
				move1.setOptionalProperty( "WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslLoad );
				move2.setOptionalProperty( "WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslDisch );
				super.createCategories();
			}
		} );

		AscSchedulerTestResults results = runAscidScheduler( blockGkey, configProvider ).assertSuccess();

		IAscMove move1 = results.getResultsModel().findFirstMoveForUnit( "03XY000001" );
		IAscMove move2 = results.getResultsModel().findFirstMoveForUnit( "03XY000002" );
		// Load move first, discharge second, as set by the penalty cells above.
		assertEquals( "unexpected sequence for " + move1, 1, move1.getAssignedSequence() );
		assertEquals( "unexpected sequence for " + move2, 2, move2.getAssignedSequence() );
	}

	/**
	 * Reads a scenario with mixed move kinds and turns on time-based constraints in the precedence
	 * tree calculator found in the provider. Two workers must each get at least one of the four
	 * moves, and their first moves must start at the same time.
	 */
	public void testPrecedenceTakesMoveKindIntoAccount() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscDispatchSaTestSuite.testMovePrecedenceMixedMoveKind.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		// DataSet up a test case
		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		configProvider.findCalculator( AscMovePrecedenceTree.class ).setTimeBasedConstraintsEnabled( true );

		AscSchedulerTestResults results = runAscidScheduler( blockGkey, configProvider ).assertSuccess();
		IAscModel resultsModel = results.getResultsModel();

		assertEquals( "unexpected number of moves", 4, resultsModel.getMoves().size() );
		IndexSet<IAscWorker> ascWorkers = resultsModel.getWorkers();
		assertEquals( "unexpected number of workers", 2, ascWorkers.size() );
		// Workers are taken by position in the index set's iteration order; the test only needs
		// two different workers.
		IAscWorker worker1 = Iterables.get( ascWorkers, 0 );
		IAscWorker worker2 = Iterables.get( ascWorkers, 1 );
		assertFalse( "worker has zero moves " + worker1, worker1.getAssignedMoves().isEmpty() );
		assertFalse( "worker has zero moves " + worker2, worker2.getAssignedMoves().isEmpty() );
		// The first assigned move of each worker must share a start time, so neither crane waits
		// for the other.
		assertEquals( "start times should match", worker1.getAssignedMoves().get( 0 ).getStartTime(), worker2.getAssignedMoves().get( 0 ).getStartTime() );
	}

	/**
	 * Gives two containers that share an ITV estimated move times 20 and 40 seconds from now on
	 * their AGV instructions. It then checks that the single crane handles the earlier one first
	 * and that each crane move's interchange time is its estimated move time minus the arrival
	 * offset.
	 */
	public void testMoveSequenceBasedOnMoveTimeForOutboundItv() throws Exception {

		final String filepath = "testdata/ascdata/id/singleTestCases/AscDispatchSaTestSuite.testMoveSequenceBasedOnMoveTimeForOutboundItv.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		final Serializable blockGkey = writeModelToDatabase( excelModel );

		// Arrays let the session lambdas write results that the outer method reads later; index 0
		// holds 01XY227900 and index 1 holds 07XY337855.
		final Long[] ascWiGkeys = new Long[ 2 ];
		final Long[] agvWiGkeys = new Long[ 2 ];
		final Date[] emts = new Date[ 2 ];

		// Truncated to whole seconds, so each derived estimated move time is now plus an exact
		// number of seconds.
		final Date now = DateUtils.truncate( ArgoUtils.timeNow(), Calendar.SECOND );

		// Modify EMT of two wis - they have the same ITV but different EMTs
		sessionForYard1111().invokeRunnable( () -> {
			List<WorkInstruction> wis = AscTestUtils.findWorkInstructionForContainer( "01XY227900", WiMoveStageEnum.PLANNED );
			assertNotNull( wis );
			// Each container must have exactly two planned work instructions, one for the AGV and
			// one for the crane.
			assertEquals( wis.size(), 2 );

			// The WI without an EMT is the AGV WI
			for( WorkInstruction wi : wis ) {
				if( wi.getWiEstimatedMoveTime() == null ) {
					// The AGV instruction for the first container gets now + 20 s, earlier than
					// the second container's now + 40 s.
					emts[ 0 ] = DateUtils.addSeconds( now, 20 );
					wi.setEstimatedMoveTime( emts[ 0 ] );
					agvWiGkeys[ 0 ] = wi.getWiGkey();
				} else {
					// The other instruction, which already has a time, is the crane's, and its key
					// is kept to find its candidate move later.
					ascWiGkeys[ 0 ] = wi.getWiGkey();
				}
			}

		} ).throwIfError();

		sessionForYard1111().invokeRunnable( () -> {
			List<WorkInstruction> wis = AscTestUtils.findWorkInstructionForContainer( "07XY337855", WiMoveStageEnum.PLANNED );
			assertNotNull( wis );
			assertEquals( wis.size(), 2 );

			// The WI without an EMT is the AGV WI
			for( WorkInstruction wi : wis ) {
				if( wi.getWiEstimatedMoveTime() == null ) {
					// The second container's AGV instruction gets now + 40 s, 20 seconds after the
					// first.
					emts[ 1 ] = DateUtils.addSeconds( now, 40 );
					wi.setEstimatedMoveTime( emts[ 1 ] );
					agvWiGkeys[ 1 ] = wi.getWiGkey();
				} else {
					ascWiGkeys[ 1 ] = wi.getWiGkey();
				}
			}
		} ).throwIfError();

		// The crane should move the container with the earlier EMT first
		AscSchedulerTestResults results = runAscidScheduler( blockGkey ).assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		IndexSet<IAscWorker> ascWorkers = resultsModel.getWorkers();
		// Only one crane works in this scenario; the container with the +20 s time must come
		// first.
		assertEquals( "unexpected number of workers", 1, ascWorkers.size() );
		IAscWorker worker = Iterables.get( ascWorkers, 0 );
		assertWorkerMoveSequence( resultsModel, "C07XYW", "01XY227900", 1 );
		assertWorkerMoveSequence( resultsModel, "C07XYW", "07XY337855", 2 );

		// The transport interchange time of each ASC move should be its EMT minus the AHT arrival offset
		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		sessionForYard1111().invokeRunnable( () -> {
			for( int i = 0; i < emts.length; i++ ) {

				AscSchedulerAgvUtil agvUtil = new AscSchedulerAgvUtil();

				// The candidate move is looked up by the crane work instruction key captured
				// above.
				ICandidateMove candidateMove = results.getCandidateMoveForWi( ascWiGkeys[i] );

				// The arrival offset is in seconds and subtracted: with an estimated move time of
				// now + 20 s and an offset of 5, the expected time is now + 15 s.
				Date expected = DateUtils.addSeconds( emts[i], -configProvider.getAhtArrivalTimeOffsetFromMoveTime() );
				assertEquals( "The candidate move transport interchange time should be equal to the expected value", expected,
						candidateMove.getTransportInterchangeTime() );
			}

		} ).throwIfError();
	}
}
