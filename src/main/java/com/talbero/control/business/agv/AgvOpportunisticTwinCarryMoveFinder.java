/*
 * Finds, for one candidate AGV move, another move in the same problem snapshot to pair with it as
 * an opportunistic twin. identifyOpportunisticTwin first checks that the candidate is eligible. It
 * then caches the snapshot's drive time manager and cutoff matrix calculators in instance fields.
 * findPotentialPairs scores every other eligible move of the same kind that passes per-stage crane
 * move time (EMT) and drive-time cutoffs, and identifyBestTwin picks the lowest score. A score is
 * either the EMT gap in seconds at a shared crane, or a tardiness proxy built from EMT deviations
 * net of drive times. The cached manager and calculators are filled on the first call and reused
 * for every later snapshot.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvOpportunisticTwinCarryMoveFinder implements IAgvOpportunisticTwinCarryMoveFinder {
    /**
     * Returns null when the snapshot is not an AhtProblemSnapshot, the candidate is ineligible,
     * its kind is unknown to the snapshot, or no other move passes. It also returns null when any
     * exception is thrown, which is logged instead of propagated.
     */
    @Override
    @Nullable
    public IAhtMove identifyOpportunisticTwin(IAhtMove inCandidateMove, IAhtProblemSnapshot inAgvProblemSnapshot) {
        IAhtMove bestTwin = null;
        AhtProblemSnapshot snapshot = null;
        if (inAgvProblemSnapshot instanceof AhtProblemSnapshot) {
            snapshot = (AhtProblemSnapshot) inAgvProblemSnapshot;

            logDebug("Begin identify opportunistic twin for move = " + inCandidateMove);
            try {

                if (!isMoveValidForOpportunisticTwin(inCandidateMove)) {
                    logDebug("Opportunistic twin is not supported for move = " + inCandidateMove);
                    return null;
                }

                // The kind is resolved through the snapshot so that its zero-based index lines up
                // with the rows of the snapshot's cutoff matrices.
                IMoveKind moveKind = snapshot.getMoveKinds().findByNameKey(inCandidateMove.getMoveKind().getNameKey());
                if (moveKind == null) {
                    return null;
                }
                // Both caches must be filled before findPotentialPairs, which reads
                // _driveTimeManager through getDriveTime and reads _calcValues for every cutoff.
                initDriveTimeManager(snapshot);
                initCalculators(snapshot);
                Map<IAhtMove, Double> tripTimeMap = findPotentialPairs(inCandidateMove, moveKind, snapshot);
                bestTwin = identifyBestTwin(inCandidateMove, tripTimeMap);
            } catch (final Exception inEx) {
                LOGGER.error("Error while finding opportunistic twin pair for move " + inCandidateMove, inEx);
            }
        }
        return bestTwin;
    }

    /**
     * Only the first snapshot's manager is kept; later calls with other snapshots keep using it.
     */
    private void initDriveTimeManager(AhtProblemSnapshot inSnapshot) {
        if (_driveTimeManager == null) {
            _driveTimeManager = inSnapshot.getDriveTimeManager();
        }
    }

    private void initCalculators(AhtProblemSnapshot inSnapshot) {
        // Fills the cache only while it is empty. A name whose calculator is absent or not a
        // BasicDoubleMatrixCalculator gets no entry, so its check is skipped. If no name resolves,
        // the lookup runs again on the next call.
        if (_calcValues.isEmpty()) {
            List<String> calcNames = Arrays.asList(_dtCutoff, _singleMinEmtCutoff, _singleMaxEmtCutoff, _multipleMinEmtCutoff, _multipleMaxEmtCutoff);
            for (String s : calcNames) {
                ISnapshotCalculator calc = inSnapshot.findCalculator(s);
                if (calc instanceof BasicDoubleMatrixCalculator) {
                    _calcValues.put(s, (BasicDoubleMatrixCalculator) calc);
                }
            }
        }

    }

    /**
     * Maps each accepted twin to its score; a lower score is a better twin.
     */
    private Map<IAhtMove, Double> findPotentialPairs(IAhtMove inCandidateMove, IMoveKind inCandidateMoveKind, AhtProblemSnapshot inSnapshot) {
        Map<IAhtMove, Double> tripTimeMap = new HashMap<>();

        for (IAhtMove potentialTwin : inSnapshot.getMoves()) {
            IMoveKind potentialMoveKind = potentialTwin.getMoveKind();

            // Different moves of the same kind, both valid for opportunistic twin
            if (!(inCandidateMove.getGkey().equals(potentialTwin.getGkey()))
                    && inCandidateMoveKind.getNameKey().equals(potentialMoveKind.getNameKey())
                    && isMoveValidForOpportunisticTwin(potentialTwin)) {
                // A twin stays accepted unless a stage check fails. A stage with a missing EMT or
                // a missing cutoff calculator leaves the flag unchanged, and a snapshot with no
                // drive stages accepts every eligible move of the same kind.
                boolean isGoodCandidate = true;
                // iterate over all drive stages once for each possible twin move
                for (IAhtDriveStage stage : inSnapshot.getAgvDriveStages()) {
                    // check for each drive stage if the potential twin is a good candidate.
                    // EMT check
                    boolean isSameTransferZone = isSameTransferZone(potentialTwin, inCandidateMove, stage);
                    // Single-crane cutoffs apply when both moves share a transfer zone at this
                    // stage; multiple-crane cutoffs apply otherwise.
                    BasicDoubleMatrixCalculator minEmtCalc = isSameTransferZone ? _calcValues.get(_singleMinEmtCutoff) : _calcValues.get(_multipleMinEmtCutoff);
                    BasicDoubleMatrixCalculator maxEmtCalc = isSameTransferZone ? _calcValues.get(_singleMaxEmtCutoff) : _calcValues.get(_multipleMaxEmtCutoff);
                    Double emtDiff = checkEmt(potentialTwin, inCandidateMove, stage);
                    if (emtDiff != null && minEmtCalc != null && maxEmtCalc != null) {
                        // Cutoff matrices are indexed [move kind][drive stage]. For example, with
                        // a min of 30 and a max of 120, an EMT gap of 90 seconds passes and a gap
                        // of 150 fails.
                        isGoodCandidate = emtDiff >= minEmtCalc.getDataAsDoubleMatrix()[inCandidateMoveKind.getZeroBasedIndex()][stage.getZeroBasedIndex()] &&
                                emtDiff <= maxEmtCalc.getDataAsDoubleMatrix()[inCandidateMoveKind.getZeroBasedIndex()][stage.getZeroBasedIndex()];
                    }

                    // if the move is no longer a good candidate, stop checking other drive stages
                    if (!isGoodCandidate) {
                        break;
                    }

                    // drive time check
                    BasicDoubleMatrixCalculator dtCalc = _calcValues.get(_dtCutoff);
                    // The shorter of the two drive directions between the moves' waypoints at this
                    // stage must not exceed the cutoff. Because a failed EMT check has already
                    // broken out, overwriting the flag here loses nothing.
                    if (dtCalc != null) {
                        double driveTimeCutoff = dtCalc.getDataAsDoubleMatrix()[inCandidateMoveKind.getZeroBasedIndex()][stage.getZeroBasedIndex()];
                        isGoodCandidate = computeUnorderedDriveTimeBetween(inCandidateMove, potentialTwin, stage) <= driveTimeCutoff;
                    }

                    // if the move is no longer a good candidate, stop checking other drive stages
                    if (!isGoodCandidate) {
                        break;
                    }
                }

                if (isGoodCandidate) {
                    // For DSCH moves the crane side is the receive stage; for any other kind it is
                    // the deliver stage.
                    IAhtDriveStage qcStage = "DSCH".equals(inCandidateMoveKind.getNameKey()) ? AhtDriveStage.RECEIVE_STAGE : AhtDriveStage.DELIVER_STAGE;
                    boolean isSameQc = isSameTransferZone(potentialTwin, inCandidateMove, qcStage);
                    if (isSameQc) {
                        Double qcEmtDiff = checkEmt(potentialTwin, inCandidateMove, qcStage);
                        // When both moves share the crane, the score is the absolute EMT gap in
                        // seconds. A missing EMT scores INVALID_DRIVE_TIME, which identifyBestTwin
                        // can never pick because it needs a strictly smaller value.
                        tripTimeMap.put(potentialTwin, (qcEmtDiff != null) ? qcEmtDiff : IDriveModel.INVALID_DRIVE_TIME);
                    } else {
                        // Moves at different cranes are scored by the tardiness proxy instead.
                        tripTimeMap.put(potentialTwin, computeUnorderedTotalTripTardinessProxy(potentialTwin, inCandidateMove));
                    }
                }
            }
        }
        return tripTimeMap;
    }

    @Nullable
    private static IAhtMove identifyBestTwin(IAhtMove inCandidateMove, Map<IAhtMove, Double> inTotalTripTimeMap) {
        // Only scores strictly below INVALID_DRIVE_TIME can win. On a tie the first entry seen
        // wins, and HashMap iteration order is not fixed.
        Double shortestDriveTime = IDriveModel.INVALID_DRIVE_TIME;
        IAhtMove bestTwin = null;
        for (Map.Entry<IAhtMove, Double> entry : inTotalTripTimeMap.entrySet()) {
            if (shortestDriveTime > entry.getValue()) {
                shortestDriveTime = entry.getValue();
                bestTwin = entry.getKey();
            }
        }

        if (bestTwin != null) {
            logDebug("Identify twin move complete - move=" + inCandidateMove + ", potential twin move=" + bestTwin);
        }

        return bestTwin;
    }

    /**
     * The receive stage compares origin zones; any other stage compares destination zones. Two
     * waypoints match if they are equal, or if both are bin-backed with equal block keys, and two
     * null block keys also match under Objects.equals. An empty zone map on either move gives
     * false.
     */
    private static boolean isSameTransferZone(final IAhtMove inMove1, final IAhtMove inMove2, final IAhtDriveStage inAgvDriveStage) {
        boolean isReceive = AhtDriveStage.RECEIVE_STAGE.equals(inAgvDriveStage);
        Collection<IAhtWaypoint> waypoints1 = isReceive ? inMove1.getEligibleTransferZonesAtOrigin().values() : inMove1.getEligibleTransferZonesAtDestination().values();
        Collection<IAhtWaypoint> waypoints2 = isReceive ? inMove2.getEligibleTransferZonesAtOrigin().values() : inMove2.getEligibleTransferZonesAtDestination().values();
        for (IAhtWaypoint waypoint1 : waypoints1) {
            for (IAhtWaypoint waypoint2 : waypoints2) {
                if (waypoint1.equals(waypoint2)) {
                    return true;
                } else {
                    if (waypoint1 instanceof BinBackedAhtWaypoint && waypoint2 instanceof BinBackedAhtWaypoint) {
                        if (Objects.equals(((BinBackedAhtWaypoint) waypoint1).getBlockKey(), ((BinBackedAhtWaypoint) waypoint2).getBlockKey())) {
                            return true;
                        }
                    }
               }
            }
        }

        return false;
    }

    /**
     * The conditions short-circuit, so the Hibernate lookup in isXrayMove runs only for Dispatch
     * moves.
     */
    private static boolean isMoveValidForOpportunisticTwin(IAhtMove inAgvMove) {
        // Dispatch instruction, not an xray move, twinnable, not already in a related move pair, and in planned status
        return "Dispatch".equals(inAgvMove.getInstructionType().getNameKey())
                && !isXrayMove(inAgvMove)
                && inAgvMove.isTwinnable()
                && inAgvMove.getRelatedMoveKeys().isEmpty()
                && "Planned".equals(inAgvMove.getStatus().getNameKey());
    }

    /**
     * Each pick order sums its receive-stage deviation, crossover deviation and deliver-stage
     * deviation, and the smaller total wins. For example, 10+40+5=55 beats 20+30+25=75, so the
     * score is 55.
     */
    private double computeUnorderedTotalTripTardinessProxy(IAhtMove inMove1, IAhtMove inMove2) {
        double move1AndMove2 = checkOrderedEmtAdjustedForDriving(inMove1, inMove2, AhtDriveStage.RECEIVE_STAGE) +
                checkOrderedCrossoverEmtAdjustedForDriving(inMove1, inMove2) +
                checkOrderedEmtAdjustedForDriving(inMove1, inMove2, AhtDriveStage.DELIVER_STAGE);
        double move2AndMove1 = checkOrderedEmtAdjustedForDriving(inMove2, inMove1, AhtDriveStage.RECEIVE_STAGE) +
                checkOrderedCrossoverEmtAdjustedForDriving(inMove2, inMove1) +
                checkOrderedEmtAdjustedForDriving(inMove2, inMove1, AhtDriveStage.DELIVER_STAGE);

        // trip tardiness is an arbitrary number used to find a shortest trip planning twin move.
        return Math.min(move1AndMove2, move2AndMove1);
    }

    @NotNull
    private Double checkOrderedCrossoverEmtAdjustedForDriving(IAhtMove inFirstMove, IAhtMove inSecondMove) {
        Double deviation = null;
        // The crossover compares the first move's deliver EMT with the second move's receive EMT.
        // Millisecond differences are divided as longs, so they truncate to whole seconds.
        // Example: a deliver EMT 100 s after the receive EMT with a 60 s drive gives |100-60| =
        // 40.
        Date emt1 = inFirstMove.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE);
        Date emt2 = inSecondMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE);
        // With both EMTs known, compare them net of the expected drive time; otherwise use the drive time alone.
        if (emt1 != null && emt2 != null) {
            // Remove the expected drive time between the deliver and receive stages to make direct comparison of EMT values possible.
            deviation = new Double(Math.abs(((emt1.getTime() - emt2.getTime()) / 1000) - computeOrderedCrossoverDriveTime(inFirstMove, inSecondMove)));
        } else {
            deviation = computeOrderedCrossoverDriveTime(inFirstMove, inSecondMove);
        }

        return deviation;
    }

    private Double computeOrderedCrossoverDriveTime(IAhtMove inFirstMove, IAhtMove inSecondMove) {
        // A move with more than one eligible zone uses its WATERSIDE zone, and with one or none
        // uses its own waypoint. The drive is requested from the second move's start to the first
        // move's end.
        IAhtWaypoint startWaypoint2 = inSecondMove.getEligibleTransferZonesAtOrigin().size() > 1 ? inSecondMove.getEligibleTransferZonesAtOrigin().get(ZoneLocationGroupType.WATERSIDE) : inSecondMove.getStartWaypoint();
        IAhtWaypoint endWaypoint1 = inFirstMove.getEligibleTransferZonesAtDestination().size() > 1 ? inFirstMove.getEligibleTransferZonesAtDestination().get(ZoneLocationGroupType.WATERSIDE) : inFirstMove.getEndWaypoint();

        // The job step depends on the first move's kind: TOSHIPTODROPCNTR for LOAD moves,
        // TOROWTODROPCNTR for all others.
        CheJobStepStateEnum destinationJobStep = "LOAD".equals(inFirstMove.getMoveKind().getNameKey()) ? CheJobStepStateEnum.TOSHIPTODROPCNTR : CheJobStepStateEnum.TOROWTODROPCNTR;

        return getDriveTime(startWaypoint2, endWaypoint1, destinationJobStep);
    }

    @Nullable
    private static Double checkEmt(IAhtMove inCandidateMove, IAhtMove inPotentialTwin, IAhtDriveStage inQcMoveStage) {
        Double deviation = null;
        Date emt1 = inCandidateMove.getEstimatedCraneMoveTime(inQcMoveStage);
        Date emt2 = inPotentialTwin.getEstimatedCraneMoveTime(inQcMoveStage);
        if (emt1 != null && emt2 != null) {
            deviation = new Double(Math.abs(emt1.getTime() - emt2.getTime()) / 1000);
        }

        return deviation;
    }

    @NotNull
    private Double checkOrderedEmtAdjustedForDriving(IAhtMove inFirstMove, IAhtMove inSecondMove, IAhtDriveStage inQcMoveStage) {
        Double deviation = null;
        Date emt1 = inFirstMove.getEstimatedCraneMoveTime(inQcMoveStage);
        Date emt2 = inSecondMove.getEstimatedCraneMoveTime(inQcMoveStage);
        // With both EMTs known, compare them net of the expected drive time; otherwise use the drive time alone.
        if (emt1 != null && emt2 != null) {
            // Remove the expected drive time between the stages to make direct comparison of EMT values possible.
            deviation = new Double(Math.abs(((emt2.getTime() - emt1.getTime()) / 1000) - computeOrderedDriveTimeBetween(inFirstMove, inSecondMove, inQcMoveStage)));
        } else {
            deviation = computeOrderedDriveTimeBetween(inFirstMove, inSecondMove, inQcMoveStage);
        }

        return deviation;
    }

    /**
     * The receive stage uses origin zones and collect job steps, while any other stage uses
     * destination zones and drop job steps. Each choice is taken from the first move's kind, and
     * the same WATERSIDE rule as the crossover picks the waypoints.
     */
    private Double computeOrderedDriveTimeBetween(IAhtMove inMove1, IAhtMove inMove2, IAhtDriveStage inStage) {
        IAhtWaypoint waypoint1 = null;
        IAhtWaypoint waypoint2 = null;
        CheJobStepStateEnum jobStep = null;
        boolean isReceive = AhtDriveStage.RECEIVE_STAGE.equals(inStage);
        if (isReceive) {
            waypoint1 = inMove1.getEligibleTransferZonesAtOrigin().size() > 1 ? inMove1.getEligibleTransferZonesAtOrigin().get(ZoneLocationGroupType.WATERSIDE) : inMove1.getStartWaypoint();
            waypoint2 = inMove2.getEligibleTransferZonesAtOrigin().size() > 1 ? inMove2.getEligibleTransferZonesAtOrigin().get(ZoneLocationGroupType.WATERSIDE) : inMove2.getStartWaypoint();
            jobStep = "LOAD".equals(inMove1.getMoveKind().getNameKey()) ? CheJobStepStateEnum.TOROWTOCOLLECTCNTR : CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR;
        } else {
            waypoint1 = inMove1.getEligibleTransferZonesAtDestination().size() > 1 ? inMove1.getEligibleTransferZonesAtDestination().get(ZoneLocationGroupType.WATERSIDE) : inMove1.getEndWaypoint();
            waypoint2 = inMove2.getEligibleTransferZonesAtDestination().size() > 1 ? inMove2.getEligibleTransferZonesAtDestination().get(ZoneLocationGroupType.WATERSIDE) : inMove2.getEndWaypoint();
            jobStep = "DSCH".equals(inMove1.getMoveKind().getNameKey()) ? CheJobStepStateEnum.TOROWTODROPCNTR : CheJobStepStateEnum.TOSHIPTODROPCNTR;
        }
        return getDriveTime(waypoint1, waypoint2, jobStep);
    }

    /**
     * Takes the minimum of both directions, so the result does not depend on argument order.
     */
    private double computeUnorderedDriveTimeBetween(IAhtMove inMove1, IAhtMove inMove2, IAhtDriveStage inStage) {
        return Math.min(computeOrderedDriveTimeBetween(inMove2, inMove1, inStage), computeOrderedDriveTimeBetween(inMove1, inMove2, inStage));
    }

    @NotNull
    private Double getDriveTime(IAhtWaypoint inWaypoint1, IAhtWaypoint inWaypoint2, CheJobStepStateEnum inJobStep) {
        // Any exception from the manager is logged and yields INVALID_DRIVE_TIME; this includes a
        // manager that was never set. A new AhtWorker is built on every call.
        Double driveTime = IDriveModel.INVALID_DRIVE_TIME;
        final IAhtWorker dummyWorker = new AhtWorker("DUMMY_WORKER", "DUMMY_WORKER");
        try {
            driveTime = _driveTimeManager.getDriveTime(dummyWorker, inWaypoint1, inWaypoint2, inJobStep);
        } catch (Exception e) {
            LOGGER.error("Error while fetching drive time:", e);
        }
        return driveTime;
    }

    @NotNull
    private static boolean isXrayMove(IAhtMove inAgvMove) {
        // Loads the work instruction stored under the move's gkey. A move with no instruction, or
        // no to-position, counts as not xray.
        Serializable inAgvMoveGkey = inAgvMove.getGkey();
        WorkInstruction agvWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inAgvMoveGkey);
        if (agvWi != null  && agvWi.getWiToPosition() != null) {
            return agvWi.getWiToPosition().isXray();
        } else {
            return false;
        }
    }

    private static void logDebug(String inMessage) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(inMessage);
        }
    }

    /**
     * These are the names of the snapshot calculators whose matrices hold the per-kind, per-stage
     * cutoffs; they also serve as the keys of _calcValues.
     */
    private String _dtCutoff = "opp_twin_drive_time_cutoff";
    private String _singleMinEmtCutoff = "opp_twin_single_crane_min_estimated_move_time_cutoff";
    private String _singleMaxEmtCutoff = "opp_twin_single_crane_max_estimated_move_time_cutoff";
    private String _multipleMinEmtCutoff = "opp_twin_multiple_crane_min_estimated_move_time_cutoff";
    private String _multipleMaxEmtCutoff = "opp_twin_multiple_crane_max_estimated_move_time_cutoff";
    /**
     * Holds the cutoff calculators per instance; it is filled once and then shared by every later
     * call.
     */
    private final Map<String, BasicDoubleMatrixCalculator> _calcValues = new HashMap<>();
    private IDriveTimeManager _driveTimeManager;

    private static final Logger LOGGER = Logger.getLogger(AgvOpportunisticTwinCarryMoveFinder.class);
}
