/*
 * Tests how WiTruckSequenceMove pairs a main work instruction with its twin and decides which one
 * is the cab move. The yard-model test persists an outbound move and its twin carry, loads both
 * WIs inside a session, and checks the bay index and transfer-zone gkey on each side of the pair.
 * The mock tests call the factory with false or true. With false, the cab side is decided by WI
 * sequence; with true, it is decided by the slot on the carriage taken from each unit's last known
 * position.
 */
package com.talbero.control.business.rtg.trucksequencing;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.trucksequencing.ITruckSequenceMove;
import com.talbero.control.business.trucksequencing.WiTruckSequenceMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Optional;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the operation of the WiTruckSequenceMove class.
 */
public class WiTruckSequenceMoveSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testWiBacking() {
		long moveOneBayIndex = 5;
		long moveTwoBayIndex = 10;

		String stowBlock = "A1";
		String tzBlock = "T1";

		// Both moves run from block A1 to block T1, at bay 5 for the main move and bay 10 for the
		// twin.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.yard().useUniqueBinCodeForThisTestSuite();

		IRtgMove moveOne = builder
				.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTransit();

		IRtgMove moveTwo = builder
				.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 10, 1, 1))
				.to(builder.coordinate("T1", 10, 1, 1));

		// The models must be written before the session opens so that getEntity can find the work
		// instructions by their carry gkeys.
		harness().writeModels(builder);

		session().openAndRun(() -> {
			WorkInstruction mainWi = getEntity(WorkInstruction.class, moveOne.getCarryWiGkey());
			WorkInstruction twinWi = getEntity(WorkInstruction.class, moveTwo.getCarryWiGkey());

			// The false flag selects the same outbound path that the sequence-based mock tests
			// exercise.
			ITruckSequenceMove testMove = WiTruckSequenceMove.wiTruckSequenceMoveFactory(mainWi, twinWi, false);

			// The expected 5 and 10 are the bay numbers given to moveOne and moveTwo in their
			// coordinates.
			Assert.assertEquals(5L, (long) testMove.getTransferBayIndex().get());
			Assert.assertEquals(10L, (long) testMove.getTwinMove().getTransferBayIndex().get());

			// Both sides of the pair must report T1, the destination block of both moves, as their
			// transfer zone.
			Assert.assertEquals(builder.findBlockByName("T1").getBlockGkey(), testMove.getTzGkey().get());
			Assert.assertEquals(builder.findBlockByName("T1").getBlockGkey(), testMove.getTwinMove().getTzGkey().get());
		});
	}

	@Test
	public void testCabOutboundMove() {
		// Main sequence 3 is below twin sequence 4, so the main move is expected to be the cab
		// move and the twin the tail.
		doOneOutboundMockTest(3L, 4L, Optional.of(true), Optional.of(false));
	}

	@Test
	public void testTailOutboundMove() {
		doOneOutboundMockTest(4L, 3L, Optional.of(false), Optional.of(true));
	}

	@Test
	public void testIndeterminateOutboundMove() {
		// Equal sequences leave the order undecided, so neither side may report a cab flag.
		doOneOutboundMockTest(1992L, 1992L, Optional.empty(), Optional.empty());
	}

	@Test
	public void testNullSequenceOutboundMove() {
		// Null sequences must also give empty results rather than throw.
		doOneOutboundMockTest(null, null, Optional.empty(), Optional.empty() );
	}

	private static void doOneOutboundMockTest(Long inMainSequence, Long inTwinSequence,
											  Optional<Boolean> inExpectedMain, Optional<Boolean> inExpectedTwin) {
		WorkInstruction mockMainWi = EasyMock.createMock(WorkInstruction.class);
		WorkInstruction mockTwinWi = EasyMock.createMock(WorkInstruction.class);

		// once() makes verify at the end fail unless each sequence is read exactly one time.
		EasyMock.expect(mockMainWi.getWiSequence()).andReturn(inMainSequence).once();
		EasyMock.expect(mockTwinWi.getWiSequence()).andReturn(inTwinSequence).once();

		EasyMock.replay(mockMainWi, mockTwinWi);

		WiTruckSequenceMove mainSequenceMove =
				WiTruckSequenceMove.wiTruckSequenceMoveFactory(mockMainWi, mockTwinWi, false);

		// The cast relies on the factory building the twin as a WiTruckSequenceMove; any other
		// type would throw ClassCastException.
		WiTruckSequenceMove twinSequenceMove = (WiTruckSequenceMove)mainSequenceMove.getTwinMove();

		Assert.assertEquals(mockMainWi, mainSequenceMove.getBackingWi());
		Assert.assertEquals(mockTwinWi, twinSequenceMove.getBackingWi());

		if(inExpectedMain.isPresent())
			Assert.assertTrue(mainSequenceMove.isCabMove().isPresent());

		if(inExpectedTwin.isPresent())
			Assert.assertTrue(twinSequenceMove.isCabMove().isPresent());

		// Comparing whole Optionals also checks that an empty result was expected whenever the
		// flag is undecided.
		Assert.assertEquals(inExpectedMain, mainSequenceMove.isCabMove());
		Assert.assertEquals(inExpectedTwin, twinSequenceMove.isCabMove());

		EasyMock.verify(mockMainWi, mockTwinWi);
	}

	@Test
	public void testInboundCabMove() {
		// Slot "1" on the main unit against slot "3" on the twin makes the main move the cab move.
		doOneInboundMockTest("1", "3", Optional.of(true), Optional.of(false));
	}

	@Test
	public void testInboundTailMove() {
		doOneInboundMockTest("3", "1", Optional.of(false), Optional.of(true));
	}

	@Test
	public void testInboundSameSlotMoves(){
		doOneInboundMockTest("1", "1", Optional.empty(), Optional.empty());
	}

	@Test
	public void testInboundNullSlots(){
		doOneInboundMockTest(null, null, Optional.empty(), Optional.empty());
	}

	private void doOneInboundMockTest(String inMainPosSlot, String inTwinPosSlot,
									  Optional<Boolean> inExpectedMain, Optional<Boolean> inExpectedTwin){
		boolean isInbound = false;
		WorkInstruction mockMainWi = EasyMock.createMock("mockMainWi", WorkInstruction.class);
		UnitFacilityVisit mockMainUfv = EasyMock.createMock("mockMainUfv", UnitFacilityVisit.class);
		// The position is a real LocPosition with its slot set directly, so a null slot is passed
		// through unchanged.
		LocPosition mainLocPos = new LocPosition();
		mainLocPos.setPosSlotOnCarriage(inMainPosSlot);

		WorkInstruction mockTwinWi = EasyMock.createMock("mockTwinWi", WorkInstruction.class);
		UnitFacilityVisit mockTwinUfv = EasyMock.createMock("mockTwinUfv", UnitFacilityVisit.class);
		LocPosition twinLocPos = new LocPosition();
		twinLocPos.setPosSlotOnCarriage(inTwinPosSlot);

		// anyTimes() lets the inbound path read the visit and position as often as it needs,
		// including not at all, without failing verify.
		EasyMock.expect(mockMainWi.getWiUfv()).andReturn(mockMainUfv).anyTimes();
		EasyMock.expect(mockTwinWi.getWiUfv()).andReturn(mockTwinUfv).anyTimes();
		EasyMock.expect(mockMainUfv.getUfvLastKnownPosition()).andReturn(mainLocPos).anyTimes();
		EasyMock.expect(mockTwinUfv.getUfvLastKnownPosition()).andReturn(twinLocPos).anyTimes();

		EasyMock.replay(mockMainWi, mockTwinWi, mockMainUfv, mockTwinUfv);

		WiTruckSequenceMove mainSequenceMove =
				WiTruckSequenceMove.wiTruckSequenceMoveFactory(mockMainWi, mockTwinWi, true);

		WiTruckSequenceMove twinSequenceMove = (WiTruckSequenceMove)mainSequenceMove.getTwinMove();

		Assert.assertEquals(mockMainWi, mainSequenceMove.getBackingWi());
		Assert.assertEquals(mockTwinWi, twinSequenceMove.getBackingWi());

		if(inExpectedMain.isPresent())
			Assert.assertTrue(mainSequenceMove.isCabMove().isPresent());

		if(inExpectedTwin.isPresent())
			Assert.assertTrue(twinSequenceMove.isCabMove().isPresent());

		Assert.assertEquals(inExpectedMain, mainSequenceMove.isCabMove());
		Assert.assertEquals(inExpectedTwin, twinSequenceMove.isCabMove());

		EasyMock.verify(mockMainWi, mockTwinWi, mockMainUfv, mockTwinUfv);
	}

}
