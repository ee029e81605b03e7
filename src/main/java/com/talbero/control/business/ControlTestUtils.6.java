package com.talbero.control.business;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.yard.business.model.Berth;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for tests that plan vessel loads and work queues, place vessels on berths, twin
 * work instructions, fetch service beans and wait for events.
 */
public final class ControlTestUtils
{
	// ------------------------------------------------------------------------------------------
	// Enums
	// ------------------------------------------------------------------------------------------

	public enum WaitForEventClassEnum
	{
		EC_EVENT,
		ECI_EVENT,
		SERVICE_EVENT,
	}
	// ------------------------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------------------------

    public static final Logger LOGGER = Logger.getLogger(ControlTestUtils.class);
	/**
	 * One listener per key. ConcurrentHashMap lets registration, waits and cleanup touch the map
	 * from different threads.
	 */
	private static final Map<String, WaitForEvent> WAIT_FOR_EVENT_MAP = new ConcurrentHashMap<String, WaitForEvent>();

	// ------------------------------------------------------------------------------------------
	// Work Instruction Interfaces
	// ------------------------------------------------------------------------------------------

	@NotNull
	public static WorkInstruction planUnitLoad(@NotNull UnitYardVisit inUyv,
											   String inCvId,
											   String inDestSlot,
											   @NotNull PointOfWork inQcPow,
											   @Nullable WorkQueue inWorkQueue,
											   boolean inPlanAsTwin, 
											   @NotNull DoorDirectionEnum inPlannedDoorDirectionEnum)
	{
		UnitFacilityVisit ufv = inUyv.getUyvUfv();
		LOGGER.info("planUnitLoad(" + ufv.getPrimaryEqId() + ", " + inCvId + ", " + inDestSlot + ", " + inQcPow.getPointofworkName() + ")");

		VesselClass vesselClass = setupDefaultVesselClass();
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(inCvId,
                vesselClass.getVesclassId(), "POPEYE",
				ContextHelper.getThreadFacility());
		// Only CREATED and INBOUND visits are moved to ARRIVED. A visit in a later phase keeps
		// that phase.
		if(vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED || vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND)
		{
			vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
		}
		ufv.updateObCv(vesselVisit);

		Berth berth = createBerth();
		placeVesselVisitOnBerth(vesselVisit, berth);
		// The slot position always uses AFT, whatever the planned door direction. The planned
		// direction goes only on the work instruction.
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, inDestSlot, DoorDirectionEnum.AFT.getKey(), true);
		// A slot with no bin in the class model is only logged, so planning still goes on.
		if(vesselPosition.getPosBin() == null)
		{
			LOGGER.warn("the bin model of " + vesselClass + " does not have bin for slot " + inDestSlot + ", but continuing");
		}

		// With no queue given, a fresh load queue is built at a vessel LCG of 2500 cm. A queue
		// passed in is used as it is.
		WorkQueue loadWq = (inWorkQueue == null) ?
				createWorkQueueForVesselVisit(vesselVisit, vesselPosition, inQcPow, inPlanAsTwin, 2500L, true) :
				inWorkQueue;

