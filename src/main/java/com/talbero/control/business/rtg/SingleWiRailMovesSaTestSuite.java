/*
 * Checks that the RTG sequencer produces exactly one move for a single rail work instruction in
 * lane A, first for a rail discharge into yard slot A1 (1,1,1) and then for a rail load from it.
 * Each test builds a model with one crane covering the whole lane and one move whose truck is
 * confirmed at the row. It then writes the model through the harness and runs the sequencer on
 * that lane.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;

import org.junit.Test;

public class SingleWiRailMovesSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

  @Test
  public void testRailDischarge() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane()
        .coveringEntireLane();
    builder.createInboundMove()
        .to(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(WiMoveKindEnum.RailDisch)
        .withTruckConfirmedAtRow();

    // The model is written before the sequencer runs because the sequencer is given only the lane
    // name.
    harness().writeModel(builder);
    RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
    sequencerResults.assertMoveCount(1);
  }

  @Test
  public void testRailLoad() {
    RtgModelBuilder builder = newBuilderForLaneA();
    builder.createCrane()
        .coveringEntireLane();
    builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(WiMoveKindEnum.RailLoad)
        .withTruckConfirmedAtRow();

    harness().writeModel(builder);
    RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
    sequencerResults.assertMoveCount(1);
  }

}
