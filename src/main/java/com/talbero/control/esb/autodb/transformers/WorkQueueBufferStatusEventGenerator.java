/*
 * Copies eleven work queue buffer status fields from a message into one yard event of type
 * ECI_WQ_BUFFER_STATUS_UPDATED. Each field is read as optional, so an absent field becomes a null
 * value in the map. All eleven values are still put into the attribute map under their
 * EciBizMetafield keys. The adapter id is the only required field, and it is used to build the
 * EciEventHelper that creates the event. The event is then appended to the caller's collection. No
 * value is checked or converted beyond the type requested from the accessor.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WorkQueueBufferStatusEventGenerator extends AbstractEciEventGenerator {

  @Override
  public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents,
                                @NotNull EciMessageAccessor inWQBufferStatusUpdatePropertiesAccessor) {
    LOGGER.debug("start updating the cache-addDriveDataToCache()");

    // The QC id, the work queue and the buffer positions are requested as String, the buffer times
    // as Integer and the update stamp as Date. All are held as Serializable so they go straight
    // into the attribute map.
    Serializable qcId = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_QCID");
    Serializable workQueue = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_WORKQUEUE");
    Serializable entryBufferStart = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_ENTRYBUFFERSTART");
    Serializable entryBufferStartTime = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "WQBS_ENTRYBUFFERSTARTTIME");
    Serializable entryBufferEnd = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_ENTRYBUFFEREND");
    Serializable entryBufferEndTime = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "WQBS_ENTRYBUFFERENDTIME");
    Serializable exitBufferStart = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_EXITBUFFERSTART");
    Serializable exitBufferStartTime = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "WQBS_EXITBUFFERSTARTTIME");
    Serializable exitBufferEnd = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_EXITBUFFEREND");
    Serializable bufferLastUpdated = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Date.class, "WQBS_UPDATED");
    Serializable exitBufferEndTime = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "WQBS_EXITBUFFERENDTIME");


    // The adapter id is the only field read through the required accessor; every other value above
    // may be null.
    String eciAdapterId = inWQBufferStatusUpdatePropertiesAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
    // A new helper is built from the adapter id on each call instead of using getEciEventHelper.
    EciEventHelper eventHelper = new EciEventHelper(eciAdapterId);
    // With HashMap's default load factor of 0.75, a capacity of 16 holds 12 entries before
    // resizing, which covers the eleven keys put below.
    Map<MetafieldId, Serializable> baseAttributes = new HashMap<>(16);
    // HashMap keeps null values, so every key is present even for a missing field; a message
    // without WQBS_EXITBUFFEREND still carries that key mapped to null.
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_QC_ID, qcId);
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_WORK_QUEUE, workQueue);
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START, entryBufferStart);
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME, entryBufferStartTime);
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END, entryBufferEnd);
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END_TIME, entryBufferEndTime);
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START, exitBufferStart);
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START_TIME, exitBufferStartTime);
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END, exitBufferEnd);
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END_TIME, exitBufferEndTime);
    // The update stamp was read between the exit buffer end and its time but is stored last. Map
    // order has no effect here because the attributes are looked up by key.
    baseAttributes.put(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_UPDATED, bufferLastUpdated);


    // A yard event is built instead of a CHE event, so the QC id travels only as an attribute and
    // not as the event's subject.
    inOutEvents.add(eventHelper.createEciYardEvent(BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED, baseAttributes));
    // This debug call is unguarded, so the message string is built even when debug logging is off.
    LOGGER.debug("finished creating event for " + BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED);
  }

  private static final Logger LOGGER = LogManager.getLogger(WorkQueueBufferStatusEventGenerator.class);
}
