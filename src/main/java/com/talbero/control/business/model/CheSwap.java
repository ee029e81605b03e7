package com.talbero.control.business.model;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.extension.business.ICodeExtensibleEntity;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.Metafield;
import com.talbero.framework.persistence.AuditEvent;
import com.talbero.framework.persistence.Auditable;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.DateUtil;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.StringUtil;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A persistent record of a swap event.
 */
@SuppressWarnings("WeakerAccess")
public class CheSwap extends CheSwapHbr implements ICodeExtensibleEntity, Auditable {

    public CheSwap() {
        // Every swap starts in NEW, which is in INCOMPLETE_CHE_SWAP_STATUS_SET. Once saved, both
        // its CHEs drop out of the candidate query.
        setCswStatus(CheSwapStatusEnum.NEW);
    }

    @NotNull
    public static CheSwap create(@NotNull Che inFromChe,
                                 @Nullable WorkAssignment inFromCheOldWa,
                                 @NotNull Che inToChe,
                                 @Nullable WorkAssignment inToCheOldWa,
                                 @Nullable Che inRelatedChe,
                                 @Nullable WorkInstruction inRelatedWi) {
        // Same as the full overload, with no new WA for the related CHE.
        return create(inFromChe, inFromCheOldWa, inToChe, inToCheOldWa, inRelatedChe, inRelatedWi, null);
    }

    @NotNull
    public static CheSwap create(@Nullable Che inFromChe,
                                 @Nullable WorkAssignment inFromCheOldWa,
                                 @NotNull Che inToChe,
                                 @Nullable WorkAssignment inToCheOldWa,
                                 @Nullable Che inRelatedChe,
                                 @Nullable WorkInstruction inRelatedWi,
                                 @Nullable WorkAssignment inRelatedCheWa) {

        CheSwap swap = new CheSwap();
        swap.setCswFromChe(inFromChe);
        swap.setCswFromCheOldWa(inFromCheOldWa);
        swap.setCswToChe(inToChe);
        swap.setCswToCheOldWa(inToCheOldWa);
        swap.setCswRelatedChe(inRelatedChe);
        // The related WI gkey and unit id are set only when a WI is given. Otherwise getRelatedWi
        // and the log descriptions have no WI to show.
        if (inRelatedWi != null) {
            swap.setCswRelatedWiGkey(inRelatedWi.getWiGkey());
            swap.setCswRelatedUnitId(inRelatedWi.getPrimaryEqId());
        }
        swap.setCswRelatedCheNewWa(inRelatedCheWa);
        // The yard comes from the calling thread's context, so create must run where a thread yard
        // is set.
        swap.setCswYard(ContextHelper.getThreadYard());

        // The swap is saved immediately, so later status and note changes apply to a persistent
        // entity.
        HibernateApi.getInstance().save(swap);
        return swap;
    }

    @Nullable
    public static CheSwap hydrate(@Nullable Serializable inPrimaryKey) {
        return (CheSwap)HibernateApi.getInstance().load(CheSwap.class, inPrimaryKey);
    }

    @Nullable
    public WorkInstruction getRelatedWi() {
        // Looks up the WI by the stored gkey, which is set only when create was given a related
        // WI.
        return (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, getCswRelatedWiGkey());
    }

    public boolean isIncomplete() {
        return INCOMPLETE_CHE_SWAP_STATUS_SET.contains(getCswStatus());
    }

    public boolean isAccepted() {
        return getCswStatus() == CheSwapStatusEnum.ACCEPTED;
    }


    public void updateStatus(@NotNull CheSwapStatusEnum inNewStatus) {
        // Logged before the change so the message shows both the old and the new status.
        LOGGER.info("Status " + getCswStatus().getName() + " >> " + inNewStatus.getName() + ", " + describeCheSwap());
        setCswStatus(inNewStatus);
    }

    public void updateNote(@Nullable String inNote) {
        Metafield tranNotesMetaField = Roastery.getMetafieldDictionary().findMetafield(ControlField.CSW_NOTE);
        // Truncates to the CSW_NOTE column size, or to 255 characters if the metafield is not
        // found. A 300-character reason keeps its first 255 characters.
        int maxLength = tranNotesMetaField == null ? 255 : tranNotesMetaField.getDbSize();
        setCswNote(StringUtil.truncate(inNote, maxLength));
    }

