/*
 * Tests how the terminal truck sequencer chooses which of two moves on one truck goes first. The
 * mock tests feed a cab move and a tail move straight to findNextMove and fix the outcome for each
 * truck sequence value and direction. The model tests build a twin carry on lane A, set the lane's
 * traffic direction and the truck parameters, and then check one of two things. For outbound
 * trucks they check the chosen work instruction; for inbound trucks they check the RTG sequencer's
 * order and precedence type. In both kinds, moves at different positions follow the traffic
 * direction, and moves at the same position fall back to the truck sequence value.
 */
package com.talbero.control.business.rtg.trucksequencing;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.trucksequencing.ITruckSequenceMove;
import com.talbero.control.business.trucksequencing.TerminalTruckMoveSequencer;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import java.util.Optional;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class TerminalTruckMoveSequencerSaTestSuite extends BaseN4Test implements RtgMixin
{

	/**
	 * Expected results, with the cab move as A: outbound, values 0 and 2 put the cab first and
	 * values 1 and 3 put the tail first. Inbound, values 1 and 2 put the cab first and values 0
	 * and 3 put the tail first. So only values 0 and 1 change with direction.
	 */
	@Test
	public void testTrkssq0SequenceOutbound()
	{
		doOneTrkssqSequenceMockTest(0, false, TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKSSQ);
	}

	@Test
	public void testTrkssq1SequenceOutbound()
	{
		doOneTrkssqSequenceMockTest(1, false, TerminalTruckMoveSequencer.MoveSequence.B_FIRST_TRKSSQ);
	}

	@Test
	public void testTrkssq2SequenceOutbound()
	{
		doOneTrkssqSequenceMockTest(2, false, TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKSSQ);
	}

	@Test
	public void testTrkssq3SequenceOutbound()
	{
		doOneTrkssqSequenceMockTest(3, false, TerminalTruckMoveSequencer.MoveSequence.B_FIRST_TRKSSQ);
	}

	@Test
	public void testTrkssq0SequenceInbound()
	{
		doOneTrkssqSequenceMockTest(0, true, TerminalTruckMoveSequencer.MoveSequence.B_FIRST_TRKSSQ);
	}

	@Test
	public void testTrkssq1SequenceInbound()
	{
		doOneTrkssqSequenceMockTest(1, true, TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKSSQ);
	}

	@Test
	public void testTrkssq2SequenceInbound()
	{
		doOneTrkssqSequenceMockTest(2, true, TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKSSQ);
	}

	@Test
	public void testTrkssq3SequenceInbound()
	{
		doOneTrkssqSequenceMockTest(3, true, TerminalTruckMoveSequencer.MoveSequence.B_FIRST_TRKSSQ);
	}

	// inputs: cab move and non-cab move with specific trkssq
	// outcome: expected sequence
	private static void doOneTrkssqSequenceMockTest(int inTrkssq, boolean inIsInbound, TerminalTruckMoveSequencer.MoveSequence inExpectedResult)
	{
		// The cab move is always passed first, so A in the result means the cab move. Both mocks
		// report the same direction, and that direction picks the inbound or outbound half of the
		// table above.
		ITruckSequenceMove mockCabMove = (ITruckSequenceMove) EasyMock.createMock(ITruckSequenceMove.class);
		ITruckSequenceMove mockTailMove = (ITruckSequenceMove) EasyMock.createMock(ITruckSequenceMove.class);

		EasyMock.expect(mockCabMove.isCabMove()).andReturn(Optional.of(true)).anyTimes();
		EasyMock.expect(mockCabMove.isInbound()).andReturn(inIsInbound).anyTimes();
		EasyMock.expect(mockTailMove.isCabMove()).andReturn(Optional.of(false)).anyTimes();
		EasyMock.expect(mockTailMove.isInbound()).andReturn(inIsInbound).anyTimes();

		EasyMock.replay(mockCabMove, mockTailMove);

		// The second argument is the truck sequence value under test; the first stays false in
		// every mock test here.
		TerminalTruckMoveSequencer ttSequencer = new TerminalTruckMoveSequencer(false, inTrkssq);

		TerminalTruckMoveSequencer.MoveSequence result = ttSequencer.findNextMove(mockCabMove, mockTailMove);

		Assert.assertEquals(inExpectedResult, result);

		EasyMock.verify(mockCabMove, mockTailMove);
	}

	@Test
	public void testUnknownPosOnTruckSequence()
	{
		ITruckSequenceMove mockMoveA = (ITruckSequenceMove) EasyMock.createMock(ITruckSequenceMove.class);
		ITruckSequenceMove mockMoveB = (ITruckSequenceMove) EasyMock.createMock(ITruckSequenceMove.class);

		// Neither move knows whether it sits at the cab, so no order can be derived, and UNKNOWN
		// is expected even with a truck sequence value of 0.
		EasyMock.expect(mockMoveA.isCabMove()).andReturn(Optional.empty()).anyTimes();
		EasyMock.expect(mockMoveA.isInbound()).andReturn(false).anyTimes();
		EasyMock.expect(mockMoveB.isCabMove()).andReturn(Optional.empty()).anyTimes();
		EasyMock.expect(mockMoveB.isInbound()).andReturn(false).anyTimes();

		EasyMock.replay(mockMoveA, mockMoveB);

		TerminalTruckMoveSequencer ttSequencer = new TerminalTruckMoveSequencer(false, 0);

		TerminalTruckMoveSequencer.MoveSequence result = ttSequencer.findNextMove(mockMoveA, mockMoveB);

		Assert.assertEquals(TerminalTruckMoveSequencer.MoveSequence.UNKNOWN, result);

		EasyMock.verify(mockMoveA, mockMoveB);
	}

	@Test
	public void testTrkdirDifferentBlocksTrkssqDefault()
	{
		ITruckSequenceMove mockCabMove = (ITruckSequenceMove) EasyMock.createMock(ITruckSequenceMove.class);
		ITruckSequenceMove mockTailMove = (ITruckSequenceMove) EasyMock.createMock(ITruckSequenceMove.class);

		EasyMock.expect(mockCabMove.isCabMove()).andReturn(Optional.of(true)).anyTimes();
		EasyMock.expect(mockCabMove.isInbound()).andReturn(false).anyTimes();
		EasyMock.expect(mockTailMove.isCabMove()).andReturn(Optional.of(false)).anyTimes();
		EasyMock.expect(mockTailMove.isInbound()).andReturn(false).anyTimes();
		// The two moves report different transfer-zone gkeys, 1 and 2. The test expects the truck
		// sequence rule to decide: outbound with value 2 gives A_FIRST_TRKSSQ, the same as
		// testTrkssq2SequenceOutbound.
		EasyMock.expect(mockCabMove.getTzGkey()).andReturn(Optional.of(1L)).anyTimes();
		EasyMock.expect(mockTailMove.getTzGkey()).andReturn(Optional.of(2L)).anyTimes();

		EasyMock.replay(mockCabMove, mockTailMove);

		TerminalTruckMoveSequencer ttSequencer = new TerminalTruckMoveSequencer(false, 2);

		// expect it to default to trkssq
		TerminalTruckMoveSequencer.MoveSequence result = ttSequencer.findNextMove(mockCabMove, mockTailMove);

		Assert.assertEquals(TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKSSQ, result);

		EasyMock.verify(mockCabMove, mockTailMove);
	}

	@Test
	public void testTrkdirSequencingAscendingOutbound()
	{
		// With the cab at 5 and the tail at 10 under ascending traffic, the cab goes first by
		// traffic direction; the descending case below reverses this.
		doOneOutboundSequenceTest(5, 10, TrafficDirectionEnum.ASCENDING,
				"1", "2", TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKDIR);
	}

	@Test
	public void testTrkdirSequencingDescendingOutbound()
	{
		doOneOutboundSequenceTest(5, 10, TrafficDirectionEnum.DESCENDING,
				"1", "2", TerminalTruckMoveSequencer.MoveSequence.B_FIRST_TRKDIR);
	}

	@Test
	public void testTrkdirSameBayDefaultToTrkssqOutbound()
	{
		// Both moves are at 5, so traffic direction cannot order them. Truck sequence value "2"
		// decides instead and, as in the mock table, outbound value 2 puts the cab move first.
		doOneOutboundSequenceTest(5, 5, TrafficDirectionEnum.DESCENDING,
				"1", "2", TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKSSQ);
	}

	private void doOneOutboundSequenceTest(int inCabMoveRow, int inTailMoveRow, TrafficDirectionEnum inDriveDir,
	                                       String inTrkdir, String inTrkssq, TerminalTruckMoveSequencer.MoveSequence inExpectedResult)
	{
		// The transfer-zone arrival setting is supplied together with the models written below.
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.yard().useUniqueBinCodeForThisTestSuite();
		builder.createCrane().coveringEntireLane();

		IRtgMove moveA =
				builder.createOutboundMove()
						.from(builder.coordinate("A1", inCabMoveRow, 1, 1))
						.to(builder.coordinate("T1", inCabMoveRow, 1, 1))
						.withTruckInTransit()
						.assignTo(builder.lastCrane());
		// The tail is a twin carry with moveA, and the B-first cases rely on its work instruction
		// being reachable from moveA's truck work assignment.
		IRtgMove moveB =
				builder.createTwinCarryWithPrevious()
						.from(builder.coordinate("A1", inTailMoveRow, 2, 1))
						.to(builder.coordinate("T1", inTailMoveRow, 1, 1))
						.assignTo(builder.lastCrane());

		harness().writeModels(configModel, builder);

		// Traffic direction and the two truck parameters are applied only after the models are
		// written, with both parameters passed as strings.
		setTrafficDirection(builder, inDriveDir);

		updateTrkEcParameters(inTrkdir, inTrkssq);

		// get the RTG Moves
		session().openAndRun(() -> {
			// Only moveA's work instruction is loaded here. Its truck work assignment is the
			// sequencer's input, so moveB's instruction must be found through that assignment.
			WorkInstruction moveAWi = (WorkInstruction) getEntity(WorkInstruction.class, moveA.getCarryWiGkey());
			WorkAssignment truckWa = moveAWi.getWiItvWorkAssignment();

			// The no-argument constructor is used here, unlike in the mock tests, so the expected
			// result depends on the traffic direction and parameters set above.
			TerminalTruckMoveSequencer ttSequencer = new TerminalTruckMoveSequencer();

			WorkInstruction nextWi = ttSequencer.findNextWiForOutboundWa(truckWa);

			// This checks only which instruction was chosen: either rule's A variant maps to
			// moveA's instruction and either B variant to moveB's, without checking which rule
			// decided.
			if (TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKDIR == inExpectedResult ||
					TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKSSQ == inExpectedResult)
			{
				Assert.assertEquals(moveAWi, nextWi);
			}

			if (TerminalTruckMoveSequencer.MoveSequence.B_FIRST_TRKDIR == inExpectedResult ||
					TerminalTruckMoveSequencer.MoveSequence.B_FIRST_TRKSSQ == inExpectedResult)
			{
				WorkInstruction moveBWi = (WorkInstruction) getEntity(WorkInstruction.class, moveB.getCarryWiGkey());
				Assert.assertEquals(moveBWi, nextWi);
			}

			// UNKNOWN means that no instruction is returned.
			if (TerminalTruckMoveSequencer.MoveSequence.UNKNOWN == inExpectedResult)
			{
				Assert.assertNull(nextWi);
			}
		});
	}


	@Test
	public void testTrkdirSequencingAscendingInbound()
	{
		// This inbound test runs the whole RTG sequencer. Under ascending traffic the cab is
		// expected first, linked to the tail by a TRAFFIC_DIRECTION precedence; the descending
		// case expects the tail first.
		doOneInboundSequenceTest(5, 10, TrafficDirectionEnum.ASCENDING,
				"1", "2", true, "TRAFFIC_DIRECTION");
	}

	@Test
	public void testTrkdirSequencingDescendingInbound()
	{
		doOneInboundSequenceTest(5, 10, TrafficDirectionEnum.DESCENDING,
				"1", "2", false, "TRAFFIC_DIRECTION");
	}

	@Test
	public void testTrkdirSameBayDefaultToTrkssqInbound()
	{
		// Both moves are at 5, so the order falls to truck sequence value "2". That puts the cab
		// first inbound, matching the mock table, with a TRUCK_SEQ precedence.
		doOneInboundSequenceTest(5, 5, TrafficDirectionEnum.DESCENDING,
				"1", "2", true, "TRUCK_SEQ");
	}

	private void doOneInboundSequenceTest(int inCabMoveRow, int inTailMoveRow, TrafficDirectionEnum inDriveDir,
	                                      String inTrkdir, String inTrkssq, boolean inExpectCabFirst, String inExpectedPrecedenceType)
	{
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.yard().useUniqueBinCodeForThisTestSuite();
		builder.createCrane().coveringEntireLane();

		// The cab and tail moves differ here by carriage slot, "1" for the cab and "3" for the
		// tail.
		IRtgMove cabMove =
				builder.createInboundMove()
						.from(builder.coordinate("T1", inCabMoveRow, 1, 1))
						.to(builder.coordinate("A1", inCabMoveRow, 1, 1))
						.withTruckInTransit()
						.withSlotOnCarriage("1")
						.assignTo(builder.lastCrane());
		IRtgMove tailMove =
				builder.createTwinCarryWithPrevious()
						.from(builder.coordinate("T1", inTailMoveRow, 1, 1))
						.to(builder.coordinate("A1", inTailMoveRow, 2, 1))
						.withSlotOnCarriage("3")
						.assignTo(builder.lastCrane());

		harness().writeModels(configModel, builder);

		setTrafficDirection(builder, inDriveDir);

		updateTrkEcParameters(inTrkdir, inTrkssq);

		// The sequencer runs over the builder's lane and must return exactly the two moves built
		// above.
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2);

		// The assignment order on the only crane is the sequenced order, so index 0 is the move
		// done first. The precedence check afterwards requires a direct relation from move0 to
		// move1 of the expected type.
		IRtgMove move0 = results.getOnlyCrane().getAssignments().get(0).getMove();
		IRtgMove move1 = results.getOnlyCrane().getAssignments().get(1).getMove();

		// Moves are compared by carry work instruction gkey, not by object identity.
		if (inExpectCabFirst)
		{
			Assert.assertEquals(cabMove.getCarryWiGkey(), move0.getCarryWiGkey());
		}
		else
		{
			Assert.assertEquals(tailMove.getCarryWiGkey(), move0.getCarryWiGkey());
		}

		// verify order
		Assert.assertTrue(results.getModel().getPrecedenceModel().hasDirectRelation(move0, move1, inExpectedPrecedenceType));
	}

}
