package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.htscheduler.model.HtWorkQueue;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This component fetches work instructions from the backend data provider as
 * {@link IHtCandidateMove} objects and adds them to the model. <p/> Requires the following
 * data:<ul>
 * <li>List of equipment types supported</li>
 * <li>List of PoW gkeys</li>
 * <li>snapshot time in UTC</li>
 * <li>Time horizon</li>
 * </ul>
 * Populates the following on the model:<ul>
 * <li>the fetched moves (as multimap)</li>
 * </ul>
 */
public class WorkInstructionProviderComponent extends AbstractHtSchedulerDataProviderComponent {

    @Override
    protected void doRun() {

        fetchWorkInstructions();

    }

    @Override
    protected boolean shouldRun() {
        // The && stops early, so the CHE list is not read when there are no PoW gkeys. Both lists
        // must be non-empty for the component to run.
        return !getModel().getAllPowGkeys().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
    }

    /**
     * Fetch work instructions within time horizon of current model time and add them to model.
     */
    protected void fetchWorkInstructions() {
        int timeHorizonInSeconds = getConfigProvider().getTimeHorizonInSeconds();
        int maxWiCountPerPow = getConfigProvider().getMaxWiCountPerPow();
        Multimap<Long, IHtCandidateMove> result =
                getDataAccessor().findMovesByPow(getModel().getAllPowGkeys(),
                                                 getModel().getVesselPowGkeys(),
                                                 getModel().getYardPowGkeys(),
                                                 getModel().getRailPowGkeys(),
                                                 getModel().getSnapshotTime(), timeHorizonInSeconds,
                                                 maxWiCountPerPow,
                                                 getSupportedCheKinds(),
                                                 getModel().getHtChePool());

        // An empty result returns before anything is written, so the model gets no moves and no
        // wi-ufv entries on this run. The #NO_RUN# marker is logged at forced info level.
        if (result.isEmpty()) {
            LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no IHTCandidateMoves returned from data accessor");
            return;
        }
        // Crane gkey and name are filled in before logging and before the moves reach the model,
        // so both see completed work queues.
        updateCandidateWqPow(result);

        logWis(result, "Work instructions retrieved from backend data source...");

        setUfvMapOnModel(result.values());
        getModel().addWis(result);
    }

    protected List<CheKindEnum> getSupportedCheKinds() {
        return getConfigProvider().getSupportedCheKinds();
    }

    /**
     * Using the work instructions found from the data source populate the wi-ufv map on model for
     * later use.
     *
     * @param inCandidateMoves The work instructions retrieved from the data source.
     */
    protected void setUfvMapOnModel(@NotNull final Collection<IHtCandidateMove> inCandidateMoves) {
        // Collectors.toMap throws IllegalStateException if two moves share a wi gkey. It throws
        // NullPointerException if a ufv gkey is null.
        Map<Long, Long> wiUfvMap =
                inCandidateMoves.stream().collect(Collectors.toMap(IHtCandidateMove::getWiGkey, IHtCandidateMove::getWiUfvGkey));
        getModel().addUfvMap(wiUfvMap);
    }

    //Fills the crane gkey and name of each candidate move's work queue from the PoW status on the model
    protected void updateCandidateWqPow(@NotNull final Multimap<Long, IHtCandidateMove> inCandidateMoveMap) {
        for (Long powGkey : inCandidateMoveMap.keySet()) {
            IQcPowOccupancyStatus powStatus = getModel().getPowStatus(powGkey);

            // Moves of a PoW with no status on the model keep their work queues unchanged.
            if(powStatus == null) {
                continue;
            }

            for (IHtCandidateMove candidateMove : inCandidateMoveMap.get(powGkey)) {
                // This cast requires every candidate move's work queue to be an HtWorkQueue. Any
                // other type throws ClassCastException.
                HtWorkQueue htWorkQueue = (HtWorkQueue) candidateMove.getHtWorkQueue();
                htWorkQueue.setCraneGkey(powStatus.getQcGkey());
                htWorkQueue.setCraneName(powStatus.getQcName());
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(WorkInstructionProviderComponent.class);
}
