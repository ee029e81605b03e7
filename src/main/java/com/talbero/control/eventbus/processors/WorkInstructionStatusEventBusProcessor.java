/*
 * On a database update event for a work instruction, and only while the Teams ECI adapter is
 * enabled, this processor sends Teams two kinds of synchronous ESB messages. The first kind, sent
 * only when the event carries a new WI_POSITION, lists asc_orders and agv_orders maps for the
 * instruction and its next instruction; these are built by updateOrders,
 * populateTeamsOrdersDataToUpdateDestination and populateOrdersDataForWI. The second is a
 * work_instruction_status map built by populateData, which picks the path by move kind and may
 * first ask Teams for a work queue count. Both steps run their database reads in separate
 * PersistenceTemplate transactions and append their messages to the caller's MessageCollector, so
 * an error in either step stops the status send.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.teams.TeamsEciAdapter;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.teams.util.TeamsWorkInstructionUtil;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.transport.NullPayload;

/**
 * Event occurrence in Work Instruction table will trigger database lookup for all the values required populating the
 * Teams one or two payload messages. The teams client API endpoint to call depends on the type of WI_MOVE_KIND.
 *
 * if WI_MOVE_KIND is a yard move with an automated CHE or ITV, send to updateWiStatusFromN4Endpoint
 *
 * if WI_MOVE_KIND is Vessel based (Disch, Load, or shift) then send two messages. One message to query if there are
 * any records using selectCountOfQcWqStatusFromN4Endpoint, and the other with all columns to work_instruction_status
 * to updateWiStatusFromN4Endpoint
 *
 */
public class WorkInstructionStatusEventBusProcessor extends BaseEciEventBusProcessor {

    /**
     * Bean id returned by getAfterTestComponentBeanId.
     */
    private static final String WI_STATUS_EVENT_BUS_TEST_COMPONENT = "wiStatusEventBusTestComponent";

