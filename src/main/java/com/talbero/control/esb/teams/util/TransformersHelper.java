/*
 * Converts TEAMS adapter values into N4 domain values: position strings into LocPosition, status
 * strings into CheStatusEnum, area status digits into stack impediment characters, AGV capability
 * strings into lift modes, and a QC bollard reference into a LocPosition anchored at yard XY
 * coordinates. The two position lookups run inside PersistenceTemplate transactions under the
 * TEAMS adapter's user context, and errors gathered by the MessageCollector are turned into
 * BizViolation. createLocPositionFromLocString first splits the string through the ECI
 * transformation and then hands the parts to getLocPosition. Both resolvePosition calls use the
 * shared 20ft length constant.
 */
package com.talbero.control.esb.teams.util;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.api.IArgoBerthModelUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.BollardLocation;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.vividsolutions.jts.geom.Point;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class for the Teams ESB Transformers
 */
public final class TransformersHelper {

    /**
     * Adapter ID of the TEAMS ECI adapter.
     */
    private static final String TEAMS_ADAPTER_ID = "teams1";

    /**
     * Creates LocPosition based on TEAMS string.
     */
    @Nullable
    public static LocPosition createLocPositionFromLocString(@Nullable final String inTeamsLastPositionString) {
        if (null != inTeamsLastPositionString) {
            // The ECI extension transformation for the TEAMS adapter maps the raw string onto the
            // CHE last-known-position field, and the result is read as a ValueSource carrying
            // location type, id and slot as compound fields.
            ValueSource teamsEciPositionVao = (ValueSource) EciExtensionUtils.transformEciToN4(TEAMS_ADAPTER_ID,
                                                                                               ArgoField.CHE_LAST_KNOWN_LOC_POS,
                                                                                               inTeamsLastPositionString);
            // Any of these three parts may come back null; getLocPosition checks for that and
            // yields null rather than failing.
            LocTypeEnum locTypeEnum = (LocTypeEnum) teamsEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE);
            String locId = (String)teamsEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID);
            String locSlot = (String)teamsEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_SLOT);
            try {
                IEciAdapter eciAdapter =
                                 EciConfigurationHelper.getEciConfiguration().getEciAdapter(IEciAdapter.class,
                                                                                            TEAMS_ADAPTER_ID);
                // The adapter's user context supplies the scope coordinate that getLocPosition
                // uses to find the facility.
                UserContext userContext = eciAdapter.getUserContext();
                // Checked only when assertions are enabled.
                assert userContext != null;
                return getLocPosition(userContext, locTypeEnum, locId, locSlot, inTeamsLastPositionString);
            } catch (BizViolation bizViolation) {
                // Catches a BizViolation from the adapter lookup and from getLocPosition's
                // converted transaction errors, logs it with the input string, and returns null
                // instead of propagating it.
                LOGGER.error(String.format(PROBLEM_MESSAGE_TEMPLATE, inTeamsLastPositionString, bizViolation.getMessage()),
                             bizViolation);
                return null;
            }
        } else {
            // A null input is only logged; control falls through to the final return null.
            LOGGER.warn(String.format("no N4 'locPosition' created for TEAMS 'last position' string(%s)", inTeamsLastPositionString));
        }

        return null;
    }

    /**
     * Gets CheStatusEnum based on TEAMS technical and operational statuses.
     */
    @NotNull
    public static CheStatusEnum getCheStatus(@NotNull CheKindEnum inCheKind, @Nullable String inTeamsTechnicalStatus, @Nullable String inTeamsOperationalStatus){
        // UNKNOWN is returned when either status is null or a value is not recognized.
        CheStatusEnum result = CheStatusEnum.UNKNOWN;

        // The null checks run before the OFFLINE test, so (null, "OFFLINE") still yields UNKNOWN.
        if(null == inTeamsTechnicalStatus) {
            LOGGER.warn("technical status is null");
        } else if(null == inTeamsOperationalStatus) {
            LOGGER.warn("operational status is null");
        } else {
            // Operational status decides first: ("RED", "OFFLINE") gives UNAVAIL, because the
            // technical colour is consulted only under AUTOMATIC, where ("RED", "AUTOMATIC") gives
            // OUTOFSERVICE.
            if("OFFLINE".equals(inTeamsOperationalStatus)) {
                result = CheStatusEnum.UNAVAIL;
            } else if("AUTOMATIC".equals(inTeamsOperationalStatus)) {
                if("GREEN".equals(inTeamsTechnicalStatus)) {
                    result = CheStatusEnum.WORKING;
                } else if("YELLOW".equals(inTeamsTechnicalStatus)) {
                    result = CheStatusEnum.ONLINEREPAIR;
                } else if("RED".equals(inTeamsTechnicalStatus)) {
                    result = CheStatusEnum.OUTOFSERVICE;
                } else {
                    // inCheKind is used only in these log messages.
                    LOGGER.warn(String.format("unrecognized %s technical status(%s)", inCheKind, inTeamsTechnicalStatus));
                }
            } else {
                LOGGER.warn(String.format("unrecognized %s operational status(%s)", inCheKind, inTeamsOperationalStatus));
            }
        }

        return result;
    }

    /**
     * This function will take in the Status Character/Dig that comes from Teams and return a Character for the
     * stack status impediment.
     *
     * @param inTeamsAreaUpdateStatus - Integer
     * @return char - Char
     */
    public static char getStackStatusImpedimentCharFromAreaStatus(@NotNull Integer inTeamsAreaUpdateStatus) {
        char returnValue;

        // Switching on an Integer unboxes it, so a null argument throws NullPointerException;
        // codes 0 and 2 both give 'X', 1 gives a space, and any other code throws
        // IllegalArgumentException.
        switch (inTeamsAreaUpdateStatus) {
            case 0: {
                // This will indicate that the Stack has no goodpick status.  Return an X
                returnValue = 'X';
                break;

            }

            case 1: {
                // This will indicate that we have a goodpick.
                returnValue = ' ';
                break;

            }

            case 2: {
                returnValue = 'X';
                break;

            }

            default: {
                throw new IllegalArgumentException(String.format("Unexpected Status Character %d encountered. Cannot Convert.", inTeamsAreaUpdateStatus));
            }
        }
        return returnValue;
    }

    /**
     * Get LiftMode corresponding to the given TEAMS AGV capability.
     */
    @Nullable
    public static CheLiftOperationalStatusEnum getCheAgvLiftModeEnum(@NotNull String inTeamsAgvCapability) {
        // Calling equals on the argument makes a null input throw NullPointerException; matching
        // is case-sensitive, and any other value returns null.
        if (inTeamsAgvCapability.equals("YES")) {
            return CheLiftOperationalStatusEnum.FULL;
        } else if (inTeamsAgvCapability.equals("OUT_OF_ORDER")) {
            return CheLiftOperationalStatusEnum.OUTOFSERVICE;
        } else if (inTeamsAgvCapability.equals("NO")) {
            return CheLiftOperationalStatusEnum.NONE;
        }
        return null;
    }

    /**
     * Get LocPosition for a QC.
     */
    @Nullable
    public static LocPosition getLocPositionForQc(@NotNull final String inQcId,
                                                  @NotNull final String inQcBollardName,
                                                  @NotNull final Integer inQcBollardOffsetCm) throws BizViolation {
        // The user context here comes from the configuration helper by adapter id, not from the
        // adapter instance.
        UserContext userContext = EciConfigurationHelper.getUserContext(TEAMS_ADAPTER_ID);
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
        // A one-element array lets the anonymous callback pass its result out, since captured
        // locals must be effectively final.
        final LocPosition[] locPositionArray = new LocPosition[1];
        MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // The yard is hydrated from the YARD level of the user context's scope coordinate.
                Yard yard = Yard.hydrate(userContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue()));
                assert yard != null;
                // The slot is the bollard name followed by the signed offset: ("B12", 150) gives
                // "B12+150", while ("B12", -30) gives "B12-30" because a negative number already
                // carries its minus sign.
                LocPosition locPosition = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, yard.getYrdId(), inQcBollardName+(inQcBollardOffsetCm<0?"":"+")+inQcBollardOffsetCm+"", null, EQUIP_BASIC_LENGTH_ENUM);
                // The QC must exist as a CHE with this short name in the yard; the assertion
                // checks this only when assertions are enabled.
                Che che = Che.findCheByShortName(inQcId, yard);
                assert che != null : "che is null";
                Complex complex = ContextHelper.getThreadComplex();
                // The bollard location is tied to the yard's bin model gkey and carries the offset
                // in centimetres as a double.
                BollardLocation bollardLocation = new BollardLocation(yard.getYrdBinModel().getAbnGkey(), inQcBollardName, inQcBollardOffsetCm.doubleValue());
                IArgoBerthModelUtils berthModelUtils = (IArgoBerthModelUtils)Roastery.getBean("argoBerthModelUtils");
                // Two-step mapping: bollard plus offset becomes a one-dimensional offset along the
                // berth, which is then converted into a yard XY point.
                double oneDimOffsetCm = berthModelUtils.mapBollardLocationTo1dOffsetCm(complex, bollardLocation);
                Point xyLoc = berthModelUtils.map1dOffsetToYardXy(complex, oneDimOffsetCm);
                // The XY point becomes the position's anchor, so the returned position carries
                // coordinates as well as the slot name.
                locPosition.setPosAnchor(xyLoc);
                locPositionArray[0] = locPosition;
            }
        });
        // Errors raised inside the transaction are collected rather than thrown; they are logged
        // and rethrown as one BizViolation, otherwise the array holds the resolved position.
        if (messageCollector.hasError()) {
            LOGGER.warn(String.format("could not find LocPosition for QC(%s):%s ", inQcId, messageCollector.getMessages()));
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }
        return locPositionArray[0];
    }

    /**
     * Resolves the split parts into a LocPosition inside a transaction, except for one special
     * string that is handled without touching persistence.
     */
    @Nullable
    private static LocPosition getLocPosition(final @NotNull UserContext inUserContext,
                                              final @Nullable LocTypeEnum inLocTypeEnum,
                                              final @Nullable String inLocId,
                                              final @Nullable String inLocSlot,
                                              final @NotNull String inTeamsLastPosition) throws BizViolation {
        //handle a special case
        if ("OUT.NOT_ON_TERMINAL".equals(inTeamsLastPosition)) {
            // "OUT.NOT_ON_TERMINAL" becomes a COMMUNITY position with no id or slot that carries
            // that string as its name.
            LocPosition locPosition = LocPosition.createLocPosition(LocTypeEnum.COMMUNITY, null, null, null, null);
            locPosition.updatePosName("OUT.NOT_ON_TERMINAL");
            return locPosition;
        }

        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // All three parts are required; if any is null, the result is null with only a
                // warning, so the caller receives null without a BizViolation.
                if (null != inLocTypeEnum && null != inLocId && null != inLocSlot) {
                    // The position is resolved against the facility hydrated from the FACILITY
                    // level of the user context's scope, using the 20ft length constant.
                    LocPosition locPosition = LocPosition.resolvePosition(
                            Facility.hydrate(inUserContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.FACILITY.intValue())),
                            inLocTypeEnum,
                            inLocId,
                            inLocSlot,
                            null,
                            EQUIP_BASIC_LENGTH_ENUM);
                    // record the TEAMS position name as the N4 object's operational position id
                    locPosition.updatePosOperationalPosId(inTeamsLastPosition);
                    // setResult stores the value that persistenceTemplate.getResult() returns
                    // after invoke completes.
                    setResult(locPosition);
                } else {
                    LOGGER.warn("Failed to identify a valid LocPosition for TEAMS location name: " + inTeamsLastPosition);
                    setResult(null);
                }
            }
        });

        // Collected errors become a BizViolation, which createLocPositionFromLocString catches and
        // logs.
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }
        return (LocPosition) persistenceTemplate.getResult();
    }

    /**
     * The constructor.
     */
    private TransformersHelper() {
    }

    /**
     * Filled with the TEAMS position string and the violation's message.
     */
    private static final String PROBLEM_MESSAGE_TEMPLATE = "can't resolve(%s) into N4 locPosition; reason(%s)";

    // Use 20ft LocPositions.
    private static EquipBasicLengthEnum EQUIP_BASIC_LENGTH_ENUM = EquipBasicLengthEnum.BASIC20;

    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(TransformersHelper.class);
}
