/*
 * Converts a transfer point status message into at most one ECI_TRANSFER_POINT_STATUS_UPDATED
 * event. Messages whose lane type is not a known TransferPointStatusLaneType, or that fail
 * validateLaneType, are dropped first. The adapter's event helper and user context are then
 * resolved. With that context the transfer point id becomes a LocPosition and then a value object
 * holding the bin's gkey and name. A charging flag derived from the message is set on that object
 * before the helper builds the event. Each early return leaves the caller's collection unchanged.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.TransferPointStatusUpdateUtil;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueObject;

import java.util.Collection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TransferPointStatusEventGenerator extends AbstractEciEventGenerator {

  private static final Logger LOGGER = LogManager.getLogger(TransferPointStatusEventGenerator.class);

  @Override
  public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
    LOGGER.debug("attempting to generate ECI event based on update or insert");
    // The transfer point id and the lane type are both required before any filtering, so a message
    // missing either fails here rather than being skipped.
    String transferPointParam = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "TRANSFERPOINTID");
    String laneTypeParam = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "LANETYPE");

    // Ignore lane types that either are irrelevant or not supported
    if(TransferPointStatusUpdateUtil.TransferPointStatusLaneType.get(laneTypeParam) == null){
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("unsupported lane(%s); ignoring", laneTypeParam));
      }
      // Unknown lane types are expected input, so they end the call quietly with only a debug log.
      return;
    }

    // Validate lane type parameter
    TransferPointStatusUpdateUtil.TransferPointStatusLaneType laneType = TransferPointStatusUpdateUtil.validateLaneType(laneTypeParam);
    // This second check runs only after the lookup above succeeded; a null result here is treated
    // as invalid and logged at error level.
    if(laneType == null) {
      LOGGER.error("invalid lane type (" + laneTypeParam + ") supplied; ignoring");
      return;
    }

    String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
    EciEventHelper eventHelper = getEciEventHelper(eciAdapterId);
    // Guava's checkNotNull throws a NullPointerException with the formatted message, so a missing
    // user context fails the whole call instead of skipping the message.
    UserContext eciUserContext = Preconditions.checkNotNull(eventHelper.getUserContext(), "no eciUserContext found for(%s)", eciAdapterId);

    // Transfer point validation
    LocPosition locPosition = TransferPointStatusUpdateUtil.getValidLocPosition(eciUserContext, transferPointParam);
    // An unresolvable transfer point ends the call without an event and without any log in this
    // method.
    if (locPosition == null) {
      return;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("generating ECI event for TP status update for AutoDb position passed " + transferPointParam);
    }

    ValueObject inMessageRef = TransferPointStatusUpdateUtil.getAbstractBinGkeyAndName(eciUserContext, locPosition);
    // A missing bin is treated as a failure and throws, unlike the quiet return for an unknown
    // position just above.
    Preconditions.checkNotNull(inMessageRef, "cannot get gkey of bin for(%s)", locPosition);
    // The flag is set on the value object before the event is built, so it travels inside the
    // event's message reference.
    inMessageRef.setFieldValue(EciBizMetafield.ECI_IS_CHARGING_FLAG, TransferPointStatusUpdateUtil.tpIsCharging(inEciMessageAccessor));
    // The raw lane type string from the message is passed, not the validated enum.
    IBusEvent event = eventHelper.createEciTransferPointStatusEvent(BusEventTypeEnum.ECI_TRANSFER_POINT_STATUS_UPDATED, inMessageRef, laneTypeParam);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Generated the following event : " + event);
    }
    inOutEvents.add(event);
  }
}
