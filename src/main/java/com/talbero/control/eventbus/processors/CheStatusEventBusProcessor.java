/*
 * Sets CHE status from ECI unavailable events. An event without a CHE gkey is reported as a SEVERE
 * error and dropped. For ECI_AHT_UNAVAILABLE and ECI_ASC_UNAVAILABLE, the CHE's status is set
 * inside a persistence transaction run under the event's user context. Other event types make no
 * change. An unknown or non-automated CHE is only logged. A failed transaction is reported to the
 * caller's collector as one SEVERE message.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Eci processor, that listens for events regarding CHE status changes.
 *
 */
public class CheStatusEventBusProcessor extends BaseEciEventBusProcessor  {
  
  /**
   * Processes che status event.
   *
   * @param inEvent che status bus event. Mandatory.
   * @param inProperties additional event properties. Optional.
   * @param inOutMessageCollector message collector. Mandatory, should not be null.
   */
  @Override
  public void process(@NotNull final IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Event start to process " + inEvent);
    }

    // A gkey value that is not a Long throws ClassCastException here.
    final Long cheGkey = (Long) inEvent.getFieldValue(ArgoField.CHE_GKEY);
    // Returns before any transaction starts, so nothing is changed for this event.
    if (cheGkey == null) {
      errorMessage(String.format("che gkey is null for(%s)", inEvent), inOutMessageCollector);
      return;
    }

    IControlBizFacade controlBizFacade = (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");

    final UserContext userContext = inEvent.getUserContext();
    // This check runs only when JVM assertions are enabled.
    assert userContext != null : "user context is null";

    if (BusEventTypeEnum.ECI_AHT_UNAVAILABLE.getKey().equals(inEvent.getEventType()) ||
            BusEventTypeEnum.ECI_ASC_UNAVAILABLE.getKey().equals(inEvent.getEventType()) ) {

      // When the event carries no status, the transaction below runs without touching any CHE.
      final CheStatusEnum cheStatusEnum = (CheStatusEnum) inEvent.getFieldValue(ArgoField.CHE_STATUS_ENUM);
      final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);

      MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          if (cheStatusEnum != null) {
            Che theChe = Che.getChe(cheGkey);
            // An unknown or non-automated CHE ends the callback with a warning only; no message
            // reaches the caller's collector.
            if (theChe == null) {
              LOGGER.warn("CHE with gkey " + cheGkey + " not found");
              return;
            }
            if (!theChe.isAutomatedChe()) {
              LOGGER.warn("Ignored attempt to change status of non-automated " + theChe);
              return;
            }
            // The entity is modified in place, with no explicit update call.
            theChe.setCheStatusEnum(cheStatusEnum);
          }
        }
      });
      // Only a generic complaint naming the gkey goes to the caller; the detailed messages appear
      // only in the log.
      if (messageCollector.hasError()) {
        String complaint = String.format("could not find/create any CHE for cheGkey(%s)", cheGkey);
        LOGGER.error(String.format("%s: %s", complaint, messageCollector));
        inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR, complaint, null);
      }

      // Logged after the transaction whether or not it reported an error.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("applying changes for the event: " + inEvent);
      }
    }
  }

  private static final Logger LOGGER = Logger.getLogger(CheStatusEventBusProcessor.class);
}
