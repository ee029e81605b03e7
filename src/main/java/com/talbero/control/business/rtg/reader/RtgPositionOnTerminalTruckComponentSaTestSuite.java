/*
 * Sequencer tests for the terminal-truck slot check, using vessel-discharge moves carried as twins
 * on one truck. Each test writes the model, may null posSlotOnCarriage on a unit's last known
 * position in a session, then runs the sequencer. It checks the move count and the set of
 * blocked-reason keys. Three cases are covered: both slots set, only the first slot missing, and
 * both missing.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

public class RtgPositionOnTerminalTruckComponentSaTestSuite extends BaseN4Test implements RtgMixin {
	@Test
	public void testMoveWithAPositionPartnerMoveWithAPositionOnTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// VeslDisch with a truck arrival makes an inbound, non-gate move, which the component's
		// filter can pick up.
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withSlotOnCarriage("1")
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		// The partner is given slot "3" and the first move slot "1", so both have a slot and
		// neither should be blocked.
		builder.createTwinCarryWithPrevious().withSlotOnCarriage("3").to(builder.coordinate("A1", 1, 1, 2));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// Both moves sequenced and no blocked candidates show the check lets through moves whose
		// slots are present.
		results.assertMoveCount(2);
		List<IRtgCandidateMove> blockedMoves = results.getBlockedCandidateMoves();
		Assert.assertEquals("Neither moves should have been blocked", 0L, blockedMoves.size());
	}

	@Test
	public void testMoveWithoutAPositionPartnerMoveWithAPositionOnTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		final IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withSlotOnCarriage("1")
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		builder.createTwinCarryWithPrevious().withSlotOnCarriage("3").to(builder.coordinate("A1", 1, 1, 2));
		harness().writeModel(builder);
		// The first move's slot is cleared on its stored last known position in a separate
		// session, so the sequencer sees null there while the partner keeps slot "3".
		session().openAndRun(() -> {
			LocPosition move1Position = getEntity(UnitFacilityVisit.class, move1.getUfvGkey()).getUfvLastKnownPosition();
			move1Position.setPosSlotOnCarriage(null);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// Zero sequenced moves: the first is blocked for its own missing slot, and the partner
		// through the carry-partner loop.
		results.assertMoveCount(0);
		List<IRtgCandidateMove> blockedMoves = results.getBlockedCandidateMoves();
		Assert.assertEquals("Both moves should have been blocked", 2L, blockedMoves.size());
		Set<PropertyKey> blockedReasons = blockedMoves.stream()
				.map(m -> m.getBlockedReason().getMessageKey())
				.collect(Collectors.toSet());
		// Two distinct keys: not-available for the move without a slot, and the partner key for
		// the twin that still has slot "3".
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
		// No withSlotOnCarriage call is made here, and both slots are still nulled explicitly
		// below, so the test does not depend on what the builder writes by default.
		final IRtgMove move1 = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		final IRtgMove move2 = builder.createTwinCarryWithPrevious().to(builder.coordinate("A1", 1, 1, 2));
		harness().writeModel(builder);
		session().openAndRun(() -> {
			LocPosition move1Position = getEntity(UnitFacilityVisit.class, move1.getUfvGkey()).getUfvLastKnownPosition();
			LocPosition move2Position = getEntity(UnitFacilityVisit.class, move2.getUfvGkey()).getUfvLastKnownPosition();
			move1Position.setPosSlotOnCarriage(null);
			move2Position.setPosSlotOnCarriage(null);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		results.assertMoveCount(0);
		List<IRtgCandidateMove> blockedMoves = results.getBlockedCandidateMoves();
		Assert.assertEquals("Both moves should have been blocked", 2L, blockedMoves.size());
		Set<PropertyKey> blockedReasons = blockedMoves.stream()
				.map(m -> m.getBlockedReason().getMessageKey())
				.collect(Collectors.toSet());
		// One distinct key: a partner that also lacks a slot fails its own check inside
		// blockPartnerMove, so it gets not-available instead of the partner key.
		Assert.assertEquals("Both moves should have been blocked with same reason", 1L, blockedReasons.size());
		Assert.assertTrue("Expected user message: " + ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE,
						  blockedReasons.contains(ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE));
	}
}
