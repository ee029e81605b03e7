/*
 * Sequencer tests for the road-truck position check. Each test writes a one-crane lane model and
 * clears positionOnTruck on chosen truck transactions in a session. It then runs the sequencer and
 * checks how many moves are sequenced and which message keys the blocked candidates carry. The
 * cases are a lone move, then a twin carry where only the first move lacks a position, then one
 * where both lack it. Together they pin down when the partner-specific reason appears.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

public class RtgPositionOnRoadTruckComponentSaTestSuite extends BaseN4Test implements RtgMixin {
	@Test
	public void testMoveWithoutAPositionOnTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		final ICoordinate startCoordinate = builder.coordinate("T1", 5, 1, 1);
		// A Receival move with a truck arrival is built so the component's gate-move filter picks
		// it up.
		builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(startCoordinate)
				.withMoveKind(WiMoveKindEnum.Receival)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);
		// The position is cleared in its own session after the model is written, so the sequencer
		// reads null from the stored transaction.
		session().openAndRun(() -> {
			TruckTransaction tt = getEntity(TruckTransaction.class, (Serializable) builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tt.setPositionOnTruck(null);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// Zero sequenced moves plus a blocked reason on the only candidate show the move was
		// blocked rather than dropped.
		results.assertMoveCount(0);
		Assert.assertNotNull(results.getOnlyCandidateMove().getBlockedReason());
		Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE, results.getOnlyCandidateMove().getBlockedReason().getMessageKey());

		// Setting the position back to 1 and running again shows the block comes only from the
		// missing value: the same model then yields one move.
		session().openAndRun(() -> {
			TruckTransaction tt = getEntity(TruckTransaction.class, (Serializable) builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tt.setPositionOnTruck(1);
		});

		results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(1);
	}
	@Test
	public void testMoveWithoutAPositionPartnerMoveWithAPositionOnTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		// The twin is created as a carry partner of move 0, so blocking move 0 reaches it through
		// getCarryPartners.
		builder.createTwinCarryWithPrevious().to(builder.coordinate("A1", 1, 2, 1));
		harness().writeModel(builder);
		// Only move 0 loses its position; the twin's position is left as written.
		session().openAndRun(() -> {
			TruckTransaction firstTt = getEntity(TruckTransaction.class, (Serializable) builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			firstTt.setPositionOnTruck(null);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		results.assertMoveCount(0);
		List<IRtgCandidateMove> blockedMoves = results.getBlockedCandidateMoves();
		// Both moves are blocked: move 0 directly, and the twin because its partner failed.
		Assert.assertEquals("Both moves should have been blocked", 2L, blockedMoves.size());
		Set<PropertyKey> blockedReasons = blockedMoves.stream()
				.map(m -> m.getBlockedReason().getMessageKey())
				.collect(Collectors.toSet());
		// Two distinct keys are expected. Move 0 gets the not-available key, and the twin, which
		// has its own position, gets the partner key.
		Assert.assertEquals("Both moves should have been blocked with 2 different reasons", 2L, blockedReasons.size());
		Assert.assertTrue("Expected user message: " + ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE,
						  blockedReasons.contains(ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE));
		Assert.assertTrue("Expected user message: " + ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE_FOR_PARTNER_MOVE,
						  blockedReasons.contains(ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE_FOR_PARTNER_MOVE));
	}

	@Test
	public void testMoveWithoutAPositionPartnerMoveWithoutAPositionOnTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		builder.createTwinCarryWithPrevious().to(builder.coordinate("A1", 1, 2, 1));
		harness().writeModel(builder);
		// Here both transactions are cleared, so whichever move is checked first, the other fails
		// its own position check inside blockPartnerMove.
		session().openAndRun(() -> {
			TruckTransaction firstTt = getEntity(TruckTransaction.class, (Serializable) builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			TruckTransaction secondTt = getEntity(TruckTransaction.class, (Serializable) builder.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			firstTt.setPositionOnTruck(null);
			secondTt.setPositionOnTruck(null);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		results.assertMoveCount(0);
		List<IRtgCandidateMove> blockedMoves = results.getBlockedCandidateMoves();
		Assert.assertEquals("Both moves should have been blocked", 2L, blockedMoves.size());
		Set<PropertyKey> blockedReasons = blockedMoves.stream()
				.map(m -> m.getBlockedReason().getMessageKey())
				.collect(Collectors.toSet());
		// A set of size 1 shows the partner key never appears. A partner lacking a position gets
		// the plain not-available key because blockPartnerMove checks its own slot first.
		Assert.assertEquals("Both moves should have been blocked with same reason", 1L, blockedReasons.size());
		Assert.assertTrue("Expected user message: " + ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE,
						  blockedReasons.contains(ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE));
	}
}
