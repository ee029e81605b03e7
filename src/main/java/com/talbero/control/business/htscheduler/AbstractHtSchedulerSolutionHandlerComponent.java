/*
 * Provides the shared base for scheduler solution handler components. processSolution stores the
 * solve completion event, runs the subclass's doProcessSolution unless shouldRun says no, and logs
 * the elapsed time at debug level. The stored event is the source for getModel, getAssignments and
 * getConfigProvider, so those work only after processSolution or setSolveCompletionEvent has been
 * called; before that the field is null and they throw NullPointerException. Helper predicates
 * classify moves by their move kind name key and by twin status. The remaining getters fetch
 * manager and provider beans from Roastery or PortalApplicationContext.
 */
package com.talbero.control.business.htscheduler;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.business.swap.itvatyc.IItvSwapAtYcConfig;
import com.talbero.control.portal.IAhtMoveTransientCache;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.api.ICraneInventoryProvider;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractHtSchedulerSolutionHandlerComponent implements IHtSchedulerSolutionHandlerComponent,
        IItvSwapAtYcConfig, HasN4Resolver {

    /**
     * Defaults to N4Resolver.SYSTEM until setN4Resolver replaces it.
     */
    protected N4Resolver _resolver = N4Resolver.SYSTEM;
    protected IHtSchedulerSolveCompletionEvent _solveCompletionEvent;
    /**
     * Set by the caller through setDataAccessor and read here only through getDataAccessor.
     */
    protected IHtSchedulerDataAccessor _dataAccessor;
    private static final Logger LOGGER = Logger.getLogger(AbstractHtSchedulerSolutionHandlerComponent.class);

	protected abstract void doProcessSolution();

    /**
     * Hook for subclasses; the base version always lets doProcessSolution run.
     */
    protected boolean shouldRun() {
        return true;
    }

    @Override
    public void setDataAccessor(@NotNull IHtSchedulerDataAccessor inDataAccessor) {
        _dataAccessor = inDataAccessor;
    }

	@Override
	public void processSolution(@NotNull IHtSchedulerSolveCompletionEvent inSolveCompletionEvent) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("entering: " + this.getClass().getSimpleName());
        }
        long mark = System.currentTimeMillis();

        // The event must be stored before doProcessSolution runs, because the model, assignments
        // and config provider the subclass reads are all taken from it.
        setSolveCompletionEvent(inSolveCompletionEvent);
        if (shouldRun()) {
            doProcessSolution();
        } else {
            // A skipped run is logged at info level even when debug logging is off, tagged with
            // #NO_RUN# and the concrete class name.
            LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-skipping: " + this.getClass().getSimpleName());
        }

        if (LOGGER.isDebugEnabled()) {
            // Clamped at zero so that a system clock moving backwards during the run never reports
            // a negative time.
            long elapsed = Math.max(0, System.currentTimeMillis() - mark);
            LOGGER.debug(this.getClass().getSimpleName() + " elapsed time: " + elapsed + "ms");
        }
    }

    @Override
    public N4Resolver getN4Resolver() {
        return _resolver;
    }

    @Override
    public void setN4Resolver(N4Resolver inResolver) {
        _resolver = inResolver;
    }

    protected void setSolveCompletionEvent(@NotNull IHtSchedulerSolveCompletionEvent inSolveCompletionEvent) {
        _solveCompletionEvent = inSolveCompletionEvent;
    }

    protected boolean isConfiguredForStraddle() {
        // With BaseHtSchedulerConfigProvider, whose supported kinds list holds only AGV, this
        // returns false.
        return getConfigProvider().getSupportedCheKinds().contains(CheKindEnum.SC);
    }

    public IHtSchedulerModel getModel() {
        return _solveCompletionEvent.getModel();
    }

    public List<IWorkerJobAssignment> getAssignments() {
        return _solveCompletionEvent.getJobAssignments();
    }

    protected boolean isMoveNotYetScheduled(@NotNull WorkInstruction inWi) {
        WorkAssignment itvWa = inWi.getWiItvWorkAssignment();
        // True only when there is no usable assignment (none, or one that is aborted or rejected)
        // and no intended che is set; for example, an aborted assignment with an intended che
        // still gives false.
        return (((itvWa == null) || itvWa.isWorkAssignmentAbortedOrRejected())
                && inWi.getWiIntendedChe() == null);
    }

    public boolean shouldCollectTwinsOneByOne(@NotNull Serializable inWiGkey) {
        // The key is cast to Long, so passing any other Serializable key type throws
        // ClassCastException.
        return getModel().shouldItvCollectTwinSeparately((Long)inWiGkey);
    }

    /**
     * @param inMove AhtMove
     * @return WorkInstruction: returns twin companion move wi if the incoming move is a twin move else return null
     */
    protected WorkInstruction resolveTwinCompanionMove(@NotNull IAhtMove inMove) {
        Serializable twinCompanionGkey = resolveTwinCompanionGkey(inMove);
        return (twinCompanionGkey != null) ? WorkInstruction.hydrate(twinCompanionGkey) : null;
    }

    protected Serializable resolveTwinCompanionGkey(@NotNull IAhtMove inMove) {
        // Takes the first related key as the companion. A move with no related keys is not a twin,
        // so this returns null and resolveTwinCompanionMove skips hydration.
        return isTwin(inMove) ? inMove.getRelatedMoveKeys().get(0) : null;
    }

    protected boolean isItvLoadSwapAtWatersideEnabled() {
        // Shares its switch with isAhtSwapAtYcEnabled, so the two settings cannot differ here.
        return isAhtSwapAtYcEnabled();
    }

    protected boolean isDischarge(@NotNull IAhtMove inMove) {
        // The literal is the receiver of equals, so a null name key gives false rather than an
        // exception.
        return "DSCH".equals(inMove.getMoveKind().getNameKey());
    }

    protected boolean isLoad(@NotNull IAhtMove inMove) {
        return "LOAD".equals(inMove.getMoveKind().getNameKey());
    }

    protected boolean isYardMove(@NotNull IAhtMove inMove) {
        return "YARD".equals(inMove.getMoveKind().getNameKey());
    }

    public boolean isTwin(@NotNull IAhtMove inMove) {
        return !inMove.getRelatedMoveKeys().isEmpty();
    }

    protected Date getEmt(@NotNull IAhtMove inMove) {
        // Discharge moves read the crane time for the receive stage; loads, yard moves and any
        // other kind read the deliver stage.
        if (isDischarge(inMove)) {
            return inMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE);
        } else {
            return inMove.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE);
        }
    }

    protected IAhtMoveTransientCache getAhtMoveCache() {
        return (IAhtMoveTransientCache) PortalApplicationContext.getBean("ahtMoveTransientCache");
    }

    public IHtSchedulerDataAccessor getDataAccessor() {
        return _dataAccessor;
    }

    public IHtSchedulerConfigProvider getConfigProvider() {
        return _solveCompletionEvent.getConfigProvider();
    }

    public double computeDriveTime(@NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inStartWp,
                                   @NotNull IAhtWaypoint inEndWp) throws BizViolation {
        Date timeNow = ArgoUtils.timeNow();
        // Passes the same current time as both time arguments and asks for the drive time with the
        // worker treated as idle.
        return getControlManager().getRefinedDriveTime(inWorker, CheJobStepStateEnum.IDLE,
                inStartWp, inEndWp, timeNow, timeNow);
    }


    protected QueueServerClass getAsynchronousTransferType() {
        return QueueServerClass.getAsynchronousTransferTypeRequest(true);
    }

    protected IAgvSchedulerDbHelper getDbHelper() {
        // Each bean getter looks the bean up again on every call and keeps no reference, so a
        // caller inside a loop repeats the lookup each time.
        return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
    }

    protected IWiMoveTimePredicateProvider getWiMoveTimePredicateProvider() {
        return (IWiMoveTimePredicateProvider) Roastery.getBean("wiMoveTimePredicateProvider");
    }

    protected ICraneInventoryProvider getCraneInventoryProvider() {
        return (ICraneInventoryProvider) PortalApplicationContext.getBean("craneInventoryProvider");
    }

    protected IWiMoveTimeProvider getMoveTimeProvider() {
        return (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
    }

    protected IWorkAssignmentManager getWorkAssignmentManager() {
        return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
    }

    protected IControlManager getControlManager(){
        return (IControlManager) Roastery.getBean("controlManager");
    }

    protected IControlFinder getControlFinder(){
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    protected IJobStepManager getJobStepManager(){
        return (IJobStepManager) Roastery.getBean("jobStepManager");
    }
}
