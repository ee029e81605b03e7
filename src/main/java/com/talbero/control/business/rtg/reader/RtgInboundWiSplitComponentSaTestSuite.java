/*
 * Runs the RTG sequencer data provider on lane-A models holding one inbound move, once for each
 * move kind that data() supplies, and checks in inventory sessions that the move is split into a
 * lift work instruction and a carry work instruction. assertSplitWiCreated checks how the two
 * instructions are linked, their move kind and the lift WI's work queue, then returns the lift WI
 * gkey. assertSplitWiNotRecreated reruns the provider and expects the unit to still hold exactly
 * two current WIs. A third test repositions the lift WI and checks that the next provider run
 * carries the new position to the move and to the carry WI.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * SA component test cases for {@link RtgInboundWiSplitComponent}
 */
@RunWith(Parameterized.class)
public class RtgInboundWiSplitComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * The move kind under test, set by the Parameterized runner from one row of data().
	 */
	private final WiMoveKindEnum _moveKind;

	public RtgInboundWiSplitComponentSaTestSuite(WiMoveKindEnum inMoveKind) {
		_moveKind = inMoveKind;
	}

	/**
	 * Each row produces one run of every test in the class, and the name pattern labels each run
	 * by its move kind.
	 */
	@Parameterized.Parameters(name = "{0}")
	public static Collection<Object[]> data() {
		return Arrays.asList(new Object[][]{
				{WiMoveKindEnum.YardMove},
				{WiMoveKindEnum.VeslDisch}
		});
	}

	@Test
	public void testInboundWithTruckInTransit() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createInboundMove()
			   .withMoveKind(_moveKind)
			   .to(builder.coordinate("A1", 1, 1, 1))
			   .withTruckInTransit();

		harness().writeModel(builder);

		final IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
		final IRtgMove move = result.getMoves().get(0);
		assertSplitWiCreated(move);
		assertSplitWiNotRecreated(builder.getLaneName());
	}

	@Test
	public void testInboundWithTruckArrivedAtTz() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The coordinate where the truck is reported as arrived. The split is expected here just
		// as in the in-transit case.
		final ICoordinate coord = builder.coordinate("T1", 1 ,1 ,1);

		builder.createInboundMove()
			   .withMoveKind(_moveKind)
			   .to(builder.coordinate("A1", 1, 1, 1))
			   .withTruckArrivedAt(coord);

		harness().writeModel(builder);

		final IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
		final IRtgMove move = result.getMoves().get(0);
		assertSplitWiCreated(move);
		assertSplitWiNotRecreated(builder.getLaneName());
	}

	@Test
	public void testCarryWiPosUpdateAfterLiftWiPosUpdate() throws Exception {
		// The test is skipped when the parameter is Receival, for the reason given in the message.
		Assume.assumeFalse("the wi split component does not update the position for gate moves",
					WiMoveKindEnum.Receival.equals(_moveKind));

		// The bay index the lift WI is moved to. The original target uses bay index 1, so reading
		// 3 afterwards shows the provider picked up the update.
		final int updatedPosBayIndex = 3;
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		builder.createInboundMove()
			   .withMoveKind(_moveKind)
			   .to(builder.coordinate("A1", 1, 1, 1))
			   .withTruckInTransit();
		harness().writeModel(builder);

		final IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
		final IRtgMove move = result.getMoves().get(0);
		// The first run creates the split and yields the lift WI gkey that the session below
		// repositions.
		final long liftWiGkey = assertSplitWiCreated(move);

		session().openAndRun(() -> {
			final WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, liftWiGkey);
			final ICoordinate newToPosition = builder.coordinate("A1", updatedPosBayIndex,  1,  1);
			// The new position is built from the coordinate using the 20-foot basic length.
			liftWi.updateWiPosition(RtgTestUtils.getYardPositionForCoordinate(newToPosition, EquipBasicLengthEnum.BASIC20));
		});

		IRtgModel newResult = runRtgSequencerDataProvider(builder.getLaneName());
		IRtgMove newMove = newResult.getMoves().get(0);
		// The move's start coordinate must now follow the lift WI's new bay.
		Assert.assertEquals(updatedPosBayIndex, newMove.getStartCoordinate().getFirstBayIndex());

		session().openAndRun(() -> {
			final WorkInstruction carryWi = (WorkInstruction) getEntity(WorkInstruction.class, newMove.getCarryWiGkey());
			// The carry WI's destination bin must match that start coordinate's bin, which shows
			// the position change also reached the carry WI.
			Assert.assertEquals(newMove.getStartCoordinate().getBinGkey(), carryWi.getWiToPosition().getPosBin().getAbnGkey());
		});
	}

	private long assertSplitWiCreated(IRtgMove inMove) {
		Assert.assertNotNull("lift wi for split move should not be null", inMove.getLiftWiGkey());
		Assert.assertNotNull("Carry wi for split move should not be null", inMove.getCarryWiGkey());
		session().openAndRun(() -> {
			WorkInstruction carryWi = (WorkInstruction) getEntity(WorkInstruction.class, inMove.getCarryWiGkey());
			// The carry WI's next instruction must be the move's lift WI.
			WorkInstruction expectedLiftWi = carryWi.getNextWorkInstruction();
			Assert.assertEquals("unexpected lift wi", expectedLiftWi.getWiGkey(), inMove.getLiftWiGkey());
			Assert.assertEquals(expectedLiftWi.getWiMoveKind(), carryWi.getWiMoveKind());
			WorkQueue transferWq = WorkQueue.findWorkQueue(WorkQueue.getTransferWqName());
			// The lift WI must sit on the transfer work queue.
			Assert.assertEquals(expectedLiftWi.getWiWqPkey(), transferWq.getWqPkey());
		});
		// Returned so a caller can load and modify the lift WI.
		return inMove.getLiftWiGkey();
	}

	private void assertSplitWiNotRecreated(String inLaneName) {
		IRtgModel result = runRtgSequencerDataProvider(inLaneName);
		IRtgMove move = result.getMoves().get(0);
		session().openAndRun(() -> {
			UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, move.getUfvGkey());
			List<WorkInstruction> wiList = ufv.getCurrentWiList();
			// Exactly two current WIs means the repeat run added no new instructions to the unit.
			Assert.assertEquals(wiList.size(), 2);
		});
	}

}
