/*
 * Binds the generic scheduled-assignment exception handling to AGVs by supplying the che type, the
 * attribute that flags an AGV and the job step service to use.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.service.ICheJobStepServiceAgent;

import org.jetbrains.annotations.NotNull;

/**
 * Monitor agent that will be responsible for handling exceptions for scheduled assignments
 *
 */
public class AgvScheduleExceptionMonitorAgent
    extends HtScheduleExceptionMonitorAgent {
  public static final String AGENT_NAME = "AGV_SCHEDULE_EXCEPTION_MONITOR";


  public AgvScheduleExceptionMonitorAgent() {
    super(AGENT_NAME);
  }

  @Override
  @NotNull
  protected String getHtCheType() {
    return "AGV";
  }

  @Override
  @NotNull
  protected String getHtCheIsType() {
    return "isAgv";
  }

  @Override
  @NotNull
  protected ICheJobStepServiceAgent getCheJobStepServiceAgent() {
    // Looked up by name on every call and shared with the ASH agents. The cast throws
    // ClassCastException if another agent type is registered under that name.
    return (ICheJobStepServiceAgent)getController().getAgent("AHT_JOB_STEP_SERVICE");
  }


}
