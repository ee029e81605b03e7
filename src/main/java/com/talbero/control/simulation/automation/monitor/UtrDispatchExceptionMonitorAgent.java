/*
 * Configures the inherited HT dispatch exception monitoring for UTR equipment. It supplies the
 * type "UTR", the flag name "isUtr" and the job step service agent registered with the controller
 * under UTR_JOB_STEP_SERVICE.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.service.ICheJobStepServiceAgent;

import org.jetbrains.annotations.NotNull;

public class UtrDispatchExceptionMonitorAgent extends HtDispatchExceptionMonitorAgent {

    public UtrDispatchExceptionMonitorAgent() {
        super(AGENT_NAME);
    }

    @Override
    protected 
	@NotNull
    String getHtCheType() {
        return "UTR";
    }

    @Override
    protected 
	@NotNull
    String getHtCheIsType() {
        return "isUtr";
    }

    @Override
    protected 
	@NotNull ICheJobStepServiceAgent getCheJobStepServiceAgent() {
        // The cast requires the agent registered under this name to implement
        // ICheJobStepServiceAgent.
        return (ICheJobStepServiceAgent)(getController().getAgent("UTR_JOB_STEP_SERVICE"));
    }

    public static final String AGENT_NAME = "UTR_DISPATCH_EXCEPTION_MONITOR";
}
