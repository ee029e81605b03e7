/*
 * Decides which bus events affect crane inventory and passes each accepted event to the matching
 * update on the crane inventory facade. filter routes on the event's primary entity name. EcEvents
 * are judged by sub type, type and type description, UnitFacilityVisit events by whether last
 * known position is among the changed fields, StackStatus events are always accepted, and Event
 * entities must be applied by CHECKTOOL to a unit. process routes on the same four names to update
 * methods that each pass the entity primary key and a system user context built from the event's
 * scope coordinates, then log any SEVERE messages left in the collector.
 */
package com.talbero.control.eventbus.processors;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.EcEventTypeConsts;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.services.ServicesField;
import com.talbero.yard.portal.ICraneInventoryBizFacade;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Consumes EcEvent, UnitFacilityVisit, StackStatus and Event bus events for maintaining crane inventory.
 */
public class CraneInventoryEventBusProcessor extends AbstractEventBusProcessor {
    /**
     * Any entity name outside the four handled here returns false, so those events never reach
     * process through this filter.
     */
    @Override
    public boolean filter(@NotNull IBusEvent inEvent, Map inProperties) {
        String primaryEntityName = inEvent.getPrimaryEntityName();
        if ("EcEvent".equals(primaryEntityName)) {
            return isEcEventRelevantToCraneInventory(inEvent);
        } else if ("UnitFacilityVisit".equals(primaryEntityName)) {
            return isUfvUpdateRelevantToCraneInventory(inEvent);
        } else if ("StackStatus".equals(primaryEntityName)){
            return true;
        } else if("Event".equals(primaryEntityName)){
            return isEventRelevantToCraneInventory(inEvent);
        }
        return false;
    }

