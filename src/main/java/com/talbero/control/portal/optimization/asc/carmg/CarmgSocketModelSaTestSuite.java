/*
 * Runs crane scheduling scenarios loaded from spreadsheet models and checks which crane each
 * unit's move goes to, which socket a move's end points fall in, how many moves come out and when
 * moves or wait steps start. Most tests hand a file path to runCarmgModelAndSaveResults,
 * optionally with a provider from getCarmgConfigProvider that has a calculator replaced. The rest
 * read the model with AscTestUtils.readImminentDispatchModel, edit it or the provider in memory,
 * store it with writeModelToDatabase and pass the returned block key to runCarmgScheduler. Two
 * protected assertion helpers at the end check the results model that each run returns.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.google.common.collect.Table;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.AscRemoteOperatorComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.ForcedCraneAssignmentCalculator;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * These tests run CARMG socket models read from spreadsheets. Some tests perform a specific modification to the model or the
 * configuration before running it, and then check the results.
 */
public class CarmgSocketModelSaTestSuite extends BaseAscDataTestCase {


	/**
	 * Passes the test name straight to the base test case.
	 */
	public CarmgSocketModelSaTestSuite ( String inS ) {
		super( inS );
	}

	/**
	 * This is just a high-level/sanity test to verify that the model processes correctly with two cranes
	 */
	public void testTwoCranesWithMovesIntoOpposingAreas() throws Exception {
		// Expected pairing: the west crane C04XYW takes unit 04XY000002 and the east crane C04XYE
		// takes 04XY000001, so the lower unit number goes east here.
		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testTwoCranesWithMovesIntoOpposingAreas.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath );

		IAscModel resultsModel = results.getResultsModel();

		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";
		String westMoveAssignment = "04XY000002";
		String eastMoveAssignment = "04XY000001";

