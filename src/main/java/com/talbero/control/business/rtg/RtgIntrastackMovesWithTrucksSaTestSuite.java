/*
 * Checks that an intrastack move whose unit rides a truck in transit is planned as a TRANSFER_OUT
 * move to a transfer zone and later as a TRANSFER_IN move. Each test builds a lane A model, writes
 * it, and runs the RTG sequencer over and over, asserting move counts and candidate states at each
 * step. Between runs it moves the truck, dispatches and steps the workflow past the lift and then
 * to completion, and sets the truck CHE's job step state. Work instruction counts for the unit
 * visit are also checked: two after the first split and three once the transfer-in is planned. The
 * two tests follow the same steps and differ only in the destination coordinate and one parameter
 * set in the second test.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.api.UnitField;

import java.io.Serializable;

import org.junit.Assert;
import org.junit.Test;

/**
 * The following @Test methods cover various move scenarios we need to handle for intrastacks with trucks which
 * are included in this test suite.
 */
public class RtgIntrastackMovesWithTrucksSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Tests a move to another block with trucks in the same lane.  Basically that transfer move 1 will be suspended.
	 * Once that is finished, we will enable transfer move 2 (and confirm that move 1 is still suspended).
	 */
	@Test
	@SuppressWarnings("CHECKSTYLE")
	public void testMoveToDifferentBlockInSameLane() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// Source and destination are in different blocks (A1 to A2), both at 3,1,1, so the unit
		// cannot be moved by the lane crane alone.
		builder.createIntrastackMoveWithTruck()
				.from(builder.coordinate("A1", 3, 1, 1))
				.to(builder.coordinate("A2", 3, 1, 1))
				.withTruckInTransit();

		// The model is written before the first sequencer run so that the run and every later
		// check operate on the built crane, move and truck.
		harness().writeModel(builder);
		// make sure that this moves into a truck for lift one ....
		IRtgMove transferOutMove = runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT)
				.getOnlyMove();

		// Different carry and lift WI gkeys mean the original work instruction was split into a
		// crane leg and a truck leg.
		Assert.assertNotEquals("wi should be split", transferOutMove.getCarryWiGkey(), transferOutMove.getLiftWiGkey());
		// The transfer point is expected at T1 with the same 3,1,1 values as the source
		// coordinate.
		Assert.assertEquals("unexpected transfer point", builder.yard().coordinate("T1", 3, 1, 1), transferOutMove.getTransferZoneCoordinate());

		// A repeat run must leave the plan unchanged: still one TRANSFER_OUT move, with one
		// candidate excluded and one accepted.
		runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED)
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// The split leaves exactly two work instructions on the unit visit.
		session().openAndRun(() -> {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
					.addDqPredicate(PredicateFactory.eq(UnitField.WI_UFV_GKEY, transferOutMove.getUfvGkey()));
			Assert.assertEquals("unexpected number of work instructions", 2L, getHibernateApi().findCountByDomainQuery(dq));
		});

		// After the truck is moved with moveUTRToTpPosition, the plan must still be the same
		// single TRANSFER_OUT move.
		moveUTRToTpPosition(transferOutMove);
		runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED)
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// Exactly one dispatch must succeed, and its WA gkey selects the workflow to step through.
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		WorkflowExecution execution = execute(request.getWaGkey());
		// Stopping right after the lift handler lets the sequencer be checked while the move is
		// still in progress.
		execution.advancePast(HandleAscContainerLifted.class);

		// While the move is in progress, the sequencer reports one current move and keeps the
		// other candidate excluded.
		runRtgSequencer(builder.getLaneName())
				.assertCurrentMoveCount(1)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);
		execution.complete();

		// Once the workflow has finished, the remaining candidate is accepted.
		runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED);
		session().openAndRun(() -> {
			// The truck resource TERMINAL_TRUCK_CHE_GKEY holds the truck's CHE gkey, which is cast
			// to Serializable for the entity lookup.
			Che che = (Che) getEntity(Che.class, (Serializable) transferOutMove.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			// Setting TOROWTODROPCNTR puts the truck in the job step where the next run is
			// expected to plan the transfer-in leg.
			che.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
		});

		IRtgMove transferInMove = runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN)
				.getOnlyMove();

		// The transfer-in is also split, and its lift WI must differ from the transfer-out lift
		// WI.
		Assert.assertNotEquals(transferInMove.getCarryWiGkey(), transferInMove.getLiftWiGkey());
		Assert.assertNotEquals(transferOutMove.getLiftWiGkey(), transferInMove.getLiftWiGkey());

		session().openAndRun(() -> {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
					.addDqPredicate(PredicateFactory.eq(UnitField.WI_UFV_GKEY, transferInMove.getUfvGkey()));
			// The transfer-in split adds one work instruction, which brings the total for the unit
			// visit to three.
			Assert.assertEquals("unexpected number of work instructions", 3L, getHibernateApi().findCountByDomainQuery(dq));
		});
	}

	/**
	 * Tests a move to another row in the same block with trucks in the same lane.
	 */
	@Test
	@SuppressWarnings("CHECKSTYLE")
	public void testMoveToDifferentRowSameBlock() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createIntrastackMoveWithTruck()
				.from(builder.coordinate("A1", 3, 1, 1))
				.to(builder.coordinate("A1", 8, 1, 1))
				.withTruckInTransit();

		harness().writeModel(builder);
		// The PTTDTR EC parameter is set to "1" in its own session before the sequencer first
		// runs; the first test does not set it.
		session().openAndRun(() -> ArgoTestUtil.setPTTDTREcParameter("1"));

		// make sure that this moves into a truck for lift one ....
		IRtgMove transferOutMove = runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT)
				.getOnlyMove();

		// From here on, every assertion and its expected value matches the different-block test.
		Assert.assertNotEquals("wi should be split", transferOutMove.getCarryWiGkey(), transferOutMove.getLiftWiGkey());
		Assert.assertEquals("unexpected transfer point", builder.yard().coordinate("T1", 3, 1, 1), transferOutMove.getTransferZoneCoordinate());

		runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED)
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		session().openAndRun(() -> {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
					.addDqPredicate(PredicateFactory.eq(UnitField.WI_UFV_GKEY, transferOutMove.getUfvGkey()));
			Assert.assertEquals("unexpected number of work instructions", 2L, getHibernateApi().findCountByDomainQuery(dq));
		});

		moveUTRToTpPosition(transferOutMove);
		runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED)
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		WorkflowExecution execution = execute(request.getWaGkey());
		execution.advancePast(HandleAscContainerLifted.class);

		runRtgSequencer(builder.getLaneName())
				.assertCurrentMoveCount(1)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);
		execution.complete();

		runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED);
		session().openAndRun(() -> {
			Che che = (Che) getEntity(Che.class, (Serializable) transferOutMove.getTruck().findResource(ITruck.TERMINAL_TRUCK_CHE_GKEY));
			// The same CHE state change as in the first test triggers the transfer-in planning.
			che.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
		});

		IRtgMove transferInMove = runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN)
				.getOnlyMove();

		Assert.assertNotEquals(transferInMove.getCarryWiGkey(), transferInMove.getLiftWiGkey());
		Assert.assertNotEquals(transferOutMove.getLiftWiGkey(), transferInMove.getLiftWiGkey());

		session().openAndRun(() -> {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
					.addDqPredicate(PredicateFactory.eq(UnitField.WI_UFV_GKEY, transferInMove.getUfvGkey()));
			// The count must again reach three work instructions after the transfer-in split.
			Assert.assertEquals("unexpected number of work instructions", 3L, getHibernateApi().findCountByDomainQuery(dq));
		});
	}
}
