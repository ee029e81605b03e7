/*
 * Turns newly created service events into outbound requests. generateDtlsRequest filters the bus
 * event and then routes it by the class the event was applied to. Truck visit events go to
 * createTruckVisitRequests. Unit events whose note matches the position-correction message go to
 * createContainerAddRemoveRequests. Each builder runs its work as a callable inside a
 * PersistenceTemplate bound to the user context, hydrating entities by gkey, and turns any
 * collected error into a BizViolation. A null result at any stage means the event produces no
 * request.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.SystemEventType;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.TruckVisitCompleted;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.portal.configuration.CachedGateStage;
import com.talbero.services.ServicesField;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.event.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceEventToRequestTransformer extends AbstractRequestTransformer {

    private static final Logger LOGGER = Logger.getLogger(ServiceEventToRequestTransformer.class);

    @Override
    protected List<Request> generateDtlsRequest(@NotNull IBusEvent inBusEvent,
                                                @NotNull UserContext inUserContext,
                                                @NotNull String inAdapterId,
                                                @NotNull BusEventTypeEnum inEventType) throws BizViolation {

        // Only bus events whose primary entity is an Event are handled; any other entity yields
        // null rather than an empty list.
        if (!Event.class.getSimpleName().equals(inBusEvent.getPrimaryEntityName())) {
            return null;
        }
        // Only creation is handled, so later updates or deletions of the same event never produce
        // a request.
        if (!BusEventTypeEnum.DB_ENTITY_CREATED.equals(inEventType)) {
            return null;
        }

        // The assert only fires when assertions are enabled; otherwise a null gkey reaches the
        // hydrate call inside the template.
        Long evtGkey = (Long) inBusEvent.getFieldValue(ServicesField.EVNT_GKEY);
        assert evtGkey != null : "null Event gkey";

        Long tvGkey = null;
        // relevant for some event types
        LogicalEntityEnum evtAppliedToClass = (LogicalEntityEnum) inBusEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS);
        // The applied-to class picks the branch; a null class or any class other than TV and UNIT
        // falls through to the final null.
        if (LogicalEntityEnum.TV.equals(evtAppliedToClass)) {
            // The truck visit gkey may be null here; it is only checked inside the callable, and
            // only for TV_ITZ_DONE events.
            tvGkey = (Long) inBusEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY);
            return createTruckVisitRequests(inUserContext,
                    inAdapterId,
                    evtGkey,
                    tvGkey);
        } else if (LogicalEntityEnum.UNIT.equals(evtAppliedToClass)) {
            // relevant for position correction events
            String eventNotes = (String) inBusEvent.getFieldValue(ServicesField.EVNT_NOTE);
            // The note must equal exactly the message text resolved for this user context; a null
            // note never matches, so the event is only logged and ignored.
            String positionCorrectionMsg = ControlUtils.getMessage(inUserContext, InventoryPropertyKeys.UNIT_POS_CORRECTION, null);
            if (eventNotes != null && eventNotes.equals(positionCorrectionMsg)) {
                Long unitGkey = (Long) inBusEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY);
                return createContainerAddRemoveRequests(inUserContext,
                        inAdapterId,
                        evtGkey,
                        unitGkey);
            } else {
                LOGGER.debug("not a position correction event; ignoring event");
            }
        }

        // Reached for unit events that are not position corrections and for every other applied-to
        // class.
        return null;
    }

    /**
     * Generate TruckVisitCompleted request triggered by event TV_ITZ_DONE
     *
     * @return List of Requests
     */

    @Nullable
    private List<Request> createTruckVisitRequests(@NotNull final UserContext inUserContext,
													@NotNull final String inAdapterId,
													@NotNull final Long inEventGkey,
													@Nullable final Long inTvGkey) throws BizViolation {
        // The template runs the callable and collects its messages; getResult then returns
        // whatever the callable returned, including null.
        final PersistenceTemplate<List<Request>> template = new PersistenceTemplate<>(inUserContext);
        if (template.invokeCallable(() -> {
            Event event = Event.hydrate(inEventGkey);
            assert event != null : "no Event details found for gkey " + inEventGkey;
            // The event type is resolved through its external id; only TV_ITZ_DONE builds
            // requests, every other type leaves requests null.
            EventEnum eventEnum = SystemEventType.getEventEnumByExternalId(event.getEventTypeExternalId());
            assert eventEnum != null : "no EventEnum found for event gkey " + inEventGkey;
            List<Request> requests = null;
            if (EventEnum.TV_ITZ_DONE.equals(eventEnum)) {
                assert inTvGkey != null : "TV_ITZ_DONE not processed, because null TV gkey";
                TruckVisitDetails tvDtls = TruckVisitDetails.hydrate(inTvGkey);
                assert tvDtls != null : "TV_ITZ_DONE not processed, because no TV details found for gkey " + inTvGkey;
                assert tvDtls.getTruckExchangeLane() != null : "TV_ITZ_DONE not processed, because tv.truckExchangeLane not set";
                // Gkey of the lane's yard stack bin, later compared with the related entity gkey
                // of each earlier DONE event for this visit.
                long tvLaneBinGkey = tvDtls.getTruckExchangeLane().getYardStack().getAbnGkey();
                String currentExchAreaId = tvDtls.getTruckExchangeLane().getXchlnXcharea().getXchareaId();
                // At exchange areas that fail isAutoStradTruckExchangeArea the callable returns
                // null, so no request is sent.
                if(!isAutoStradTruckExchangeArea(currentExchAreaId)) {
					LOGGER.info(String.format("TV_ITZ_DONE is not processed at manual exchange area %s", currentExchAreaId));
                	return null;
				}
                CachedGateStage stage = tvDtls.getGateConfiguration().getStage("yard");
                assert stage != null : "TV_ITZ_DONE not processed, because no stage defined for id yard";
                // to send progress truck visit, there must not be any more unhandled job step for
                // the stop at the yard
                boolean sendCompleted = false;
				// Pending yard-stage jobs at this exchange area. If some remain but the next
				// transaction to handle belongs to another area, they are treated as zero, for
				// example 2 pending jobs with the next transaction at area B while the truck is at
				// area A gives 0, so the truck can still be completed here.
				int pendingJobs = tvDtls.getPendingJobsForStage(stage, currentExchAreaId).size();
				if(pendingJobs >= 1) {
					TruckTransaction nextTran = tvDtls.getNextTransactionToBeHandled();
					if (nextTran != null && !currentExchAreaId.equals(nextTran.getTranExchangeAreaId())) {
						pendingJobs = 0;
					}
				}
                if (pendingJobs == 0) {
                    final EventManager eventManager = (EventManager) Roastery.getBean("eventManager");
					// History of events of the same type for this truck visit; the code treats
					// index 0 as the latest DONE and index 1 as the one before it.
					List<Event> doneEvents = eventManager.getEventHistory(event.getEvntEventType(), tvDtls);
					// send only if the latest DONE is at this lane and the one before it was not
					if (doneEvents.size() == 1) {
						sendCompleted = (tvLaneBinGkey == doneEvents.get(0).getEvntRelatedEntityGkey());
					} else if (!doneEvents.isEmpty()) {
						Event lastDoneEvent = doneEvents.get(0);
						Event prevDoneEvent = doneEvents.get(1);
						sendCompleted = (tvLaneBinGkey == lastDoneEvent.getEvntRelatedEntityGkey() &&
								tvLaneBinGkey != prevDoneEvent.getEvntRelatedEntityGkey());
					}
					if (sendCompleted) {
                        // addRequestToList and createProgressTruckVisitRequest are inherited
                        // helpers; the request wraps a TruckVisitCompleted populated for this
                        // truck visit.
                        requests = addRequestToList(requests, createProgressTruckVisitRequest(inTvGkey,
                                populateTruckVisitBaseForAutoStrads(new TruckVisitCompleted(), inUserContext, inTvGkey)));
                    }
                }
                // Logged whether or not the request was created, with the pending-job count after
                // the next-transaction adjustment.
                LOGGER.info(String.format("TV_ITZ_DONE is%s processed at stage %s for lane %s (pending jobs = %s)",
                        sendCompleted ? "" : " not", stage.getId(), tvDtls.getTruckExchangeLane().getLaneId(), pendingJobs));
            }
            if (requests != null) {
                BaseTlsTransformerUtils.logAtDebug(LOGGER, "Created %s for TV-gkey(%s)", Arrays.toString(requests.toArray()), inTvGkey);
            }
            return requests;
        }
        ).hasError()) {
            // Errors collected by the template surface as a BizViolation to the caller instead of
            // a partial result.
            throw CarinaUtils.convertToBizViolation(template.getMessageCollector());
        }
        return template.getResult();
    }

	/**
	 * Generate ContainerAdd/-Remove requests for a yard position correction of a unit
	 *
	 * @return List of Requests
	 */
	@Nullable
	private List<Request> createContainerAddRemoveRequests(@NotNull final UserContext inUserContext,
														   @NotNull final String inAdapterId,
														   @NotNull final Long inEventGkey,
														   @NotNull final Long inUnitGkey) throws BizViolation {
		final PersistenceTemplate<List<Request>> template = new PersistenceTemplate<>(inUserContext);
		if (template.invokeCallable(() -> {
			Event event = Event.hydrate(inEventGkey);
			String priorPos = null;
			String priorOrientation = null;
			String newPos = null;
			String newOrientation = null;
			// Scans every field change of the event; if the same field appears twice, the later
			// entry overwrites the earlier values.
			List<ValueObject> fieldChanges = event.getEventFieldChanges();
			for (ValueObject fieldChange : fieldChanges) {
				if (((Object) UnitField.POS_NAME).equals(fieldChange.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
					priorPos = fieldChange.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_PREV_VALUE);
					newPos = fieldChange.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
				}
				if (((Object) UnitField.POS_ORIENTATION).equals(fieldChange.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
					priorOrientation = fieldChange.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_PREV_VALUE);
					newOrientation = fieldChange.getFieldAsString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
				}
			}
			// Orientation changes are optional and may stay null, but both the prior and the new
			// position text are required.
			if (priorPos == null || newPos == null) {
				LOGGER.warn("did not find both prior and new pos for " + event + "; ignoring event");
				return null;
			}
			// Positions are split on '-' and must have two or three parts. For example "Y-T1-A01"
			// gives three parts, with yard flag "Y" and slot "A01", while a two-part position has
			// no slot, so the slot is null.
			String[] priorPosArr = priorPos.split("-");
			String[] newPosArr = newPos.split("-");
			if (priorPosArr.length < 2 || priorPosArr.length > 3) {
				LOGGER.warn("unexpected format of prior pos " + priorPos + " in " + event + "; ignoring event");
				return null;
			}
			if (newPosArr.length < 2 || newPosArr.length > 3) {
				LOGGER.warn("unexpected format of new pos " + newPos + " in " + event + "; ignoring event");
				return null;
			}
			// A first part of "Y", in any case, marks a yard position; non-yard sides keep a null
			// LocPosition below.
			boolean priorPosIsYard = priorPosArr[0].equalsIgnoreCase("Y");
			String priorSlot = priorPosArr.length > 2 ? priorPosArr[2] : null;
			boolean newPosIsYard = newPosArr[0].equalsIgnoreCase("Y");
			String newSlot = newPosArr.length > 2 ? newPosArr[2] : null;

			Unit unit = Unit.hydrate(inUnitGkey);
			// The currently active facility visit supplies the basic length and is passed to the
			// add/remove helper; without one the event is dropped.
			UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive(); // TOOD fishy... - what in case of a transshipment?
			if (ufv == null) {
				LOGGER.error("found no active UFV for " + unit + "; ignoring event");
				return null;
			}
			LOGGER.info("position of " + ufv + " corrected from " + priorPos + " to " + newPos + ", evaluating the need to send ContainerAdd-/-RemoveRequest");

			LocPosition priorLocPos = null;
			if (priorPosIsYard) {
				// The yard position is built on the thread's yard from the slot, the orientation
				// and the visit's basic length.
				priorLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), priorSlot, priorOrientation, ufv.getBasicLength(), true);
			}

			LocPosition newLocPos = null;
			if (newPosIsYard) {
				newLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), newSlot, newOrientation, ufv.getBasicLength(), true);
			}

			// A move between two non-yard positions has nothing to add or remove in the yard.
			if (priorLocPos == null && newLocPos == null) {
				LOGGER.warn("both positions are null; ignoring event");
				return null;
			}

			List<Request> requests = new ArrayList<>();
			// The inherited helper fills the list from the prior and new yard positions; if it
			// adds nothing, an empty list is returned rather than null.
			createContainerAddRemoveRequestsOnUnitMove(requests, ufv, priorLocPos, newLocPos);
			return requests;
		}).hasError()) {
			throw CarinaUtils.convertToBizViolation(template.getMessageCollector());
		}
		return template.getResult();
	}

}
