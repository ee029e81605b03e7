/*
 * Copies ten work-queue buffer status fields from the inbound message, unchanged, into an
 * attribute map and emits one ECI_WQ_BUFFER_STATUS_UPDATED event through
 * createEciDriveTimeStatusEvent. No field is required or validated, so absent values are stored as
 * null. The protected constructor lets a subclass supply its own helper, but generateEciEvents
 * builds a local helper from the adapter id and uses that one for the event.
 */
package com.talbero.control.esb.teams.transformers;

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
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WorkQueueBufferStatusEventGenerator extends AbstractEciEventGenerator {

	public WorkQueueBufferStatusEventGenerator() {
		super(new EciEventHelper(TEAMS_ADAPTER_ID));
	}

	/**
	 * Stores the supplied helper in the superclass; the event below is still created with the
	 * locally built helper.
	 */
	protected WorkQueueBufferStatusEventGenerator(@NotNull EciEventHelper inEciEventHelper){
		super(inEciEventHelper);
	}

	@Override
	public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inWQBufferStatusUpdatePropertiesAccessor) throws BizFailure {
		LOGGER.debug("start updating the cahce-addDriveDataToCache()");

		// Every field goes through the optional accessor, so any of them may be null. Entry and
		// exit buffers each have a start and an end, and each is a String paired with an Integer
		// time.
		String qcId = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_QCID");
		String workQueue = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_WORKQUEUE");
		String entryBufferStart = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_ENTRYBUFFERSTART");
		Integer entryBufferStartTime = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "WQBS_ENTRYBUFFERSTARTTIME");
		String entryBufferEnd = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_ENTRYBUFFEREND");
		Integer entryBufferEndTime = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "WQBS_ENTRYBUFFERENDTIME");
		String exitBufferStart = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_EXITBUFFERSTART");
		Integer exitBufferStartTime = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "WQBS_EXITBUFFERSTARTTIME");
		String exitBufferEnd = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "WQBS_EXITBUFFEREND");
		Integer exitBufferEndTime = inWQBufferStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "WQBS_EXITBUFFERENDTIME");

		EciEventHelper teamsEventHelper = new EciEventHelper(TEAMS_ADAPTER_ID);

		// Keys map one to one onto the message fields, and null values are kept because HashMap
		// accepts them.
		Map<MetafieldId, Serializable> baseAttributes = new HashMap<>();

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

		// Unlike the QC status event, this event takes no key argument; the QC id travels only as
		// an attribute.
		inOutEvents.add(teamsEventHelper.createEciDriveTimeStatusEvent(BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED, baseAttributes));

		LOGGER.debug("finish creating event for " + BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED);
	}

	/**
	 * Shared by the default constructor's helper and the helper built inside generateEciEvents.
	 */
	private static final String TEAMS_ADAPTER_ID = "teams1";
	private static final Logger LOGGER = LogManager.getLogger(WorkQueueBufferStatusEventGenerator.class);

}
