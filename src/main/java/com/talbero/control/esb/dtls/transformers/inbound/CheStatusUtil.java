package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.beans.dtls.CHELimpModeEnum;
import com.talbero.control.beans.dtls.CHEModeEnum;
import com.talbero.control.beans.dtls.CHEOperationalStatusEnum;
import com.talbero.control.beans.dtls.CHEStatus;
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

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DTLS CHE status handling for event generation.
 */
public final class CheStatusUtil {
    /**
     * Static helpers only, so no instances are created.
     */
    private CheStatusUtil() {
    }

    /**
     * Adds exactly one event on success. Every check runs before the collection is touched, so a
     * failure adds nothing. CHEID, Operational, Mode, user context and a known SC kind are all
     * required.
     */
    static void handleCheStatus(@NotNull final CHEStatus inCheStatus, @NotNull final XMLGregorianCalendar inTimeStamp, @NotNull final EciEventHelper inEciEventHelper, @NotNull final Collection<IBusEvent> inOutEvents) {
        String cheId = BaseTlsEventGeneratorUtils.failOnNull(inCheStatus.getCHEID(), "no CHEID element");
        CHEOperationalStatusEnum cheStatus = BaseTlsEventGeneratorUtils.failOnNull(inCheStatus.getOperational(), "no Operational element");
        CHEModeEnum cheMode = BaseTlsEventGeneratorUtils.failOnNull(inCheStatus.getMode(), "no Mode element");
        // This list may be null or empty, and both mean an unrestricted CHE.
        List<CHELimpModeEnum> restrictions = inCheStatus.getLimpMode();
        UserContext userContext = BaseTlsEventGeneratorUtils.failOnNull(inEciEventHelper.getUserContext(), "no user context");
        Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>(6);
        CheKindEnum cheKind = BaseTlsEventGeneratorUtils.retrieveCheKind(cheId, inCheStatus, userContext);
        // The kind is checked for null before the SC test, so an unknown CHE fails with its own
        // message rather than the unsupported-kind one.
        BaseTlsEventGeneratorUtils.failOnNull(cheKind, "Unknown CHE %s received from DTLS, check CHE existence in N4!", cheId);
        attrMap.clear();
        // For example, OPERATIONAL with one limp mode gives ONLINEREPAIR, and without limp modes
        // it gives WORKING.
        attrMap.put(ArgoField.CHE_STATUS_ENUM, convertTlsCheStatus2EciCheStatus(cheStatus, restrictions));
        attrMap.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheMode.toString());
        BusEventTypeEnum busEventType;
        // Only SC gets an event type and a lift status. Every other kind leaves the type null and
        // fails at the check below.
        if (cheKind == CheKindEnum.SC) {
            busEventType = BusEventTypeEnum.ECI_AGV_STATUS_UPDATED;
            attrMap.put(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, convertTlsRestrictions2CheLiftOperationalStatus(restrictions));
        } else {
            busEventType = null;
        }
        BaseTlsEventGeneratorUtils.failOnNull(busEventType, "Unsupported cheKind %s for %s, check CHE configurations!", cheKind, cheId);
        inOutEvents.add(inEciEventHelper.createEciCheEvent(busEventType, cheId, attrMap));
    }

    /**
     * Convert TLS CHE states to ECI CHE states.
     *
     * @param inCheStatus    TLS CHE status
     * @param inRestrictions TLS CHE limp modes
     * @return ECI CHE mode
     */
    @NotNull
    private static CheStatusEnum convertTlsCheStatus2EciCheStatus(@NotNull final CHEOperationalStatusEnum inCheStatus, @Nullable final List<CHELimpModeEnum> inRestrictions) {
        // HIBERNATING is mapped the same way as OPERATIONAL. Any constant not listed here becomes
        // OUTOFSERVICE whatever the limp modes are.
        switch (inCheStatus) {
            case HIBERNATING:
                return isLimped(inRestrictions) ? CheStatusEnum.ONLINEREPAIR : CheStatusEnum.WORKING;
            case NON_OPERATIONAL:
                return isLimped(inRestrictions) ? CheStatusEnum.OFFLINEBREAKDOWN : CheStatusEnum.UNAVAIL;
            case OPERATIONAL:
                return isLimped(inRestrictions) ? CheStatusEnum.ONLINEREPAIR : CheStatusEnum.WORKING;
            default:
                return CheStatusEnum.OUTOFSERVICE;
        }
    }

    /**
     * Check if any limp mode difference is not eligible for DTLS operation integration, so that CHE states
     * makes it non-operational as much as possible.
     *
     * @param inLimpList CHE limp mode list to check for DTLS integration
     * @return true if limp mode restricts ECI from proposing orders for integration.
     */
    private static boolean isLimped(@Nullable final List<CHELimpModeEnum> inLimpList) {
        // Every limp mode counts as a restriction, so a single entry makes this return true. A
        // null or empty list returns false.
        boolean healthy = true;
        if (inLimpList != null) {
            for (CHELimpModeEnum limpMode : inLimpList) {
                switch (limpMode) {
                    default:
                        healthy &= false;
                        break;
                }
            }
        }
        return !healthy;
    }

    /**
     * Convert TLS CHE limp mode to ECI CHE lift operational mode. null limp mode means normal CHE, not restricted.
     *
     * @param inRestrictions TLS CHE limp modes
     * @return CHE restrictions to CHE lift operational modes.
     * @see com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum
     */
    @NotNull
    private static CheLiftOperationalStatusEnum convertTlsRestrictions2CheLiftOperationalStatus(@Nullable final List<CHELimpModeEnum> inRestrictions) {
        // The status stays FULL unless at least one limp mode is present, in which case it becomes
        // OUTOFSERVICE.
        CheLiftOperationalStatusEnum liftStatus = CheLiftOperationalStatusEnum.FULL;
        if (inRestrictions != null) {
            for (CHELimpModeEnum limpMode : inRestrictions) {
                switch (limpMode) {
                    default:
                        liftStatus = CheLiftOperationalStatusEnum.OUTOFSERVICE;
                        break;
                }
            }
        }
        return liftStatus;
    }

    private static final Logger LOGGER = Logger.getLogger(CheStatusUtil.class);
}
