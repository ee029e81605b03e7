/*
 * Exercises RtgRoadTruckSeqComponent in two ways. End to end, it writes a lane model through the
 * harness, sets truck transaction sequence numbers in a session, runs the RTG sequencer and
 * inspects which precedence relations it produced between moves. In isolation, it feeds EasyMock
 * candidate moves to the component's filter predicate and its hasSequenceConstraint method. In the
 * end-to-end tests, writeModel must come before the session edits, because the transactions are
 * found through resources keyed by RtgModelWriter.TRUCK_TRANSACTION_GKEY, and the sequencer must
 * run after both.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.road.business.model.TruckTransaction;

import java.io.Serializable;
import java.util.function.Predicate;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RtgRoadTruckSeqComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testSingleCarryInboundOutboundSameRow() {

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// Move 0 is a receival into the yard, and the delivery below reuses move 0's truck, so
		// both moves share one truck.
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 5, 2, 1))
				.withTruck(builder.move(0).getTruck());

		harness().writeModel(builder);

		// The persisted TruckTransaction entities are looked up by the gkey each builder move
		// carries, and move 0 gets number 1 and move 1 gets number 2, so any truck-sequence
		// ordering would run from move 0 to move 1.
		session().openAndRun(() -> {
			getEntity(TruckTransaction.class, (Serializable) builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY))
					.setTranSeqNbr(1);
			getEntity(TruckTransaction.class, (Serializable) builder.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY))
					.setTranSeqNbr(2);
		});

		// assertMoveCount(2) fails first if the sequencer dropped or added moves, before any move
		// is looked up by container id.
		RtgSequencerResults result = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
		IRtgMove inbound = result.getMoveForContainer(builder.move(0).getContainerId());
		IRtgMove outbound = result.getMoveForContainer(builder.move(1).getContainerId());

		PrecedenceModel<IRtgMove> model = result.getModel().getPrecedenceModel();
		// Transaction numbers 1 and 2 would also order this pair, yet the direct relation is
		// expected under INBOUND_BEFORE_OUTBOUND and, per the next assertion, not under TRUCK_SEQ.
		assertTrue("expecting inbound move before outbound", model.hasDirectRelation(inbound, outbound, "INBOUND_BEFORE_OUTBOUND"));
		assertFalse("unexpected precedence type", model.hasDirectRelation(inbound, outbound, "TRUCK_SEQ"));
	}

	@Test
	public void testReceivalTwinCarryTransactionSequence() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));
		// Only a destination is given for the second container; it is built against the previous
		// move, move 0.
		builder.createTwinCarryWithPrevious()
				.to(builder.coordinate("A1", 5, 2, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			getEntity(TruckTransaction.class, (Serializable) builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY))
					.setTranSeqNbr(1);
			getEntity(TruckTransaction.class, (Serializable) builder.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY))
					.setTranSeqNbr(2);
		});

		RtgSequencerResults result = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
		IRtgMove inboundReachR = result.getMoveForContainer(builder.move(0).getContainerId());
		IRtgMove inboundCarry = result.getMoveForContainer(builder.move(1).getContainerId());

		PrecedenceModel<IRtgMove> model = result.getModel().getPrecedenceModel();
		// Both moves are inbound here, so sequence numbers 1 then 2 are expected to give a direct
		// TRUCK_SEQ relation from move 0 to move 1.
		assertTrue(model.hasDirectRelation(inboundReachR, inboundCarry, "TRUCK_SEQ"));
	}

	@Test
	public void testDeliveryTwinCarryTransactionSequence() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));
		// This mirrors the receival case: the twin carry is given only a source slot.
		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 5, 2, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			getEntity(TruckTransaction.class, (Serializable) builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY))
					.setTranSeqNbr(1);
			getEntity(TruckTransaction.class, (Serializable) builder.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY))
					.setTranSeqNbr(2);
		});

		RtgSequencerResults result = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
		IRtgMove outboundReachR = result.getMoveForContainer(builder.move(0).getContainerId());
		IRtgMove outboundCarry = result.getMoveForContainer(builder.move(1).getContainerId());

		PrecedenceModel<IRtgMove> model = result.getModel().getPrecedenceModel();
		// The expectation is the same as for the receival twin: transaction 1 precedes transaction
		// 2 through TRUCK_SEQ.
		assertTrue(model.hasDirectRelation(outboundReachR, outboundCarry, "TRUCK_SEQ"));
	}

	/**
	 * Tests the filter portion of this component.
	 */
	@Test
	public void testFilter() {

		// The predicate is expected to pass a candidate exactly when isGateMove returns true.
		Predicate<IRtgCandidateMove> predicate = new RtgRoadTruckSeqComponent().filter();

		IRtgCandidateMove inMove = createMock(IRtgCandidateMove.class);
		// The mock answers true on the first call and false on the second, so each predicate.test
		// must query isGateMove exactly once; verify fails on fewer calls, and a third call would
		// throw.
		expect(inMove.isGateMove())
				.andReturn(true).once()
				.andReturn(false).once();
		replay(inMove);

		Assert.assertTrue(predicate.test(inMove));
		Assert.assertFalse(predicate.test(inMove));

		verify(inMove);
	}

	/**
	 * Tests the hasSequenceConstraint method of the component. Where both truck transactions have a sequence number
	 * we expect a sequence constraint following that order. Where one sequence number is missing we do not expect
	 * a sequence constraint to exist.
	 */
	@Test
	public void testHasSequenceConstraint() {

		IRtgCandidateMove moveA = createMock("moveA", IRtgCandidateMove.class);
		IRtgCandidateMove moveB = createMock("moveB", IRtgCandidateMove.class);

		TruckTransaction truckTranOne = new TruckTransaction();
		truckTranOne.setTranSeqNbr(1);

		TruckTransaction truckTranTwo = new TruckTransaction();
		truckTranTwo.setTranSeqNbr(2);

		TruckTransaction truckTranNullSeq = new TruckTransaction();

		RtgRoadTruckSeqComponent component = new RtgRoadTruckSeqComponent();
		// This runs while the mocks are still in record state, so the self check must return false
		// without querying either move; a findResource call here would be recorded, and EasyMock
		// would then reject the next expect for missing behaviour.
		Assert.assertFalse("no constraint expected for move=self", component.hasSequenceConstraint(moveA, moveA));

		// both sequence numbers set -> integer conditional expected (a -> b, and b !-> a)
		expect(moveA.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null)).andReturn(truckTranOne).anyTimes();
		expect(moveB.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null)).andReturn(truckTranTwo).anyTimes();

		// With sequence 1 on moveA and 2 on moveB, the constraint must hold only in the direction
		// moveA to moveB.
		replay(moveA, moveB);
		assertTrue("constraint should obey integer sequence", component.hasSequenceConstraint(moveA, moveB));
		assertFalse("constraint should obey integer sequence", component.hasSequenceConstraint(moveB, moveA));
		verify(moveA, moveB);

		// one sequence number missing -> no constraint expected
		reset(moveA, moveB);
		// reset returned both mocks to record state so they can return new transactions; moveB's
		// transaction has no sequence number set.
		expect(moveA.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null)).andReturn(truckTranOne).anyTimes();
		expect(moveB.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null)).andReturn(truckTranNullSeq).anyTimes();

		replay(moveA, moveB);
		// A missing number on either side must yield no constraint in either direction.
		assertFalse("constraint should not be present for null sequence #", component.hasSequenceConstraint(moveA, moveB));
		assertFalse("constraint should not be present for null sequence #", component.hasSequenceConstraint(moveB, moveA));
		verify(moveA, moveB);

	}

	/**
	 * Tests the hasSequenceConstraint method of the component. Where the Truck Transaction is missing (null) we expect no existing sequence.
	 */
	@Test
	public void testHasSequenceConstraintMissingTruckTransaction() {

		IRtgCandidateMove moveA = createMock("moveA", IRtgCandidateMove.class);
		IRtgCandidateMove moveB = createMock("moveB", IRtgCandidateMove.class);

		TruckTransaction truckTran = new TruckTransaction();

		RtgRoadTruckSeqComponent component = new RtgRoadTruckSeqComponent();
		// The same record-state self check as above: it must answer false without touching the
		// mocks.
		Assert.assertFalse("no constraint expected for move=self", component.hasSequenceConstraint(moveA, moveA));

		// missing truck transaction should imply no constraint
		expect(moveA.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null)).andReturn(null).anyTimes();
		// moveA has no transaction at all and moveB has one without a sequence number, so neither
		// direction has two numbers to compare.
		expect(moveB.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null)).andReturn(truckTran).anyTimes();

		replay(moveA, moveB);
		assertFalse("not expecting a sequence constraint", component.hasSequenceConstraint(moveA, moveB));
		assertFalse("not expecting a sequence constraint", component.hasSequenceConstraint(moveB, moveA));
		verify(moveA, moveB);
	}

}
