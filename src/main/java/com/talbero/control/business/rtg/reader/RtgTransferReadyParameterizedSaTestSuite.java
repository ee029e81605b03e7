/*
 * Checks, through a parameterized JUnit run, whether the RTG sequencer marks a lane's single move
 * as ready for truck transfer. Each test builds a lane-A model with one crane and one inbound or
 * outbound move, and records where the truck has arrived. It then writes the model through the
 * harness, runs the sequencer for the lane, and asserts on isTruckReadyForTransfer. Every test
 * runs once per data row, and Assume calls skip tests that apply only to the road row, or only to
 * the other rows.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.yard.business.layout.IBlockRange;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class RtgTransferReadyParameterizedSaTestSuite extends BaseN4Test
		implements RtgMixin {

	/**
	 * Move kind used by the inbound tests; filled from the third element of each data row.
	 */
	private final WiMoveKindEnum _inboundMoveKind;
	/**
	 * Move kind used by the outbound tests; filled from the second element of each data row.
	 */
	private final WiMoveKindEnum _outboundMoveKind;

	/**
	 * Each row holds a display name, then the outbound kind, then the inbound kind, and "{0}" puts
	 * the name into each test's label. For example, "road" runs with Delivery outbound and
	 * Receival inbound.
	 */
	@SuppressWarnings({"squid:S1309"})
	@Parameterized.Parameters(name = "{0}")
	public static Collection<Object[]> data() {
		return Arrays.asList(new Object[][] {
				{"yard", WiMoveKindEnum.YardMove, WiMoveKindEnum.YardMove},
				{"vessel", WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch},
				{"rail", WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch},
				{"road", WiMoveKindEnum.Delivery, WiMoveKindEnum.Receival}
		});
	}

	/**
	 * JUnit passes each row's elements in order, so the second argument is the outbound kind and
	 * the third is the inbound kind; the fields are assigned to match.
	 */
	public RtgTransferReadyParameterizedSaTestSuite(String inType, WiMoveKindEnum inOutboundMoveKind, WiMoveKindEnum inInboundMoveKind) {
		_inboundMoveKind = inInboundMoveKind;
		_outboundMoveKind = inOutboundMoveKind;
	}

	@Test
	public void testForOutboundMoveIfTruckNotInRange() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The crane gets one range in block A1 and one in block T1, but the truck is reported at
		// ("T1",1,1,1), away from the move's T1 end at ("T1",5,1,1), so the move is expected not
		// to be ready.
		IBlockRange sbRange = builder.range("A1", 4, 7, 1, 4);
		IBlockRange tzRange = builder.range("T1", 4, 7, 1, 1);
		builder.createCrane()
				.withCheRange(sbRange)
				.withCheRange(tzRange);

		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withMoveKind(_outboundMoveKind)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		// The model has to be written through the harness before runRtgSequencer runs, since the
		// sequencer is run by lane name over that written model.
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertFalse("isTruckReadyForTransfer should be false", results.getOnlyMove().isTruckReadyForTransfer());
	}

	@Test
	public void testForInboundMoveIfTruckNotInRange() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IBlockRange sbRange = builder.range("A1", 4, 7, 1, 4);
		IBlockRange tzRange = builder.range("T1", 4, 7, 1, 1);
		builder.createCrane()
				.withCheRange(sbRange)
				.withCheRange(tzRange);

		// Same setup as the outbound case with from and to swapped: the move starts at
		// ("T1",5,1,1) and the truck is reported at ("T1",1,1,1).
		builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 5, 1, 1))
				.withMoveKind(_inboundMoveKind)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertFalse("isTruckReadyForTransfer should be false", results.getOnlyMove().isTruckReadyForTransfer());
	}

	@Test
	public void testOutboundMoveTruckArrivedDiffBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The crane covers the whole lane, so its range cannot be the reason; the only mismatch is
		// that the truck is in block T2 while the move's transfer end is in T1.
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withMoveKind(_outboundMoveKind)
				.withTruckArrivedAt(builder.coordinate("T2", 1, 1, 1));
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertFalse("isTruckReadyForTransfer should be false", results.getOnlyMove().isTruckReadyForTransfer());
	}

	@Test
	public void testInboundMoveTruckArrivedDiffBlock() {
		// Assume skips the test rather than failing it, which only happens for the road row, the
		// sole row with Receival as its inbound kind.
		Assume.assumeFalse("Not applicable for Road Moves", WiMoveKindEnum.Receival.equals(_inboundMoveKind));

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 5, 1, 1))
				.withMoveKind(_inboundMoveKind)
				.withTruckArrivedAt(builder.coordinate("T2", 1, 1, 1));
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertFalse("isTruckReadyForTransfer should be false", results.getOnlyMove().isTruckReadyForTransfer());
	}

	@Test
	public void testInboundMoveTruckArrivedAtTheStartTzPosition() {
		// Runs only for the road row. The truck arrival equals the move's start at ("T1",7,1,1),
		// so the move is expected to be ready.
		Assume.assumeTrue("Only applicable for Road Moves", WiMoveKindEnum.Receival.equals(_inboundMoveKind));

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 7, 1, 1))
				.withMoveKind(_inboundMoveKind)
				.withTruckArrivedAt(builder.coordinate("T1", 7, 1, 1));
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertTrue("isTruckReadyForTransfer should be true", results.getOnlyMove().isTruckReadyForTransfer());
	}

	@Test
	public void testOutboundMoveTruckArrivedAtTheStartTzPosition() {
		// Runs only for the road row, where Delivery is the outbound kind. The truck stands
		// exactly at the move's end ("T1",7,1,1).
		Assume.assumeTrue("Only applicable for Road Moves", WiMoveKindEnum.Delivery.equals(_outboundMoveKind));

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 7, 1, 1))
				.withMoveKind(_outboundMoveKind)
				.withTruckArrivedAt(builder.coordinate("T1", 7, 1, 1));
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertTrue("isTruckReadyForTransfer should be true", results.getOnlyMove().isTruckReadyForTransfer());
	}
}
