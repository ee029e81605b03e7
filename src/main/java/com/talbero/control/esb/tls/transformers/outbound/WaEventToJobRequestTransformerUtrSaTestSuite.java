/*
 * Tests the transformer on an RTG drop-off that follows a UTR carry, with yard 1111 on the "WETJU"
 * bin model. Each step runs in its own yard-1111 session: it loads and resets the discharge test
 * data, moves the carry WI to carry-underway with the unit on carriage slot "3" and dispatches it,
 * plans a transfer-zone RTG WI, and assigns that WI to the put CHE. The transformer output for
 * this assignment with status SENDING must hold two messages, and each container or job order
 * request among them must place the container at the chassis front/back position.
 */
package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.AddContainerRequest;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.ChassisPosition;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.PositionOnChassisEnum;
import com.talbero.control.beans.tls.SingleContainer;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.yc.YcTranstainerVesselDischargeJobTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class WaEventToJobRequestTransformerUtrSaTestSuite extends WaEventToJobRequestTransformerTestBase {

	public WaEventToJobRequestTransformerUtrSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	public void testRtgDischargeJobCreationForWi() throws BizViolation, TimeoutException, InterruptedException {
		// The data object is returned out of the session so that later sessions can reach the
		// carry WI and put CHE through it.
		final YcTranstainerVesselDischargeJobTestData data = (YcTranstainerVesselDischargeJobTestData)sessionForYard1111().throwIfError().invokeCallable(
				() -> {
					YcTranstainerVesselDischargeJobTestData localData = YcTranstainerVesselDischargeJobTestData.getTestData();
					localData.reset();
					return localData;
				}
		).getResult();

		//Dispatch carry WI for the given data
		sessionForYard1111().throwIfError().invokeRunnable(
				() ->{
					WorkInstruction carryWi =  data.getCarryWi();
					// The stage is set to carry-underway before the carry WI is dispatched below.
					carryWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
					UnitFacilityVisit ufv = carryWi.getWiUfv();
					String frontBackPosOnCarriage = "3";
					// Carriage slot "3" is what the test expects to come out as
					// PositionOnChassisEnum.FRONT_BACK in both generated requests.
					ufv.getUfvLastKnownPosition().updatePosSlotOnCarriage("3");
					assertNotNull(data.dispatchCarryWi());
				}
		);

		//Fact the utr wi now  and create rtg wi in turn
		Long rtgWiGkey = (Long)sessionForYard1111().throwIfError().invokeCallable(
				() -> {

					//Nominate this WQ while creating RTG WI
					WorkQueue xferQ = WorkQueue.findOrCreateWorkQueue(getYrd1111().getYrdGkey(), WorkQueue.getTransferWqName());
					// The target position is built without a tier (null) for a 20-foot unit,
					// inside the transfer work queue's planning.
					LocPosition posWithoutTier = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010041", null, EquipBasicLengthEnum.BASIC20,
							true);
					WorkInstruction utrWiLocal =  data.getCarryWi();
					WorkInstruction rtgWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(utrWiLocal, xferQ, posWithoutTier, false);
					assertNotNull(rtgWi);
					// Only the gkey leaves this session; the next session reloads the WI from it.
					return rtgWi.getWiGkey();
				}
		).getResult();

		//assign rtg wa
		Long rtgWaGkey = (Long) sessionForYard1111().throwIfError().invokeCallable(
				() -> {
					// The WI is reloaded through Hibernate in the new session by the gkey returned
					// above.
					WorkInstruction rtgWi =  (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, rtgWiGkey);
					WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(data.getPutChe(), rtgWi);
					assertNotNull(wa);
					// Links the RTG WI to the work assignment before the transformer runs on that
					// assignment's gkey.
					rtgWi.updateWiCheWorkAssignment(wa);
					return wa.getWorkassignmentGkey();
				}
		).getResult();

		//Now transform events for RTG for above WA
		Collection<Map<String, Object>> generatedEciMessages =
				TlsControlTestUtils.executeWaEventTransformer(getTestUserContextAtYrd1111(), rtgWaGkey,  WaStatusEnum.SENDING);
		//One for drop off container and the other for jobOrder
		assertEquals(2, generatedEciMessages.size());
		// Any payload other than the two request types fails the test; the loop checks types only
		// per message, not that each type appears once.
		for (Map<String, Object> eciMessage : generatedEciMessages) {
			Object tlsObject = eciMessage.get("tls_request_message");
			if(tlsObject instanceof AddContainerRequest) {
				AddContainerRequest tlsReq = (AddContainerRequest)tlsObject;
				SingleContainer cntr = ((SingleContainer)tlsReq.getContainerInformation());
				ChassisPosition chassisPos = (ChassisPosition) cntr.getLocation();
				assertEquals(PositionOnChassisEnum.FRONT_BACK,chassisPos.getPositionOnChassis());

			} else if(tlsObject instanceof AddJobOrderRequest) {
				AddJobOrderRequest tlsReq = (AddJobOrderRequest)tlsObject;
				// Only the first job step is inspected; its target must be a SingleTarget whose
				// handling position is a ChassisPosition.
				JobStep jobStep = tlsReq.getJob().getJobSteps().getJobStep().get(0);
				SingleTarget singleTarget = (SingleTarget)jobStep.getTarget();
				ChassisPosition chassisPos = (ChassisPosition) singleTarget.getHandlingPosition();
				assertEquals(PositionOnChassisEnum.FRONT_BACK,chassisPos.getPositionOnChassis());
			} else {
				fail("Unexpected message type found");
			}
		}

	}


	@Override
	protected String getYardModelCode() {
		// Read by the base setUp, which switches yard 1111 to this bin model before each test.
		return "WETJU";
	}
}
