package com.talbero.control.business.swap;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.SpreaderOrientationResolver;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Routing;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.workflow.business.WorkflowCannotProceedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation of a load swap strategy that provides POS-SEQ swapping, including twin and tandem handling
 *
 */
public class BaseLoadSwapStrategy implements IFlexibleLoadSwapStrategy {

    @Override
    public List<FlexiblePlanSwap> chooseSwaps(@NotNull ILoadSwapRequest inSwapRequest,
                                              @NotNull IFlexibleLoadSwapConfiguration inLoadSwapConfig) {

        LoadSwapRequestByN4 swapRequestByN4 = (LoadSwapRequestByN4)inSwapRequest.castToSubtype();
        WorkInstruction wi = swapRequestByN4.getWorkInstruction();

        WorkInstruction swapWi = this.getSwapCandidate(swapRequestByN4, inLoadSwapConfig);

        return createFlexiblePlanSwap(wi, swapWi);
    }

    /**
     * Fetches the current WI for swapping based on the criteria. By default, fetches the next WI to load
     * in the sequence
     */
    @Nullable
    protected WorkInstruction getSwapCandidate(@NotNull LoadSwapRequestByN4 inSwapRequest, @NotNull IFlexibleLoadSwapConfiguration inSwapConfig) {
        return getNextWiToLoad(inSwapRequest.getWorkInstruction(), inSwapConfig);
    }

    @Override
    public ILoadSwapEventRecorder getLoadSwapEventRecorder(@NotNull ILoadSwapRequest inSwapRequest,
                                                           @NotNull List<FlexiblePlanSwap> inSwaps) {
        return new LoadSwapEventRecorder(inSwapRequest, inSwaps);
    }

    /**
     * Method creates a list that contains the object of FlexiblePlanSwap class thats holds data
     * like the move to be  swapped, the swap candidate and the attribute to be swapped.
     *
     * @param inWorkInstruction - Current WorkInstruction to be processed.
     * @param inSwapWi          - Candidate WorkInstruction identified as the swap candidate.
     * @return - List of Swaps.
     */
    protected List<FlexiblePlanSwap> createFlexiblePlanSwap(@NotNull WorkInstruction inWorkInstruction, WorkInstruction inSwapWi) {
        //no swap candidate found
        if (inSwapWi == null) {
            return Collections.emptyList();
        }

        // When twin flags differ, the candidate's twin companion is used instead. This lets the
        // swap meet the validator's twin-flag rule.
        WorkInstruction swapWi = inSwapWi;
        // if the twin flag of the swap WI differs from that of inWorkInstruction, use the swap WI's twin companion instead
        if (!inSwapWi.getWiTwinWith().equals(inWorkInstruction.getWiTwinWith())) {
            swapWi = inSwapWi.getTwinCompanion();
        }

        // The candidate query does not exclude the requesting WI, so the lowest-sequence WI can be
        // the WI itself. This check turns that case, and a missing twin companion, into no swap.
        if (swapWi == null || inWorkInstruction.equals(swapWi)) {
            return Collections.emptyList();
        }

        List<FlexiblePlanSwap> result = new ArrayList<FlexiblePlanSwap>();

        // When both WIs have twin companions, either both twins swap or nothing does. If the WI is
        // not intended for twin lift at QC, the result stays empty rather than holding a single
        // swap.
        if (inWorkInstruction.getTwinCompanion() != null && swapWi.getTwinCompanion() != null) {
            FlexiblePlanSwap twinSwapCandidate = getTwinSwapCandidate(inWorkInstruction, swapWi);
            //if the WI is intended for twin lift at QC, add plan swap for twins too
            if (twinSwapCandidate != null) {
                result.add(createSwapCandidate(inWorkInstruction, swapWi));
                result.add(twinSwapCandidate);
            }
            return result;
        } else {
            // Without companions on both sides, a single POS-SEQ swap is produced.
            result.add(createSwapCandidate(inWorkInstruction, swapWi));
            return result;
        }
    }

