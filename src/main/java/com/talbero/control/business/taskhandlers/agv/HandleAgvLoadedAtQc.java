/*
 * Reports that an AGV work assignment was loaded at a QC. Unlike the ASC and RGC variants, it also
 * passes the crane lift mode from the event, alongside the commands-updated time, to the delegate.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvLoadedAtQc extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

    // Returns false without touching the event when the assignment cannot be loaded.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

    // The field is fetched as a plain object and cast, so a value of any other type throws
    // ClassCastException, while a null value passes through to the delegate as null.
    EciCraneLiftMode eciLiftMode = (EciCraneLiftMode) getEventObjectField(inParm, EciBizMetafield.ECI_CONTAINER_LIFT_MODE);

    // The argument order is assignment, time, lift mode.
    getAgvTaskDelegate().processAhtLoadedAtQc(_workAssignment, sourceTime, eciLiftMode);

    return makeResultMap(true);
  }
}
