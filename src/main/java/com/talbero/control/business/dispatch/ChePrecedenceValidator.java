package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.yard.business.YardBinInventoryQueryManager;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This evaluates <b>che precedence</b> at the lane level: when several work assignments pending dispatch compete for
 * the same transfer point, the one whose projected completion time is earliest is considered the better choice, and
 * the dispatch of the work instruction for any other AGV is blocked.
 * <p>
 * If the position already has an active claim, the dispatch is allowed.
 */
public class ChePrecedenceValidator implements IDispatchValidator {
    /**
     * Used only for debug output; every check below logs why it lets the dispatch through.
     */
    private static final Logger LOGGER = Logger.getLogger(ChePrecedenceValidator.class);

    /**
     * Two seconds expressed in milliseconds (2000).
     */
    protected long _thresholdTime = TimeUnit.SECONDS.toMillis(2);

    /**
     * Key method used for determining whether the given work assignment being validated at a track position (lane)
     * (associated to the given workInstruction) influences the existing WAs in that lane.
     *
     * @param inValidatorContext
     * @param inChe
     * @param inWorkInstruction
     * @param inWorkAssignment
     * @return
     */
    @Override
    public BizViolation validateDispatch(
            CompositeValidatorContext inValidatorContext,
            Che inChe,
            WorkInstruction inWorkInstruction,
            WorkAssignment inWorkAssignment
    ) {
        // Checked first so that no refresh or query runs when the feature is off. A null return
        // means no violation, and the dispatch is allowed.
        if (!dispatchValidationEnabledBySettings()) {
            LOGGER.debug("validateDispatch: bypassed because CONTROL_CHE_PRECEDENCE_VALIDATE_DISPATCH is OFF");
            return null;
        }

        if (inWorkAssignment == null) {
            LOGGER.debug("WorkAssignment is null .. skipping che precedence check.");
            return null;
        }

        // Only AGVs and autotrucks take part in precedence; every other CHE kind passes without
        // evaluation.
        if (inChe == null || !inChe.isAgvOrAutoTruck()) {
            LOGGER.debug("Che is null or not an AGV/autotruck .. skipping che precedence check.");
            return null;
        }

        String positionStr = null;

        UnitYardVisit inWiUyv = inWorkInstruction.getWiUyv();
        // Reloads the visit from the database so the lane position is taken from current state
        // rather than the session's cached copy.
        HibernateApi.getInstance().refresh(inWiUyv);
        LocPosition position = CompositeValidatorUtils.getPositionToEvaluate(inWorkInstruction.getWiUyv(),
                inWorkInstruction.getWiGkey()); // This should give either the position of the from lane or to lane.


        if (null == position) {
            LOGGER.debug("Position to evaluate is null .. skipping che precedence check.");
            return null;
        }
        // Built only for the log lines.
        positionStr = "[" + position.toString() + "..with bin gkey:" + position.getPosBin().getAbnGkey() + "].";
        LOGGER.debug("Evaluating che precedence check for position " + positionStr);

        //The following check to see if a wi of interest has an active claim, in which case we can allow it's parent WA to be dispatched.
        IPositionable positionable = inValidatorContext.findActiveClaim(position);
        // A claim already held on this transfer point, possibly stored by a peer validator through
        // the shared context, lets the dispatch through without comparing competitors.
        if (positionable != null) {
            String positionableStr = "[" + positionable.getType() + " Key :" + positionable.getKey() + "].";
            LOGGER.debug("Found active claim for position " + positionStr + " by positionable [" + positionableStr + "]");
            return null;
        }

        // When nothing competes, this returns inWorkAssignment itself, so the check below passes.
        WorkAssignment  bestSuitableWa = getMostSuitableWorkAssignmentBasedOnJsp(inValidatorContext, inWorkAssignment, position);
        // Compares CHEs, not assignments: if another assignment of the same CHE wins, this AGV
        // still counts as best.
        boolean isThisBestAgv =  inWorkAssignment.getWorkassignmentChe().equals(bestSuitableWa.getWorkassignmentChe());

        //Now return a violation as we found that another AGV is a better choice.
        if (!isThisBestAgv) {
            Che bestAgv  = bestSuitableWa.getWorkassignmentChe();
            List<WorkInstruction> besWi = getControlFinder().findWorkInstructionsForWorkAssignment(bestSuitableWa);
            // Stays null when the winning assignment has no work instructions, so the message then
            // shows "WI:null".
            StringBuilder bestWiStrMaybeNull = null;
            if (!besWi.isEmpty()) {
                bestWiStrMaybeNull = new StringBuilder();
                for (WorkInstruction wi : besWi) {
                    bestWiStrMaybeNull.append(wi.toString() ).append(" ");
                }
            }
            String bestCheString = "AGV:" + bestAgv.toString() + ", WI:" + bestWiStrMaybeNull;
            // Message arguments in order: the better AGV with its WIs, this WI, this CHE.
            return BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_IS_MORE_SUITABLE_FOR_THE_LANE, null, bestCheString, inWorkInstruction.toString(), inChe.toString());
        }
        return null;
    }

    /**
     * Both the automation license and the CONTROL_CHE_PRECEDENCE_VALIDATE_DISPATCH setting must be
     * on.
     */
    protected boolean dispatchValidationEnabledBySettings() {
        boolean chePrecedenceDispatchValidationEnabled =
                ControlConfig.CONTROL_CHE_PRECEDENCE_VALIDATE_DISPATCH.isOn(ContextHelper.getThreadUserContext());
        return ControlUtils.isAutomationLicensed(ContextHelper.getThreadUserContext()) &&
                chePrecedenceDispatchValidationEnabled;
    }

    /**
     * Utility API to find an active AGV placed on the given bins that has a pending dispatch WI.
     *
     * @param inBinGkeys - List of bin gkeys for the given WI declaration.
     * @return
     */
    @Nullable
    @NotNull
    private Che getDoubleCyclingAgvInLane(@NotNull List<Serializable> inBinGkeys) {
        // Used only in the log text.
        StringBuilder binGkeys = new StringBuilder("BIN GKEYS:");
        for (Serializable binGkey : inBinGkeys) {
            binGkeys = binGkeys.append(binGkey).append(",");
        }

        DomainQuery cheDq = YardBinInventoryQueryManager.getChesInYardBinsDq(inBinGkeys);
        cheDq.addDqField(ArgoField.CHE_JOB_STEP_STATE_ENUM);
        cheDq.addDqField(ArgoField.CHE_SHORT_NAME);
        // Get only the ACTIVE CHEs in the yard
        cheDq.addDqPredicate(PredicateFactory.eq(ArgoField.XPE_CHE_LIFE_CYCLE_STATE, LifeCycleStateEnum.ACTIVE));
        // Only active CHEs of kind AGV are matched here.
        cheDq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV));

        List<Che> agvs = HibernateApi.getInstance().findEntitiesByDomainQuery(cheDq);
        Che agvInLane = null;

        if (!agvs.isEmpty()) {
            // let's iterate the fetched agvs checking for first AGV that has a pending dispatch WI.
            for (Che agv : agvs) {
                LOGGER.debug("Found AGV [" + agv.toString() + "] in same lane with bin gkeys[" +
                        binGkeys + "]...now checking if it has a pending dispatch WorkInstruciton");
                // The first AGV in query order with a pending WI is returned; null if none has
                // one.
                if (agvHasPendingDispatchWorkInstruction(agv)) {
                    LOGGER.debug("AGV [" + agv.toString() + "] in same lane with bin gkeys[" +
                            binGkeys + "]...and it has a pending dispatch WorkInstruciton");
                    agvInLane = agv;
                    break;
                }
            }
        }
        return agvInLane;
    }

    /**
     * Find if the given agv has a work instruction with dispatch pending.
     *
     * @param inChe
     * @return
     */
    @Nullable
    private boolean agvHasPendingDispatchWorkInstruction(Che inChe) {
        // A WI counts as pending when it is intended for this CHE and its ITV dispatch flag is
        // still false. One match is enough.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_INTENDED_CHE, inChe.getCheGkey())) // Get all that are assigned to this AGV
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, false)); // & still in Pending dispatch status.
        List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        if (!wiList.isEmpty()) {
            return true;
        }
        return false;
    }

    private WorkAssignment getMostSuitableWorkAssignmentBasedOnJsp(CompositeValidatorContext inValidatorContext,
                                                                   @NotNull WorkAssignment inWorkAssignment, LocPosition inPosition) {

        // Null means no positionables were recorded for this transfer point. An empty list falls
        // through and ends up with no competitors.
        List<IPositionable> positionables = inValidatorContext.findPositionableForPosition(inPosition);
        if (null == positionables) {
            LOGGER.debug("No competing positionables found for WA" + inWorkAssignment + ", dispatch will be allowed");
            return inWorkAssignment;
        }

        LOGGER.debug("Competing positionables : " + CompositeValidatorUtils.describeOccupants(positionables));
        // LinkedHashSet drops the repeat when several WIs of one assignment are positionables, and
        // its insertion order decides ties later.
        Set<WorkAssignment> competingWorkAssignments = new LinkedHashSet<WorkAssignment>(); //Contains only the competing work assignments.
        for (IPositionable positionable : positionables) {
            // Find competing work assignments for positionables.
            WorkAssignment wa = getWorkAssignmentFor(positionable);
            // Only assignments pending dispatch or in UNKNOWN status compete. Those whose error
            // details start with the dispatch-validation-failed prefix are left out, so an
            // assignment already rejected does not block others.
            if (null != wa && (WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum()) ||
                    WaStatusEnum.UNKNOWN.equals(wa.getWorkassignmentStatusEnum()))) {
                boolean isWaErrorDetailsOk = (null != wa.getWorkassignmentErrorDetails())
                        ? !wa.getWorkassignmentErrorDetails().startsWith(CompositeValidatorUtils.DISPATCH_VALIDATION_FAILED_ON_WA)
                        : true;
                if (isWaErrorDetailsOk)
                    competingWorkAssignments.add(wa);
            }
        }
        if (competingWorkAssignments.isEmpty()) {
            LOGGER.debug("No other competing che workassignment found for this WA " + inWorkAssignment + " , dispatch will be allowed");
            return inWorkAssignment;
        }

        StringBuilder competingWaStr = new StringBuilder("");
        for (WorkAssignment wa : competingWorkAssignments) {
            competingWaStr = competingWaStr.append(wa.toString()).append(",");
        }
        // Add this main work assignment to the set before looking for other suitable WA
        competingWorkAssignments.add(inWorkAssignment);
        LOGGER.debug("There are competing work assignments [ " + competingWaStr + "] for this work assignment [ "
                + inWorkAssignment.toString() + ".. will evaluate more suitable work assignment check now.");

        // find the more suitable WA among competing WAs.
        WorkAssignment bestSuitableWa = findMoreSuitableWorkAssignmentForPositionExist(competingWorkAssignments);
        LOGGER.debug("Best suitable WA is [" + bestSuitableWa.toString() + "].");

        return bestSuitableWa;
    }

    /**
     * To find WA from position object
     *
     * @param inIPositionable to query for WA
     * @return Work Assignment
     */
    @Nullable
    private static WorkAssignment getWorkAssignmentFor(@NotNull IPositionable inIPositionable) {
        WorkAssignment ret = null;
        // Only work instruction positionables map to an assignment; any other kind yields null and
        // is skipped by the caller.
        if (inIPositionable.isWorkInstruction()) {
            WorkInstruction wi = WorkInstruction.hydrate(inIPositionable.getKey());
            ret = wi.getWiItvWorkAssignment();
        }

        return ret;
    }

    /**
     * Get the most suitable WA among competing ones based on completion time.
     *
     * @param inCompetingWorkAssignments
     * @return WorkAssignment
     */
    private WorkAssignment findMoreSuitableWorkAssignmentForPositionExist(
            @NotNull Set<WorkAssignment> inCompetingWorkAssignments
    ) {
        Iterator<WorkAssignment> iter = inCompetingWorkAssignments.iterator();
        // The set is never empty here because the caller always adds inWorkAssignment, so next()
        // cannot throw.
        WorkAssignment moreSuitableWorkAssignment = iter.next();
        while (iter.hasNext()) {
            WorkAssignment wa = iter.next();
            // Keeps the earliest projected end. For example, A ending at 100 s then B at 90 s
            // gives B; A and B both at 100 s keep A.
            if (!wa.equals(moreSuitableWorkAssignment) && thisWorkAssignmentMoreSuitable(wa, moreSuitableWorkAssignment))
                moreSuitableWorkAssignment = wa;
        }
        return moreSuitableWorkAssignment;
    }

    public Date getProjectedEndTimeFor(WorkAssignment inWa) {
        // The bean is looked up on every call, twice per comparison.
        IJobStepManager jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");
        return jobStepManager.findProjectedEndTime(inWa);
    }

    private boolean thisWorkAssignmentMoreSuitable(WorkAssignment inWa, WorkAssignment inPrevSuitableWa) {
        Date thisWaProjectedEndTime = getProjectedEndTimeFor(inWa);
        Date prevWaProjectedEndTime = getProjectedEndTimeFor(inPrevSuitableWa);
        // An assignment with no projection never replaces the current best, and one with a
        // projection always beats one without.
        if (thisWaProjectedEndTime != null) {
            if (prevWaProjectedEndTime != null) {
                return thisWaProjectedEndTime.before(prevWaProjectedEndTime) ? true : false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @NotNull
    private static IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }
}