    /**
     * Abort this {@link CheSwap} with a specified reason.
     *
     * @param inReason Reason for aborting this CheSwap.
     */
    public void abortSwap(@Nullable String inReason) {
        LogUtils.forceLogAtInfo(LOGGER, "Aborting " + describeCheSwap() + ": " + inReason);
        // The note is written before the status, so the ABORTED record always carries the reason.
        updateNote(inReason);
        updateStatus(CheSwapStatusEnum.ABORTED);
    }

    public void completeSwap(@Nullable String inNote) {
        // A null note is logged with no suffix and is still passed to updateNote.
        LogUtils.forceLogAtInfo(LOGGER, "Completing " + describeCheSwap() + (inNote == null ? "" : ": " + inNote));
        updateNote(inNote);
        updateStatus(CheSwapStatusEnum.COMPLETE);
    }

    public boolean shouldTimeout(int inTimeoutSeconds) {
        // True once the creation time is more than inTimeoutSeconds in the past. With a timeout of
        // 300, a swap created 301 seconds ago times out and one created 299 seconds ago does not.
        return getCswCreated().before(DateUtil.getDateSecondsFromNow(-inTimeoutSeconds));
    }

    public String composeAbortOnTimeoutMsg() {
        return "Timed out in status " + getCswStatus().getName();
    }