    @Nullable
    protected FlexiblePlanSwap getTwinSwapCandidate(WorkInstruction inWorkInstruction, WorkInstruction inSwapWi) {
        WorkInstruction twinWi = inWorkInstruction.getTwinCompanion();
        WorkInstruction swapTwinWi = inSwapWi.getTwinCompanion();
        // Companions are read before this check, but they are only used when twin lift at QC is
        // intended.
        if (!inWorkInstruction.isTwinLiftAtQCIntended()) {
            return null;
        }

        return createSwapCandidate(twinWi, swapTwinWi);
    }

    protected FlexiblePlanSwap createSwapCandidate(WorkInstruction inWi, WorkInstruction inSwapWi) {
        FlexiblePlanSwap swap = new FlexiblePlanSwap(inWi);
        swap.setSwapCandidate(inSwapWi);
        swap.enableSwapValue(FlexiblePlanSwapAttribute.POSITION);
        swap.enableSwapValue(FlexiblePlanSwapAttribute.SEQUENCE);
        LOGGER.info(String.format("Created a POS-SEQ swap between %s with seq (%s), and %s with seq (%s)",
                ControlUtils.describeWi(inWi), inWi.getWiSequence(), ControlUtils.describeWi(inSwapWi), inSwapWi.getWiSequence()));

        // If either side is in a tandem set, both tandem flags move with the position and
        // sequence. This keeps the tandem links attached to the slots.
        if (inWi.isPartOfTandemSet() || inSwapWi.isPartOfTandemSet()) {
            swap.enableSwapValue(FlexiblePlanSwapAttribute.TANDEM_NEXT);
            swap.enableSwapValue(FlexiblePlanSwapAttribute.TANDEM_PREV);
            LOGGER.info(String.format("Adding flags tandemWithNext: (%s), tandemWithPrev: (%s) of (%s) " +
                            "with tandemWithNext: (%s), tandemWithPrev: (%s) of (%s) to swap",
                    inWi.getWiIsTandemWithNext(),
                    inWi.getWiIsTandemWithPrevious(), inWi,
                    inSwapWi.getWiIsTandemWithNext(),
                    inSwapWi.getWiIsTandemWithPrevious(), inSwapWi));

        }

        //check for swapping projected POD's
        UnitFacilityVisit ufv = inWi.getWiUfv();
        UnitFacilityVisit swapUfv = inSwapWi.getWiUfv();
        // The projected POD is added to the swap only when the checks below all pass. Otherwise
        // only POS, SEQ and possibly the tandem flags are swapped.
        if(shouldSwapProjectedPod(ufv, swapUfv)) {
            swap.enableSwapValue(FlexiblePlanSwapAttribute.PROJECTED_POD);
        }
        return swap;
    }

    /**
     * Checks if the Projected POD on both the units needs to be swapped or not
     * @param inUfv - one of the UFVs belonging to the swap
     * @param inSwapUfv - another UFV belonging to the swap
     * @return returns true if Projected POD needs to be swapped between the UFVs
     * false otherwise
     */
    protected boolean shouldSwapProjectedPod(@NotNull UnitFacilityVisit inUfv,
                                             @NotNull UnitFacilityVisit inSwapUfv) {
        //check if both the UFV are considered for empty flexible loading, because only then
        // POD swap makes sense
        if (!inUfv.treatAsFlexLoadEmpty()){
            LOGGER.debug(String.format("%s is not considered for empty flexible loading, not swapping projected POD", inUfv));
            return false;
        }

        // Both units must be flexible-load empties; one alone is not enough.
        if (!inSwapUfv.treatAsFlexLoadEmpty()) {
            LOGGER.debug(String.format("%s is not considered for empty flexible loading, not swapping projected POD", inSwapUfv));
            return false;
        }

        RoutingPoint ufvProjPod = getProjectedPod(inUfv);
        RoutingPoint swapUfvProjPod = getProjectedPod(inSwapUfv);
        // A missing routing or projected POD on either unit means there is nothing to exchange.
        if (ufvProjPod == null || swapUfvProjPod == null) {
            LOGGER.debug(String.format("Projected POD for %s = %s and %s = %s, not swapping projected POD",
                    inUfv, ufvProjPod, inSwapUfv, swapUfvProjPod));
            return false;
        }
        // Identical PODs would make the swap a no-op, so it is skipped.
        if(ufvProjPod.equals(swapUfvProjPod)) {
            LOGGER.debug(String.format("Projected POD %s is same for %s and %s, swapping projected POD not required",
                    ufvProjPod, inUfv, inSwapUfv));
            return false;
        }

        return true;
    }

