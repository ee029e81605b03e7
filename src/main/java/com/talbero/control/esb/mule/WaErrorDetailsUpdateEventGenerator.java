package com.talbero.control.esb.mule;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.transformers.WorkAssignmentEventGenerator;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  Functionality for processing WORKASSIGNMENT_ERROR_DETAILS from work assignment ECI messages.
 */
public class WaErrorDetailsUpdateEventGenerator extends WorkAssignmentEventGenerator {


  /**
   *  Constructs an instance of this class with the specified arguments.
   *
   *  @param inEventType               specifies the type of event that will be generated.
   *  @param inEciMessageWaFieldName   specifies the name of the "root" message field name for the WA object.
   */
  public WaErrorDetailsUpdateEventGenerator(@NotNull final BusEventTypeEnum inEventType, @NotNull final String inEciMessageWaFieldName) {
    super(inEventType, inEciMessageWaFieldName);
  }

  /**
   * Appends one WA event per message that updates only WORKASSIGNMENT_ERROR_DETAILS.
   */
  @Override
  public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents, @NotNull final EciMessageAccessor inEciMessageAccessor) throws BizFailure {
    // Read before anything is added, so if this call throws, inOutEvents is left unchanged.
    final String errorDetail = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciErrorDetails");
    // ImmutableMap.of rejects null values, so the detail must be non-null here.
    addWaEvent(inOutEvents, inEciMessageAccessor, ImmutableMap.of(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, errorDetail));
  }

  private static final Logger LOGGER = Logger.getLogger(WaErrorDetailsUpdateEventGenerator.class);
}
