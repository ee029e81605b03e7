/*
 * Flags rail drops whose recorded unit position cannot be trusted. filter accepts an event only
 * when its UFV_LAST_KNOWN_POSITION map names a railcar location, or a train location whose slot is
 * the literal "???". process does not repeat that check. It loads the unit facility visit inside a
 * persistence transaction, reads the unit's last move event, and records a
 * CHE_RAIL_DROP_POSITION_UNKNOWN service event against the put CHE with alarm fields attached.
 * Messages gathered in the transaction are copied into the caller's collector.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.inventory.InvField;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records a CHE_RAIL_DROP_POSITION_UNKNOWN service event when a UFV position update resolves to a rail position
 * (railcar, or train with the ??? slot).
 *
 */
public class RailLoadNoSlotPositionEventBusProcessor extends BaseEciEventBusProcessor {

    /**
     * Decides from the event payload alone, without touching the database. For example, a position
     * map whose POS_LOC_TYPE is RAILCAR passes whatever its slot. A TRAIN map passes only with
     * slot "???" and fails with any other slot or none. An event whose field list lacks
     * UFV_LAST_KNOWN_POSITION, or whose value for it is null, is rejected.
     */
    @Override
    public boolean filter(@NotNull IBusEvent inEvent, Map inProperties) {
        MetafieldIdList metafieldIdList = inEvent.getFields();
        if (metafieldIdList.contains(InvField.UFV_LAST_KNOWN_POSITION)) {
            // The field value is cast to a metafield map without a check, so a value of another
            // type throws ClassCastException here.
            Map<MetafieldId, Serializable> locPosMap = (Map<MetafieldId, Serializable>) inEvent.getFieldValue(InvField.UFV_LAST_KNOWN_POSITION);
            if (locPosMap != null && (LocTypeEnum.RAILCAR.equals(locPosMap.get(ArgoField.POS_LOC_TYPE))
                    || (LocTypeEnum.TRAIN.equals(locPosMap.get(ArgoField.POS_LOC_TYPE)) && "???".equals(locPosMap.get(ArgoField.POS_SLOT))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see IEventBusProcessor#process(IBusEvent, Map, com.talbero.framework.util.message.MessageCollector)
     */
    @Override
    public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
        // The start time and formatted event are computed only when debug logging is on, so
        // getFormattedEvent costs nothing otherwise.
        Long entryTimeMillis = null;
        String formattedEvent = null;
        if (LOGGER.isDebugEnabled()) {
            entryTimeMillis = ArgoUtils.timeNowMillis();
            formattedEvent = getFormattedEvent(inEvent);
            LOGGER.debug(String.format("Begin processing(%s)", formattedEvent));
        }
        processEventForUfvUpdate(inEvent, inProperties, inOutMessageCollector);
        // The null check covers debug being switched on while the event was processed, when no
        // start time was taken.
        if (LOGGER.isDebugEnabled() && null != entryTimeMillis) {
            LOGGER.debug(String.format("Finished processing(%s), elapsed(%s ms)", formattedEvent, ArgoUtils.timeNowMillis() - entryTimeMillis));
        }
    }

    /**
     * These preconditions are plain assert statements, so they apply only when assertions are
     * enabled. The event must be a DB_ENTITY_UPDATED on UnitFacilityVisit with a user context and
     * a primary key. Events without the position field skip the transaction and go straight to the
     * error check.
     */
    private static void processEventForUfvUpdate(@NotNull final IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
        assert BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) : "misconfiguration of event bus processor";
        final String eventPrimarKeyName = inEvent.getPrimaryEntityName();
        assert "UnitFacilityVisit".equals(eventPrimarKeyName) : "misconfiguration of event bus processor";
        final UserContext userContext = inEvent.getUserContext();
        assert null != userContext : "null User Context";
        final Serializable eventPrimaryKeyValue = inEvent.getEntityPrimaryKey();
        assert null != eventPrimaryKeyValue;
        MetafieldIdList metafieldIdList = inEvent.getFields();
        if (metafieldIdList.contains(InvField.UFV_LAST_KNOWN_POSITION)) {
            final Map<MetafieldId, Serializable> locPosMap = (Map<MetafieldId, Serializable>) inEvent.getFieldValue(InvField.UFV_LAST_KNOWN_POSITION);
            // The transaction runs under the event's own user context, and the callback's messages
            // come back in a separate collector rather than the caller's.
            PersistenceTemplate pt = new PersistenceTemplate(userContext);
            MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class
                            , eventPrimaryKeyValue);
                    assert null != ufv : String.format("Can't find UFV(%s)", eventPrimaryKeyValue);
                    LOGGER.warn("Intercepting correct Rail Load UFV event");
                    String railcarVisitId = (String) locPosMap.get(ArgoField.POS_LOC_ID);
                    Unit unit = ufv.getUfvUnit();
                    String unitId = unit.getUnitId();
                    MoveEvent moveEvent = MoveEvent.getLastMoveEvent(ufv);
                    // Without a last move event there is no put CHE to report, so the callback
                    // returns without recording anything.
                    if (moveEvent == null) {
                        LOGGER.warn("Not recording service event of type CHE_RAIL_DROP_POSITION_UNKNOWN on change of " + ufv + " position: UFV has no last move event");
                        return;
                    }

                    // A move with no put CHE still records the event, with a null CHE key and name
                    // in both the message and the alarm fields.
                    Che putChe = moveEvent.getMveChePut();
                    Serializable putCheShortGkey = putChe != null ? putChe.getCheGkey() : null;
                    String putCheShortName = putChe != null ? putChe.getCheShortName() : null;
                    LocPosition fromPosition = moveEvent.getMveFromPosition();
                    LocPosition toPosition = moveEvent.getMveToPosition();
                    // For example, railcar visit R1, unit U1 and put CHE Q1 give "Rail [R1] drop
                    // resolves to an invalid position [...] for Container [U1]. The put CHE was
                    // [Q1]...", with the whole position map printed in the second placeholder.
                    final String message =
                            String.format(ERROR_RAIL_DROP_RESOLVES_TO_AN_INVALID_POSITION_MESSAGE_TEMPLATE, railcarVisitId, locPosMap, unitId, putCheShortName, fromPosition, toPosition);

                    // These alarm fields are passed with the recorded event; yard and user are
                    // read from the current thread's context.
                    FieldChanges extraFieldChanges = new FieldChanges();
                    extraFieldChanges.setFieldChange(new FieldChange(ArgoField.ECALARM_CHE, putCheShortGkey));
                    extraFieldChanges.setFieldChange(new FieldChange(ArgoField.ECALARM_CHE_ID, putCheShortName));
                    extraFieldChanges.setFieldChange(new FieldChange(ArgoField.ECALARM_YARD, ContextHelper.getThreadYardKey()));
                    extraFieldChanges.setFieldChange(new FieldChange(ArgoField.ECALARM_USER_NAME, ContextHelper.getThreadUserId()));
                    extraFieldChanges.setFieldChange(new FieldChange(ArgoField.ECALARM_DESCRIPTION, message));
                    LogUtils.forceLogAtInfo(LOGGER, "Recording service event of type CHE_RAIL_DROP_POSITION_UNKNOWN for Che " + putCheShortName);
                    ServicesManager srvcMgr = (ServicesManager) Roastery.getBean("servicesManager");
                    // A BizViolation from recording is caught and logged with the railcar, CHE and
                    // unit ids, so it is not rethrown out of the callback.
                    try {
                        srvcMgr.recordEvent(EventEnum.CHE_RAIL_DROP_POSITION_UNKNOWN, message, null, null, putChe, extraFieldChanges);
                    } catch (BizViolation inBizViolation) {
                        final String errorLogMessage =
                                String.format("Exception occured when recording CHE_RAIL_DROP_POSITION_UNKNOWN event for railcarVisitId [%s], Put Che [%s], Container Id [%s]", railcarVisitId, putCheShortName, unitId);
                        LOGGER.error(errorLogMessage + "::" + inBizViolation);
                    }
                }
            });
            // Copies the transaction's messages into the caller's collector so the hasError check
            // below sees them.
            MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
        }
        // The check covers every message in the caller's collector, including any added before
        // this event was processed.
        if (inOutMessageCollector.hasError()) {
            LOGGER.error("error(s) detected: " + inOutMessageCollector);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RailLoadNoSlotPositionEventBusProcessor.class);
    /**
     * Six placeholders, filled in this order: railcar visit id, position map, unit id, put CHE
     * short name, from position and to position.
     */
    private static final String ERROR_RAIL_DROP_RESOLVES_TO_AN_INVALID_POSITION_MESSAGE_TEMPLATE =
            "Rail [%s] drop resolves to an invalid position [%s] for Container [%s]. The put CHE was [%s]. From pos [%s] and to pos [%s]";

}
