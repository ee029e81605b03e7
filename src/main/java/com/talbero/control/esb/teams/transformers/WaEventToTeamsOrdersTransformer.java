/*
 * Turns a work-assignment bus event into ECI order messages for QC, AGV or ASC equipment and
 * appends them to the caller's collection. transformEsbMessage first loads four fields of the work
 * assignment (WA). It then loads either the work instructions (WIs) tied to that WA or its single
 * drive instruction (DI), and may fetch an unsolicited ECI command referenced by the WA
 * identifier. Those inputs decide the branch: a bypass-sequence message for expedite events, the
 * bare unsolicited order when nothing else exists, an AGV reposition order, a QC order, an AGV
 * order or an ASC order. Each database read runs in its own PersistenceTemplate transaction and
 * hands its values back as ValueSource holders; errors collected there become BizViolations. The
 * static command-to-order table and the ignored-status set are filled at class initialization and
 * only read afterwards.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.eci.EciCommandsToOrdersMap;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.teams.TeamsPositionHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IEciEsbMessageTransformer;
import com.talbero.control.esb.teams.util.TeamsQcWorkQueueStatusUtil;
import com.talbero.control.esb.teams.util.TeamsWorkInstructionUtil;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state. Apart from the interface method, every member is static and works only
 * on its arguments and the static tables at the end of the class.
 */
public class WaEventToTeamsOrdersTransformer implements IEciEsbMessageTransformer {

    /**
     * Desc    :
     * INPUT   : Unmarshalled bus message in the inEsbMessage parameter.
     * OUTPUT  : One or several ECI messages inserted into the inOutEciMessages Collection.
     * OPTIONS : (none)
     */
    @Override
    public void transformEsbMessage(@NotNull IBusEvent inEsbMessage, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
        // Retrieve the work assignment gkey.
        Long workAssignmentGkey = (Long) inEsbMessage.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
        // With assertions disabled, a null gkey is not caught here and is passed on to getWaValues
        // and the lookups that follow.
        assert workAssignmentGkey != null : "null work assignment gkey";

        // The gkey read above is taken to be the event's primary entity key, so the event must
        // concern a WorkAssignment; like the check above, this only runs when assertions are
        // enabled.
        assert ("WorkAssignment".equals(inEsbMessage.getPrimaryEntityName())) :
                String.format("wrong primary key type(%s)", inEsbMessage.getPrimaryEntityName());

        // Filled by loadWiOrDiValuesForWa with either WI holders or exactly one DI holder. Later
        // branches tell the two apart by whether DI_GKEY or WI_GKEY is set.
        Collection<ValueSource> wiOrDiValuesCollection = new LinkedList<ValueSource>();

        // Only these four fields are loaded into the WA holder. Later code reads the gkey, CHE
        // kind, move purpose and status from it, so any further WA field needed downstream must be
        // added to this array.
        ValueSource waValues = getWaValues(inEsbMessage.getUserContext(), workAssignmentGkey,
                new MetafieldId[]
                        {
                                ArgoField.WORKASSIGNMENT_GKEY,
                                ControlCompoundField.WA_CHE_KIND_ENUM,
                                ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
                                ArgoField.WORKASSIGNMENT_STATUS_ENUM
                        });
        // Get the work instruction values that are assigned to the work assignment.
        LOGGER.debug("retrieving work instruction(s) for: " + inEsbMessage);
        // Must run before any branch below, because the emptiness test, the DI test and the QC/AGV
        // checks all read this collection. It is loaded even for expedite events, which do not use
        // it.
        loadWiOrDiValuesForWa(inEsbMessage.getUserContext(), wiOrDiValuesCollection, waValues);

        // True only for PENDING_REJECTION and REJECTED. An ABORTED WA does not count and takes the
        // normal path. For matching statuses the unsolicited lookup is skipped, expedite events
        // are dropped, and AGV/ASC orders are built with status CANCELED instead of ENTERED.
        final boolean isPendingRejectionOrRejected = WAUPDATESTOIGNORE_STATUSENUMS.contains(waValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));

        // Expedite events never produce a regular order. They are either dropped for rejected WAs
        // or turned into one bypass-sequence message with flag YES, which fails unless the WA's
        // CHE kind is AGV.
        if (BusEventTypeEnum.ECI_EXPEDITE_WORKASSIGNMENT.getName().equals(inEsbMessage.getEventType())) {
            if (isPendingRejectionOrRejected) {
                LogUtils.forceLogAtInfo(LOGGER, String.format("ignored(%s) for rejected WA(%s)", inEsbMessage.getEventType(), workAssignmentGkey));
                return;
            }
            transformAgvIgnoreSequence(inOutEciMessages, waValues, true);
            return;
        }

        // Unsolicited commands are referenced through the work assignment identifier; the matching
        // command is fetched and turned into an order response.
        final Map<String, Object> unsolicitedCommand = isPendingRejectionOrRejected ? null : getUnsolicitedEciCommand(inEsbMessage);

        // Derived once here and reused by the no-WI branch and by the QC branch. The ASC branch
        // only uses whether a command was found, not this response.
        final Map<String, Object> unsolicitedOrderResponse;
        if (unsolicitedCommand == null) {
            unsolicitedOrderResponse = null;
        } else {
            // The command's ECIMESSAGETYPE selects the generator. For example, "qc_commands" maps
            // to QcOrderFromQcCommandGenerator. Any type missing from the static table, including
            // a null type, ends in the BizViolation below.
            final EciCommandsToOrdersMap eciCommandsToOrdersMap = ECI_COMMANDS_TO_ORDERS_MAP.get(unsolicitedCommand.get("ECIMESSAGETYPE"));
            if (eciCommandsToOrdersMap == null) {
                throw TeamsWorkInstructionUtil.newBizViolation(String.format("unsolicited ECI command detected for which no order response could be generated" +
                        " for work assignment(GKEY=%d): %s", workAssignmentGkey, unsolicitedCommand));
            }
            final IEciOrderFromEciCommandGenerator eciOrderFromEciCommandGenerator = eciCommandsToOrdersMap.getEciOrderFromEciCommandGenerator();

            // The generator names the order field that carries the key; after it builds the order
            // map, that field is filled with this WA's gkey so the order refers back to the WA.
            String sparcsPrimaryKeyField = eciOrderFromEciCommandGenerator.getOrderSparcsPrimaryKeyField();
            unsolicitedOrderResponse = eciOrderFromEciCommandGenerator.getNewEciOrderMap(unsolicitedCommand);

            // we make an assumption here that all unsolicited messages will result in orders with the SPARCS foreign key field referencing the WA in the DB.
            assert (unsolicitedOrderResponse.get(sparcsPrimaryKeyField) == null);

            // Overwrites the generator's key field with the WA gkey; the assertion above expects
            // the generator to have left it empty.
            unsolicitedOrderResponse.put(sparcsPrimaryKeyField, workAssignmentGkey);
        }

