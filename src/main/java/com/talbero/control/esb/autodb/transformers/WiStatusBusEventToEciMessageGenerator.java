/*
 * Turns entity-change bus events into ECI message maps for the autodb adapter. An update to a
 * Unit, UnitFacilityVisit, GoodsBase or WorkInstruction that touches a field of interest is
 * resolved to a set of work instruction gkeys. That set is widened with twin or tandem companions
 * and vessel-load successors, and each WI is then loaded into its own update map inside a
 * persistence transaction. A change to a WI's position also produces ASC and AGV order position
 * updates for that WI and for its next WI. Deleting a WorkInstruction yields one revert or delete
 * status message. WI update maps go either to the caller's collection or to an optional
 * accumulator installed through the setter.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.model.VesselLoadWiSuccessorFinder;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.autodb.AutoDbEciAdapter;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.inventory.InvField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitBase;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.transport.NullPayload;

/**
 * Apart from the optional accumulator, the class holds no state. Each static helper opens its own
 * transaction through PersistenceTemplate with the adapter's user context, then appends that
 * transaction's messages to a collector supplied by the caller.
 */
public class WiStatusBusEventToEciMessageGenerator implements IBusEventToEciMessageGenerator {

    /**
     * When null, each WI update map is added straight to the output collection. When set, maps go
     * to accept(), and a map is still added to the output if accept() throws
     * IllegalStateException.
     */
    private BusEventGroupToEciMessageAccumulator _busEventGroupToEciMessageAccumulator;

