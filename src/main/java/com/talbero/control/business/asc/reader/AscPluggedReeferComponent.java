package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.talbero.argo.ContextHelper;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.quartz.triggers.TriggerHelper;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.quartz.Trigger;

/**
 * When the ASC crane moves on to positions for work that may be more than one move away,
 * reefers that in the prior positions need to be unplugged.
 */
public class AscPluggedReeferComponent
    extends AbstractAscModelReaderComponent
{
    /**
     * Stores the model, then issues disconnects for the candidate moves captured in beforeProcess.
     */
    @Override
    protected void doRun(IAscModelReaderContext inContext)
        throws BizViolation
    {
        _ascModel = inContext.getModel();

        // Failures are logged and swallowed, so a disconnect problem never reaches the caller,
        // even though the signature allows BizViolation.
        try
        {
            doIssueDisconnectOrdersForReefers();
        }
        catch (Exception e)
        {
            LOGGER.error(prependClassName("while issuing disconnect orders"), e);
        }
    }


    @Override
    protected Logger getLogger()
    {
        return LOGGER;
    }

    protected void doIssueDisconnectOrdersForReefers()
    {
        // Only blocked, excluded, deferred and accepted moves are checked; moves in any other
        // state get no disconnect.
        for (ICandidateMove move : _candidateMoves.filter((Predicate<ICandidateMove>) Predicates.or(new Predicate[]{
            CandidateMoveState.BLOCKED, CandidateMoveState.EXCLUDED, CandidateMoveState.DEFERRED,
            CandidateMoveState.ACCEPTED
            }))
            )
        {
            issueReeferDisconnect(move);
        }
    }


    /**
     * Issues a disconnect order for the unit of a plugged reefer move and defers the move if it was accepted.
     *
     * @param inMove - If in move has no wi and no related wi, don't disconnect
     */
    private void issueReeferDisconnect(@NotNull final ICandidateMove inMove)
    {

        // Only moves with a unit facility visit that is a plugged reefer go further.
        if (inMove.getUfvGkey() == null || !inMove.isUfvPluggedReefer())
        {
            return;
        }

        WorkInstruction wi = inMove.getWorkInstruction();
        WorkInstruction relatedWi = null;

        // With no WI of its own, the move can only go on if a related WI gkey exists; otherwise it
        // returns before any deferral.
        if (wi == null)
        {
            /**
             * In case of multiple interdeck move with both legs in model, this move have empty WI. So
             * explicitly look for its related move's WI.
             */
            Serializable relatedWiGkey = inMove.getAscMoveRelatedWiGkey();
            if (relatedWiGkey == null)
            {
                LOGGER.debug(inMove.getDisplayName() + " Null WI for move " + inMove.getUfvGkey()
                             + " - no disconnect");
                return;
            }
            LOGGER.debug(inMove.getDisplayName() + " Null WI but found related WI for move " + inMove.getUfvGkey());
            // The related WI only enables the disconnect below; its own fields are never checked
            // against the move.
            relatedWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, relatedWiGkey);
        }

        // A move that has its own WI must pass the gate, yard or vessel/rail readiness test. A
        // move with only a related WI skips that test.
        if (wi != null && doesMoveNeedReeferDisconnect(inMove, wi))
        {
            LOGGER.debug(inMove.getDisplayName() + " Plugged reefer - Issuing disconnect order");
            // Spaces are removed from the display name because it becomes part of the quartz job
            // name.
            issueReeferDisconnectIfNotIssuedAlready(wi.getWiUfv().getUfvUnit(), inMove.getDisplayName().replaceAll(" ", ""));

            // Handle issuance of reefer ASC disconnect orders for containers located above the planned one
            issueReeferDisconnectForContainersAbovePlannedOne(wi);
        }
        else if (relatedWi != null)
        {
            LOGGER.debug(inMove.getDisplayName() + " Plugged reefer - Issuing disconnect order");
            // The unit comes from the move's own UFV, and units stacked above are not checked on
            // this path.
            issueReeferDisconnectIfNotIssuedAlready(inMove.getUfv().getUfvUnit(), inMove.getDisplayName().replaceAll(" ", ""));
        }

        // An accepted plugged reefer is deferred even when no disconnect was issued above, or when
        // one was already issued earlier.
        if (inMove.isAccepted())
        {
            UserMessage message = BasicUserMessage.create(ControlPropertyKeys.ASC_SCHEDULER__PLUGGED_REEFER,new Object[]{inMove.getStartPosition()});
            String reason = ControlUtils.getMessage(message);
            inMove.setStateDeferred(reason, inMove.getStartWaypoint());

            //Annotate entity to service event to communicate scheduler errors to EVENT_ADV_STRING
            recordServiceEventsForSchedulerErrors(inMove.getEntityForServiceEvent(), reason);
        }
    }


    private void issueReeferDisconnectForContainersAbovePlannedOne(@NotNull WorkInstruction inWorkInstruction)
    {
        AbstractBin fromBin = inWorkInstruction.getWiFromPosition().getPosBin();
        // Only yard stack positions can have units stacked above; other bins are skipped.
        if (AbstractBin.isBinInstanceOf(fromBin, YardStack.class))
        {
            // get the units stacked above the planned one
            IYardInventoryFinder finder = (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");

            // Every plugged reefer above the planned tier also gets a disconnect, so it is
            // unpowered before it has to be moved off the stack.
            List<UnitFacilityVisit> rehandleUfvs = finder.findUfvsListForYardStackAboveTier(fromBin.getAbnGkey(), inWorkInstruction.getWiFromPosition().getPosTier().intValue());
            for (UnitFacilityVisit ufv : rehandleUfvs)
            {
                Unit unit = ufv.getUfvUnit();
                if (unit.isReefer() && unit.isReeferPlugged())
                {
                    LOGGER.debug("Plugged reefer container " + ufv.getUfvUnit().getUnitId() + " at " +
                                 ufv.getUfvLastKnownPosition() + " is above the planned container " +
                                 inWorkInstruction.describeWi() + ", so Issuing disconnect order");
                    // The job name uses the trimmed unit id, so each unit above gets its own job.
                    issueReeferDisconnectIfNotIssuedAlready(ufv.getUfvUnit(), unit.getUnitId().trim());
                }
            }
        }
    }


    @Override
    protected void beforeProcess(IAscModelReaderContext inContext)
    {
        super.beforeProcess(inContext);
        // Must run before doRun, which reads the candidate moves.
        _candidateMoves = inContext.getCandidateMoves();
    }


    /**
     * @return true if the current move for the container disqualifies them for having power when they could otherwise be plugged.
     * <p/>
     * inWorkInstruction: A non-null work instruction for a gate, yard, vessel, or rail move.
     */
    protected boolean doesMoveNeedReeferDisconnect(@NotNull ICandidateMove inMove, @NotNull WorkInstruction inWorkInstruction)
    {
        // False when the WI has no UFV.
        boolean result = false;
        UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
        if (ufv != null)
        {
            ufv.getUfvUnit();
            if (inWorkInstruction.isGateMove())
            {
                result = isGateMoveReadyForDisconnect(inWorkInstruction);
            }
            else if (inWorkInstruction.isYardMove())
            {
                result = isYardMoveReadyForDisconnect(inWorkInstruction);
            }
            else
                result = isVesselOrRailMoveReadyForDisconnect(inMove, inWorkInstruction);
        }
        else
        {
            LOGGER.debug("WI " + inWorkInstruction.getPrimaryEqId() + " has no UFV");
        }

        return result;
    }


    /**
     * @param inWorkInstruction - May not have a truck visit detail, or a next stage id, or may be in some status like DISPATCHED
     * @return true if that work instruction has a next stage id,status will be OK, and next stage id should be yard.
     */
    protected boolean isGateMoveReadyForDisconnect(@NotNull WorkInstruction inWorkInstruction)
    {
        boolean returnVal = false;

        TruckVisitDetails truckVisitDetails = getTvDetails(inWorkInstruction);

        // Null checks come before toLowerCase; "YARD" and "Yard" also match.
        if (truckVisitDetails != null &&
            truckVisitDetails.getTvdtlsNextStageId() != null &&
            TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus()) &&
            "yard".equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase()))
        {
            returnVal = true;
        }
        return returnVal;
    }


    protected boolean isYardMoveReadyForDisconnect(@NotNull WorkInstruction inWorkInstruction)
    {
        // Yard moves always qualify.
        return true;
    }

    protected int getNumMinutesLookaheadForYardMoves()
    {
        return 90;
    }

    /**
     * A vessel or rail move is ready for a disconnect order if its EMT is near,
     * or
     * a CHE or ITV work assignment exists for it.
     */
    protected boolean isVesselOrRailMoveReadyForDisconnect(@NotNull ICandidateMove inMove,
                                                           @NotNull WorkInstruction inWorkInstruction)
    {
        boolean returnVal = false;

        // A past EMT also counts as within the window; a null EMT does not.
        if (isMoveEMTWithinWindow(inMove.getWiEstimatedMoveTime(), getNumMinutesLookaheadForVesselMoves()))
        {
            returnVal = true;
        }
        else if (inWorkInstruction.getWiCheWorkAssignment() != null || inWorkInstruction.getWiItvWorkAssignment() != null)
        {
            returnVal = true;
        }

        return returnVal;
    }

    protected int getNumMinutesLookaheadForVesselMoves()
    {
        return 90;
    }

    protected boolean isMoveEMTWithinWindow(Date inMoveTime, int inNumMinutes)
    {
        boolean returnVal = false;

        Date now = new Date();
        if (inMoveTime != null)
        {
            // With 90 minutes, the window ends 60 * 1000 * 90 = 5,400,000 ms after now.
            if (inMoveTime.before(new Date(now.getTime() + (60 * 1000 * inNumMinutes))))
            {
                returnVal = true;
            }
        }

        return returnVal;
    }

    /**
     * Check if a unit has already had a disconnect order issued. If not, add it to the set and issue the disconnect.
     */
    protected void issueReeferDisconnectIfNotIssuedAlready(@NotNull Unit inUnit, @NotNull String inJobName)
    {
        // Keyed by unit id for the life of this instance. Nothing in this class clears it, so a
        // unit gets at most one order per instance.
        if (!_issuedReeferDisconnectOrders.contains(inUnit.getUnitId()))
        {
            _issuedReeferDisconnectOrders.add(inUnit.getUnitId());
            issueReeferDisconnect(inUnit, inJobName);
        }
    }

    /**
     * Fires a quartz job requesting the unit's power to be switched off.
     */
    protected void issueReeferDisconnect(@NotNull Unit inUnit, @NotNull String inJobName)
    {
        // The job name includes the thread name and the caller's suffix, so different units and
        // threads get different job names.
        String jobName = "ASC_REQUEST_UNIT_POWER_STATUS" + Thread.currentThread().getName() + inJobName;
        QuartzJobDetail jobDetail = new QuartzJobDetail(jobName, RequestUnitPowerStatusJob.class);
        jobDetail.setJobParm("UNIT_GKEY", inUnit.getUnitGkey());
        // FALSE asks for the unit's power to be turned off.
        jobDetail.setJobParm("UNIT_IN_WANT_ON_POWER", Boolean.FALSE);
        // The current user context goes with the job so it runs as the same user.
        jobDetail.setJobParm("USER_CONTEXT", ContextHelper.getThreadUserContext());
        jobDetail.setJobClustered(false);
        Trigger trigger = TriggerHelper.makeSecondlyTriggerInMillis(jobName, "DEFAULT", 10000L, 0, 5);
        jobDetail.setTrigger(trigger);
        // Guarded so the job detail is only turned into a string when trace logging is on.
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("firing quartz job: " + jobDetail);
        }
        jobDetail.fire();
    }


    protected Set<String> _issuedReeferDisconnectOrders = new HashSet<String>();
    private ICandidateMoveCollection _candidateMoves;
    private static final Logger LOGGER = Logger.getLogger(AscPluggedReeferComponent.class);
}
