/*
 * Drives and checks a twin-container vessel discharge scenario in which one quay crane lifts two
 * containers, one AGV carries both, and an ASC puts each into the yard. Bus events arrive through
 * evaluateEventChecklist, which records the gkeys of each work assignment and work instruction in
 * the shared fields and marks the matching CheckListItem entries. When the run ends,
 * verifyTestOutcome uses those captured gkeys to check work assignments, work instructions, unit
 * facility visits, CHE states and EC events against the database. Subclasses must supply the test
 * data through setData before events are handled, and they implement resetTestData.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.EciPositionSerializer;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Base class for twin vessel discharge job scheduling tests.
 */
public abstract class
		BaseTwinVesselDischargeJobSchedulerTestCase extends BaseAutoJobExecutionTestCase {
	@SuppressWarnings("UnusedDeclaration")
	public BaseTwinVesselDischargeJobSchedulerTestCase(@NotNull String inTestName) {
		super(inTestName);
	}

	@SuppressWarnings("UnusedDeclaration")
	protected void setData(BasicVesselTwinDschJobTestData inTwinDschJobTestData) {
		// Every later step reads the CHEs, UFVs, WIs and destinations from this object, so it must
		// be set before the first event is handled.
		_dschData = inTwinDschJobTestData;
	}

	@Override
	protected void verifyTestOutcome() throws BizViolation {
		//NOTE: the QC WAs may be identified in either order; if the second QC WA got the first container, swap the QC WA GKeys so the checks below can rely on a fixed mapping
		if ("TEST0000021".equals(_qcDsch2WaUnitId)) {
			LOGGER.warn("QC WAs got identified in reverse order, will swap them to simplify the test checks that follow");
			final Serializable dsqcWaGkey = _qcDsch2WaGkey;
			_qcDsch2WaGkey = _qcDsch1WaGkey;
			_qcDsch1WaGkey = dsqcWaGkey;
		}
		// In this class the unit ids serve only the swap decision, so they are cleared once it has
		// been made.
		_qcDsch1WaUnitId = null;
		_qcDsch2WaUnitId = null;

		// Each check opens and closes its own Hibernate session, so their order matters only for
		// which failure is reported first.
		checkWorkAssignments();
		checkWorkInstructions();
		checkUfvs();
		checkChes();
		checkEcEvents();

	}

	/**
	 * Sends one unit-capture request for QC102 with the given operation (image or identify) and
	 * unit id. The weight is always container 1's measured weight, whichever unit id is passed.
	 * The operation string fills two arguments of the call.
	 */
	protected void triggerDschUnitCapture(@NotNull String inUnitCaptureOperation, @NotNull String inUnitId, @NotNull String inQcRefId) throws Exception {
		LOGGER.info("triggering " + inUnitCaptureOperation + " (" + inUnitId + ") for " + inQcRefId + " at " + "QC102");
		CasTestUtils.invokeWSForUnitCaptureAndVerify("CLAD01",
				inQcRefId,
				String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID),
				"QC102",
				inUnitCaptureOperation,
				inUnitId,
				String.valueOf(_dschData.getContainer1MeasuredWeightKg()),
				_adminUserContext,
				_scopeCoordinatesWSType,
				inUnitCaptureOperation);
	}

	protected abstract void resetTestData() throws BizViolation;

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		// The payload is cast without a check, so every message reaching this handler must carry a
		// BaseBusEvent.
		final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

		// When the helper finds no work instruction in the event, this is null and the WI-based
		// checks below are skipped.
		ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);
		// The first WA seen for the fetch CHE becomes QC job 1 and the second becomes QC job 2. A
		// third fails the test. The -1L value marks a slot that has not been filled yet.
		if (_dschData.getFetchChe1Gkey() != null
				&& _dschData.getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			if (_qcDsch1WaGkey.equals(-1L)) {
				_qcDsch1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_DSCH_1_JOB_STARTED);
			} else if (_qcDsch2WaGkey.equals(-1L)) {
				_qcDsch2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_DSCH_2_JOB_STARTED);
			} else {
				fail("unexpected WA created for " + "QC102");
			}
		}

		// The same first-come slot filling is used for the put CHE's two ASC jobs.
		if (_dschData.getPutChe1Gkey() != null
				&& _dschData.getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			if (_putAscDsch1WaGkey.equals(-1L)) {
				_putAscDsch1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_DISPATCHED);
			} else if (_putAscDsch2WaGkey.equals(-1L)) {
				_putAscDsch2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_DISPATCHED);
			} else {
				fail("unexpected WA created for " + "ASC02");
			}
		}

		// A put WI is recorded once it reaches CARRY_UNDERWAY. Its gkey is later hydrated in
		// checkWorkInstructions and must be complete with a blank actual sequence.
		if (wiVao != null
				&& WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
			if (_putAscDsch1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
				_putDisch1WiGkey = wiVao.getEntityPrimaryKey();
				markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_LIFTED);
			}
			if (_putAscDsch2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
				_putDisch2WiGkey = wiVao.getEntityPrimaryKey();
				markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_LIFTED);
			}
		}

		// Only WIs for unit TEST0000021 that are flagged for ITV dispatch are used. Those flags
		// and this unit id are what identify the AGV's work assignments.
		if (wiVao != null
				&& ((Boolean)wiVao.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH))
				&& "TEST0000021".equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
			// The unladen AGV job is the first ITV WA seen while the WI is still PLANNED,
			// FETCH_UNDERWAY or CARRY_READY, and it is captured only once.
			if ((WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))
					|| WiMoveStageEnum.FETCH_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))
					|| WiMoveStageEnum.CARRY_READY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)))
					&& _unladenAgvDschWaGkey.equals(-1L)) {
				_unladenAgvDschWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
				markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED);
			} else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))
					&& !_unladenAgvDschWaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT))
					&& _ladenAgvDsch1WaGkey.equals(-1L)) {
				_ladenAgvDsch1WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
				markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_DISPATCHED);
			}
		}

		// These two arrival items are marked from the step state alone, whichever CHE the event
		// concerns.
		if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
			markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED);
		}
		if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
			markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_ARRIVED);
		}

		// The identified unit id is stored per QC WA so that verifyTestOutcome can detect whether
		// the identifications came in reverse order.
		if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
			final String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
				if (_qcDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.QC_DSCH_1_IDENTIFIED);
					_qcDsch1WaUnitId = eventEquipmentId;
				} else if (_qcDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.QC_DSCH_2_IDENTIFIED);
					_qcDsch2WaUnitId = eventEquipmentId;
				} else {
					fail("unexpected 3rd container identified: " + eventEquipmentId);
				}
		}


		// Only container 1 is expected to be image-captured, and only the exact unit-id and
		// reference pair counts.
		if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
			final String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
			final String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
			if ("TEST0000021".equals(eventEquipmentId) &&
					"QC102_TEST0000021_REF".equals(eventRefId)) {
				markCheckListItem(CheckListItem.QC_DSCH_1_IMAGE_CAPTURED);
			}
		}

		// The four items are passed in initialized, sent, accepted, completed order. The shared
		// helper marks the one that matches the event's WA status.
		if (_unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent,
					CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED,
					CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT,
					CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED,
					CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED);
		}

		// Only QC102 platform events qualify: the type description is QCPL, the serialized
		// position is of type QCPLATFORM, and the subtype is not 44. Each such event is then
		// attributed to whichever QC WA it references.
		if ("QC102".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME))
				&& "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))
				&& EciPositionSerializer.isSerializedPosOfType((String) inEvent.getFieldValue(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID), EciPosType.QCPLATFORM)
				&& !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
			if (_qcDsch1WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))) {
				markCheckListItem(CheckListItem.QC_DSCH_1_ON_PLATFORM);
			}
			if (_qcDsch2WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))) {
				markCheckListItem(CheckListItem.QC_DSCH_2_ON_PLATFORM);
			}
		}

		// A QC job counts as completed only from an event keyed by that WA whose status is
		// COMPLETED.
		if (_qcDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
				WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(CheckListItem.QC_DSCH_1_JOB_COMPLETED);
		}
		if (_qcDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
				WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(CheckListItem.QC_DSCH_2_JOB_COMPLETED);
		}
		if (_ladenAgvDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent,
					CheckListItem.LADEN_AGV_DSCH_1_JOB_INITIALIZED,
					CheckListItem.LADEN_AGV_DSCH_1_JOB_SENT,
					CheckListItem.LADEN_AGV_DSCH_1_JOB_ACCEPTED,
					CheckListItem.LADEN_AGV_DSCH_1_JOB_COMPLETED);
		}
		if (_putAscDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent,
					CheckListItem.ASC_DSCH_1_JOB_INITIALIZED,
					CheckListItem.ASC_DSCH_1_JOB_SENT,
					CheckListItem.ASC_DSCH_1_JOB_ACCEPTED,
					CheckListItem.ASC_DSCH_1_JOB_COMPLETED);
			// Besides the status changes, the ASC job needs an ECS-update acknowledgement whose
			// inner event type is the ASC order-completed event.
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
					BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
				markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_COMPLETED_ACK);
			}
		}
		if (_putAscDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent,
					CheckListItem.ASC_DSCH_2_JOB_INITIALIZED,
					CheckListItem.ASC_DSCH_2_JOB_SENT,
					CheckListItem.ASC_DSCH_2_JOB_ACCEPTED,
					CheckListItem.ASC_DSCH_2_JOB_COMPLETED);
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
					BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
				markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK);
			}
		}
	}

	/**
	 * The flag defaults to false, so the vessel discharge bento background job runs only if a
	 * subclass turns it on.
	 */
	protected void setRunDischargeBentoBgndJob(boolean inRunBgndJob) {
		_runDischargeBentoBgndJob = inRunBgndJob;
	}

	@Override
	protected boolean shouldStartVesselDischargeBentoJob() {
		return _runDischargeBentoBgndJob;
	}

	/**
	 * All six WA gkeys captured by the event handler are checked. A key still at -1L means the
	 * matching event was never seen.
	 */
	protected void checkWorkAssignments() {
		startHibernateWithEciUser();
		assertWaComplete(_qcDsch1WaGkey);
		assertWaComplete(_qcDsch2WaGkey);
		assertWaComplete(_unladenAgvDschWaGkey);
		assertWaComplete(_ladenAgvDsch1WaGkey);
		assertWaComplete(_putAscDsch1WaGkey);
		assertWaComplete(_putAscDsch2WaGkey);
		endHibernate();
	}

	protected void checkWorkInstructions() {
		startHibernateWithEciUser();
		// The carry WIs come straight from the test data. The put WIs are hydrated from gkeys
		// captured during the run, so they depend on the CARRY_UNDERWAY events having arrived.
		WorkInstruction dschCarryWi1 = _dschData.getCarryWi1();
		assertEquals(WiMoveStageEnum.COMPLETE, dschCarryWi1.getWiMoveStage());
		assertFalse(dschCarryWi1.isActualSequenceBlank());

		WorkInstruction dschCarryWi2 = _dschData.getCarryWi2();
		assertEquals(WiMoveStageEnum.COMPLETE, dschCarryWi2.getWiMoveStage());
		assertFalse(dschCarryWi2.isActualSequenceBlank());

		// When the carry CHE is an auto truck, both containers may share a transfer position, so
		// this check is skipped for that case.
		if (!_dschData.getCarryChe().isAutoTruck()) {
			assertFalse("expected twin discharges to go through different WS TPs, found " + dschCarryWi1.getWiToPosition() + ", " + dschCarryWi2.getWiToPosition(),
					dschCarryWi1.getWiToPosition().isSamePosition(dschCarryWi2.getWiToPosition()));
		}

		// Both carry WIs must be flagged as twin for both carry and fetch, because the scenario
		// lifts and carries the pair together.
		assertEquals(Boolean.TRUE, dschCarryWi1.getMvhsTwinCarry());
		assertEquals(Boolean.TRUE, dschCarryWi1.getMvhsTwinFetch());
		assertEquals(Boolean.TRUE, dschCarryWi2.getMvhsTwinCarry());
		assertEquals(Boolean.TRUE, dschCarryWi2.getMvhsTwinFetch());

		WorkInstruction putDischWi1 = WorkInstruction.hydrate(_putDisch1WiGkey);
		assertEquals(WiMoveStageEnum.COMPLETE, putDischWi1.getWiMoveStage());
		assertTrue(putDischWi1.isActualSequenceBlank());

		WorkInstruction putDischWi2 = WorkInstruction.hydrate(_putDisch2WiGkey);
		assertEquals(WiMoveStageEnum.COMPLETE, putDischWi2.getWiMoveStage());
		assertTrue(putDischWi2.isActualSequenceBlank());

		endHibernate();
	}

	/**
	 * All three CHEs must be back to IDLE, which shows that no job step was left open.
	 */
	private void checkChes() {
		startHibernateWithEciUser();

		assertEquals(CheJobStepStateEnum.IDLE, _dschData.getCarryChe().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, _dschData.getPutChe1().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, _dschData.getPutChe2().getCheJobStepStateEnum());

		endHibernate();
	}

	/**
	 * Both UFVs must have reached the yard transit state, sit in their planned destination slots
	 * and face north.
	 */
	protected void checkUfvs() {
		startHibernateWithEciUser();

		assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S40_YARD,
				_dschData.getUfv1().getUfvTransitState());
		assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S40_YARD,
				_dschData.getUfv2().getUfvTransitState());

		assertEquals(_dschData.getDestination1(), _dschData.getUfv1().getUfvLastKnownPosition().getPosSlot());
		assertEquals(_dschData.getDestination2(), _dschData.getUfv2().getUfvLastKnownPosition().getPosSlot());

		assertEquals(DoorDirectionEnum.NORTH, _dschData.getUfv1().getUfvDoorDirection());
		assertEquals(DoorDirectionEnum.NORTH, _dschData.getUfv2().getUfvDoorDirection());

		endHibernate();
	}

	protected void checkEcEvents() {
		startHibernateWithEciUser();

		// AGV01 receives both containers under the single unladen WA, so the same gkey is checked
		// once for each unit.
		checkAgvReceiveFromQcEvents("AGV01", _unladenAgvDschWaGkey, "TEST0000021");
		checkAgvReceiveFromQcEvents("AGV01", _unladenAgvDschWaGkey, "TEST0000022");

		// Container 1 is checked against the low-side spreader and platform positions and
		// container 2 against the high-side ones. Each is given its own QC WA and AGV slot.
		checkQcUnknownCntrMoveViaPlatformEvents("QC102",
				_qcDsch1WaGkey,
				"TEST0000021",
				"QC102_TEST0000021_REF",
				"QCSPREADER.QC102.M.C.L", "QCPLATFORM.QC102.WS.L", "QCSPREADER.QC102.P.C.L",
				"AHT.AGV01.F.F", true);
		checkQcUnknownCntrMoveViaPlatformEvents("QC102",
				_qcDsch2WaGkey,
				"TEST0000022",
				"QC102_TEST0000022_REF",
				"QCSPREADER.QC102.M.C.H", "QCPLATFORM.QC102.WS.H", "QCSPREADER.QC102.P.C.H",
				"AHT.AGV01.R.F",
				true);

		// Delivery to the ASC uses the single laden AGV WA for both units, while each ASC move has
		// its own WA.
		checkAgvDeliverToAscEvents("AGV01", _ladenAgvDsch1WaGkey, "TEST0000021");
		checkAgvDeliverToAscEvents("AGV01", _ladenAgvDsch1WaGkey, "TEST0000022");

		checkAscContainerMoveEvents("ASC02", _putAscDsch1WaGkey, "TEST0000021");
		checkAscContainerMoveEvents("ASC02", _putAscDsch2WaGkey, "TEST0000022");

		// Only container 1 has an image-capture event, while both containers have identification
		// events, which matches the checklist items above.
		assertEcEvent(_dschData.getFetchChe1Name(), "UCIM", _qcDsch1WaGkey, null, "QC102_TEST0000021_REF", null, null, true);
		assertEcEvent(_dschData.getFetchChe1Name(), "UCID", _qcDsch1WaGkey, null, "QC102_TEST0000021_REF", null, null, true);
		assertEcEvent(_dschData.getFetchChe1Name(), "UCID", _qcDsch2WaGkey, null, "QC102_TEST0000022_REF", null, null, true);

		// Runs after every expected event has been asserted, so it reports whatever the asserts
		// above did not account for.
		reportUncheckedEcEvents();

		endHibernate();
	}

	/**
	 * Each entry is marked by evaluateEventChecklist from matching bus events. The base class gets
	 * the full list through getCheckListItemValues.
	 */
	protected enum CheckListItem implements ICheckListItem {
		QC_DSCH_1_JOB_STARTED,
		QC_DSCH_1_ON_PLATFORM,
		QC_DSCH_1_IDENTIFIED,
		QC_DSCH_1_IMAGE_CAPTURED,

		UNLADEN_AGV_DSCH_JOB_DISPATCHED,
		UNLADEN_AGV_DSCH_JOB_INITIALIZED,
		UNLADEN_AGV_DSCH_JOB_SENT,
		UNLADEN_AGV_DSCH_JOB_ACCEPTED,
		UNLADEN_AGV_DSCH_JOB_ARRIVED,
		UNLADEN_AGV_DSCH_JOB_COMPLETED,

		QC_DSCH_1_JOB_COMPLETED,

		QC_DSCH_2_JOB_STARTED,
		QC_DSCH_2_ON_PLATFORM,
		QC_DSCH_2_IDENTIFIED,
		QC_DSCH_2_JOB_COMPLETED,

		LADEN_AGV_DSCH_1_JOB_DISPATCHED,
		LADEN_AGV_DSCH_1_JOB_INITIALIZED,
		LADEN_AGV_DSCH_1_JOB_SENT,
		LADEN_AGV_DSCH_1_JOB_ACCEPTED,
		LADEN_AGV_DSCH_1_JOB_ARRIVED,
		LADEN_AGV_DSCH_1_JOB_COMPLETED,


		ASC_DSCH_1_JOB_DISPATCHED,
		ASC_DSCH_1_JOB_INITIALIZED,
		ASC_DSCH_1_JOB_SENT,
		ASC_DSCH_1_JOB_ACCEPTED,
		ASC_DSCH_1_JOB_LIFTED,
		ASC_DSCH_1_JOB_COMPLETED,
		ASC_DSCH_1_JOB_COMPLETED_ACK,
		ASC_DSCH_2_JOB_DISPATCHED,
		ASC_DSCH_2_JOB_INITIALIZED,
		ASC_DSCH_2_JOB_SENT,
		ASC_DSCH_2_JOB_ACCEPTED,
		ASC_DSCH_2_JOB_LIFTED,
		ASC_DSCH_2_JOB_COMPLETED,
		ASC_DSCH_2_JOB_COMPLETED_ACK
	}

	/**
	 * Its level is set to INFO in the static block below, so the per-event debug line in
	 * evaluateEventChecklist is not logged by default.
	 */
	private static final Category LOGGER = Logger.getLogger(BaseTwinVesselDischargeJobSchedulerTestCase.class);

	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 120;
	/**
	 * These two values are the operation names passed to triggerDschUnitCapture.
	 */
	protected static final String UNIT_CAPTURE_OPERATION_IMAGE = "Image";
	protected static final String UNIT_CAPTURE_OPERATION_IDENTIFY = "Identify";

	/**
	 * Set from put WIs that reach CARRY_UNDERWAY. They have no sentinel and stay null until then.
	 */
	protected Serializable _putDisch1WiGkey;
	protected Serializable _putDisch2WiGkey;

	/**
	 * All WA gkeys start at the -1L sentinel, and the event handler fills each one only once.
	 */
	protected Serializable _unladenAgvDschWaGkey = -1L;
	protected Serializable _ladenAgvDsch1WaGkey = -1L;

	protected Serializable _qcDsch1WaGkey = -1L;
	/**
	 * Holds the unit id identified for QC WA 1 until verifyTestOutcome compares it and clears it.
	 */
	protected String _qcDsch1WaUnitId;
	protected Serializable _qcDsch2WaGkey = -1L;
	protected String _qcDsch2WaUnitId;
	protected Serializable _putAscDsch1WaGkey = -1L;
	protected Serializable _putAscDsch2WaGkey = -1L;

	private boolean _runDischargeBentoBgndJob;
	/**
	 * The admin context and WS scope coordinates are built once per instance and passed with every
	 * unit-capture request.
	 */
	private final UserContext _adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
	private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
	protected BasicVesselTwinDschJobTestData _dschData;

	protected AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

	static {
		LOGGER.setLevel(Level.INFO);
	}

}