        // A rejected WA with no WIs skips this branch and falls through. In that case the size
        // test, the QC test and the WI message loading all do nothing. isAgvWiValuesCollection
        // returns true for an empty collection, so an AGV order is built with status CANCELED and
        // only the common fields.
        if (!isPendingRejectionOrRejected && (wiOrDiValuesCollection.isEmpty())) {
            LOGGER.debug("work instruction or drive instruction not found - unsolicited order case for event = " + inEsbMessage);
            LOGGER.debug("retrieved unsolicited ECI COMMAND: " + unsolicitedCommand);
            LOGGER.debug("returning standard ORDER for unsolicited ECI COMMAND: " + unsolicitedOrderResponse);
            // Without WIs and without an unsolicited command no order can be formed. This is
            // reported as an error rather than as empty output.
            if (unsolicitedOrderResponse == null) {
                throw TeamsWorkInstructionUtil.newBizViolation(String.format("ECI ORDER could not be generated for WA(%s) event without associated WI: %s", workAssignmentGkey, inEsbMessage));
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("returning ECI ORDER for WA(%s) without associated WI: %s", workAssignmentGkey, unsolicitedOrderResponse));
                }
                // The unsolicited order goes out unchanged apart from the WA key set above; no WI
                // or QC work queue data is attached.
                inOutEciMessages.add(unsolicitedOrderResponse);
                return;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("for WA(%d) retrieved wiOrDiValuesCollection(%s)", workAssignmentGkey, wiOrDiValuesCollection));
        }

        // A single holder carrying DI_GKEY is the AGV reposition or servicing case. Empty lists
        // are passed because a DI has no WI or QC work queue messages.
        if (wiOrDiValuesCollection.size() == 1 && wiOrDiValuesCollection.iterator().next().getFieldValue(ControlField.DI_GKEY) != null) {
            LOGGER.debug("submitting an AGV reposition");
            inOutEciMessages.add(createNewAgvOrdersMessageMap(
                    inEsbMessage,
                    wiOrDiValuesCollection,
                    Collections.<Map<String, Object>>emptyList(),
                    Collections.<Map<String, Object>>emptyList(),
                    isPendingRejectionOrRejected));
            return;
        }

        // Tested before the AGV branch. A WI whose CHE WA is QC-kind and is this WA therefore
        // becomes a QC order even when it also names an ITV WA.
        if (isQcRelatedWiCollection(workAssignmentGkey, wiOrDiValuesCollection)) {
            LOGGER.debug("generating QC order associated with work instruction");
            inOutEciMessages.add(newQcIdentifiedOrdersMessageMap(inEsbMessage, wiOrDiValuesCollection, unsolicitedOrderResponse));
            return;
        }

        // For AGV and ASC cases...
        // Get the work instruction messages and the QC work queue status messages for vessel moves.
        List<Map<String, Object>> eciWiMessageList = new LinkedList<Map<String, Object>>();
        List<Map<String, Object>> eciQcWorkQueueStatusList = new LinkedList<Map<String, Object>>();
        // Fills the two lists in place. The WI messages travel in the order's WI_CONTAINER field,
        // and the QC work queue status messages travel in the AGV order's QCWQ_CONTAINER field.
        loadQcWqStatusAndWiStatusMessageMaps(inEsbMessage.getUserContext(), eciWiMessageList, eciQcWorkQueueStatusList, wiOrDiValuesCollection);

        boolean isThisAnAgvWa = CheKindEnum.AGV.equals(waValues.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM));

        // Taken when the WA itself is an AGV, or when every WI names this WA as its ITV WA. The
        // second check throws, instead of returning false, if a matching WI's ITV kind is not AGV.
        if (isThisAnAgvWa || isAgvWiValuesCollection(workAssignmentGkey, wiOrDiValuesCollection)) {
            LOGGER.debug("generating AGV order");
            inOutEciMessages.add(createNewAgvOrdersMessageMap(
                    inEsbMessage,
                    wiOrDiValuesCollection,
                    eciWiMessageList,
                    eciQcWorkQueueStatusList,
                    isPendingRejectionOrRejected));
            return;
        }

        final boolean isUnsolicitedCommand = unsolicitedCommand != null;
        // Without an unsolicited command, an ASC order is sent only when the WA status is not
        // ACCEPTED. For example, an event for an ACCEPTED ASC WA adds nothing to the output.
        if (!(isOrderNeededForAscWa(waValues, isUnsolicitedCommand))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("not generating ASC order; not needed(%s, %s)", waValues, isUnsolicitedCommand));
            }
            return;
        }

        LOGGER.debug("generating ASC order");
        // The ASC builder requires exactly one WI and attaches eciWiMessageList as WI_CONTAINER.
        // QC work queue status messages loaded above are not sent on this path.
        inOutEciMessages.add(createNewAscOrdersMessageMap(inEsbMessage, waValues, wiOrDiValuesCollection, eciWiMessageList, isPendingRejectionOrRejected));
    }

    /**
     * Builds one agv_orders_bypass_sequence message holding the WA gkey and the flag as "YES" or
     * "NO". Any CHE kind other than AGV, including null, throws. The only caller here passes true.
     */
    private static void transformAgvIgnoreSequence(
            @NotNull Collection<Map<String, Object>> inOutEciMessages,
            @NotNull final ValueSource inWaValues,
            final boolean inBypassSequenceFlag)
            throws BizViolation {
        final Long waGkey = (Long) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
        final CheKindEnum cheKindEnum = (CheKindEnum) inWaValues.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        if (!CheKindEnum.AGV.equals(cheKindEnum)) {
            throw TeamsWorkInstructionUtil.newBizViolation(String.format("unsupported kind(%s) for WA(%s) for 'ignore sequence'", cheKindEnum, waGkey));
        }
        inOutEciMessages.add(new EciMessageMutator("agv_orders_bypass_sequence")
                .setEciMessageField("AGVORD_WAREF", waGkey)
                .setEciMessageField("AGVORD_BYPASSSEQUENCE", inBypassSequenceFlag ? "YES" : "NO")
                .getEciMessage());
    }

    /**
     * An unsolicited command always needs an order. Otherwise any status other than ACCEPTED,
     * including a null status, yields true.
     */
    private static boolean isOrderNeededForAscWa(@NotNull ValueSource inWaValues, boolean inUnsolicitedCommand) {
        if (inUnsolicitedCommand) {
            return true;
        }
        final WaStatusEnum waStatusEnum = (WaStatusEnum) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        return (!WaStatusEnum.ACCEPTED.equals(waStatusEnum));
    }



    /**
     * Desc : Builds the ECI work instruction messages for the input work instructions, plus QC work queue
     * status messages for vessel load/discharge work instructions that have an ITV work assignment.
     *
     * @param inUserContext                   user context for database operation
     * @param inOutEciWiMessages              output map list for ECI work instruction representations
     * @param inOutEciQcWorkQueueStatusMessages  output map list for ECI QC work queue status messages
     * @param inWiValuesCollection            input work instructions
     */
    private static void loadQcWqStatusAndWiStatusMessageMaps(
            @NotNull final UserContext inUserContext,
            @NotNull final Collection<Map<String, Object>> inOutEciWiMessages,
            @NotNull final Collection<Map<String, Object>> inOutEciQcWorkQueueStatusMessages,
            @NotNull final Collection<ValueSource> inWiValuesCollection)
            throws BizViolation {
        // With no WIs, both output lists stay untouched and no transaction is opened.
        if (inWiValuesCollection.isEmpty()) {
            return;
        }

        // All WIs are read in one transaction. BizViolations from the helpers are wrapped as
        // BizFailure because doInTransaction declares no checked exceptions. Failures reported
        // through the returned MessageCollector are turned into a BizViolation after the callback.
        final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        final MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                for (ValueSource wiValues : inWiValuesCollection) {
                    final Serializable wiGkey = (Serializable) wiValues.getFieldValue(MovesField.WI_GKEY);
                    // Holders without a WI gkey, such as DI holders, are skipped. A DI-only
                    // collection therefore yields no messages.
                    if (wiGkey == null) {
                        continue;
                    }
                    // The entity is loaded fresh by gkey, so the move kind, ITV WA and work queue
                    // reflect the current transaction rather than the earlier value holder.
                    final WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    WorkQueue workQueue = null;
                    final WiMoveKindEnum wiMoveKindEnum = workInstruction.getWiMoveKind();
                    // For vessel discharge or vessel load, we need to get the work queue that it's associated with.
                    if ((WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum) || WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum))
                            && (workInstruction.getWiItvWorkAssignment() != null)) {
                        workQueue = workInstruction.getWiWorkQueue();
                        if (workQueue == null) {
                            // A missing queue is only logged. The WI message is still produced,
                            // but no QC work queue status is added for it.
                            LOGGER.warn(String.format("no work queue found for vessel AGV move(%s)", workInstruction));
                        } else {
                            // Generate the QC WQ status to transmit.
                            final Map<String, Object> inOutTeamsEciQcWqStatusMessageMap = new HashMap<String, Object>();
                            try {
                                // Fills a fresh map per WI. Two WIs sharing a queue therefore
                                // produce two separate status messages.
                                TeamsQcWorkQueueStatusUtil.populateWqData(workQueue, inOutTeamsEciQcWqStatusMessageMap);
                            } catch (BizViolation inBizViolation) {
                                throw BizFailure.wrap(inBizViolation);
                            }
                            // Add the QC work queue status message too.
                            inOutEciQcWorkQueueStatusMessages.add(inOutTeamsEciQcWqStatusMessageMap);
                        }
                    }

                    // Generate the WI status, and add it to the list.
                    Map<String, Object> inOutTeamsEciWIMessageMap = new HashMap<String, Object>();
                    try {
                        TeamsWorkInstructionUtil.loadTeamsEciWIData(inOutTeamsEciWIMessageMap, workInstruction, workQueue);
                    } catch (BizViolation inBizViolation) {
                        throw BizFailure.wrap(inBizViolation);
                    }
                    // One WI message is added per WI that has a gkey, in collection order. The AGV
                    // builder reads the WORKQUEUE entry of the first one.
                    inOutEciWiMessages.add(inOutTeamsEciWIMessageMap);
                }
            }
        });

        // Any error collected during the transaction aborts the whole transformation; messages
        // already added to the output lists are not removed.
        if (messageCollector.hasError()) {
            String complaint = String.format("failure retrieving WI(s)/QC WQ(s) for(%s)", inWiValuesCollection);
            LOGGER.error(String.format("%s: %s", complaint, messageCollector));
            throw TeamsWorkInstructionUtil.newBizViolation(complaint, messageCollector);
        }
    }

    /**
     * Reads the WA identifier. Identifiers that are null, blank or do not start with
     * "unsolicited-eci" give null. Otherwise the identifier is split on ':' into prefix, type and
     * key. For example, "unsolicited-eci:asc_commands:42" gives type asc_commands and key 42. The
     * type selects an endpoint from ECI_COMMANDS_TO_ORDERS_MAP, which is then queried
     * synchronously through the ESB for that key. The reply must be a list holding exactly one
     * map.
     */
    @Nullable
    private static Map<String, Object> getUnsolicitedEciCommand(@NotNull final IBusEvent inWorkAssignmentBusEvent) throws BizViolation {
        final Long workAssignmentGkey = (Long) inWorkAssignmentBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);

        assert(workAssignmentGkey != null);

        // perform query
        final DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                .addDqField(ArgoField.WORKASSIGNMENT_IDENTIFIER)
                .addDqPredicate(PredicateFactory.pkEq(workAssignmentGkey));
        // The query filters on the primary key, so it yields zero or one row. Zero rows, or a null
        // result, goes to the else branch and throws.
        final QueryResult queryResult = CrudDelegate.doDomainQuery(inWorkAssignmentBusEvent.getUserContext(), dq).getQueryResult();

        if ((queryResult != null) && (queryResult.getTotalResultCount() == 1)) {
            final String eciCommandIdentifierString = (String) queryResult.getValue(0, ArgoField.WORKASSIGNMENT_IDENTIFIER);
            if (eciCommandIdentifierString == null || eciCommandIdentifierString.trim().isEmpty()
                    || (!eciCommandIdentifierString.startsWith("unsolicited-eci"))) {

                LOGGER.warn(String.format("unexpected unsolicited ECI command identifier(%s) for WA(%s)",
                        eciCommandIdentifierString, workAssignmentGkey));
                return null;
            }

            String eciCommandIdentifierType = null;
            Long eciCommandIdentifierKey = null;
            NumberFormatException caughtNumberFormatException = null;
            final String[] eciCommandIdentifierComponents = eciCommandIdentifierString.split(":");
            // With fewer than three components the key stays null; for example,
            // "unsolicited-eci:asc_commands" throws below with no cause attached. Components after
            // the third are ignored.
            if (eciCommandIdentifierComponents.length >= 3) {
                eciCommandIdentifierType = eciCommandIdentifierComponents[1];
                try {
                    eciCommandIdentifierKey = Long.valueOf(eciCommandIdentifierComponents[2]);
                } catch (NumberFormatException numberFormatException) {
                    caughtNumberFormatException = numberFormatException;
                }
            }

            // Both a missing key component and a non-numeric key end here. When parsing failed,
            // the NumberFormatException is attached as the cause.
            if (eciCommandIdentifierKey == null) {
                throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__INVARIANT_VIOLATION,
                        caughtNumberFormatException,
                        null,
                        ArgoField.WORKASSIGNMENT_IDENTIFIER,
                        new Object[]{String.format("invalid unsolicited ECI command identifier(%s) for WA(%s)",
                                eciCommandIdentifierString, workAssignmentGkey)});
            }

            // The type is the second component exactly as written; it must equal one of the two
            // keys in the static table, since HashMap lookup on strings is case-sensitive.
            final EciCommandsToOrdersMap eciCommandsToOrdersMap = ECI_COMMANDS_TO_ORDERS_MAP.get(eciCommandIdentifierType);
            if (eciCommandsToOrdersMap == null) {
                throw TeamsWorkInstructionUtil.newBizViolation(String.format("unrecognized ECI command message type(%s)", eciCommandIdentifierType));
            }
            final String eciCommandQueryEndpoint = eciCommandsToOrdersMap.getCommandQueryEndpoint();

            // The ESB client is fetched from the bean registry on each call rather than held in a
            // field.
            final IESBClient esbClient = (IESBClient)Roastery.getBean("esbClient");

            // Blocks until the endpoint replies; the parsed numeric key is sent as the
            // notification payload.
            final Object eciCommandResponse = esbClient.sendSynchronousNotification(
                    EsbConfigurationTypeEnum.CONTROL, eciCommandQueryEndpoint, eciCommandIdentifierKey);
            // Any other reply falls through to the throw: null, a non-list, an empty list, more
            // than one entry, or a non-map entry.
            if (eciCommandResponse instanceof List) {
                final List eciCommandResultList = (List)eciCommandResponse;
                if (eciCommandResultList.size() == 1) {
                    final Object eciCommandResultListEntry = eciCommandResultList.get(0);
                    if (eciCommandResultListEntry instanceof Map) {
                        return ((Map)eciCommandResultListEntry);
                    }
                }
            }

            // Reached only when the ESB reply did not match the expected one-map list; the
            // endpoint and the raw reply are included in the message.
            throw TeamsWorkInstructionUtil.newBizViolation(String.format("incompatible return value from ECI endpoint(%s): %s",
                    eciCommandQueryEndpoint, eciCommandResponse));

        } else {
            // Also reached when the result object itself is null; the count is then shown as null.
            final String complaint = String.format("unacceptable result count(%s) from query(%s) for WA(%s)",
                    (queryResult == null) ? null : queryResult.getTotalResultCount(), dq, workAssignmentGkey);
            throw TeamsWorkInstructionUtil.newBizViolation(complaint);
        }
    }


    /**
     * @param inWaGkey           Work assignment GKEY
     * @param inWiValuesIterator A collection of work instructions
     * @return True if all the WIs have the input work assignment as their AGV ITV work assignment
     */
    private static boolean isAgvWiValuesCollection(@Nullable final Serializable inWaGkey,
                                                   @NotNull final Iterable<ValueSource> inWiValuesIterator) throws BizViolation {
        // An empty collection returns true because the loop never runs. The first WI whose ITV WA
        // differs from the input returns false before the kind of any later WI is checked.
        for (ValueSource wiValues : inWiValuesIterator) {
            final Serializable itvWorkAssignmentGkey = (Serializable) wiValues.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
            // Compared with equals on the Serializable keys, so both must be of the same type
            // (Long against Long here) to match.
            if ((itvWorkAssignmentGkey == null) || (!itvWorkAssignmentGkey.equals(inWaGkey))) {
                return false;
            }
            // Only reached for a WI whose ITV WA is this WA, and here that WA's kind must be AGV.
            final CheKindEnum itvKindEnum = (CheKindEnum) wiValues.getFieldValue(ControlCompoundField.WI_ITV_WA_CHE_KIND_ENUM);
            if (!(CheKindEnum.AGV.equals(itvKindEnum))) {
                throw TeamsWorkInstructionUtil.newBizViolation(String.format("received ITV kind(%s) whereas only(AGV) is supported", itvKindEnum));
            }
        }
        return true;
    }

    /**
     * Desc         Returns true only if the input work instruction collection results in a QC work queue.
     *
     * @param inWorkAssignmentGkey  The work assignment GKEY, can be null.
     * @param inWiValuesCollection  A collection of WIs that are dispatched.
     */
    private static boolean isQcRelatedWiCollection(
            final @Nullable Serializable inWorkAssignmentGkey,
            final @NotNull Collection<ValueSource> inWiValuesCollection) {
        // An empty collection is never QC-related, so it falls through to the AGV or ASC tests.
        if (inWiValuesCollection.isEmpty()) {
            return false;
        }

        // Normally we'd be hitting this with a single container... but this could still
        // possibly be re-written to support multiple containers.
        for (ValueSource wiValues : inWiValuesCollection) {
            // If it's not associated with a QC WA.
            if (!(CheKindEnum.QC.equals(wiValues.getFieldValue(ControlCompoundField.WI_CHE_WA_CHE_KIND_ENUM)))) {
                return false;
            }

            // A null WA gkey skips this test, leaving only the QC-kind check. Here the caller
            // always passes the event's WA gkey.
            if ((inWorkAssignmentGkey != null) && (!inWorkAssignmentGkey.equals(wiValues.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT)))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Desc         Returns a QC order message map using the input work assignment event and the single input work instruction.
     *
     * @param inBusEvent                           The work assignment event that we are running the transformation for.
     * @param inWiValuesCollection                 The dispatched WIs; exactly one is supported.
     * @param inUnsolicitedEciQcOrderResponse      The order generated from the unsolicited QC command; required.
     */
    @NotNull
    private static Map<String, Object> newQcIdentifiedOrdersMessageMap(@NotNull IBusEvent inBusEvent,
                                                                       @NotNull Collection<ValueSource> inWiValuesCollection,
                                                                       @Nullable Map<String, Object> inUnsolicitedEciQcOrderResponse)
            throws BizViolation {
        // QC orders are built only on top of the unsolicited QC order; without one, this path
        // throws rather than producing an order from the WI alone.
        if (inUnsolicitedEciQcOrderResponse == null) {
            throw TeamsWorkInstructionUtil.newBizViolation(String.format("currently unsupported null unsolicited ECI QC COMMAND reference encountered" +
                    " in work assignment event: %s", inBusEvent));
        }
        // Only a single WI is supported. Zero WIs cannot reach here, because
        // isQcRelatedWiCollection returns false for an empty collection.
        if (inWiValuesCollection.size() != 1) {
            throw TeamsWorkInstructionUtil.newBizViolation(String.format("QC dispatch has %d WIs but only 1 supported currently", inWiValuesCollection.size()));
        }

        // Get the WI values - this is a desired destination for the moving unit.
        final ValueSource wiValues = inWiValuesCollection.iterator().next();

        // Create and populate a new ECI map with the required data.
        final Map<String, Object> newQcOrdersMessageMap = new HashMap<String, Object>(inUnsolicitedEciQcOrderResponse);

        // Sets the WI reference from the WI gkey and the WA reference from the event gkey; these
        // replace any values the generator already put in those fields.
        new EciMessageMutator(newQcOrdersMessageMap)
                .copyEciMessageField("QCORD_CONTAINERWIREF", wiValues, MovesField.WI_GKEY)
                .copyEciMessageField("QCORD_WAREF", inBusEvent, ArgoField.WORKASSIGNMENT_GKEY);

        return newQcOrdersMessageMap;
    }

    /**
     * Requires exactly one WI. It checks that the origin (unless absent or an ASC spreader) and
     * the destination are ASC positions. It takes truck positions and chassis offsets from the WI
     * holder, derives the vehicle type on each side from the WA move purpose, and assembles one
     * asc_orders message.
     */
    @NotNull
    private static Map<String, Object> createNewAscOrdersMessageMap(
            @NotNull IBusEvent inBusEvent,
            @NotNull ValueSource inWaValues,
            @NotNull Collection<ValueSource> inWiValuesCollection,
            @NotNull List<Map<String, Object>> inEciWiUpdatesMessageList,
            boolean inIsPendingRejectionOrRejected)
            throws BizViolation {
        if (inWiValuesCollection.size() != 1) {
            throw TeamsWorkInstructionUtil.newBizViolation(String.format("ASC dispatch has %d WIs but only 1 supported currently", inWiValuesCollection.size()));
        }

        // Get the WI values - this is a desired destination for the moving unit.
        final ValueSource wiValues = inWiValuesCollection.iterator().next();

        final UserContext userContext;
        final String destination;
        final Long wiGkey;

        destination = (String) wiValues.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION);
        // These checks only run with assertions enabled; a null destination would otherwise reach
        // isAscPosition below.
        assert destination != null : String.format("missing entry(%s) in WI value holder(%s)", EciBizMetafield.ECI_WI_DESTINATION, wiValues);

        wiGkey = (Long) wiValues.getFieldValue(MovesField.WI_GKEY);
        assert wiGkey != null : String.format("missing entry(%s) in WI value holder(%s)", MovesField.WI_GKEY, wiValues);

        userContext = inBusEvent.getUserContext();
        assert userContext != null : String.format("no user context in event bus message(%s)", inBusEvent);

        // The WI's door direction is converted into its ECI form through the extension mapping
        // named by the first argument.
        final String ascDoorDirectionInYard = (String) EciExtensionUtils.transformN4ToEci(
                "teams1", InventoryField.UFV_DOOR_DIRECTION, wiValues);

        final Number arrivalTruckPos = (Number) wiValues.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS);
        final String computedOriginTz = (String)wiValues.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);

        // shortValue keeps only the low 16 bits, so a position of 70000 would become 4464. Null
        // stays null so the field is sent empty.
        final Short origPosTruckShort = (arrivalTruckPos == null) ? null : Short.valueOf(arrivalTruckPos.shortValue());

        final Number departureTruckPos = (Number) wiValues.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_TRUCK_POS);
        final Short destPosTruckShort = (departureTruckPos == null) ? null : Short.valueOf(departureTruckPos.shortValue());

        final Number arrivalCenterToChassisBackMm = (Number) wiValues.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_CENTER_TO_CHASSIS_BACK_MM);
        // longValue drops any fraction, so 1234.9 mm becomes 1234. Null stays null.
        final Long origCenterToChsBackMm = arrivalCenterToChassisBackMm == null ? null : arrivalCenterToChassisBackMm.longValue();

        final Number departureCenterToChassisBackMm = (Number) wiValues.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_CENTER_TO_CHASSIS_BACK_MM);
        final Long destCenterToChsBackMm = departureCenterToChassisBackMm == null ? null : departureCenterToChassisBackMm.longValue();

        final String teamsOrigin;

        // An absent origin, or one that is an ASC spreader position, is sent as a null origin.
        if ((computedOriginTz == null) || TeamsPositionHelper.isAscSpreader(computedOriginTz)) {
            teamsOrigin = null;
        } else {
            teamsOrigin = computedOriginTz;
        }

        // Only an origin that survives the filter above is validated. The destination below is
        // always validated. An invalid position aborts the order with an EciFailure.
        if ((teamsOrigin != null) && (!TeamsPositionHelper.isAscPosition(teamsOrigin))) {
            throw newInvalidPositionGenerationException("ASC", teamsOrigin);
        }

        if (!TeamsPositionHelper.isAscPosition(destination)) {
            throw newInvalidPositionGenerationException("ASC", destination);
        }

        // Figure out whether it's an inbound, outbound, or intrablock job.
        final WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("waMovePurposeEnum(%s)", waMovePurposeEnum));
        }
        assert waMovePurposeEnum != null;

        // Vehicle type 0 means no vehicle.
        final short ascOrderOrigVehicleType;
        final short ascOrderDestVehicleType;
        // TRANSFER_OUT looks up the peer vehicle type for the destination side with flag true.
        // TRANSFER_IN looks it up for the origin side with flag false. INTRASTACK gives 0 on both
        // sides, and so does any other purpose, which also logs a warning.
        if (WaMovePurposeEnum.TRANSFER_OUT.equals(waMovePurposeEnum)) {
            ascOrderOrigVehicleType = 0;
            ascOrderDestVehicleType = getTeamsAscOrdersPeerVehicleType(userContext, wiGkey, true);
        } else if (WaMovePurposeEnum.TRANSFER_IN.equals(waMovePurposeEnum)) {
            ascOrderOrigVehicleType = getTeamsAscOrdersPeerVehicleType(userContext, wiGkey, false);
            ascOrderDestVehicleType = 0;
        } else if (WaMovePurposeEnum.INTRASTACK.equals(waMovePurposeEnum)) {
            ascOrderOrigVehicleType = 0;
            ascOrderDestVehicleType = 0;
        } else {
            LOGGER.warn(String.format("returning ASC_VEHICLETYPE_NONE because WA(%s) has unsupported WaMovePurposeEnum(%s)",
                    inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY), waMovePurposeEnum));
            ascOrderOrigVehicleType = 0;
            ascOrderDestVehicleType = 0;
        }

        // Same status rule as the AGV builder: only PENDING_REJECTION or REJECTED WAs give
        // CANCELED.
        final String orderStatus = inIsPendingRejectionOrRejected ? "CANCELED" : "ENTERED";

        // Order version 1 and command version 0 are fixed for every new order. The planned
        // completion time is set 60000 ms (one minute) after the moment the message is built. The
        // CHE id comes from the WI's CHE WA short name.
        final EciMessageMutator eciMessageMutator = new EciMessageMutator("asc_orders")
                .copyEciMessageField("ASCORD_CHEID", wiValues, ControlCompoundField.WI_CHE_WA_CHE_SHORT_NAME)
                .setEciMessageField("ASCORD_ORIGIN", teamsOrigin)
                .copyEciMessageField("ASCORD_CONTAINERID", wiValues, UnitField.WI_UNIT_ID)
                .setEciMessageField("ASCORD_STATUS", orderStatus)
                .setEciMessageField("ASCORD_PLANNEDDESTINATION", destination)
                .setEciMessageField("ASCORD_ORDERVERSION", 1L)
                .setEciMessageField("ASCORD_COMMANDVERSION", 0L)
                .setEciMessageField("ASCORD_CONTAINERWIREF", wiGkey)
                .copyEciMessageField("ASCORD_WAREF", inBusEvent, ArgoField.WORKASSIGNMENT_GKEY)
                .setEciMessageField("WI_CONTAINER", (Object) inEciWiUpdatesMessageList)
                .setEciMessageField("ASCORD_ORIGPOSTRUCK", origPosTruckShort)
                .setEciMessageField("ASCORD_DESTPOSTRUCK", destPosTruckShort)
                .setEciMessageField("ASCORD_ORIGCENTERTOCHSBACKMM", origCenterToChsBackMm)
                .setEciMessageField("ASCORD_DESTCENTERTOCHSBACKMM", destCenterToChsBackMm)
                .setEciMessageField("ASCORD_PLANNEDCOMPLETIONTIME", new Timestamp(System.currentTimeMillis() + 60000L))
                .setEciMessageField("ASCORD_DOORDIRECTIONINYARD", ascDoorDirectionInYard)
                .setEciMessageField("ASCORD_ORIGVEHICLETYPE", ascOrderOrigVehicleType)
                .setEciMessageField("ASCORD_DESTVEHICLETYPE", ascOrderDestVehicleType);

        return eciMessageMutator.getEciMessage();
    }

    /**
     * Only builds the failure; both callers throw the returned object themselves.
     */
    @NotNull
    private static EciFailure newInvalidPositionGenerationException(@NotNull final String inPositionType,
                                                                    @NotNull final String inOffendingTeamsPosition) {
        return EciFailure.createFailure(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
                String.format("invalid %s TEAMS position(%s) generated", inPositionType, inOffendingTeamsPosition));
    }

    /**
     * Loads the WI by gkey in its own transaction and asks TeamsWorkInstructionUtil for the peer
     * vehicle type in the given transfer direction. Any collected error is logged and 0 (no
     * vehicle) is returned, so the ASC order is still built.
     */
    private static short getTeamsAscOrdersPeerVehicleType(@NotNull final UserContext inUserContext,
                                                          @NotNull final Long inWiGkey,
                                                          final boolean inTransferOutFlag) {
        final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        final MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                final WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
                setResult(TeamsWorkInstructionUtil.getAscPeerVehicleTypeForWiAndTransferDirection(workInstruction, inTransferOutFlag));
            }
        });
        if (messageCollector.hasError()) {
            LOGGER.error(
                    String.format("returning ASC_VEHICLETYPE_NONE because query on WI(%s) generated error(s): %s", inWiGkey, messageCollector),
                    ArgoUtils.unWrapAsSingleBizViolation(messageCollector, MessageLevel.SEVERE));
            return 0;
        }
        // The transaction result is expected to be a Short, and it is unboxed on return.
        final Short teamsPeerVehicleType = (Short) persistenceTemplate.getResult();
        assert teamsPeerVehicleType != null;
        return teamsPeerVehicleType;
    }

    @Nullable
    private static String getAgvContainerId(@NotNull ValueSource inWiValues) {
        // For a WI the move stage does not mark as laden, whose origin is a QC transfer point, no
        // container id is sent. In every other case the WI's unit id is returned.
        if (!(TeamsWorkInstructionUtil.isCheLadenBasedOnMoveStage((WiMoveStageEnum) inWiValues.getFieldValue(MovesField.WI_MOVE_STAGE)))) {
            final String originTz = (String) inWiValues.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);
            if (TeamsPositionHelper.isQcTp(originTz)) {
                LOGGER.debug(String.format("returning NULL container ID for AGV job since destination is QCTP(%s)", originTz));
                return null;
            }
        }
        return (String) inWiValues.getFieldValue(UnitField.WI_UNIT_ID);
    }

    @Nullable
    private static Long getAgvWiRef(@NotNull ValueSource inWiValues) {
        // For a WI the move stage does not mark as laden, whose origin is a vessel position, no WI
        // reference is sent. In every other case the WI gkey is returned.
        if (!(TeamsWorkInstructionUtil.isCheLadenBasedOnMoveStage((WiMoveStageEnum) inWiValues.getFieldValue(MovesField.WI_MOVE_STAGE)))) {
            final String originTz = (String) inWiValues.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);
            if (TeamsPositionHelper.isVesselPosition(originTz)) {
                LOGGER.debug(String.format("returning NULL WI ref for AGV job since destination is VESSEL(%s)", originTz));
                return null;
            }
        }
        return (Long) inWiValues.getFieldValue(MovesField.WI_GKEY);
    }

    /**
     * Desc         Returns an AGV order message map using the input work assignment event and a work queue.
     *
     * @param inBusEvent                           The work assignment event that we are running the translator for.
     * @param inWiOrDiValuesCollection             The WIs that have been dispatched.
     * @param inEciWiUpdatesMessageList            The work instruction entries, to be posted through the API.
     * @param inEciQcWorkQueueStatusUpdatesMessageList The QC work queue status entries, to be posted through the API.
     */
    @NotNull
    private static Map<String, Object> createNewAgvOrdersMessageMap(
            @NotNull IBusEvent inBusEvent,
            @NotNull Collection<ValueSource> inWiOrDiValuesCollection,
            @NotNull List<Map<String, Object>> inEciWiUpdatesMessageList,
            @NotNull List<Map<String, Object>> inEciQcWorkQueueStatusUpdatesMessageList,
            boolean inIsPendingRejectionOrRejected)
            throws BizViolation {
        // Zero, one or two holders are accepted; three or more throw. With zero, only the common
        // fields below are set.
        final int numWIsOrDIs = inWiOrDiValuesCollection.size();
        if ((numWIsOrDIs < 0) || (numWIsOrDIs > 2)) {
            throw TeamsWorkInstructionUtil.newBizViolation(String.format("AGV dispatch has %d WIs but only 0 to 2 WIs are supported currently", numWIsOrDIs));
        }

        final Long waGkey = (Long) inBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);

        EciMessageMutator eciMessageMutator = new EciMessageMutator();

        // Fields common to all AGV orders.
        eciMessageMutator.setEciMessageType("agv_orders")
                .setEciMessageField("AGVORD_STATUS", inIsPendingRejectionOrRejected ? "CANCELED" : "ENTERED")
                .setEciMessageField("AGVORD_ORDERVERSION", 1L)
                .setEciMessageField("AGVORD_COMMANDVERSION", 0L)
                .setEciMessageField("AGVORD_WAREF", waGkey)
                .setEciMessageField("WI_CONTAINER", (Object) inEciWiUpdatesMessageList)
                .setEciMessageField("QCWQ_CONTAINER", (Object) inEciQcWorkQueueStatusUpdatesMessageList);

        if (numWIsOrDIs > 0) {
            Iterator<ValueSource> wiOrDiValuesCollectionIterator = inWiOrDiValuesCollection.iterator();

            final ValueSource wiOrDiValues1 = wiOrDiValuesCollectionIterator.next();
            // Only the first two holders are used, in the collection's iteration order, which
            // follows the order the WI query returned them.
            final ValueSource wiOrDiValues2 = (numWIsOrDIs < 2) ? null : wiOrDiValuesCollectionIterator.next();

            // The destination and order type come from the first holder only; the second holder
            // never changes them.
            final String agvDestination = TeamsWorkInstructionUtil.getAgvDestination(wiOrDiValues1);

            final String agvOrderType = TeamsWorkInstructionUtil.getAgvOrderType(wiOrDiValues1, agvDestination);


            // Work queue name for the AGV move, taken from the first WI message; null if there is none.
            final String workQueueName;
            // Empty for DI orders, and whenever loading produced no WI messages; the work queue
            // field is then null.
            if (inEciWiUpdatesMessageList.isEmpty()) {
                workQueueName = null;
            } else {
                workQueueName = (String) inEciWiUpdatesMessageList.get(0).get("WORKQUEUE");
            }


            // A WI gkey marks the holder as a WI. Otherwise it is taken to be the DI holder, whose
            // CHE is reached through the DI's WA.
            if (wiOrDiValues1.getFieldValue(MovesField.WI_GKEY) != null) {
                // A WI: the CHE comes from its ITV work assignment.
                eciMessageMutator.copyEciMessageField("AGVORD_CHEID", wiOrDiValues1, ControlCompoundField.WI_ITV_WA_CHE_SHORT_NAME)
                        .setEciMessageField("AGVORD_DESTDOOR1",
                                EciExtensionUtils.transformN4ToEci("teams1", MovesField.WI_DOOR_DIRECTION, wiOrDiValues1))
                        .setEciMessageField("AGVORD_CONTAINERWIREF1", getAgvWiRef(wiOrDiValues1));
            } else {
                // A DI: the CHE comes from the DI's work assignment.
                eciMessageMutator.copyEciMessageField("AGVORD_CHEID", wiOrDiValues1, DI_CHE_WA_CHE_SHORT_NAME);
            }

            // When the AGV heads to a QC transfer point, the bypass-sequence field is sent as
            // "NO". Otherwise it is left null.
            final boolean isVesselMove = TeamsPositionHelper.isQcTp(agvDestination);

            eciMessageMutator.setEciMessageField("AGVORD_PLANNEDDESTINATION", agvDestination)
                    .setEciMessageField("AGVORD_CONTAINERID1", getAgvContainerId(wiOrDiValues1))
                    .setEciMessageField("AGVORD_AGVORDERTYPE", agvOrderType)
                    .setEciMessageField("AGVORD_WORKQUEUE", workQueueName)
                    .setEciMessageField("AGVORD_BYPASSSEQUENCE", isVesselMove ? "NO" : null);

            // Second WI, if present.
            if ((wiOrDiValues2 != null) && (wiOrDiValues2.getFieldValue(MovesField.WI_GKEY) != null)) {
                // The second holder adds a container id, door direction and WI reference only when
                // it is a WI. It never changes the CHE id.
                eciMessageMutator.setEciMessageField("AGVORD_CONTAINERID2", getAgvContainerId(wiOrDiValues2))
                        .setEciMessageField("AGVORD_DESTDOOR2",
                                EciExtensionUtils.transformN4ToEci("teams1", MovesField.WI_DOOR_DIRECTION, wiOrDiValues2))
                        .setEciMessageField("AGVORD_CONTAINERWIREF2", getAgvWiRef(wiOrDiValues2));
            }
        }

        return eciMessageMutator.getEciMessage();
    }

    /**
     * Loads the WA by gkey in its own transaction and returns a value object holding only the
     * requested fields. Collected errors become one BizViolation.
     */
    @NotNull
    private static ValueSource getWaValues(@NotNull UserContext inUserContext, @NotNull final Serializable inWaGkey, @NotNull final MetafieldId[] inMetafieldIdArr) throws BizViolation {
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);

        MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                WorkAssignment workAssignment = WorkAssignment.hydrate(inWaGkey);
                setResult(workAssignment.getValueObject(new MetafieldIdList(inMetafieldIdArr)));
            }
        });

        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        return (ValueSource) persistenceTemplate.getResult();
    }

    /**
     * Follows one of two paths. An AGV WA with purpose ITV_REPOSITION or ITV_SERVICING gets at
     * most one DI holder: none when REJECTED or ABORTED, and a failure when no DI exists. Any
     * other WA gets a holder for every WI whose CHE WA or ITV WA is this WA. Results are appended
     * to the output only after the transaction succeeds.
     */
    private static void loadWiOrDiValuesForWa(
            @NotNull final UserContext inUserContext,
            @NotNull final Collection<ValueSource> inOutWiOrDiValues,
            @NotNull final ValueSource inWaValues)
            throws BizViolation {

        final Long workAssignmentGkey = (Long) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);

        LOGGER.debug("work assignment GKEY = " + workAssignmentGkey);

        final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        final MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                final Collection<ValueSource> wiOrDiValues = new LinkedList<ValueSource>();

                final CheKindEnum waCheKindEnum = (CheKindEnum) inWaValues.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
                final WaMovePurposeEnum waMovePurposeEnum =
                        (WaMovePurposeEnum) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
                final WaStatusEnum waStatus = (WaStatusEnum) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
                // Uses ABORTED and REJECTED, not the status set used by the caller. A
                // PENDING_REJECTION reposition WA therefore still looks up its DI.
                final boolean isRejectedOrAborted = (WaStatusEnum.ABORTED.equals(waStatus)) || (WaStatusEnum.REJECTED.equals(waStatus));

                if (CheKindEnum.AGV.equals(waCheKindEnum) &&
                        (WaMovePurposeEnum.ITV_REPOSITION.equals(waMovePurposeEnum)
                                || WaMovePurposeEnum.ITV_SERVICING.equals(waMovePurposeEnum))) {
                    LOGGER.debug(String.format("WA(%d) is an AGV reposition move ", workAssignmentGkey));
                    if (isRejectedOrAborted) {
                        // Rejected or aborted work assignments: no drive instructions are looked up.
                        LOGGER.debug(String.format("WA(%d) has status (%s), not finding drive instructions", workAssignmentGkey, waStatus.getKey()));
                        // An empty result leads the caller to the AGV path with no holders, which
                        // sends a bare AGV order.
                        setResult(wiOrDiValues);
                        return;
                    } else {

                        // A live reposition or servicing WA with no DI is treated as a processing
                        // failure.
                        final DriveInstruction driveInstruction = DriveInstruction.findBy(workAssignmentGkey);
                        if (driveInstruction == null) {
                            throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "reposition move with no drive instruction");
                        }

                        // Holds the DI's gkey, WA and status plus its WA's CHE gkey, short name
                        // and kind; the short name becomes AGVORD_CHEID for DI orders.
                        final ValueObject valueObject = driveInstruction.getValueObject(new MetafieldIdList(new MetafieldId[]{
                                ControlField.DI_WORK_ASSIGNMENT,
                                ControlField.DI_GKEY,

                                DI_CHE_WA_CHE_GKEY,
                                DI_CHE_WA_CHE_SHORT_NAME,
                                DI_CHE_WA_CHE_KIND_ENUM,

                                ControlField.DI_STATUS}));
                        // The DI entity and the WA's CHE kind are passed along with the holder, so
                        // position values derived from the entity are calculated in the same
                        // transaction.
                        TeamsWorkInstructionUtil.calculatePositionsForDi(valueObject, driveInstruction, waCheKindEnum);
                        wiOrDiValues.add(valueObject);
                        setResult(wiOrDiValues);
                        return;
                    }
                }

                // Matches a WI when this WA is either its CHE WA or its ITV WA. One query
                // therefore covers both sides, and a WI matching both predicates is still returned
                // once.
                final DomainQuery workInstructionQuery = QueryUtils.createDomainQuery("WorkInstruction")
                        .addDqPredicate(PredicateFactory.disjunction()
                                .add(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, workAssignmentGkey))
                                .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, workAssignmentGkey)));
                final List<WorkInstruction> wiList = (List<WorkInstruction>) getHibernateApi().findEntitiesByDomainQuery(workInstructionQuery);
                // With no matching WI, the result is an empty collection rather than a failure.
                if ((wiList != null) && (!wiList.isEmpty())) {
                    for (WorkInstruction workInstruction : wiList) {

                        // These fields feed the later checks and builders. The CHE and ITV WA keys
                        // and kinds drive the QC and AGV tests. The gkey, unit id, short names and
                        // door direction become order fields. The move stage decides the
                        // laden-based nulling of container ids and WI references.
                        final ValueObject valueObject = workInstruction.getValueObject(new MetafieldIdList(new MetafieldId[]{
                                MovesField.WI_CHE_WORK_ASSIGNMENT,
                                MovesField.WI_ITV_WORK_ASSIGNMENT,
                                MovesField.WI_MOVE_STAGE,

                                ControlCompoundField.WI_CHE_WA_CHE_KIND_ENUM,
                                ControlCompoundField.WI_ITV_WA_CHE_KIND_ENUM,

                                ControlCompoundField.WI_CHE_WA_CHE_GKEY,
                                ControlCompoundField.WI_ITV_WA_CHE_GKEY,

                                MovesField.WI_GKEY,

                                UnitField.WI_UNIT_ID,

                                ControlCompoundField.WI_CHE_WA_CHE_SHORT_NAME,
                                ControlCompoundField.WI_ITV_WA_CHE_SHORT_NAME,
                                MovesField.WI_DOOR_DIRECTION,

                                MovesCompoundField.WI_WQ_SHIFT_POW_NAME,

                                UnitField.WI_UFV_POS_LOC_TYPE,
                                UnitField.WI_UFV_POS_BIN,
                                UnitField.WI_UFV,
                                MovesField.WI_POSITION

                        }));
                        // Each WI holder gets the WA's move purpose, so helpers that receive only
                        // the WI holder can read it.
                        valueObject.setFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
                                inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM));

                        // Position values are calculated with the WA's CHE kind, so the same WI
                        // can give different positions depending on which WA the event is for.
                        TeamsWorkInstructionUtil.calculatePositionsForWi(valueObject, workInstruction, waCheKindEnum);
                        wiOrDiValues.add(valueObject);
                    }
                }

                setResult(wiOrDiValues);
            }
        });

        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }
        // The output is only appended to here, so on a collected error it is left unchanged.
        inOutWiOrDiValues.addAll((Collection<ValueSource>) persistenceTemplate.getResult());
    }


    /**
     * Compound ids that reach from a DI through its WA to CHE fields, matching the WI_CHE_WA_* ids
     * used for WIs.
     */
    private static final MetafieldId DI_CHE_WA_CHE_GKEY =
            MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_GKEY);

    private static final MetafieldId DI_CHE_WA_CHE_SHORT_NAME =
            MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_SHORT_NAME);

    private static final MetafieldId DI_CHE_WA_CHE_KIND_ENUM =
            MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_KIND_ENUM);

    private static final Logger LOGGER = Logger.getLogger(WaEventToTeamsOrdersTransformer.class);

    /**
     * Keyed by ECI command message type. It is used both for the type parsed from a WA identifier
     * and for the ECIMESSAGETYPE of the fetched command. Each entry pairs a command query endpoint
     * with the generator that turns that command into an order.
     */
    private static final Map<String, EciCommandsToOrdersMap> ECI_COMMANDS_TO_ORDERS_MAP = new HashMap<String, EciCommandsToOrdersMap>();
    static {
        ECI_COMMANDS_TO_ORDERS_MAP.put("qc_commands",
                new EciCommandsToOrdersMap("jdbc://selectQcCommandEntryQueryKey", new QcOrderFromQcCommandGenerator()));
        ECI_COMMANDS_TO_ORDERS_MAP.put("asc_commands",
                new EciCommandsToOrdersMap("jdbc://selectAscCommandEntryQueryKey", new AscOrderFromAscCommandGenerator()));
    }

    /**
     * WA statuses for which expedite events are dropped, the unsolicited command lookup is
     * skipped, and AGV or ASC orders are sent as CANCELED.
     */
    private static final Collection<WaStatusEnum> WAUPDATESTOIGNORE_STATUSENUMS = new HashSet<WaStatusEnum>(Arrays.asList(
            WaStatusEnum.PENDING_REJECTION,
            WaStatusEnum.REJECTED
    ));

}