		// Each call checks only the first planned move in the worker's list, so this pins which
		// move a crane does first, not every move it gets.
		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
	}

	/**
	 * A variation of the input of {@link #testTwoCranesWithMovesIntoOpposingAreas()}.
	 * We expect that we get the same results.
	 */
	public void testTwoCranesWithMovesIntoSimilarAreas() throws Exception {
		// Same worker ids and expected pairing as the opposing-areas test; only the spreadsheet
		// differs.
		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testTwoCranesWithMovesIntoSimilarAreas.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath );

		IAscModel resultsModel = results.getResultsModel();

		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";
		String westMoveAssignment = "04XY000002";
		String eastMoveAssignment = "04XY000001";

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
	}


	/**
	 * A variation of {@link #testTwoCranesWithMovesIntoSimilarAreas()} with the moves in distinct areas. We expect that we get
	 * the same results.
	 */
	public void testTwoCranesWithMovesIntoDistinctAreas() throws Exception {
		// Again the same expected pairing, so a change here that breaks only one of these three
		// tests points at the input layout rather than at the assertions.
		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testTwoCranesWithMovesIntoDistinctAreas.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath );

		IAscModel resultsModel = results.getResultsModel();

		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";
		String westMoveAssignment = "04XY000002";
		String eastMoveAssignment = "04XY000001";

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
	}


	/**
	 * Three cranes with all moves going in one direction; each crane should get its own move.
	 */
	public void testThreeCranesAllMovingInOneDirection() throws Exception {
		// With three cranes the pairing follows the unit numbers from west to east: W takes
		// 000001, M takes 000002, E takes 000003.
		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testThreeCranesAllMovingInOneDirection.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath );

		IAscModel resultsModel = results.getResultsModel();

		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";
		String middleWorkerId = "C04XYM";
		String westMoveAssignment = "04XY000001";
		String eastMoveAssignment = "04XY000003";
		String middleMoveAssignment = "04XY000002";

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, middleWorkerId, middleMoveAssignment );
	}


	/**
	 * Three cranes where the end cranes need to approach one another
	 */
	public void testThreeCranesEndCranesApproachingOneAnother() throws Exception {
		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testThreeCranesEndCranesApproachingOneAnother.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath );

		IAscModel resultsModel = results.getResultsModel();

		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";
		String middleWorkerId = "C04XYM";
		String westMoveAssignment = "04XY000001";
		String eastMoveAssignment = "04XY000003";
		String middleMoveAssignment = "04XY000002";

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, middleWorkerId, middleMoveAssignment );
	}

	/**
	 * Another version of {@link #testThreeCranesEndCranesApproachingOneAnother()} in which some of the moves are reversed so that
	 * the end cranes are working in opposite directions.
	 */
	public void testThreeCranesEndCranesMovingInOppositeDirections() throws Exception {
		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testThreeCranesEndCranesMovingInOppositeDirections.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath );

		IAscModel resultsModel = results.getResultsModel();

		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";
		String middleWorkerId = "C04XYM";
		String westMoveAssignment = "04XY000001";
		String eastMoveAssignment = "04XY000003";
		String middleMoveAssignment = "04XY000002";

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, middleWorkerId, middleMoveAssignment );
	}

	/**
	 * Both end cranes are moving in the same direction. The middle is moving in a different direction however.
	 */
	public void testThreeCranesEndCranesSameDirectionMiddleDifferent() throws Exception {
		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testThreeCranesEndCranesSameDirectionMiddleDifferent.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath );

		IAscModel resultsModel = results.getResultsModel();

		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";
		String middleWorkerId = "C04XYM";
		String westMoveAssignment = "04XY000001";
		String eastMoveAssignment = "04XY000003";
		String middleMoveAssignment = "04XY000002";

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, middleWorkerId, middleMoveAssignment );
	}

	/**
	 * Verifies that the moves are assigned to all three unladen cranes and that each of these moves starts soon.
	 */
	public void testUnladenThreeCranesNoOverlap() throws Exception {
		// This scenario runs without a replaced calculator, so the scheduler is free to choose the
		// pairing it then asserts.
		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testUnladenThreeCranesNoOverlap.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath );

		IAscModel resultsModel = results.getResultsModel();

		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";
		String middleWorkerId = "C04XYM";
		String westMoveAssignment = "04XY000001";
		String eastMoveAssignment = "04XY000003";
		String middleMoveAssignment = "04XY000002";

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, middleWorkerId, middleMoveAssignment );

		// Beyond the pairing, each of the three moves must start less than 15 seconds after the
		// time read inside the helper.
		assertMoveStartsSoon( resultsModel, westMoveAssignment );
		assertMoveStartsSoon( resultsModel, eastMoveAssignment );
		assertMoveStartsSoon( resultsModel, middleMoveAssignment );
	}


	/**
	 * This test verifies that unladen cranes will drive to their jobs, with each crane forced onto its own move.
	 */
	public void testUnladenTwoCranesAllDriveToJobs() throws Exception {
		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";

		String westMoveAssignment = "04XY000001";
		String eastMoveAssignment = "04XY000003";

		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testUnladenTwoCranesAllDriveToJobs.xlsx";
		// The provider has to be configured before it is passed to runCarmgModelAndSaveResults
		// below, since that call is where the scheduler receives it.
		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();

		// Only the two listed worker-unit pairs are set as allowed, so the assertions below check
		// that the run kept to these forced pairs.
		ForcedCraneAssignmentCalculator calculator = new ForcedCraneAssignmentCalculator();
		calculator.setAllowedAssignment( westWorkerId, westMoveAssignment );
		calculator.setAllowedAssignment( eastWorkerId, eastMoveAssignment );
		// The forced-assignment calculator is registered under the move time calculator's name
		// key, replacing the one the CARMG provider would otherwise use.
		configProvider.replaceCalculator( IMoveTimeCalculator.NAME_KEY, IMoveTimeCalculator.class, calculator );

		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath, configProvider );

		IAscModel resultsModel = results.getResultsModel();

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
	}

	/**
	 * Two unladen cranes whose laden moves end close to each other. Verifies that the end waypoints of both moves reside in the
	 * same socket and that each crane is assigned its forced move.
	 */
	public void testUnladenTwoCranesLadenMovesClose() throws Exception {
		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";

		String westMoveAssignment = "04XY000001";
		String eastMoveAssignment = "04XY000003";


		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testUnladenTwoCranesLadenMovesClose.xlsx";

		ForcedCraneAssignmentCalculator calculator = new ForcedCraneAssignmentCalculator();
		calculator.setAllowedAssignment( westWorkerId, westMoveAssignment );
		calculator.setAllowedAssignment( eastWorkerId, eastMoveAssignment );

		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		configProvider.replaceCalculator( IMoveTimeCalculator.NAME_KEY, IMoveTimeCalculator.class, calculator );
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath, configProvider );

		IAscModel resultsModel = results.getResultsModel();

		// The end waypoints come from the results model, found through the first move recorded for
		// each unit id.
		IAscWaypoint westEndWaypoint = resultsModel.findFirstMoveForUnit( "04XY000001" ).getEndWaypoint();
		IAscWaypoint eastEndWaypoint = resultsModel.findFirstMoveForUnit( "04XY000003" ).getEndWaypoint();

		// The socket calculator is looked up by name in the calculators of the original snapshot,
		// not of the results, so the sockets are computed with the configuration the run started
		// from.
		ISocketCalculator socketCalculator = (ISocketCalculator) results.getOriginalSnapshot().getCalculators().getByName( ISocketCalculator.NAME_KEY );
		int westEndSocket = socketCalculator.getSocketFor( westEndWaypoint );
		int eastEndSocket = socketCalculator.getSocketFor( eastEndWaypoint );

		// Both sockets are plain ints, so == compares socket numbers directly; equal numbers mean
		// the two laden moves finish in the same socket.
		assertTrue(
				"The end waypoint for 04XY000003 and 04XY000001 should reside in the same socket",
				westEndSocket == eastEndSocket
		);

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
	}

	/**
	 * A case where an unladen single move and a laden move overlap each other. Verifies that each crane is assigned its forced
	 * move.
	 */
	public void testTwoCranesLadenCollidesWithUnladenMoveStep() throws Exception {
		String westWorkerId = "C04XYW";
		String eastWorkerId = "C04XYE";

		String westMoveAssignment = "04XY000001";
		String eastMoveAssignment = "04XY000003";

		String filePath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testTwoCranesLadenCollidesWithUnladenMoveStep.xlsx";

		// Same forced pairs as the previous two tests: W to 000001 and E to 000003.
		ForcedCraneAssignmentCalculator calculator = new ForcedCraneAssignmentCalculator();
		calculator.setAllowedAssignment( westWorkerId, westMoveAssignment );
		calculator.setAllowedAssignment( eastWorkerId, eastMoveAssignment );

		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		configProvider.replaceCalculator( IMoveTimeCalculator.NAME_KEY, IMoveTimeCalculator.class, calculator );
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filePath, configProvider );

		IAscModel resultsModel = results.getResultsModel();

		assertMoveAssignedToWorker( resultsModel, westWorkerId, westMoveAssignment );
		assertMoveAssignedToWorker( resultsModel, eastWorkerId, eastMoveAssignment );
	}

	/**
	 * This is a test for intra-yard moves that start/end in the same socket, but the moves are in different blocks.
	 */
	public void testIntrastackMovesCrossBlockStartAndEndSameSocket() throws Exception {
		// The expected pairing is W to 03XY000001 and E to 03XY000002, checked before the socket
		// comparisons.
		String filepath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testIntrastackMovesCrossBlockStartAndEndSameSocket.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filepath );

		IAscModel resultsModel = results.getResultsModel();

		assertMoveAssignedToWorker( resultsModel, "C03XYW", "03XY000001" );
		assertMoveAssignedToWorker( resultsModel, "C03XYE", "03XY000002" );

		// Moves are fetched by unit id from the results model so the waypoints are those after
		// scheduling.
		IAscMove move1 = resultsModel.findFirstMoveForUnit( "03XY000001" );
		IAscMove move2 = resultsModel.findFirstMoveForUnit( "03XY000002" );

		ISocketCalculator socketCalculator = (ISocketCalculator) results.getOriginalSnapshot().getCalculators().getByName( ISocketCalculator.NAME_KEY );

		// The two moves must share both their start socket and their end socket even though they
		// are in different blocks.
		assertEquals(
				"moves should have the same start socket",
				socketCalculator.getSocketFor( move1.getStartWaypoint() ),
				socketCalculator.getSocketFor( move2.getStartWaypoint() )
		);

		assertEquals(
				"moves should have the same end socket",
				socketCalculator.getSocketFor( move1.getEndWaypoint() ),
				socketCalculator.getSocketFor( move2.getEndWaypoint() )
		);
	}

	/**
	 * Same model as {@link #testIntrastackMovesCrossBlockStartAndEndSameSocket()}, but the start and end waypoints of the first
	 * move are swapped so this test mirrors the cases.
	 */
	public void testIntrastackMovesCrossBlockStartAndEndSameSocket2() throws Exception {
		// Reads the same spreadsheet as the previous test; the model is edited in memory and
		// stored before the scheduler runs.
		String filepath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testIntrastackMovesCrossBlockStartAndEndSameSocket.xlsx";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );
		IAscMove move1 = excelModel.findFirstMoveForUnit( "03XY000001" );

		// The old start is held in temp because setting the start first overwrites it, and the end
		// then needs that old value.
		IAscWaypoint temp = move1.getStartWaypoint();
		move1.getMutator().setStartWaypoint( move1.getEndWaypoint() );
		move1.getMutator().setEndWaypoint( temp );

		// The unit's last known waypoint is moved to the new start so the unit's position agrees
		// with the swapped move.
		move1.getUnit().getMutator().setLastKnownWaypoint( move1.getStartWaypoint() );

		// writeModelToDatabase returns the block key that runCarmgScheduler uses to load the
		// stored model.
		Serializable blockGkey = writeModelToDatabase( excelModel );
		AscSchedulerTestResults results = runCarmgScheduler( blockGkey );

		IAscModel resultsModel = results.getResultsModel();
		// The run must succeed before the pairing is checked, and the expected pairing stays the
		// same as in the unswapped case.
		results.assertSuccess();

		assertMoveAssignedToWorker( resultsModel, "C03XYW", "03XY000001" );
		assertMoveAssignedToWorker( resultsModel, "C03XYE", "03XY000002" );
	}

	/**
	 * Two cranes with forced assignments and a precedence chain that alternates between them. Verifies that all six moves are
	 * scheduled.
	 */
	public void testTwoCranesFightingOverTheMiddle() throws Exception {
		String filepath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testTwoCranesFightingOverTheMiddle.xlsx";

		// West may take only the odd units and east only the even ones, so each crane has three
		// candidate moves.
		ForcedCraneAssignmentCalculator calculator = new ForcedCraneAssignmentCalculator();
		calculator.setAllowedAssignment( "C03XYW", "03XY000001" );
		calculator.setAllowedAssignment( "C03XYW", "03XY000003" );
		calculator.setAllowedAssignment( "C03XYW", "03XY000005" );

		calculator.setAllowedAssignment( "C03XYE", "03XY000002" );
		calculator.setAllowedAssignment( "C03XYE", "03XY000004" );
		calculator.setAllowedAssignment( "C03XYE", "03XY000006" );

		// The anonymous tree first runs the normal initialisation, then adds the chain 000001 then
		// 000002 then 000003, which alternates W, E, W; units 000004 to 000006 get no added
		// relation.
		AscMovePrecedenceTree pTree = new AscMovePrecedenceTree() {
			@Override
			public void init( IAscModel inModel, IAscConfigurationProvider inConfigProvider ) {
				super.init( inModel, inConfigProvider );
				// Moves are looked up in the model passed to init, so the relations refer to the
				// model being scheduled.
				addPrecedenceRelation( inModel.findFirstMoveForUnit( "03XY000001" ), inModel.findFirstMoveForUnit( "03XY000002" ) );
				addPrecedenceRelation( inModel.findFirstMoveForUnit( "03XY000002" ), inModel.findFirstMoveForUnit( "03XY000003" ) );
			}
		};


		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		configProvider.replaceCalculator( IMoveTimeCalculator.NAME_KEY, IMoveTimeCalculator.class, calculator );
		// The tree is registered under the precedence tree key with AscMovePrecedenceTree as its
		// type, next to the forced calculator.
		configProvider.replaceCalculator( IPrecedenceTree.NAME_KEY, AscMovePrecedenceTree.class, pTree );

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );
		Serializable blockGkey = writeModelToDatabase( excelModel );
		AscSchedulerTestResults results = runCarmgScheduler( blockGkey, configProvider );

		IAscModel model = results.getResultsModel();
		// Only the move count is checked: all six moves must be in the results model, for example
		// none lost by the alternating chain.
		assertEquals( "unexpected number of moves", 6, model.getMoves().size() );
	}

	/**
	 * Very similar to {@link #testTwoCranesFightingOverTheMiddle()} except with three cranes, the middle crane sharing the
	 * precedence chain with the west crane.
	 */
	public void testThreeCranesFightingOverTheMiddle() throws Exception {
		String filepath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testThreeCranesFightingOverTheMiddle.xlsx";

		// Each crane may take two units: W takes 000001 and 000003, M takes 000005 and 000002, E
		// takes 000004 and 000006.
		ForcedCraneAssignmentCalculator calculator = new ForcedCraneAssignmentCalculator();
		calculator.setAllowedAssignment( "C03XYW", "03XY000001" );
		calculator.setAllowedAssignment( "C03XYW", "03XY000003" );

		calculator.setAllowedAssignment( "C03XYM", "03XY000005" );
		calculator.setAllowedAssignment( "C03XYM", "03XY000002" );

		calculator.setAllowedAssignment( "C03XYE", "03XY000004" );
		calculator.setAllowedAssignment( "C03XYE", "03XY000006" );

		AscMovePrecedenceTree pTree = new AscMovePrecedenceTree() {
			@Override
			public void init( IAscModel inModel, IAscConfigurationProvider inConfigProvider ) {
				super.init( inModel, inConfigProvider );
				// The chain runs 000005 (M), 000001 (W), 000002 (M), 000003 (W), so the middle and
				// west cranes take turns while the east crane's two units are left unlinked.
				addPrecedenceRelation( inModel.findFirstMoveForUnit( "03XY000005" ), inModel.findFirstMoveForUnit( "03XY000001" ) );
				addPrecedenceRelation( inModel.findFirstMoveForUnit( "03XY000001" ), inModel.findFirstMoveForUnit( "03XY000002" ) );
				addPrecedenceRelation( inModel.findFirstMoveForUnit( "03XY000002" ), inModel.findFirstMoveForUnit( "03XY000003" ) );
			}
		};


		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		configProvider.replaceCalculator( IMoveTimeCalculator.NAME_KEY, IMoveTimeCalculator.class, calculator );
		configProvider.replaceCalculator( IPrecedenceTree.NAME_KEY, AscMovePrecedenceTree.class, pTree );

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );
		Serializable blockGkey = writeModelToDatabase( excelModel );
		AscSchedulerTestResults results = runCarmgScheduler( blockGkey, configProvider );

		IAscModel model = results.getResultsModel();
		// As in the two-crane case, the check is that all six moves appear in the results model.
		assertEquals( "unexpected number of moves", 6, model.getMoves().size() );
	}


	/**
	 * Runs one spreadsheet with the default CARMG configuration and expects exactly two moves in
	 * the results.
	 */
	public void testSocketConstraintsForOneCrane() throws Exception {
		String filepath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testSocketConstraintsForOneCrane.xlsx";
		AscSchedulerTestResults results = runCarmgModelAndSaveResults( filepath );
		IAscModel model = results.getResultsModel();
		assertEquals( "unexpected number of moves", 2, model.getMoves().size() );
	}

	/**
	 * A model with three cranes. The idle penalty is increased substantially and the TZWait costs are reduced, the remote
	 * operator component is disabled and the transport interchange times are forced. The test verifies that a crane does in fact
	 * do a TZWait of more than four minutes before the move for 03XY000002.
	 */
	public void testTzWaitAgainstIntrastack() throws Exception {
		String filepath = "testdata/ascdata/carmg/socket/CarmgSocketModelSaTestSuite.testTzWaitAgainstIntrastack.xlsx";
		// The model is stored before the provider is changed; the provider only takes effect when
		// runCarmgScheduler is called.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel( filepath );

		Serializable blockGkey = writeModelToDatabase( excelModel );

		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();

		// In the timing penalty table the column key names a penalty kind such as TZWait or Idle.
		Table<String, String, Number> timingPenalties = configProvider.getTimingPenalties();
		// Each row's TZWait penalty is set to 0.0 through the column view's entries, so a TZWait
		// costs nothing.
		for ( Map.Entry<String, Number> e : timingPenalties.column( "TZWait" ).entrySet() ) {
			e.setValue( 0.0 );
		}

		// Each row's Idle penalty is set to 1000.0, which makes idling far more costly than a
		// TZWait.
		for ( Map.Entry<String, Number> e : timingPenalties.column( "Idle" ).entrySet() ) {
			e.setValue( 1000.0 );
		}

		// The edited table is passed back to the provider so the run uses these penalties.
		configProvider.setTimingPenalties( timingPenalties );

		// The remote operator component is replaced by a subclass whose isEnabled always returns
		// false, so the reader skips it for this run.
		configProvider.replaceComponent( AscRemoteOperatorComponent.class, new AscRemoteOperatorComponent() {
			@Override
			public boolean isEnabled( IAscModelReaderContext inContext ) {
				return false;
			}
		} );

		// Only the middle crane may take 000001 and 000002.
		ForcedCraneAssignmentCalculator calculator = new ForcedCraneAssignmentCalculator();
		calculator.setAllowedAssignment( "C03XYM", "03XY000001" );
		calculator.setAllowedAssignment( "C03XYM", "03XY000002" );

		calculator.setAllowedAssignment( "C03XYW", "03XY000003" );
		// Units 000003 and 000004 are each allowed for both W and E, so the scheduler decides
		// which end crane takes them.
		calculator.setAllowedAssignment( "C03XYE", "03XY000003" );

		calculator.setAllowedAssignment( "C03XYW", "03XY000004" );
		calculator.setAllowedAssignment( "C03XYE", "03XY000004" );

		configProvider.replaceCalculator( IMoveTimeCalculator.NAME_KEY, IMoveTimeCalculator.class, calculator );
		// 000001 must come before each of the other three moves, so 000002 to 000004 all wait on
		// it.
		configProvider.replaceCalculator( IPrecedenceTree.NAME_KEY, AscMovePrecedenceTree.class, new AscMovePrecedenceTree() {
			@Override
			public void init( IAscModel inModel, IAscConfigurationProvider inConfigProvider ) {
				super.init( inModel, inConfigProvider );
				addPrecedenceRelation( inModel.findFirstMoveForUnit( "03XY000001" ), inModel.findFirstMoveForUnit( "03XY000002" ) );
				addPrecedenceRelation( inModel.findFirstMoveForUnit( "03XY000001" ), inModel.findFirstMoveForUnit( "03XY000003" ) );
				addPrecedenceRelation( inModel.findFirstMoveForUnit( "03XY000001" ), inModel.findFirstMoveForUnit( "03XY000004" ) );
			}

		} );

		// The added reader component runs while the scheduler reads the model and overwrites two
		// transport interchange times on the model it reads.
		configProvider.addModelReaderComponent( new AbstractAscModelReaderComponent() {
			@Override
			protected void doRun( IAscModelReaderContext inContext ) throws BizViolation {
				// 000001's interchange time is the moment the component runs.
				inContext.getModel().findFirstMoveForUnit( "03XY000001" ).getMutator().setTransportInterchangeTime( new Date() );
				// 000002's interchange time is five minutes after that, that is now plus 300000
				// ms, which is what should force a wait of more than four minutes before it.
				inContext.getModel().findFirstMoveForUnit( "03XY000002" ).getMutator().setTransportInterchangeTime( new Date( System.currentTimeMillis() + TimeUnit.MINUTES.toMillis( 5 ) ) );
			}

			@Override
			protected Logger getLogger() {
				// Logging for this component goes to this test class's logger.
				return Logger.getLogger( CarmgSocketModelSaTestSuite.class );
			}
		});

		AscSchedulerTestResults results = runCarmgScheduler( blockGkey, configProvider );
		// The run must succeed before the moves are inspected.
		results.assertSuccess();

		IAscModel resultsModel = results.getResultsModel();
		// All four moves must be present in the results model.
		assertEquals( "unexpected number of moves", 4, resultsModel.getMoves().size() );

		IAscMove move = resultsModel.findFirstMoveForUnit( "03XY000002" );
		assertNotNull( "could not locate move for 03XY000002", move );
		IAscMoveStep step = move.getMoveStep( "TZWait" );
		// The threshold is TimeUnit.MINUTES.toSeconds(4), that is 240, so a TZWait step of
		// duration 241 passes and 240 fails; the step is included in the message to show its
		// actual values.
		assertTrue( "idle step should be longer " + step, step.getDuration() > TimeUnit.MINUTES.toSeconds( 4 ) );
	}



	/**
	 * Fails with a message if the worker id is unknown, if the worker has no assigned planned
	 * moves, or if the first planned move is for another unit.
	 */
	protected void assertMoveAssignedToWorker( @NotNull IAscModel inResultsModel, @NotNull String inWorkerId, @NotNull String inUnitId ) {
		IAscWorker worker = inResultsModel.getWorkers().findByNameKey( inWorkerId );
		assertNotNull( "cannot locate worker: " + inWorkerId, worker );

		List<IAscMove> assignedPlannedMoves = worker.getAssignedPlannedMoves();
		assertFalse( "There should be at least one assigned and planned move for " + inWorkerId, assignedPlannedMoves.isEmpty() );

		// Only index 0 is compared: for a worker planned with units A then B, expecting B fails
		// even though B is assigned.
		String unitAssignedToWorker = assignedPlannedMoves.get( 0 ).getUnit().getNameKey();
		assertEquals( "The wrong move was assigned to " + inWorkerId, inUnitId, unitAssignedToWorker );
	}


	/**
	 * Verifies that the move start time is within the next 15 seconds.
	 */
	protected void assertMoveStartsSoon( @NotNull IAscModel inResultsModel, @NotNull String inUnitId ) {
		// The reference time is taken when the helper runs, after the scheduler has finished, so
		// run time counts against the 15 seconds.
		Date now = ArgoUtils.timeNow();

		// The move is looked up by unit id in the results model.
		IAscMove move = inResultsModel.findFirstMoveForUnit( inUnitId );

		// A move that starts before now gives a negative difference, which also passes the check
		// below.
		long diffInMillis = move.getStartTime().getTime() - now.getTime();
		// The conversion truncates toward zero: 14999 ms becomes 14 s and passes, while 15000 ms
		// becomes 15 s and fails.
		long diffInSec = TimeUnit.SECONDS.convert( diffInMillis, TimeUnit.MILLISECONDS );

		// The message reports the difference in whole seconds so a failing run shows how late the
		// move starts.
		assertTrue(
				"The move for " + inUnitId + " does not start within the next 15 seconds [actual=" + diffInSec + "s]",
				diffInSec < 15
		);
	}
}