    @Nullable
    private static RoutingPoint getProjectedPod(@NotNull UnitFacilityVisit inUfv) {
        Unit unit = inUfv.getUfvUnit();
        Routing routing = unit.getUnitRouting();
        if (routing == null) {
            LOGGER.debug(String.format("Routing is null for %s", inUfv));
            return null;
        }
        return routing.getRtgProjectedPOD();
    }

    /**
     * Finds and returns the next WI to load based on WI's current sequence based on the current WI to be instructed
     *
     * @param inWi - The current WI to be processed
     * @param inSwapConfig - Configuration that specifies the WIs to be considered for swapping
     * @return If found and will return next WI to load using its sequence value.
     */
    @Nullable
    protected WorkInstruction getNextWiToLoad(@NotNull WorkInstruction inWi, @NotNull IFlexibleLoadSwapConfiguration inSwapConfig) {
        // Find and lock the WI, then check for race conditions where another thread has taken the WI.
        // In this case, try again to get the next WI, throwing after several retries.
        final int MAX_RETRIES = 4;
        int remainingTries = MAX_RETRIES;
        WorkInstruction recheckWi;
        WorkInstruction swapWi = findSwapWi(inWi, inSwapConfig);
        if (swapWi == null) {
            return null;
        }
        // Lock the candidate row, then re-run the same query. If the first result is unchanged,
        // the lock covers the right WI. Otherwise another session took it, and the loop retries
        // with the new result.
        while (swapWi != null) {
            selectForUpdate(swapWi);
            recheckWi = findSwapWi(inWi, inSwapConfig);
            if (swapWi.equals(recheckWi)) {
                break;
            }
            String message = String.format("recheckWi %s does not match swapWi %s", recheckWi, swapWi);

            // With MAX_RETRIES = 4, the first four mismatches only log a warning. The fifth
            // mismatch throws. A recheck that returns null ends the loop and yields no candidate.
            if (remainingTries-- > 0) {
                LOGGER.warn(message);
            } else {
                throw new WorkflowCannotProceedException(ControlPropertyKeys.WFTH_RETRY_FOR_STALE_SWAP_INFO,
                        new Serializable[]{message});
            }
            swapWi = recheckWi;
        }

        if (swapWi == null) {
            LOGGER.debug("getNextWiToLoad - returns null after rechecking state");
            return null;
        }
        LOGGER.debug(String.format("getNextWiToLoad - fetched (%s) with seq (%s)", ControlUtils.describeWi(swapWi),
                swapWi.getWiSequence()));
        return swapWi;
    }

    /**
     * Finds and returns the next WI to swap
     *
     * @param inWi           - The current WorkInstruction being considered to swap
     * @param inSwapConfig   - Provides criteria to search for swappable WIs
     * @return a WI conforming the criteria, or null if none were found
     */
    @Nullable
    protected WorkInstruction findSwapWi(@NotNull WorkInstruction inWi, @NotNull IFlexibleLoadSwapConfiguration inSwapConfig) {

        DomainQuery dq = constructDqToFindSwapCandidate(inWi, inSwapConfig);
        if (dq == null) { //null if the WQ of this WI is not a load WQ
            return null;
        }

        // With ascending sequence ordering and one result, this picks the lowest-sequence WI in
        // the queue that passes the filters.
        dq.setDqMaxResults(1);
        List<WorkInstruction> workInstructions = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        if(workInstructions.isEmpty()) {
            return null;
        }

        final WorkInstruction result = workInstructions.get(0);
        LOGGER.debug("findSwapWi() returns: " + result);
        return result;
    }

