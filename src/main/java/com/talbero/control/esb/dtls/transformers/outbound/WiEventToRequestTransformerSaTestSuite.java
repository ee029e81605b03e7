/*
 * Drives WiEventToRequestTransformer with synthetic bus events about work instructions (WIs) and
 * checks the outbound DTLS request messages it produces, across yard, vessel, truck, rail, twin
 * and exchange scenarios. Each test first builds fixture data inside a yard session and copies
 * entity keys into AtomicReference holders. It then alternates two steps: change stored state in
 * another session, then call generateEciMessages with an event type, an attribute map and an
 * expected message count. The assert helpers at the end decode the returned messages. Within a
 * test the cases depend on their order, because each case starts from the database state and event
 * map the previous case left behind.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CancelContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.CompleteContainerMoveRequest;
import com.talbero.control.beans.dtls.ContainerMove;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerMoveUpdate;
import com.talbero.control.beans.dtls.ContainerRemoveRequest;
import com.talbero.control.beans.dtls.RemoveSingleContainerInfo;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SingleTwinBuildTarget;
import com.talbero.control.beans.dtls.TruckVisitCreated;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsAutoMannedExchangeTestData;
import com.talbero.control.data.dtls.DtlsRailDschTestData;
import com.talbero.control.data.dtls.DtlsRailLoadTestData;
import com.talbero.control.data.dtls.DtlsTruckDeliveryTestData;
import com.talbero.control.data.dtls.DtlsTruckReceivalTestData;
import com.talbero.control.data.dtls.DtlsTwinVesselLoadTestData;
import com.talbero.control.data.dtls.DtlsVesselDischargeTestData;
import com.talbero.control.data.dtls.DtlsYardMoveTestData;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.util.DoorDirectionUtils;
import com.talbero.security.license.LicensingTestUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The yard session (sessionForYard1111), the test user context, resetVesselVisitBerth, the flag
 * and rule helpers and assertions such as assertUpdateContainerMoveRequest and
 * assertFixedStackSlotPosition are inherited from DtlsOutboundTransformerTestBase. This class adds
 * the event-driving helper and the add and cancel decoders.
 */
