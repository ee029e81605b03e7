/*
 * AGV version of HtDispatchExceptionMonitorAgent: fixes the agent name, uses "AGV" as the CHE type
 * and "isAgv" as the attribute name, and looks up its job step service from the controller under
 * "AHT_JOB_STEP_SERVICE".
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.service.ICheJobStepServiceAgent;

import org.jetbrains.annotations.NotNull;

public class AgvDispatchExceptionMonitorAgent extends HtDispatchExceptionMonitorAgent {

  public static final String AGENT_NAME = "AGV_DISPATCH_EXCEPTION_MONITOR";

  public AgvDispatchExceptionMonitorAgent() {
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

  @NotNull
  @Override
  protected ICheJobStepServiceAgent getCheJobStepServiceAgent() {
    // Needs the controller to be set and an agent registered under "AHT_JOB_STEP_SERVICE" that
    // implements ICheJobStepServiceAgent, or the cast fails.
    return (ICheJobStepServiceAgent)getController().getAgent("AHT_JOB_STEP_SERVICE");
  }



}
