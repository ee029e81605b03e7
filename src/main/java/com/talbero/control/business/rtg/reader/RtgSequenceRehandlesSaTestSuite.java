/*
 * Runs the RTG sequencer on a lane holding one outbound yard move and one extra container at a
 * coordinate that differs only in its last index. It expects the sequencer to add a rehandle move
 * alongside the transfer out.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;

import org.junit.Test;

public class RtgSequenceRehandlesSaTestSuite extends BaseN4Test implements RtgMixin {
	
	@Test
	public void testOutboundMoveWithRehandle() {

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
									.withMoveKind(WiMoveKindEnum.YardMove)
									.from(builder.coordinate("A1", 1, 1, 1));
		
		// The only move the test defines is the yard move, so the second counted move, a REHANDLE,
		// has to come from the sequencer.
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));
		
		harness().writeModels(builder);

		RtgSequencerResults result = runRtgSequencer(builder.getLaneName());
		result.assertMoveCount(2);
		result.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
		result.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
	}
}
