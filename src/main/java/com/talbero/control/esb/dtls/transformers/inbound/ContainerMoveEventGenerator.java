/*
 * Converts an inbound ContainerMoveEvent into at most one ECI bus event, which is added to the
 * caller's output collection. The event's move status is either a status update or a rejection.
 * Both paths use collectBaseAttributes to put the CHE ID and one or two WI gkeys into a fresh
 * per-call attribute map, and they record the event timestamp as the command time. Except for
 * PROCESSING, they then call getWaForCheAndWis to resolve the CHE work assignment from those WIs.
 * Bad gkeys or a WA that cannot be resolved are logged and the message is dropped with no output.
 * A missing timestamp, helper, user context or CHE ID is instead routed through failOnNull.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerIDBase;
import com.talbero.control.beans.dtls.ContainerMoveEvent;
import com.talbero.control.beans.dtls.ContainerMoveRejected;
import com.talbero.control.beans.dtls.ContainerMoveStatus;
import com.talbero.control.beans.dtls.ContainerMoveStatusBase;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance fields, only a static logger and two problem-detail constants, so each call
 * works on its own local map and state.
 */
public class ContainerMoveEventGenerator extends AbstractDtlsEventGenerator {

    @Override
    protected void handleTlsEvent(@NotNull Event inEvent,
                                  @NotNull String inAdapterId,
                                  @NotNull Collection<IBusEvent> inOutEvents)
            throws BizFailure {
        // The cast expects the caller to route only ContainerMoveEvent instances here; any other
        // Event subtype would throw ClassCastException.
        handleContainerMoveEvent((ContainerMoveEvent) inEvent, inAdapterId, inOutEvents);
    }

    private void handleContainerMoveEvent(@NotNull ContainerMoveEvent inEvent,
                                          @NotNull String inAdapterId,
                                          @NotNull Collection<IBusEvent> inOutEvents) {
        // The timestamp goes through failOnNull before the next line converts it. The conversion
        // goes from the XML calendar to GregorianCalendar and then to a java.util.Date.
        BaseTlsEventGeneratorUtils.failOnNull(inEvent.getTimestamp(), "no timestamp supplied in event");
        Date eventTimestamp = inEvent.getTimestamp().toGregorianCalendar().getTime();
        // The branch is chosen by the runtime subtype of the move status. A null status fails both
        // instanceof tests, so it ends in the info log like any unknown subtype, and no event is
        // produced.
        if (inEvent.getMoveStatus() instanceof ContainerMoveStatus) {
            handleContainerMoveStatusEvent((ContainerMoveStatus) inEvent.getMoveStatus(), eventTimestamp, inAdapterId, inOutEvents);
        } else if (inEvent.getMoveStatus() instanceof ContainerMoveRejected) {
            handleContainerMoveRejected((ContainerMoveRejected) inEvent.getMoveStatus(), eventTimestamp, inAdapterId, inOutEvents);
        } else {
            LOGGER.info("received unhandled type " + inEvent.getMoveStatus() + " of MoveStatus; ignoring the message");
        }
    }

    private void handleContainerMoveStatusEvent(@NotNull ContainerMoveStatus inMoveStatusEvent,
                                                @NotNull Date inEventTimestamp,
                                                @NotNull String inAdapterId,
                                                @NotNull Collection<IBusEvent> inOutEvents) {

        // The helper and user context are resolved per adapter id; the user context is needed
        // later for the WI lookup in getWaForCheAndWis.
        EciEventHelper eciEventHelper = BaseTlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no eciEventHelper, check adapterId");
        UserContext tlsUserContext = BaseTlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(), "no userContext available for (%s)", inAdapterId);

        // N4/ECS Long gkeys map to Strings in D-TLS
        Map<MetafieldId, Serializable> attrMap = new HashMap<>(1);
        // Fills ECI_CHE_ID, ECI_WI1_GKEY and possibly ECI_WI2_GKEY; a null result means the gkeys
        // were bad and was already logged, so nothing is emitted.
        List<String> wiGkeys = collectBaseAttributes(inMoveStatusEvent, attrMap);
        if (null == wiGkeys) {
            // The called method was logging.
            return;
        }

