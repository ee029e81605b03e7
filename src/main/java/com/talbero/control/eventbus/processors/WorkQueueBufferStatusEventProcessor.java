/*
 * Copies a work queue buffer status event into the drive time cache for one QC id and work queue.
 * The processor acts only when an ECI adapter id is found for the configured type, and it requires
 * a yard gkey on the event. It reads ten buffer fields and the update time into a
 * WorkQueueBufferStatus. It stores that under the adapter, the adapter's yard, the QC id and the
 * work queue. A cache failure is logged and recorded in the message collector rather than thrown.
 */
package com.talbero.control.eventbus.processors;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkQueueBufferStatusEventProcessor extends BaseEciEventBusProcessor {

    @Override
    public void process(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties,
                        @NotNull final MessageCollector inOutMessageCollector) {

        // When no adapter id is returned the event is only logged and dropped; nothing is added to
        // the message collector, so the caller sees no error.
        final String eciAdapterId = EciConfigurationHelper.getOptionalUniqueAdapterIdForType("autodb", "teams");
        if (eciAdapterId == null) {
            LOGGER.error(String.format("ignored attempt to process(%s) for unsupported ECI adapter", inEvent.getEventType()));
            return;
        }

        // A missing yard gkey is reported as a SEVERE message and stops processing. The yard used
        // for the cache below comes from the adapter's user context, not from this field.
        final Long yardGkey = (Long) inEvent.getFieldValue(ArgoField.YRD_GKEY);
        if (yardGkey == null) {
            inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR, "Yard gkey is null" + inEvent, null);
            return;
        }

        // Each field is cast to its expected type, so a value of another type throws
        // ClassCastException; the null checks are assertions and run only when assertions are
        // enabled.
        final String qcId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_QC_ID);
        assert qcId != null : "qcId is null";

        final String workQueue = (String) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_WORK_QUEUE);
        assert workQueue != null : "workQueue is null";

        final String entryBufferStart = (String) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START);
        assert entryBufferStart != null : "entryBufferStart is null";

        final Integer entryBufferStartTime = (Integer) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME);
        assert entryBufferStartTime != null : "entryBufferStartTime is null";

        final String entryBufferEnd = (String) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END);
        assert entryBufferEnd != null : "entryBufferEnd is null";

        final Integer entryBufferEndTime = (Integer) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END_TIME);
        assert entryBufferEndTime != null : "entryBufferEndTime is null";

        final String exitBufferStart = (String) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START);
        assert exitBufferStart != null : "exitBufferStart is null";

        final Integer exitBufferStartTime = (Integer) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START_TIME);
        assert exitBufferStartTime != null : "exitBufferStartTime is null";

        final String exitBufferEnd = (String) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END);
        assert exitBufferEnd != null : "exitBufferEnd is null";

        final Integer exitBufferEndTime = (Integer) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END_TIME);
        assert exitBufferEndTime != null : "exitBufferEndTime is null";

        final Date bufferLastUpdated = (Date) inEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_UPDATED);
        assert bufferLastUpdated != null : "updated is null";

        // The Integer times are unboxed to the int constructor parameters, so with assertions off
        // a null time throws NullPointerException here.
        final WorkQueueBufferStatus workQueueBufferStatus = new WorkQueueBufferStatus(qcId, workQueue, entryBufferStart, entryBufferStartTime, entryBufferEnd, entryBufferEndTime,
                exitBufferStart, exitBufferStartTime, exitBufferEnd, exitBufferEndTime, bufferLastUpdated);

        // Outside the try block, so a null yard key throws NullPointerException to the caller
        // instead of being recorded in the collector.
        final Serializable eciYard = Preconditions.checkNotNull(ContextHelper.getYardKey(EciAdapterHelper.getUserContext(eciAdapterId)));
        try {
            DriveTimeCacheAccessor.updateQuaysideDriveDataEntry(eciAdapterId, eciYard, qcId, workQueue, workQueueBufferStatus);
        } catch (RuntimeException exception) {
            final String complaint = ExceptionUtils.getCaughtThrowableMessage(exception, "when trying to update cache for drive_time_status table an error occurred");
            LOGGER.error(complaint, exception);
            inOutMessageCollector.registerExceptions(exception);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("finished processing(%s)", inEvent));
        }
    }

    /**
     * Bean id of the event bus test component used to observe this processor's output, as the UTR
     * suite does through the same method on its processor.
     */
    public String getAfterTestComponentBeanId() {
        return WORK_QUEUE_BUFFER_STATUS_EVENT_BUS_TEST_COMPONENT;
    }

    private static final Logger LOGGER = Logger.getLogger(WorkQueueBufferStatusEventProcessor.class);
    private static final String WORK_QUEUE_BUFFER_STATUS_EVENT_BUS_TEST_COMPONENT = "workQueueBufferStatusEventBusTestComponent";
}
