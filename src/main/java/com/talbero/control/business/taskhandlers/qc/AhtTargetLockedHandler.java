package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.event.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Handles an AHT target locked.
 * <p/>
 * Side effects:
 * <ul>
 *     <li>
 *         Links the WIs of the locked UFVs to the work assignment and unlinks the others, then repairs the ITV dispatch order
 *     </li>
 *     <li>
 *         Repairs the ITV dispatch order and reschedules the job step projections of discharge swap victims
 *     </li>
 * </ul>
 */
public class AhtTargetLockedHandler {

	/**
	 * The UFVs are copied into an internal list, so later changes to inUfvs do not change which
	 * UFVs count as locked.
	 */
	public AhtTargetLockedHandler(
					@NotNull final WorkAssignment inWorkAssignment,
					@NotNull final Date inEventTime,
					@NotNull final List<UnitFacilityVisit> inUfvs) {


		_workAssignment = inWorkAssignment;
		_eventTime = inEventTime;
		_lockedUfvs.addAll(inUfvs);


	}
	
	/**
	 * Handles target locked
	 *
	 * @throws BizViolation
	 */
	
	public void handleAshTargetLocked() throws BizViolation {

   		// Runs first, so this assignment's WI links and dispatch order are settled before swap
   		// victims are handled.
   		repairWiWaRelationsOnWaCompletion();

		_workAssignment.getWorkassignmentChe();

		List<Event> swapEvents = getControlManager().findDischargeSwapEventsFor(_workAssignment);

		// Each victim WA appears once, in first-seen event order, even if several events name it.
		Set<WorkAssignment> victimWas = getVictimWaFromSwapServiceEvents(swapEvents);
		for (WorkAssignment victimWa : victimWas) {
			List<WorkInstruction> wis = ControlUtils.listWisForWa(victimWa);

			// A victim with no WIs has nothing to order or project, so it is logged and skipped.
			if (wis.isEmpty()) {
				LOGGER.info("handleAshTargetLocked: Victim " + victimWa.describeWa() + " has status " + victimWa.getWorkassignmentStatusEnum() + ", without any work instructions associated to it.");
				continue;
			}

			LOGGER.info("handleAshTargetLocked: Attempting to reschedule job step projections for the discharge swap victim: " + victimWa.describeWa());
			/*
			 * Repair the ITV dispatch order of the WIs linked to the victim.
			 */
			getControlManager().repairItvDispatchOrderForLinkedWis(victimWa);

			// Flush to ensure the order values are saved in the database.
			HibernateApi.getInstance().flush();
			// Runs after the flush so rescheduling sees the repaired dispatch order.
			getJobStepManager().rescheduleJobStepProjection(victimWa);

		}

	}

	
	/**
	 * Updates the last quay or rail access time of the point of work of the first WI of the work assignment.
	 *
	 */
	private void updatePowQuayOrRailAccessTime() {

		// Need to get point of work
		List<WorkInstruction> workInstructions = ControlUtils.listWisForWa(_workAssignment);
		if (workInstructions.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updatePowQuayOrRailAccessTime: " + _workAssignment.describeWa() + " has no WIs");
			}
			return;
		}

		WorkInstruction wi = workInstructions.get(0);
		PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();

