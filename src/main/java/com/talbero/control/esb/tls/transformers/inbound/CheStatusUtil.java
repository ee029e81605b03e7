package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.beans.tls.CHEModeEnum;
import com.talbero.control.beans.tls.CHEParkPositionBase;
import com.talbero.control.beans.tls.CHEStatus;
import com.talbero.control.beans.tls.CHEStatusEnum;
import com.talbero.control.beans.tls.LimpModeEnum;
import com.talbero.control.beans.tls.StackBase;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for converting <CheStatus/> messages to ECI "CHE" {@link IBusEvent}s.
 */
public final class CheStatusUtil {

    // ----------------------------------------------------
    /**
     * Ctor
     */
    private CheStatusUtil() {
    }

    // ----------------------------------------------------
    /**
     * Converts the specified TLS "CheStatus" XML document to ECI "CHE" {@link IBusEvent}s and
     * adds them to the specified Collection of {@link IBusEvent} objects.
     *
     * @param inCheStatus  TLS Object Model <CheStatus/> message
     * @param inTimeStamp  TLS message timestamp
     * @param inEciEventHelper {@link EciEventHelper}
     * @param inOutEvents  Collection of ECI {@link IBusEvent}s
     */
    static void handleCheStatus(
            @NotNull CHEStatus inCheStatus,
            @NotNull XMLGregorianCalendar inTimeStamp,
            @NotNull EciEventHelper inEciEventHelper,
            @NotNull Collection<IBusEvent> inOutEvents) {
        // CHEID, Operational and Mode must be present; park position and restrictions may be
        // absent and are handled as optional below.
        String cheId = TlsEventGeneratorUtils.failOnNull(inCheStatus.getCHEID(), "no CHEID element");
        CHEStatusEnum cheStatus = TlsEventGeneratorUtils.failOnNull(inCheStatus.getOperational(), "no Operational element");
        CHEModeEnum cheMode = TlsEventGeneratorUtils.failOnNull(inCheStatus.getMode(), "no Mode element");
        // A null restrictions list counts as "no restrictions": not limped, and lift status FULL.
        CHEParkPositionBase parkPos = inCheStatus.getParkPosition();
        List<LimpModeEnum> restrictions = inCheStatus.getRestrictions();
        UserContext userContext = TlsEventGeneratorUtils.failOnNull(inEciEventHelper.getUserContext(), "no user context");

        //Determine the kind of CHE
        CheKindEnum cheKind = BaseTlsEventGeneratorUtils.retrieveCheKind(cheId, inCheStatus, userContext);
        // The CHE kind picks the event type below, so a CHE the yard does not know is rejected
        // before any attributes are built.
        TlsEventGeneratorUtils.failOnNull(cheKind, "Unknown CHE %s received from TLS, check CHE existence in N4!", cheId);

        //Gather all CHE attributes
        Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>(6);
        // Status depends on both the operational flag and the restrictions, e.g. OPERATIONAL with
        // any restriction becomes ONLINEREPAIR.
        attrMap.put(ArgoField.CHE_STATUS_ENUM, convertTlsCheStatus2EciCheStatus(cheStatus, restrictions));
        attrMap.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheMode.toString());
        if (parkPos != null) {
            StackBase stackBase = parkPos.getParkPosition();
            LocPosition locPosition = AbstractTlsEventGenerator.convertEcs2EciPosition(userContext, stackBase, null, null, null);
            // Location, position name and time are set together or not at all. The time comes from
            // the message timestamp, not the local clock.
            if (locPosition != null) {
                ((Map) attrMap).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPosition);
                attrMap.put(ArgoField.CHE_LAST_POSITION, locPosition.getPosName());
                attrMap.put(ArgoField.CHE_LAST_TIME, inTimeStamp.toGregorianCalendar().getTime());
            }
        }

        //Determine the BusEventTypeEnum
        BusEventTypeEnum busEventType = null;
        // Only yard cranes and auto shuttles are supported. Any other kind leaves busEventType
        // null and is rejected by the check below.
        if (Che.isYardCrane(cheKind)) {
            busEventType = BusEventTypeEnum.ECI_ASC_STATUS_UPDATED;

        } else if (Che.isAutoShuttle(cheKind)) {
            busEventType = BusEventTypeEnum.ECI_AGV_STATUS_UPDATED;
            // Lift status is added only for auto shuttles; yard-crane events never carry it.
            attrMap.put(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, convertTlsRestrictions2CheLiftOperationalStatus(restrictions));
        }
        TlsEventGeneratorUtils.failOnNull(busEventType, "Unsupported cheKind %s for %s, check CHE configurations!", cheKind, cheId);

        //Convert TLS CheStatus message to ECI CHE IBusEvent
        inOutEvents.add(inEciEventHelper.createEciCheEvent(busEventType, cheId, attrMap));
    }

    // ----------------------------------------------------
    /**
     * Converts the TLS Object Model {@link CHEStatusEnum} to ECI {@link CheStatusEnum}.
     *
     * @param inCheStatus    {@link CHEStatusEnum} enum
     * @param inRestrictions list of {@link LimpModeEnum}s
     * @return {@link CheStatusEnum}
     */
    @NotNull
    private static CheStatusEnum convertTlsCheStatus2EciCheStatus(
            @NotNull CHEStatusEnum inCheStatus,
            @Nullable List<LimpModeEnum> inRestrictions) {
        // OPERATIONAL and HIBERNATING map alike: WORKING, or ONLINEREPAIR if limped.
        // NON_OPERATIONAL gives OUTOFSERVICE, or OFFLINEBREAKDOWN if limped. Any other value gives
        // OUTOFSERVICE whatever the restrictions.
        switch (inCheStatus) {
        case OPERATIONAL:
            return isLimped(inRestrictions) ? CheStatusEnum.ONLINEREPAIR : CheStatusEnum.WORKING;
        case NON_OPERATIONAL:
            return isLimped(inRestrictions) ? CheStatusEnum.OFFLINEBREAKDOWN : CheStatusEnum.OUTOFSERVICE;
        case HIBERNATING:
            return isLimped(inRestrictions) ? CheStatusEnum.ONLINEREPAIR : CheStatusEnum.WORKING;
        default:
            return CheStatusEnum.OUTOFSERVICE;
        }
    }

    // ----------------------------------------------------
    /**
     * Determines if the specified list of CHE {@link LimpModeEnum}s limit CHE performance?
     *
     * @param inRestrictions list of CHE {@link LimpModeEnum}
     * @return true if any of specified CHE {@link LimpModeEnum} values limit CHE performance
     */
    private static boolean isLimped(@Nullable List<LimpModeEnum> inRestrictions) {
        // Once any entry other than NO_RESTRICTIONS is seen, healthy stays false.
        // [NO_RESTRICTIONS, X] is limped, while null or empty is not. A null element throws
        // NullPointerException from the switch.
        boolean healthy = true;
        if (inRestrictions != null) {
            for (LimpModeEnum limpMode : inRestrictions) {
                switch (limpMode) {
                case NO_RESTRICTIONS:
                    healthy &= true;
                    continue;
                default:
                    healthy &= false;
                }
            }
        }
        return !healthy;
    }

    // ----------------------------------------------------
    /**
     * Converts the specified TLS Object Model {@link LimpModeEnum}s to ECI CHE Lift {@link CheLiftOperationalStatusEnum}.
     *
     * @param inRestrictions specified TLS Object Model {@link LimpModeEnum}s
     * @return {@link CheLiftOperationalStatusEnum}
     */
    @NotNull
    private static CheLiftOperationalStatusEnum convertTlsRestrictions2CheLiftOperationalStatus(
            @Nullable List<LimpModeEnum> inRestrictions) {
        // Only FULL or OUTOFSERVICE is ever returned. A single entry other than NO_RESTRICTIONS is
        // enough for OUTOFSERVICE.
        CheLiftOperationalStatusEnum liftStatus = CheLiftOperationalStatusEnum.FULL;
        if (inRestrictions != null) {
            for (LimpModeEnum limpMode : inRestrictions) {
                switch (limpMode) {
                case NO_RESTRICTIONS:
                    continue;
                default:
                    liftStatus = CheLiftOperationalStatusEnum.OUTOFSERVICE;
                }
            }
        }
        return liftStatus;
    }

}