    /**
     * The event is not filtered again here, so an entity name not listed is silently ignored and a
     * listed one is dispatched without relevance checks.
     */
    @Override
    public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
        String primaryEntityName = inEvent.getPrimaryEntityName();
        LOGGER.trace("CraneInventory: processing bus event " + inEvent);
        if ("EcEvent".equals(primaryEntityName)) {
            updateCraneSlotOccupantForEcEvent(inEvent, inOutMessageCollector);
        } else if ("UnitFacilityVisit".equals(primaryEntityName)) {
            updateCraneSlotOccupantForUfvEvent(inEvent, inOutMessageCollector);
        } else if ("StackStatus".equals(primaryEntityName)){
            updateCraneSlotOccupantBlockedStatus(inEvent, inOutMessageCollector);
        } else if ("Event".equals(primaryEntityName)){
            updateCraneSlotOccupantForChecktool(inEvent, inOutMessageCollector);
        }
    }

    /**
     * The bean is looked up by name on every call; being protected, a subclass can return a
     * different facade instance.
     */
    protected ICraneInventoryBizFacade getCraneInventoryBizFacade() {
        return (ICraneInventoryBizFacade)PortalApplicationContext.getBean("craneInventoryBizFacade");
    }

    protected IArgoBizFacade getArgoBizFacade() {
        return (IArgoBizFacade) PortalApplicationContext.getBean("argoBizFacade");
    }

    /**
     * A null primary key skips the update without logging; a key that is not a Long fails the cast
     * with a ClassCastException.
     */
    private void updateCraneSlotOccupantForChecktool(@NotNull IBusEvent inEvent, @NotNull MessageCollector inMessageCollector) {
        Serializable entityPrimaryKey = inEvent.getEntityPrimaryKey();
        if (entityPrimaryKey != null) {
            getCraneInventoryBizFacade().updateForChecktool(getUserContext(inEvent, inMessageCollector), inMessageCollector, (Long) entityPrimaryKey);
            // The collector is shared with the caller, so errors are logged here but still remain
            // in the collector afterwards.
            if (inMessageCollector.hasError()) {
                LOGGER.error(String.format("CraneInventory: updateCraneSlotOccupantForChecktool error(s) in messageCollector(%s)",
                    MessageCollectorUtils.getUnchainedMessages(inMessageCollector,MessageLevel.SEVERE)));
            }
        }
    }
    private void updateCraneSlotOccupantForUfvEvent(@NotNull IBusEvent inEvent, @NotNull MessageCollector inMessageCollector) {
        Serializable entityPrimaryKey = inEvent.getEntityPrimaryKey();
        if (entityPrimaryKey != null) {
            // The update runs under a system user context, but the id of the user on the original
            // event is passed separately alongside it.
            getCraneInventoryBizFacade().updateForUfvPos(getUserContext(inEvent, inMessageCollector), inMessageCollector, (Long) entityPrimaryKey, inEvent.getUserContext().getUserId());
            if (inMessageCollector.hasError()) {
                LOGGER.error(String.format("CraneInventory: updateCraneSlotOccupantForUfvEvent error(s) in messageCollector(%s)",
                    MessageCollectorUtils.getUnchainedMessages(inMessageCollector,MessageLevel.SEVERE)));
            }
        }
    }

    private void updateCraneSlotOccupantBlockedStatus(@NotNull IBusEvent inEvent, @NotNull MessageCollector inMessageCollector) {
        Serializable entityPrimaryKey = inEvent.getEntityPrimaryKey();
        if (entityPrimaryKey != null) {
            // Unlike the Event and UnitFacilityVisit paths, the key is passed on as a Serializable
            // without a cast to Long.
            getCraneInventoryBizFacade().updateForBlockedStatus(getUserContext(inEvent, inMessageCollector), inMessageCollector, entityPrimaryKey);
            if (inMessageCollector.hasError()) {
                LOGGER.error(String.format("CraneInventory: updateForBlockedStatus error(s) in messageCollector(%s)",
                    MessageCollectorUtils.getUnchainedMessages(inMessageCollector,MessageLevel.SEVERE)));
            }
        }
    }

    private void updateCraneSlotOccupantForEcEvent(@NotNull IBusEvent inEvent, @NotNull MessageCollector inMessageCollector) {
        Serializable entityPrimaryKey = inEvent.getEntityPrimaryKey();
        if (entityPrimaryKey != null) {
            getCraneInventoryBizFacade().updateForEcEvent(getUserContext(inEvent, inMessageCollector), inMessageCollector, entityPrimaryKey);
            if (inMessageCollector.hasError()) {
                LOGGER.error(String.format("CraneInventory: updateCraneSlotOccupantForEcEvent error(s) in messageCollector(%s)",
                    MessageCollectorUtils.getUnchainedMessages(inMessageCollector,MessageLevel.SEVERE)));
            }
        }
    }

    /**
     * When the event's business coordinates are empty, they are resolved through the Argo facade,
     * logged at error level and set on the coordinates object taken from the event. A system user
     * context is then built from those coordinates, so the update runs as the system user within
     * the event's scope.
     */
    private UserContext getUserContext(@NotNull IBusEvent inEvent, @NotNull MessageCollector inMessageCollector) {
        ScopeCoordinates scopeCoordinates = inEvent.getUserContext().getScopeCoordinate();
        if (scopeCoordinates.getBusinessCoords().isEmpty()) {
            String[] coords = getArgoBizFacade().resolveBusinessCoordinates(inEvent.getUserContext(), inMessageCollector);
            LOGGER.error("Event " + inEvent + " has empty business coordinates on " + inEvent.getUserContext() + " using " + Arrays.toString(coords));
            scopeCoordinates.setBusinessCoords(coords);
        }
        return UserContextUtils.getSystemUserContext(scopeCoordinates);
    }

    private static boolean isEventRelevantToCraneInventory(@NotNull IBusEvent inEvent) {
        // The && short-circuits, so the applied-to class is read only after the CHECKTOOL check
        // passes.
        return isEventAppliedByChecktool(inEvent) &&  isEventAppliedToUnit(inEvent);
    }

    private static boolean isEventAppliedByChecktool(@NotNull IBusEvent inEvent) {
        Object appliedBy = inEvent.getFieldValue(ServicesField.EVNT_APPLIED_BY);
        // A non-String value throws ClassCastException here rather than being treated as not
        // relevant.
        String evntAppliedBy = appliedBy != null ? (String) appliedBy : null;
        if (evntAppliedBy == null) {
            LOGGER.debug("CraneInventory: Ignoring Event, evntAppliedBy is null on " + inEvent);
            return false;
        } else if (evntAppliedBy.contains(EVNT_APPLIED_BY_CHECKTOOL)) {
            LOGGER.debug("CraneInventory: Processing CHECKTOOL Event, evntAppliedBy is " + evntAppliedBy + " on " + inEvent);
            return true;
        } else {
            LOGGER.debug("CraneInventory: Ignoring non-CHECKTOOL Event, evntAppliedBy is " + evntAppliedBy + " on " + inEvent);
        }
        return false;
    }

    private static boolean isEventAppliedToUnit(@NotNull IBusEvent inEvent) {
        Object appliedTo = inEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS);
        // A value that is not a LogicalEntityEnum throws ClassCastException; null is rejected just
        // below.
        LogicalEntityEnum logicalEntity = appliedTo != null ? (LogicalEntityEnum) appliedTo : null;
        if (logicalEntity == null) {
            LOGGER.debug("CraneInventory: Ignoring Event, evntAppliedToClass is null on " + inEvent);
            return false;
        }
        if(LogicalEntityEnum.UNIT.equals(logicalEntity)) {
            LOGGER.debug("CraneInventory: Event applied to Unit, evntAppliedToClass is " + logicalEntity + " on " + inEvent);
            return true;
        } else{
            LOGGER.debug("CraneInventory: Event not applied to Unit, ignoring. evntAppliedToClass is " + logicalEntity + " on " + inEvent);
            return false;
        }
    }

    /**
     * Checks run in a fixed order. Sub type 44 rejects before the type is read. A type in the set
     * accepts without reading the description. Otherwise the description decides, so a type
     * outside the set can still pass: type 99 with description "LTRW" returns true.
     */
    private static boolean isEcEventRelevantToCraneInventory(@NotNull IBusEvent inEvent) {
        // Check if QC reconciliation and return false
        Long ecEventSubType = (Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE);
        if (ecEventSubType != null) {
            // The Long is unboxed for the comparison, which is safe only because null was ruled
            // out above.
            if (44 == ecEventSubType) { // QC Reconciliation
                return false;
            }
        }

        // Check for relevant numeric constants
        Long ecEventType = (Long) inEvent.getFieldValue(ArgoField.ECEVENT_TYPE);
        if (ecEventType != null) {
            if (CRANE_INVENTORY_ECEVENT_TYPES.contains(ecEventType)) {
                return true;
            }
        }
        // Check for relevant straddle event type descriptions
        String ecEventTypeStr = (String) inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION);
        if (ecEventTypeStr != null) {
            // A description outside the straddle set returns false here rather than continuing.
            return STRADDLE_ECEVENT_TYPE_DESCRIPTIONS.contains(ecEventTypeStr);
        }
        return false;
    }

    private static boolean isUfvUpdateRelevantToCraneInventory(@NotNull IBusEvent inEvent) {
        // Only the list of changed fields is consulted; field values, including the new position,
        // are not read.
        return inEvent.getFields().contains(UnitField.UFV_LAST_KNOWN_POSITION);
    }

    /**
     * A type in this set is still rejected when the sub type is 44, because that check runs first.
     */
    private static final Set<Long> CRANE_INVENTORY_ECEVENT_TYPES = ImmutableSet.of(
            43L, // QC PUT
            42L, // QC FETCH
            45L, // UNIT CAPTURE IDENTIFY
            52L, // ASH QUAYSIDE PICK
            53L, // ASH QUAYSIDE GROUND
            EcEventTypeConsts.ECEVENT_TYPE_CHE_JOB_COMPLETE
    );

    /**
     * Matched exactly and case-sensitively against the type description.
     */
    private static final Set<String> STRADDLE_ECEVENT_TYPE_DESCRIPTIONS = ImmutableSet.of("LTRW", "LTTR");

    private static final Logger LOGGER = Logger.getLogger(CraneInventoryEventBusProcessor.class);

    /**
     * Matched as a substring of the applied-by value, not as the whole value.
     */
    private static final String EVNT_APPLIED_BY_CHECKTOOL = "CHECKTOOL";
}
