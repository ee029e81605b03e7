package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.TwinWithEnum;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This component takes the work instructions (moves) on the model and determines which yard moves are to be
 * considered for scheduling. For yard moves we have a limit (max PM) on the number that can be considered at a time
 * per PoW. <br/><br/> Requires the following data in the model:<ul> <li>the fetched moves (as multimap)</li>
 * <li>List of yard PoW gkeys</li> <li>max PM per yard PoW</li> </ul> Populates the following on the model:<ul>
 * <li>the candidate yard moves (as multimap)</li> </ul>
 */
public class YardCandidateMovesComponent extends AbstractHtSchedulerDataProviderComponent {

    @Override
    protected void doRun() {
        IHtSchedulerModel model = getModel();
        addCandidateYardMoves(model.getWiMap());
        // This checks the model's whole candidate map after the yard moves are added, not just
        // this call's additions.
        if (model.getCandidateWiMap().isEmpty()) {
            LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no candidate moves found for scheduling");
        }
    }

    @Override
    protected boolean shouldRun() {
        // The && stops early, so CHEs are not read when there are no fetched moves.
        return !getModel().getWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
    }

    /**
     * Add yard moves to list of candidates based on max pm config value
     */
    protected void addCandidateYardMoves(@NotNull Multimap<Long, IHtCandidateMove> inMovesMap) {

        // Track gkeys of twin companions, so that a twin whose partner was already counted against maxPm
        // is still considered when maxPm is reached and is not counted a second time.
        Set<Long> twinCompanionGkeySet = new HashSet<>();

        // Candidates from all yard PoWs are collected here and added to the model in one call.
        Multimap<Long, IHtCandidateMove> candidateYardMoves = ArrayListMultimap.create();

        for (Long powGkey : getModel().getYardPowGkeys()) {
            // This is a per-PoW budget, lowered for each counted move. At 0 or below, only moves
            // already scheduled or twin companions already counted get through.
            int maxJobCount = getMaxPmForPow(powGkey);

            LOGGER.debug("PoW with gkey " + powGkey + " has max pm config set to: " + maxJobCount);

            for (IHtCandidateMove wi : inMovesMap.get(powGkey)) {

                // Non-yard moves are skipped without using any budget.
                if (!WiMoveKindEnum.YardMove.equals(wi.getWiEffectiveMoveKind())) {
                    continue;
                }

                // If max yard moves is reached we should not add yard move to moves for scheduling unless its a companion of already counted twin.
                if (maxJobCount <= 0 &&
                        isMoveNotYetScheduled(wi) && !isPartOfJobAccountedForMaxPmAlready(wi, twinCompanionGkeySet)) {
                    LOGGER.debug("Max PM limit reached for PoW gkey " + powGkey);
                    continue;
                }
                // Moves that are already scheduled are not added, but they still use budget unless
                // their gkey was tracked as a companion.
                if (isMoveNotYetScheduled(wi)) {
                    LOGGER.debug("Considering move for scheduling " + wi.describeWi());
                    candidateYardMoves.put(powGkey, wi);
                }

                // Track twin wi as twins will always be presented as sibling on the list;
                if (!TwinWithEnum.NONE.equals(wi.getWiTwinWith()) && !isPartOfJobAccountedForMaxPmAlready(wi, twinCompanionGkeySet)) {
                    // The first twin of a pair records its partner's gkey. Example with max 2 and
                    // moves A (twin of B), B, C, D: A is added and the count drops to 1, B is
                    // added with no drop, C drops it to 0, and D is skipped.
                    trackTwinCompanion(wi, twinCompanionGkeySet);
                }

                // A companion already counted through its twin does not reduce the budget a second
                // time.
                if(!isPartOfJobAccountedForMaxPmAlready(wi, twinCompanionGkeySet)){
                    maxJobCount--;
                }

            }
        }
        getModel().addCandidateWis(candidateYardMoves);
    }

    protected int getMaxPmForPow(Long inPowGkey) {
        Integer maxPm = null;
        if (inPowGkey != null) {
            maxPm = getModel().getYardPowMaxPm(inPowGkey);
        }

        // Null or negative falls back to the default. Zero is kept, which blocks all new yard
        // moves for that PoW.
        if (maxPm == null || maxPm < 0) {
            int defaultMaxPm = getDefaultMaxPmPerPow();
            LOGGER.error("Found the model containing null MaxPM for POW key " + inPowGkey + " using default value: " + defaultMaxPm);
            return defaultMaxPm;
        }
        return maxPm;
    }

    protected boolean isPartOfJobAccountedForMaxPmAlready(@NotNull IHtCandidateMove inWi, Set<Long> inTwinCompanionGkeySet) {
        return inTwinCompanionGkeySet.contains(inWi.getWiGkey());
    }

    protected void trackTwinCompanion(IHtCandidateMove inWi, Set<Long> inTwinCompanionGkeys) {
        Long twinWiGkey = inWi.getTwinCompanionWiGkey();
        // With no companion gkey, nothing is tracked, so the twin's partner will use budget on its
        // own.
        if (twinWiGkey != null) {
            inTwinCompanionGkeys.add(twinWiGkey);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(YardCandidateMovesComponent.class);
}
