/*
 * Binds the generic dispatch exception handling to ASH machines by supplying the che type, the
 * attribute that flags an ASH and the job step service to use.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.service.ICheJobStepServiceAgent;

import org.jetbrains.annotations.NotNull;

/**
 * Monitor agent that will be responsible for handling exceptions while dispatching an ASH assignment
 *
 */
public class AshDispatchExceptionMonitorAgent
    extends HtDispatchExceptionMonitorAgent {
  public static final String AGENT_NAME = "ASH_DISPATCH_EXCEPTION_MONITOR";

  public AshDispatchExceptionMonitorAgent() {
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
    // Looked up by name on every call and shared with the AGV and ASH schedule agents. The cast
    // throws ClassCastException if another agent type is registered under that name.
    return (ICheJobStepServiceAgent)getController().getAgent("AHT_JOB_STEP_SERVICE");
  }


}
