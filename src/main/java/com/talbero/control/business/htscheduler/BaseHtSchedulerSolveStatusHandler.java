/*
 * Turns the outcome of a scheduler solve into follow-up processing. A successful event's
 * completion event is stored in the `_event` field, then passed to each solution handler component
 * from the config provider, with the data accessor attached first. A failed event is logged and
 * thrown as a business failure. The data provider, model and config provider come from the problem
 * solver, and the manager beans are looked up by name.
 */
package com.talbero.control.business.htscheduler;

import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderContext;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class BaseHtSchedulerSolveStatusHandler extends AbstractSolveStatusHandler implements IHtSchedulerSolveStatusHandler {
    /**
     * Set by handleStatusEvent just before processSolution runs, so processSolution sees null if
     * it is called before any successful event.
     */
    private IHtSchedulerSolveCompletionEvent _event;

    @Override
    public void handleStatusEvent(@NotNull ISolveStatusEvent inSolveStatusEvent) {
        if (inSolveStatusEvent.isSuccess()) {
            // The cast throws ClassCastException if the solve produced any other kind of
            // completion event.
            _event = (IHtSchedulerSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent();
            processSolution();
        } else {
            LOGGER.error("HT scheduler error " + inSolveStatusEvent.getMessages());
            // Throwing rather than returning stops every solution handler component from running
            // on a failed solve.
            throw BizFailure.wrap(CarinaUtils.convertToBizViolation(inSolveStatusEvent.getMessages()));
        }
    }

    protected void processSolution() {
        // Components run in the order the config provider returns them, all receiving the same
        // event.
        for (IHtSchedulerSolutionHandlerComponent c : getConfigProvider().getSolutionHandlerComponents()) {
            // The accessor is set again on each call, so a component always holds the current
            // provider context's accessor.
            c.setDataAccessor(getDataAccessor());
            c.processSolution(_event);
        }
    }

    protected IHtSchedulerDataAccessor getDataAccessor(){
        return (IHtSchedulerDataAccessor) getDataProvider().getDataProviderContext().getValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR);
    }

    /**
     * The base version accepts every assignment; subclasses can override it to reject some.
     */
    protected boolean validateAssignment(@NotNull IWorkerJobAssignment inAssignment) {
        return true;
    }
    
    protected IHtSchedulerDataProvider getDataProvider() {
        return (IHtSchedulerDataProvider) getProblemSolver().getDataProvider();
    }

    protected IHtSchedulerModel getModel() {
        return getDataProvider().getSchedulerModel();
    }

    protected IHtSchedulerConfigProvider getConfigProvider() {
        return (IHtSchedulerConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    protected IWorkAssignmentManager getWorkAssignmentManager() {
       // Looked up from Roastery by bean name on every call rather than cached.
       return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
    }

    protected IControlManager getControlManager() {
        return (IControlManager) Roastery.getBean("controlManager");
    }

    protected IJobStepManager getJobStepManager() {
        return (IJobStepManager) Roastery.getBean("jobStepManager");
    }

    private static final Logger LOGGER = Logger.getLogger(BaseHtSchedulerSolveStatusHandler.class);
}