		// if Ufv is already on board this vessel, plan a shift on board
		LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
		WiMoveKindEnum moveKind;
		// A unit already on this same vessel with no next work instruction gets a shift on board;
		// any other unit gets a vessel load.
		if(ufvLastKnownPosition.isVesselPosition() && inCvId.equals(ufvLastKnownPosition.getPosLocId()) && ufv.getNextWorkInstruction() == null)
		{
			LogUtils.forceLogAtInfo(LOGGER, String.format("same vessel? check (ufvPosLocId(%s), inCvId(%s))", ufvLastKnownPosition.getPosLocId(), inCvId));
			moveKind = WiMoveKindEnum.ShiftOnBoard;
		}
		else
			moveKind = WiMoveKindEnum.VeslLoad;

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, loadWq, moveKind,
				WiMoveStageEnum.PLANNED, vesselPosition, inPlannedDoorDirectionEnum);

		Assert.assertNotNull(wi);
		// Needs a "UnitLoad" shift for this POW and its yard. createWorkQueueForVesselVisit makes
		// one, but a caller that passes its own queue must have created it already, or the
		// assertion fails.
		ensureWorkShift(loadWq, "UnitLoad", inQcPow);

		wi.updateWiPushrateTimeOffset(0L);
		wi.setEstimatedMoveTime(getEstimatedMoveTime());

		HibernateApi.getInstance().saveOrUpdate(wi);
		HibernateApi.getInstance().flush();

		// The destination slot must be free. Every other unit planned to or sitting in it is
		// purged, but the unit being planned is kept, since it may already occupy the slot.
		for (UnitFacilityVisit occupantUfv : getUnitFinder().findUfvsByCarrierPosition(WiMoveKindEnum.VeslLoad,vesselPosition))
		{
			// don't purge our own ufv!!
			if (occupantUfv.equals(ufv))
			{
				LOGGER.info("NOT purging " + occupantUfv.getPrimaryEqId() + " which is occupying " + vesselPosition + " to make place for " + wi.describeWi());
				continue;
			}
			LOGGER.info("purging " + occupantUfv.getPrimaryEqId() + " which is occupying " + vesselPosition + ", to make place for " + wi.describeWi());
			getUnitManager().purgeUnit(occupantUfv.getUfvUnit());
		}
		return wi;
	}
	public static VesselClass setupDefaultVesselClass() {
		VesselClass vesselClass = VesselClass.findOrCreateVesselClass("DEEPSEA", "DEEPSEA", VesselTypeEnum.CELL);
		ensureDefaultVesselClassModel(vesselClass);
		return vesselClass;
	}

	private static void ensureWorkShift(WorkQueue inWq, String inWsName, PointOfWork inQcPow)
	{
		DomainQuery dq = QueryUtils.createDomainQuery("WorkShift").
				addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_OWNER_POW, inQcPow.getPointofworkGkey())).
				addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_SHIFT_NAME, inWsName)).
				addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_YARD, inQcPow.getPointofworkYard().getYrdGkey()));

		List shiftList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		// Fails the test when no matching shift exists. When several match, the first one returned
		// is linked.
		Assert.assertTrue(!shiftList.isEmpty());

		WorkShift shift = (WorkShift) shiftList.get(0);
		inWq.setFieldValue(MovesField.WQ_FIRST_RELATED_SHIFT, shift);
	}

	@NotNull
	public static WorkQueue createWorkQueueForVesselVisit(@NotNull CarrierVisit inVesselVisit,
														  @NotNull LocPosition inVesselPosition,
														  @NotNull PointOfWork inQcPow,
														  boolean inPlanAsTwin,
														  long inWqVesselLcgCm,
														  boolean inIsLoad)
	{
		String wsName, wqNameDelim;
		WqTypeEnum wqTypeEnum;
		if(inIsLoad)
		{
			wsName = "UnitLoad";
			wqNameDelim = "-load-";
			wqTypeEnum = WqTypeEnum.LOAD;
		}
		else
		{
			wsName = "UnitDsch";
			wqNameDelim = "-dsch-";
			wqTypeEnum = WqTypeEnum.DISCH;
		}
		// Finds or creates a shift that starts now and lasts 8 hours. An existing shift keeps any
		// visit it already has.
		WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift(wsName, inQcPow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
		String cvId = inVesselVisit.getCvId();
		Assert.assertNotNull("Work Shift could not be created.", workShift);
		if(workShift.getWorkshiftVisit() == null)
		{
			workShift.setWorkshiftVisit(cvId);
		}

		StringBuilder wqBay = new StringBuilder();
		StringBuilder wqDeck = new StringBuilder();
		extractWqBayAndDeck(inVesselPosition, inPlanAsTwin, wqBay, wqDeck);

		String vvId;
		// The queue prefix is the POW name when the visit id is empty. Otherwise it is the first
		// four characters of the id, so "VV12345" gives "VV12". Visits that share those four
		// characters share queue names.
		if(cvId.isEmpty())
			vvId = inQcPow.getPointofworkName();
		else
			vvId = cvId.length() > 4 ? cvId.substring(0, 4) : cvId;

		// Name is prefix + "-load-"/"-dsch-" + bay + deck. The same position and direction
		// therefore find the same queue again instead of adding one.
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(vvId + wqNameDelim + wqBay + wqDeck, wqTypeEnum);

		Assert.assertNotNull(wq);
		// Only non-permanent queues are expected here.
		Assert.assertFalse(wq.getWqPermanent());
		wq.updateWqCode(vvId + wqBay + " " + wqBay);
		wq.updateWqPow(inQcPow);
		wq.updateWqDeck(wqDeck.toString());
		wq.updateWqRow(wqBay.toString());
		wq.updateWqVesselLcg(inWqVesselLcgCm);
		wq.updateWqFirstRelatedShift(workShift);
		wq.updateWqFirstRelatedShiftPkey(workShift.getWorkshiftPkey());
		wq.updateWqPosLocId(inVesselPosition.getPosLocId());
		wq.updateWqPosLocType(inVesselPosition.getPosLocType());
		wq.setActive(Boolean.TRUE); 

		HibernateApi.getInstance().saveOrUpdate(wq);
		return wq;
	}

	public static void placeVesselVisitOnBerth(@NotNull CarrierVisit inVesselVisit,
											   @NotNull Berth inBerth)
	{
		// Defaults: a 10000 cm ship at berth location 5100 cm, with 1500.0 between bollards.
		placeVesselVisitOnBerth(inVesselVisit, inBerth, 10000L, 5100L, 1500.0);
	}

	public static void placeVesselVisitOnBerth(@NotNull CarrierVisit inVesselVisit,
											   @NotNull Berth inBerth,
											   long inShipLengthCm,
											   long inBerthLocationCm,
											   double inDistanceBetweenBollards)
	{
		LOGGER.info("placeVesselVisitOnBerth(" + inVesselVisit.getCarrierVehicleId() + ", " + inBerth.getAbnName() + ")");

		VesselVisitDetails vvd = resolveVesselVisitDetailsAsDeepseaOfLength(inVesselVisit, inShipLengthCm);

		VesselVisitBerthing newBerthing = createVesselVisitBerthingWithBollards(vvd, inBerth, inBerthLocationCm, inDistanceBetweenBollards);

		// After this loop the visit has only the new berthing. Every earlier berthing of the same
		// details is deleted.
		List<VesselVisitBerthing> otherBerthingsForSaveVisit = HibernateApi.getInstance().findEntitiesByDomainQuery(
			QueryUtils.createDomainQuery("VesselVisitBerthing")
				.addDqPredicate(PredicateFactory.eq(VesselField.BRTHG_VVD, vvd.getCvdGkey()))
				.addDqPredicate(PredicateFactory.ne(VesselField.BRTHG_GKEY, newBerthing.getBrthgGkey()))
		);

		for (VesselVisitBerthing vvb : otherBerthingsForSaveVisit)
		{
			LOGGER.warn("deleting pre-existing " + vvb + " to avoid clash with the new " + newBerthing);
			HibernateApi.getInstance().delete(vvb, true);
		}
	}

	@NotNull
	public static VesselVisitDetails resolveVesselVisitDetailsAsDeepseaOfLength(@NotNull CarrierVisit inVesselVisit, long inShipLengthCm)
	{
		// make sure the classification of vv is set/changed to DEEPSEA
		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(inVesselVisit);
		Assert.assertNotNull(vvd);
		// Forces the DEEPSEA classification on the visit details, whatever it was before.
		vvd.setFieldValue(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.DEEPSEA);
		HibernateApi.getInstance().saveOrUpdate(vvd);

		// make sure the length of the vessel class is set to the given ship length
		VesselClass vesselClass = vvd.getVvdVessel().getVesVesselClass();
		Assert.assertNotNull(vesselClass);
		// This changes the length on the vessel class, so it affects every vessel of that class,
		// not just this visit.
		vesselClass.updateVesclassLoaCm(inShipLengthCm);
		HibernateApi.getInstance().saveOrUpdate(vesselClass);

		return vvd;
	}
	// ------------------------------------------------------------------------------------------
	// Twin Interface
	// ------------------------------------------------------------------------------------------
	public static void twinUpPlans(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2)
	{
		LOGGER.info("twinUpPlans(" + inWi1.describeWi() + ", " + inWi2.describeWi() + ")");
		// Preconditions: two distinct instructions in the same queue, with the second exactly one
		// sequence number after the first.
		Assert.assertNotSame(inWi1, inWi2);
		Assert.assertEquals("Work Instructions can be twinned only from SAME work queue", inWi1.getWiWorkQueue(), inWi2.getWiWorkQueue());
		Assert.assertEquals("WI with immediate Q-sequence numbers can only be twinned", 1, inWi2.getWiSequence() - inWi1.getWiSequence());

        // The first points to its NEXT companion and the second to its PREV. The order of the
        // arguments matters.
        inWi1.updateWiTwinWith(TwinWithEnum.NEXT);
		inWi2.updateWiTwinWith(TwinWithEnum.PREV);
        updateTwinFlags(inWi1);
        updateTwinFlags(inWi2);
		HibernateApi.getInstance().update(inWi1);
		HibernateApi.getInstance().update(inWi2);
		// Flushed before the companion lookups below, so they read the saved twin settings.
		HibernateApi.getInstance().flush();
		Assert.assertEquals(inWi2, inWi1.getTwinCompanion(true));
        Assert.assertEquals(inWi1, inWi2.getTwinCompanion(true));
	}

	public static void updateTwinFlags(WorkInstruction inWorkInstruction)
	{
		// Marks the instruction as intended to be twinned for fetch, carry and put.
		inWorkInstruction.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		inWorkInstruction.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		inWorkInstruction.setFieldValue(MovesField.WI_TWIN_INTENDED_PUT, Boolean.TRUE);
	}


	// ------------------------------------------------------------------------------------------
	// Bean Access
	// ------------------------------------------------------------------------------------------
	@NotNull
	public static IControlManager getControlManager()
	{
		return (IControlManager) Roastery.getBean("controlManager");
	}

	@NotNull
	public static IControlDispatcher getControlDispatcher()
	{
		return (IControlDispatcher) Roastery.getBean("controlDispatcher");
	}

	@NotNull
	public static IControlFinder getControlFinder()
	{
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	@NotNull
	public static UnitManager getUnitManager()
	{
		return (UnitManager) Roastery.getBean("unitManager");
	}

	@NotNull
	public static IWorkAssignmentManager getWaManager()
	{
		return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
	}

	// ------------------------------------------------------------------------------------------
	// Wait-for-event Interface
	//
	// A test first registers a listener with listenForCheEvent / listenForAnyEvent, then
	// triggers the action that generates the event, and finally calls waitForCheEvent /
	// waitForAnyEvent to wait until the event is seen or the wait time has passed.
	// ------------------------------------------------------------------------------------------

	public static synchronized boolean listenForCheEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		return listenForCheEvent(inCheShortName, inEventType, null, inEventClassEnum);
	}

	public static synchronized boolean listenForCheEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, @Nullable Long inEventTypeGkey, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// Synchronized, so the duplicate check and the put happen as one step. Registering the
		// same key twice throws.
		if (inEventType == null || inEventType.isEmpty())
		{
			throw new IllegalArgumentException("Missing event");
		}
		if (inCheShortName == null || inCheShortName.isEmpty())
		{
			throw new IllegalArgumentException("Missing CHE name");
		}

		String eventKey = getWaitForEventKey(inCheShortName, inEventType, inEventTypeGkey);
		if (WAIT_FOR_EVENT_MAP.containsKey(eventKey))
		{
			throw new UnsupportedOperationException("event listener already registered for CHE:"
					+ inCheShortName + " and event:" + inEventType);
		}
		// look up the CHE by short name
		Che che = Che.findCheByShortNameProxy(inCheShortName.trim());
		if (che == null)
		{
			throw new IllegalArgumentException("Could not find CHE " + inCheShortName);
		}

		WaitForEvent waitEcEvent = new WaitForEvent(eventKey, che.getCheId(), che.getCheGkey(),
				inEventType, inEventTypeGkey, inEventClassEnum);
		WAIT_FOR_EVENT_MAP.put(eventKey, waitEcEvent);

		LOGGER.debug("listening for event " + inEventType + ", CHE " + inCheShortName);
		return true;
	}

	public static boolean waitForCheEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, long inTimeSec, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		return waitForCheEvent(inCheShortName, inEventType, null, inTimeSec, inEventClassEnum);
	}

	public static boolean waitForCheEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, @Nullable Long inEventTypeGkey, long inTimeSec, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// Waiting throws when no test component is active to deliver events.
		if (getMuleTestComponent() == null)
		{
			throw new UnsupportedOperationException("No active event listener registered");
		}
		if (inCheShortName == null || inCheShortName.isEmpty())
		{
			throw new IllegalArgumentException("Missing CHE name");
		}
		String eventKey = getWaitForEventKey(inCheShortName, inEventType, inEventTypeGkey);

		// wait for call back to exit by message
		WaitForEvent waitEvent = WAIT_FOR_EVENT_MAP.get(eventKey);
		if (waitEvent == null)
		{
			throw new IllegalStateException("No event listener callback registered with key " + eventKey);
		}
		// The wait time is set just before waiting, because it comes from the wait call and not
		// from registration.
		waitEvent.setWaitTime(inTimeSec);
		LOGGER.debug("starting wait for event " + inEventType + ", CHE " + inCheShortName);

		boolean result = isEventFound(eventKey, waitEvent);
		LOGGER.debug("wait for event " + inEventType + ", CHE " + inCheShortName
				+ " " + (result ? "succeeded" : "failed"));
		return result;
	}

	public static synchronized boolean listenForAnyEvent(@NotNull String inEventType, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		if (inEventType == null || inEventType.isEmpty())
		{
			throw new IllegalArgumentException("Missing event");
		}

		// Any-event listeners are keyed by the event type alone.
		if (WAIT_FOR_EVENT_MAP.containsKey(inEventType))
		{
			throw new UnsupportedOperationException("event listener already registered event:"
					+ inEventType);
		}

		// No CHE is looked up here, so zero is passed for both CHE values.
		WaitForEvent waitEcEvent = new WaitForEvent(inEventType, 0L, 0L,
				inEventType, null, inEventClassEnum);
		WAIT_FOR_EVENT_MAP.put(inEventType, waitEcEvent);

		LOGGER.debug("listening for event " + inEventType);
		return true;
	}

	public static boolean waitForAnyEvent(@NotNull String inEventType,
										  long inTimeSec, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		if (getMuleTestComponent() == null)
		{
			throw new UnsupportedOperationException("No active event listener registered");
		}

		// wait for call back to exit by message
		WaitForEvent waitEvent = WAIT_FOR_EVENT_MAP.get(inEventType);
		if (waitEvent == null)
		{
			throw new IllegalStateException("No event listener callback registered");
		}
		waitEvent.setWaitTime(inTimeSec);
		LOGGER.debug("starting wait for event " + inEventType);

		boolean result = isEventFound(inEventType, waitEvent);
		LOGGER.debug("wait for event " + inEventType + " " + (result ? "succeeded" : "failed"));
		return result;
	}


	/**
	 * Each registration serves exactly one wait: the listener is destroyed and removed whether the
	 * event was seen, timed out or threw. A BizFailure during the wait counts as "not found" and
	 * is not passed on.
	 */
	private static boolean isEventFound(@NotNull String inEventIndetifier, @NotNull WaitForEvent inWaitForEvent)
	{
		boolean result = false;
		try
		{
			result = inWaitForEvent.isEventFound();
		}
		catch (BizFailure bex)
		{
			// ignore any errors
		}
		finally
		{
			// clear out the event map and callback
			inWaitForEvent.destroy();
			// The containsValue check below is a Java assert, so it only runs when assertions are
			// enabled.
			WAIT_FOR_EVENT_MAP.remove(inEventIndetifier);
			// make sure the Wait event is not still present in the WAIT_FOR_EVENT_MAP list
			assert !WAIT_FOR_EVENT_MAP.containsValue(inWaitForEvent);
		}
		return result;
	}

	public static void clearWaitForEventListeners()
	{
		LOGGER.debug("clearWaitForEventListeners");
		// The iterator's remove works on ConcurrentHashMap without a
		// ConcurrentModificationException, so each listener can be destroyed and dropped as the
		// loop goes.
		Iterator<Map.Entry<String, WaitForEvent>> eventEntryIter = WAIT_FOR_EVENT_MAP.entrySet().iterator();
		while (eventEntryIter.hasNext())
		{
			Map.Entry<String, WaitForEvent> waitEventEntry = eventEntryIter.next();
			LOGGER.info("clearing WaitForEvent for " + waitEventEntry.getKey());
			WaitForEvent waitEvent = waitEventEntry.getValue();
			waitEvent.destroy();
			eventEntryIter.remove();
			// make sure the Wait event is not still present in the WAIT_FOR_EVENT_MAP list
			assert !WAIT_FOR_EVENT_MAP.containsValue(waitEvent);
		}
	}

	/**
	 * Fails the test if the CHE is unknown or has no active work assignment. Otherwise it raises
	 * the event for that assignment.
	 */
	public static void generateEciEventForChesActiveWa(@NotNull UserContext inUserContext, @NotNull BusEventTypeEnum inEventType, @NotNull String inCheShortName) throws BizViolation
	{
		Che che = Che.findCheByShortNameProxy(inCheShortName);
		Assert.assertNotNull(che);

		WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
		Assert.assertNotNull(wa);
		generateEciEventForWa(inUserContext, inEventType, wa.getWorkassignmentGkey());
	}
}
