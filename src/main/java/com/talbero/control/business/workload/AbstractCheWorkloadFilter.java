/*
 * Decides which ASC candidate moves count toward crane workload and which workers each of them
 * loads. getFilteredCandidateMoves walks the data provider's candidate moves and drops blocked,
 * ignored, off-purpose or deleted ones. It then defers to shouldExcludeMove, which combines a
 * move-stage check with a move-time horizon check. getMoveImpactedWorkers resolves workers for a
 * kept move: first the AscMove's assigned crane, then snapshot assignments, and only then the
 * subclass's addUnassignedWorkers.
 */
package com.talbero.control.business.workload;

import com.google.common.base.MoreObjects;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractCheWorkloadFilter implements ICheWorkloadFilter {
    private static final Logger LOGGER = Logger.getLogger(AbstractCheWorkloadFilter.class);

    /**
     * Only moves whose purpose is in this set are counted; a move with a null purpose passes only
     * when its workload-impact property contains INCLUDE.
     */
    protected static final Set<WaMovePurposeEnum> ALLOWED_MOVE_PURPOSES = Stream.of(
            WaMovePurposeEnum.TRANSFER_IN, WaMovePurposeEnum.TRANSFER_OUT, WaMovePurposeEnum.INTRASTACK,
            WaMovePurposeEnum.SPLIT_TRANSFER_IN, WaMovePurposeEnum.SPLIT_TRANSFER_OUT, WaMovePurposeEnum.SPLIT_INTRASTACK,
            WaMovePurposeEnum.REHANDLE, WaMovePurposeEnum.PREPOSITION).collect(Collectors.toSet());

    /**
     * These purposes keep a move within the stack; excludeForMoveTime never drops them on move
     * time, even when their move kind would otherwise be checked.
     */
    protected static final Set<WaMovePurposeEnum> INTRA_STACK_PURPOSE = Stream.of(
            WaMovePurposeEnum.INTRASTACK, WaMovePurposeEnum.SPLIT_INTRASTACK,
            WaMovePurposeEnum.REHANDLE, WaMovePurposeEnum.PREPOSITION).collect(Collectors.toSet());


    /**
     * Only work instructions of these move kinds get the move-time horizon check; any other kind
     * is never excluded for time.
     */
    protected static final Set<WiMoveKindEnum> EMT_MOVE_KINDS = Stream.of(
            WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch,
            WiMoveKindEnum.YardMove).collect(Collectors.toSet());


    @NotNull
    @Override
    public Collection<ICandidateMove> getFilteredCandidateMoves(IAscSchedulerSolution inSolution, IProblemSolver inSolver) {

        List<ICandidateMove> filteredMoves = new ArrayList<>();
        // The solver's data provider must be an AbstractAscDataProvider; any other type makes this
        // cast throw ClassCastException.
        final ICandidateMoveCollection candidateMoves =
                ((AbstractAscDataProvider)inSolver.getDataProvider()).getCandidateMoves();
        for (ICandidateMove m : candidateMoves) {
            if (m.isBlocked()) {
                LOGGER.debug("skipping move " + m + " because move state=" + m.getState());
                continue;
            }

            // The optional ASC_WORKLOAD_IMPACT property can force a move out (IGNORE) or override
            // the purpose and deleted checks (INCLUDE). StringUtils.contains treats a null value
            // as containing neither, and IGNORE is tested first, so it wins when both appear.
            final String optImpact = (String) m.getOptionalProperty("ASC_WORKLOAD_IMPACT");
            if (StringUtils.contains(optImpact, "IGNORE")) {
                LOGGER.debug("skipping move " + m + " flagged as " + optImpact);
                continue;
            }

            // Example: a move with a null purpose and impact "INCLUDE" falls through to the
            // deleted check, while a null-purpose move without INCLUDE, or any unlisted non-null
            // purpose, is skipped.
            if (!ALLOWED_MOVE_PURPOSES.contains(m.getMovePurpose())) {
                if (m.getMovePurpose() == null && StringUtils.contains(optImpact, "INCLUDE")) {
                    LOGGER.debug("move " + m + " has no move purpose, but was flagged " + optImpact);
                } else {
                    LOGGER.debug("skipping move " + m + " because move purpose=" + m.getMovePurpose());
                    continue;
                }
            }

            // A deleted move is still counted when it is flagged INCLUDE; with a null or other
            // impact value it is skipped.
            if (m.isDeleted() && !StringUtils.contains(optImpact, "INCLUDE")) {
                LOGGER.debug("skipping move " + m + " because move state=" + m.getState());
                continue;
            }

            // This check runs last, so its bean and move-time lookups are spent only on moves that
            // passed the cheaper checks above.
            if (shouldExcludeMove(m, inSolution, inSolver)) {
                continue;
            }

            filteredMoves.add(m);
        }

        return filteredMoves;
    }

    @Override
    public boolean shouldExcludeMove(ICandidateMove inMove, IAscSchedulerSolution inSolution, IProblemSolver inSolver) {
        // The || short-circuits, so the move-time check is skipped once the stage check has
        // already excluded the move.
        return excludeForMoveStage(inMove) || excludeForMoveTime(inMove, inSolution, inSolver);
    }

    /**
     * A move already being carried, or whose carry or put is complete, is excluded; a move with no
     * work instruction is kept.
     */
    private static boolean excludeForMoveStage(ICandidateMove inMove) {
        final WorkInstruction wi = inMove.getWorkInstruction();
        if (wi == null) {
            return false;
        }

        if (!wi.isBeingCarried() && !wi.isCarryOrPutComplete()) {
            return false;
        }

        LOGGER.debug("skipping move " + inMove + " because move stage=" + wi.getWiMoveStage());
        return true;
    }

    private static boolean excludeForMoveTime(ICandidateMove inMove, IAscSchedulerSolution inSolution, IProblemSolver inSolver) {
        // Moves that already have an AscMove entity are never excluded on time; only moves without
        // one face the horizon check.
        if (inMove.hasAscMoveEntity()) {
            return false;
        }

        final WorkInstruction wi = inMove.getWorkInstruction();
        if (wi == null) {
            return false;
        }

        if (!EMT_MOVE_KINDS.contains(wi.getWiMoveKind())) {
            return false;
        }

        // intra-stack moves are associated with time planning, but EMT should not apply
        if (INTRA_STACK_PURPOSE.contains(inMove.getMovePurpose())) {
            return false;
        }

        final IWiMoveTimeProvider wiMoveTimeProvider =
                (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");

        final Date referenceDate = inSolution.getSnapshotTime();
        final IAscConfigurationProvider configProvider = (IAscConfigurationProvider) inSolver.getConfigurationProvider();
        // Without a configuration provider there is no horizon to compare against, so the move is
        // kept.
        if (configProvider == null) {
            return false;
        }

        // The horizon end is derived from the snapshot time and the configured initiated-move time
        // frame, which the log message below reports in seconds.
        final Date initiatedTimeFrameEnd = AscSchedulerUtils.getAbsoluteTime(
                configProvider.getAscInitiatedMoveTimeFrame(), referenceDate);
        final Date emt = wiMoveTimeProvider.getValidatedWiMoveTime(wi, referenceDate);
        // A null validated move time means there is no estimate, and the move is kept rather than
        // excluded.
        if (emt == null) {
            return false;
        }

        // Uses strict after, so a move time exactly at the horizon end is still counted.
        if (emt.after(initiatedTimeFrameEnd)) {
            LOGGER.debug("Skipping move " + inMove + " because EMT beyond scheduler horizon of " +
                    configProvider.getAscInitiatedMoveTimeFrame() + " seconds. " +
                    "(EMT = " + emt + ", Reference time = " + referenceDate + ")");
            return true;
        }

        return false;
    }

    @NotNull
    @Override
    public Collection<IAscWorker> getMoveImpactedWorkers(ICandidateMove inMove, IAscSchedulerSolution inSolution,
                                                         IProblemSolver inSolver) {
        Set<IAscWorker> workers = new HashSet<>();

        final AscMove ascMove = inMove.getAscMoveEntity();
        // Prefers the results model when the solution has one and falls back to the original
        // model, so assignments from the latest solve are used.
        final IAscModel modelToUse =
                MoreObjects.firstNonNull(inSolution.getResultsModel(), inSolution.getOriginalModel());

        // Check worker assigned on ASC Move entity
        if (ascMove != null && ascMove.isAssigned()) {
            // An assigned AscMove names its crane by gkey; when that gkey is found among the
            // model's workers, that worker alone is returned.
            final IAscWorker worker = modelToUse.getWorkers().getByKey(ascMove.getAscmoveCraneGkey());
            if (worker != null) {
                LOGGER.trace("Move Impact: " + worker +" assigned to move " + ascMove);
                workers.add(worker);
                return workers;
            }
            // When the crane gkey has no worker in the model, the method falls through to the
            // snapshot search instead of failing.
            LOGGER.warn("No ASC worker found for AscMove crane gKey: " + ascMove.getAscmoveCraneGkey());
        }

        // Next, check worker assignment associated with the move snapshot
        // For automatic moves produced by the optimizer, the assignment will only be found here
        for (IAscWorker worker : modelToUse.getWorkers()) {
            for (IAscMove move : worker.getAssignedMoves()) {
                // Matches by snapshot move gkey and returns on the first worker found, so this
                // search yields at most one worker.
                if (move.getGkey().equals(inMove.getSnapshotMove().getGkey())) {
                    LOGGER.trace("Move Impact: " + worker +" has move assignment for " + ascMove);
                    workers.add(worker);
                    return workers;
                }
            }
        }

        // Reached only when neither lookup found a worker; the subclass decides which unassigned
        // workers the move would load, and an empty result is only logged.
        workers.addAll(addUnassignedWorkers(inMove, inSolution, inSolver));

        if (workers.isEmpty()) {
            LOGGER.debug("No impacted workers for " + inMove + " found");
        }

        return workers;
    }

    @NotNull
    @Override
    public abstract Collection<IAscWorker> addUnassignedWorkers(ICandidateMove inMove, IAscSchedulerSolution inSolution,
                                                                IProblemSolver inSolver);
}
