/*
 * Checks what happens when a crane is switched to MANUAL in the middle of a move and then reports
 * landing the container back where it was lifted. One 40-foot intrastack move is assigned to the
 * only crane, and the unit's starting position is recorded before dispatch. The workflow is
 * advanced past the lift, the crane CHE is set to MANUAL, and its reported position is overridden
 * to the start position before the workflow is advanced past the landing. The lift work
 * instruction must then be back at PLANNED and marked bypassed.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.junit.Assert;
import org.junit.Test;

public class RtgManualTaskSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testReturnContainerUpdatePosition() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane().coveringEntireLane()
				.withLastKnownPosition(builder.coordinate("A1", 3, 1, 1));

		// writeRtgMoveEntity makes the move available as an entity, and its UFV and lift WI gkeys
		// are used by the lookups below.
		IRtgMove move = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 4, 1, 1))
				.to(builder.coordinate("A1", 4, 2, 1))
				.withLength40()
				.assignTo(builder.crane(0))
				.writeRtgMoveEntity();

		harness().writeModels(builder, new N4SetupModel[0]);

		// The unit's last known position is read before dispatch, so it is the position the
		// container is lifted from.
		EciPosition startPosition = session().openAndGet(() -> {
			UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, move.getUfvGkey());
			LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
			return new EciPosition(harness().getUserForYard(), ufvPosition);
		});

		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();
		// The workflow is created for the yard user, the same user used to build the start
		// EciPosition.
		WorkflowExecution execution = WorkflowExecution.create(harness().getUserForYard(), dispatch.getWaGkey());
		execution.advancePast(HandleAscContainerLifted.class);

		session().openAndRun(() -> {
			Che cheCrane = (Che) getEntity(Che.class, crane.getCheGkey());
			cheCrane.setCheStatusEnum(CheStatusEnum.MANUAL);
		});

		// Overriding the CHE's actual ECI position with the start position makes the landing step
		// see the container put back where it came from.
		execution.override(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, startPosition);
		execution.advancePast(HandleAscContainerLanded.class);

		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
			// A WI that is still PLANNED and bypassed after the landing shows the move was not
			// recorded as done.
			Assert.assertEquals(WiMoveStageEnum.PLANNED, wi.getWiMoveStage());
			Assert.assertTrue(wi.isBypassed());
		});
	}

}
