/*
 * Runs the sequencer on a one-crane lane and checks the ORIGIN_BIN_NAME and DESTINATION_BIN_NAME
 * values stored on the resulting move. It covers intrastack, inbound, dispatched inbound, outbound
 * and 40-foot moves. A side the move lacks, such as the origin of an inbound move or the
 * destination of an outbound one, is expected to stay null.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;

import org.junit.Assert;
import org.junit.Test;

public class SingleWiBinNameComponmentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {


	@Test
	public void testIntrastackMove() {

		final RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 3, 1));

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		IRtgMove move = results.getOnlyMove();
		Assert.assertEquals("A1001A", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1001C", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testInboundMove() {

		final RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createInboundMove().to(builder.coordinate("A1", 1, 3, 1));

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		IRtgMove move = results.getOnlyMove();
		// An inbound move has only a destination coordinate, so its origin bin name is expected to
		// be null.
		Assert.assertNull(move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1001C", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testDispatchedInboundMove() {

		final RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// The truck is confirmed at the row, yet the first run still gives the same names as the
		// undispatched inbound case.
		builder.createInboundMove().to(builder.coordinate("A1", 1, 3, 1)).withTruckConfirmedAtRow();

		harness().writeModel(builder);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		IRtgMove move = results.getOnlyMove();
		Assert.assertNull(move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1001C", move.getValue(IRtgMove.DESTINATION_BIN_NAME));

        // After the crane accepts the move, the second run finds it among the model's current
        // moves instead. The test checks that both bin names are still set the same way there.
        craneAcceptsMove(builder.lastCrane(), move);

        results = runRtgSequencer(builder.getLaneName());
		Assert.assertEquals(1, results.getModel().getCurrentMoves().size());
		move = results.getModel().getCurrentMoves().get(0);
		Assert.assertNull(move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1001C", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testOutboundMove() {

		final RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		IRtgMove move = results.getOnlyMove();
		Assert.assertEquals("A1001A", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		// An outbound move has only an origin coordinate, so its destination bin name is expected
		// to be null.
		Assert.assertNull(move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void test40ftMove() {

		final RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Compared with testIntrastackMove, only the second coordinate argument and the 40-foot
		// length differ, and the expected names change accordingly.
		builder.createIntrastackMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 2, 3, 1))
		       .withLength40();

		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		IRtgMove move = results.getOnlyMove();
		Assert.assertEquals("A1004A", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1004C", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}
}
