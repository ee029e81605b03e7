/*
 * Runs single-WI rehandle scenarios once for each outbound move kind (yard move, vessel load and
 * delivery) on lane A, with a crane covering the whole lane. Each test stacks outbound moves whose
 * trucks are in transit, sometimes under or between containers that have no work instruction. It
 * then runs the sequencer and counts transfer-out and rehandle moves, so the expected counts must
 * hold for every outbound kind.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class SingleWiRehandleComponentParameterizedSaTesSuite extends BaseN4Test implements SingleWiRtgMixin {

	/**
	 * The name pattern puts the move kind into each run's display name, so a failure shows which
	 * kind broke.
	 */
	@Parameterized.Parameters(name = "outboundMoveKind={0}")
    public static Collection<Object[]> parameters() {
        return Arrays.asList(new Object[][]{
                {WiMoveKindEnum.YardMove},
                {WiMoveKindEnum.VeslLoad},
                {WiMoveKindEnum.Delivery}
        });
    }

	/**
	 * The runner sets this public field from column 0 of the current parameter row before each
	 * test. Every outbound move built below takes its kind from it.
	 */
	@Parameterized.Parameter(0)
    public WiMoveKindEnum _outboundMoveKind;


	@Test
	public void testSingleRehandle() {
		// A container with no work instruction sits on top of the outbound move and must be
		// rehandled before the transfer out, giving two moves, one of each purpose.
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().withTruckInTransit().from(builder.coordinate("A1", 1, 1, 1))
				.withMoveKind(_outboundMoveKind);
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
	}


	@Test
	public void testDoNotCreateRehandleForTruckInTransitWithNoSwap() {
		// Two stacked outbound moves both have trucks in transit. The upper one is itself a
		// planned transfer out, so no rehandle is expected. This test uses the tests' single-WI
		// configuration rather than the default one.
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
                    .withMoveKind(_outboundMoveKind)
                    .withTruckInTransit();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2))
                    .withMoveKind(_outboundMoveKind)
                    .withTruckInTransit();
        RtgSequencerTestConfigProvider testConfigProvider =
                RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
        harness().writeModel(builder);
		RtgSequencerResults results =
                runRtgSequencer(builder.getLaneName(), testConfigProvider);
		results.assertMoveCount(2);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
	}

	@Test
	public void testTwoRehandleMovesWithNoWorkInstruction() {
		// Two unplanned containers above the outbound move give one rehandle each, so the rehandle
		// count follows the number of blocking containers.
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().withTruckInTransit()
                    .withMoveKind(_outboundMoveKind)
                    .from(builder.coordinate("A1", 1, 1, 1));
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));
		builder.createContainer(builder.coordinate("A1", 1, 1, 3));
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(3);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.REHANDLE);
	}

		@Test
	public void testRehandleForContainersWithoutWorkInstructionsInStack() {
		// Only the unplanned containers at tiers 2 and 3 are rehandled, while the outbound move at
		// tier 4 stays a transfer out, giving two of each.
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().withTruckInTransit()
                    .withMoveKind(_outboundMoveKind)
                    .from(builder.coordinate("A1", 1, 1, 1));
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));
		builder.createContainer(builder.coordinate("A1", 1, 1, 3));
        builder.createOutboundMove().withTruckInTransit()
                    .withMoveKind(_outboundMoveKind)
                    .from(builder.coordinate("A1", 1, 1, 4));
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(4);
		results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(2, WaMovePurposeEnum.REHANDLE);
	}

		@Test
	public void testDoNotCreateRehandleWhenTruckArrivedforAnyOtherMove() {
		// Three outbound moves stacked at tiers 1 to 3 with trucks in transit must all remain
		// transfer outs under the test configuration, and none of the upper ones may become a
		// rehandle.
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
                    .withMoveKind(_outboundMoveKind)
                    .withTruckInTransit();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2))
                    .withMoveKind(_outboundMoveKind)
                    .withTruckInTransit();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 3))
                    .withMoveKind(_outboundMoveKind)
                    .withTruckInTransit();
        harness().writeModel(builder);
        RtgSequencerTestConfigProvider testConfigProvider =
                RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
        RtgSequencerResults results =
                runRtgSequencer(builder.getLaneName(), testConfigProvider);
        results.assertMoveCount(3);
		results.assertMoveCount(3, WaMovePurposeEnum.TRANSFER_OUT);
		results.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
	}

	@Test
	public void testNoRehandlesWhenTrucksAreInTransit() {
		// This uses the same stack as the previous test but with the default configuration. Three
		// moves that are all transfer outs leave no room for a rehandle.
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
                    .withMoveKind(_outboundMoveKind)
                    .withTruckInTransit();
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2))
                    .withMoveKind(_outboundMoveKind)
                    .withTruckInTransit();
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 3))
                    .withMoveKind(_outboundMoveKind)
                    .withTruckInTransit();
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(3);
		results.assertMoveCount(3, WaMovePurposeEnum.TRANSFER_OUT);
	}
}
