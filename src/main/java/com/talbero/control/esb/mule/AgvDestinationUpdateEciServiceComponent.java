/*
 * Mule component that turns an ECI map payload into one WorkAssignment bus event carrying the
 * CHE's actual ECI position. The map must hold a serializable work-assignment gkey, a String bus
 * event type and a UserContext; otherwise a BizViolation is thrown. The work instruction gkey is
 * used to load the instruction inside a persistence transaction, and its from-position becomes the
 * event's EciPosition. If no position can be found, null is returned instead of an event list.
 */
package com.talbero.control.esb.mule;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;

/**
 * AGV ECI Service for updating the AGV Destination
 */
public class AgvDestinationUpdateEciServiceComponent implements Callable {

  @Override
  public Object onCall(@NotNull final MuleEventContext inEventContext) throws BizViolation {
    final MuleMessage muleMessage = inEventContext.getMessage();
    final Object payload = muleMessage.getPayload();
    // Non-map payloads are rejected with a BizFailure before any field lookup.
    if (!(payload instanceof Map)) {
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
        String.format("incompatible payload type: %s", payload.getClass().getName()));
    }
    final Map<?, ?> eciFieldMap = (Map<?, ?>)payload;
    return performAgvDestinationUpdateService(eciFieldMap);
  }

  @Nullable
  private List<IBusEvent> performAgvDestinationUpdateService(@NotNull final Map<?, ?> inEciFieldMap)
    throws BizViolation {
    final Object waGkey = inEciFieldMap.get(EciBizMetafield.ECI_WORK_ASSIGNMENT);
    final Object busEventTypeKey = inEciFieldMap.get(EciBizMetafield.ECI_BUS_EVENT_TYPE);
    final Object userContextObj = inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);
    // All three checks must pass for an event to be built. Because instanceof is false for null, a
    // missing key counts as incompatible.
    if (waGkey instanceof Serializable && busEventTypeKey instanceof String &&
      userContextObj instanceof UserContext) {
      final UserContext userContext = (UserContext)userContextObj;
      final Object wiGkey = inEciFieldMap.get(MovesField.WI_GKEY);
      EciPosition eciPosition = null;
      // Only a Long works here. An Integer or String gkey, or a missing one, leaves the position
      // null, which leads to the null return below.
      if (wiGkey instanceof Long) {
        eciPosition = getWiEciPosition(userContext, ((Long)wiGkey));
      }
      if (eciPosition == null) {
        LOGGER.error("EciPosition is null for wiGkey = " + wiGkey);
        // A missing position logs an error and yields no events instead of throwing. Only missing
        // or mistyped required parameters throw.
        return null;
      }
      // Arrays.asList yields a fixed-size list holding the single event.
      return Arrays.asList(getEventBusMessagePayload(userContext, (Serializable)waGkey, (String)busEventTypeKey,
        eciPosition));
    }
    throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
      "required parameter(s) missing or incompatible");
  }

  @Nullable
  private EciPosition getWiEciPosition(final UserContext inUserContext, @NotNull final Long inWiGkey) {
    // The template runs the callback in a transaction bound to the user context. The callback
    // stores its EciPosition with setResult, and it is read back with getResult once invoke
    // returns.
    PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
    final MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        // This check only runs when assertions are enabled.
        assert (wi != null) : "wi is null";
        setResult(new EciPosition(inUserContext, wi.getWiFromPosition()));
      }
    });
    // If the collector holds an error, the result is not read and null is returned, after logging
    // the collector's messages.
    if (messageCollector.hasError()) {
      final String complaint = String.format("could not get the EciPosition for wiGkey(%s)", inWiGkey);
      LOGGER.error(String.format("%s: %s", complaint, messageCollector));
      return null;
    } else {
      return (EciPosition)persistenceTemplate.getResult();
    }
  }

  @NotNull
  private IBusEvent getEventBusMessagePayload(@NotNull UserContext inUserContext,
                                              @Nullable Serializable inWaGkey,
                                              @NotNull String inBusEventTypeKey,
                                              @Nullable EciPosition inDestinationPosition) {
    Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>();
    attributes.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
    // The status is always sent as UNKNOWN; only the gkey and position vary per message.
    attributes.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.UNKNOWN);
    attributes.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, inDestinationPosition);
    return new BaseBusEvent(inUserContext, inBusEventTypeKey, "WorkAssignment",
      ArgoField.WORKASSIGNMENT_GKEY, attributes);
  }

  private static final Logger LOGGER = Logger.getLogger(AgvDestinationUpdateEciServiceComponent.class);
}