    /**
     * Runs the orders step first, then the status step, sharing one MessageCollector so that
     * errors from both are visible to the hasError check that guards the status send.
     */
    @Override
    public void process(@NotNull final IBusEvent inEvent,
                        @Nullable final Map inProperties,
                        @NotNull final MessageCollector inOutMessageCollector) {
        // When the Teams adapter class is not among the enabled adapter class names, the event is
        // dropped before any database access.
        if (!teamsAdapterIsActive()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("ignoring(%s)", inEvent));
            }
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Event begin to process " + inEvent);
        }
        // These asserts only run when the JVM has assertions enabled; otherwise a null key or
        // context goes on into the lookups below.
        assert BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) :
                "misconfiguration of event bus processor";

        final Serializable wiGkey = inEvent.getEntityPrimaryKey();
        assert wiGkey != null : "null WorkInstruction gkey";
        final UserContext userContext = inEvent.getUserContext();
        assert userContext != null : "null User Context";

        // update only if work instruction position changed
        final LocPosition wiNewLocPosition = (LocPosition)inEvent.getFieldValue(MovesField.WI_POSITION);
        // A null value means the event did not carry a new WI_POSITION, so the order destinations
        // are left alone; the status map is still built.
        if (wiNewLocPosition == null) {
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("wi(%s) position did not change", wiGkey));
            }
        } else {
            updateOrders(wiGkey,wiNewLocPosition,userContext,inOutMessageCollector);
        }
        // Runs even if updateOrders registered errors; those errors are already in the collector
        // and make the check below skip the status send.
        final Map<String, Object> map = populateData(wiGkey, userContext, inOutMessageCollector);

        // Covers messages from both steps, since each merges its transaction messages into this
        // collector.
        if (inOutMessageCollector.hasError()) {
            LOGGER.error("error(s) found " + inOutMessageCollector.toString());
            return;
        }
        // The map stays empty when the instruction is not eligible, for example a yard move
        // without an automated CHE, a vessel move with no work queue or a queue count of zero, or
        // any other move kind.
        if (map.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ECI WORK_INSTRUCTION_STATUS message map is empty for WI: "
                        + inEvent.getEntityPrimaryKey());
            }
        } else {
            // return this map to update to the teams database
            sendSynchronousNotificationToTeams("vm://updateWiStatusFromN4Endpoint",
                    "work_instruction_status", map);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("finished event bus process for work instruction and orders tables for WI: "
                        + inEvent.getEntityPrimaryKey());
            }
        }
    }

    /**
     * Returns the fixed bean id held in WI_STATUS_EVENT_BUS_TEST_COMPONENT.
     */
    @NotNull
    public String getAfterTestComponentBeanId() {
        return WI_STATUS_EVENT_BUS_TEST_COMPONENT;
    }

    /**
     * Loads the instruction inside a transaction and fills mapEciWI according to the move kind. A
     * YardMove is loaded through its CHE assignment, or else through its ITV assignment.
     * VeslDisch, VeslLoad and ShiftOnBoard need a work queue and, except in one case, a nonzero
     * Teams count for that queue. Any other kind leaves the map empty.
     */
    private Map<String, Object> populateData(@NotNull final Serializable inWiGkey,
                                             @NotNull final UserContext inUserContext,
                                             @NotNull final MessageCollector inOutMessageCollector) {
        final Map<String, Object> mapEciWI = new HashMap<>();
        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        final MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // load work instruction
                final WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().
                        get(WorkInstruction.class, inWiGkey);
                // The failure is raised inside the callback; any messages the template collects
                // are merged into the caller's collector at the end of this method.
                if (workInstruction == null) {
                    throw BizFailure.create(ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null,
                            "work instruction", inWiGkey);
                }
                final WiMoveKindEnum wiMoveKindEnum = workInstruction.getWiMoveKind();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(workInstruction + ", MoveStage=" +
                            workInstruction.getWiMoveStage().getName() + ", MoveKind = "+ wiMoveKindEnum.getName());
                }

                if (WiMoveKindEnum.YardMove == wiMoveKindEnum) {
                    // The CHE assignment is tried first. Only if it yields nothing is the ITV
                    // assignment tried, and if that also returns false the map stays empty.
                    if (!canLoadWiData(workInstruction, workInstruction.getWiCheWorkAssignment(), mapEciWI,
                            inOutMessageCollector)) {
                        //  If there is not a container movement context, then it can be an ITV Delivery
                        canLoadWiData(workInstruction, workInstruction.getWiItvWorkAssignment(), mapEciWI,
                                inOutMessageCollector);
                    }
                } else if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum) ||
                        WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum) ||
                        WiMoveKindEnum.ShiftOnBoard.equals(wiMoveKindEnum)){
                    // Check if the eci workQueue message has records populated, do not add work instruction if the
                    // eci workQueue does not have records yet.
                    final WorkQueue workQueue = workInstruction.getWiWorkQueue();
                    // The return only ends the callback, so the caller receives an empty map.
                    if (workQueue == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Wi(%s) is ineligible, no WQ", inWiGkey));
                        }
                        return;
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(workQueue + ", workqueue");
                    }
                    final WiMoveStageEnum wiMoveStageEnum = workInstruction.getWiMoveStage();
                    final WqTypeEnum wqTypeEnum = workQueue.getWqType();

                    // A discharge queue at FETCH_UNDERWAY skips the Teams count query and loads
                    // the data with a null work queue.
                    if (WqTypeEnum.DISCH.equals(wqTypeEnum) && WiMoveStageEnum.FETCH_UNDERWAY.equals(wiMoveStageEnum)) {
                        //  Send WI to Teams without checking the workqueue status
                        loadWiData(mapEciWI, workInstruction, null, inOutMessageCollector);
                    } else {

                        // Query payload holding only the queue name;
                        // sendSynchronousNotificationToTeams tags it with the
                        // work_instruction_status type before sending.
                        final Map<String, Object> mapWqStatus = new HashMap<>();
                        mapWqStatus.put("WORKQUEUE", workQueue.getWqName());

                        // This ESB round trip happens while the database transaction opened by the
                        // template is still running.
                        final Object objResultOfWorkqueueExist =
                                sendSynchronousNotificationToTeams("vm://selectCountOfQcWqStatusFromN4Endpoint",
                                        "work_instruction_status", mapWqStatus);

                        // A null reply and the Mule NullPayload marker are both treated as the
                        // queue having no record in Teams.
                        if (objResultOfWorkqueueExist == null || objResultOfWorkqueueExist instanceof NullPayload) {
                            //  No record exist for the workqueue
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Wi(%s) is ineligible (WQ(%s) count returned nothing)",
                                        inWiGkey, workQueue));
                            }
                            return;
                        }

                        // The reply is expected to be a list of row maps. For example, zero rows
                        // or two rows for the same queue name fail with ECI_PROCESSING_ERROR.
                        final List countOfWq = (List)objResultOfWorkqueueExist;
                        // There should only be one record per workqueue name (the primary key).
                        if (countOfWq.size() != 1) {
                            final String message = String.format("%s record(s) returned from(%s) for WQ(%s); should only be one",
                                    countOfWq.size(), "vm://selectCountOfQcWqStatusFromN4Endpoint", workQueue);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(message);
                            }
                            throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, message);
                        }

                        final Map<String, Object> mapExistingWq = (Map)countOfWq.get(0);
                        // A count of null or 0 adds nothing. A count of 1, for example, loads the
                        // instruction data together with this work queue.
                        Integer recNumber = EciMessageAccessor.getEciMessageFieldValue(Integer.class, mapExistingWq,
                                "COUNTQCWQSTATUS");
                        if (recNumber != null && recNumber != 0) {
                            loadWiData(mapEciWI, workInstruction, workQueue, inOutMessageCollector);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(workInstruction + "DONE loading wi.");
                            }
                        }
                    }
                }
            }
        });
        // Merges the transaction's messages so that process sees failures raised inside the
        // callback.
        MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
        return mapEciWI;
    }

    /**
     * Returns true only when the assignment has a CHE that reports itself as automated; loadWiData
     * has then been called. It still returns true if loadWiData only registered a BizViolation.
     */
    private boolean canLoadWiData(@NotNull final WorkInstruction inWorkInstruction,
                                  @Nullable final WorkAssignment inWaChe,
                                  @NotNull final Map<String, Object> inMapEciWI,
                                  @NotNull final MessageCollector inOutMessageCollector) {
        if (inWaChe == null) {
            return false;
        }
        // Only add YARD (CHE or ITV/AGV (a subtype of CHE)) work assignment that is "automated" (e.g., not manned).
        final Che che = inWaChe.getWorkassignmentChe();
        if (che == null || !che.isAutomatedChe()) {
            return false;
        }
        loadWiData(inMapEciWI, inWorkInstruction, null, inOutMessageCollector);
        return true;
    }

    /**
     * A BizViolation from the Teams utility is recorded in the collector instead of being thrown,
     * so the caller detects it through hasError rather than through an exception.
     */
    private static void loadWiData(@NotNull final Map<String, Object> inOutTeamsEciWIMessageMap,
                            @NotNull final WorkInstruction inWorkInstruction,
                            @Nullable final WorkQueue inWorkQueue,
                            @NotNull final MessageCollector inOutMessageCollector) {
        try {
            TeamsWorkInstructionUtil.loadTeamsEciWIData(inOutTeamsEciWIMessageMap, inWorkInstruction, inWorkQueue);
        } catch (final BizViolation inBizViolation) {
            inOutMessageCollector.registerExceptions(inBizViolation);
        }
    }
    /**
     * Gathers order update maps in a transaction, then sends them as one list to the
     * planned-destination endpoint; the ESB reply is not used.
     */
    private static void updateOrders(@NotNull final Serializable inWiGkey, @NotNull final LocPosition inWiNewPosition,
                                     @NotNull final UserContext inUserContext,
                                     @NotNull final MessageCollector inOutMessageCollector){
        final Collection<Map<String, Object>> eciOrdersList = new ArrayList<>();
        populateTeamsOrdersDataToUpdateDestination(inUserContext, inOutMessageCollector, inWiGkey, inWiNewPosition,
                eciOrdersList);

        // hasError looks at the whole collector, including anything registered before this call,
        // so earlier errors also suppress this send.
        if (inOutMessageCollector.hasError()) {
            LOGGER.error("error(s) found " + inOutMessageCollector);
            return;
        }
        // Nothing is sent when neither the instruction nor its next instruction produced an ASC or
        // AGV order map.
        if (eciOrdersList.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("list is empty for updating teams orders table");
            }
            return;
        }
        final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                "vm://updateOrdersPlannedDestinationFromN4Endpoint", eciOrdersList);
    }

    /**
     * Fills the given list with order maps: PLANNED_DESTINATION entries for this instruction, then
     * ORIGIN entries for the next instruction. Completed move stages produce none.
     */
    private static void populateTeamsOrdersDataToUpdateDestination(@NotNull final UserContext inUserContext,
                                                            @NotNull final MessageCollector inOutMessageCollector,
                                                            @NotNull final Serializable inWiGkey,
                                                            @NotNull final LocPosition inWiNewLocPosition,
                                                            @NotNull final Collection<Map<String, Object>> inOutEciOrdersList){
        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        final MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                final WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().
                        get(WorkInstruction.class, inWiGkey);
                if (workInstruction == null) {
                    throw BizFailure.create(ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null,
                            "work instruction", inWiGkey);
                }
                final WiMoveStageEnum wiMoveStage = workInstruction.getWiMoveStage();
                // At CARRY_COMPLETE, PUT_COMPLETE or COMPLETE the list stays empty, so
                // updateOrders sends nothing.
                if (WiMoveStageEnum.CARRY_COMPLETE.equals(wiMoveStage) ||
                        WiMoveStageEnum.PUT_COMPLETE.equals(wiMoveStage) ||
                        WiMoveStageEnum.COMPLETE.equals(wiMoveStage)) {
                    // If the move stage is at CARRY_COMPLETE, PUT_COMPLETE and COMPLETE, then the order
                    // should be closed, hence not updating the destination.

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("wi(%s) position changed to(%s), but the wi's move stage is (%s). " +
                                        "The orders table will not be updated to new position",
                                workInstruction, inWiNewLocPosition, wiMoveStage));

                    }
                } else {
                    try {
                        // The callback cannot throw the checked BizViolation, so it is wrapped in
                        // the unchecked BizFailure.
                        populateOrdersDataForWI(inUserContext, workInstruction, inOutEciOrdersList,
                                AscLocationChangeTypeEnum.PLANNED_DESTINATION);
                    } catch (final BizViolation inBizViolation) {
                        throw BizFailure.wrap(inBizViolation);
                    }

                    //if there is not any asc/agv records to be update for this wi's order table as destination , then
                    // no need to process work instruction's order to set the order's origin column. Because the order
                    // will not exist
                    if (inOutEciOrdersList.isEmpty()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("there is not any agv/asc_orders record for wi(%s) " +
                                    "will be updated,  so skipping the next work instruction's order(s) " +
                                    "updates. ", workInstruction));
                        }
                    } else {
                        // The next instruction is only reached when this instruction added at
                        // least one map. Because the list came in empty, that emptiness test
                        // reflects this instruction alone.
                        final WorkInstruction nextWorkInstruction = workInstruction.getNextWorkInstruction();
                        if (nextWorkInstruction == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("wi(%s) does not have any nextWI", workInstruction));
                            }
                        } else {
                            final LocPosition locPosition = nextWorkInstruction.getWiPosition();
                            // Checked only with assertions enabled; populateOrdersDataForWI
                            // rebuilds the value object from the next instruction itself.
                            assert (locPosition != null) : String.format("null locPositon for next WI(%s)",
                                    nextWorkInstruction.getWiGkey());
                            try {
                                // For the next instruction the order's origin is set instead of
                                // its planned destination.
                                populateOrdersDataForWI(inUserContext, nextWorkInstruction, inOutEciOrdersList,
                                        AscLocationChangeTypeEnum.ORIGIN);
                            } catch (final BizViolation inBizViolation) {
                                throw BizFailure.wrap(inBizViolation);
                            }
                        }
                    }
                }
            }
        });
        MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
    }

    /**
     * Adds up to two maps to the list: an asc_orders map when the instruction's CHE is an ASC with
     * a CHE work assignment, and an agv_orders map when its ITV is an AGV with an ITV work
     * assignment. For example, an instruction with both an ASC and an AGV, each assigned, adds two
     * maps.
     */
    private static void populateOrdersDataForWI(@NotNull final UserContext inUserContext,
                                                @NotNull final WorkInstruction inWorkInstruction,
                                                @NotNull final Collection<Map<String, Object>> inOutEciOrdersList,
                                                @NotNull final AscLocationChangeTypeEnum inAscChangeLocation) throws BizViolation{

        // These fields feed calculatePositionsForWi, the door direction transform and the AGV
        // destination below.
        final ValueObject wiValueObject = inWorkInstruction
                .getValueObject(new MetafieldIdList(MovesField.WI_MOVE_STAGE, MovesCompoundField.WI_WQ_SHIFT_POW_NAME,
                        MovesField.WI_GKEY, UnitField.WI_UFV_POS_LOC_TYPE, MovesField.WI_POSITION,
                        MovesField.WI_DOOR_DIRECTION, UnitField.WI_UFV_POS_BIN));
        assert wiValueObject != null : "wiValueObject is null";

        final Che cheAsc = inWorkInstruction.getWiChe();
        // Any CHE kind other than ASC, or no CHE, skips the asc_orders map.
        if (cheAsc != null && CheKindEnum.ASC.equals(cheAsc.getCheKindEnum())) {
            TeamsWorkInstructionUtil.calculatePositionsForWi(wiValueObject, inWorkInstruction, CheKindEnum.ASC);
            final WorkAssignment workAssignment = inWorkInstruction.getWiCheWorkAssignment();
            if (workAssignment != null) {
                final String doorDirection = (String) EciExtensionUtils.transformN4ToEci("teams1",
                        UnitField.UFV_DOOR_DIRECTION, wiValueObject);
                final EciMessageMutator eciMessageMutator = new EciMessageMutator("asc_orders")
                        .setEciMessageField("ASCORD_CHEID", cheAsc.getCheShortName())
                        .setEciMessageField("ASCORD_CONTAINERWIREF", inWorkInstruction.getWiGkey())
                        .setEciMessageField("ASCORD_WAREF", workAssignment.getWorkassignmentGkey())
                        .setEciMessageField("ASCORD_DOORDIRECTIONINYARD", doorDirection);
                // The location change type chooses which ASCORD column is set; the other one is
                // left out of the map.
                if (AscLocationChangeTypeEnum.PLANNED_DESTINATION.equals(inAscChangeLocation)) {
                    eciMessageMutator.setEciMessageField("ASCORD_PLANNEDDESTINATION",
                            wiValueObject.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION));

                } else if (AscLocationChangeTypeEnum.ORIGIN.equals(inAscChangeLocation)) {
                    eciMessageMutator.setEciMessageField("ASCORD_ORIGIN",
                            wiValueObject.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN));
                } else {
                    // Reachable only if a constant is added to AscLocationChangeTypeEnum without a
                    // branch here.
                    assert false : "impossible value see AscLocationChangeTypeEnum";
                }
                inOutEciOrdersList.add(eciMessageMutator.getEciMessage());
            } else {
                // A missing assignment is only logged at info level; nothing is added and no error
                // is registered.
                LOGGER.info(String.format("WI(%s) does not have any WorkAssignment for ASC(%s)", inWorkInstruction,
                        cheAsc.getCheShortName()));
            }
        }
        final Che cheItv = inWorkInstruction.getWiItv();
        if (cheItv != null && CheKindEnum.AGV.equals(cheItv.getCheKindEnum())) {
            // Positions are recalculated for the AGV only when ECI_WI_DESTINATION is not already
            // present, for instance when the ASC branch above did not run.
            if (!wiValueObject.isFieldPresent(EciBizMetafield.ECI_WI_DESTINATION)) {
                TeamsWorkInstructionUtil.calculatePositionsForWi(wiValueObject, inWorkInstruction, CheKindEnum.AGV);
            }
            final WorkAssignment workAssignment = inWorkInstruction.getWiItvWorkAssignment();
            if (workAssignment != null) {
                // The AGV destination and door direction are both derived from the same value
                // object used for the ASC map.
                final String agvDestination = TeamsWorkInstructionUtil.getAgvDestination(wiValueObject);
                final String doorDirection = (String) EciExtensionUtils.transformN4ToEci("teams1",
                        MovesField.WI_DOOR_DIRECTION, wiValueObject);
                final EciMessageMutator eciMessageMutator = new EciMessageMutator("agv_orders")
                        .setEciMessageField("AGVORD_CHEID", cheItv.getCheShortName())
                        .setEciMessageField("AGVORD_WAREF", workAssignment.getWorkassignmentGkey())
                        .setEciMessageField("AGVORD_PLANNEDDESTINATION", agvDestination)
                        .setEciMessageField("WI_GKEY", inWorkInstruction.getWiGkey())
                        .setEciMessageField("DEST_DOOR", doorDirection);
                inOutEciOrdersList.add(eciMessageMutator.getEciMessage());
            } else {
                LOGGER.info(String.format("WI(%s) does not have any WorkAssignment for AGV(%s)", inWorkInstruction,
                        cheItv.getCheShortName()));
            }
        }
    }

    /**
     * Tags the payload map with the ECI message type through a mutator wrapped around it, then
     * sends that same map synchronously to the CONTROL ESB configuration. Returns the raw reply,
     * which may be null.
     */
    @Nullable
    private static Object sendSynchronousNotificationToTeams(@NotNull final String inTeamsMessageEndpoint,
                                                 @NotNull final String inEciMessageType,
                                                 @NotNull final Map<String, Object> inOutMapPayload) {
        new EciMessageMutator(inOutMapPayload).setEciMessageType(inEciMessageType);
        final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        return esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                inTeamsMessageEndpoint, inOutMapPayload);
    }

    //  Check whether TeamsEciAdapter is in the list of active adapters
    private static boolean teamsAdapterIsActive() {
        // Compares by class name against the enabled adapter class names from
        // EciConfigurationHelper.
        return EciConfigurationHelper.getEnabledEciAdapterClassNames().contains(TeamsEciAdapter.class.getName());
    }

    /**
     * Selects which ASC order column populateOrdersDataForWI sets: ASCORD_ORIGIN or
     * ASCORD_PLANNEDDESTINATION.
     */
    private enum AscLocationChangeTypeEnum{
        ORIGIN,
        PLANNED_DESTINATION
    }

    /**
     * As a static field it is initialised when the class loads, before any method here runs, even
     * though it is declared last.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkInstructionStatusEventBusProcessor.class);
}
