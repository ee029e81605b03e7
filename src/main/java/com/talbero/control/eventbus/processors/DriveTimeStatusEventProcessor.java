/*
 * Handles drive-time status bus events. It reads the yard key, the from and to ids and the drive
 * time from the event, then asks the eciDriveDataProvider bean to update the waterside drive time
 * inside a transaction. That transaction runs under the teams1 adapter's user context. Problems
 * are appended as SEVERE messages to the caller's collector instead of being thrown.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.dtm.providers.EciDriveDataProvider;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DriveTimeStatusEventProcessor extends BaseEciEventBusProcessor {

    private static final Logger LOGGER = Logger.getLogger(DriveTimeStatusEventProcessor.class);
    private static final String DRIVE_TIME_STATUS_EVENT_BUS_TEST_COMPONENT = "driveTimeStatusEventBusTestComponent";

    private static final String TEAMS_ADAPTER_ID = "teams1";

    @Override
    public void process(@NotNull IBusEvent inEvent, Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
        LOGGER.debug("Event start to process " + inEvent);

        // The cast requires a BaseBusEvent; any other IBusEvent implementation fails with a
        // ClassCastException.
        BaseBusEvent baseBusEvent = (BaseBusEvent) inEvent;

        // The yard key is only checked for null; the update below does not use it.
        Long yardGkey = (Long) baseBusEvent.getFieldValue(ArgoField.YRD_GKEY);
        if (yardGkey == null) {
            inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR,
                    "Yard gkey is null" + inEvent, null);
            return;
        }

        // The from and to ids are not checked and are passed on as they are, nulls included.
        final String fromTpId = (String) baseBusEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID);
        final String toTpId = (String) baseBusEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID);
        final Integer driveTime = (Integer) baseBusEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME);
        // Runs only when assertions are enabled; otherwise a null drive time is passed on
        // unchecked.
        assert driveTime != null : "driveTime is null";

        // The user context comes from the adapter configuration, not from the event.
        UserContext userContext = EciConfigurationHelper.getUserContext(TEAMS_ADAPTER_ID);

        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                EciDriveDataProvider eciDriveDataProvider = (EciDriveDataProvider) Roastery.getBean("eciDriveDataProvider");
                eciDriveDataProvider.updateWatersideDriveTime(fromTpId, toTpId, driveTime);
            }
        });
        // Errors from inside the transaction are copied into the caller's collector as one SEVERE
        // message holding the inner collector's text.
        if (messageCollector.hasError()) {
            inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR,
                    "when trying to update cache for drive_time_status table an error occured: " + messageCollector.toString(), null);
        }
        LOGGER.debug("event finish to process " + inEvent);
    }

    /**
     * Returns the fixed bean id held in DRIVE_TIME_STATUS_EVENT_BUS_TEST_COMPONENT.
     */
    public String getAfterTestComponentBeanId() {
        return DRIVE_TIME_STATUS_EVENT_BUS_TEST_COMPONENT;
    }

}
