package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.business.swap.itvatyc.IItvSwapAtYcConfig;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.api.ICraneInventoryProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract implementation for ITV scheduler data provider.
 */
public abstract class AbstractHtSchedulerDataProviderComponent implements IHtSchedulerDataProviderComponent, HasTypedMap, IItvSwapAtYcConfig, HasN4Resolver {

    private static final Logger LOGGER = Logger.getLogger(AbstractHtSchedulerDataProviderComponent.class);

    /** Default resolver. */
    protected N4Resolver _resolver = N4Resolver.SYSTEM;
    /** In memory context for component dependencies. */
    protected IHtSchedulerDataProviderContext _context;

    /**
     * Move stages that count as active. Moves in any other stage fall outside this list.
     */
    public static final List<WiMoveStageEnum> ACTIVE_MOVE_STAGES= ImmutableList.of(
            WiMoveStageEnum.NONE,
            WiMoveStageEnum.PLANNED,
            WiMoveStageEnum.FETCH_UNDERWAY,
            WiMoveStageEnum.PUT_UNDERWAY,
            WiMoveStageEnum.PUT_COMPLETE,
            WiMoveStageEnum.CARRY_UNDERWAY
    );

    /**
     * Work assignment statuses treated as not yet complete.
     */
    public static final Set<WaStatusEnum> INCOMPLETE_WA_STATUS_SET = ImmutableSet.of(
            WaStatusEnum.PENDING_DISPATCH,
            WaStatusEnum.PENDING_REJECTION,
            WaStatusEnum.UNKNOWN,
            WaStatusEnum.SENDING,
            WaStatusEnum.SENT,
            WaStatusEnum.ACCEPTED
    );

    protected abstract void doRun();

    /**
     * Override to dynamically decide if {@link #doRun()} should or should not execute.
     * Default implementation always allow run.
     * @return false to skip
     */
    protected boolean shouldRun() {
        return true;
    }

    @Override
    public void run(@NotNull IHtSchedulerDataProviderContext inContext) {
        // The context must be set before shouldRun, because overrides such as
        // ActiveItvDeliverWaFinderComponent read the model through it.
        if (LOGGER.isDebugEnabled()) { LOGGER.debug("entering: " + getClass().getSimpleName()); }
        long mark = System.currentTimeMillis();
        setContext(inContext);
        if (shouldRun()) {
            doRun();
        }
        else {
            LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-skipping: " + getClass().getSimpleName());
        }
        if (LOGGER.isDebugEnabled()) {
            // Clamped at zero so that a backward clock adjustment never logs a negative duration.
            long elapsed = Math.max(0, System.currentTimeMillis() - mark);
            LOGGER.debug(getClass().getSimpleName() + " elapsed time: " + elapsed + "ms");
        }
    }

    @Override
    public TypedMap getTypedMap() {
        // The context doubles as the typed map. It is null until run or setContext supplies one.
        return _context;
    }

    @Override
    public N4Resolver getN4Resolver() {
        return _resolver;
    }

    @Override
    public void setN4Resolver(N4Resolver inResolver) {
        _resolver = inResolver;
    }

    protected IHtSchedulerDataAccessor getDataAccessor() {
        return (IHtSchedulerDataAccessor) findResource(IHtSchedulerDataProviderContext.DATA_ACCESSOR);
    }

    protected IHtSchedulerModel getModel() {
        return (IHtSchedulerModel) findResource(IHtSchedulerDataProviderContext.SCHEDULER_MODEL);
    }

    protected IHtSchedulerConfigProvider getConfigProvider() {
        return (IHtSchedulerConfigProvider) findResource(IHtSchedulerDataProviderContext.CONFIG_PROVIDER);
    }

    public void setContext(IHtSchedulerDataProviderContext inContext) {
        _context = inContext;
    }

    public boolean isMoveNotYetScheduled(@NotNull IHtCandidateMove inCandidateMove) {
        // Checks run in order and the first match returns false. The scheduled-ITV lookup applies
        // only when straddle carriers (SC) are among the supported CHE kinds.
        if (isConfiguredForStraddle() && getModel().getScheduledItvMoves().containsKey(inCandidateMove.getWiGkey())) {
			LOGGER.trace("Move " + inCandidateMove.describeWi() + " has a scheduled ItvMove and considered already scheduled");
			return false;
		}
        if (isCarryUnderway(inCandidateMove)) {
			LOGGER.trace("Move " + inCandidateMove.describeWi() + " is carry underway and considered already scheduled");
			return false;
		}
        if (moveHasActiveWorkAssignment(inCandidateMove)) {
			LOGGER.trace("Move " + inCandidateMove.describeWi() + " has an active WA and considered already scheduled");
			return false;
		}
        if (isPartOfTwinPairCollectionAtBlockScheduledAlready(inCandidateMove)) {
            LOGGER.trace("Move " + inCandidateMove.describeWi() + " is twin with already scheduled WI " + inCandidateMove.getTwinCompanionWiGkey());
			return false;
		}
		LOGGER.trace("Move " + inCandidateMove.describeWi() + " is not yet scheduled");
        return true;
    }