        // Container IDs are optional extras. They are copied only when there are one or two of
        // them and their count equals the WI gkey count. For example, 2 WI gkeys with 1
        // ContainerID gives a warning and no container attributes, but the event is still
        // generated.
        List<ContainerIDBase> ctrs = inMoveStatusEvent.getContainerID();
        if (ctrs.isEmpty()) {
            LOGGER.warn("received no ContainerID items; continuing without");
        } else if (ctrs.size() > 2) {
            LOGGER.warn("received too many (" + ctrs.size() + ") ContainerID items; continuing without");
        } else if (ctrs.size() != wiGkeys.size()) {
            LOGGER.warn("received " + ctrs.size() + " ContainerID items which does not match the number of ContainerMoveID items ("
                    + wiGkeys.size() + "); continuing without");
        } else {
            // Index 0 feeds ECI_AHT_CTR1_ID and index 1 feeds ECI_AHT_CTR2_ID. An entry that is
            // not a ContainerID is skipped on its own, and the other entry can still be stored.
            ContainerIDBase ctr1 = ctrs.get(0);
            if (ctr1 instanceof ContainerID) {
                attrMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, ((ContainerID) ctr1).getISOID());
            } else {
                LOGGER.warn("first item of the list not a ContainerID; continuing without");
            }
            if (ctrs.size() > 1) {
                ContainerIDBase ctr2 = ctrs.get(1);
                if (ctr2 instanceof ContainerID) {
                    attrMap.put(EciBizMetafield.ECI_AHT_CTR2_ID, ((ContainerID) ctr2).getISOID());
                } else {
                    LOGGER.warn("second item of the list not a ContainerID; continuing without");
                }
            }
        }

        // Use the event time stamp as the command time.
        attrMap.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, inEventTimestamp);

        // PROCESSING emits a dispatch event keyed by the CHE ID and needs no WA lookup. COMPLETED
        // and CANCELLED both need the WA gkey. Any other status is only logged.
        if (inMoveStatusEvent.getStatus() == ContainerMoveStatusEnum.PROCESSING) {
            // dispatched
            inOutEvents.add(eciEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, inMoveStatusEvent.getCHEID(), attrMap));
        } else if (inMoveStatusEvent.getStatus() == ContainerMoveStatusEnum.COMPLETED) {
            // ECI_CHE_ID was stored as a String by collectBaseAttributes, so the cast holds. A
            // null WA gkey means getWaForCheAndWis found nothing usable, so the message is
            // dropped.
            Long waGkey = getWaForCheAndWis(tlsUserContext, (String) attrMap.get(EciBizMetafield.ECI_CHE_ID), wiGkeys);
            if (waGkey == null) {
                // Logging done by getWaForCheAndWis().
                return;
            }
            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, waGkey, attrMap));
        } else if (inMoveStatusEvent.getStatus() == ContainerMoveStatusEnum.CANCELLED) {
            Long waGkey = getWaForCheAndWis(tlsUserContext, (String) attrMap.get(EciBizMetafield.ECI_CHE_ID), wiGkeys);
            if (waGkey == null) {
                // Logging done by getWaForCheAndWis().
                return;
            }
            // Cancellation and rejection both become ECI_AGV_ORDER_ABORTED; only this
            // problem-detail text, plus the problem code for rejections, tells them apart.
            attrMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, CANCELLED_BY_ECS);
            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, waGkey, attrMap));
        } else {
            LOGGER.info("unhandled type of ContainerMoveStatusEnum (" + inMoveStatusEvent.getStatus() + "); ignoring the message");
        }
    }

    /**
     * A rejection carries no container IDs, so only the base attributes and timestamp are used. A
     * WA lookup is always attempted, and on success an aborted event is emitted with the detail
     * text and reason code.
     */
    private void handleContainerMoveRejected(@NotNull ContainerMoveRejected inMoveStatusEvent,
                                             @NotNull Date inEventTimestamp,
                                             @NotNull String inAdapterId,
                                             @NotNull Collection<IBusEvent> inOutEvents) {

        EciEventHelper eciEventHelper = BaseTlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no eciEventHelper, check adapterId");
        UserContext tlsUserContext = BaseTlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(), "no userContext available for (%s)", inAdapterId);

        // N4/ECS Long gkeys map to Strings in D-TLS
        Map<MetafieldId, Serializable> attrMap = new HashMap<>(1);
        List<String> wiGkeys = collectBaseAttributes(inMoveStatusEvent, attrMap);
        if (null == wiGkeys) {
            // The called method was logging.
            return;
        }

        // Use the event time stamp as the command time.
        attrMap.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, inEventTimestamp);

        Long waGkey = getWaForCheAndWis(tlsUserContext, (String) attrMap.get(EciBizMetafield.ECI_CHE_ID), wiGkeys);
        if (waGkey == null) {
            // Logging done by getWaForCheAndWis().
            return;
        }
        attrMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, REJECTED_BY_ECS);
        // The reason code's enum name is stored as the problem code. name() is called directly, so
        // a rejection with no reason code throws NullPointerException here.
        attrMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inMoveStatusEvent.getReasonCode().name());
        inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, waGkey, attrMap));
    }

    /**
     * Looks up the WIs named by TLS and returns the CHE WA of the first WI found.
     * <ul>
     *   <li>If no WI is found, return null and log an error.</li>
     *   <li>If the first WI is not on a WA, return null and log a warning.</li>
     *   <li>Mismatches of the other WIs (other WA, other CHE, not dispatched) are only logged as warnings.</li>
     * </ul>
     */
    @Nullable
    private Long getWaForCheAndWis(UserContext inTlsUserContext,
                                   @NotNull String inCheId, @NotNull List<String> inWiGkeys) {

        // The collector is handed to loadValuesForWis, but its contents are not read afterwards in
        // this method.
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // Returns one ValueObject per WI found, with the listed fields. The WI treated as first is
        // the first result returned, which is not necessarily the first gkey sent by TLS.
        List<ValueObject> wiWaVao = EciConfigurationHelper.getEciBizFacade().loadValuesForWis(
                inTlsUserContext, mc, inWiGkeys,
                MovesField.WI_GKEY, MovesField.WI_EC_STATE_DISPATCH,
                MovesField.WI_CHE_WORK_ASSIGNMENT, MovesCompoundField.WI_CHE_SHORT_NAME,
                MovesCompoundField.WI_CHE_WA_CHE_SHORT_NAME, MovesCompoundField.WI_CHE_WA_MOVE_STATUS);
        if (wiWaVao.isEmpty()) {
            LOGGER.error("getWaForCheAndWis() found no WIs with the gkey(-s) " + inWiGkeys + "; ignoring the message");
            return null;
        }

        // Records the gkeys actually found so that the count-mismatch warning at the end can show
        // them next to the ones TLS sent.
        List<String> foundWiGkeys = new ArrayList<String>(wiWaVao.size());  // for use in some later warning

        // Deal with first WI in VO's array, to get its data and the default WA against which all other WIs should match.
        ValueObject vo = wiWaVao.get(0);
        Long wiGkey = vo.getFieldLong(MovesField.WI_GKEY);
        foundWiGkeys.add(String.valueOf(wiGkey));
        // Boolean.TRUE.equals counts both false and null as not dispatched, and either only
        // triggers a warning.
        if (!Boolean.TRUE.equals(vo.getFieldValue(MovesField.WI_EC_STATE_DISPATCH))) {
            LOGGER.warn("getWaForCheAndWis(): WI gkey=" + wiGkey + " is not showing as dispatched");
        }
        String wiCheId = vo.getFieldAsString(MovesCompoundField.WI_CHE_SHORT_NAME);
        // The CHE comparison ignores case, and a null CHE name in the result simply fails the test
        // and logs a warning.
        if (!inCheId.equalsIgnoreCase(wiCheId)) {
            LOGGER.warn("getWaForCheAndWis(): WI gkey=" + wiGkey + " dispatched CHE " + wiCheId
                    + " differs from " + inCheId + " in TLS msg");
        }

        // This first WI's WA gkey is the value finally returned. If it is null, the remaining
        // checks still run and only log, and null is returned at the end.
        Long waGkey = vo.getFieldLong(MovesField.WI_CHE_WORK_ASSIGNMENT);
        if (waGkey == null) {
            LOGGER.warn("getWaForCheAndWis(): WI gkey=" + wiGkey + " is not on any CHE WA");
        } else {
            WaStatusEnum waStatus = (WaStatusEnum) vo.getFieldValue(MovesCompoundField.WI_CHE_WA_MOVE_STATUS);
            // Any status other than ACCEPTED, including null, produces only a warning; the WA is
            // still used.
            if (waStatus != WaStatusEnum.ACCEPTED) {
                LOGGER.warn("getWaForCheAndWis(): WI gkey=" + wiGkey + " is on CHE WA gkey=" + waGkey + " with " + waStatus);
            }
            String wiWaCheId = vo.getFieldAsString(MovesCompoundField.WI_CHE_WA_CHE_SHORT_NAME);
            if (!inCheId.equalsIgnoreCase(wiWaCheId)) {
                LOGGER.warn("getWaForCheAndWis(): WI gkey=" + wiGkey + " is on CHE WA gkey=" + waGkey + " of CHE " + wiWaCheId
                        + ", which differs from " + inCheId + " in TLS msg");
            }
        }

        // Now deal with the rest of the WIs
        for (int otherWiIndex = 1; otherWiIndex < wiWaVao.size(); otherWiIndex++) {
            // Each other WI is checked against the same rules, and its mismatches are only logged.
            // waGkey is never replaced, so with two WIs on different WAs, the first result's WA is
            // returned.
            vo = wiWaVao.get(otherWiIndex);
            Long otherWiGkey = vo.getFieldLong(MovesField.WI_GKEY);
            foundWiGkeys.add(String.valueOf(otherWiGkey));
            if (!Boolean.TRUE.equals(vo.getFieldValue(MovesField.WI_EC_STATE_DISPATCH))) {
                LOGGER.warn("getWaForCheAndWis(): other WI gkey=" + otherWiGkey + " is not showing as dispatched");
            }
            String otherWiCheId = vo.getFieldAsString(MovesCompoundField.WI_CHE_SHORT_NAME);
            if (!inCheId.equalsIgnoreCase(otherWiCheId)) {
                LOGGER.warn("getWaForCheAndWis(): other WI gkey=" + otherWiGkey + " dispatched CHE " + otherWiCheId
                        + " differs from " + inCheId + " in TLS msg");
            }

            Long otherWaGkey = vo.getFieldLong(MovesField.WI_CHE_WORK_ASSIGNMENT);
            if (otherWaGkey == null) {
                LOGGER.warn("getWaForCheAndWis(): other WI gkey=" + otherWiGkey + " is not on any CHE WA");
            } else {
                // When the first WI had no WA, waGkey is null and equals() returns false, so every
                // other WI that has a WA also logs this mismatch.
                if (!otherWaGkey.equals(waGkey)) {
                    LOGGER.warn("getWaForCheAndWis(): other WI gkey=" + otherWiGkey + " is on CHE WA gkey=" + otherWaGkey
                            + " which differs from WA gkey=" + waGkey + " of WI gkey=" + wiGkey + "; ignoring the WA of other WI");
                    // The first WI's WA is kept; the mismatch is only logged.
                }
                WaStatusEnum otherWaStatus = (WaStatusEnum) vo.getFieldValue(MovesCompoundField.WI_CHE_WA_MOVE_STATUS);
                if (otherWaStatus != WaStatusEnum.ACCEPTED) {
                    LOGGER.warn("getWaForCheAndWis(): other WI gkey=" + otherWiGkey + " is on CHE WA gkey=" + otherWaGkey + " with " + otherWaStatus);
                }
                String otherWiWaCheId = vo.getFieldAsString(MovesCompoundField.WI_CHE_WA_CHE_SHORT_NAME);
                if (!inCheId.equalsIgnoreCase(otherWiWaCheId)) {
                    LOGGER.warn("getWaForCheAndWis(): other WI gkey=" + otherWiGkey + " is on CHE WA gkey=" + otherWaGkey +
                            " of CHE " + otherWiWaCheId + ", which differs from " + inCheId + " in TLS msg");
                }
            }
        }

        // For example, if TLS sent 2 gkeys and only 1 WI was found, both lists are logged. The
        // first WI's WA is still returned.
        if (inWiGkeys.size() != wiWaVao.size()) {
            LOGGER.warn("getWaForCheAndWis() found " + wiWaVao.size() + " WIs instead of the " + inWiGkeys.size() + " reported by TLS");
            LOGGER.warn("    WI gkeys supplied by TLS: " + inWiGkeys + ", WI gkeys found by N4: " + foundWiGkeys);
        }

        return waGkey;
    }

    /**
     * Put basic data into the map, for the events to be generated. Pass back WI gkeys for later use, if everything checks out.
     * A TLS message may mention one or two WIs.
     *
     * @param inMoveStatusEvent the base class shared by ContainerMoveStatus and ContainerMoveRejected
     * @param inAttrMap a non-null map that receives the CHE ID and the WI gkeys
     * @return the list of 1 or 2 WI gkeys as Strings, or null upon bad data
     */
    @Nullable
    private List<String> collectBaseAttributes(@NotNull ContainerMoveStatusBase inMoveStatusEvent,
                                               @NotNull Map<MetafieldId, Serializable> inAttrMap) {
        // The CHE ID from failOnNull is written to the map first; the callers later read it back
        // from ECI_CHE_ID for the WA lookup.
        String cheId = BaseTlsEventGeneratorUtils.failOnNull(inMoveStatusEvent.getCHEID(), "missing CHE ID");
        inAttrMap.put(EciBizMetafield.ECI_CHE_ID, cheId);

        // Only lists of size 1 or 2 pass. For example, ["123","abc"] stores WI1 as 123, then fails
        // on "abc" and returns null. The caller then drops the partly filled map.
        List<String> wiGkeys = inMoveStatusEvent.getContainerMoveID();
        if (wiGkeys.isEmpty()) {
            LOGGER.error("received no ContainerMoveID items; ignoring the message");
            return null;
        } else if (wiGkeys.size() > 2) {
            LOGGER.error("received too many ContainerMoveID items: " + wiGkeys + "; ignoring the message");
            return null;
        }
        try {
            // Long.valueOf also throws NumberFormatException for values outside the long range,
            // such as "9223372036854775808", so those are rejected the same way.
            inAttrMap.put(EciBizMetafield.ECI_WI1_GKEY, Long.valueOf(wiGkeys.get(0)));
        } catch (NumberFormatException ex) {
            LOGGER.error("expecting a numeric ContainerMoveID of type Long, found " + wiGkeys.get(0) + "; ignoring the message");
            return null;
        }
        if (wiGkeys.size() > 1) {
            try {
                inAttrMap.put(EciBizMetafield.ECI_WI2_GKEY, Long.valueOf(wiGkeys.get(1)));
            } catch (NumberFormatException ex) {
                LOGGER.error("expecting a numeric ContainerMoveID of type Long, found " + wiGkeys.get(1) + "; ignoring the message");
                return null;
            }
        }
        // The gkeys are returned as the original strings for the WI lookup; their parsed Long
        // values are held only in the map.
        return wiGkeys;
    }

    private static final Logger LOGGER = Logger.getLogger(ContainerMoveEventGenerator.class);

    /**
     * These texts are the ECI_ORDER_PROBLEM_DETAIL values for cancelled and rejected orders.
     */
    public static final String CANCELLED_BY_ECS = "Cancelled by ECS";
    public static final String REJECTED_BY_ECS  = "Rejected by ECS";

}
