/*
 * Binds the generic scheduled-assignment exception handling to ASH machines by supplying the che
 * type, the attribute that flags an ASH and the job step service to use.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.service.ICheJobStepServiceAgent;

import org.jetbrains.annotations.NotNull;

/**
 * Monitor agent that will be responsible for handling exceptions for scheduled assignments
 *
 */
public class AshScheduleExceptionMonitorAgent
    extends HtScheduleExceptionMonitorAgent {
  public static final String AGENT_NAME = "ASH_SCHEDULE_EXCEPTION_MONITOR";


  public AshScheduleExceptionMonitorAgent() {
    super(AGENT_NAME);
  }

  @Override
  @NotNull
  protected String getHtCheType() {
    return "ASH";
  }

  @Override
  @NotNull
  protected String getHtCheIsType() {
    return "isAsh";
  }

  @Override
  @NotNull
  protected ICheJobStepServiceAgent getCheJobStepServiceAgent() {
    // Looked up by name on every call and shared with the AGV agent. The cast throws
    // ClassCastException if another agent type is registered under that name.
    return (ICheJobStepServiceAgent)getController().getAgent("AHT_JOB_STEP_SERVICE");
  }


}
