package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtRailPow;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RailCandidateMovesComponent extends AbstractHtSchedulerDataProviderComponent {

    @Override
    protected void doRun() {
        IHtSchedulerModel model = getModel();
        final Multimap<Long, IHtCandidateMove> wiMap = model.getWiMap();
        addCandidateRailMoves(wiMap);
    }

    @Override
    protected boolean shouldRun() {
        // Only run the component if there are any moves and any CHEs ready for scheduling
        return !getModel().getWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
    }

    /**
     * Adds rail candidate moves into model.
     * In case there are no candidates, logs this at info level.
     *
     * @param inMovesMap map containing all the work instructions/jobs in current scheduling cycle
     */
    protected void addCandidateRailMoves(@NotNull Multimap<Long, IHtCandidateMove> inMovesMap) {
        Multimap<Long, IHtCandidateMove> candidateRailMoves = ArrayListMultimap.create();
        // Checks max PM limit for each Pow
        for (Long powGkey : getModel().getRailPowGkeys()) {
            int maxJobCount = getMaxPmForPow(powGkey);
            // Searches relevant work orders and checks if they are eligible for scheduling
            for (IHtCandidateMove wi :  inMovesMap.get(powGkey)) {
                if (!isMoveOfInterest(wi)) {
                    continue;
                }
                // The limit is tested only for rail moves and before eligibility, so once the
                // count hits zero the remaining moves of this PoW are skipped. A PoW with MaxPM 0
                // gets no new candidates.
                if (maxJobCount <= 0) {
                    LOGGER.debug("Max PM limit reached for PoW gkey " + powGkey);
                    break;
                }
                if (isMoveEligibleForScheduling(wi)) {
                    candidateRailMoves.put(powGkey, wi); // Add as eligible candidate
                    maxJobCount -= 1;
                } else {
                    // Check if already scheduled move is actually being worked, and still takes place in current PM
                    if (moveHasActiveWorkAssignment(wi) && shouldBeCountedForMaxPm(wi)) {
                        maxJobCount -= 1;
                    }
                }
            }
        }
        // This is called even when nothing qualified, so the model always receives the (possibly
        // empty) result.
        getModel().addCandidateWis(candidateRailMoves);

        if (candidateRailMoves.isEmpty()) {
            LogUtils.forceLogAtInfo(LOGGER, "No Rail candidate moves found for scheduling");
        }
    }

    public Boolean isMoveOfInterest(IHtCandidateMove inWi){
        return (WiMoveKindEnum.RailLoad.equals(inWi.getWiMoveKind())
                || WiMoveKindEnum.RailDisch.equals(inWi.getWiMoveKind()));
    }

    /**
     * Returns true if a move has not yet passed a certain stage of its process
     * Used for determining if a move should be counted towards the maxPM limit for the associated rail pow
     *
     * @param inWi Move being checked
     * @return true if the move's stage equals or comes before that stage
     */
    public Boolean shouldBeCountedForMaxPm(IHtCandidateMove inWi) {
        // Rail Discs turn off list at CARRY_READY status
        // Rail Loads turn off list at CARRY_UNDERWAY status
        if (inWi.getWiMoveKind().equals(WiMoveKindEnum.RailDisch)) {
            // Any kind other than RailDisch takes the CARRY_UNDERWAY cut-off. Here it is only
            // reached for RailLoad, because callers filter with isMoveOfInterest first.
            return ControlUtils.doesEnumValEqualOrComeBefore(
                    inWi.getWiMoveStage(), WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.getEnumList());
        } else {
            return ControlUtils.doesEnumValEqualOrComeBefore(
                    inWi.getWiMoveStage(), WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.getEnumList());
        }
    }

    /**
     * A move must be unscheduled and have both a move time and a nominated CHE. If not, it is only
     * checked for counting against MaxPM.
     */
    public Boolean isMoveEligibleForScheduling(IHtCandidateMove inWi) {
        return (isMoveNotYetScheduled(inWi)
                && inWi.getMoveTime() != null
                && inWi.getWiNominatedCheGkey() != null);
    }

    private static final Logger LOGGER = Logger.getLogger(RailCandidateMovesComponent.class);

    /**
     * This method returns the MaxPm parameter for a given POW. It is fetched from the model. It will use a default value
     * if the original is null or negative
     *
     * @param inPowGkey POW
     * @return the pow MaxPm or the default
     */
    protected int getMaxPmForPow(Long inPowGkey) {
        Integer maxPm = null;
        // A null gkey skips the model lookup and uses the default.
        if (inPowGkey != null) {
            IHtRailPow railPowStatus = getModel().getRailPow(inPowGkey);
            if (railPowStatus != null) {
                maxPm = railPowStatus.getMaxPm();
            } else {
                LOGGER.warn("Pow is not found on the model. PoW Gkey: " + inPowGkey);
            }
        }
        // Only null or negative values fall back to the default. Zero is kept and blocks every new
        // move for that PoW.
        if (maxPm == null || maxPm < 0) {
            int defaultMaxPmPerPow = getDefaultMaxPmPerPow();
            LOGGER.error("Found the model containing null MaxPM for POW key " + inPowGkey + " using default value: " + defaultMaxPmPerPow);
            maxPm = defaultMaxPmPerPow;
        }
        return maxPm;
    }

}
