/*
 * Decides which candidate moves, grouped by POW gkey, are passed to the model as ready for
 * scheduling, and drops the rest. doRun reads the model's candidate map, and each move is sorted
 * by move kind. Vessel loads, rail loads and yard moves need an active work assignment, a
 * container at a waterside transfer point, or an accepted or completed outbound ASC transfer.
 * Discharges need an identified lane and a container at the backreach. Twin moves are only added
 * in pairs, using a readiness map that is built up in iteration order.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.reader.FilterMovesComponent;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StraddleFilterMovesComponent extends FilterMovesComponent {
    private static final Logger LOGGER = Logger.getLogger(StraddleFilterMovesComponent.class);

    @Override
    protected void doRun() {
        filterMovesNotReadyForScheduling(getModel().getCandidateWiMap());
    }

    @Override
    protected void filterMovesNotReadyForScheduling(@NotNull Multimap<Long, IHtCandidateMove> inCandidateMovesMap) {
        // Ready moves are gathered here and handed to the model in one call at the end, so a move
        // that is filtered out is never added to the model.
        Multimap<Long, IHtCandidateMove> movesReadyForScheduling = ArrayListMultimap.create();
        // The key is a move's own WI gkey, but lookups use the companion's gkey. The value records
        // whether the twin that was seen first was ready.
        Map<Long, Boolean> twinCompanionReadinessMap = new HashMap<>();
        for (Long powGkey : inCandidateMovesMap.keySet()) {
            for (IHtCandidateMove wi : inCandidateMovesMap.get(powGkey)) {
                // Plugged reefers are skipped before the move kind is checked, so this holds for
                // every kind.
                if (isWiUnitPluggedReefer(wi)) {
                    LOGGER.debug("Filtering move " + wi.describeWi() + ", reefer unit not yet unplugged");
                    continue;
                }
                if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind())
                         || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())
                         || WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind())) {

                    considerLoadOrYardMoveIfReadyForScheduling(movesReadyForScheduling, twinCompanionReadinessMap, wi, powGkey);
                } else if (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())) {
                    considerDischargeMoveIfReadyForScheduling(movesReadyForScheduling, wi, powGkey);

                } else {
                    // Any other move kind passes with no readiness check.
                    movesReadyForScheduling.put(powGkey, wi);
                }
            }
        }
        getModel().addWisReadyForScheduling(movesReadyForScheduling);
    }

    /**
     * A ready single move is added at once. A ready twin is deferred to processTwinReadiness. A
     * twin that is not ready only leaves a FALSE entry, so its companion will be held back when it
     * is reached later.
     */
    protected void considerLoadOrYardMoveIfReadyForScheduling(Multimap<Long, IHtCandidateMove> inMovesReadyForScheduling,
                                                              Map<Long, Boolean> inTwinCompanionReadinessMap, IHtCandidateMove inWi, Long inPowGkey) {
        if (isReadyForScheduling(inWi)) {
            if (getTwinWiGkey(inWi) == null) {
                inMovesReadyForScheduling.put(inPowGkey, inWi);
            } else {
                processTwinReadiness(inMovesReadyForScheduling, inTwinCompanionReadinessMap, inWi, inPowGkey);
            }
        } else {
            if (getTwinWiGkey(inWi) != null) {
                //If it's a paired container, but not ready for scheduling
                inTwinCompanionReadinessMap.put(inWi.getWiGkey(), Boolean.FALSE);
            }

        }

    }

    /**
     * The unidentified-lane check comes first, so even a backreach container is ignored while its
     * lane holds an unidentified container. A discharge away from the backreach is dropped without
     * logging.
     */
    protected void considerDischargeMoveIfReadyForScheduling(Multimap<Long, IHtCandidateMove> inMovesReadyForScheduling, IHtCandidateMove inWi, Long inPowGkey) {
        if (hasUnidentifiedContainerInLane(inWi)) {
            LOGGER.trace("Move is part of partially identified twin pair, will be ignored: " + inWi.describeWi());
            return;
        }
        if (isContainerAtBackreach(inWi)) {
            inMovesReadyForScheduling.put(inPowGkey, inWi);
        }
    }

    /**
     * An active work assignment counts as ready on its own, so the position checks in isMoveReady
     * are only made when there is none.
     */
    protected boolean isReadyForScheduling(IHtCandidateMove inWi) {
        if (moveHasActiveWorkAssignment(inWi)) {
            return true;
        }
        return isMoveReady(inWi);
    }

    protected boolean isMoveReady(@NotNull IHtCandidateMove inWi) {
        boolean isMoveReady = isContainerAtWatersideTp(inWi) || isAscDispatchedOrCompletedToMoveCtrToTz(inWi);
        if (!isMoveReady) {
            LOGGER.debug("Container still in stow block, not ready for scheduling: " + inWi.describeWi());
        }
        return isMoveReady;
    }

    protected boolean isContainerAtWatersideTp(@NotNull IHtCandidateMove inWi) {
        return inWi.getUfvLastKnownPosition().isWatersideTransferPoint();
    }

    /**
     * All of these must hold: a work assignment with a gkey, the TRANSFER_OUT purpose, and
     * ACCEPTED or COMPLETED status. A missing assignment gives false.
     */
    protected boolean isAscDispatchedOrCompletedToMoveCtrToTz(IHtCandidateMove inWi) {
        IWorkAssignment ascWa = getOutboundAscWa(inWi);
        return ascWa != null && ascWa.getWorkAssignmentGkey() != null && WaMovePurposeEnum.TRANSFER_OUT.equals(ascWa.getWorkAssignmentMovePurposeEnum())
                && (WaStatusEnum.ACCEPTED.equals(ascWa.getWorkAssignmentStatusEnum()) || WaStatusEnum.COMPLETED.equals(ascWa.getWorkAssignmentStatusEnum()));
    }

    /**
     * Twin moves are paired by the order they are visited. Example: ready twins A (gkey 10) and B
     * (gkey 11). At A, there is no entry for 11, so 10→TRUE is stored. At B, the entry for 10 is
     * TRUE, so B and move 10 are both added under B's POW gkey. A ready twin whose companion is
     * never visited is never added.
     */
    protected void processTwinReadiness(Multimap<Long, IHtCandidateMove> inMovesReadyForScheduling, Map<Long, Boolean> inTwinCompanionReadinessMap,
                                        IHtCandidateMove inWi, Long inPowGkey) {
        Long twinCompanionGkey = getTwinWiGkey(inWi);
        // The first of the pair to be seen stores its own readiness and waits. Nothing is added
        // yet.
        if (!inTwinCompanionReadinessMap.containsKey(twinCompanionGkey)) {
            inTwinCompanionReadinessMap.put(inWi.getWiGkey(), Boolean.TRUE);
        } else if (Boolean.TRUE.equals(inTwinCompanionReadinessMap.get(twinCompanionGkey))) {
            inMovesReadyForScheduling.put(inPowGkey, inWi);
            // The companion is fetched from the model by gkey, so the pair is stored under the
            // current move's POW key.
            inMovesReadyForScheduling.put(inPowGkey, getModel().getMove(twinCompanionGkey));
        } else {
            LOGGER.debug("Twin companion is either still on vessel or in stow block, not ready for scheduling: " + inWi.describeWi());
        }

    }

    protected boolean isContainerAtBackreach(@NotNull IHtCandidateMove inMove) {
        return inMove.getFromPosition().isBackreach();
    }

    protected boolean hasUnidentifiedContainerInLane(@NotNull IHtCandidateMove inMove) {
        // The lookup uses the bin gkey of the move's from-position.
        return getCraneInventoryProvider().hasUnIdentifiedContainerInLane(inMove.getFromPosition().getPosBinGkey());
    }

    protected Long getTwinWiGkey(IHtCandidateMove inWi) {
        return getModel().getTwinWiGkey(inWi.getWiGkey());
    }

    protected IWorkAssignment getOutboundAscWa(IHtCandidateMove inWi) {
        return getModel().getOutboundAscWa(inWi.getWiUfvGkey());
    }
}
