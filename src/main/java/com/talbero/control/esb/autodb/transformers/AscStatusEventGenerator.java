/*
 * Converts an ASC status message into one CHE event, keyed by the non-null CHEID. The technical,
 * operational and work statuses are passed to a helper that fills a scratch ValueObject, and the
 * CHE status enum is read back from it, defaulting to UNKNOWN. The event also carries the raw
 * statuses, the last update time, the last location, an auto-dispatch suspend flag and, when sent,
 * a twin-lift flag. A BizViolation from reading the CHE's current technical status is rethrown
 * wrapped in a BizFailure.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscStatusEventGenerator extends AbstractEciEventGenerator {

    private static final String UNRECOGNIZED_AUTODB_ASC_STATUS_S_VALUE_PASSED_FOR_TWIN_CAPABLE_FIELD = "unrecognised AutoDb ASC Status(%s) value passed for TWIN_CAPABLE Field";


    private static final Logger LOGGER = Logger.getLogger(AscStatusEventGenerator.class);


    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inAscStatusUpdatePropertiesAccessor)
            throws BizFailure {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("start creating ECI event(s)");
        }

        String autodbTechnicalStatus = inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "TECHNICALSTATUS");
        String autodbOperationalStatus = inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "OPERATIONALSTATUS");
        String autodbWorkStatus = inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WORKSTATUS");

        // The ValueObject only collects the helper's output, and only the status enum is read from
        // it.
        ValueObject cheStatusUpdatesValueObject = new ValueObject("");
        TransformersHelper.loadCheStatusChanges(cheStatusUpdatesValueObject, CheKindEnum.ASC, autodbTechnicalStatus, autodbOperationalStatus, autodbWorkStatus);
        Serializable cheStatusEnum = (Serializable) cheStatusUpdatesValueObject.getFieldValue(ArgoField.CHE_STATUS_ENUM);

        Map<MetafieldId, Serializable> baseAttributes = new HashMap<>(16);

        baseAttributes.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, autodbOperationalStatus);
        baseAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, autodbTechnicalStatus);
        // When the helper sets no status enum, UNKNOWN is stored so that the attribute is never
        // null.
        baseAttributes.put(ArgoField.CHE_STATUS_ENUM, (cheStatusEnum == null) ? CheStatusEnum.UNKNOWN : cheStatusEnum);
        baseAttributes.put(ArgoField.CHE_AUTO_CHE_WORK_STATUS, autodbWorkStatus);

        String autodbLastPositionString = (String) inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue("LOCATION");
        Serializable autodbLastTime = inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Timestamp.class, "UPDATED");
        baseAttributes.put(ArgoField.CHE_LAST_TIME, autodbLastTime);

        LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(autodbLastPositionString);
        // the position object is stored as is, although the map is typed for Serializable values
        ((Map) baseAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPosition);
        if (locPosition != null) {
            // The position name is added only when the LOCATION string could be converted.
            baseAttributes.put(ArgoField.CHE_LAST_POSITION, locPosition.getPosName());
        }

        String cheShortName = EciEventHelper.getNonNullFieldValue(String.class, inAscStatusUpdatePropertiesAccessor, "CHEID");
        String eciAdapterId = inAscStatusUpdatePropertiesAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");

        // A new technical status of ORANGE sets the suspend flag to TRUE. Any other new status
        // leads to a lookup of the CHE's current status. For example, current RED and new GREEN
        // stores FALSE, while current GREEN and new YELLOW leaves the flag unset.
        if ("ORANGE".equals(autodbTechnicalStatus)) {
            baseAttributes.put(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.TRUE);
        } else {
            try {
                // The current status is read with the adapter's user context so that it can be
                // compared with the incoming one.
                String cheCurrentTechnicalStatus = TransformersHelper.getCheTechnicalStatus(EciAdapterHelper.getUserContext(eciAdapterId), cheShortName);
                if (("ORANGE".equals(cheCurrentTechnicalStatus) || "RED".equals(cheCurrentTechnicalStatus))
                        && ("YELLOW".equals(autodbTechnicalStatus) || "GREEN".equals(autodbTechnicalStatus))) {
                    baseAttributes.put(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE);
                }
            } catch (BizViolation inBizViolation) {
                throw BizFailure.wrap(inBizViolation);
            }
        }

        // The twin-lift attribute is sent only when the field is present, so a message without it
        // leaves the CHE's capability untouched.
        if (inAscStatusUpdatePropertiesAccessor.isEciMessageFieldSet("ISTWINCAPABLE")) {
            String twinCapable = inAscStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "ISTWINCAPABLE");
            baseAttributes.put(ArgoField.CHE_TWIN_LIFT_CAPABLE, isCheTwinLiftCapable(twinCapable));
        }

        EciEventHelper autodbEventHelper = getEciEventHelper(eciAdapterId);
        inOutEvents.add(autodbEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, cheShortName, baseAttributes));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("finished creating ECI event(s): %s", inOutEvents));
        }
    }

    /**
     * "YES" maps to true, and "NO" or "OFFLINE" map to false. Any other value, including null, is
     * logged as an error and treated as false.
     */
    private boolean isCheTwinLiftCapable(String inTwinCapable) {
        if ("YES".equals(inTwinCapable)) {
            return true;
        }
        if ("NO".equals(inTwinCapable) || "OFFLINE".equals(inTwinCapable)) {
            return false;
        }
        LOGGER.error(String.format(UNRECOGNIZED_AUTODB_ASC_STATUS_S_VALUE_PASSED_FOR_TWIN_CAPABLE_FIELD, inTwinCapable));
        return false;
    }



}
