/*
 * Checks, through the single-WI RTG sequencer, how a twin carry is ordered when its two containers
 * sit in different yard lanes and one truck serves both. Each test builds a lane A model and a
 * lane B model, each with one crane covering the lane. It gives both moves the same truck, writes
 * both models together, sets two parameters through updateTrkEcParameters, and then runs the
 * sequencer once per lane. The assertions check which lane's candidate passes
 * isMoveDifferentLaneSecondTwin and which truck arrival stage each candidate reports. Two private
 * helpers advance the first move's carry work instruction, so that a later run can show the other
 * lane's truck stage changing.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.RtgDifferentLaneTwinMoveComponent;
import com.talbero.control.business.rtg.reader.RtgDifferentLaneTwinMoveComponentSaTestSuite;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

/**
 * This SA test suite is used to validate rtg twin carry along with different lane reads
 */

public class SingleWiRtgDifferentLaneTwinMoveComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

	/**
	 * Guards the precondition for the rest of the suite: the single-WI configuration returned for
	 * the system must contain an RtgDifferentLaneTwinMoveComponent.
	 */
	@Test
	public void testComponentIsPresentInConfigProvider() {
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(RtgDifferentLaneTwinMoveComponent.class));
	}

	/**
	 * Discharge case with updateTrkEcParameters("0", "0"). Lane A's move passes the second-twin
	 * check, so its candidate reports the truck as NOT_DISPATCHED even though the truck was
	 * confirmed at its row. Lane B's candidate reports TRANSIT, and both candidates stay ACCEPTED.
	 */
	@Test
	public void testVesselDischargeTwinCarryPrecedesWithTrkssqRear() {
		RtgModelBuilder builderA = newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		RtgModelBuilder builderB = newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		// Only move1 creates a truck. move2 reuses it through withTruck, so a single truck is tied
		// to moves in two different lanes, A1 and B.
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(new Date())
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckConfirmedAtRow();


		IRtgMove move2 = builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(new Date())
				.to(builderB.coordinate("B", 1, 1, 1))
				.withTruck(move1.getTruck());

		// The two moves get different TT_POS_SLOT_ON_CARRIAGE values, 1 and 3. They are set before
		// writeModels, so they are part of what gets written.
		move1.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
		move2.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "3");

		// Writes lane A's model together with lane B's as an extra model, so both lanes and the
		// shared truck exist before the first sequencer run.
		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		// Only the second argument differs between paired tests. For discharge moves, "0" makes
		// lane A's move the second twin and "1" makes lane B's move the second twin, as the next
		// test shows.
		updateTrkEcParameters("0", "0");

		// Each lane is sequenced on its own, and each lane holds exactly one move, which
		// getOnlyCandidateMove then picks out.
		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

		IRtgCandidateMove candidateMove1 = resultsA.getOnlyCandidateMove();
		IRtgCandidateMove candidateMove2 = resultsB.getOnlyCandidateMove();

		// Exactly one move of the pair is marked as the second twin. Its candidate is the one
		// whose truck is held at NOT_DISPATCHED.
		Assert.assertTrue(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove1));
		Assert.assertFalse(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove2));

		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove1.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove2.getState());


		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, candidateMove1.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, candidateMove2.getTruck().getTruckArrivalStage());
	}

	/**
	 * Same setup as the previous test, but with updateTrkEcParameters("0", "1"), and the roles
	 * swap. Lane B's move becomes the second twin and reports NOT_DISPATCHED. Lane A's candidate
	 * reports AT_TP rather than TRANSIT.
	 */
	@Test
	public void testVesselDischargeTwinCarryDoesNotPrecedeWithTrkssqFront() {
		RtgModelBuilder builderA = newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		RtgModelBuilder builderB = newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(new Date())
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckConfirmedAtRow();


		IRtgMove move2 = builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(new Date())
				.to(builderB.coordinate("B", 1, 1, 1))
				.withTruck(move1.getTruck());

		move1.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
		move2.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "3");

		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		updateTrkEcParameters("0", "1");

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

		IRtgCandidateMove candidateMove1 = resultsA.getOnlyCandidateMove();
		IRtgCandidateMove candidateMove2 = resultsB.getOnlyCandidateMove();

		Assert.assertFalse(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove1));
		Assert.assertTrue(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove2));

		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove1.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove2.getState());


		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, candidateMove1.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, candidateMove2.getTruck().getTruckArrivalStage());
	}

	/**
	 * Load counterpart, built from outbound VeslLoad moves taken from the lane coordinates, with
	 * no TT_POS_SLOT_ON_CARRIAGE values set. Here "0", "1" makes lane A's move the second twin,
	 * which is the reverse of the discharge mapping. Lane A's truck then reports NOT_DISPATCHED
	 * and lane B's reports TRANSIT.
	 */
	@Test
	public void testVesselLoadTwinCarryPrecedeWithTrkssqRearFirst() {
		RtgModelBuilder builderA = newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		RtgModelBuilder builderB = newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		IRtgMove move1 = builderA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(new Date())
				.from(builderA.coordinate("A1", 1, 1, 1))
				.withTruckConfirmedAtRow();


		// The lane B move is not kept in a variable because the test only reaches it through
		// resultsB.
		builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(new Date())
				.from(builderB.coordinate("B", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		updateTrkEcParameters("0", "1");

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

		IRtgCandidateMove candidateMove1 = resultsA.getOnlyCandidateMove();
		IRtgCandidateMove candidateMove2 = resultsB.getOnlyCandidateMove();

		Assert.assertTrue(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove1));
		Assert.assertFalse(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove2));

		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove1.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove2.getState());


		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, candidateMove1.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, candidateMove2.getTruck().getTruckArrivalStage());
	}

	/**
	 * With "0", "0" the load roles swap. Lane B's move is the second twin and reports
	 * NOT_DISPATCHED, while lane A's truck reports AT_TP.
	 */
	@Test
	public void testVesselLoadTwinCarryDoesNotPrecedeWithTrkssqFront() {
		RtgModelBuilder builderA = newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		RtgModelBuilder builderB = newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		IRtgMove move1 = builderA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(new Date())
				.from(builderA.coordinate("A1", 1, 1, 1))
				.withTruckConfirmedAtRow();


		builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(new Date())
				.from(builderB.coordinate("B", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		updateTrkEcParameters("0", "0");

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

		IRtgCandidateMove candidateMove1 = resultsA.getOnlyCandidateMove();
		IRtgCandidateMove candidateMove2 = resultsB.getOnlyCandidateMove();

		Assert.assertFalse(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove1));
		Assert.assertTrue(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove2));

		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove1.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove2.getState());


		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, candidateMove1.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, candidateMove2.getTruck().getTruckArrivalStage());
	}

	/**
	 * Discharge with "0", "1". Before any carry progresses, lane A reports AT_TP and lane B
	 * reports NOT_DISPATCHED. After move1's carry work instruction reaches CARRY_COMPLETE, lane A
	 * still yields one TRANSFER_IN move and lane B's truck reports TRANSIT.
	 */
	@Test
	public void testTwinDischargeDifferentLanesAfterFirstTwinCompletes() {
		RtgModelBuilder builderA = newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		RtgModelBuilder builderB = newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(new Date())
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckConfirmedAtRow();


		IRtgMove move2 = builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(new Date())
				.to(builderB.coordinate("B", 1, 1, 1))
				.withTruck(move1.getTruck());

		move1.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
		move2.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "3");

		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		updateTrkEcParameters("0", "1");

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, resultsA.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, resultsB.getOnlyCandidateMove().getTruck().getTruckArrivalStage());

		// Advances only lane A's carry work instruction. Lane B's move is left untouched, so the
		// change seen in lane B follows from the first move's stage.
		truckCompletesMove(move1);

		resultsA = runRtgSequencer(builderA.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		resultsB = runRtgSequencer(builderB.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, resultsB.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
	}

	/**
	 * Load with "0", "0", where lane A's move starts at AT_TP and lane B's at NOT_DISPATCHED.
	 * Unlike the discharge case, once move1's carry is CARRY_UNDERWAY, lane A yields no move at
	 * all, while lane B keeps its TRANSFER_OUT move and its truck reports TRANSIT.
	 */
	@Test
	public void testTwinLoadDifferentLanesAfterFirstTwinCompletes() {
		RtgModelBuilder builderA = newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		RtgModelBuilder builderB = newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		IRtgMove move1 = builderA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(new Date())
				.from(builderA.coordinate("A1", 1, 1, 1))
				.withTruckConfirmedAtRow();


		builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(new Date())
				.from(builderB.coordinate("B", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		updateTrkEcParameters("0", "0");

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, resultsA.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, resultsB.getOnlyCandidateMove().getTruck().getTruckArrivalStage());

		truckStartsCarrying(move1);

		resultsA = runRtgSequencer(builderA.getLaneName()).assertMoveCount(0);
		resultsB = runRtgSequencer(builderB.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, resultsB.getOnlyCandidateMove().getTruck().getTruckArrivalStage());
	}

	/**
	 * Repeats the first discharge test with both moves set to withLength20, inQcPow1 and
	 * useAutoTruck(true), and expects the same outcome. Lane A's move is the second twin at
	 * NOT_DISPATCHED and lane B's truck is in TRANSIT.
	 */
	@Test
	public void testVesselDischargeTwinCarryPrecedesWithTrkssqRearAutoTruck() {
		RtgModelBuilder builderA = newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		RtgModelBuilder builderB = newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		IRtgMove move1 = builderA.createInboundMove().withLength20().inQcPow1().withEmt(new Date()).
				withMoveKind(WiMoveKindEnum.VeslDisch).
				to(builderA.coordinate("A1", 1, 1, 1)).
				withTruckConfirmedAtRow().
				useAutoTruck(true);


		IRtgMove move2 = builderB.createInboundMove()
				.withLength20().inQcPow1().withEmt(new Date()).
				withMoveKind(WiMoveKindEnum.VeslDisch).
				to(builderB.coordinate("B", 1, 1, 1)).
				withTruck(move1.getTruck()).
				useAutoTruck(true);

		move1.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
		move2.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "3");

		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		updateTrkEcParameters("0", "0");

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

		IRtgCandidateMove candidateMove1 = resultsA.getOnlyCandidateMove();
		IRtgCandidateMove candidateMove2 = resultsB.getOnlyCandidateMove();

		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove1.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove2.getState());

		Assert.assertTrue(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove1));
		Assert.assertFalse(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove2));

		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, candidateMove1.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, candidateMove2.getTruck().getTruckArrivalStage());
	}

	/**
	 * Auto-truck version of the "0", "1" discharge case. Lane B's move becomes the second twin and
	 * lane A's truck reports AT_TP.
	 */
	@Test
	public void testVesselDischargeTwinCarryDoesNotPrecedeWithTrkssqFrontAutoTruck() {
		RtgModelBuilder builderA = newBuilderForLaneA();
		builderA.createCrane().coveringEntireLane();

		RtgModelBuilder builderB = newBuilderForLaneB();
		builderB.createCrane().coveringEntireLane();

		IRtgMove move1 = builderA.createInboundMove()
				.withLength20().inQcPow1().withEmt(new Date()).
				withMoveKind(WiMoveKindEnum.VeslDisch).
				to(builderA.coordinate("A1", 1, 1, 1)).
				withTruckConfirmedAtRow().
				useAutoTruck(true);


		IRtgMove move2 = builderB.createInboundMove()
				.withLength20().inQcPow1().withEmt(new Date()).
				withMoveKind(WiMoveKindEnum.VeslDisch).
				to(builderB.coordinate("B", 1, 1, 1)).
				withTruck(move1.getTruck()).
				useAutoTruck(true);

		move1.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "1");
		move2.putValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE, "3");

		harness().writeModels(builderA, new N4SetupModel[]{builderB});

		updateTrkEcParameters("0", "1");

		RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
		RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

		IRtgCandidateMove candidateMove1 = resultsA.getOnlyCandidateMove();
		IRtgCandidateMove candidateMove2 = resultsB.getOnlyCandidateMove();

		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove1.getState());
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove2.getState());

		Assert.assertFalse(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove1));
		Assert.assertTrue(RtgDifferentLaneTwinMoveComponentSaTestSuite.isMoveDifferentLaneSecondTwin(candidateMove2));

		Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, candidateMove1.getTruck().getTruckArrivalStage());
		Assert.assertEquals(ITruckProperties.ArrivalStage.NOT_DISPATCHED, candidateMove2.getTruck().getTruckArrivalStage());
	}

	/**
	 * Inside an opened session, loads the WorkInstruction found by the move's carry WI gkey and
	 * sets its move stage to CARRY_COMPLETE, in a single step.
	 */
	private void truckCompletesMove(IRtgMove inMove) {
		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inMove.getCarryWiGkey());
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
		});
	}

	/**
	 * Same pattern as truckCompletesMove, but it sets CARRY_UNDERWAY. Only the load test uses it,
	 * to put the first move's carry in progress.
	 */
	private void truckStartsCarrying(IRtgMove inMove) {
		session().openAndRun(() -> {
			WorkInstruction wiItv = (WorkInstruction) getEntity(WorkInstruction.class, inMove.getCarryWiGkey());
			wiItv.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		});
	}
}