    /**
     * @param inTimeoutSeconds age in seconds after which an unterminated CheSwap is timed out
     * @return True if this CheSwap is either aborted or is newly aborted due to times out.  Returns false otherwise.
     */
    public boolean hasAbortedDueToTimeout(int inTimeoutSeconds) {
        // Callers are expected to pass only unterminated swaps, so a terminated one is logged as
        // an error. ABORTED still counts as aborted.
        if (getCswStatus() == CheSwapStatusEnum.ABORTED) {
            LOGGER.error("hasAbortedDueToTimeout() invoked against inactive " + describeCheSwap() + ", returning true");
            return true;

        } else if (getCswStatus() == CheSwapStatusEnum.COMPLETE) {
            // COMPLETE never counts as a timeout.
            LOGGER.error("hasAbortedDueToTimeout() invoked against inactive " + describeCheSwap() + ", returning false");
            return false;
        }

        // Not terminated; check to see if this CheSwap record should be timed out
        if (shouldTimeout(inTimeoutSeconds)) {
            LogUtils.forceLogAtInfo(LOGGER, "Timing out " + describeCheSwap() + ", initiated more than " + inTimeoutSeconds + " seconds ago");
            // Aborting changes the status, so the next call takes the early return at the top.
            abortSwap(composeAbortOnTimeoutMsg());
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Shorter than describeCheSwap, since it leaves out the CHEs and WAs.
        StringBuilder logMsg = new StringBuilder("CheSwap[" + getCswGkey());
        if (getCswRelatedWiGkey() != null) {
            logMsg.append(":" + getCswRelatedUnitId() + ":" + getCswRelatedWiGkey());
        }
        logMsg.append(":" + getCswStatus().getName() + "]");
        return logMsg.toString();
    }

    public String describeCheSwap() {
        StringBuilder logMsg = new StringBuilder("CheSwap[" + getCswGkey());
        if (getCswRelatedWiGkey() != null) {
            logMsg.append(":" + getCswRelatedUnitId() + ":" + getCswRelatedWiGkey());
        }
        if (getCswRelatedChe() != null) {
            logMsg.append(":" + getCswRelatedChe().getCheShortName());
        }
        if (getCswFromChe() != null) {
            logMsg.append(":" + getCswFromChe().getCheShortName());
        }
        WorkAssignment fromCheOldWa = getCswFromCheOldWa();
        if (fromCheOldWa != null) {
            logMsg.append("(" + fromCheOldWa.getWorkassignmentGkey() + ")");
        }
        // The to-CHE is not null-checked because create requires it.
        logMsg.append(">" + getCswToChe().getCheShortName());
        WorkAssignment toCheOldWa = getCswToCheOldWa();
        if (toCheOldWa != null) {
            logMsg.append("(" + toCheOldWa.getWorkassignmentGkey() + ")");
        }
        logMsg.append(":" + getCswStatus().getName() + "]");
        return logMsg.toString();
    }


    // ------------------------------------------------------------------------
    // SWAP AT ASC-RELATED METHODS
    // ------------------------------------------------------------------------

    /**
     * Finds and returns the best candidate AHT for CHE Swap at ASC.  Returns null if no candidate AHT can be found.
     *
     * Candidate AHTs are active AGVs in the TPs of the intervening WI's transfer zone that:
     *
     * 1. Have a status that is available to dispatch
     * 2. Have IDLE or ATROWTOCOLLECTCNTR step state
     * 3. Do not have a RED battery and are not suspended from auto dispatch
     * 4. Are in a position that is not temp-blocked and allows the move kind of the intervening WI
     * 5. Pass the twin weight difference check and, when swapping from a current AHT, share its pool
     * 6. Have no active WA, or an accepted ITV_RECEIVE WA whose WIs move after the intervening WI
     *
     * @param inItvWi      the intervening WI
     * @param inCurrentAht the AHT to swap from, excluded from the candidates
     * @param inAllowTwins whether candidates dispatched to twins are allowed
     * @return the best candidate AHT, or null
     */
    @Nullable
    public static Che findBestCandidateAhtForSwapAtAsc(@NotNull WorkInstruction inItvWi,
                                                       @Nullable Che inCurrentAht,
                                                       boolean inAllowTwins) {

        IWiMoveTimeProvider wiMoveTimeProvider = (IWiMoveTimeProvider)Roastery.getBean("wiMoveTimeProvider");
        // The intervening WI's move time is compared against every candidate WA's WIs in
        // isWaWiValidForCheSwap. Without a valid move time no swap is attempted.
        if (!wiMoveTimeProvider.hasValidMoveTime(inItvWi)) {
            LOGGER.warn("findBestCandidateAhtForSwapAtAsc() found no move time on " + inItvWi.describeWi() + ", no swap");
            return null;
        }

        // Find all TZ bin gkeys / TP bin gkeys of the TZ
        AbstractBin tpBin = inItvWi.getWiFromPosition().getPosBin();
        // The TZ is the TP bin's ancestor at level 2. If the WI has no from bin or no such
        // ancestor, the bin gkey list is empty.
        AbstractBin tzBin = tpBin == null ? null : tpBin.findAncestorBinAtLevel(2L);
        Serializable[] tpKeys = tzBin == null ? new Serializable[0] : YardStack.findAllYardStacksOwnedByBlock(tzBin.getAbnGkey());

        // The query has already removed non-AGVs, AGVs carrying a laden WI, AGVs in an incomplete
        // swap, and the current AHT. The loop below applies only the remaining checks.
        QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(getSwapAtAscCandidateAhtsQuery(Arrays.asList(tpKeys), inCurrentAht));

        List<CheSwapCandidateChe> candidateChe = new ArrayList<>();
        // One reference time is shared by every candidate, so their earliest move times stay
        // comparable when sorted.
        Date timeToAddOffsetTo = ArgoUtils.timeNow();
        for (int i = 0; i < qr.getCurrentResultCount(); i++) {
            ValueHolder vh = qr.getValueHolder(i);
            String ahtShortName = (String)(vh.getFieldValue(ArgoField.CHE_SHORT_NAME));
            // The cheap checks on the query row run before the Che is hydrated.
            if (isCheValidForCheSwap(vh, inItvWi.getWiMoveKind())) {

                Che che = Che.hydrate((Serializable)(vh.getFieldValue(ArgoField.CHE_GKEY)));

                // Check for any twin diff weight conflict
                if (!ControlUtils.isTwinWeightDiffWithinAllowedLimit(inItvWi, che)) {
                    LOGGER.debug(String.format("findBestCandidateAhtForSwapAtAsc() skipping %s due to twin weight difference", ahtShortName));
                    continue;

                // Check for pool compatibility with the current AHT
                } else if (inCurrentAht != null && inCurrentAht.getChePool() != null
                        && !inCurrentAht.getChePool().equals(che.getChePool())) {
                    LOGGER.debug(String.format("findBestCandidateAhtForSwapAtAsc() skipping %s because its pool %s differs from %s of %s"
                            , ahtShortName, che.getChePool(), inCurrentAht.getChePool(), inCurrentAht.getCheShortName()));
                    continue;

                // Additional checks if the candidate AHT has an active WA
                } else {
                    WorkAssignment wa = getControlFinder().findFirstActiveWorkAssignmentForChe(che);

                    Date earliestWiMoveTime = null;
                    // A candidate with no active WA is kept with a null move time.
                    if (wa == null) {
                        LOGGER.debug(String.format("findBestCandidateAhtForSwapAtAsc() considering %s, with no active WA", ahtShortName));

                    } else if (!isWaValidForCheSwap(wa)) {
                        // LOGGER statements are inside the method
                        continue;

                    } else {
                        // WA has valid status and move purpose.  Now examine the WIs of this WA
                        List<WorkInstruction> wisOfWa = ControlUtils.listWisForWa(wa);
                        if (!isWaWiValidForCheSwap(wa, wisOfWa, inItvWi, inAllowTwins)) {
                            // LOGGER statements are inside the method
                            continue;

                        } else if (wisOfWa.size() > 1) {
                            // Twins are only supported when swapping from a current AHT.  Perform twin-specific checks.
                            if (inCurrentAht == null) {
                                LOGGER.debug(String.format("findBestCandidateAhtForSwapAtAsc() skipping %s dispatched to twins, not supported for swaps of ASC-initiated moves", ahtShortName));
                                continue;

                            } else {
                                // Check twin weight diff within allowed value
                                WorkInstruction wi = wisOfWa.get(0);
                                WorkInstruction twinWi = wisOfWa.get(1);

                                if (!ControlUtils.isTwinWeightDiffWithinAllowedLimit(wi.getWiUfv(), twinWi.getWiUfv(), inCurrentAht)) {
                                    LOGGER.debug(String.format("Weight difference between %s and %s is not within allowable limit, skipping %s dispatched to these WIs", wi.describeWi(), twinWi.describeWi(), ahtShortName));
                                    continue;
                                }
                            }
                        }

                        // Candidate AHT found at this point.  Find the earliest WI move time of this WA for final sorting later.
                        // WIs with 'null' move times are moved to last
                        Optional<WorkInstruction> minWiMoveTime = wisOfWa.stream()
                                .min(Comparator.nullsLast(Comparator.comparing(wiMoveTimeProvider::getWiMoveTime)));
                        if (minWiMoveTime.isPresent()) {
                            // The move time is recomputed against the single reference time taken
                            // before the loop, so all candidates are compared against the same
                            // instant.
                            earliestWiMoveTime = wiMoveTimeProvider.getWiMoveTime(minWiMoveTime.get(), timeToAddOffsetTo);
                        }
                    }

                    // Only candidates that passed every check above reach this point.
                    candidateChe.add(new CheSwapCandidateChe(che, earliestWiMoveTime));
                }
            }
        }

        // Sort the candidate AHTs and select the best one.
        Che bestCandidate = null;
        if (!candidateChe.isEmpty()) {
            candidateChe.sort(getCandidateCheComparator());
            bestCandidate = candidateChe.get(0).getChe();
        }

        // bestCandidate is null when no candidate passed.
        LOGGER.info(String.format("findBestCandidateAhtForSwapAtAsc() is returning %s as the best candidate (out of %s) for swapping %s from %s", bestCandidate, candidateChe.size(), inItvWi.describeWi(), inCurrentAht));
        return bestCandidate;
    }

    /**
     * Returns true if the CHE whose fields are in the specified value holder is valid for CHE Swap at ASC.
     *
     * @param inVh         fields of the CHE
     * @param inWiMoveKind move kind the CHE's position must allow
     * @return true if the CHE is valid for the swap
     */
    private static boolean isCheValidForCheSwap(@NotNull ValueHolder inVh, WiMoveKindEnum inWiMoveKind) {

        String ahtShortName = (String)inVh.getFieldValue(ArgoField.CHE_SHORT_NAME);
        CheStatusEnum onlineStatus = (CheStatusEnum)inVh.getFieldValue(ArgoField.CHE_STATUS_ENUM);
        BatteryStateEnum batteryState = (BatteryStateEnum)inVh.getFieldValue(ArgoField.CHE_ENERGY_STATE_ENUM);
        CheJobStepStateEnum jobStepState = (CheJobStepStateEnum)inVh.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM);
        boolean suspendedAutoDisptch = Boolean.TRUE.equals(inVh.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH));
        LocPosition lastKnownPos = (LocPosition)inVh.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);

        // A CHE with no status is treated as not available.
        if (onlineStatus == null || !(Che.isCheAvailableToDispatch(onlineStatus))) {
            LOGGER.debug("isCheValidForCheSwap() skipping " + ahtShortName + " due to " + onlineStatus);
            return false;

        } else if (jobStepState != CheJobStepStateEnum.IDLE && jobStepState != CheJobStepStateEnum.ATROWTOCOLLECTCNTR) {
            LOGGER.debug("isCheValidForCheSwap() skipping " + ahtShortName + " due to " + jobStepState);
            return false;

        } else if (batteryState == BatteryStateEnum.RED) {
            LOGGER.debug("isCheValidForCheSwap() skipping " + ahtShortName + " due to " + batteryState);
            return false;

        } else if (suspendedAutoDisptch) {
            LOGGER.debug("isCheValidForCheSwap() skipping " + ahtShortName + " -- suspended auto dispatch");
            return false;
        }

        // Last, check to verify that last known location of the AHT in context has not been temp blocked, or not allowing the WI move kind
        AbstractBin lkpBin = lastKnownPos.getPosBin();
        if (lkpBin == null) {
            LOGGER.debug("isCheValidForCheSwap() skipping " + ahtShortName + ", last known pos bin == null (should never happen)");
            return false;

        } else if (StackStatusUtils.isTempBlocked(lkpBin)) {
            LOGGER.debug("isCheValidForCheSwap() skipping " + ahtShortName + ", last known pos " + lkpBin + " is temp-blocked");
            return false;

        } else if (!StackStatusUtils.isMoveKindAllowed(lkpBin, inWiMoveKind)) {
            LOGGER.debug("isCheValidForCheSwap() skipping " + ahtShortName + ", last known pos " + lkpBin + " does not allow " + inWiMoveKind);
            return false;
        }

        return true;
    }

    /**
     * Returns true if the specified work assignment is valid for CHE swap at ASC.
     *
     * @param inWa the work assignment to check
     * @return true if the WA is an accepted ITV_RECEIVE WA
     */
    private static boolean isWaValidForCheSwap(@NotNull WorkAssignment inWa) {
        // Purpose is checked before status, so a WA that fails both is logged for its purpose.
        if (inWa.getWorkassignmentMovePurposeEnum() != WaMovePurposeEnum.ITV_RECEIVE) {
            LOGGER.debug("isWaValidForCheSwap() is skipping the CHE with " + inWa.describeWa() + " due to the move purpose of the WA");
            return false;

        } else if (inWa.getWorkassignmentStatusEnum() != WaStatusEnum.ACCEPTED) {
            LOGGER.debug("isWaValidForCheSwap() is skipping the CHE with " + inWa.describeWa() + " due to the status of the WA");
            return false;
        }
        return true;
    }

    /**
     * Returns true if WI(s) of the given WA are valid for CHE Swap at ASC (if move time of WI(s) of WA is after that of
     * the specified intervening WI).
     *
     * @param inWa         the work assignment
     * @param inWisOfWa    the WIs of the work assignment
     * @param inItvWi      the intervening WI
     * @param inAllowTwins whether twinned WIs are allowed
     * @return true if the WIs of the WA are valid for the swap
     */
    private static boolean isWaWiValidForCheSwap(@NotNull WorkAssignment inWa,
                                                 @NotNull List<WorkInstruction> inWisOfWa,
                                                 @NotNull WorkInstruction inItvWi,
                                                 boolean inAllowTwins) {

        // With twins disallowed, a WA holding more than one WI is rejected before any move time is
        // fetched.
        if (inWisOfWa.size() > 1 && !inAllowTwins) {
            // Twins not allowed -- disallow swapping if there are twins
            LOGGER.debug("isWaWiValidForCheSwap() is skipping the CHE with " + inWa.describeWa() + " containing " + inWisOfWa.size() + " WIs");
            return false;

        } else {
            IWiMoveTimeProvider wiMoveTimeProvider = (IWiMoveTimeProvider)Roastery.getBean("wiMoveTimeProvider");

            // Non-null here because the caller returns early unless hasValidMoveTime is true for
            // this WI.
            Date itvWiMoveTime = wiMoveTimeProvider.getWiMoveTime(inItvWi);

            for (WorkInstruction wi : inWisOfWa) {
                Date wiOfWaMoveTime = wiMoveTimeProvider.getWiMoveTime(wi);

                // Without a move time the WI cannot be compared to the intervening WI
                if (wiOfWaMoveTime == null) {
                    LOGGER.debug("isWaWiValidForCheSwap() is skipping the CHE with " + inWa.describeWa() + ", move time of " + wi.describeWi() + " is null");
                    return false;

                } else if (itvWiMoveTime.after(wiOfWaMoveTime)) {
                    LOGGER.debug("isWaWiValidForCheSwap() is skipping the CHE with " + inWa.describeWa() + ", move time of " + wi.describeWi() + " (" + wiOfWaMoveTime + ") is before that of " + inItvWi.describeWi() + " (" + itvWiMoveTime + ")");
                    return false;

                // Not skipping this WA yet.  However, if it contains twinned WI, there are few more checks to perform
                } else if (wi.getWiTwinWith() != null && wi.getWiTwinWith() != TwinWithEnum.NONE) {
                    if (!inAllowTwins) {
                        LOGGER.debug("isWaWiValidForCheSwap() is skipping the CHE with " + inWa.describeWa() + ", dispatched to twinned " + wi.describeWi());
                        return false;

                    } else if (inWisOfWa.size() == 1) {
                        LOGGER.debug("isWaWiValidForCheSwap() is skipping the CHE with  " + inWa.describeWa() + ", dispatched to twinned " + wi.describeWi() + " with different WA to receive the twins");
                        return false;
                    }
                }

                // Tracing
                LOGGER.debug("findBestCandidateAhtForSwapAtAsc() considering the CHE with " + inWa.describeWa() + ", move time of " + wi.describeWi() + " (" + wiOfWaMoveTime + ") is after that of " + inItvWi.describeWi() + " (" + itvWiMoveTime + ")");
            }
        }
        return true;
    }

    /**
     * Returns a query for all active AGVs that are in the specified TP bins and do not have
     * any laden WI (in any of CARRY_COMPLETE or CARRY_UNDERWAY stages) and are not engaged in any unterminated CHE Swap.
     * If a CHE is given, it is excluded.
     *
     * @param inOwningBinGkeys gkeys of the bins to search
     * @param inExcludeAht     CHE to exclude, or null
     * @return the query
     */
    @NotNull
    private static DomainQuery getSwapAtAscCandidateAhtsQuery(List<Serializable> inOwningBinGkeys, @Nullable Che inExcludeAht) {
        // Correlated on CHE_ID through the carry CHE index. Any WI in CARRY_UNDERWAY or
        // CARRY_COMPLETE on the AGV excludes it.
        DomainQuery ladenWiSubQuery = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, Arrays.asList(WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE)))
                .addDqPredicate(PredicateFactory.eq(MovesField.MVHS_CARRY_CHE_INDEX, OuterQueryMetafieldId.valueOf(ArgoField.CHE_ID)));
        // Matches the AGV on either side of a swap, so an AGV that is the target of an incomplete
        // swap is excluded too.
        DomainQuery activeCheSwapForCheSubQuery = QueryUtils.createDomainQuery("CheSwap")
                .addDqPredicate(PredicateFactoryBase.disjunction()
                        .add(PredicateFactory.eq(ControlField.CSW_FROM_CHE, OuterQueryMetafieldId.valueOf(ArgoField.CHE_GKEY)))
                        .add(PredicateFactory.eq(ControlField.CSW_TO_CHE, OuterQueryMetafieldId.valueOf(ArgoField.CHE_GKEY))))
                .addDqPredicate(PredicateFactory.in(ControlField.CSW_STATUS, INCOMPLETE_CHE_SWAP_STATUS_SET));

        DomainQuery cheDq = YardBinInventoryQueryManager
                .getChesInYardBinsDq(inOwningBinGkeys)
                .addDqField(ArgoField.CHE_GKEY)
                .addDqField(ArgoField.CHE_KIND_ENUM)
                .addDqField(ArgoField.CHE_ID)
                .addDqField(ArgoField.CHE_SHORT_NAME)
                .addDqField(ArgoField.CHE_STATUS_ENUM)
                .addDqField(ArgoField.CHE_SUSPEND_AUTO_DISPATCH)
                .addDqField(ArgoField.CHE_JOB_STEP_STATE_ENUM)
                .addDqField(ArgoField.CHE_ENERGY_STATE_ENUM)
                .addDqField(ArgoField.CHE_LAST_KNOWN_LOC_POS)
                .addDqField(ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG)
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV))
                .addDqPredicate(PredicateFactoryBase.not(PredicateFactoryBase.subQueryExists(ladenWiSubQuery)))
                .addDqPredicate(PredicateFactoryBase.not(PredicateFactoryBase.subQueryExists(activeCheSwapForCheSubQuery)))
                .addDqOrdering(Ordering.asc(ArgoField.CHE_GKEY));
        if (inExcludeAht != null) {
            // Keeps the AHT being swapped from out of its own candidate list.
            cheDq.addDqPredicate(PredicateFactory.ne(ArgoField.CHE_GKEY, inExcludeAht.getCheGkey()));
        }
        // Obsolete CHEs are left out.
        cheDq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        return cheDq;
    }

    static class CheSwapCandidateChe {

        private final Che _che;
        private final Date _earliestWiMoveTime;

        CheSwapCandidateChe(@NotNull Che inChe, @Nullable Date inEarliestDispatchedWiMoveTime) {
            _che = inChe;
            _earliestWiMoveTime = inEarliestDispatchedWiMoveTime;
        }

        Che getChe() {
            return _che;
        }

        Date getEarliestWiMoveTime() {
            return _earliestWiMoveTime;
        }
    }

    private static Comparator<CheSwapCandidateChe> getCandidateCheComparator() {
        // Ranks IDLE CHEs first, earliest last job step transition first and a null transition
        // last. ATROWTOCOLLECTCNTR CHEs are ranked by their earliest WI move time, latest first.
        // This depends on isCheValidForCheSwap letting only these two states through. The states
        // are read from the hydrated Che, not from the query row.
        return (inC1, inC2) -> {
            Che che1 = inC1.getChe();
            Che che2 = inC2.getChe();

            CheJobStepStateEnum c1Jss = che1.getCheJobStepStateEnum();
            CheJobStepStateEnum c2Jss = che2.getCheJobStepStateEnum();

            if (CheJobStepStateEnum.IDLE.equals(c1Jss) && CheJobStepStateEnum.IDLE.equals(c2Jss)) {
                // Both are IDLE; the one with the earlier last job step transition comes first
                return Comparator.nullsLast(Comparator.comparing(Date::getTime)).compare(che1.getCheLastJobstepTransition(), che2.getCheLastJobstepTransition());

            } else if (CheJobStepStateEnum.IDLE.equals(c1Jss)) {
                // c1 is IDLE but c2 is not, prefer c1
                return -1;

            } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(c1Jss) && CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(c2Jss)) {
                // Both are at row to collect container; sort by WI move time beginning from latest date to earliest
                return Comparator.nullsLast(Comparator.comparing(Date::getTime)).compare(inC2.getEarliestWiMoveTime(),  inC1.getEarliestWiMoveTime());

            } else {
                // c1 is not IDLE; prefer c2
                return 1;
            }
        };
    }

    @Override
    public AuditEvent vetAuditEvent(AuditEvent inAuditEvent) {
        // Audit events are passed through unchanged.
        return inAuditEvent;
    }

    @NotNull
    static IControlFinder getControlFinder() {
        // Looked up from the bean registry on each call.
        return (IControlFinder)Roastery.getBean("controlFinder");
    }

    // ------------------------------------------------------------------------
    // CONSTANTS & STATIC FIELDS
    // ------------------------------------------------------------------------

    public static final Collection<CheSwapStatusEnum> INCOMPLETE_CHE_SWAP_STATUS_SET = ImmutableSet.of(CheSwapStatusEnum.NEW,
            CheSwapStatusEnum.REQUESTED, CheSwapStatusEnum.ACCEPTED);
    public static final String ACTIVE_WA_CANCEL_REASON = "AGV swap at ASC";
    public static final String PENDING_WA_CANCEL_REASON = "Obsoleted by AGV swap at ASC";
    public static final String ABORTED_ON_ASC_DISP_UNEXPECTED_SWAP_STATE = "Aborted on ASC dispatch: unexpected swap state";
    public static final String ABORTED_BY_USER = "Aborted by user";
    public static final String SWAP_COMPLETED_WITH_ASC_DISP_FAILURE = "Swap completed with ASC dispatch failure";
    public static final String SWAP_COMPLETED_WITH_DIFF_ASC_MOVE_DISPATCHED = "Swap completed with a different ASC move dispatched";
    private static final Logger LOGGER = Logger.getLogger(CheSwap.class);
}