public class WiEventToRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {
	static {
		// Raises the transformer and its abstract base class to DEBUG in a static initializer, so
		// their logging is enabled before any test in the class runs.
		Logger.getLogger(WiEventToRequestTransformer.class).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractRequestTransformer.class).setLevel(Level.DEBUG);
	}

	/**
	 * The name of a QC with different data.
	 */
	private static final String DIFF_QC_CHE = "QC103";

	public WiEventToRequestTransformerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Tests WI move between WQs.
	 */
	public void testWiMoveBetweenWqs() throws BizViolation {
		// The lambdas run inside a session can only capture effectively final locals, so these
		// final holders carry keys out of the setup callable. Later sessions reload entities by
		// these keys with hydrate instead of reusing objects from the finished setup session.
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqPkey = new AtomicReference<Long>();
		final AtomicReference<Long> tqGkey = new AtomicReference<Long>();
		final AtomicReference<Long> tqPkey = new AtomicReference<Long>();
		final AtomicReference<Long> wsGkey = new AtomicReference<Long>();
		// Purging moves, history and all work queues before resetting the fixture means no queue
		// left over from another test can join in the transformer's choice between add, update and
		// cancel. The first related shift gkey is saved so Cases 3 and 4 can reattach that same
		// shift to either queue.
		DtlsYardMoveTestData data = (DtlsYardMoveTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			DtlsYardMoveTestData data1 = DtlsYardMoveTestData.getTestData();
			data1.reset();
			WorkInstruction wi = data1.getCarryWi();
			wiGkey.set(wi.getWiGkey());
			WorkQueue wq = wi.getWiWorkQueue();
			wqGkey.set(wq.getWqGkey());
			wqPkey.set(wq.getWqPkey());
			wsGkey.set(wq.getWqFirstRelatedShift().getWorkshiftGkey());

			// The second queue comes from the yard key and getTransferWqName and is created if it
			// is missing. It copies the carry WI queue's position type and id and gets that
			// queue's order plus one, so an order of 3.0 gives 4.0. Clearing its shift starts it
			// without one.
			WorkQueue tq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), WorkQueue.getTransferWqName());
			tq.updateWqFirstRelatedShift(null);
			tq.updateWqPosLocType(wq.getWqPosLocType());
			tq.updateWqPosLocId(wq.getWqPosLocId());
			tq.updateWqOrder(Double.valueOf(wq.getWqOrder().doubleValue() + 1.0));
			tqGkey.set(tq.getWqGkey());
			tqPkey.set(tq.getWqPkey());
			return data1;
		}).throwIfError().getResult();

		// The prior-value object is named after the WorkInstruction class and holds the transfer
		// queue's pkey. The event map holds the carry queue's pkey. Together they describe an
		// update that moved the WI from the transfer queue (tqPkey) to its own queue (wqPkey).
		ValueObject priorAttrVao = new ValueObject(WorkInstruction.class.getSimpleName());
		priorAttrVao.setFieldValue(MovesField.WI_WQ_PKEY, tqPkey.get());

		// This one map is reused in every later case of the test. Keys added later, such as
		// WI_TWIN_WITH in Case 5 and WI_WORK_QUEUE in Case 9, stay in it for the calls that
		// follow.
		Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);
		eventMap.put(MovesField.WI_GKEY, wiGkey.get());
		eventMap.put(MovesField.WI_WQ_PKEY, wqPkey.get());
		eventMap.put(IBusEvent.DB_ENTITY_PRIOR_VAO, priorAttrVao);
		//Case 1: WQ -> TQ
		Iterator<Map<String, Object>> reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		// Both queues are active and the carry queue has its shift, so the update must yield
		// exactly one AddContainerMoveRequest with a target, typed HOUSEKEEPING.
		assertAddContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.HOUSEKEEPING);

		//Case 2: TQ -> None
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			wq.updateWqFirstRelatedShift(null);
		}).throwIfError().getResult();

		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

		//Case 3: None -> WQ_for_tq
		sessionForYard1111().invokeRunnable(() -> {
			// Giving the transfer queue the saved shift while the carry queue still has none
			// changes the outcome to a single cancel for this WI's move id.
			WorkQueue tq = WorkQueue.hydrate(tqGkey.get());
			tq.updateWqFirstRelatedShift(WorkShift.hydrate(wsGkey.get()));
		}).throwIfError().getResult();

		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		// String.valueOf on the AtomicReference goes through its toString, which prints the held
		// value, so a gkey of 42 is compared as "42".
		assertCancelContainerMoveRequest(reqIter.next(), String.valueOf(wiGkey));

		//Case 4: WQ_for_tq -> TQ
		sessionForYard1111().invokeRunnable(() -> {
			// Both queues now hold the shift, and the same event becomes a single
			// ContainerMoveUpdate with a target, checked with a null expected type.
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			wq.updateWqFirstRelatedShift(WorkShift.hydrate(wsGkey.get()));
		}).throwIfError().getResult();

		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		assertUpdateContainerMoveRequest(reqIter.next(), true, null);

		//Case 5: WQ_for_tq -> None
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			// Deactivating the carry queue while the transfer queue keeps the shift turns the
			// outcome back into a cancel. WI_TWIN_WITH NONE is added to the map just before this
			// call and stays for Cases 6 to 9.
			wq.setActive(false);
		}).throwIfError().getResult();

		eventMap.put(MovesField.WI_TWIN_WITH, TwinWithEnum.NONE);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		assertCancelContainerMoveRequest(reqIter.next(), String.valueOf(wiGkey));

		//Case 6: TQ -> None
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue tq = WorkQueue.hydrate(tqGkey.get());
			// With both queues inactive the event must produce nothing.
			tq.setActive(false);
		}).throwIfError().getResult();

		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

		//Case 7: No -> WQ
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			// Reactivating only the carry queue makes the update an add again, of type
			// HOUSEKEEPING.
			wq.setActive(true);
		}).throwIfError().getResult();

		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		assertAddContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.HOUSEKEEPING);

		//Case 8: WI without WQ
		sessionForYard1111().invokeRunnable(() -> {
			// Both the stored WI_WQ_PKEY field and the queue relation are cleared, so the WI
			// belongs to no queue. A creation event with no attributes then yields no message.
			WorkInstruction wi = data.getCarryWi();

			wi.setFieldValue(MovesField.WI_WQ_PKEY, null);
			wi.updateWiWorkQueue(null);
		}).throwIfError();

		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 0);

		//Case 9: WI back to WQ
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiWorkQueue(WorkQueue.hydrate(wqGkey.get())))
				.throwIfError();

		// After the WI's queue is restored in its own session, WI_WORK_QUEUE with the carry
		// queue's gkey is added to the event map. The update must produce one HOUSEKEEPING add,
		// whose target is cast to SingleTarget, so any other target type fails the test with a
		// ClassCastException.
		eventMap.put(MovesField.WI_WORK_QUEUE, wqGkey.get());
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);

		//New container move
		SingleTarget ecsTarget = (SingleTarget) assertAddContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.HOUSEKEEPING).getTarget();
	}

	/** Tests creation overleg for discharge wi created at berth.
	 *
	 */
	public void testVesselDischargeWiCreation() throws BizViolation {
		// orgWiPos keeps the WI's to-position. wsGkey and powGkey keep the shift and point of
		// work, so Case 8 can reconnect them after Cases 5 to 7 take them apart.
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
		final AtomicReference<LocPosition> orgWiPos = new AtomicReference<LocPosition>();
		final AtomicReference<Long> wsGkey = new AtomicReference<Long>();
		final AtomicReference<Long> powGkey = new AtomicReference<Long>();

		// Setup sets the owning carrier visit to WORKING and the queue's point of work to dispatch
		// mode A4. The assertNotNull checks inside the session stop the test before any event is
		// sent if the fixture queue has no carrier visit owner or no point of work. The cast to
		// CarrierVisit throws if the owner is some other kind of entity.
		DtlsVesselDischargeTestData data = (DtlsVesselDischargeTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			resetVesselVisitBerth();
			DtlsVesselDischargeTestData data1 = DtlsVesselDischargeTestData.getTestData();
			data1.reset();
			WorkInstruction wi = data1.getCarryWi();
			wiGkey.set(wi.getWiGkey());
			wqGkey.set(wi.getWiWorkQueue().getWqGkey());
			orgWiPos.set(wi.getWiToPosition());
			wsGkey.set(wi.getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftGkey());
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			CarrierVisit cv = (CarrierVisit)wq.getOwnerFromLocation();
			assertNotNull("Expecting a CarrierVisit", cv);
			cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
			PointOfWork pow = wq.getWqPowViaWorkShift();
			assertNotNull("Expecting a POW", pow);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
			powGkey.set(pow.getPointofworkGkey());
			return data1;
		}).throwIfError().getResult();

		//Case 1: Process WI as grounded first
		Iterator<Map<String, Object>> reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 1);
		// A creation event on the fully configured discharge WI gives a single PRODUCTIVE add.
		SingleTarget ecsTarget = (SingleTarget) assertAddContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE).getTarget();
		// The target's first handling position must be the fixture's destination slot for this
		// unit, facing SOUTH, with the final flag true.
		assertFixedStackSlotPosition(assertSingleTarget(ecsTarget, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, true);
		// The sequencing is checked against the fixture's fetch CHE name with the values 1.0 and
		// 1L, and nulls for the last two arguments.
		assertSequencingInformation(ecsTarget, data.getFetchCheName(), 1.0, 1L, null, null);

		//Case 2: Process WI as receivalStage
		sessionForYard1111().invokeRunnable(() -> {
			// Marks block "A" as not automated and turns the WI's door direction to its opposite.
			// Both changes stay in effect for the rest of this test.
			DtlsControlTestUtils.setBlockAutomated("A", false);
			data.getCarryWi().updateWiDoorDirection(DoorDirectionUtils.getOppositeDoorDirection(data.getCarryWi().getWiDoorDirection()));
		}).throwIfError();

		// With block A no longer automated the same creation event gives a VISUALIZATION add
		// instead of PRODUCTIVE. The reversed door turns the expected facing from SOUTH to NORTH,
		// while the sequencing values stay the same.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 1);

		//Primary move
		SingleTarget crTarget = (SingleTarget) assertAddContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.VISUALIZATION).getTarget();
		assertFixedStackSlotPosition(assertSingleTarget(crTarget, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.NORTH, true);
		assertSequencingInformation(crTarget, data.getFetchCheName(), 1.0, 1L, null, null);

		//Case 3: Process WI as planned
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiWorkQueue().setActive(Boolean.FALSE)).throwIfError();

		// An inactive work queue stops all output for the creation event.
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 0);

		//Case 4: Process WI as completed
		sessionForYard1111().invokeRunnable(() -> {
			// The queue is active again, but the WI's move stage is COMPLETE, and that alone must
			// still give zero messages.
			data.getCarryWi().getWiWorkQueue().setActive(Boolean.TRUE);
			data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		}).throwIfError();

		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 0);

		//Case 5: Process WI PowManualDispatch
		sessionForYard1111().invokeRunnable(() -> {
			// Puts the stage back to PLANNED and sets the shift's owning point of work to STOP
			// dispatch. The creation event still yields nothing.
			data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED);
			data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftOwnerPow().setPointofworkDispatchModeEnum(PowDispatchModeEnum.STOP);
		}).throwIfError();

		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 0);

		//Case 6: Process WI POowAutoDispatch No Pow
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().setWorkshiftOwnerPow(null))
				.throwIfError();

		// A shift with no owning point of work also yields nothing. The queue is reached through
		// its first related shift.
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 0);

		//Case 7: Process WI POowAutoDispatch No Shift
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiWorkQueue().updateWqFirstRelatedShift(null)).throwIfError();

		// A queue with no first related shift yields nothing either.
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 0);

		//Case 8: Process WI POowAutoDispatch
		sessionForYard1111().invokeRunnable(() -> {
			// Reloads the saved point of work and shift by key, puts A4 back, and reconnects shift
			// and queue. No event is sent afterwards, so this case only restores the state and
			// asserts nothing.
			PointOfWork pow = PointOfWork.hydrate(powGkey.get());
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
			WorkShift ws = WorkShift.hydrate(wsGkey.get());
			ws.setWorkshiftOwnerPow(pow);
			data.getCarryWi().getWiWorkQueue().updateWqFirstRelatedShift(ws);
		}).throwIfError();
	}

	/** Tests bento processing for discharge wi created at berth.
	 *
	 */
	public void testVesselDischargeWiBentoProcessing() throws BizViolation {
		// Besides the keys used in the creation test, the queue pkey is kept so that Case 3 can
		// send it as the WI's current WI_WQ_PKEY against a prior value.
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqPkey = new AtomicReference<Long>();
		final AtomicReference<LocPosition> orgWiPos = new AtomicReference<LocPosition>();
		final AtomicReference<Long> wsGkey = new AtomicReference<Long>();
		final AtomicReference<Long> powGkey = new AtomicReference<Long>();

		DtlsVesselDischargeTestData data = (DtlsVesselDischargeTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			resetVesselVisitBerth();
			DtlsVesselDischargeTestData data1 = DtlsVesselDischargeTestData.getTestData();
			data1.reset();
			WorkInstruction wi = data1.getCarryWi();
			wiGkey.set(wi.getWiGkey());
			wqGkey.set(wi.getWiWorkQueue().getWqGkey());
			wqPkey.set(wi.getWiWorkQueue().getWqPkey());
			orgWiPos.set(wi.getWiToPosition());
			wsGkey.set(wi.getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftGkey());
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			CarrierVisit cv = (CarrierVisit)wq.getOwnerFromLocation();
			assertNotNull("Expecting a CarrierVisit", cv);
			cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
			PointOfWork pow = wq.getWqPowViaWorkShift();
			assertNotNull("Expecting a POW", pow);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
			powGkey.set(pow.getPointofworkGkey());
			// Before any event is sent, setup records the fetch CHE index and id on the WI, sets
			// the unit visit's ECS unit reference to the fixture's QC reference, and sets the
			// actual sequence to 5.
			wi.updateMvhsFetchCheIndex(data1.getFetchChe().getCheId());
			wi.updateMvhsFetchCheId(data1.getFetchChe().getCheShortName());
			data1.getUfv().updateEcsUnitReference(data1.getQcRefId());
			wi.updateWiActualSequence(5L);
			return data1;
		}).throwIfError().getResult();

		//Case 1.0: WI Hold or not?
		Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);
		// The event repeats the actual sequence (5) stored in setup.
		eventMap.put(MovesField.WI_ACTUAL_SEQUENCE, 5L);
		((Map) eventMap).put(MovesField.WI_POSITION, orgWiPos.get());

		// The WI_POSITION value was added through a raw Map cast, which skips the compile-time
		// check that values are Serializable. With the queue active the event gives one PRODUCTIVE
		// update, whose slot faces SOUTH with the final flag false.
		Iterator<Map<String, Object>> reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		ContainerMoveUpdate updateMsg = assertUpdateContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);
		assertFixedStackSlotPosition(assertSingleTarget(updateMsg.getTarget(), data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, false);

		//Case 2: Process WI as planned
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			wq.setActive(false);
		}).throwIfError();

		// Deactivating the carry queue changes the same event's result from an update into a
		// PRODUCTIVE add with the same slot and facing.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		ContainerMove addMsg = assertAddContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);
		assertFixedStackSlotPosition(assertSingleTarget(addMsg.getTarget(), data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, false);


		// Keys of a second queue on the same vessel visit, tied to a different QC's point of work,
		// are stored here for the later cases.
		final AtomicReference<Long> diffWqGkey = new AtomicReference<Long>();
		final AtomicReference<Long> diffWqPkey = new AtomicReference<Long>();
		// Reactivates the carry queue, then builds the second queue at vessel position "050182"
		// with AFT door direction on the unit's inbound carrier visit.
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			wq.setActive(true);
			CarrierVisit cv = (CarrierVisit) data.getUfv().getInboundCarrierVisit();
			WorkInstruction wi = data.getCarryWi();
			LocPosition altVesselPosition = LocPosition.createVesselPosition(cv, "050182", DoorDirectionEnum.AFT.getKey());
			PointOfWork diffWqPow = wi.getWiWqShiftPow();
			// A QC CHE is initialised with the constant name and that name plus "T" ("QC103" and
			// "QC103T"). The second queue's point of work is then looked up by that CHE's id in
			// the current yard, replacing the value read from the WI on the line before.
			Che diffQcChe = ControlTestUtils.initQcChe(DIFF_QC_CHE, DIFF_QC_CHE + "T", TlsControlTestUtils.getQcTzBlockFieldChanges(), true);
			diffWqPow = PointOfWork.findPointOfWorkByQCCheId(diffQcChe.getCheId(), ContextHelper.getThreadYard());
			diffWqPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
			// The new queue is created for the same carrier visit at the alternate position, using
			// the QC's point of work, which was just set to A4 dispatch.
			WorkQueue diffWq = ControlTestUtils.createWorkQueueForVesselVisit(cv, altVesselPosition, diffWqPow, false, 0L, false);
			diffWqGkey.set(diffWq.getWqGkey());
			diffWqPkey.set(diffWq.getWqPkey());
		}).throwIfError();

		//Case 3: Process WI as planned (other)
		ValueObject priorAttrVao = new ValueObject(WorkInstruction.class.getSimpleName());
		// The prior value now says the WI came from the second queue and the current value says it
		// is in the carry queue. This pair stays in the event map for all remaining cases.
		priorAttrVao.setFieldValue(MovesField.WI_WQ_PKEY, diffWqPkey.get());
		eventMap.put(MovesField.WI_WQ_PKEY, wqPkey.get());
		eventMap.put(IBusEvent.DB_ENTITY_PRIOR_VAO, priorAttrVao);

		// While both queues are active with A4 dispatch the move is reported as a PRODUCTIVE
		// update with the SOUTH slot.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		updateMsg = assertUpdateContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);
		assertFixedStackSlotPosition(assertSingleTarget(updateMsg.getTarget(), data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, false);

		//Case 4: Process other WQ as inactive
		sessionForYard1111().invokeRunnable(() -> {
			// Deactivating the prior (second) queue turns the same event into an add rather than
			// an update.
			WorkQueue diffWq = WorkQueue.hydrate(diffWqGkey.get());
			diffWq.setActive(false);
		}).throwIfError();

		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		addMsg = assertAddContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);
		assertFixedStackSlotPosition(assertSingleTarget(addMsg.getTarget(), data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, false);
		//Case4.1: Change dispatch to manual
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue diffWq = WorkQueue.hydrate(diffWqGkey.get());
			// The prior queue is active again but its point of work is set to MANUAL, and the
			// result is still an add, with unchanged slot and facing.
			diffWq.setActive(true);
			diffWq.getWqPowViaWorkShift().setPointofworkDispatchModeEnum(PowDispatchModeEnum.MANUAL);
		}).throwIfError();

		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		addMsg = assertAddContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);
		assertFixedStackSlotPosition(assertSingleTarget(addMsg.getTarget(), data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, false);
		//Case5: Set orig WQ to manual dispatch and other to auto
		sessionForYard1111().invokeRunnable(() -> {
			// Reversing the dispatch modes, with the current queue on MANUAL and the prior queue
			// on A4, changes the outcome to a cancel of this WI's move.
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			wq.getWqPowViaWorkShift().setPointofworkDispatchModeEnum(PowDispatchModeEnum.MANUAL);
			WorkQueue diffWq = WorkQueue.hydrate(diffWqGkey.get());
			diffWq.getWqPowViaWorkShift().setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}).throwIfError();

		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		assertCancelContainerMoveRequest(reqIter.next(), String.valueOf(wiGkey));
		//Case 6: Set other wq to planned
		sessionForYard1111().invokeRunnable(() -> {
			// With the current queue on MANUAL and the prior queue inactive, the event produces
			// nothing.
			WorkQueue diffWq = WorkQueue.hydrate(diffWqGkey.get());
			diffWq.setActive(false);
		}).throwIfError();

		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);
	}

	/** Tests update overleg for discharge wi created at berth.
	 *
	 */
	public void testVesselDischargeWiUpdate() throws BizViolation, TimeoutException, InterruptedException {
		// Only the WI, its queue and its original to-position are tracked. Every case here drives
		// the transformer with update events.
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
		final AtomicReference<LocPosition> orgWiPos = new AtomicReference<LocPosition>();

		DtlsVesselDischargeTestData data = (DtlsVesselDischargeTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			resetVesselVisitBerth();
			DtlsVesselDischargeTestData data1 = DtlsVesselDischargeTestData.getTestData();
			data1.reset();
			WorkInstruction wi = data1.getCarryWi();
			wiGkey.set(wi.getWiGkey());
			wqGkey.set(wi.getWiWorkQueue().getWqGkey());
			orgWiPos.set(wi.getWiToPosition());
			WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
			CarrierVisit cv = (CarrierVisit)wq.getOwnerFromLocation();
			assertNotNull("Expecting a CarrierVisit", cv);
			cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
			PointOfWork pow = wq.getWqPowViaWorkShift();
			assertNotNull("Expecting a POW", pow);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

			return data1;
		}).throwIfError().getResult();

		// An update event with no attribute map, before any field change, gives no message.
		Iterator<Map<String, Object>> reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);

		//Case 0: Reset back to grounded in order to have consistent results
		Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);

		// The stored WI position is set back to its to-position, and the same position is sent as
		// WI_POSITION. With the block still automated this gives a PRODUCTIVE update facing SOUTH,
		// with the final flag true and sequence 1L.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiPosition(orgWiPos.get())).throwIfError();

		((Map) eventMap).put(MovesField.WI_POSITION, orgWiPos.get());
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTarget ecsTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE).getTarget();
		assertFixedStackSlotPosition(assertSingleTarget(ecsTarget, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, true);
		assertSequencingInformation(ecsTarget, data.getFetchCheName(), 1.0, 1L, null, null);

		//Case 1: block no longer automated before processing
		sessionForYard1111().invokeRunnable(() -> DtlsControlTestUtils.setBlockAutomated("A", false)).throwIfError();

		((Map) eventMap).put(MovesField.WI_POSITION, orgWiPos.get());
		// Block A is now not automated, and the same position event becomes a VISUALIZATION
		// update, with slot, facing and sequencing unchanged.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		ecsTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.VISUALIZATION).getTarget();
		assertFixedStackSlotPosition(assertSingleTarget(ecsTarget, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, true);
		assertSequencingInformation(ecsTarget, data.getFetchCheName(), 1.0, 1L, null, null);

		//Case 1.05: doorFacing changed before processing
		eventMap.remove(MovesField.WI_POSITION);
		// Only the event map carries NORTH and the stored WI door direction is left alone. The
		// expected facing stays SOUTH and the update's type is checked as null.
		eventMap.put(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.NORTH);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		ecsTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, null).getTarget();
		assertFixedStackSlotPosition(assertSingleTarget(ecsTarget, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, true);
		assertSequencingInformation(ecsTarget, data.getFetchCheName(), 1.0, 1L, null, null);

		//Case 1.1: sequence changed before processing
		eventMap.remove(MovesField.WI_DOOR_DIRECTION);
		// The stored WI sequence is set to 3 and the event carries the same value, so the expected
		// third sequencing argument moves from 1L to 3L.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiSequence(3L)).throwIfError();

		eventMap.put(MovesField.WI_SEQUENCE, 3L);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		ecsTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, null).getTarget();
		assertFixedStackSlotPosition(assertSingleTarget(ecsTarget, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, true);
		assertSequencingInformation(ecsTarget, data.getFetchCheName(), 1.0, 3L, null, null);

		//Case 1.2: Assign actual sequence and ECS unit reference
		eventMap.remove(MovesField.WI_SEQUENCE);
		// Assigns actual sequence 5 on the WI and the ECS unit reference on the unit visit. The
		// resulting update must leave move sequence id, bypass, move type and priority null, carry
		// a non-null hold flag, and switch the slot's final flag from true to false.
		sessionForYard1111().invokeRunnable(() -> {
			data.getCarryWi().updateWiActualSequence(5L);
			data.getUfv().updateEcsUnitReference(data.getQcRefId());
		}).throwIfError();

		eventMap.put(MovesField.WI_ACTUAL_SEQUENCE, 5L);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		ContainerMoveUpdate   cmu = assertUpdateContainerMoveRequest(reqIter.next(), true, null);
		assertNull("MoveNumber null", cmu.getMoveSequenceIdentifier());
		assertNull("Bypass null", cmu.isBypass());
		assertNull("MoveType null",cmu.getMoveType());
		assertNull("Priority null", cmu.getPriority());
		assertNotNull("Hold not null",cmu.isHold());
		assertFixedStackSlotPosition(assertSingleTarget(cmu.getTarget(), data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, false);
		assertSequencingInformation(cmu.getTarget(), data.getFetchCheName(), 1.0, 3L, null, null);

		//Case 2: Set move number
		eventMap.remove(MovesField.WI_ACTUAL_SEQUENCE);
		// A move number of 7.0, stored and sent, gives an update checked without requiring a
		// target, whose move sequence identifier equals 7.0.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveNumber(7.0)).throwIfError();

		eventMap.put(MovesField.WI_MOVE_NUMBER, 7.0);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		cmu = assertUpdateContainerMoveRequest(reqIter.next(), false, null);
		assertEquals("MoveSequenceIdenitifier set", cmu.getMoveSequenceIdentifier(), Double.valueOf(7.0));
		
		//Case 3: set wi bypass
		eventMap.remove(MovesField.WI_MOVE_NUMBER);
		// Setting BYPASS in both the WI and the event makes the update's bypass flag true.
		// Unboxing with booleanValue fails the test with a NullPointerException if the flag is
		// absent.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS)).throwIfError();

		eventMap.put(MovesField.WI_SUSPEND_STATE, WiSuspendStateEnum.BYPASS);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		cmu = assertUpdateContainerMoveRequest(reqIter.next(), false, null);
		assertTrue("Bypass true", cmu.isBypass().booleanValue());
		
		//Case4: clear wi bypass
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.NONE)).throwIfError();

		// Going back to NONE must send an update whose bypass flag is present and false.
		eventMap.put(MovesField.WI_SUSPEND_STATE, WiSuspendStateEnum.NONE);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		cmu = assertUpdateContainerMoveRequest(reqIter.next(), false, null);
		assertFalse("Bypass false", cmu.isBypass().booleanValue());
		//Case 5: Move stage changes
		eventMap.remove(MovesField.WI_SUSPEND_STATE);
		// Only the event's move stage changes here. CARRY_COMPLETE and PUT_COMPLETE each yield
		// nothing, and COMPLETE yields one CompleteContainerMoveRequest whose id is the WI gkey as
		// a decimal string.
		eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_COMPLETE);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);
		eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PUT_COMPLETE);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);
		eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		CompleteContainerMoveRequest completeReq = assertCompleteContainerMoveRequest(reqIter.next());
		assertEquals(String.valueOf(wiGkey.get()), completeReq.getContainerMoveID());

		// After the carry CHE index is recorded on the WI, the same COMPLETE event produces no
		// message.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateMvhsCarryCheIndex(data.getCarryChe().getCheId()))
				.throwIfError();

		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

		//Case 6: Block Wi moves
		sessionForYard1111().invokeRunnable(() -> {
			// The WI goes back to PLANNED and its queue is deactivated. The move stage is dropped
			// from the map, so the event carries only suspend state NONE and yields nothing.
			data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED);
			data.getCarryWi().getWiWorkQueue().setActive(Boolean.FALSE);
		}).throwIfError();

		eventMap.remove(MovesField.WI_MOVE_STAGE);
		eventMap.put(MovesField.WI_SUSPEND_STATE, WiSuspendStateEnum.NONE);
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

		//Case 7: Activate WQ and process WI PowManualDispatch
		sessionForYard1111().invokeRunnable(() -> {
			// With the queue active but its point of work on STOP dispatch, nothing is sent.
			data.getCarryWi().getWiWorkQueue().setActive(Boolean.TRUE);
			data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftOwnerPow().setPointofworkDispatchModeEnum(PowDispatchModeEnum.STOP);
		}).throwIfError();

		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

		//Case 8: Process WI POowAutoDispatch No Pow
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().setWorkshiftOwnerPow(null))
				.throwIfError();

		// The shift loses its owning point of work and the event still yields nothing.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

		//Case 9: Process WI POowAutoDispatch No Shift
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiWorkQueue().updateWqFirstRelatedShift(null)).throwIfError();

		// The queue loses its first related shift and the event still yields nothing.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

	}
	
	public void testWiTwinUpAndDetwinning() throws BizViolation, TimeoutException, InterruptedException {
		// Two twin-load WIs are tracked, along with a yard WI inserted for each through
		// insertYardWi with the carry CHE name. The queue name and position id are kept because
		// the twin build target must report them.
		final AtomicReference<Long> wi1Gkey = new AtomicReference<Long>();
		final AtomicReference<Long> wi2Gkey = new AtomicReference<Long>();
		final AtomicReference<Long> yardShiftPriorToWi1Gkey = new AtomicReference<Long>();
		final AtomicReference<Long> yardShiftPriorToWi2Gkey = new AtomicReference<Long>();
		final AtomicReference<String> wqName = new AtomicReference<String>();
		final AtomicReference<String> wqPosLocId = new AtomicReference<String>();

		// Setup puts the visit in WORKING phase and A4 dispatch on the point of work of the first
		// WI's queue.
		DtlsTwinVesselLoadTestData data = (DtlsTwinVesselLoadTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			DtlsTwinVesselLoadTestData data1 = DtlsTwinVesselLoadTestData.getTestData();
			data1.reset();
			WorkInstruction wi1 = data1.getCarryWi1();
			wi1Gkey.set(wi1.getWiGkey());
			yardShiftPriorToWi1Gkey.set(DtlsControlTestUtils.insertYardWi(wi1, data1.getCarryCheName()).getWiGkey());
			WorkInstruction wi2 = data1.getCarryWi2();
			wi2Gkey.set(wi2.getWiGkey());
			yardShiftPriorToWi2Gkey.set(DtlsControlTestUtils.insertYardWi(wi2, data1.getCarryCheName()).getWiGkey());
			WorkQueue wq = wi1.getWiWorkQueue();
			wqName.set(wq.getWqName());
			wqPosLocId.set(wq.getWqPosLocId());
			CarrierVisit cv = (CarrierVisit)wq.getOwnerFromLocation();
			assertNotNull("Expecting a CarrierVisit", cv);
			cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
			PointOfWork pow = wq.getWqPowViaWorkShift();
			assertNotNull("Expecting a POW", pow);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
			return data1;
		}).throwIfError().getResult();

		//Case 1: update wi1Gkey WI to twin with next - twin up should trigger 3LB build twin target
		ValueObject priorAttrVao = new ValueObject(WorkInstruction.class.getSimpleName());
		// The event sent for both WIs carries WI_TWIN_WITH NONE, with NEXT as the prior value.
		priorAttrVao.setFieldValue(MovesField.WI_TWIN_WITH, TwinWithEnum.NEXT);

		Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);
		eventMap.put(MovesField.WI_TWIN_WITH, TwinWithEnum.NONE);
		eventMap.put(IBusEvent.DB_ENTITY_PRIOR_VAO, priorAttrVao);

		// For the first WI the result is a single update whose target is a SingleTwinBuildTarget.
		// It must name put CHE 1, the queue's position id and name, this WI's unit and destination
		// first and the partner's second, with SOUTH facings and a final SOUTH.
		Iterator<Map<String, Object>> req1Iter = generateEciMessages(wi1Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTwinBuildTarget twinTarget1 = (SingleTwinBuildTarget) assertUpdateContainerMoveRequest(req1Iter.next(), true, null).getTarget();
		assertSingleTwinBuildTarget(twinTarget1, data.getPutChe1Name(), wqPosLocId.get(), wqName.get(),
				data.getUnit1Id(), data.getDest1PosParts().getPart(0), CardinalDirectionEnum.SOUTH,
				data.getUnit2Id(), data.getDest2PosParts().getPart(0), CardinalDirectionEnum.SOUTH, CardinalDirectionEnum.SOUTH);
		
		// For the second WI the two units swap places, so unit 2 is listed before unit 1, and the
		// final direction is NORTH instead of SOUTH.
		Iterator<Map<String, Object>> req2Iter = generateEciMessages(wi2Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTwinBuildTarget twinTarget2 = (SingleTwinBuildTarget) assertUpdateContainerMoveRequest(req2Iter.next(), true, null).getTarget();
		assertSingleTwinBuildTarget(twinTarget2, data.getPutChe1Name(), wqPosLocId.get(), wqName.get(),
				data.getUnit2Id(), data.getDest2PosParts().getPart(0), CardinalDirectionEnum.SOUTH,
				data.getUnit1Id(), data.getDest1PosParts().getPart(0), CardinalDirectionEnum.SOUTH, CardinalDirectionEnum.NORTH);
		
		// The second WI's stored twin-with value becomes NEXT. The same event for each WI then
		// yields an update with a plain SingleTarget holding only that WI's own unit.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi2().updateWiTwinWith(TwinWithEnum.NEXT)).throwIfError();
		
		Iterator<Map<String, Object>> req3Iter = generateEciMessages(wi1Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTarget target3 = (SingleTarget) assertUpdateContainerMoveRequest(req3Iter.next(), true, null).getTarget();
		assertSingleTarget(target3, data.getUnit1Id());
		
		Iterator<Map<String, Object>> req4Iter = generateEciMessages(wi2Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTarget target4 = (SingleTarget) assertUpdateContainerMoveRequest(req4Iter.next(), true, null).getTarget();
		assertSingleTarget(target4, data.getUnit2Id());

		//Case 2: update wi2Gkey to twin with prev - twin down should trigger normal 2 LB
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi2().updateWiTwinWith(TwinWithEnum.PREV)).throwIfError();
		
		// After the second WI is set to PREV, events for the two inserted yard WIs yield nothing.
		generateEciMessages(yardShiftPriorToWi1Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);
		generateEciMessages(yardShiftPriorToWi2Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);
		
		//Case 3: wq becomes inactive
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi1().getWiWorkQueue().setActive(Boolean.FALSE)).throwIfError();
		
		// An inactive queue silences both twin WIs.
		generateEciMessages(wi1Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);
		generateEciMessages(wi2Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);
		
		//Case 4: change pow to stop
		sessionForYard1111().invokeRunnable(() -> {
			// Reactivating the queue while its point of work is on STOP dispatch still silences
			// both.
			data.getCarryWi1().getWiWorkQueue().setActive(Boolean.TRUE);
			data.getCarryWi1().getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftOwnerPow().setPointofworkDispatchModeEnum(PowDispatchModeEnum.STOP);
		}).throwIfError();
		
		generateEciMessages(wi1Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);
		generateEciMessages(wi2Gkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);
	}

	/** Tests creation of truck receival wi.
	 *
	 */
	public void testTruckReceivalWiCreationAndUpdate() throws BizViolation {
		// The truck scenarios take their data from fixture methods that purge moves, set up yard,
		// CHEs and units, and dispatch the carry WI. They do not call purgeAllWorkQueues.
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
		final AtomicReference<LocPosition> orgWiPos = new AtomicReference<LocPosition>();

		DtlsTruckReceivalTestData data = (DtlsTruckReceivalTestData) sessionForYard1111().invokeCallable(() -> {
			DtlsTruckReceivalTestData data1 = DtlsTruckReceivalTestData.getTestData();
			data1.purgeMovesAndHistory();
			data1.initYardAndChes();
			data1.initUnits();
			data1.dispatchCarryWi();
			WorkInstruction wi = data1.getCarryWi();
			wiGkey.set(wi.getWiGkey());
			wqGkey.set(wi.getWiWorkQueue().getWqGkey());
			orgWiPos.set(wi.getWiToPosition());
			return data1;
		}).throwIfError().getResult();

		//Case 1: Process WI as grounded first
		Iterator<Map<String, Object>> req1Iter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 2);
		// A creation event gives two messages in a fixed order. The first is a truck-visit
		// progress request of type TruckVisitCreated for the truck id or license number and visit
		// gkey, and the second is the PRODUCTIVE add.
		assertTruckVisitBase(assertProgressTruckVisitRequest(req1Iter.next(), TruckVisitCreated.class), data.getTruckIdOrLicenseNbr(), (Long) data.getTvGkey());
		ContainerMove msg = assertAddContainerMoveRequest(req1Iter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);
		SingleTarget ecsTarget = (SingleTarget) msg.getTarget();
		assertFixedStackSlotPosition(assertSingleTarget(ecsTarget, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(),
				CardinalDirectionEnum.SOUTH, false);

		// Case 2 : Update WI time modified only
		Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);
		// A change that touches only the modification time must not produce a message.
		eventMap.put(MovesField.WI_TIME_MODIFIED, new Date());
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

		//Case 3: Update WI position Expecting ContainerMoveUpdate
		((Map) eventMap).put(MovesField.WI_POSITION, orgWiPos.get());
		// Adding WI_POSITION, while the time entry stays in the map, gives one PRODUCTIVE update.
		Iterator<Map<String, Object>> reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		ContainerMoveUpdate cmUpdate = assertUpdateContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);

		// Now send a WI door facing.
		eventMap.remove(MovesField.WI_POSITION);
		((Map) eventMap).put(MovesField.WI_DOOR_DIRECTION, orgWiPos.get());
		// WI_POSITION is removed so this event carries the door-direction key alongside the
		// remaining time entry. The value sent is the saved position object, stored through the
		// raw cast.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);

		// We expect a message but no information about what was changed.
		cmUpdate = assertUpdateContainerMoveRequest(reqIter.next(), true, null);
		// The door-direction key is removed so that the bypass check below sends only the suspend
		// state and the time entry.
		eventMap.remove(MovesField.WI_DOOR_DIRECTION);

		//  == Check bypass suspend state ==
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS)).throwIfError();

		// A stored and sent BYPASS suspend state gives one update whose bypass flag is true.
		eventMap.put(MovesField.WI_SUSPEND_STATE, WiSuspendStateEnum.BYPASS);

		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		cmUpdate = assertUpdateContainerMoveRequest(reqIter.next(), true, null);
		assertTrue(cmUpdate.isBypass().booleanValue());
	}

	public void testTruckDeliveryWiCreation() throws BizViolation {
		// The delivery test follows the receival flow but checks a truck position rather than a
		// stack slot.
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqGkey = new AtomicReference<Long>();

		DtlsTruckDeliveryTestData data = (DtlsTruckDeliveryTestData) sessionForYard1111().invokeCallable(() -> {
			DtlsTruckDeliveryTestData data1 = DtlsTruckDeliveryTestData.getTestData();
			data1.purgeMovesAndHistory();
			data1.initYardAndChes();
			data1.initUnits();
			data1.dispatchCarryWi();
			WorkInstruction wi = data1.getCarryWi();
			wiGkey.set(wi.getWiGkey());
			wqGkey.set(wi.getWiWorkQueue().getWqGkey());
			return data1;
		}).throwIfError().getResult();

		//Case 1: Process WI as grounded first
		Iterator<Map<String, Object>> req1Iter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 2);
		// The creation event gives the truck-visit request first and then a PRODUCTIVE add. The
		// add's first handling position is a truck position for the unit and truck, with "1",
		// UNKNOWN facing and the flag true.
		assertTruckVisitBase(assertProgressTruckVisitRequest(req1Iter.next(), TruckVisitCreated.class), data.getTruckIdOrLicenseNbr(), (Long) data.getTvGkey());
		ContainerMove msg = assertAddContainerMoveRequest(req1Iter.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);
		SingleTarget ecsTarget = (SingleTarget) msg.getTarget();
		assertTruckPosition(ecsTarget.getHandlingPosition().get(0), data.getUnitId(), data.getTruckIdOrLicenseNbr(), "1", CardinalDirectionEnum.UNKNOWN, true);

		//Case 2: Process WI with origin block not automated
		sessionForYard1111().invokeRunnable(() -> DtlsControlTestUtils.setBlockAutomated(data.getOriginBlockName(), false))
				.throwIfError();

		// Setting the fixture's origin block to not automated still yields two messages, but the
		// add becomes VISUALIZATION with the same truck position.
		req1Iter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 2);

		assertTruckVisitBase(assertProgressTruckVisitRequest(req1Iter.next(), TruckVisitCreated.class), data.getTruckIdOrLicenseNbr(), (Long) data.getTvGkey());
		//Primary move
		SingleTarget crTarget = (SingleTarget) assertAddContainerMoveRequest(req1Iter.next(), true, ContainerMoveTypeEnum.VISUALIZATION).getTarget();
		assertTruckPosition(crTarget.getHandlingPosition().get(0), data.getUnitId(), data.getTruckIdOrLicenseNbr(), "1", CardinalDirectionEnum.UNKNOWN, true);
	}

	/** Tests deletion of discharge wi created at berth.
	 *
	 */
	public void testVesselDischargeWiDeletion() throws BizViolation {
		// The deletion cases take the WI's move stage and queue pkey from the event attributes,
		// while later cases change the stored queue to show that its state still matters.
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqPkey = new AtomicReference<Long>();
		final AtomicReference<LocPosition> orgWiPos = new AtomicReference<LocPosition>();

		DtlsVesselDischargeTestData data = (DtlsVesselDischargeTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			resetVesselVisitBerth();
			DtlsVesselDischargeTestData data1 = DtlsVesselDischargeTestData.getTestData();
			data1.reset();
			WorkInstruction carryWi = data1.getCarryWi();
			wiGkey.set(carryWi.getWiGkey());
			WorkQueue wq = carryWi.getWiWorkQueue();
			wqGkey.set(wq.getWqGkey());
			wqPkey.set(carryWi.getWiWqPkey());
			orgWiPos.set(carryWi.getWiToPosition());
			wq = WorkQueue.hydrate(wqGkey.get());
			final CarrierVisit cv = (CarrierVisit) wq.getOwnerFromLocation();
			assertNotNull("Expecting a CarrierVisit", cv);
			cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
			final PointOfWork pow = wq.getWqPowViaWorkShift();
			assertNotNull("Expecting a POW", pow);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

			return data1;
		}).throwIfError().getResult();

		//Case 0: No MovesFeed info when WI has no Move Stage

		Iterator<Map<String, Object>> reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_DELETED, null, 0);

		//Case 1: Process WI as planned
		Map<MetafieldId, Serializable> attrMap = new HashMap<>(2);
		// A PLANNED stage together with the real queue pkey gives one cancel for the WI's move id.
		// A deletion event with no attributes gives nothing.
		attrMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
		attrMap.put(MovesField.WI_WQ_PKEY, wqPkey.get());
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_DELETED, attrMap, 1);
		assertCancelContainerMoveRequest(reqIter.next(), String.valueOf(wiGkey));

		//Case 2: Process WI as CompleteStage
		attrMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);
		// A COMPLETE stage in the attributes suppresses the cancel.
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_DELETED, attrMap, 0);

		// Resets the stage to PLANNED so the next case changes only the queue pkey.
		attrMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
		//Case 3: Process no WQ
		attrMap.put(MovesField.WI_WQ_PKEY, 0L);
		// A queue pkey of 0 yields no message.
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_DELETED, attrMap, 0);

		// With the real pkey back, the deletion again gives exactly one message, whose content is
		// not decoded here.
		attrMap.put(MovesField.WI_WQ_PKEY, wqPkey.get());
		//Case 4: Process WI with WQ restored
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_DELETED, attrMap, 1);

		// Deactivating the stored queue silences the deletion even though the attributes are
		// unchanged.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiWorkQueue().setActive(Boolean.FALSE)).throwIfError();
		//Case 5:  Inactive WQ
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_DELETED, attrMap, 0);

		// The point of work of the queue's shift is put on STOP dispatch, and the deletion stays
		// silent.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().getWorkshiftOwnerPow()
				.setPointofworkDispatchModeEnum(PowDispatchModeEnum.STOP)).throwIfError();

		//Case 6:  No message if pow dispatch mode is stopped
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_DELETED, attrMap, 0);

		// The shift loses its owning point of work, and the deletion stays silent.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().setWorkshiftOwnerPow(null))
				.throwIfError();
		//Case 7: No POW on shift
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_DELETED, attrMap, 0);

		//Case 8: No shift.
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().getWiWorkQueue().updateWqFirstRelatedShift(null)).throwIfError();

		// With no first related shift on the queue, the deletion is silent.
		generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_DELETED, attrMap, 0);
	}

	/** Tests rail discharge wi nominated che assignment.
	 *
	 */
	public void testRailDschNominatedChe() throws BizViolation {
		// rgcGkey is the fixture's fetch CHE, and astrPowName is the point-of-work name of the
		// split WI's queue. The expected sequencing CHE name switches between these across the
		// cases.
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> rgcGkey = new AtomicReference<Long>();
		final AtomicReference<String> astrPowName = new AtomicReference<String>();

		// splitWiAtRailTz returns the WI under test, and its keys and point-of-work name are
		// captured before completeRgcDischarge runs.
		DtlsRailDschTestData data = (DtlsRailDschTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			DtlsRailDschTestData data1 = DtlsRailDschTestData.getTestData();
			data1.reset();
			WorkInstruction wi = data1.splitWiAtRailTz();
			wiGkey.set(wi.getWiGkey());
			rgcGkey.set((Long) data1.getFetchCheGkey());
			astrPowName.set(wi.getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName());
			data1.completeRgcDischarge();
			return data1;
		}).throwIfError().getResult();

		//Case 0: Ignore update before nom che change
		Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);
		// An update event with an empty attribute map gives nothing.
		Iterator<Map<String, Object>> reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

		// Set Che on WI before dispatch
		eventMap.put(MovesField.WI_NOMINATED_CHE, rgcGkey.get());
		// Once WI_NOMINATED_CHE is in the event, an update is sent. While the WI has no stored
		// nominated CHE the sequencing names the queue's point of work.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTarget sqlAstrTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, null).getTarget();
		assertSequencingInformation(sqlAstrTarget, astrPowName.get(), 1.0, 1L, null, null);

		//Case 1: Nominate RGC on the WI
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiNominatedChe(Che.hydrate(rgcGkey.get()))).throwIfError();

		// After the fetch CHE is stored as nominated, the sequencing names the fetch CHE. The CHE
		// name follows the nomination: none gives the point-of-work name, fetch CHE gives its
		// name, carry CHE gives its name.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTarget sqaRgcTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, null).getTarget();
		assertSequencingInformation(sqaRgcTarget, data.getFetchCheName(), 1.0, 1L, null, null);

		//Case 2: Nominate carry CHE
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiNominatedChe(data.getCarryChe())).throwIfError();

		// Nominating the carry CHE moves the sequencing name to the carry CHE, with the values 1.0
		// and 1L unchanged.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTarget sqlQcTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, null).getTarget();
		assertSequencingInformation(sqlQcTarget, data.getCarryCheName(), 1.0, 1L, null, null);

	}


	/** Tests rail load wi nominated che assignment.
	 *
	 */
	public void testRailLoadNominatedChe() throws BizViolation {
		// The load variant mirrors the discharge test, but the nominated CHE is the fixture's put
		// CHE and there is no discharge-completion step.
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> rgcGkey = new AtomicReference<Long>();
		final AtomicReference<String> astrPowName = new AtomicReference<String>();

		// The split WI and its queue's point-of-work name are captured right after the split.
		DtlsRailLoadTestData data = (DtlsRailLoadTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			DtlsRailLoadTestData data1 = DtlsRailLoadTestData.getTestData();
			data1.reset();
			WorkInstruction wi = data1.splitWiAtRailTz();
			wiGkey.set(wi.getWiGkey());
			rgcGkey.set((Long) data1.getPutCheGkey());
			astrPowName.set(wi.getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName());
			return data1;
		}).throwIfError().getResult();

		//Case 0: Ignore update before nom che change
		Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);
		// An update event with no attributes must produce nothing.
		Iterator<Map<String, Object>> reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

		// Set Che on WI before dispatch
		eventMap.put(MovesField.WI_NOMINATED_CHE, rgcGkey.get());
		// With the nominated-CHE key present and no stored nomination, the update sequences under
		// the point-of-work name.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTarget sqlAstrTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, null).getTarget();
		assertSequencingInformation(sqlAstrTarget, astrPowName.get(), 1.0, 1L, null, null);

		//Case 1: Nominate RGC on the WI
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiNominatedChe(Che.hydrate(rgcGkey.get()))).throwIfError();

		// Storing the put CHE as nominated switches the sequencing name to the put CHE.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTarget sqaRgcTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, null).getTarget();
		assertSequencingInformation(sqaRgcTarget, data.getPutCheName(), 1.0, 1L, null, null);

		//Case 2: Nominate carry CHE
		sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiNominatedChe(data.getCarryChe())).throwIfError();

		// Storing the carry CHE as nominated switches the name to the carry CHE.
		reqIter = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		SingleTarget sqlQcTarget = (SingleTarget) assertUpdateContainerMoveRequest(reqIter.next(), true, null).getTarget();
		assertSequencingInformation(sqlQcTarget, data.getCarryCheName(), 1.0, 1L, null, null);

	}


	public void testAutoToMannedExchangeWiCreationAndUpdate() throws BizViolation {

		// Splitting at the exchange creates two WIs, an automated one and a manned one. The setup
		// asserts that their gkeys differ.
		final AtomicReference<Long> astrWiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> mstrWiGkey = new AtomicReference<Long>();

		// The auto-to-manned fixture is chosen here. The manned-to-auto test below uses the other
		// factory method on the same class.
		DtlsAutoMannedExchangeTestData data = (DtlsAutoMannedExchangeTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			DtlsAutoMannedExchangeTestData data1 = DtlsAutoMannedExchangeTestData.getAutoToMannedTestData();
			data1.reset();
			data1.splitWiAtExchange();

			astrWiGkey.set(data1.getCarryWi().getWiGkey());
			mstrWiGkey.set(data1.getMannedCarryWi().getWiGkey());
			assertFalse(astrWiGkey.get().equals(mstrWiGkey.get()));
			return data1;
		}).throwIfError().getResult();


		//Case  a:  "Grounding" first automation WI.
		Iterator<Map<String, Object>> reqIter = generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 1);

		// A creation event for the automated WI gives one HOUSEKEEPING add, whose target is the
		// exchange slot (EXCH_POS_PARTS) facing WEST with the final flag false.
		SingleTarget crTarget = (SingleTarget) assertAddContainerMoveRequest(reqIter.next(), true, ContainerMoveTypeEnum.HOUSEKEEPING).getTarget();
		assertFixedStackSlotPosition(assertSingleTarget(crTarget, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, CardinalDirectionEnum.WEST, false);

		// A creation event for the manned WI, and update events without attributes for either WI,
		// must all be silent.
		generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 0);
		generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
		generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);

		// The map is final so the session lambda can fill it. Its CARRY_UNDERWAY entry stays in
		// the map after the session ends.
		final Map<MetafieldId, Serializable> eventMap = new HashMap<>(1);
		sessionForYard1111().invokeRunnable(() -> {
			data.liftMannedCarryWi();
			data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		}).throwIfError();

		// These update calls pass null rather than the map, and both WIs stay silent after the
		// manned lift.
		generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
		generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);

		//Dispatch manned WI
		sessionForYard1111().invokeRunnable(() -> {
			// Dispatches both WIs, which changes the outcome of the next manned update.
			data.dispatchMannedCarryWi();
			data.dispatchCarryWi();
		}).throwIfError();


		// The auto WI is expected to produce no message here, while the manned WI gets a container remove request.
		generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
		// The automated WI is silent. An update for the manned WI with the CARRY_UNDERWAY map
		// gives one ContainerRemoveRequest holding one container info entry at the exchange slot,
		// whose facing is computed from EXCH_DOOR_DIR with a null second argument.
		reqIter = generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		ContainerRemoveRequest removeReq = assertContainerRemoveRequest(reqIter.next());
		List<RemoveSingleContainerInfo> rciList = assertRemoveContainerInfo(removeReq.getContainerInfo(), 1);
		assertFixedStackSlotPosition(rciList.get(0).getPosition(), data.getUnitId(),
				DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS,
				DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR,
						null),
				false);
		// The container identification is checked with a null first value and the fixture's unit
		// id.
		assertContainerIdentification(rciList.get(0).getContainerID(), null, data.getUnitId());


		//Case c: User deactivates the two WQs.
		sessionForYard1111().invokeRunnable(() -> {
			// Deactivating both queues still gives the manned WI's remove request.
			data.getCarryWi().getWiWorkQueue().setActive(Boolean.FALSE);
			data.getMannedCarryWi().getWiWorkQueue().setActive(Boolean.FALSE);
		}).throwIfError();

		reqIter = generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
		assertContainerRemoveRequest(reqIter.next());



		//Case d: Complete the exchange.
		sessionForYard1111().invokeRunnable(() -> {
			// Grounds and completes the manned WI and sets the map's stage to PUT_COMPLETE. The
			// calls that follow pass null attributes, so that stage is not sent, and both WIs stay
			// silent.
			data.groundAndCompleteMannedCarryWi();
			eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PUT_COMPLETE);
		}).throwIfError();


		generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
		generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);

		// Only the map entry changes to COMPLETE. Again both calls send null attributes and expect
		// nothing.
		sessionForYard1111().invokeRunnable(() -> eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE)).throwIfError();

		generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
		generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
	}


	public void testMannedToAutoExchangeWiCreationAndUpdate() throws BizViolation {

		// Manned-to-auto exchange. Here the manned WI's creation event also produces a message.
		final AtomicReference<Long> astrWiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> mstrWiGkey = new AtomicReference<Long>();

		// The manned-to-auto variant of the exchange fixture is reset and split, and the two WI
		// gkeys must differ.
		DtlsAutoMannedExchangeTestData data = (DtlsAutoMannedExchangeTestData) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();

			DtlsAutoMannedExchangeTestData data1 = DtlsAutoMannedExchangeTestData.getMannedToAutoTestData();
			data1.reset();
			data1.splitWiAtExchange();

			astrWiGkey.set(data1.getCarryWi().getWiGkey());
			mstrWiGkey.set(data1.getMannedCarryWi().getWiGkey());
			assertFalse(astrWiGkey.get().equals(mstrWiGkey.get()));


			return data1;
		}).throwIfError().getResult();

		//Case  a:  "Grounding" first automation WI.
		//					ASTR:
		//					> Receive CMC
		//					MSTR:
		//					> Receive CMC
		Iterator<Map<String, Object>> reqIter0a = generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 1);
		// The automated WI's creation gives a HOUSEKEEPING add whose move id is the automated WI's
		// gkey as a string, with the slot facing EAST.
		ContainerMove cm0a = assertAddContainerMoveRequest(reqIter0a.next(), true, ContainerMoveTypeEnum.HOUSEKEEPING);
		assertEquals(String.valueOf(astrWiGkey.get()), cm0a.getContainerMoveID());
		SingleTarget crTarget0a = (SingleTarget) cm0a.getTarget();
		assertFixedStackSlotPosition(assertSingleTarget(crTarget0a, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(), CardinalDirectionEnum.EAST, false);
		// The manned WI's creation gives an update that carries the automated WI's move id, not
		// its own, and targets the same EAST slot.
		Iterator<Map<String, Object>> reqIter0m = generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 1);
		ContainerMoveUpdate cm0m = assertUpdateContainerMoveRequest(reqIter0m.next(), true, null);
		assertEquals(String.valueOf(astrWiGkey.get()), cm0m.getContainerMoveID());
		SingleTarget crTarget0m = (SingleTarget) cm0m.getTarget();
		assertFixedStackSlotPosition(assertSingleTarget(crTarget0m, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getDestinationParts(), CardinalDirectionEnum.EAST, false);


		// Update events without attributes give nothing for either WI.
		generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
		generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);

		final Map<MetafieldId, Serializable> eventMap = new HashMap<>(1);
		// Dispatches both WIs, lifts the manned one and sets the automated one to CARRY_UNDERWAY
		// in a single session. The calls that follow still send null attributes.
		sessionForYard1111().invokeRunnable(() -> {
			data.dispatchMannedCarryWi();
			data.dispatchCarryWi();
			data.liftMannedCarryWi();
			data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		}).throwIfError();

		generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
		generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);

		sessionForYard1111().invokeRunnable(() -> {
			// Completing the manned WI leaves both WIs silent for events without attributes.
			data.groundAndCompleteMannedCarryWi();
			eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PUT_COMPLETE);
		}).throwIfError();

		generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
		generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);

		// Only the map entry becomes COMPLETE. The attribute-free events still yield nothing.
		sessionForYard1111().invokeRunnable(() -> eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE)).throwIfError();

		generateEciMessages(astrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
		generateEciMessages(mstrWiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, null, 0);
	}

	/** Performs Vessel Discharge hold scenario
	 */
	public void testVesselDischargeWiWithHold() throws BizViolation {
		// The hold branch of the shared scenario.
		performHoldOrPermissionScenario(true);
	}

	/** Performs Vessel Discharge permission scenario
	 *
	 * @throws BizViolation
	 */
	public void testVesselDischargeWiWithPermission() throws BizViolation {
		// The permission branch, which expects the same add and update outcomes as the hold
		// branch.
		performHoldOrPermissionScenario(false);
	}

	public void testAutoStradLicenseCheck() throws BizViolation {
		// The finally block reverts to the development license even if an assertion fails, so
		// later tests do not run under the license forced here.
		try {
			final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
			// The same vessel discharge setup as the creation test, without capturing queue or
			// position keys.
			DtlsVesselDischargeTestData data = (DtlsVesselDischargeTestData) sessionForYard1111().invokeCallable(() -> {
				ControlTestUtils.purgeMovesAndHistory();
				ControlTestUtils.purgeAllWorkQueues();
				resetVesselVisitBerth();
				DtlsVesselDischargeTestData data1 = DtlsVesselDischargeTestData.getTestData();
				data1.reset();
				WorkInstruction wi = data1.getCarryWi();
				wiGkey.set(wi.getWiGkey());
				WorkQueue wq = WorkQueue.hydrate(wi.getWiWorkQueue().getWqGkey());
				CarrierVisit cv = (CarrierVisit)wq.getOwnerFromLocation();
				assertNotNull("Expecting a CarrierVisit", cv);
				cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
				PointOfWork pow = wq.getWqPowViaWorkShift();
				assertNotNull("Expecting a POW", pow);
				pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
				return data1;
			}).throwIfError().getResult();

			// The license forced through the system user context is the only difference between
			// the two creation calls. Under it the creation event gives no message, and after the
			// revert the same event gives one.
			LicensingTestUtils.forceUpdateLicense(UserContextUtils.getSystemUserContext(),
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
							"<license>" +
							"  <licensee>UnitTesters, Inc.</licensee>" +
							"  <email>info@licensee.example</email>" +
							"  <phone>555-0100</phone>" +
							"  <product>N4 Marine</product>" +
							"  <feature name=\"AUTOMATION\" expires=\"NEVER\" />" +
							"  <feature name=\"WORKFLOW\" expires=\"NEVER\" />" +
							"  <scopeName1>OPR1</scopeName1>" +
							"  <scopeName2>CPX11</scopeName2>" +
							"  <scopeName3>FCY111</scopeName3>" +
							"  <buildNumber>1.8.1</buildNumber>" +
							"</license>");

			generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 0);
			LicensingTestUtils.revertSystemToDevLicense();
			generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 1);

		} finally {
			// The revert runs again here so the license is restored on every exit path, including
			// a failure before the first revert.
			LicensingTestUtils.revertSystemToDevLicense();
		}
	}

	/**
	 * inIsHold picks the hold or the permission rule helpers, and both branches expect the same
	 * outcomes. The try and finally purge flag data so rules created here do not leak into other
	 * tests.
	 */
	protected void performHoldOrPermissionScenario(boolean inIsHold) throws BizViolation {
		final AtomicReference<Long> wiGkey = new AtomicReference<Long>();
		final AtomicReference<Long> wqGkey = new AtomicReference<Long>();

		try {
			DtlsVesselDischargeTestData data = (DtlsVesselDischargeTestData) sessionForYard1111().invokeCallable(() -> {
				ControlTestUtils.purgeMovesAndHistory();
				ControlTestUtils.purgeAllWorkQueues();
				// Flag data is purged before the fixture is reset, so only the rules created below
				// can affect the hold flag.
				purgeFlagRelatedData();
				resetVesselVisitBerth();
				DtlsVesselDischargeTestData data1 = DtlsVesselDischargeTestData.getTestData();
				data1.reset();
				WorkInstruction wi = data1.getCarryWi();
				wiGkey.set(wi.getWiGkey());
				WorkQueue wq = WorkQueue.hydrate(wi.getWiWorkQueue().getWqGkey());
				wqGkey.set(wq.getWqGkey());
				CarrierVisit cv = (CarrierVisit)wq.getOwnerFromLocation();
				assertNotNull("Expecting a CarrierVisit", cv);
				cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
				PointOfWork pow = wq.getWqPowViaWorkShift();
				assertNotNull("Expecting a POW", pow);
				pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
				// Apply hold/permission with a service business rule for unit deliver.
				if (inIsHold) {
					// The first rule is tied to UNIT_DELIVER. Case 1 expects no hold, so a
					// delivery rule does not hold this discharge move.
					createHoldAndServiceBusinessRule(EventEnum.UNIT_DELIVER, wi.getWiUfv().getUfvUnit());
				}
				else{
					createPermissionAndServiceBusinessRule(EventEnum.UNIT_DELIVER, wi.getWiUfv().getUfvUnit());
				}
				return data1;
			}).throwIfError().getResult();

			//Case 1: No Hold
			Iterator<Map<String, Object>> entityCreateMsgNoHold = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 1);

			// The creation event gives a PRODUCTIVE add that is not held.
			ContainerMove entityCreateCtrMoveNoHold = assertAddContainerMoveRequest(entityCreateMsgNoHold.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);
			assertFalse("Hold applied", entityCreateCtrMoveNoHold.isHold());

			Map<MetafieldId, Serializable> eventMap = new HashMap<>(1);
			// A BYPASS suspend-state event gives an update that is also not held. The map is
			// reused for the update in Case 2.
			eventMap.put(MovesField.WI_SUSPEND_STATE, WiSuspendStateEnum.BYPASS);
			Iterator<Map<String, Object>> entityUpdateMsgNoHold = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
			ContainerMoveUpdate entityUpdateCtrMoveNoHold = assertUpdateContainerMoveRequest(entityUpdateMsgNoHold.next(), true, null);
			assertFalse("Hold applied", entityUpdateCtrMoveNoHold.isHold());

			//Case 2: With Hold
			// Lets make it applied
			sessionForYard1111().invokeRunnable(() -> {
				// A second rule tied to UNIT_DISCH is created for the same unit. After it, both
				// creation and update outcomes must report a hold.
				if (inIsHold) {
					createHoldAndServiceBusinessRule(EventEnum.UNIT_DISCH, data.getCarryWi().getWiUfv().getUfvUnit());
				}
				else{
					createPermissionAndServiceBusinessRule(EventEnum.UNIT_DISCH, data.getCarryWi().getWiUfv().getUfvUnit());
				}
			}).throwIfError();

			// The same creation event now gives a held PRODUCTIVE add.
			Iterator<Map<String, Object>> entityCreateMsgWithHold = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_CREATED, null, 1);
			ContainerMove entityCreateCtrMoveWithHold = assertAddContainerMoveRequest(entityCreateMsgWithHold.next(), true, ContainerMoveTypeEnum.PRODUCTIVE);
			assertTrue("No Hold ", entityCreateCtrMoveWithHold.isHold());

			// The same bypass update event now gives a held update.
			Iterator<Map<String, Object>> entityUpdateMsgWithHold = generateEciMessages(wiGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
			ContainerMoveUpdate entityUpdateCtrMoveWithHold = assertUpdateContainerMoveRequest(entityUpdateMsgWithHold.next(), true, null);
			assertTrue("No Hold ", entityUpdateCtrMoveWithHold.isHold());
		} finally {
			// Flag data is purged in a new session on every exit, even after an assertion failure.
			sessionForYard1111().invokeRunnable(() -> purgeFlagRelatedData()).throwIfError();
		}
	}

	/**
	 * Runs a new transformer instance over one WI event for the yard user context and asserts the
	 * exact message count, so an expected count of 0 passes only if the collection is empty. State
	 * is passed between calls only through the database and the caller's attribute map.
	 */
	@NotNull
	protected Iterator<Map<String, Object>> generateEciMessages(@NotNull Serializable inWiGkey, @NotNull BusEventTypeEnum inBusEventType,
																@Nullable Map<MetafieldId, Serializable> inAttributes, int inExpectedMsgCount)
			throws BizViolation {
		// DtlsControlTestUtils builds the bus event from the WI key, event type and optional
		// attributes, and collects the ECI message maps the transformer emits.
		Collection<Map<String, Object>> generatedEciMessages =
				DtlsControlTestUtils.executeWiEventTransformer(getTestUserContextAtYrd1111(), new WiEventToRequestTransformer(),
						inWiGkey, inBusEventType, inAttributes);
		// The count is checked before any message is inspected. A surplus or missing message fails
		// here, before any decoder runs.
		assertEquals("Expected message number", inExpectedMsgCount, generatedEciMessages.size());

		// This first iterator is used only for the null check. A second one is returned so callers
		// start reading from the first message.
		assertNotNull("iterator not null", generatedEciMessages.iterator());

		// Callers read the messages in collection order, which the truck tests rely on (truck
		// visit first, then the add).
		return generatedEciMessages.iterator();
	}

	/**
	 * Checks the envelope of an add request and returns its ContainerMove for position and
	 * sequencing checks. The move type is asserted non-null before it is compared, so a null
	 * expected type can never pass.
	 */
	@NotNull
	protected static ContainerMove assertAddContainerMoveRequest(Map<String, Object> inEciMessage, boolean inTargetExists, ContainerMoveTypeEnum inMoveType) {
		assertNotNull("eciMessage Not Null", inEciMessage);
		// Every DTLS request must have message type "dtls_request" and some adapter id.
		assertEquals("TLS request type", "dtls_request", inEciMessage.get("ECIMESSAGETYPE"));
		assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));
		// The payload under "dtls_request_message" must be an AddContainerMoveRequest, otherwise
		// the type assertion fails.
		AddContainerMoveRequest tlsReq = assertInstanceOfType(inEciMessage.get("dtls_request_message"), AddContainerMoveRequest.class);
		ContainerMove cm = tlsReq.getContainerMove();
		assertNotNull("ContainerMove exists", cm);
		assertNotNull("ContainerMoveID exists", cm.getContainerMoveID());
		// A target is required only when the caller asks for it. The type checks below always run.
		if (inTargetExists)
			assertNotNull("Target exists", cm.getTarget());
		// The move type must be present and must equal the expected type, such as HOUSEKEEPING or
		// PRODUCTIVE.
		assertNotNull("MoveType exists", cm.getMoveType());
		assertEquals("MoveType value", inMoveType, cm.getMoveType());
		return cm;
	}

	/**
	 * Checks a cancel request's envelope and payload type, then compares its move id with the
	 * given string. Callers pass the WI gkey in decimal form.
	 */
	protected static void assertCancelContainerMoveRequest(Map<String, Object> inEciMessage, String inContainerMoveId) {
		assertNotNull("eciMessage Not Null", inEciMessage);
		assertEquals("TLS request type", "dtls_request", inEciMessage.get("ECIMESSAGETYPE"));
		assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));
		CancelContainerMoveRequest tlsReq = assertInstanceOfType(inEciMessage.get("dtls_request_message"), CancelContainerMoveRequest.class);
		// The comparison is an exact string match, so a gkey of 42 must appear as "42".
		assertEquals("ContainerMoveID matches", inContainerMoveId, tlsReq.getContainerMoveID());
	}
}
