/*
 * Tests how the RTG sequencer reads a truck's state for one lane from a persisted work-instruction
 * model. Each test builds a small model with RtgModelBuilder: a lane, a crane covering all of it,
 * and one or two moves whose truck is confirmed at the row, in transit, or not dispatched. It then
 * writes the model through the harness and runs the sequencer on the builder's lane. Finally it
 * asserts on the resulting truck's arrival stage, last known position or dispatch flag. Where a
 * test edits the stored Che in a session, that edit must come after writeModel, so the entity
 * exists, and before runRtgSequencer, so the sequencer sees it.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;

import org.junit.Assert;
import org.junit.Test;

public class SingleWiTruckComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {
	@Test
	public void testOneUtrAtStack() {
		final RtgModelBuilder b = newBuilderForLaneA();
		final ICoordinate lanePos = b.coordinate("A1", 1, 1, 1);
		b.createCrane().coveringEntireLane();
		final IRtgMove move = b.createOutboundMove().from(lanePos).withTruckConfirmedAtRow();
		harness().writeModel(b);
		// Set truck position
		session().openAndRun(() -> {
			// Loads the persisted Che for the move's truck, using the key the builder stored on
			// the truck under TT_GKEY.
			Che che = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
			// Places the truck at the yard position of the move's own coordinate, using a 20-foot
			// basic length, so the assertion below can expect the truck's bin to equal lanePos's
			// bin.
			che.setCheLastKnownLocPos(RtgTestUtils.getYardPositionForCoordinate(lanePos, EquipBasicLengthEnum.BASIC20));
		});
		final RtgSequencerResults results = runRtgSequencer(b.getLaneName());
		// getOnlyElement throws unless the model holds exactly one truck, so this also checks that
		// no extra truck was created.
		final ITruck modelTruck = Iterables.getOnlyElement(results.getModel().getTrucks());
		Assert.assertEquals("Truck should be arrived at TP", ITruckProperties.ArrivalStage.AT_TP,
				modelTruck.getTruckArrivalStage());
		Assert.assertEquals("Truck's last known position should be at row for move", lanePos.getBinGkey(),
				modelTruck.getTruckPosition().getBinGkey());
	}

	@Test
	public void testOneUtrWithNullPos() {
		final RtgModelBuilder b = newBuilderForLaneA();
		final ICoordinate lanePos = b.coordinate("A1", 1, 1, 1);
		b.createCrane().coveringEntireLane();
		final IRtgMove move = b.createOutboundMove().from(lanePos).withTruckConfirmedAtRow();
		harness().writeModel(b);
		// Set truck position to something not in the RtgModel
		session().openAndRun(() -> {
			Che che = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
			// Although the truck was confirmed at the row, the assertions below expect a position
			// that cannot be resolved to give a TRANSIT stage and a null position.
			che.updateCheLastPosition("X:xxxx");
		});
		final RtgSequencerResults results = runRtgSequencer(b.getLaneName());
		final ITruck modelTruck = Iterables.getOnlyElement(results.getModel().getTrucks());
		Assert.assertEquals("Truck should be in transit", ITruckProperties.ArrivalStage.TRANSIT,
				modelTruck.getTruckArrivalStage());
		Assert.assertNull("Truck's last known position should be null", modelTruck.getTruckPosition());
	}

	@Test
	public void testOneUtrAtBlock() {
		final RtgModelBuilder b = newBuilderForLaneA();
		b.createCrane().coveringEntireLane();
		b.createInboundMove().to(b.coordinate("A1", 1, 1, 1)).withTruckConfirmedAtRow();
		harness().writeModel(b);
		final RtgSequencerResults results = runRtgSequencer(b.getLaneName());
		final ITruck modelTruck = Iterables.getOnlyElement(results.getModel().getTrucks());
		Assert.assertEquals("Truck should be arrived at TP", ITruckProperties.ArrivalStage.AT_TP,
				modelTruck.getTruckArrivalStage());
		// For an inbound move, the expected position is the gkey of yard section A1/1 rather than
		// a bin gkey taken from the move's coordinate.
		Assert.assertEquals("Truck's last known position should be at yard section", b.yard().getSectionGkey("A1", 1),
				modelTruck.getTruckPosition().getBinGkey());
	}

	@Test
	public void testOneUtrInTransit() {
		final RtgModelBuilder b = newBuilderForLaneA();
		b.createCrane().coveringEntireLane();
		b.createInboundMove().to(b.coordinate("A1", 1, 1, 1)).withTruckInTransit();
		harness().writeModel(b);
		final RtgSequencerResults results = runRtgSequencer(b.getLaneName());
		// The in-transit truck is read through getOnlyMove, while the undispatched tests below use
		// getOnlyCandidateMove.
		final ITruck testTruck = results.getOnlyMove().getTruck();
		Assert.assertEquals("Truck should be in transit", ITruckProperties.ArrivalStage.TRANSIT,
				testTruck.getTruckArrivalStage());
	}

	@Test
	public void testOneUtrNotDispatched() {
		final RtgModelBuilder b = newBuilderForLaneA();
		b.createCrane().coveringEntireLane();
		// No truck modifier is chained here, so the move's truck is left undispatched.
		b.createInboundMove().to(b.coordinate("A1", 1, 1, 1));
		harness().writeModel(b);
		final RtgSequencerResults results = runRtgSequencer(b.getLaneName());
		final ITruck modelTruck = results.getOnlyCandidateMove().getTruck();
		Assert.assertFalse(modelTruck.isTruckDispatched());
	}

	@Test
	public void testTruckToShipNotDispatched() {
		final RtgModelBuilder b = newBuilderForLaneA();
		b.createCrane().coveringEntireLane();
		final IRtgMove move = b.createInboundMove().to(b.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.VeslDisch);
		harness().writeModel(b);
		// The truck accepts a VeslDisch move after the model is written, yet the assertion still
		// expects it to count as not dispatched.
		truckAcceptsMove(move);
		final RtgSequencerResults results = runRtgSequencer(b.getLaneName());
		final ITruck modelTruck = results.getOnlyCandidateMove().getTruck();
		Assert.assertFalse(modelTruck.isTruckDispatched());
	}

	@Test
	public void testOneOtrInTransit() {
		final RtgModelBuilder b = newBuilderForLaneA();
		b.createCrane().coveringEntireLane();
		// Receival is used as the move kind, in contrast to the default kind in
		// testOneUtrInTransit.
		b.createInboundMove().to(b.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Receival).withTruckInTransit();
		harness().writeModel(b);
		final RtgSequencerResults results = runRtgSequencer(b.getLaneName());
		final ITruck testTruck = results.getOnlyMove().getTruck();
		Assert.assertEquals("Truck should be in transit", ITruckProperties.ArrivalStage.TRANSIT,
				testTruck.getTruckArrivalStage());
	}

	@Test
	public void testOneOtrNotDispatched() {
		final RtgModelBuilder b = newBuilderForLaneA();
		b.createCrane().coveringEntireLane();
		b.createInboundMove().to(b.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Receival);
		harness().writeModel(b);
		final RtgSequencerResults results = runRtgSequencer(b.getLaneName());
		final ITruck testTruck = results.getOnlyCandidateMove().getTruck();
		// For a Receival move with no truck modifier, the stage itself must be NOT_DISPATCHED, not
		// only the dispatch flag.
		Assert.assertEquals("Truck should not be dispatched", ITruckProperties.ArrivalStage.NOT_DISPATCHED,
				testTruck.getTruckArrivalStage());
	}

	@Test
	public void testMultipleOtrMoves() {
		final RtgModelBuilder b = newBuilderForLaneA();
		b.createCrane().coveringEntireLane();
		b.createInboundMove().to(b.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Receival).withTruckInTransit();
		// Adds a second move carried as a twin with the previous one, so the model holds two moves
		// that share the in-transit setup.
		b.createTwinCarryWithPrevious().to(b.coordinate("A1", 1, 2, 1));
		harness().writeModel(b);
		final RtgSequencerResults results = runRtgSequencer(b.getLaneName());
		// Only the first move's truck is checked.
		final ITruck testTruck = results.getModel().getMoves().get(0).getTruck();
		Assert.assertEquals("Truck should be in transit", ITruckProperties.ArrivalStage.TRANSIT,
				testTruck.getTruckArrivalStage());
	}

}