    protected boolean isCarryUnderway(@NotNull IHtCandidateMove inMove){
        return WiMoveStageEnum.CARRY_UNDERWAY.equals(inMove.getWiMoveStage());
    }

    protected boolean isConfiguredForStraddle() {
        return getConfigProvider().getSupportedCheKinds().contains(CheKindEnum.SC);
    }

    /**
     * Determines whether a particular move instruction has instruction with a twin pair and collection
     * move that has already been scheduled.
     * @param inCandidateMove candidate move
     * @return true if its twin pair collection move has already been scheduled or false
     */
    protected boolean isPartOfTwinPairCollectionAtBlockScheduledAlready(@NotNull IHtCandidateMove inCandidateMove) {
        // Discharges never count as a twin collection, whatever their companion's state.
        if (WiMoveKindEnum.VeslDisch.equals(inCandidateMove.getWiEffectiveMoveKind())) {
            return false;
        }
        Long twinCompanionGkey = inCandidateMove.getTwinCompanionWiGkey();
        // Returns false with no companion, or when the companion is missing from the model, which
        // is only logged.
        if (twinCompanionGkey == null) {
            return false;
        }
        IHtCandidateMove twinMove = getModel().getMove(twinCompanionGkey);
        if (twinMove == null) {
            LOGGER.warn("Twin companion move not found on model for move " + inCandidateMove.getPrimaryEqId() + " and companion gkey " + twinCompanionGkey);
            return false;
        }
        return moveHasActiveWorkAssignment(twinMove);
    }

    protected boolean moveHasActiveWorkAssignment(@NotNull IHtCandidateMove inCandidateMove) {
        // A work assignment counts as active only when one is set and it is neither aborted nor
        // rejected.
        return inCandidateMove.getWiItvWorkAssignmentGkey() != null && !inCandidateMove.isWiItvWorkAssignmentAbortedOrRejected();
    }
    protected boolean isScheduleToBusyEnabled() {
        return getConfigProvider().scheduleToBusyEnabled();
    }

    /**
     * Returns the QueueServer request type for use with async messages to the Queue Server.
     * @return the QueueServer request type for use with async messages to the Queue Server
     */
    protected QueueServerClass getAsynchronousTransferType() {
        return QueueServerClass.getAsynchronousTransferTypeRequest(true);
    }

    /**
     * Returns the QueueServer request type for use with synchronous messages to the Queue Server.
     * @return the QueueServer request type for use with synchronous messages to the Queue Server
     */
    protected QueueServerClass getSynchronousTransferType() {
        return QueueServerClass.getSynchronousTransferTypeRequest(true);
    }

    /**
     * Gets a dummy worker instance for use with the various {@link IControlManager} methods that require
     * an {@link IAhtWorker} as a general use/empty input parameter rather than being relative to a specific worker.
     * @return dummy ahtw worker instance
     */
    protected IAhtWorker getDummyWorker() {
        // Builds a new instance on every call.
        return new AhtWorker("DUMMY_WORKER", "DUMMY_WORKER");
    }

    /**
     * Helper method used to get the refined drive time of an idle worker from the control manager,
     * starting now.
     * @param inWorker worker
     * @param inStartWp start wp
     * @param inEndWp end wp
     * @return computed drive time
     * @throws BizViolation if the control manager cannot compute the drive time
     */
    protected double computeDriveTime(@NotNull final IAhtWorker inWorker,
                                      @NotNull final IAhtWaypoint inStartWp,
                                      @NotNull final IAhtWaypoint inEndWp) throws BizViolation {
        // One timestamp is passed for both time arguments so the two always match. The worker is
        // treated as idle.
        Date timeNow = ArgoUtils.timeNow();
        return getControlManager().getRefinedDriveTime(
                inWorker, CheJobStepStateEnum.IDLE,
                inStartWp, inEndWp,
		        timeNow, timeNow
        );
    }

    /**
     * @param inAhtMove move
     * @return this is a load move or not
     */
    protected boolean isLoad(@NotNull IAhtMove inAhtMove) {
        // Matches on the move kind's name key string. Any other key returns false here and in the
        // yard and discharge checks below.
        return "LOAD".equals(inAhtMove.getMoveKind().getNameKey());
    }

