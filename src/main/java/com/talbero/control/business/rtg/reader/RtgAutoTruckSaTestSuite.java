/*
 * System-level tests of the RTG sequencer with auto-truck moves in lane A. Each test builds a
 * model with one crane covering the whole lane and one move flagged to use an auto truck, then
 * writes it through the harness. Some tests then edit the persisted work instruction or unit in a
 * session before running the sequencer and checking how many moves it produced. The inbound and
 * outbound tests also check that the candidate's truck-side coordinate equals the transfer-point
 * coordinate. They also check that the unit's work instruction count did not change during
 * sequencing, meaning no split WI was created.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class RtgAutoTruckSaTestSuite extends BaseN4Test implements RtgMixin {


	/**
	 * Scenario:
	 * <ul>
	 * <li> An auto truck yard move whose WI has no truck work assignment.
	 * <li> The RTG sequencer still sequences the move.
	 * </ul>
	 */
	@Test
	public void testTruckNotDispatched() {
		// The move is a yard move from A2 to transfer point T2 with the auto truck flag set.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove outboundMove = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.YardMove)
				.from(builder.coordinate("A2", 1, 1, 1))
				.to(builder.coordinate("T2", 3, 1, 1))
				.useAutoTruck(Boolean.TRUE);

		harness().writeModel(builder);

		//  Update the WI assignment to be null means the order is not given to truck yet
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, outboundMove.getCarryWiGkey());
			// Clearing the ITV work assignment makes the WI look as if no truck has been given the
			// order yet.
			wi.updateWiItvWorkAssignment(null);
		});


		// The move is still expected to be sequenced.
		runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
	}

	@Test
	public void testInboundAutoTruckMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Transfer point T1 bay 5 acts both as the move's origin and as the expected start
		// coordinate of the candidate.
		ICoordinate inboundMoveFromCoord = builder.coordinate("T1", 5, 1, 1);
		IRtgMove inboundMove = builder.createInboundMove()
				.from(inboundMoveFromCoord)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTransit()
				.useAutoTruck(Boolean.TRUE);

		harness().writeModel(builder);

		// Count the unit's WIs before sequencing
		int countOfInboundMoves = session().openAndGet(() -> WorkInstruction.findWorkInstructionByUfvGkey(inboundMove.getUfvGkey()).size());

		// Puts the unit's last known position at the transfer point, which the assertion below
		// expects as the candidate's start.
		updateUfvLastKnowPosToTp(inboundMove, inboundMoveFromCoord);

		// Exactly one TRANSFER_IN move is expected for the inbound auto-truck move.
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		IRtgCandidateMove transferInMove = results.getCandidateMoveForContainer(inboundMove.getContainerId());
		assertCoordinatesAreSame(inboundMoveFromCoord, transferInMove.getStartCoordinate());
		assertNoSplitWiCreated(inboundMove, countOfInboundMoves);

	}


	/**
	 * <ul>
	 * <li> Inbound auto truck move without a from position
	 * <li> The unit's last known position is set to the transfer point
	 * <li> No move is sequenced
	 * </ul>
	 */

	@Test
	public void testInboundMoveNoPreviousWi() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate inboundMoveFromCoord = builder.coordinate("T1", 5, 1, 1);
		// No from coordinate is set, unlike testInboundAutoTruckMove.
		IRtgMove inboundMove = builder.createInboundMove()
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTransit()
				.useAutoTruck(Boolean.TRUE);

		harness().writeModel(builder);

		// Count the unit's WIs before sequencing
		int countOfInboundMoves = session().openAndGet(() -> WorkInstruction.findWorkInstructionByUfvGkey(inboundMove.getUfvGkey()).size());

		updateUfvLastKnowPosToTp(inboundMove, inboundMoveFromCoord);

		// Even with the last known position at the transfer point, nothing is sequenced.
		runRtgSequencer(builder.getLaneName()).assertMoveCount(0);
	}


	@Test
	public void testOutboundAutoTruckMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Transfer point T2 bay 5 is both the move's destination and the expected end coordinate
		// of the candidate.
		ICoordinate outboundMoveToCoord = builder.coordinate("T2", 5, 1, 1);
		IRtgMove outboundMove = builder.createOutboundMove()
				.from(builder.coordinate("A2", 1, 1, 1))
				.to(outboundMoveToCoord)
				.withTruckInTransit()
				.useAutoTruck(Boolean.TRUE);

		harness().writeModel(builder);

		// Count the unit's WIs before sequencing
		int countOfOutboundMoves = session().openAndGet(() -> WorkInstruction.findWorkInstructionByUfvGkey(outboundMove.getUfvGkey()).size());

		// The carry WI's position is moved to the transfer point, which the end-coordinate
		// assertion below relies on.
		updateWiToPosToTp(outboundMove, outboundMoveToCoord);

		// Exactly one TRANSFER_OUT move is expected.
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		IRtgCandidateMove transferOutMove = results.getCandidateMoveForContainer(outboundMove.getContainerId());
		assertCoordinatesAreSame(outboundMoveToCoord, transferOutMove.getEndCoordinate());
		assertNoSplitWiCreated(outboundMove, countOfOutboundMoves);
	}



	/**
	 * <ul>
	 * <li> Outbound auto truck move without a to position
	 * <li> The WI position is set to the transfer point
	 * <li> No move is sequenced
	 * </ul>
	 */

	@Test
	public void testOutboundMoveNoNextWi() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// No to coordinate is set.
		IRtgMove outboundMove = builder.createOutboundMove()
				.from(builder.coordinate("A2", 1, 1, 1))
				.withTruckInTransit()
				.useAutoTruck(Boolean.TRUE);

		harness().writeModel(builder);

		// Count the unit's WIs before sequencing
		int countOfInboundMoves = session().openAndGet(() -> WorkInstruction.findWorkInstructionByUfvGkey(outboundMove.getUfvGkey()).size());

		// The WI position is set to T2 bay 3, but the move still has no destination.
		updateWiToPosToTp(outboundMove, builder.coordinate("T2", 3, 1, 1));

		runRtgSequencer(builder.getLaneName()).assertMoveCount(0);
	}

	/**
	 * <ul>
	 * <li> Outbound auto truck move without a to position
	 * <li> The WI position is left unchanged
	 * <li> No move is sequenced
	 * </ul>
	 */

	@Test
	public void testOutboundMoveNoLiftWi() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Like testOutboundMoveNoNextWi, but the WI position is not changed.
		IRtgMove outboundMove = builder.createOutboundMove()
				.from(builder.coordinate("A2", 1, 1, 1))
				.withTruckInTransit()
				.useAutoTruck(Boolean.TRUE);

		harness().writeModel(builder);

		// Count the unit's WIs before sequencing
		int countOfInboundMoves = session().openAndGet(() -> WorkInstruction.findWorkInstructionByUfvGkey(outboundMove.getUfvGkey()).size());


		runRtgSequencer(builder.getLaneName()).assertMoveCount(0);
	}



	private RtgWiSplitComponent getSplitComponent() {
		// The split component is given a context that holds only the test config provider.
		RtgWiSplitComponent component = new RtgWiSplitComponent();
		component.setContext(getRtgDataProviderContext());
		return component;
	}

	@NotNull
	private IRtgDataProviderContext getRtgDataProviderContext() {
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// A fresh context with the test sequencer config stored under CONFIG_PROVIDER.
		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		context.putValue(IRtgDataProviderContext.CONFIG_PROVIDER, configProvider);
		return context;
	}

	private IRtgCandidateMove getCandidateMove(@NotNull IRtgMove inMove) {
		// The carry WI must exist. Its ITV becomes the candidate's carry che.
		WorkInstruction wi = getEntity(WorkInstruction.class, inMove.getCarryWiGkey());
		Assert.assertNotNull(wi);
		IRtgCandidateMove move = new RtgCandidateMove(inMove);
		move.setCarryChe(wi.getWiItv());
		return move;
	}

	private void updateUfvLastKnowPosToTp(@NotNull IRtgMove inMove, @NotNull ICoordinate inCoordinate) {
		// Runs in its own session so the change is saved before the sequencer runs.
		session().openAndRun(() -> {
			UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
			// The yard position is derived from the coordinate and the unit's basic length. No
			// carrier is passed as the second argument.
			LocPosition pos = RtgTestUtils.getYardPositionForCoordinate(inCoordinate, ufv.getBasicLength());
			ufv.updateLastKnownPosition(pos, null);
		});
	}

	private void updateWiToPosToTp(@NotNull IRtgMove inMove, @NotNull ICoordinate inCoordinate) {
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, inMove.getCarryWiGkey());
			// The unit's basic length comes through the WI's unit facility visit.
			LocPosition pos = RtgTestUtils.getYardPositionForCoordinate(inCoordinate, wi.getWiUfv().getBasicLength());
			wi.updateWiPosition(pos);
		});
	}

	/**
	 * Compares only the block name and the first bay, cell and tier indices. Last indices are not
	 * checked.
	 */
	private void assertCoordinatesAreSame(@NotNull ICoordinate inExpectedCoord, @NotNull ICoordinate inActualCoord) {
		Assert.assertEquals(inExpectedCoord.getBlockName(), inActualCoord.getBlockName());
		Assert.assertEquals(inExpectedCoord.getFirstBayIndex(), inActualCoord.getFirstBayIndex());
		Assert.assertEquals(inExpectedCoord.getFirstCellIndex(), inActualCoord.getFirstCellIndex());
		Assert.assertEquals(inExpectedCoord.getFirstTierIndex(), inActualCoord.getFirstTierIndex());
	}

	private void assertNoSplitWiCreated(@NotNull IRtgMove inMove, int inExpectedCount) {
		session().openAndRun(() -> {
			// The unit's WIs are fetched again after sequencing. A different count means a WI was
			// added or removed.
			List<WorkInstruction> wis = WorkInstruction.findWorkInstructionByUfvGkey(inMove.getUfvGkey());
			Assert.assertEquals(inExpectedCount, wis.size());
		});
	}
}
