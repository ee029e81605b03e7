/*
 * Parameterized JUnit suite that checks how the RTG dispatcher treats outbound vessel-load moves
 * depending on where their carry truck is, run once with auto trucks and once without. Each test
 * builds a lane model with RtgModelBuilder, writes it through harness(), runs the dispatcher one
 * or more times, and asserts on the returned dispatch requests or on entities read inside
 * session().openAndRun. Where a move's truck is not at its transfer point, the expected failure
 * key depends on _useAutoTruck: the ITV-swap key with auto trucks, the truck-not-close-enough key
 * otherwise. Two scenarios are shared helpers taking a Function<Long, WorkflowExecution>, so each
 * runs both through this::execute and through WorkflowExecution.create.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgDispatchTestConfigProvider;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.AutoRtgWorkflowEmulator;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Verify an outbound move carry CHE gets close to the transfer point.
 *
 */
@RunWith( Parameterized.class )
public class RtgOutboundCarryCheAtTpSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Filled by the Parameterized runner from index 0 of each row that parameters() returns; every
	 * builder call below passes it on through useAutoTruck.
	 */
	@Parameterized.Parameter( 0 )
	public Boolean _useAutoTruck;

	@Parameterized.Parameters( name = "useAutoTruck = {0}" )
	public static Collection<Object[]> parameters() {
		// Two rows, so every test method runs twice: once with auto trucks and once with manual
		// trucks.
		return Arrays.asList(new Object[][]{{Boolean.TRUE},{Boolean.FALSE}});
	}

	/**
	 * Runs before each test, for both parameter values.
	 */
	@Before
	public void setupLoggers() {
		// The whole dispatch2 package logs at DEBUG, plus the named finders, the manager and the
		// workflow emulator, so each dispatch decision shows in the test log.
		_loggers.setLevel( "com.talbero.control.business.dispatch2", Level.DEBUG );
		_loggers.setLevel( ControlManagerPea.class, Level.DEBUG );
		_loggers.setLevel( CandidateUtrForOutboundAscMoveFinder.class, Level.DEBUG );
		_loggers.setLevel( RtgUtrForOutboundMoveFinder.class, Level.DEBUG );
		_loggers.setLevel( AutoRtgWorkflowEmulator.class, Level.DEBUG );
	}


	/**
	 * Verify the carry CHE of the dispatched move ends up at the RTG destination position.
	 */
	@Test
	public void testOutboundTtArrivedInRange() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Both destinations are in transfer row T1, at bays 5 and 6; move1's truck is recorded at
		// bay 7 instead of at its bay 5 destination.
		ICoordinate tz1 = builder.coordinate( "T1", 5, 1, 1 );
		ICoordinate tz2 = builder.coordinate( "T1", 6, 1, 1 );
		ICoordinate truckLastKnownPos = builder.coordinate( "T1", 7, 1, 1 );

		// move1's truck has arrived, but at bay 7, two bays away from tz1.
		IRtgMove move1 = builder.createOutboundMove()
								.withMoveKind( WiMoveKindEnum.VeslLoad )
								.from( builder.coordinate( "A1", 5, 1, 1 ) )
								.to( tz1 )
								.assignTo( builder.lastCrane() )
								.useAutoTruck( _useAutoTruck )
								.withTruckArrivedAt( truckLastKnownPos )
								.writeRtgMoveEntity();
		// The second move's truck has been at its own destination, tz2, for one minute.
		builder.createOutboundMove()
			   .withMoveKind( WiMoveKindEnum.VeslLoad )
			   .from( builder.coordinate( "A1", 6, 1, 1 ) )
			   .to( tz2 )
			   .assignTo( builder.lastCrane() )
			   .useAutoTruck( _useAutoTruck )
			   .withTruckArrivedAt( tz2, builder.nowMinus( 1L, TimeUnit.MINUTES ) )
			   .writeRtgMoveEntity();
		harness().writeModel( builder );
		// Decking row tolerance is set to 2, the same as the gap between move1's truck (bay 7) and
		// tz1 (bay 5).
		session().openAndRun( () -> ControlTestUtils.createOrUpdateDeckingRowTolerance( 2 ) );

		// Only one of the two moves may be dispatched in this run.
		runRtgDispatcher().assertOneDispatchSuccess();

		// The RTG destination is read from the lift WI, and the truck is the CHE on the carry WI's
		// ITV work assignment. After dispatch, that truck's last known position must equal the RTG
		// destination.
		session().openAndRun( () -> {
			LocPosition rtgDestinationPos = getEntity( WorkInstruction.class, move1.getLiftWiGkey() ).getWiToPosition();
			WorkInstruction carryWi = getEntity( WorkInstruction.class, move1.getCarryWiGkey() );
			Che tt = carryWi.getWiItvWorkAssignment().getWorkassignmentChe();
			Assert.assertEquals( tt.getCheLastKnownLocPos(), rtgDestinationPos );
		} );
	}


	/**
	 * Assign just two work instructions:
	 * <ul>
	 *     <li>Normal WI from A1 bay 1</li>
	 *     <li>Twin carry WI from A1 bay 10</li>
	 * </ul>
	 *
	 * Verify dispatcher will not accept the twin carry move due to the distance between the twin containers.
	 */
	@Test
	public void testTwinLoadContainersSameBlockFarApart() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// The single move starts in A1 bay 1, and its truck waits at the matching T1 bay 1.
		builder.createOutboundMove()
			   .withMoveKind( WiMoveKindEnum.VeslLoad )
			   .from( builder.coordinate( "A1", 1, 1, 1 ) )
			   .useAutoTruck( _useAutoTruck )
			   .withTruckArrivedAt( builder.coordinate( "T1", 1, 1, 1 ) )
			   .to( builder.coordinate( "T1", 1, 1, 1 ) );
		// The twin partner of the previous move starts in A1 bay 10, nine bays from its twin in
		// bay 1.
		builder.createTwinCarryWithPrevious()
			   .withMoveKind(WiMoveKindEnum.VeslLoad)
			   .from( builder.coordinate( "A1", 10, 1, 1 ) )
			   .to( builder.coordinate( "T1", 10, 1, 1 ) );
		harness().writeModel( builder );
		// The sequencer must first produce both moves as TRANSFER_OUT for the lane before the
		// dispatcher runs.
		runRtgSequencer( builder.getLaneName() ).assertMoveCount( 2, WaMovePurposeEnum.TRANSFER_OUT );
		// The dispatched container must be the single move at index 0, compared by unit gkey.
		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();
		Assert.assertEquals( "unexpected container was dispatched",
							 builder.move( 0 ).getUfvGkey(),
							 dispatch.getUfvGkey() );
		// Completing the first move comes before the next dispatcher run. The test then takes that
		// run's second request, index 1, and checks its failure message.
		completeDispatchedMove( dispatch );
		IDispatchRequest failed = runRtgDispatcher().getDispatchRequests().get( 1 );
		// The failure key depends on truck mode: the ITV-swap key for auto trucks, the
		// truck-distance key for manual ones.
		if ( _useAutoTruck ) {
			assertPropertyKey( ControlPropertyKeys.RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP, failed.getFailureMessage() );
		} else {
			assertPropertyKey( ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND, failed
					.getFailureMessage() );
		}
	}


	/**
	 * Assign at least two moves to different lanes to two ITVs. Verify the moves do not wait and dispatch at the same time.
	 */
	@Test
	public void testTwinLoadConcurrentSwapOntoDifferentTrucks() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

		// tz1 is a lane A transfer point and tz2 a lane B one, so the two cranes work independent
		// transfer rows.
		ICoordinate tz1 = builderA.coordinate( "T1", 1, 1, 1 );
		ICoordinate tz2 = builderB.coordinate( "BT", 10, 1, 1 );

		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createOutboundMove()
								 .withMoveKind( WiMoveKindEnum.VeslLoad )
								 .from( builderA.coordinate( "A1", 1, 1, 1 ) )
								 .to( tz1 )
								 .useAutoTruck( _useAutoTruck )
								 .withTruckArrivedAt( tz1 )
								 .assignTo( builderA.lastCrane() )
								 .writeRtgMoveEntity();
		builderB.createCrane().coveringEntireLane();
		// move2 gets move1's truck through withTruck and no arrival position, so one truck is
		// shared across both lanes.
		IRtgMove move2 = builderB.createOutboundMove()
						 .from( builderB.coordinate( "BB", 10, 1, 1 ) )
						 .to( tz2 )
						 .withMoveKind( WiMoveKindEnum.VeslLoad )
						 .useAutoTruck( _useAutoTruck )
						 .withTruck( move1.getTruck() )
						 .assignTo( builderB.lastCrane() )
								 .writeRtgMoveEntity();

		// A second lane B move with its own truck already at tz2. The next call makes a twin carry
		// paired with it, from row 2 of the same bay.
		builderB.createOutboundMove()
				.withMoveKind( WiMoveKindEnum.VeslLoad )
				.from( builderB.coordinate( "BB", 10, 1, 1 ) )
				.to( tz2 )
				.useAutoTruck( _useAutoTruck )
				.withTruckArrivedAt( tz2 )
				.assignTo( builderB.lastCrane() )
				.writeRtgMoveEntity();
		builderB.createTwinCarryWithPrevious()
				.from( builderB.coordinate( "BB", 10, 2, 1 ) )
				.to( tz2 )
				.assignTo( builderB.lastCrane() ).writeRtgMoveEntity();

		// Two worker threads and a single pass, so both lanes are dispatched concurrently in one
		// run.
		RtgDispatchTestConfigProvider configProvider = new RtgDispatchTestConfigProvider();
		configProvider.setWorkerThreadCount( 2 );
		configProvider.setRunOnce( true );

		harness().writeModels( builderA, builderB );
		// move2 is given move1's gkey, as a string, as its preceding move, so it depends on the
		// lane A move sharing its truck.
		session().openAndRun( () -> {
			RtgMove rtgMove = getEntity( RtgMove.class, move2.getRtgMoveGkey() );
			rtgMove.setRtgmovePrecedingMoves( String.valueOf( move1.getRtgMoveGkey() ) );
		} );
		RtgDispatcherResults results = runRtgDispatcher( configProvider );

		session().openAndRun( () -> {
			List<IDispatchRequest> requests = results.getDispatchRequests();
			// findFirst().get() throws if no request was made for move2's lift WI. A request that
			// does exist must carry no work assignment gkey.
			Long wagkey = requests.stream().filter( r -> r.getWiGkey().equals( move2.getLiftWiGkey() )
			).findFirst().get().getWaGkey();
			Assert.assertNull( wagkey );
		} );
	}


	@Test
	public void testTwoRtgsDispatchedToSameTruck() {
		// Runs the scenario through the suite's own execute.
		runTwoRtgsDispatchedToSameTruck( this::execute );
	}

	@Test
	public void testTwoRtgsDispatchedToSameTruckWithoutEcn4() {
		// Runs the same scenario through a WorkflowExecution created directly for the yard user
		// and the dispatched WA gkey.
		runTwoRtgsDispatchedToSameTruck( inWaGkey -> WorkflowExecution.create( harness().getUserForYard(), inWaGkey ) );
	}

	void runTwoRtgsDispatchedToSameTruck( Function<Long, WorkflowExecution> inExecutionFunction ) {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Two cranes cover the same lane, parked at bays 3 and 5, on either side of the bay 4
		// containers below.
		builder.createCrane().coveringEntireLane()
				.withLastKnownPosition( builder.coordinate( "A1", 3, 1, 1 ) );
		builder.createCrane().coveringEntireLane()
				.withLastKnownPosition( builder.coordinate( "A1", 5, 1, 1 ) );

		ICoordinate transferPoint = builder.coordinate( "T1", 4, 1, 1 );
		//Container in crane-bay 4
		builder.createOutboundMove()
			   .withMoveKind( WiMoveKindEnum.VeslLoad )
			   .from( builder.coordinate( "A1", 4, 1, 1 ) )
			   .to( transferPoint )
			   .useAutoTruck( _useAutoTruck )
			   .withTruckArrivedAt( transferPoint )
			   .assignTo( builder.crane( 0 ) )
			   .writeRtgMoveEntity();

		// The second container, in row 2 of bay 4, goes to the same transfer point for crane 1,
		// but its truck is still in transit.
		builder.createOutboundMove()
			   .withMoveKind( WiMoveKindEnum.VeslLoad )
			   .from( builder.coordinate( "A1", 4, 2, 1 ) )
			   .to( builder.coordinate( "T1", 4, 1, 1 ) )
			   .withTruckInTransit()
			   .useAutoTruck( _useAutoTruck )
			   .assignTo( builder.crane( 1 ) )
			   .writeRtgMoveEntity();

		harness().writeModel( builder );

		// Exactly one dispatch may succeed, and it must be crane 0's lift of the first container.
		IDispatchRequest firstDispatch = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		Assert.assertEquals( "unexpected dispatch wi gkey",
							 builder.move( 0 ).getLiftWiGkey(),
							 firstDispatch.getWiGkey() );
		// The execution drives the first crane's workflow one handler step at a time.
		WorkflowExecution execution = inExecutionFunction.apply( firstDispatch.getWaGkey() );
		PropertyKey errkey = _useAutoTruck
				? ControlPropertyKeys.RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP
				: ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND;

		// The second move must keep failing with the same key after each workflow stage (order
		// sent, accepted, container lifted, container landed), because its truck never reaches the
		// transfer point during these steps.
		runRtgDispatcher().assertFailure( errkey );
		execution.advancePast( HandleAscOrderSent.class );
		runRtgDispatcher().assertFailure( errkey );
		execution.advancePast( HandleAscOrderAccepted.class );

		runRtgDispatcher().assertFailure( errkey );
		execution.advancePast( HandleAscContainerLifted.class );
		runRtgDispatcher().assertFailure( errkey );
		execution.advancePast( HandleAscContainerLanded.class );
		runRtgDispatcher().assertFailure( errkey );
		//Put the ITV at the TP position so the RTG can move.
		moveUTRToTpPosition( builder.move( 1 ) );
		runRtgDispatcher().assertOneDispatchSuccess();
	}


	@Test
	public void testConsecutiveMovesSameCrane() {
		runConsecutiveMovesSameCrane( this::execute );
	}

	@Test
	public void testConsecutiveMovesSameCraneWithoutEcn4() {
		runConsecutiveMovesSameCrane( inWaGkey -> WorkflowExecution.create( harness().getUserForYard(), inWaGkey ) );
	}

	void runConsecutiveMovesSameCrane( Function<Long, WorkflowExecution> inExecutionFunction ) {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// A single crane at bay 3 handles both moves below.
		builder.createCrane().coveringEntireLane()
				.withLastKnownPosition( builder.coordinate( "A1", 3, 1, 1 ) );

		ICoordinate transferPoint = builder.coordinate( "T1", 4, 1, 1 );
		//Container in crane-bay 4
		builder.createOutboundMove()
			   .withMoveKind( WiMoveKindEnum.VeslLoad )
			   .from( builder.coordinate( "A1", 4, 1, 1 ) )
			   .to( transferPoint )
			   .useAutoTruck( _useAutoTruck )
			   .withTruckArrivedAt( transferPoint )
			   .assignTo( builder.crane( 0 ) )
			   .writeRtgMoveEntity();

		builder.createOutboundMove()
			   .withMoveKind( WiMoveKindEnum.VeslLoad )
			   .from( builder.coordinate( "A1", 4, 2, 1 ) )
			   .to( builder.coordinate( "T1", 4, 1, 1 ) )
			   .withTruckInTransit()
			   .useAutoTruck( _useAutoTruck )
			   .assignTo( builder.crane( 0 ) )
			   .writeRtgMoveEntity();

		harness().writeModel( builder );

		// The first run must yield exactly one request, a success for move 0's lift WI.
		IDispatchRequest firstDispatch = runRtgDispatcher().getOnlyDispatchRequest();
		Assert.assertTrue( "expecting success", firstDispatch.isDispatchSuccess() );
		Assert.assertEquals( "unexpected dispatch wi gkey",
							 builder.move( 0 ).getLiftWiGkey(),
							 firstDispatch.getWiGkey() );
		WorkflowExecution execution = inExecutionFunction.apply( firstDispatch.getWaGkey() );

		// While the first move's workflow is open and not yet completed, the dispatcher must issue
		// no request at all.
		runRtgDispatcher().assertDispatchRequestCount( 0 );

		// After completion, the dispatcher handles the second move, whose truck is still in
		// transit, and the expected reason again follows the truck mode.
		execution.complete();
		if ( _useAutoTruck ) {
			runRtgDispatcher().assertFailureReason( 1, ControlPropertyKeys.RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP );
		} else {
			runRtgDispatcher().assertFailureReason( 1, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND );
		}
	}
}
