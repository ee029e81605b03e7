/*
 * Translates equipment-control requests for a piece of container handling equipment (CHE) into
 * small XML messages and sends each one through the ECN4 message processor to the yard taken from
 * the caller's user context. Inbound traffic works differently: per-yard FromEcn4MsgProcessor
 * instances are looked up lazily and expose observables of update messages. The processors, and a
 * yard-id-to-scope index built from their keys, are state shared by these lookups. Every outbound
 * message gets a fresh MSID from one shared counter. Incoming payload strings are parsed by
 * delegating to an injected converter.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.bento.processor.CheJobs;
import com.talbero.argo.business.bento.processor.ICheJobListManager;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.xmlrdt.Ecn4MessageProcessor;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;

import rx.Observable;

public class EquipmentControlBizFacade implements IEquipmentControlBizFacade, InitializingBean {
    /**
     * Stores an unmodifiable view of the given map and rebuilds _yardToScope from its keys, so the
     * two fields stay in step. Collectors.toMap throws IllegalStateException when two scopes end
     * in the same last segment. In that case _fromEcn4MessageProcessors already holds the new map,
     * while _yardToScope keeps its previous value.
     */
    public void setFromEcn4MessageProcessors(@NotNull Map<String, FromEcn4MsgProcessor> inFromEcn4MessageProcessors) {
        _fromEcn4MessageProcessors = Collections.unmodifiableMap(inFromEcn4MessageProcessors);
        _yardToScope = _fromEcn4MessageProcessors.keySet().stream().collect(Collectors.toMap(
                // Map the last path segment of each scope (the yard id) to the full scope.
                scope -> {
                    // Example: "A/B/YARD1" splits into three parts, so the key becomes "YARD1".
                    // For "A/B/" trailing empty strings are dropped, so the key is "B". For "/"
                    // the array is empty, lastEntry is -1, and the key is the empty string.
                    String[] splitScope = scope.split("/");
                    int lastEntry = splitScope.length - 1;
                    String newScope = lastEntry >= 0 ?
                            splitScope[lastEntry] :
                            "";
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Setting the yard to scope to be %s", newScope));
                    }
                    return newScope;
                },
                scope -> scope));
    }

    /**
     * Starts at 0 and is read with incrementAndGet, so the first message carries MSID 1.
     * Concurrent senders never get the same id. An id is used up even when sendMessageToEcn4 later
     * fails to send.
     */
    private final AtomicLong _msId = new AtomicLong(0); // Generates ID's for ECN4 update messages.
    /**
     * Keyed by full scope path; read only through the keys in _yardToScope.
     */
    private Map<String, FromEcn4MsgProcessor> _fromEcn4MessageProcessors;
    private Map<String, ToEcn4MsgProcessor> _toEcn4MessageProcessors;
    /**
     * Maps the last path segment of each processor scope to that full scope. It stays null until
     * the first processor map is set, and getFromEcn4MsgProcessor uses that null to trigger
     * initial setup.
     */
    private Map<String, String> _yardToScope;
    private static final Logger LOGGER = Logger.getLogger(EquipmentControlBizFacade.class);

    private IRdtMessageConverter _rdtMessageConverter;
    private Ecn4MessageProcessor _ecn4MessageProcessor;

    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Merges the bootstrap's processors for the given yard path with those already held. putAll
     * runs after the bootstrap copy, so an existing processor wins when both have the same scope
     * key. The to-map is assigned directly. The from-map goes through setFromEcn4MessageProcessors
     * so the yard index is rebuilt as well.
     */
    protected void setMessageProcessors(@Nullable String inYardPath) {
        EquipmentControlBizFacadeBootstrap equipmentControlBizFacadeBootstrap = getEquipControlBizFacadeBootstrap(inYardPath);
        // Copied into a new HashMap, so later putAll calls never touch the bootstrap's own map.
        Map<String, FromEcn4MsgProcessor> fromEcn4MsgProcessorMap = new HashMap<>(equipmentControlBizFacadeBootstrap.getFromEcn4MessageProcessors());
        if (_fromEcn4MessageProcessors != null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("add the _fromECn4MessageProcessors to map: " + String.join(":", (_fromEcn4MessageProcessors.keySet())));
            fromEcn4MsgProcessorMap.putAll(_fromEcn4MessageProcessors);
        }

        Map<String, ToEcn4MsgProcessor> toEcn4MsgProcessorMap = new HashMap<>(equipmentControlBizFacadeBootstrap.getToEcn4MessageProcessors());
        if (_toEcn4MessageProcessors != null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("add the toECn4MessageProcessors to map: " + String.join(":", (_toEcn4MessageProcessors.keySet())));
            toEcn4MsgProcessorMap.putAll(_toEcn4MessageProcessors);
        }
        _toEcn4MessageProcessors = toEcn4MsgProcessorMap;

        setFromEcn4MessageProcessors(fromEcn4MsgProcessorMap);
    }

    private EquipmentControlBizFacadeBootstrap getEquipControlBizFacadeBootstrap(String inYardPath) {
        return new EquipmentControlBizFacadeBootstrap(inYardPath);
    }

    /**
     * Returns null when no processor can be found for the yard. That failure is only logged;
     * nothing is added to inOutMessageCollector.
     */
    @Override
    public Observable<EcUpdateMessage> getEcMsgObservable(@NotNull UserContext inUserContext,
                                                          @NotNull MessageCollector inOutMessageCollector,
                                                          @NotNull String inYardId) {
        FromEcn4MsgProcessor fromEcn4MsgProcessor = getFromEcn4MsgProcessor(inYardId);

        if (fromEcn4MsgProcessor != null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Getting a valid EcUpdateMessage observable");
            return fromEcn4MsgProcessor.getEcUpdateMessageObservable();
        } else {
            LOGGER.error("Unable to get an EcUpdateMessage observable");
            return null;
        }
    }

    /**
     * The job-list manager is fetched from Roastery by bean name on every call. A BizViolation is
     * registered on the collector and the method returns null instead of throwing.
     */
    @Override
    public Observable<CheJobs> getObservableForCheJobs(@NotNull UserContext inUserContext,
                                                       @NotNull MessageCollector inOutMessageCollector,
                                                       @NotNull Long inCheGkey) {
        try {
            ICheJobListManager cheJobListManager = (ICheJobListManager) Roastery.getBean("cheJobListManager");
            return cheJobListManager.getObservableForChe(inCheGkey);
        } catch (BizViolation inBizViolation) {
            inOutMessageCollector.registerExceptions(inBizViolation);
            return null;
        }
    }

    /**
     * Synchronized so that concurrent first requests for a yard do not rebuild the processor maps
     * at the same time. On first use, when the index is null, setup runs with a null yard path.
     * When the yard is simply unknown, setup runs with that yard id. After setup the yard may
     * still be absent, and the lookups below then return null. Any exception thrown during setup
     * is logged and also gives null.
     */
    private synchronized FromEcn4MsgProcessor getFromEcn4MsgProcessor(@NotNull String inYardId) {
        if (_yardToScope == null || !_yardToScope.containsKey(inYardId)) {
            // set up the message processor if it hasn't already been set up for this yard
            try {
                if (_yardToScope == null) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Clearing the message Processors");
                    setMessageProcessors(null);
                } else if (!_yardToScope.containsKey(inYardId)) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Setting the message processors for yard ID: " + inYardId);
                    setMessageProcessors(inYardId);
                } else {
                    // Not reached: the enclosing condition guarantees that one of the two branches
                    // above applies.
                    LOGGER.error("logicaly impossible to get here");
                }
            } catch (Exception inE) {
                LOGGER.error(inE);
                return null;
            }
        }

        // A missing yard after setup is reported here as a null scope rather than by an exception.
        String scope = _yardToScope.get(inYardId);
        if (scope == null) {
            LOGGER.error(String.format("Could not find scope for yard %s", inYardId));
            return null;
        }

        FromEcn4MsgProcessor fromEcn4MsgProcessor = _fromEcn4MessageProcessors.get(scope);
        if (fromEcn4MsgProcessor == null) {
            LOGGER.error(String.format("Could not find the toEcn4MsgProcessor for yard %s", inYardId));
            return null;
        }

        return fromEcn4MsgProcessor;
    }

    /**
     * The login, logout, availability and position messages all use type 2632 and differ only in
     * the user and position elements. Each value placed in a single-quoted attribute goes through
     * escapeXml, which also escapes apostrophes. For example, CHE id "A'1" is written as A&apos;1
     * and cannot close the attribute early.
     */
    @Override
    public void login(@NotNull UserContext inUserContext,
                      @NotNull MessageCollector inOutMessageCollector,
                      @NotNull String inYardId,
                      @NotNull String inCheId,
                      @NotNull String inUserId,
                      @NotNull String inPassword) {
        String xmlMsg = String.format("<message type='2632' MSID='%d'>" +
                        "  <che CHID='%s'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='%s' PASS='%s'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                StringEscapeUtils.escapeXml(inUserId),
                StringEscapeUtils.escapeXml(inPassword));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void logout(@NotNull UserContext inUserContext,
                       @NotNull MessageCollector inOutMessageCollector,
                       @NotNull String inYardId,
                       @NotNull String inCheId) {
        // Carries only the CHE id; the yard for routing comes from inUserContext inside
        // sendMessageToEcn4.
        String xmlMsg = String.format("<message type='2632' MSID='%d'>" +
                        "  <che CHID='%s'>" +
                        "    <user AVAL='X'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void makeAvailable(
            @NotNull UserContext inUserContext,
            @NotNull MessageCollector inOutMessageCollector,
            @NotNull String inYardId,
            @NotNull String inCheId) {
        String xmlMsg = String.format("<message type='2632' MSID='%d'>" +
                        "  <che CHID='%s'>" +
                        "    <user AVAL='A' />" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void makeUnAvailable(
            @NotNull UserContext inUserContext,
            @NotNull MessageCollector inOutMessageCollector,
            @NotNull String inYardId,
            @NotNull String inCheId) {
        String xmlMsg = String.format("<message type='2632' MSID='%d'>" +
                        "  <che CHID='%s'>" +
                        "    <user AVAL='U' PGRM='CHE'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void setChePosition(@NotNull UserContext inUserContext,
                               @NotNull MessageCollector inOutMessageCollector,
                               @NotNull String inYardId,
                               @NotNull String inCheId,
                               @NotNull String inChePosition) {
        // Sends the position and the AVAL='A' user element in one message under the same CHE.
        String xmlMsg = String.format("<message type='2632' MSID='%d'>" +
                        "  <che CHID='%s'>" +
                        "    <position PPOS='%s'/>" +
                        "    <user AVAL='A' />" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                StringEscapeUtils.escapeXml(inChePosition));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void requestJobList(@NotNull UserContext inUserContext,
                               @NotNull MessageCollector inOutMessageCollector,
                               @NotNull String inYardId,
                               @NotNull String inCheId,
                               int inNumberJobs) {
        // The job count is formatted with %d, so it is written as a plain number and needs no
        // escaping.
        String xmlMsg = String.format("<message type='2724' MSID='%d'>" +
                        "  <che CHID='%s'>" +
                        "    <joblist size='%d'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                inNumberJobs);

        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void selectJob(@NotNull UserContext inUserContext,
                          @NotNull MessageCollector inOutMessageCollector,
                          @NotNull String inYardId, @NotNull String inCheId,
                          @NotNull String inEquipmentId,
                          @NotNull Boolean inIsSwappableDelivery) {
        // inIsSwappableDelivery is auto-unboxed here, so it must not be null. true gives action
        // SelectEmptyDeliveryJob and false gives action A.
        String actionStr = inIsSwappableDelivery ?
                "SelectEmptyDeliveryJob" :
                "A";
        String xmlMsg = String.format("<message type='2630' MSID='%d'>" +
                        "  <che CHID='%s' action='%s'>" +
                        "   <container EQID='%s'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                actionStr,
                StringEscapeUtils.escapeXml(inEquipmentId));

        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void selectConfirmContainerJob(
            @NotNull UserContext inUserContext,
            @NotNull MessageCollector inOutMessageCollector,
            @NotNull String inYardId,
            @NotNull String inCheId,
            @NotNull String inEquipmentId,
            @NotNull Boolean inIsSwappableDelivery) {
        // Uses the same action choice as selectJob, but sends message type 2631 instead of 2630.
        String actionStr = inIsSwappableDelivery ? "SelectEmptyDeliveryJob" : "A";
        String xmlMsg = String.format("<message type='2631' MSID='%d'>" +
                        "  <che CHID='%s' action='%s'>" +
                        "   <container EQID='%s'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                actionStr,
                StringEscapeUtils.escapeXml(inEquipmentId));

        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void clearUserMessage(
            @NotNull UserContext inUserContext,
            @NotNull MessageCollector inOutMessageCollector,
            @NotNull String inCheId) {
        // The che element is self-closing and carries only the action, with no container or
        // position.
        String xmlMsg = String.format("<message type='2630' MSID='%d'>" +
                        "  <che CHID='%s' action='K'/>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    /**
     * Builds an optional position element from the job location, then nests it inside the
     * container element of a type-2630 message with action C.
     */
    @Override
    public void completeJob(@NotNull UserContext inUserContext,
                            @NotNull MessageCollector inOutMessageCollector,
                            @NotNull String inYardId,
                            @NotNull String inCheId,
                            @NotNull String inTargetEquipmentId,
                            @NotNull IEcJobPosition inLocation) {
        String slotOnCarriage = inLocation.getLocSlotOnCarriage();
        String nestedElement;
        // Switching on a String throws NullPointerException when the qualifier is null. Any
        // qualifier not listed falls to default, and no position element is written.
        switch (inLocation.getPositionQualifier()) {
            case "ITV":
            case "I":
                // For a carriage location, PPOS is the fixed value NO_SLOT. The slot goes into
                // TKPS and the location's position id goes into CHID.
                nestedElement = String.format("      <position PPOS='NO_SLOT' TKPS='%s' CHID='%s'/>", StringEscapeUtils.escapeXml(slotOnCarriage), StringEscapeUtils.escapeXml(inLocation.getPositionId()));
                break;
            case "Yard":
            case "Y":
            case "YardRow":
            case "YardTransTZ":
            case "YardRailStackTZ":
                // For a yard location, the position id becomes PPOS and TKPS is added only when a
                // slot is present. Example: id "A01" with an empty slot produces the element with
                // PPOS='A01' and nothing after it.
                nestedElement = String.format("      <position PPOS='%s'  %s/>", StringEscapeUtils.escapeXml(inLocation.getPositionId()), StringUtils.isEmpty(slotOnCarriage) ? "" : String.format("TKPS='%s'", StringEscapeUtils.escapeXml(slotOnCarriage)));
                break;
            case "T":
            default:
                nestedElement = "";
                break;
        }

        String xmlMsg = String.format("<message type='2630' MSID='%d'>" +
                        "  <che CHID='%s' action='C'>" +
                        "    <container EQID='%s'>%s" +
                        "    </container>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                StringEscapeUtils.escapeXml(inTargetEquipmentId),
                nestedElement);

        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void completeDeliveryEmptyJob(@NotNull UserContext inUserContext,
                                         @NotNull MessageCollector inOutMessageCollector,
                                         @NotNull String inCheId,
                                         @NotNull String inEquipmentId) {
        // The formId attribute and the fixed JPOS value CTR are constants; only the CHE and
        // equipment ids vary.
        String xmlMsg = String.format("<message type='2630' MSID='%d' formId='FORM_DISPATCH'>" +
                        "  <che CHID='%s' action='C'>" +
                        "    <container EQID='%s' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                StringEscapeUtils.escapeXml(inEquipmentId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void selectCtrForDeliveryEmptyJob(@NotNull UserContext inUserContext,
                                             @NotNull MessageCollector inOutMessageCollector,
                                             @NotNull String inYardId,
                                             @NotNull String inCheId,
                                             @NotNull String inTargetEquipmentId) {
        // Like selectJob with action A, except that this message also sets formId to
        // FORM_SELECT_EMPTY_DELIVERY.
        String xmlMsg = String.format("<message type='2630' MSID='%d' formId='FORM_SELECT_EMPTY_DELIVERY'>" +
                        "  <che CHID='%s' action='A'>" +
                        "   <container EQID='%s'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                StringEscapeUtils.escapeXml(inTargetEquipmentId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void setTruckConnected(@NotNull UserContext inUserContext,
                                  @NotNull MessageCollector inOutMessageCollector,
                                  @NotNull String inCheId) {
        // TRAL='Y' sits on the che element itself, next to an AVAL='A' user element.
        String xmlMsg = String.format("<message type='2632' MSID='%d' formId='FORM_TRUCK_TRAILER_SELECTION'>" +
                        "  <che CHID='%s' TRAL='Y'>" +
                        "   <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void carryContainerToDestForTruck(@NotNull UserContext inUserContext,
                                             @NotNull MessageCollector inOutMessageCollector,
                                             @NotNull String inCheId,
                                             @NotNull String inOriginOfContainer,
                                             @NotNull String inDestOfContainer,
                                             @NotNull EcUpdateType inEcObjectType) {
        // The empty string marks that no message was built, and the check below relies on it.
        String xmlMsg = "";
        // An empty truck is sent to the origin position, and a laden truck to the destination
        // position. Both use action B and differ only in formId.
        if (inEcObjectType.equals(EcUpdateType.TRUCK_EMPTY_TO_ORIGIN)) {
            xmlMsg = String.format("<message type='2630' MSID='%d' formId='FORM_TRUCK_EMPTY_TO_ORIGIN'>" +
                            "  <che CHID='%s' action='B'>" +
                            "   <position PPOS='%s'/>" +
                            "  </che>" +
                            "</message>",
                    _msId.incrementAndGet(),
                    StringEscapeUtils.escapeXml(inCheId),
                    StringEscapeUtils.escapeXml(inOriginOfContainer));
        } else if (inEcObjectType.equals(EcUpdateType.TRUCK_LADEN_TO_DEST)) {
            xmlMsg = String.format("<message type='2630' MSID='%d' formId='FORM_TRUCK_LADEN_TO_DEST'>" +
                            "  <che CHID='%s' action='B'>" +
                            "   <position PPOS='%s'/>" +
                            "  </che>" +
                            "</message>",
                    _msId.incrementAndGet(),
                    StringEscapeUtils.escapeXml(inCheId),
                    StringEscapeUtils.escapeXml(inDestOfContainer));
        }
        // For any other update type, nothing is sent and no MSID is used up. The error is only
        // logged, so the caller's collector shows no problem.
        if (!xmlMsg.isEmpty()) {
            sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
        } else {
            LOGGER.error("EcUpdateType not supported for sending ECN4 request for next job step: "+inEcObjectType.toString());
        }
    }

    @Override
    public void signalContainerLiftedForTruck(@NotNull UserContext inUserContext,
                                              @NotNull MessageCollector inOutMessageCollector,
                                              @NotNull String inCheId,
                                              @NotNull String inContainerId) {
        // Puts MSID before type in the attributes; that order changes nothing in the XML.
        String xmlMsg = String.format("<message MSID='%d' type='2630' formId='FORM_TRUCK_LADEN_AT_DEST'>" +
                        "  <che CHID='%s' action='ecn4web:signalLifted'>" +
                        "   <container EQID='%s'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                StringEscapeUtils.escapeXml(inContainerId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void cancelTargetJob(@NotNull UserContext inUserContext,
                                @NotNull MessageCollector inOutMessageCollector,
                                @NotNull String inYardId,
                                @NotNull String inCheId) {
        // Like clearUserMessage, this sends a self-closing che element; only the action differs.
        String xmlMsg = String.format("<message type='2630' MSID='%d'>" +
                        "  <che CHID='%s' action='X'/>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void createRehandle(@NotNull UserContext inUserContext,
                               @NotNull MessageCollector inOutMessageCollector,
                               @NotNull String inYardId, @NotNull String inCheId,
                               @NotNull String inRehandleEqId) {
        String xmlMsg = String.format("<message type='2630' MSID='%d'>" +
                        "  <che CHID='%s' action='M'>" +
                        "   <container EQID='%s'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                StringEscapeUtils.escapeXml(inRehandleEqId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void completeRehandleToGround(@NotNull UserContext inUserContext,
                                         @NotNull MessageCollector inOutMessageCollector,
                                         @NotNull String inYardId,
                                         @NotNull String inCheId,
                                         @NotNull String inRehandleEqId,
                                         @NotNull String inGroundLocation) {
        // The two %s slots around the position open and close a container element only when a
        // rehandle equipment id is given. Example: with id "C1" the position is nested inside
        // container C1. With an empty id the position sits directly under che.
        String xmlMsg = String.format("<message type='2630' MSID='%d'>" +
                        "  <che CHID='%s' action='M'>" +
                        "%s" +
                        "    <position PPOS='%s'/>" +
                        "%s" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                StringUtils.isEmpty(inRehandleEqId) ? "" : String.format("    <container EQID='%s'>", StringEscapeUtils.escapeXml(inRehandleEqId)),
                StringEscapeUtils.escapeXml(inGroundLocation),
                StringUtils.isEmpty(inRehandleEqId) ? "" : "    </container>"
        );
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    @Override
    public void cancelRehandle(@NotNull UserContext inUserContext,
                               @NotNull MessageCollector inOutMessageCollector,
                               @NotNull String inYardId,
                               @NotNull String inCheId,
                               @NotNull String inRehandleEqId) {
        // The namespaced action value is passed through as written, next to the escaped CHE and
        // container ids.
        String xmlMsg = String.format("<message type='2630' MSID='%d'>" +
                        "  <che CHID='%s' action='ecn4:cancelRehandle'>" +
                        "   <container EQID='%s'/>" +
                        "  </che>" +
                        "</message>",
                _msId.incrementAndGet(),
                StringEscapeUtils.escapeXml(inCheId),
                StringEscapeUtils.escapeXml(inRehandleEqId));
        sendMessageToEcn4(inUserContext, inOutMessageCollector, xmlMsg);
    }

    /**
     * Must be set before any of the payload parsing methods is called, because they dereference it
     * without a check.
     */
    public void setRdtMessageConverter(IRdtMessageConverter inRdtMessageConverter) {
        _rdtMessageConverter = inRdtMessageConverter;
    }

    /**
     * Must be set before any request method sends a message, because sendMessageToEcn4
     * dereferences it without a check.
     */
    public void setEcn4MessageProcessor(Ecn4MessageProcessor inEcn4MessageProcessor) {
        _ecn4MessageProcessor = inEcn4MessageProcessor;
    }

    @Override
    public IEcChe getLoginFromPayload(@NotNull UserContext inUserContext,
                                      @NotNull MessageCollector inOutMessageCollector,
                                      @NotNull String inMessagePayload) {
        // Parses with the same converter call as getUnavailableFromPayload, so both payloads
        // produce an IEcChe in the same way.
        return _rdtMessageConverter.getEcChe(inOutMessageCollector, inMessagePayload);
    }

    @Override
    public IEcChe getUnavailableFromPayload(@NotNull UserContext inUserContext,
                                            @NotNull MessageCollector inOutMessageCollector,
                                            @NotNull String inMessagePayload) {
        return _rdtMessageConverter.getEcChe(inOutMessageCollector, inMessagePayload);
    }

    @Override
    public IEcTargetPackage getTargetPackageFromPayload(@NotNull UserContext inUserContext,
                                                        @NotNull MessageCollector inOutMessageCollector,
                                                        @NotNull String inMessagePayload) {
        return _rdtMessageConverter.getEcTargetPackage(inOutMessageCollector, inMessagePayload);
    }

    @Override
    public List<String> getJobListFilterAndSorter(@NotNull UserContext inUserContext,
                                                  @NotNull MessageCollector inOutMessageCollector,
                                                  @NotNull String inMessagePayload) {
        return _rdtMessageConverter.getJobListFilterAndSorter(inOutMessageCollector, inMessagePayload);
    }

    /**
     * Routes the message to the yard-level gkey of the caller's scope coordinate. When that level
     * is absent, a SEVERE message is added and nothing is sent. Every exception from sending is
     * caught and turned into a collector message, so callers must check the collector rather than
     * expect an exception.
     */
    private void sendMessageToEcn4(UserContext inUserContext, MessageCollector inOutMessageCollector, String inXmlMessage) {
        // The cast assumes the yard-level coordinate is a Long; any other type would throw
        // ClassCastException before the try block.
        Long yardGkey = (Long) inUserContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue());
        if (yardGkey == null) {
            inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ArgoPropertyKeys.UNABLE_TO_SEND_RDT_MSG_NULL_YARD, null, null);
        } else {
            try {
                _ecn4MessageProcessor.sendXmlRdtMessage(inXmlMessage, yardGkey);
            } catch (BizViolation inBizViolation) {
                inOutMessageCollector.appendMessage(inBizViolation);
            } catch (BizFailure inBizFailure) {
                inOutMessageCollector.appendMessage(inBizFailure);
            } catch (Exception inException) {
                // Exceptions that are neither BizViolation nor BizFailure are wrapped as a
                // BizFailure so the collector can hold them.
                inOutMessageCollector.appendMessage(BizFailure.wrap(inException));
            }
        }
    }

    @Override
    public IEcJobList getJobListFromPayload(@NotNull UserContext inUserContext,
                                            @NotNull MessageCollector inOutMessageCollector,
                                            @NotNull String inMessagePayload) {
        // Like the other payload methods, this passes the collector through so the converter can
        // record parse problems there.
        return _rdtMessageConverter.getEcJobsList(inOutMessageCollector, inMessagePayload);
    }
}
