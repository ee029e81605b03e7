/*
 * Checks that the bin name component fills in origin and destination bin names on RTG moves. Most
 * tests build a lane-A model with one crane. Each writes the model through the harness, runs the
 * sequencer on the lane by name, and reads ORIGIN_BIN_NAME and DESTINATION_BIN_NAME from a move in
 * the results. That move may be the only planned move, the only current move, or the only blocked
 * candidate. One test calls getBinName directly with a null coordinate and a mock move.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for {@link RtgBinNameComponent}.
 */
public class RtgBinNameComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testSimpleMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The crane covers the whole lane, so no move lies outside its range. testBlockedMove
		// narrows the range instead.
		builder.createCrane().coveringEntireLane();
		// Only the third coordinate argument differs between origin and destination, and the
		// expected names below differ only in their last character.
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 3, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// Only one move is built, so the single result move is the intrastack move created above.
		IRtgMove move = results.getOnlyMove();
		Assert.assertEquals("A1001A", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1001C", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testGetBinNameWithNullCoord() {
		RtgBinNameComponent component = new RtgBinNameComponent();
		IRtgMove move = EasyMock.createMock(IRtgMove.class);
		// The mock is replayed with no expectations, so the verify below fails if getBinName calls
		// any method on the move. A null coordinate must yield null without touching the move.
		EasyMock.replay(move);

		Assert.assertNull(component.getBinName(move, null));
		EasyMock.verify(move);
	}

	@Test
	public void testInboundMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.from(builder.coordinate("T1", 1, 1, 1))
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTransit();
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgMove move = results.getOnlyMove();
		// The truck-side coordinate in block T1 is expected as T10011, which ends in a digit
		// rather than a letter like the stack names.
		Assert.assertEquals("T10011", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1001A", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testOutboundMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("T1", 1, 1, 1))
				.withTruckInTransit();
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgMove move = results.getOnlyMove();
		Assert.assertEquals("A1001A", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("T10011", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testSimpleCurrentMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 3, 1));
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 2, 3, 1))
				.dispatchMoveToCrane(builder.lastCrane());
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgMove move = Iterables.getOnlyElement(results.getModel().getCurrentMoves());
		// Row 2 at default length is expected as A1003A here. The same row with withLength40 is
		// expected as A1004A, so the bin name depends on the move's length.
		Assert.assertEquals("A1003A", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1003C", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testSimple40ftMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 2, 3, 1))
				.withLength40();
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgMove move = results.getOnlyMove();
		Assert.assertEquals("A1004A", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1004C", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testInbound40ftMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.from(builder.coordinate("T1", 2, 1, 1))
				.to(builder.coordinate("A1", 2, 1, 1))
				.withTruckInTransit()
				.withLength40();
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgMove move = results.getOnlyMove();
		// For the truck side of a 40 ft move in row 2 the expected name is T10031, against T10011
		// for row 1 at default length.
		Assert.assertEquals("T10031", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1004A", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testOutbound40ftMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("T1", 2, 1, 1))
				.withTruckInTransit()
				.withLength40();
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgMove move = results.getOnlyMove();
		Assert.assertEquals("A1004A", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("T10031", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}

	@Test
	public void testBlockedMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// The crane's range is limited to rows 1 to 3 of A1, and the row-4 move is expected to be
		// the only blocked candidate.
		builder.createCrane().withCheRange(builder.rows("A1", 1, 3));
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 3, 1));
		builder.createIntrastackMove().from(builder.coordinate("A1", 4, 1, 1)).to(builder.coordinate("A1", 4, 3, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// Blocked candidates still carry bin names, and row 4 is expected as A1007A and A1007C.
		IRtgMove move = Iterables.getOnlyElement(results.getBlockedCandidateMoves()).getMove();
		Assert.assertEquals("A1007A", move.getValue(IRtgMove.ORIGIN_BIN_NAME));
		Assert.assertEquals("A1007C", move.getValue(IRtgMove.DESTINATION_BIN_NAME));
	}
	
}