    /**
     * @param inMove move
     * @return this is a yard move or not
     */
    protected boolean isYardMove(@NotNull IAhtMove inMove) {
        return "YARD".equals(inMove.getMoveKind().getNameKey());
    }

    /**
     * @param inMove move
     * @return this is a discharge move or not
     */
    protected boolean isDischarge(@NotNull IAhtMove inMove) {
        return "DSCH".equals(inMove.getMoveKind().getNameKey());
    }

    /**
     * Get the move instruction(work order) for the given itv current in progress work assignment.
     * @param inItvGkey itv gkey
     * @return move instruction for the given itv current in progress wa or null
     */
    public IHtCandidateMove getOngoingMoveForItv(@NotNull Serializable inItvGkey) {
        // Looks in the model first. If nothing is found there, it looks up the ITV's ongoing WA
        // gkey and asks the data accessor for the move. Returns null when neither source has one.
        IHtCandidateMove ongoingMove = getModel().getOngoingWorkInstruction(inItvGkey);
        if (ongoingMove == null) {
            Long itvWaGkey = getModel().getOngoingMoveWaMap().get(inItvGkey);
            if (itvWaGkey != null) {
                ongoingMove = getDataAccessor().findMoveForItvWa(itvWaGkey);
            }
        }
        return ongoingMove;
    }

    /**
     * Get the default value for max pm per pow.
     * @return the configured default max pm per pow
     */
    protected int getDefaultMaxPmPerPow() {
        return getConfigProvider().getDefaultMaxPmPerPow();
    }

    protected boolean isItvLoadSwapAtWatersideEnabled() {
        // Delegates to the ITV swap-at-YC setting from IItvSwapAtYcConfig.
        return  isAhtSwapAtYcEnabled();
    }

    /**
     * Logs the given moves grouped by PoW gkey.
     * @param inMoveMap moves by PoW gkey
     * @param inHeader header of the log message
     */
    protected void logWis(@NotNull Multimap<Long, IHtCandidateMove> inMoveMap, @NotNull String inHeader) {
        // The message is built only when debug is enabled and there are moves to list.
        if (LOGGER.isDebugEnabled() && !inMoveMap.isEmpty()) {
            StringBuilder wiData = new StringBuilder(inHeader);
            IHtCandidateMove wi;
            for(Long powGkey : inMoveMap.keySet()) {
                wiData.append("PoW gkey: ").append(powGkey);
                Collection<IHtCandidateMove> moves = inMoveMap.get(powGkey);
                for (Iterator<IHtCandidateMove> iterator = moves.iterator(); iterator.hasNext(); ) {
                    wi = iterator.next();
                    wiData.append("\n").append(wi.describeWi());
                }
            }
            LOGGER.debug(wiData);
        }
    }

    protected void logChes(@NotNull List<IHtChe> inCheList, String inHeader) {
        if (LOGGER.isDebugEnabled() && !inCheList.isEmpty()) {
            StringBuilder cheNames = new StringBuilder(inHeader);
            for(IHtChe che : inCheList) {
                cheNames.append(" " + che.getCheShortName());
            }
            LOGGER.debug(cheNames);
        }
    }

    protected Serializable getChePoolGkey() {
        return getModel().getChePoolGkey();
    }

    protected Date getSnapshotTime() {
        return getModel().getSnapshotTime();
    }

    protected IAgvSchedulerDbHelper getDbHelper() {
        // Beans are looked up by name on every call. This one and getYardUtils come from the
        // Roastery, while the crane inventory provider comes from a portal bean.
        return (IAgvSchedulerDbHelper) getRoasteryBean("agvDbHelper");
    }
    protected IWiMoveTimePredicateProvider getWiMoveTimePredicateProvider() {
        return (IWiMoveTimePredicateProvider) getRoasteryBean("wiMoveTimePredicateProvider");
    }

    protected ICraneInventoryProvider getCraneInventoryProvider() {
        return (ICraneInventoryProvider) getPortalBean("craneInventoryProvider");
    }

    protected IWiMoveTimeProvider getMoveTimeProvider() {
        return (IWiMoveTimeProvider) getRoasteryBean("wiMoveTimeProvider");
    }

    protected IWorkAssignmentManager getWorkAssignmentManager() {
        return (IWorkAssignmentManager) getRoasteryBean("workAssignmentManager");
    }

    protected IControlManager getControlManager() {
        return (IControlManager) getRoasteryBean("controlManager");
    }

    protected IControlFinder getControlFinder() {
        return (IControlFinder) getRoasteryBean("controlFinder");
    }

    protected IJobStepManager getJobStepManager() {
        return (IJobStepManager) getRoasteryBean("jobStepManager");
    }

    protected IArgoYardUtils getYardUtils() {
        return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    }
}
