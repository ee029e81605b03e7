/*
 * Runs the RTG sequencer and dispatcher through scenarios in which one road truck carries several
 * transactions, spread over one or two lanes and over different rows and tiers of a block. Each
 * test builds lane models with RtgModelBuilder, writes them through harness(), runs
 * runRtgSequencer for each lane and checks its TRANSFER_IN and TRANSFER_OUT counts. Most tests
 * then loop through the dispatcher: run it, expect exactly one successful request, and complete
 * that move. Where the next move needs the truck somewhere else, the test first calls
 * moveOtrToTZPosition and reruns the sequencer for that move's lane. The steps must stay in this
 * order, because each dispatcher run is expected to find exactly one dispatchable move given what
 * was completed and repositioned before it.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.road.business.model.TruckTransaction;

import java.io.Serializable;

import org.junit.Before;
import org.junit.Test;

/**
 * The helpers this class calls but does not define (harness, session, getEntity, runRtgSequencer,
 * runRtgDispatcher, completeDispatchedMove, moveOtrToTZPosition) come from the BaseN4Test
 * superclass or the RtgMixin interface. Within each test, every withTruck call passes the truck of
 * the first lane A move, so all transactions belong to one truck visit. Lane A moves use block A1
 * and lane B moves use block BB.
 */
public class RoadMultiTransactionTZDispatchSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Runs before every test, so each scenario starts with the transfer-zone arrival setting in
	 * place before its own lane models are written.
	 */
	@Before
	public void setUp()
	{
		// Only this one configuration key is overridden. The tests below pair the "TRANSFER_ZONE"
		// value with moveOtrToTZPosition calls whenever a later move on the same truck is expected
		// to dispatch at a different place.
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		// The setup model array is empty, so this call writes only the configuration model.
		harness().writeModels(configModel, new N4SetupModel[]{});
	}

	/**
	 * Lane A receives into A1 for a truck that is still in transit, and lane B delivers from BB to
	 * the same truck. Only the sequencer is checked: lane A must sequence its single move as
	 * TRANSFER_IN and lane B its single move as TRANSFER_OUT, even though the truck has not been
	 * placed in a transfer-zone block. No dispatcher run follows.
	 */
	@Test
	public void testReceiveAndDeliverDifferentBlocks() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		// move1 is kept only so that its truck can be handed to the lane B delivery below.
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTransit();


		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());


		// Both lane models are written before the first sequencer run. Each later runRtgSequencer
		// call is limited to one lane through the builder's lane name.
		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
	}

    /**
     * This uses the same in-transit truck as the previous test, but each lane gets a second move
     * through createTwinCarryWithPrevious, making four transactions for one truck. The expected
     * counts are 2 TRANSFER_IN on lane A and 2 TRANSFER_OUT on lane B. Each twin sets no move kind
     * or truck of its own, so it has to take its purpose from the move it is paired with.
     */
    @Test
    public void testFourTransactionsDifferentLanes() {
        RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
        builderA.createCrane().coveringEntireLane();
        builderA.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .to(builderA.coordinate("A1", 1, 1, 1))
                .withTruckInTransit();
        // The twin is given only a destination, one step along the third coordinate argument from
        // the receival it pairs with.
        builderA.createTwinCarryWithPrevious().to(builderA.coordinate("A1", 1, 2, 1));

        RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
        builderB.createCrane().coveringEntireLane();
        // builderA.move(0) fetches lane A's first move from the builder, because the inbound move
        // above was not kept in a variable.
        builderB.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(builderB.coordinate("BB", 1, 1, 1))
                .withTruck(builderA.move(0).getTruck());
        // The same pairing is done on lane B: the twin delivery is taken from the slot next to the
        // first delivery, with the third argument 2 instead of 1.
        builderB.createTwinCarryWithPrevious().from(builderB.coordinate("BB", 1, 2, 1));


        harness().writeModel(builderA);
        harness().writeModel(builderB);

        RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
        RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

        resultsA.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
        resultsB.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
    }

	/**
	 * There are two receivals for one truck: the first on lane A, with the truck placed in
	 * transfer-zone block T1, and the second on lane B. Both lanes sequence their move as
	 * TRANSFER_IN, but the dispatcher is expected to succeed for only one of them until the truck
	 * has been repositioned for the lane B move.
	 */
	@Test
	public void testInboundMovesDifferentLanes() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		// withTruckInTz places the truck in lane A's block named T1. Every later move in the test
		// reuses this truck through move1.getTruck().
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move2 = builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults sequencerResultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults sequencerResultsB = runRtgSequencer(builderB.getLaneName());


		sequencerResultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		// Two requests are made, one for each lane's receival, and exactly one succeeds. The other
		// request fails while the truck has not yet been moved for it.
		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestCount(2);
		dispatchResults.assertDispatchRequestSuccessCount(1);

		// The success count of 1 asserted just above means there is exactly one successful request
		// to fetch here. Completing it leaves move2 as the truck's only open move.
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// The truck is moved to the transfer-zone position for move2, and the sequencer for lane
		// B, the lane move2 belongs to, is rerun before the dispatcher runs again.
		moveOtrToTZPosition(move2);

		sequencerResultsB = runRtgSequencer(builderB.getLaneName());
		// After the truck moves, lane B still sequences its one receival as TRANSFER_IN.
		sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

	}


	/**
	 * This extends the previous scenario with a lane B delivery for the same truck. The delivery
	 * shares move2's block BB and second coordinate (1) and differs only in the third argument.
	 * The first dispatcher run makes three requests, one for each move, and exactly one succeeds.
	 */
	@Test
	public void testInboundMovesDifferentLanesWithSameBlockOutboundMove() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move2 = builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 1, 2, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults sequencerResultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults sequencerResultsB = runRtgSequencer(builderB.getLaneName());


		sequencerResultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		// Lane B now holds one move of each purpose, so both of its counts are 1.
		sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestCount(3);
		dispatchResults.assertDispatchRequestSuccessCount(1);

		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// The truck is repositioned for move2, the lane B receival. The delivery will need no
		// reposition of its own later.
		moveOtrToTZPosition(move2);

		sequencerResultsB = runRtgSequencer(builderB.getLaneName());
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// This dispatch has no reposition or sequencer run before it. The lane B delivery left
		// open shares move2's block and second coordinate, and the test expects it to dispatch
		// with the truck still where it was placed for move2.
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);


	}

	/**
	 * inbound to A1 and inbound to A5.
	 */
	@Test
	public void testTwoInboundMovesToDifferentRow() {
		// Both receivals go to block A1 on lane A and differ only in the second coordinate
		// argument, 1 and 5. Both must sequence as TRANSFER_IN, and they are then dispatched one
		// at a time with a truck reposition between them.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// Two moves for one truck on one lane still produce two separate TRANSFER_IN entries.
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		final RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);
		// The sequencer is rerun after the reposition so the following dispatcher run works on a
		// sequence built after the truck moved. Its results are not checked.
		runRtgSequencer(builder.getLaneName());

		final RtgDispatcherResults dispatchResults2 = runRtgDispatcher();
		dispatchResults2.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * Three moves in A1 share the second coordinate 1 and differ in the third argument (1, 2, 3):
	 * two receivals and one delivery. After sequencing (two in, one out), the dispatcher runs
	 * three times and each run completes one move. There is no moveOtrToTZPosition or rerun of the
	 * sequencer between these runs, so all three moves are expected to be served from the truck's
	 * starting position in T1.
	 */
	@Test
	public void testTwoInboundSameRowAndOneOutboundSameRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 2, 1))
				.withTruck(move1.getTruck());

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 1, 3, 1))
				.withTruck(move1.getTruck());

		// Only move1 is kept in a variable, because the test never repositions the truck for the
		// other two moves.
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// This is the second of three back-to-back cycles. Its one success must come from a move
		// still open in the same row, because the truck has not moved.
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// The third cycle runs after two completions and still expects one success, the last of
		// the three moves.
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * two inbound moves to A1 and A5 and outbound move to A5.
	 */
	@Test
	public void testTwoInboundDifferentRowAndOutboundSameRow() {
		// The delivery is taken from (A1, 5, 2, 1), which shares move2's second coordinate 5. So
		// after the truck is moved once, for move2, the last two cycles need no further
		// reposition.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruck(move1.getTruck());

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 5, 2, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// The single delivery and the two receivals are counted separately by purpose, giving 1
		// and 2.
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// This is the only reposition in the test. It targets move2 at second coordinate 5, which
		// the delivery shares.
		moveOtrToTZPosition(move2);
		results = runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);


		// The third cycle has no reposition before it. The delivery left open shares move2's
		// second coordinate, so the truck position set for move2 still serves it.
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);


	}

	/**
	 * A lane A receival is followed by two lane B moves: a receival at second coordinate 1 and a
	 * delivery at second coordinate 2 of block BB. Each move sits in a different lane or row, so
	 * the truck is repositioned before the second and before the third move. Both repositions
	 * target lane B moves, so lane B is the one resequenced each time.
	 */
	@Test
	public void testInboundMovesDifferentLanesAndOutboundMoveDifferentRow() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move2 = builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 2, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());


		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// Only the success count is asserted here, not the total number of requests.
		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);

		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// move3 is on lane B like move2 but at a different second coordinate, so the truck is
		// moved again before it can dispatch.
		moveOtrToTZPosition(move3);

		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

	}

	/**
	 * This is the same three-step pattern within one lane: receivals at second coordinates 1 and 2
	 * and a delivery at 3 of A1. No two moves share a row, so each move after the first gets its
	 * own reposition and sequencer rerun, in the order move2 then move3.
	 */
	@Test
	public void testTwoInboundMoveDifferentRowAndOneOutboundMoveDifferentRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 3, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builder);

		// Running the sequencer once for lane A covers all three moves, because they are all on
		// that lane.
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);

		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// move3 is the delivery at second coordinate 3. It is reached only after move2's cycle
		// completes.
		moveOtrToTZPosition(move3);

		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

	}

	/**
	 * There are two deliveries, one from A1 on lane A and one from BB on lane B, for a truck
	 * starting in T1. Both lanes sequence a TRANSFER_OUT. The first dispatch serves one of them;
	 * then the truck is moved for move2 and only lane B is resequenced before the final dispatch.
	 */
	@Test
	public void testTwoOutboundMovesDifferentLanes() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move2 = builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// move2 is the lane B delivery, so the truck goes to its transfer-zone position and the
		// lane B sequencer is the one rerun.
		moveOtrToTZPosition(move2);

		runRtgSequencer(builderB.getLaneName());
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * There are four moves for one truck: a receival and a delivery on each lane, with both
	 * deliveries at second coordinate 2. The moves are created as move1 (lane A in), move2 (lane B
	 * in), move3 (lane A out) and move4 (lane B out), but each builder holds only its own two
	 * moves. The session block below renumbers the truck transactions so they alternate between
	 * the lanes.
	 */
	@Test
	public void testInboundAndOutboundMovesDifferentLanes() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move2 = builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builderA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderA.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());


		IRtgMove move4 = builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 2, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		// interleave the transaction sequence numbers across both lanes
		session().openAndRun(() -> {
			// Within one session opened by openAndRun, each TruckTransaction entity is loaded by
			// the key that the model writer stored on the move under
			// RtgModelWriter.TRUCK_TRANSACTION_GKEY, and its sequence number is set. The lane A
			// moves get 0 and 2 and the lane B moves get 1 and 3, so ordered by number the
			// transactions run A, B, A, B. The renumbering happens before either sequencer run
			// below.
			TruckTransaction truckTran1 = (TruckTransaction) getEntity(TruckTransaction.class,
					(Serializable) builderA.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			// The cast to Serializable is needed because getEntity takes the key in that form,
			// while findResource's result is passed on as it is.
			truckTran1.setTranSeqNbr(0);

			TruckTransaction truckTran2 = (TruckTransaction) getEntity(TruckTransaction.class,
					(Serializable) builderA.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			truckTran2.setTranSeqNbr(2);

			TruckTransaction truckTran3 = (TruckTransaction) getEntity(TruckTransaction.class,
					(Serializable) builderB.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			truckTran3.setTranSeqNbr(1);

			TruckTransaction truckTran4 = (TruckTransaction) getEntity(TruckTransaction.class,
					(Serializable) builderB.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			truckTran4.setTranSeqNbr(3);
		});

		RtgSequencerResults sequencerResultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults sequencerResultsB = runRtgSequencer(builderB.getLaneName());


		// Each lane holds one move of each purpose, so all four counts are 1.
		sequencerResultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		sequencerResultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// The repositions follow the sequence numbers set above: move2 on lane B, then move3 on
		// lane A, then move4 on lane B. Each is followed by a sequencer run for that move's lane
		// only.
		moveOtrToTZPosition(move2);

		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// The lane A delivery comes third. It is served after lane B's receival, not right after
		// lane A's own receival.
		moveOtrToTZPosition(move3);
		runRtgSequencer(builderA.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		moveOtrToTZPosition(move4);
		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}


	/**
	 * There are two deliveries from second coordinates 1 and 2 of A1, both sequenced as
	 * TRANSFER_OUT. The first dispatches from the truck's start in T1. The second dispatches only
	 * after the truck is moved for move2 and the lane is resequenced.
	 */
	@Test
	public void testTwoOutboundMovesDifferentRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());


		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		// These results are final because each dispatcher run in this test is checked once and
		// then replaced by a new run.
		final RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);

		runRtgSequencer(builder.getLaneName());
		final RtgDispatcherResults dispatchResults2 = runRtgDispatcher();
		dispatchResults2.assertDispatchRequestSuccessCount(1);

	}

	/**
	 * Move1 is a receival to (A1, 1, 1, 1), the next move is a delivery from (A1, 1, 2, 1) in the
	 * same row, and move3 is a delivery from second coordinate 2. The first two cycles run back to
	 * back because the first delivery shares move1's row. Only move3 needs the truck to be moved.
	 */
	@Test
	public void testOutboundMovesDifferentRowAndOneInboundMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		// This delivery is not kept in a variable, because the test never repositions the truck
		// for it.
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 1, 2, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// The second cycle runs without a reposition. Its success must come from the same-row
		// delivery while the truck is still at T1.
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		moveOtrToTZPosition(move3);

		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

	}


	/**
	 * There are receivals at second coordinates 1 and 2, and deliveries at those same two
	 * coordinates with third argument 2. The truck is repositioned only for move2 and move3. The
	 * fourth move, the delivery at second coordinate 2, never gets a reposition, and the cycle
	 * after move2 runs with only a sequencer rerun.
	 */
	@Test
	public void testTwoOutboundAndTwoInboundMovesForDifferentRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 1, 2, 1))
				.withTruck(move1.getTruck());

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 2, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// The sequencer is rerun with the truck still at the position set for move2. The truck is
		// moved for move3, the delivery at second coordinate 1, only after this cycle.
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		// move3 shares move1's second coordinate, but the truck has since moved for move2, so it
		// is repositioned again here.
		moveOtrToTZPosition(move3);
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * There are two receivals at (A1, 1, 1) and (A1, 1, 2), a delivery from (A1, 1, 3) and move4,
	 * a delivery from second coordinate 2. Repositions are made only for move2 and move4, even
	 * though move2 shares move1's second coordinate.
	 */
	@Test
	public void testTwoInboundMovesToSameRowAndTwoOutboundMoveDifferentRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 2, 1))
				.withTruck(move1.getTruck());

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 1, 3, 1))
				.withTruck(move1.getTruck());

		IRtgMove move4 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// move2 gets a reposition although it is in move1's row, unlike the back-to-back same-row
		// cycles in testTwoInboundSameRowAndOneOutboundSameRow.
		moveOtrToTZPosition(move2);
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// There is no reposition here. The third cycle runs with the truck still at move2's
		// position, and only move4, the delivery at second coordinate 2, gets a reposition
		// afterwards.
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		moveOtrToTZPosition(move4);
		runRtgSequencer(builder.getLaneName());
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}


	/**
	 * There are four moves at second coordinates 1, 3, 5 and 7 of A1, receivals first and then
	 * deliveries. Every row is different, so the truck is moved before each of move2, move3 and
	 * move4 and the lane is resequenced each time, which gives four single-success cycles in
	 * creation order.
	 */
	@Test
	public void testTwoOutboundAndTwoInboundMovesAllFromDifferentRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 3, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 5, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move4 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 7, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		// The first cycle serves one move from the truck's starting position in T1. Every later
		// cycle in this test is preceded by a reposition.
		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		moveOtrToTZPosition(move3);
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		moveOtrToTZPosition(move4);
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

	}


	/**
	 * There is a receival on lane A, and on lane B a receival at second coordinate 1 and
	 * deliveries at 3 and 4 of BB. Every move after the first needs its own reposition, and all
	 * three of those moves are on lane B, so each reposition is followed by a lane B sequencer
	 * run.
	 */
	@Test
	public void testTwoOutboundDifferentRowAndTwoInboundInDifferentlanes() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move2 = builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 3, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move4 = builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 4, 1, 1))
				.withTruck(move1.getTruck());


		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		// The two lane B deliveries at different second coordinates both count as TRANSFER_OUT in
		// one sequencer result.
		resultsB.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);

		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// move3 is the delivery at BB second coordinate 3, which differs from move2's row, so the
		// truck moves again.
		moveOtrToTZPosition(move3);

		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		// The last reposition is for move4 at second coordinate 4, a row that no other move uses.
		moveOtrToTZPosition(move4);

		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * This is like the previous scenario, but the two lane B deliveries, (BB, 3, 1, 1) and (BB, 3,
	 * 2, 1), share a row. After the truck is moved for move3, the last delivery dispatches without
	 * a further reposition.
	 */
	@Test
	public void testTwoInboundMovesDifferentLanesAndTwoOutboundMovesSameRow() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move2 = builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 3, 1, 1))
				.withTruck(move1.getTruck());

		builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 3, 2, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());
		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		resultsB.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);

		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// move3 is the first delivery in BB row 3. The position set here also has to serve the
		// second delivery in that row.
		moveOtrToTZPosition(move3);
		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		// There is no reposition before this cycle. The last delivery shares move3's second
		// coordinate, so the truck position set for move3 serves it.
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * There are receivals at second coordinates 1 and 2, and two deliveries at (A1, 2, 2) and (A1,
	 * 2, 3) in move2's row. Only one reposition is made, for move2, and the last two cycles reuse
	 * that position.
	 */
	@Test
	public void testTwoInboundDifferentRowAndTwoOutboundSameRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 2, 1))
				.withTruck(move1.getTruck());

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 3, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);

		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// Two cycles now run back to back without moving the truck. Both remaining deliveries
		// share move2's second coordinate.
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);


	}

	/**
	 * There are two receivals at second coordinate 1 (third argument 1 and 2) and two deliveries
	 * at second coordinate 2 (third argument 1 and 2). The row 1 pair is served in two
	 * back-to-back cycles from T1. One reposition, for move3, then lets the row 2 pair be served
	 * in two more back-to-back cycles.
	 */
	@Test
	public void testTwoInboundMovesSameRowAndTwoOutboundMovesSameRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 2, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 2, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// This is the only reposition. It goes to move3, the first delivery at second coordinate
		// 2, which the other delivery shares.
		moveOtrToTZPosition(move3);

		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * There is a receival at second coordinate 1 and two deliveries at second coordinate 2 (third
	 * argument 1 and 2). The truck is repositioned only for move2, because the second delivery
	 * shares its row and follows in a back-to-back cycle.
	 */
	@Test
	public void testOneInboundAndTwoOutboundMovesSameRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());


		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 2, 1))
				.withTruck(move1.getTruck());
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// move2 is the first delivery. The second delivery in the same row is served afterwards
		// from this same position.
		moveOtrToTZPosition(move2);

		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * There are two receivals at second coordinate 1, served in back-to-back cycles from T1, and
	 * one delivery, move3, at second coordinate 2. The truck is moved only once, for move3, after
	 * both receivals are complete.
	 */
	@Test
	public void testTwoInboundSameRowAndOneOutBoundDifferentRow() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 2, 1))
				.withTruck(move1.getTruck());


		IRtgMove move3 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// The reposition comes after two completions, once the same-row receivals are done.
		moveOtrToTZPosition(move3);
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * one inbound move to A1 and one outbound to A5. There is no issue
	 */
	@Test
	public void testOneInboundAndOneOutboundDifferentRow() {
		// This is the smallest mixed case: one dispatch from T1, one reposition for the delivery
		// at second coordinate 5, a sequencer rerun, and a final dispatch.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 5, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// The delivery's row differs from the receival's, so the truck is moved before the second
		// dispatch.
		moveOtrToTZPosition(move2);
		runRtgSequencer(builder.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * Lane A has a receival at second coordinate 1 and a delivery at 5. Lane B has a delivery at
	 * BB second coordinate 3. The counts are checked per lane: lane A sequences one move of each
	 * purpose and lane B one TRANSFER_OUT. The repositions go first to lane A for move2 and then
	 * to lane B for move3, and each is followed by that lane's sequencer only.
	 */
	@Test
	public void testOneInboundAndTwoOutboundInDifferentLanes() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		IRtgMove move2 = builderA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderA.coordinate("A1", 5, 1, 1))
				.withTruck(move1.getTruck());

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move3 = builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 3, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());
		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);

		// Only lane A is resequenced, because move2 belongs to builderA.
		runRtgSequencer(builderA.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		moveOtrToTZPosition(move3);
		// move3 belongs to builderB, so now lane B is the one resequenced.
		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

	}

	/**
	 * Two receivals share second coordinate 1 of A1 and are served back to back from T1. Then the
	 * lane A delivery, move3 at second coordinate 5, and the lane B delivery, move4 at BB second
	 * coordinate 3, each need their own reposition and a rerun of their lane's sequencer.
	 */
	@Test
	public void testTwoInboundSameRowAndTwoOutboundDifferentLanes() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 2, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builderA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderA.coordinate("A1", 5, 1, 1))
				.withTruck(move1.getTruck());

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move4 = builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 3, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());
		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		resultsA.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
		resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();

		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// The second cycle runs without a reposition, for the receival that shares move1's row.
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		moveOtrToTZPosition(move3);
		runRtgSequencer(builderA.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		// move4 is on the other lane, so after it is repositioned only lane B is resequenced
		// before the last dispatch.
		moveOtrToTZPosition(move4);
		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);

	}

	/**
	 * There are receivals at second coordinates 1 and 2 of A1, a delivery at 5 on lane A and a
	 * delivery at BB second coordinate 3 on lane B. No two moves share a row, so three repositions
	 * follow the first dispatch, in the order move2 and move3 on lane A, then move4 on lane B.
	 */
	@Test
	public void testInboundDifferentRowAndTwoOutboundDifferentLanes() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		IRtgMove move2 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builderA.coordinate("A1", 2, 1, 1))
				.withTruck(move1.getTruck());

		IRtgMove move3 = builderA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderA.coordinate("A1", 5, 1, 1))
				.withTruck(move1.getTruck());

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();
		IRtgMove move4 = builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builderB.coordinate("BB", 3, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModel(builderA);
		harness().writeModel(builderB);

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());
		resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		resultsA.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
		resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		moveOtrToTZPosition(move2);

		runRtgSequencer(builderA.getLaneName());
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

		// move3 is the lane A delivery. Its reposition is followed by a lane A sequencer run, like
		// move2's.
		moveOtrToTZPosition(move3);
		runRtgSequencer(builderA.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest3 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest3);

		moveOtrToTZPosition(move4);
		runRtgSequencer(builderB.getLaneName());

		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
	}

	/**
	 * Two inbound to A1 tier 1 and 2.
	 */
	@Test
	public void testTwoInboundDifferentTiers() {
		// Both receivals target (A1, 1, 1) and differ only in the last coordinate argument, 1 and
		// 2. Even though the row is the same, the truck is repositioned and the lane resequenced
		// before the second dispatch. The test ends by completing the second move, with no further
		// dispatcher run.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		IRtgMove move2 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 2))
				.withTruck(move1.getTruck());


		harness().writeModel(builder);
		RtgSequencerResults resultsA = runRtgSequencer(builder.getLaneName());
		resultsA.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest);

		// This is unlike the same-row tests that dispatch back to back: here the truck is moved
		// before the move to the second tier.
		moveOtrToTZPosition(move2);

		runRtgSequencer(builder.getLaneName());
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		final IDispatchRequest dispatchRequest2 = dispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(dispatchRequest2);

	}
}
