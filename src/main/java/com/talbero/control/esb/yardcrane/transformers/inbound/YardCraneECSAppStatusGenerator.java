/*
 * Turns one yard crane ECS application status message into a single bus event of type
 * ECI_ECS_APPLICATION_STATUS. generateEciEvents reads five YCEAS_ fields and copies them into a
 * metafield map. It then resolves the adapter id from the message and hands the map to that
 * adapter's EciEventHelper, adding the resulting event to the caller's collection.
 */
package com.talbero.control.esb.yardcrane.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YardCraneECSAppStatusGenerator  extends AbstractEciEventGenerator {
    /**
     * Set on each call rather than held in a local, so it keeps the adapter id of the most recent
     * message.
     */
    private String _adapterId;
    /**
     * Generates an ECS application status event for the specified {@link EciMessageAccessor}
     */
    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
        // A HashMap accepts null values, so fields missing from the message are stored as null
        // rather than rejected.
        Map<MetafieldId, Serializable> attributes = new HashMap<>();

        // Each read is typed by the class passed in. None of the values is checked for null here.
        final String systemID = inEciMessageAccessor.<String>getEciMessageFieldValue(String.class, "YCEAS_SYSTEM_ID");
        final Date startTime = inEciMessageAccessor.<Date>getEciMessageFieldValue(Date.class, "YCEAS_START_TIME");
        final Date referenceTime = inEciMessageAccessor.<Date>getEciMessageFieldValue(Date.class, "YCEAS_REFERENCE_TIME");
        final String status = inEciMessageAccessor.<String>getEciMessageFieldValue(String.class, "YCEAS_STATUS");
        final Date updated = inEciMessageAccessor.<Date>getEciMessageFieldValue(Date.class, "YCEAS_UPDATED");

         //Lookup eci instance id.
        _adapterId = getEciAdapterId(inEciMessageAccessor, null);

        attributes.put(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_SYSTEM_ID, systemID);
        attributes.put(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_START_TIME, startTime);
        attributes.put(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_REFERENCE_TIME, referenceTime);
        attributes.put(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_STATUS, status);
        attributes.put(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_UPDATED_TIME, updated);
        // The guard skips building the formatted string when debug logging is off.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("SystemID=%s,StartTime=%s,ReferenceTime=%s,Status=%s,Updated=%s", systemID, startTime, referenceTime, status, updated));
        }
        // Java assertions run only when enabled with -ea. Otherwise a null id goes straight to
        // getEciEventHelper.
        assert (_adapterId != null);
        EciEventHelper eciEventHelper = getEciEventHelper(_adapterId);
        // Exactly one event is added per call, appended to the caller's collection.
        inOutEvents.add(eciEventHelper.createEciECSAppStatusEvent(BusEventTypeEnum.ECI_ECS_APPLICATION_STATUS, attributes));
    }

    private static final Logger LOGGER = Logger.getLogger(YardCraneECSAppStatusGenerator.class);
}
