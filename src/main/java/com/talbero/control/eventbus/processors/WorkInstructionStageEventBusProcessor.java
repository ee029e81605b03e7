/*
 * Clears two CAS reference fields on a unit facility visit when a database update event reports
 * that a work instruction has reached the COMPLETE move stage. process only adds debug timing
 * around processEventForUfvUpdate. That method checks the event shape with assertions, filters on
 * the updated fields, and reloads the work instruction in its own transaction before changing
 * anything. Messages from that transaction are added to the caller's collector, and any error in
 * the collector is logged.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkInstructionStageEventBusProcessor extends BaseEciEventBusProcessor {

    @Override
    public void process(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties,
                        @NotNull final MessageCollector inOutMessageCollector) {
        // Both stay null unless debug logging is on, so formatting and clock reads are skipped in
        // normal runs.
        Long entryTimeMillis;
        String formattedEvent;

        if (LOGGER.isDebugEnabled()) {
            entryTimeMillis = ArgoUtils.timeNowMillis();
            formattedEvent = getFormattedEvent(inEvent);
            LOGGER.debug(String.format("Begin processing(%s)", formattedEvent));
        } else {
            entryTimeMillis = null;
            formattedEvent = null;
        }

        processEventForUfvUpdate(inEvent, inProperties, inOutMessageCollector);

        // The null check covers debug logging being switched on while the event was being
        // processed, when no start time was taken.
        if (LOGGER.isDebugEnabled() && null != entryTimeMillis) {
            LOGGER.debug(String.format("Finished processing(%s), elapsed(%s ms)", formattedEvent,
                    ArgoUtils.timeNowMillis() - entryTimeMillis));
        }
    }

    /**
     * Nullify unit reference and transaction references when a work instruction status change to complete, if one is defined
     *
     * @param inEvent              incoming event to process
     * @param inProperties         event processor configuration data
     * @param inOutMessageCollector accumulates messages during processing
     */
    private static void processEventForUfvUpdate(
            @NotNull final IBusEvent inEvent, @Nullable final Map inProperties, @NotNull final MessageCollector inOutMessageCollector) {
        // These assertions run only with assertions enabled; otherwise a wrong event type or
        // entity goes straight on to the field check below.
        assert BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType())
                : "misconfiguration of event bus processor";

        final String eventPrimarKeyName = inEvent.getPrimaryEntityName();
        assert WorkInstruction.class.getSimpleName().equals(eventPrimarKeyName)
                : "misconfiguration of event bus processor";

        final UserContext userContext = inEvent.getUserContext();
        assert (null != userContext) : "null User Context";

        final Serializable eventPrimaryKeyValue = inEvent.getEntityPrimaryKey();
        assert (null != eventPrimaryKeyValue);

        final MetafieldIdList metafieldIdList = inEvent.getFields();

        // Acts only when the update included the move stage and its new value is COMPLETE; an
        // update of other fields, or to any other stage, changes nothing.
        if (metafieldIdList.contains(MovesField.WI_MOVE_STAGE) && (inEvent.getFieldValue(MovesField.WI_MOVE_STAGE) == WiMoveStageEnum.COMPLETE)) {
            final PersistenceTemplate pt = new PersistenceTemplate(userContext);
            final MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    final WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, eventPrimaryKeyValue);

                    assert null != workInstruction : String.format("Can't find WI(%s)", eventPrimaryKeyValue);
                    // The stage is read again from the loaded work instruction, so nothing is
                    // cleared if the stored stage is no longer COMPLETE when the event is handled.
                    if (workInstruction.getWiMoveStage() == WiMoveStageEnum.COMPLETE) {
                        UnitFacilityVisit wiUfv = workInstruction.getWiUfv();
                        wiUfv.setFieldValue(InventoryField.UFV_CAS_UNIT_REFERENCE, null);
                        wiUfv.setFieldValue(InventoryField.UFV_CAS_TRANSACTION_REFERENCE, null);
                    }
                }
            });
            // Messages raised inside the transaction are returned in a separate collector and must
            // be appended here for the caller to see them.
            MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
        }

        // The check covers the whole collector, including errors that were already in it before
        // this call.
        if (inOutMessageCollector.hasError()) {
            LOGGER.error("error(s) detected: " + inOutMessageCollector);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(WorkInstructionStageEventBusProcessor.class);
}