    /**
     * Helper method. selectForUpdate() is used to lock a WI at the database level, from use by other users or Hibernate sessions.
     */
    protected void selectForUpdate(WorkInstruction inWi) {

        // construct a query to select the WI by its GKEY
        DomainQuery dq = QueryUtils
                .createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, inWi.getWiGkey()));

        // lock the selected row
        dq.setSelectForUpdate(true,1);

        // run the query, to lock the WI
        HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        LOGGER.debug("selectForUpdate() successful: " + inWi);
    }

    /**
     * Constructs the dq that will be used to fetch the swap WI.
     *
     * @param inForWi
     * @param inSwapConfig
     * @return - the constructed domain query, or null if the WI's work queue is not a load queue.
     */
    @Nullable
    protected DomainQuery constructDqToFindSwapCandidate(@NotNull WorkInstruction inForWi, @NotNull IFlexibleLoadSwapConfiguration inSwapConfig) {
        WorkQueue wq = inForWi.getWiWorkQueue();
        // Non-load work queues never yield a candidate, so findSwapWi returns null.
        if (!WqTypeEnum.LOAD.equals(wq.getWqType())) {
            return null;
        }

        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, wq.getWqGkey()))
                // exclude almost current WIs
                .addDqPredicate(PredicateFactory.ne(MovesField.WI_IS_ALMOST_CURRENT, true))
                // exclude stages beyond swappable
                .addDqPredicate(
                        PredicateFactoryBase.not(
                                PredicateFactory.in(MovesField.WI_MOVE_STAGE, getWiMoveStagesToFindNextInSequence())
                        )
                ).addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));

        // The carrier filter is applied only when the WI has a carrier location. Without one,
        // candidates may come from any carrier in the queue.
        if(inForWi.getWiCarrierLocId() != null) {
            // Only get the work instructions having the carrier name same as the WI for which a swap candidate is searched
            dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_CARRIER_LOC_ID, inForWi.getWiCarrierLocId()));
        }

        return dq;
    }

    /**
     * Method that return the list of Move Stages for the WI's that NOT to be used for swapping POS values.
     * By default add WI with move stages each has a transient move stage connotation
     *
     * @return List of WiMoveStageEnum
     */
    protected List<WiMoveStageEnum> getWiMoveStagesToFindNextInSequence() {
        // PUT_UNDERWAY is excluded here in addition to the validator's two stages. Subclasses may
        // override this list to change the candidate pool.
        return Collections.unmodifiableList(Lists.newArrayList(
                WiMoveStageEnum.PUT_UNDERWAY
                , WiMoveStageEnum.PUT_COMPLETE
                , WiMoveStageEnum.COMPLETE
        ));
    }

    @Nullable
    protected static WorkInstruction getTandemWi(@NotNull WorkInstruction inWorkInstruction) {
        return FlexiblePlanSwapUtils.getTandemWi(inWorkInstruction);
    }

    protected static boolean doesWiPlannedHoistPosMatchActual(@NotNull WorkInstruction inWi,
                                                              @NotNull SpreaderOrientation.HoistPositionEnum inActualHoistPosition) {
        SpreaderOrientation wiOrientation = SpreaderOrientationResolver.getSpreaderOrientation(inWi);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Calculated orientation for (%s) is (%s)", ControlUtils.describeWi(inWi),
                    wiOrientation));
        }
        // Compares only the hoist position of the resolved spreader orientation against the actual
        // one.
        return inActualHoistPosition.equals(wiOrientation.getHoistPosition());
    }

    protected static boolean doBothWisBelongToSameTandemSet(@NotNull WorkInstruction inWi,
                                                            @NotNull WorkInstruction inSwapWi) {

        // True only when both WIs are in tandem sets and the candidate is among the WI's own set
        // members.
        return inWi.isPartOfTandemSet() &&
                inSwapWi.isPartOfTandemSet() &&
                inWi.getAllWorkInstructionsInTandemSet().contains(inSwapWi);
    }

    private static final Logger LOGGER = Logger.getLogger(BaseLoadSwapStrategy.class);

}
