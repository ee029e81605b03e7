package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.DriveTimeFixedStackPosition;
import com.talbero.control.beans.tls.DriveTimeMatrixEntry;
import com.talbero.control.beans.tls.DriveTimePositionBase;
import com.talbero.control.beans.tls.DriveTimeSTSPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for converting DriveTimeMatrix from a DriveTimeMatrixEvent message or a DriveTimeMatrixResponse message
 * into its corresponding IBusEvent.
 */
public final class DriveTimeMatrixUtil {


    private DriveTimeMatrixUtil() {
        //nothing here
    }


    /**
     * Common method for processing inbound DriveTimeMatrix data.
     *
     * @param inMatrix    - list of DriveTimeMatrixEntry objects.
     * @param inTimeStamp time of matrix production if passed-in.
     * @param inEciEventHelper {@link EciEventHelper}
     * @param inOutEvents The {@link Collection} of {@link IBusEvent}(s) generated from TLS Object Model message; never null
     */
    static void handleDriveTimeMatrix(
            @NotNull List<DriveTimeMatrixEntry> inMatrix,
            @NotNull XMLGregorianCalendar inTimeStamp,
            @NotNull EciEventHelper inEciEventHelper,
            @NotNull Collection<IBusEvent> inOutEvents) {

        // Passing null to failOnNull sends an empty matrix down the same failure path as a missing
        // field.
        if (inMatrix.isEmpty()) {
            TlsEventGeneratorUtils.failOnNull(null, "DriveTimeMatrix is empty, nothing to do.");
        }

        //Retrieve UserContext
        UserContext userContext = TlsEventGeneratorUtils.failOnNull(inEciEventHelper.getUserContext(), "UserContext is null, can't do anything.");

        // An entry whose positions cannot both be converted is logged and skipped. The list can
        // therefore be shorter than the input, even empty, and the event is still created.
        List<Map<MetafieldId, Object>> listOfAttributes = new ArrayList<Map<MetafieldId, Object>>();
        for (DriveTimeMatrixEntry matrixEntry : inMatrix) {
            String eciPos1 = convertEcsDriveTimePositionToEciName(userContext, matrixEntry.getPosition1());
            String eciPos2 = convertEcsDriveTimePositionToEciName(userContext, matrixEntry.getPosition2());
            if (eciPos1 != null && eciPos2 != null) {
                Map<MetafieldId, Object> mapEntry = new HashMap<MetafieldId, Object>(3);
                mapEntry.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID, eciPos1);
                mapEntry.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID, eciPos2);
                // Integer division runs before the cast, so values truncate to whole seconds:
                // 10999 ms gives 10.0 and 999 ms gives 0.0.
                mapEntry.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, (double) (matrixEntry.getDriveTime() / 1000L));
                listOfAttributes.add(mapEntry);
            } else {
                LOGGER.error("Malformed entry found in the drive time update response: " + matrixEntry);
            }
        }

        // Gather all YardEvent attributes.
        Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>(2);
        // This key holds a Date at event level but seconds as a double inside each entry.
        attrMap.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, inTimeStamp.toGregorianCalendar().getTime());
        // The cast holds because ArrayList and the HashMap entries are Serializable.
        attrMap.put(EciBizMetafield.ECI_DRIVE_TIME_MATRIX, (Serializable) listOfAttributes);

        // Create and store the ECI IBusEvent
        BusEventTypeEnum busEventType = BusEventTypeEnum.ECI_DRIVE_TIME_UPDATED;
        inOutEvents.add(inEciEventHelper.createEciYardEvent(busEventType, attrMap));
    }


    /** Constant: delimiter for joining the components of a compliant, formatted EciPos name */
    private static final String ECI_COMPLIANT_FORMATED_POSITION_DELIMITER = ".";

    /** N4 "logger" */
    private static final Logger LOGGER = Logger.getLogger(DriveTimeMatrixUtil.class);


    /**
     * Joins the specified components of an ECI-compliant formatted name (eg, a Location/Pos)
     * using a "." to separate them.
     *
     * @param inComponents components of a PosName
     * @return a string representation of the specified PosName components
     */
    @NotNull
    private static String joinComponents(@NotNull String... inComponents) {
        // index ends equal to the number of components, so the join below covers them all. A null
        // component goes to failOnNull, and callers catch any exception and return null.
        int index = 0;
        for (String component : inComponents) {
            TlsEventGeneratorUtils.failOnNull(component, "null component found at(%s) in(%s)", index, Arrays.asList(inComponents));
            ++index;
        }
        // ("YARD", "W09", "A") gives "YARD.W09.A".
        return StringUtils.join(inComponents, ECI_COMPLIANT_FORMATED_POSITION_DELIMITER, 0, index);
    }


    /**
     * Converts the specified TLS {@link DriveTimePositionBase} into an ECI compliant Location/Pos name.
     *
     * @param inUserContext {@link UserContext}
     * @param inPosBase     {@link DriveTimePositionBase}
     * @return a non-null ECI compliant Location/Pos name if conversion succeeded, null if not
     */
    @Nullable
    private static String convertEcsDriveTimePositionToEciName(
            @NotNull UserContext inUserContext,
            @Nullable DriveTimePositionBase inPosBase) {
        // A null or unsupported position returns null, which makes the caller skip the whole
        // entry.
        if (inPosBase == null) {
            LOGGER.error("Null implementation of DriveTimePositionBase detected!");
            return null;
        } else if (inPosBase instanceof DriveTimeFixedStackPosition) {
            return convertEcsDriveTimeStackPositionToEciName(inUserContext, (DriveTimeFixedStackPosition) inPosBase);
        } else if (inPosBase instanceof DriveTimeSTSPosition) {
            return convertEcsDriveTimeSTSPositionToEciName(inUserContext, (DriveTimeSTSPosition) inPosBase);
        } else {
            LOGGER.error("Unsupported implementation of DriveTimePositionBase detected!");
            return null;
        }
    }

    /**
     * Converts the specified TLS "drive time" {@link DriveTimeFixedStackPosition} into an ECI compliant Location/Pos name.
     *
     * @param inUserContext {@link UserContext}
     * @param inPos         {@link DriveTimeFixedStackPosition}
     * @return a non-null ECI compliant Location/Pos name if conversion succeeded, null if not
     */
    @Nullable
    /*package-private*/
    static String convertEcsDriveTimeStackPositionToEciName(
            @NotNull UserContext inUserContext,
            @NotNull DriveTimeFixedStackPosition inPos) {
        // The bay is left out, so stack positions in the same area and lane get the same name. A
        // null area or lane is logged and gives null.
        try {
            return joinComponents(EciPosType.YARD.name(), inPos.getAreaID(), inPos.getLaneID());
        } catch (Exception exc) {
            LOGGER.error("Caught exception while converting " + inPos, exc);
            return null;
        }
    }

    /**
     * Converts the specified TLS "drive time" {@link DriveTimeSTSPosition} into an ECI compliant Location/Pos name.
     *
     * @param inUserContext {@link UserContext}
     * @param inPos         {@link DriveTimeSTSPosition}
     * @return a non-null ECI compliant Location/Pos name if conversion succeeded, null if not
     */
    @Nullable
    /*package-private*/
    static String convertEcsDriveTimeSTSPositionToEciName(
            @NotNull UserContext inUserContext,
            @NotNull DriveTimeSTSPosition inPos) {
        try {
            // Gives QCTP.<STS id>, e.g. "QCTP.QC01". A null STS id is logged and gives null.
            return joinComponents(EciPosType.QCTP.name(), inPos.getSTSID());
        } catch (Exception exc) {
            LOGGER.error("Caught exception while converting " + inPos, exc);
            return null;
        }
    }
}