    /**
     * The identity hash is logged in hex so this instance can be matched with the later setter log
     * line, which prints the same value.
     */
    public WiStatusBusEventToEciMessageGenerator() {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("created(%x)", hashCode()));
        }
    }

    /**
     * The entry time and formatted event are computed only when debug logging is on, so the normal
     * path pays nothing for them.
     */
    @Override
    public void generateEciMessages(@NotNull IBusEvent inBusEvent,
                                    @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {

        Long entryTimeMillis;
        String formattedEvent;

        if (LOGGER.isDebugEnabled()) {
            entryTimeMillis = ArgoUtils.timeNowMillis();
            formattedEvent = getFormattedEvent(inBusEvent);
            LOGGER.debug(String.format("begin processing(%s)", formattedEvent));
        } else {
            entryTimeMillis = null;
            formattedEvent = null;
        }

        loadEciMessagesForIBusEvent(inOutEciMessages, inBusEvent);

        // The null check covers the case where debug is switched on while the event is being
        // processed. Without it, the null entry time would be unboxed in the subtraction.
        if (LOGGER.isDebugEnabled() && null != entryTimeMillis) {
            LOGGER.debug(String.format("finished processing(%s), elapsed(%s ms)", formattedEvent, ArgoUtils.timeNowMillis() - entryTimeMillis));
        }
    }

    /**
     * Passing null restores direct output of WI update maps to the caller's collection.
     */
    public void setBusEventGroupToEciMessageAccumulator(@Nullable BusEventGroupToEciMessageAccumulator inBusEventGroupToEciMessageAccumulator) {

        _busEventGroupToEciMessageAccumulator = inBusEventGroupToEciMessageAccumulator;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%x: setBusEventGroupToEciMessageAccumulator(%s)", hashCode(), _busEventGroupToEciMessageAccumulator));
        }
    }

    /**
     * Selects which order field a position update writes. PLANNED_DESTINATION is used for the WI
     * whose position changed, and ORIGIN for the WI that follows it.
     */
    private enum LocationChangeTypeEnum {
        ORIGIN,
        PLANNED_DESTINATION
    }

    /**
     * For example, event type T, entity WorkInstruction, key 42 and id 7 format as
     * "event(T[WorkInstruction:42]) id(7)".
     */
    @NotNull
    private static String getFormattedEvent(@NotNull IBusEvent inBusEvent) {
        return String.format(LOG_BUSEVENT_TYPE_KEY_VALUE_ID_TEMPLATE,
                inBusEvent.getEventType(), inBusEvent.getPrimaryEntityName(), inBusEvent.getEntityPrimaryKey(), inBusEvent.getEventId());
    }

    /**
     * Only deletions of WorkInstruction rows produce a message; every other entity returns with
     * the output unchanged.
     */
    private static void loadEciMessagesForDbEntityDeletedEvent(@NotNull Collection<Map<String, Object>> inOutEciMessages, @NotNull IBusEvent inEvent) {
        if (!"WorkInstruction".equals(inEvent.getPrimaryEntityName())) {
            return;
        }

        // A delete event without a primary key fails here with a NullPointerException, before any
        // message is built.
        Serializable wiGkey = Preconditions.checkNotNull(inEvent.getEntityPrimaryKey());

        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");

        // The N4 move stage NONE is translated into the adapter's own value, so a deleted WI is
        // reported with that stage.
        final String autodbMoveStage = (String) EciExtensionUtils.transformN4ToEci(eciAdapterId, MovesField.WI_MOVE_STAGE, WiMoveStageEnum.NONE);

        String wiDeleteAction = (String) inEvent.getFieldValue(ArgoBizMetafield.THREAD_EXTERNAL_USER_ID);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("update(%s) to(%s) for reverted WI(%s)", "MOVESTAGE", autodbMoveStage, wiGkey));
        }

        // The external user id recorded on the delete event decides the message type. Only the
        // exact value REVERT_COMPLETED_WI gives the revert type; any other value, null included,
        // gives the delete type.
        String eciMessageType = (XPS_USER_ID_FOR_REVERT_COMPLETED_MOVE.equals(wiDeleteAction)) ?
                "work_instruction_status_revert" :
                "work_instruction_status_delete";

        // Apart from the adapter id, the move stage and the WI gkey, every field is a fixed value
        // that is the same for every deleted WI. Predecessors, carry reference and work queue are
        // sent as null.
        inOutEciMessages.add(new EciMessageMutator(eciMessageType)
                .setEciMessageField("eciAdapterId", eciAdapterId)
                .setEciMessageField("CONTAINERID", "DUMMY")
                .setEciMessageField("CONTAINERWIREF", wiGkey)
                .setEciMessageField("CONTAINERLENGTHCM", 609)
                .setEciMessageField("CONTAINERHEIGHTCM", 259)
                .setEciMessageField("CONTAINERWEIGHTKG", 1900)
                .setEciMessageField("CONTAINERISO", "2200")
                .setEciMessageField("ISTANK", "NO")
                .setEciMessageField("RACKSUITABLE", "NO")
                .setEciMessageField("HOLD", "NONE")
                .setEciMessageField("ORDERSEQ", 1)
                .setEciMessageField("MOVEKIND", "YARD")
                .setEciMessageField("MOVESTAGE", autodbMoveStage)
                .setEciMessageField("CONTAINERSTOWFACTOR", null)
                .setEciMessageField("CONTAINERWEIGHTMARGINKG", 2000)
                .setEciMessageField("LOGICALPREDECESSOR", null)
                .setEciMessageField("PHYSICALPREDECESSOR", null)
                .setEciMessageField("CARRYREFERENCE", null)
                .setEciMessageField("WORKQUEUE", null)
                .setEciMessageField("WIS_HASTOPRAILS", "NO")
                .setEciMessageField("WIS_HASBOTTOMRAILS", "NO")
                .getEciMessage()
        );
    }

    /**
     * Looks up the unit, takes its active UFV and adds the gkey of each of that visit's current
     * WIs to the caller's set. A missing unit is logged as an error and a missing UFV at debug
     * level; in both cases the set is left unchanged.
     */
    private static void loadWiGkeysForUnitUpdate(@NotNull final UserContext inUserContext,
                                                 @NotNull final MessageCollector inOutMessageCollector,
                                                 @NotNull final Collection<Serializable> inOutWiGkeySet,
                                                 @NotNull final Serializable inUnitGkey) {

        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                UnitBase unit = HibernateApi.getInstance().get(Unit.class, inUnitGkey);
                if (unit == null) {
                    LOGGER.error(String.format("can't find Unit(%s)", inUnitGkey));
                    return;
                }
                final UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive();
                if (null == ufv) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("can't find UFV for Unit(%s)", unit.getUnitGkey()));
                    }
                    return;
                }
                Iterable<WorkInstruction> wis = ufv.getCurrentWiList();
                assert wis != null;
                for (final WorkInstruction wi : wis) {
                    inOutWiGkeySet.add(wi.getWiGkey());
                }
            }
        };

        // invoke returns the transaction's messages as a MessageCollector. They are appended to
        // the caller's collector, which the caller tests with hasError before going further.
        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        final MessageCollector mc = (MessageCollector) pt.invoke(persistenceCallback);
        MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
    }

    /**
     * Same as the unit variant, except that the event key is the UFV gkey, so the visit is loaded
     * directly without going through a unit.
     */
    private static void loadWiGkeysForUfvUpdate(@NotNull final UserContext inUserContext,
                                                @NotNull final MessageCollector inOutMessageCollector,
                                                @NotNull final Collection<Serializable> inOutWiGkeySet,
                                                @NotNull final Serializable inUfvGkey) {

        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                final UnitFacilityVisit ufv = HibernateApi.getInstance().get(UnitFacilityVisit.class, inUfvGkey);
                if (null == ufv) {
                    LOGGER.error(String.format("can't find UFV(%s)", inUfvGkey));
                    return;
                }
                Iterable<WorkInstruction> wis = ufv.getCurrentWiList();
                assert wis != null;
                for (final WorkInstruction wi : wis) {
                    inOutWiGkeySet.add(wi.getWiGkey());
                }
            }
        };

        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        final MessageCollector mc = (MessageCollector) pt.invoke(persistenceCallback);
        MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
    }

    /**
     * Follows goods to unit to active UFV to current WIs. A missing unit or UFV ends the walk
     * quietly at debug level, while the goods record itself is required to exist.
     */
    private static void loadWiGkeysForGoodsBaseUpdate(@NotNull final UserContext inUserContext,
                                                      @NotNull final MessageCollector inOutMessageCollector,
                                                      @NotNull final Collection<Serializable> inOutWiGkeySet,
                                                      @NotNull final Serializable inGoodsBaseGkey) {

        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                final GoodsBase goodsBase = HibernateApi.getInstance().get(GoodsBase.class, inGoodsBaseGkey);
                assert null != goodsBase : String.format("can't find goodsBase(%s)", inGoodsBaseGkey);

                final Unit unit = goodsBase.getGdsUnit();
                if (null == unit) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("can't find Unit for goodsBase(%s)", goodsBase));
                    }
                    return;
                }

                final UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive();
                if (null == ufv) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("can't find active UFV for Unit(%s)", unit));
                    }
                    return;
                }

                Iterable<WorkInstruction> wis = ufv.getCurrentWiList();
                assert wis != null;
                for (final WorkInstruction wi : wis) {
                    inOutWiGkeySet.add(wi.getWiGkey());
                }
            }
        };

        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        final MessageCollector mc = (MessageCollector) pt.invoke(persistenceCallback);
        MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
    }

    /**
     * Runs in a single transaction. It loads the changed WI, which must exist or a BizFailure is
     * thrown, and emits PLANNED_DESTINATION order updates for it. Then, if any order messages are
     * present, it emits ORIGIN updates for the next WI.
     */
    private static void loadMovePositionUpdateEciMessages(@NotNull final UserContext inUserContext,
                                                          @NotNull final MessageCollector inOutMessageCollector,
                                                          @NotNull final Serializable inWiGkey,
                                                          @Nullable final Map<MetafieldId, Object> inWiNewLocPosition,
                                                          @NotNull final Collection<Map<String, Object>> inOutEciOrdersList) {

        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {

                final WorkInstruction workInstruction = HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
                if (null == workInstruction) {
                    throw BizFailure.create(ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null, "work instruction", inWiGkey);
                }
                WiMoveStageEnum wiMoveStage = workInstruction.getWiMoveStage();
                // Once the carry, the put or the whole move is complete, no order position update
                // is sent, including for the next WI.
                if ((WiMoveStageEnum.CARRY_COMPLETE.equals(wiMoveStage))
                        || (WiMoveStageEnum.PUT_COMPLETE.equals(wiMoveStage))
                        || (WiMoveStageEnum.COMPLETE.equals(wiMoveStage))) {
                    if (LOGGER.isDebugEnabled()) {
                        String message = String.format("WI(%s) position changed to(%s), but its move stage is (%s); the orders table will not be updated to new position",
                                workInstruction, inWiNewLocPosition, wiMoveStage);
                        LOGGER.debug(message);
                    }
                    return;
                }
                try {
                    // doInTransaction cannot throw the checked BizViolation, so it is wrapped in
                    // the unchecked BizFailure.
                    loadMovePositionUpdateEciMessagesForThisWiOnly(inUserContext, workInstruction, inOutEciOrdersList, LocationChangeTypeEnum.PLANNED_DESTINATION);
                } catch (BizViolation inBizViolation) {
                    throw BizFailure.wrap(inBizViolation);
                }

                // The only caller passes a non-null position, so for that caller this return is
                // never taken.
                if (inWiNewLocPosition == null) {
                    return;
                }

                // This tests the whole output collection, which is also the caller's event output.
                // Messages already present before this call therefore count too.
                if (inOutEciOrdersList.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no AGV/ASC_ORDERS found for WI(%s); skipping update of next WI's order(s)", workInstruction));
                    }
                    return;
                }

                // The next WI in the chain gets an ORIGIN-type update, so its order's origin field
                // is rewritten rather than its destination.
                WorkInstruction nextWorkInstruction = workInstruction.getNextWorkInstruction();
                if (null == nextWorkInstruction) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no next for WI(%s)", workInstruction));
                    }
                    return;
                }

                LocPosition locPosition = nextWorkInstruction.getWiPosition();
                assert null != locPosition : String.format("null locPosition for next WI(%s)", nextWorkInstruction.getWiGkey());

                try {
                    loadMovePositionUpdateEciMessagesForThisWiOnly(inUserContext, nextWorkInstruction, inOutEciOrdersList, LocationChangeTypeEnum.ORIGIN);
                } catch (BizViolation inBizViolation) {
                    throw BizFailure.wrap(inBizViolation);
                }
            }
        };

        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        final MessageCollector mc = (MessageCollector) pt.invoke(persistenceCallback);
        MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
    }

    /**
     * Emits up to two messages for one WI. An ASC order update is sent when the WI's CHE is an
     * automated yard crane with a work assignment. An AGV order update is sent when the WI's ITV
     * is an AGV or auto truck whose assignment purpose matches the change type. A missing
     * assignment is logged at info level and that message is skipped.
     */
    private static void loadMovePositionUpdateEciMessagesForThisWiOnly(@NotNull UserContext inUserContext,
                                                                       @NotNull WorkInstruction inWorkInstruction,
                                                                       @NotNull Collection<Map<String, Object>> inOutEciOrders,
                                                                       @NotNull LocationChangeTypeEnum inChangeLocation) throws BizViolation {

        // The value object is loaded with only the fields listed here, and the position
        // calculations below add derived values to it. The ASC and AGV branches share this one
        // object.
        final ValueObject wiValueObject = inWorkInstruction.getValueObject(
                new MetafieldIdList(MovesField.WI_MOVE_STAGE,
                        MovesCompoundField.WI_WQ_SHIFT_POW_NAME,
                        MovesField.WI_GKEY,
                        UnitField.WI_UFV_POS_LOC_TYPE,
                        MovesField.WI_POSITION,
                        MovesField.WI_DOOR_DIRECTION,
                        UnitField.WI_POS_BIN,
                        UnitField.WI_UFV_POS_BIN));

        assert null != wiValueObject : "wiValueObject is null";

        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");

        final Che wiChe = inWorkInstruction.getWiChe();

        if (wiChe != null && wiChe.isAutomatedYardCrane()) {

            WorkAssignment workAssignment = inWorkInstruction.getWiCheWorkAssignment();

            if (null == workAssignment) {
                LOGGER.info(String.format("WI(%s) missing WA for ASC/RTG(%s)", inWorkInstruction, wiChe.getCheShortName()));
            } else {
                // The move purpose is stored in the same value object that calculatePositionsForWi
                // receives, before the positions are computed.
                wiValueObject.setFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, workAssignment.getWorkassignmentMovePurposeEnum());
                AutoDbWorkInstructionUtil.calculatePositionsForWi(wiValueObject, inWorkInstruction, wiChe);
                String doorDirection = (String) EciExtensionUtils.transformN4ToEci(eciAdapterId, InvField.UFV_DOOR_DIRECTION, wiValueObject);

                EciMessageMutator eciMessageMutator = new EciMessageMutator("asc_orders_update_pos")
                    .setEciMessageField("eciAdapterId", eciAdapterId)
                    .setEciMessageField("ASCORD_CHEID", wiChe.getCheShortName())
                    .setEciMessageField("ASCORD_CONTAINERWIREF", inWorkInstruction.getWiGkey())
                    .setEciMessageField("ASCORD_WAREF", workAssignment.getWorkassignmentGkey())
                    .setEciMessageField("ASCORD_DOORDIRECTIONINYARD", doorDirection);

                // Each message carries exactly one of the two position fields, chosen by the
                // change type.
                if (LocationChangeTypeEnum.PLANNED_DESTINATION == inChangeLocation) {
                    eciMessageMutator.setEciMessageField("ASCORD_PLANNEDDESTINATION", wiValueObject.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION));
                } else if (LocationChangeTypeEnum.ORIGIN == inChangeLocation) {
                    eciMessageMutator.setEciMessageField("ASCORD_ORIGIN", wiValueObject.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN));
                } else {
                    // The enum has only the two values tested above, so this branch cannot be
                    // reached.
                    assert false : "impossible value see LocationChangeTypeEnum";
                }

                inOutEciOrders.add(eciMessageMutator.getEciMessage());
            }
        }

        // The AGV check is independent of the crane check, so a WI with both an automated crane
        // and an AGV gets two messages.
        Che cheAgv = inWorkInstruction.getWiItv();

        if (cheAgv != null && cheAgv.isAgvOrAutoTruck()) {

            // An AGV message is sent only when the pairing matches: PLANNED_DESTINATION with
            // ITV_DELIVER, or ORIGIN with ITV_RECEIVE. For example, an ORIGIN change on an
            // ITV_DELIVER assignment only logs at info level.
            final WorkAssignment workAssignment = inWorkInstruction.getWiItvWorkAssignment();

            if (null == workAssignment) {
                LOGGER.info(String.format("WI(%s) missing WA for AGV(%s)", inWorkInstruction.describeWi(), cheAgv.getCheShortName()));
            } else if ((inChangeLocation == LocationChangeTypeEnum.PLANNED_DESTINATION && workAssignment.getWorkassignmentMovePurposeEnum() == WaMovePurposeEnum.ITV_DELIVER) ||
                       (inChangeLocation == LocationChangeTypeEnum.ORIGIN && workAssignment.getWorkassignmentMovePurposeEnum() == WaMovePurposeEnum.ITV_RECEIVE)) {

                // When the crane branch has already computed positions into the value object, they
                // are reused here instead of being recomputed for the AGV.
                if (!wiValueObject.isFieldPresent(EciBizMetafield.ECI_WI_DESTINATION)) {
                    wiValueObject.setFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, workAssignment.getWorkassignmentMovePurposeEnum());
                    AutoDbWorkInstructionUtil.calculatePositionsForWi(wiValueObject, inWorkInstruction, cheAgv);
                }

                String agvDestination = AutoDbWorkInstructionUtil.getEcsAgvDestination(wiValueObject);

                String doorDirection = (String) EciExtensionUtils.transformN4ToEci(eciAdapterId, MovesField.WI_DOOR_DIRECTION, wiValueObject);

                // The message carries the WI's estimated move time as PTA, next to the destination
                // and the door direction.
                EciMessageMutator eciMessageMutator = new EciMessageMutator("agv_orders_update_pos")
                        .setEciMessageField("eciAdapterId", eciAdapterId)
                        .setEciMessageField("AGVORD_CHEID", cheAgv.getCheShortName())
                        .setEciMessageField("AGVORD_WAREF", workAssignment.getWorkassignmentGkey())
                        .setEciMessageField("AGVORD_PLANNEDDESTINATION", agvDestination)
                        .setEciMessageField("WI_GKEY", inWorkInstruction.getWiGkey())
                        .setEciMessageField("DEST_DOOR", doorDirection)
                        .setEciMessageField("AGVORD_PTA", inWorkInstruction.getWiEstimatedMoveTime());

                inOutEciOrders.add(eciMessageMutator.getEciMessage());
            } else {
                LOGGER.info(String.format("no agv_orders_update_pos message generated since the update of WI(%s)'s " + inChangeLocation.name() +
                        " does not affect its ITV WA(%s)", inWorkInstruction.describeWi(), workAssignment.describeWa()));
            }
        }
    }

    /**
     * Decides whether one WI yields an update map, and with which work queue and update flag.
     * Vessel discharge, load and shift-on-board WIs need a named queue. Other move kinds qualify
     * only when linked to an automated work assignment. An ineligible WI leaves the map empty,
     * which the caller treats as no message.
     */
    private static void loadWisUpdateEciMessageMapAndCollectExceptionsWiGk(final @NotNull Serializable inWiGkey,
                                                                           final @NotNull ValueHolder inEvent,
                                                                           final @NotNull Map<String, Object> inOutEciMessages,
                                                                           final @NotNull UserContext inUserContext,
                                                                           final @NotNull MessageCollector inOutMessageCollector) {

        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {

                final WorkInstruction workInstruction = HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
                if (null == workInstruction) {
                    throw BizFailure.create(ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null, "work instruction", inWiGkey);
                }

                WiMoveKindEnum wiMoveKindEnum = workInstruction.getWiMoveKind();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("WI(%s) has moveStage(%s) and moveKind(%s)", inWiGkey, workInstruction.getWiMoveStage(), wiMoveKindEnum));
                }
                // For vessel moves, the update flag is true when any forcing condition holds.
                // Otherwise the WI is sent with flag false, but only if the ECS already knows its
                // queue.
                if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum) || WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)
                        || WiMoveKindEnum.ShiftOnBoard.equals(wiMoveKindEnum)) {
                    final WorkQueue workQueue = workInstruction.getWiWorkQueue();

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format(WI_S_HAS.concat(" ").concat(WQ_S), inWiGkey, workQueue));
                    }
                    if (null != workQueue && null != workQueue.getWqName()) {
                        // The checks short-circuit left to right. The inactive-queue check loads
                        // the queue from the database, and the ECS check sends a synchronous
                        // query; both are skipped once an earlier condition is true.
                        if (AutoDbWorkInstructionUtil.isDischargeInProgress(workQueue, workInstruction) ||
                                isWiMovedToInactiveQueue(inEvent) ||
                                isWiFoundInEcsWiStatusAndMovedToDifferentQueue(workInstruction) ||
                                isWiLinkedToAgvOrAscWa(workInstruction)) {

                            loadWisUpdateEciMessageMapAndCollectExceptions(inUserContext, inOutEciMessages, workInstruction, workQueue, inOutMessageCollector, true);
                        } else {
                            AutoDbWqId autoDbWqId = AutoDbWqId.of(workQueue);
                            // A queue unknown to the ECS ends processing with an empty map, so no
                            // message is produced for this WI.
                            if (!isEcsWqFound(autoDbWqId)) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format(WI_S_INELIGIBLE.concat("; ").concat(WQ_S).concat(" not found as ").concat(ECS_WQ_S), inWiGkey, workQueue, autoDbWqId));
                                }
                                return;
                            }

                            loadWisUpdateEciMessageMapAndCollectExceptions(inUserContext, inOutEciMessages, workInstruction, workQueue, inOutMessageCollector, false);
                        }
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format(WI_S_INELIGIBLE.concat("; no WQ/WQ name"), inWiGkey));
                        }
                    }
                } else if (isWiLinkedToAgvOrAscWa(workInstruction)) {
                    // Yard moves that are not on the apron are sent with a null work queue. Every
                    // other automated-linked move carries the WI's own queue.
                    if (WiMoveKindEnum.YardMove.equals(wiMoveKindEnum) && (!workInstruction.getWiPosition().isApron())) {
                        loadWisUpdateEciMessageMapAndCollectExceptions(inUserContext, inOutEciMessages, workInstruction, null, inOutMessageCollector, false);
                    } else {
                        final WorkQueue workQueue = workInstruction.getWiWorkQueue();
                        loadWisUpdateEciMessageMapAndCollectExceptions(inUserContext, inOutEciMessages, workInstruction, workQueue, inOutMessageCollector, false);
                    }
                }
            }
        };

        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        final MessageCollector mc = (MessageCollector) pt.invoke(persistenceCallback);
        MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("loadWisUpdateEciMessages(%s) returns(%s)", inWiGkey, inOutEciMessages));
        }
    }

    /**
     * Sends a synchronous count query keyed by the queue id string. A null or NullPayload reply
     * means not found. Any other reply must be a list of exactly one row, or a BizFailure is
     * thrown. For example, [{COUNTQCWQSTATUS=3}] gives true, [{COUNTQCWQSTATUS=0}] gives false,
     * and an empty or two-row list throws.
     */
    private static boolean isEcsWqFound(@NotNull AutoDbWqId inAutoDbWqId) {

        final Object objResultOfWorkqueueExist = AutoDbWorkInstructionUtil.sendSynchronousNotificationToAutoDb(
                "vm://selectCountOfQcWqStatusFromN4Endpoint",
                "work_instruction_status",
                Collections.singletonMap("WORKQUEUE", inAutoDbWqId.toString()));

        if (objResultOfWorkqueueExist != null && !(objResultOfWorkqueueExist instanceof NullPayload)) {

            List countOfWq = (List) objResultOfWorkqueueExist;
            if (1 != countOfWq.size()) {
                final String complaint = String.format("%s record(s) returned from(%s) for ECS WQ(%s); should only be one",
                        countOfWq.size(), "vm://selectCountOfQcWqStatusFromN4Endpoint", inAutoDbWqId);
                LOGGER.error(complaint);

                throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
            }

            Map<String, Object> mapExistingWq = (Map<String, Object>) countOfWq.get(0);

            Integer recNumber = (Integer) EciMessageAccessor.getEciMessageFieldValue(Integer.class, mapExistingWq, "COUNTQCWQSTATUS");
            // The null test comes first, so a missing count counts as not found instead of failing
            // on unboxing.
            return recNumber != null && recNumber != 0;
        }

        return false;
    }

    /**
     * Applies only when the event's changed fields include the work queue. The queue gkey the
     * event carries is loaded, and the method returns true only if that queue is inactive. It
     * needs an open session, which it gets from its caller's transaction.
     */
    private static boolean isWiMovedToInactiveQueue(@NotNull ValueHolder inEvent) {
        if (!isFieldIntersection(inEvent.getFields(), Collections.singletonList(MovesField.WI_WORK_QUEUE))) {
            return false;
        }

        final Long wqGkey = (Long) inEvent.getFieldValue(MovesField.WI_WORK_QUEUE);
        assert wqGkey != null;

        final WorkQueue workQueue = HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
        if (!workQueue.getActive()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(WI_S_MOVED_TO_AN_S_WQ_S, inEvent.getEntityPrimaryKey(), "inactive", wqGkey));
            }
            return true;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(WI_S_MOVED_TO_AN_S_WQ_S, inEvent.getEntityPrimaryKey(), "active", wqGkey));
            }
            return false;
        }
    }

    /**
     * A BizViolation from building the map is registered in the collector instead of propagating.
     * The caller then sees hasError and skips this WI, while the other WIs of the event still
     * proceed.
     */
    private static void loadWisUpdateEciMessageMapAndCollectExceptions(@NotNull UserContext inUserContext,
                                                                       @NotNull Map<String, Object> inOutWisEciMessageMap,
                                                                       @NotNull WorkInstruction inWorkInstruction,
                                                                       @Nullable WorkQueue inWorkQueue,
                                                                       @NotNull MessageCollector inOutMessageCollector,
                                                                       boolean inIsWiNeededToBeUpdated) {
        try {
            AutoDbWorkInstructionUtil.loadWisUpdateEciMessageMap(inOutWisEciMessageMap, inWorkInstruction, inWorkQueue, inIsWiNeededToBeUpdated);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("finished loading " + WI_S, inWorkInstruction.describeWi()));
            }
        } catch (BizViolation inBizViolation) {
            inOutMessageCollector.registerExceptions(inBizViolation);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("error loading WI(%s); bizViolation(%s)", inWorkInstruction.describeWi(), inBizViolation));
            }
        }
    }

    /**
     * The CHE assignment is checked first and the ITV assignment second. Either one with an
     * automated CHE is enough, and a null assignment simply counts as not linked.
     */
    private static boolean isWiLinkedToAgvOrAscWa(@NotNull final WorkInstruction inWi) {

        final WorkAssignment wiCheWorkAssignment = inWi.getWiCheWorkAssignment();

        if (hasAutomatedChe(wiCheWorkAssignment)) {
            return true;
        }

        final WorkAssignment wiItvWorkAssignment = inWi.getWiItvWorkAssignment();
        if (hasAutomatedChe(wiItvWorkAssignment)) {
            return true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("wiCheWorkAssignment(%s), wiItvWorkAssignment(%s), " + WI_S + " is not linked to an AGV/ASC/RTG WA",
                    wiCheWorkAssignment, wiItvWorkAssignment, inWi));
        }
        return false;
    }

    /**
     * Null-safe: a missing assignment or missing CHE gives false.
     */
    private static boolean hasAutomatedChe(WorkAssignment inWorkAssignment) {
        if (null != inWorkAssignment) {
            final Che wiCheWaChe = inWorkAssignment.getWorkassignmentChe();

            if (null != wiCheWaChe && wiCheWaChe.isAutomatedChe()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns on the first changed field found in the fields of interest; an empty iterable gives
     * false. For example, changed fields [WI_SEQUENCE] against the WI list gives true.
     */
    private static boolean isFieldIntersection(@NotNull Iterable<MetafieldId> inMetafieldIdsToCheck,
                                               @NotNull Collection<MetafieldId> inMetafieldIdsOfInterest) {
        boolean isIntersectionFound;
        for (MetafieldId id : inMetafieldIdsToCheck) {
            isIntersectionFound = inMetafieldIdsOfInterest.contains(id);
            if (isIntersectionFound) {
                return true;
            }
        }
        return false;
    }

    /**
     * Events are routed by type name. Only entity updates and deletions are handled; any other
     * type is logged at debug level and produces nothing.
     */
    private void loadEciMessagesForIBusEvent(@NotNull Collection<Map<String, Object>> inOutEciMessages, @NotNull IBusEvent inEvent) {
        String eventType = inEvent.getEventType();

        if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(eventType)) {
            loadEciMessagesForDbEntityUpdatedEvent(inOutEciMessages, inEvent);
        } else if (BusEventTypeEnum.DB_ENTITY_DELETED.getName().equals(eventType)) {
            loadEciMessagesForDbEntityDeletedEvent(inOutEciMessages, inEvent);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("NOTE: unhandled eventType(%s)", eventType));
            }
        }
    }

    /**
     * Runs in stages: gather candidate WI gkeys for the matching entity, stop on any collected
     * error or on an empty set, add companions and successors, then build one map per WI. Entity
     * names are matched exactly, and only the first matching branch runs.
     */
    private void loadEciMessagesForDbEntityUpdatedEvent(@NotNull Collection<Map<String, Object>> inOutEciMessages, @NotNull IBusEvent inEvent) {

        String eventPrimaryKeyName = inEvent.getPrimaryEntityName();
        Iterable<MetafieldId> metafieldIdList = Preconditions.checkNotNull(inEvent.getFields());
        Serializable eventPrimaryKeyValue = Preconditions.checkNotNull(inEvent.getEntityPrimaryKey());

        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        final IEciAdapter adapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(IEciAdapter.class, eciAdapterId);
        final UserContext eciUserContext = Preconditions.checkNotNull(adapter.getUserContext());
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

        // The set removes duplicates. For example, twins 10 and 11 found from one unit update,
        // which are also each other's companions, still produce one map each.
        final Collection<Serializable> wiGkeySet = new HashSet<Serializable>(16);

        if ("Unit".equals(eventPrimaryKeyName) && isFieldIntersection(metafieldIdList, UNIT_METAFIELDS_OF_INTEREST)) {
            loadWiGkeysForUnitUpdate(eciUserContext, messageCollector, wiGkeySet, eventPrimaryKeyValue);
        } else if ("UnitFacilityVisit".equals(eventPrimaryKeyName) && isFieldIntersection(metafieldIdList, UFV_METAFIELDS_OF_INTEREST)) {
            loadWiGkeysForUfvUpdate(eciUserContext, messageCollector, wiGkeySet, eventPrimaryKeyValue);
        } else if ("GoodsBase".equals(eventPrimaryKeyName) && isFieldIntersection(metafieldIdList, GOODSBASE_METAFIELDS_OF_INTEREST)) {
            loadWiGkeysForGoodsBaseUpdate(eciUserContext, messageCollector, wiGkeySet, eventPrimaryKeyValue);
        } else if ("WorkInstruction".equals(eventPrimaryKeyName) && isFieldIntersection(metafieldIdList, WI_METAFIELDS_OF_INTEREST)) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Processing %s for %s, as it contains the fields that requires sending it to ECI", inEvent.getEventType(), eventPrimaryKeyName));
            }

            wiGkeySet.add(eventPrimaryKeyValue);
            @SuppressWarnings("unchecked") final
            Map<MetafieldId, Object> wiNewLocPosition = (Map<MetafieldId, Object>) inEvent.getFieldValue(MovesField.WI_POSITION);
            // Position updates are written straight to the output collection and never pass
            // through the accumulator. They are produced only when the event carries a new WI
            // position.
            if (null != wiNewLocPosition) {
                loadMovePositionUpdateEciMessages(eciUserContext, messageCollector, eventPrimaryKeyValue, wiNewLocPosition, inOutEciMessages);
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("NOTE: unhandled event(%s)", getFormattedEvent(inEvent)));
            }
            return;
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(String.format("candidate WI(%s)", wiGkeySet));
        // One collected error from the gathering stage drops every WI update for this event.
        // Position-update messages already added before this point stay in the output.
        if (messageCollector.hasError()) {
            LOGGER.error(String.format(ERROR_S_DETECTED, CarinaUtils.convertToBizViolation(messageCollector)));
            return;
        }

        if (wiGkeySet.isEmpty()) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("before adding twinTandemCompanion");
        }

        // Companions are looked up only for the WIs gathered so far. Because they are merged after
        // the successor lookup, successors are not looked up for companions.
        Collection<Long> twinTandemCompanion = new HashSet<>();
        loadTwinTandemCompanion(wiGkeySet, eciUserContext, messageCollector, twinTandemCompanion);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("after adding twinTandemCompanion(%s)", twinTandemCompanion));
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("before loadVesselLoadSuccessorWiGkeys(%s)", wiGkeySet));
        }

        // The same set is passed as both the source and the destination of successor gkeys.
        VesselLoadWiSuccessorFinder.loadVesselLoadSuccessorWiGkeys(wiGkeySet, eciUserContext, messageCollector, wiGkeySet);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("after loadVesselLoadSuccessorWiGkeys(%s)", wiGkeySet));
        }

        if (!twinTandemCompanion.isEmpty()) {
            wiGkeySet.addAll(twinTandemCompanion);
        }

        // Each WI gets its own map and its own collector, so a failure on one WI skips only that
        // WI.
        for (Serializable wiGkey : wiGkeySet) {
            Map<String, Object> eciMessageMap = new HashMap<String, Object>(16);
            MessageCollector wiUpdatesMessageCollector = MessageCollectorFactory.createMessageCollector();
            loadWisUpdateEciMessageMapAndCollectExceptionsWiGk(wiGkey, inEvent, eciMessageMap, eciUserContext, wiUpdatesMessageCollector);
            if (wiUpdatesMessageCollector.hasError()) {
                LOGGER.error(String.format(ERROR_S_DETECTED, CarinaUtils.convertToBizViolation(wiUpdatesMessageCollector)));
                continue;
            }

            // An empty map means the WI was found ineligible, so nothing is sent for it.
            if (eciMessageMap.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("no ECI message(s) generated for WI(%s)", wiGkey));
                }
                continue;
            }

            if (_busEventGroupToEciMessageAccumulator == null) {
                inOutEciMessages.add(eciMessageMap);
            } else {
                try {
                    // If the accumulator rejects the map with IllegalStateException, the map is
                    // sent directly instead, so the message is kept.
                    _busEventGroupToEciMessageAccumulator.accept(inEvent, eciMessageMap);
                } catch (IllegalStateException illegalStateException) {
                    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(illegalStateException, "can't accept message"), illegalStateException);

                    inOutEciMessages.add(eciMessageMap);
                }
            }
        }
    }

    /**
     * For each WI, the gkeys of its tandem set are added when that set is non-empty; only
     * otherwise is its twin companion added. A WI in a tandem therefore never adds a twin. Missing
     * WIs are logged and skipped, and empty input returns without opening a transaction.
     */
    private static void loadTwinTandemCompanion(Collection<Serializable> inWiGkeys, UserContext inEciUserContext,
                                                MessageCollector inOutMessageCollector, Collection<Long> inOutTwinTandemCompanion) {
        if (inWiGkeys.isEmpty()) {
            return;
        }

        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {

                for (Serializable wiGkey : inWiGkeys) {
                    final WorkInstruction workInstruction = HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

                    if (null == workInstruction) {
                        LOGGER.error(String.format("work instruction not found for wiGkey(%s)", wiGkey));
                        continue;
                    }

                    Collection<WorkInstruction> tandemCompanion = workInstruction.getOtherWorkInstructionsInTandemSet();

                    if (!tandemCompanion.isEmpty()) {
                        inOutTwinTandemCompanion.addAll(tandemCompanion.stream().map(WorkInstructionHbr::getWiGkey).collect(Collectors.toSet()));
                    } else {

                        WorkInstruction twinCompanion = workInstruction.getTwinCompanion();
                        if (twinCompanion != null) {
                            inOutTwinTandemCompanion.add(twinCompanion.getWiGkey());
                        }
                    }
                }
            }
        };

        final PersistenceTemplate pt = new PersistenceTemplate(inEciUserContext);
        final MessageCollector mc = (MessageCollector) pt.invoke(persistenceCallback);
        MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
    }

    /**
     * Queries the ECS status row for this WI by gkey. A reply that is not a list counts as no
     * rows, which gives false, and more than one row throws a BizFailure. With one row, the stored
     * WORKQUEUE is compared with the WI's current queue name: for example, stored Q1 against
     * current Q2 gives true, and a null stored name gives false.
     */
    private static boolean isWiFoundInEcsWiStatusAndMovedToDifferentQueue(@NotNull final WorkInstruction inWi) {

        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");

        final EciMessageMutator eciMessageMap = new EciMessageMutator("wi_status_query_by_wi_ref")
                .setEciMessageField("eciAdapterId", eciAdapterId)
                .setEciMessageField("CONTAINERWIREF", inWi.getWiGkey());

        final IEciMapProcessor<?> autodbSparcsEciMessageRouter = AutoDbEciAdapter.getAutoDbSparcsEciMessageRouter();
        Object retrievedObject = autodbSparcsEciMessageRouter.processMap(eciMessageMap.getEciMessage());

        Collection<Map<String, Object>> wisAutoDb = Collections.emptyList();
        if (retrievedObject instanceof List) {
            //noinspection unchecked
            wisAutoDb = (Collection<Map<String, Object>>) retrievedObject;
        }
        List countOfwi = (List) wisAutoDb;

        if (countOfwi.isEmpty()) {
            return false;
        }

        if (countOfwi.size() > 1) {
            final String complaint = String.format("%s record(s) returned from(%s) for ECS WI(%s); should only be one",
                    countOfwi.size(), "wi_status_query_by_wi_ref", inWi.getWiGkey());
            LOGGER.error(complaint);

            throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
        }

        Map<String, Object> mapExistingWi = (Map<String, Object>) countOfwi.get(0);
        final String wiWqName = (String) mapExistingWi.get("WORKQUEUE");

        // The WI's queue is non-null here because this method is only reached after its caller has
        // checked the queue and its name.
        final boolean isMovedDiffWq = wiWqName != null && !wiWqName.equals(inWi.getWiWorkQueue().getWqName());
        if (isMovedDiffWq && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(WI_S_MOVED_TO_AN_S_WQ_S, inWi.describeWi(), inWi.getWiWorkQueue().getWqName(), wiWqName));
        }
        return isMovedDiffWq;
    }


    private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGenerator.class);

    /**
     * Fills the formatted event with event type, entity name, primary key and event id, in that
     * order.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String LOG_BUSEVENT_TYPE_KEY_VALUE_ID_TEMPLATE = "event(%s[%s:%s]) id(%s)";
    private static final String WI_MVSTG_S_ECS_ORDER_NOT_UPDATED = "but its move stage is (%s); the orders table will not be updated to new position";

    private static final String WI_S = "WI(%s)";
    private static final String WQ_S = "WQ(%s)";
    private static final String ECS_WQ_S = "ECS WQ(%s)";
    /**
     * Expands to "WI(%s) moved to an %s WQ(%s)", which takes three arguments: the WI, a qualifier
     * and the queue.
     */
    private static final String WI_S_MOVED_TO_AN_S_WQ_S = WI_S + " moved to an %s " + WQ_S;

    private static final String WI_S_INELIGIBLE = WI_S + " ineligible";
    private static final String WI_S_HAS = WI_S + " has";
    private static final String WI_S_MISSING_WA = WI_S + " missing WA";
    private static final String POS_CHANGED_TO_S = "position changed to(%s)";
    private static final String NO_AGVASC_ORDER_FOR = "no AGV/ASC_ORDERS found for ";
    /**
     * Used when a collector holds errors; the collector is converted to a BizViolation and printed
     * through this template.
     */
    private static final String ERROR_S_DETECTED = "error(s) detected(%s)";

    /**
     * Unit updates matter only when the goods or the goods-and-container weight change; other unit
     * fields are ignored.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final Collection<MetafieldId> UNIT_METAFIELDS_OF_INTEREST =
            Arrays.asList(InvField.UNIT_GOODS, InvField.UNIT_GOODS_AND_CTR_WT_KG);

    /**
     * A UFV update is processed only if it changes the stow factor, the arrival position, the door
     * direction or the intended outbound carrier.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final Collection<MetafieldId> UFV_METAFIELDS_OF_INTEREST =
            Arrays.asList(
                    InvField.UFV_STOW_FACTOR,
                    InvField.UFV_ARRIVE_POSITION,
                    InvField.UFV_DOOR_DIRECTION,
                    UnitField.UFV_INTENDED_OB_CV);

    /**
     * A WI update is processed when any of these fields changes. Of these, only a position change
     * also produces order position updates.
     */
    private static final Collection<MetafieldId> WI_METAFIELDS_OF_INTEREST =
            Arrays.asList(
                    MovesField.WI_POSITION,
                    MovesField.WI_SEQUENCE,
                    MovesField.WI_WORK_QUEUE,
                    MovesField.WI_MOVE_STAGE,
                    MovesField.WI_MOVE_KIND,
                    MovesField.WI_TWIN_INTENDED_CARRY,
                    MovesField.WI_TWIN_INTENDED_FETCH,
                    MovesField.WI_TWIN_INTENDED_PUT,
                    MovesField.WI_TWIN_WITH,
                    MovesField.WI_IS_TANDEM_WITH_NEXT,
                    MovesField.WI_IS_TANDEM_WITH_PREVIOUS,
                    MovesField.WI_IS_STRICT_LOAD,
                    MovesField.WI_DOOR_DIRECTION,
                    MovesField.WI_SUSPEND_STATE,
                    MovesField.WI_ASSIGNED_CHASS_ID);

    /**
     * A goods update is processed only when its hazardous flag changes.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final Collection<MetafieldId> GOODSBASE_METAFIELDS_OF_INTEREST =
            Collections.singletonList(InvField.GDS_IS_HAZARDOUS);

    /**
     * Compared with the external user id on a WI delete event to choose the revert message type
     * over the delete type.
     */
    private static final String XPS_USER_ID_FOR_REVERT_COMPLETED_MOVE = "REVERT_COMPLETED_WI";
}