		if (pow != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updatePowQuayOrRailAccessTime: Updating last quay or rail access time for " + pow.toString());
			}
			pow.updatePointofworkLastQuayOrRailAccessTime(new Date());
		}


	}
	
	/**
	 * Check for wis that should not be on this WA, and un-link them from the WA.
	 *
	 * @throws BizViolation
	 */
	private void repairWiWaRelationsOnWaCompletion() throws BizViolation {

		// Check if there are any WI that we should not be linked to this WA at this point
		List<WorkInstruction> dispatchedWis = ControlUtils.listWisForWa(_workAssignment);
		// A WI on this WA whose UFV is not among the locked UFVs is unlinked, and its ITV dispatch
		// and scheduling fields are cleared.
		for (WorkInstruction wi : dispatchedWis) {
			/*
			 * Unlink any wi we are linked to that is not on the AHT whose RECEIVE order completed
			 */
			if (!_lockedUfvs.contains(wi.getWiUfv())) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Unlinked " + wi.getWiMoveStage().getName() + " " + wi.describeWi() + " from "
									+ _workAssignment.describeWa() + " because it's not on the AHT whose RECEIVE order completed");
				}

				// Ensure dispatch info not present on wi
				wi.updateWiItvWorkAssignment(null);
				ControlUtils.clearWiItvDispatchFields(wi);
				ControlUtils.clearWiItvSchedulingFields(wi);
				HibernateApi.getInstance().saveOrUpdate(wi);
			}
		}

		/*
		 * Check for any next WI of the locked UFVs that isn't linked to this WA but should be
		 */
		Che aht = _workAssignment.getWorkassignmentChe();
		for (UnitFacilityVisit ufv : _lockedUfvs) {
			WorkInstruction wi = ufv.getNextWorkInstruction();
			// Relinks a locked UFV's next WI when it is on another WA or on none. A UFV with no
			// next WI is skipped.
			if (wi != null && !_workAssignment.equals(wi.getWiItvWorkAssignment())) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(wi.describeWi() + " being carried by " + aht + " is expected to be linked to " + _workAssignment.describeWa() + ", but linked with a different [" + wi.getWiItvWorkAssignment() + "], fixing the WI/WA association.");
				}
				wi.updateWiItvWorkAssignment(_workAssignment);
				getControlDispatcher().updateWorkInstructionDispatchFields(wi, _workAssignment.getWorkassignmentChe(), null);
			}
		}

		// Pushes the unlinks and relinks to the database before the dispatch order is repaired
		// from them.
		HibernateApi.getInstance().flush();

		getControlManager().repairItvDispatchOrderForLinkedWis(_workAssignment);

	}

  	
	/**
	 * Scan events and extract the victim WorkAssignment
	 *
	 * @param inSwapEvents List The Discharge swap Services event
	 * @return Set WorkAssignments
	 */
	
	private Set<WorkAssignment> getVictimWaFromSwapServiceEvents(final List<Event> inSwapEvents) {

		// LinkedHashSet keeps first-seen order and drops duplicate victims.
		Set<WorkAssignment> victimWa = new LinkedHashSet<WorkAssignment>();

		for (Event event : inSwapEvents) {

			List<ValueObject> fcsVao = event.getEventFieldChanges();

			for (ValueObject vao : fcsVao) {

				// Only field changes for the victim work assignment gkey are used. Their new value
				// holds the gkey as text, so a non-numeric value makes Long.valueOf throw
				// NumberFormatException.
				if (ArgoBizMetafield.VICTIM_WORKASSIGNMENT_GKEY.getFieldId().equals(vao.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
					String gkey = vao.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
					if (gkey != null) {
						// Only victims on automated CHEs are kept
						WorkAssignment wa = WorkAssignment.hydrate(Long.valueOf(gkey));
						if (wa.getWorkassignmentChe().isAutomatedChe()) {
							victimWa.add(wa);
						}
					}


				}

			}
		}

		return victimWa;
	}

	@NotNull
	
	private IControlManager getControlManager() {
		return (IControlManager) Roastery.getBean("controlManager");

	}

	@NotNull
	
	private IJobStepManager getJobStepManager() {
		return (IJobStepManager) Roastery.getBean("jobStepManager");
	}

	@NotNull
	
	private IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");

	}

	@NotNull
	
	private IControlDispatcher getControlDispatcher() {
		return (IControlDispatcher) Roastery.getBean("controlDispatcher");

	}

	/**
	 * Logger
	 */
	private static final Logger LOGGER = Logger.getLogger(AhtTargetLockedHandler.class);

	/**
	 * Membership in this list decides which WIs stay linked to the work assignment.
	 */
	private final List<UnitFacilityVisit> _lockedUfvs = new ArrayList<UnitFacilityVisit>();

	private final Date _eventTime;

	private final WorkAssignment _workAssignment;

}
