/*
 * Turns one inbound QC status message into a single ECI_QC_STATUS_UPDATED CHE event and appends it
 * to the caller's collection. The QC id is read through the helper's non-null accessor and keys
 * the event. Technical status, update time, bollard name and a position derived from bollard plus
 * offset go into an attribute map that createEciCheEvent consumes. generateEciEvents builds its
 * own local helper from the same adapter id rather than using the one handed to the superclass.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class QcStatusEventGenerator extends AbstractEciEventGenerator {

    public QcStatusEventGenerator() {
        super(new EciEventHelper(TEAMS_ADAPTER_ID));
    }

    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inQcStatusUpdatePropertiesAccessor) throws BizFailure {

        LOGGER.debug("start creating event for " + BusEventTypeEnum.ECI_QC_STATUS_UPDATED);

        EciEventHelper teamsEventHelper = new EciEventHelper(TEAMS_ADAPTER_ID);

        // The QC id is both the event key and an input to the position lookup below, so it is read
        // more strictly than the optional fields that follow.
        String qcShortName = teamsEventHelper.getNonNullFieldValue(String.class, inQcStatusUpdatePropertiesAccessor, "QCSTATUS_QCID");


        Map<MetafieldId, Serializable> baseAttributes = new HashMap<>();

        //set the technical status only when one is supplied
        String teamsTechnicalStatus = inQcStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "QCSTATUS_TECHNICALSTATUS");
        // A missing or whitespace-only status, such as "  ", leaves the key out of the map
        // entirely, so the event carries no technical status rather than an empty one.
        if (teamsTechnicalStatus != null && !teamsTechnicalStatus.trim().isEmpty()) {
            baseAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, teamsTechnicalStatus);
        }

        Date teamsLastTime = inQcStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Timestamp.class, "UPDATED");
        // Unlike the technical status, this is stored with no guard, so a missing UPDATED field
        // puts a null value under CHE_LAST_TIME; HashMap accepts null values.
        baseAttributes.put(ArgoField.CHE_LAST_TIME, teamsLastTime);

        String qcBollardName = inQcStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "QCSTATUS_QCBOLLARD");
        // The raw bollard name is stored as the last position whether or not an offset came with
        // it.
        baseAttributes.put(ArgoField.CHE_LAST_POSITION, qcBollardName);

        Integer qcBollardOffsetCm = inQcStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "QCSTATUS_QCBOLLARDOFFSETCM");
        // A location position needs both parts; for example, bollard "100" with offset 200 is
        // converted together with the QC id, while a missing offset adds no CHE_LAST_KNOWN_LOC_POS
        // entry.
        if (qcBollardName != null && qcBollardOffsetCm != null) {
            try {
                LocPosition locPosition = TransformersHelper.getLocPositionForQc(qcShortName, qcBollardName, qcBollardOffsetCm);
                ((Map) baseAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPosition);

            } catch (BizViolation inBizViolation) {
                // The checked BizViolation is rethrown as the BizFailure the method declares, and
                // the event is not added.
                throw BizFailure.wrap(inBizViolation);
            }
        }

        inOutEvents.add(teamsEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_QC_STATUS_UPDATED, qcShortName, baseAttributes));

        // The logged collection may also hold events that were already in it before this call.
        LOGGER.debug(String.format("created eci event for qc short name(%s): %s", qcShortName, inOutEvents));
    }

    private static final String TEAMS_ADAPTER_ID = "teams1";
    private static final Logger LOGGER = Logger.getLogger(QcStatusEventGenerator.class);
}
