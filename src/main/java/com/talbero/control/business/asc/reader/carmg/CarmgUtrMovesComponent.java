package com.talbero.control.business.asc.reader.carmg;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.asc.reader.st.ShortTermUtrMovesComponent;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A CARMG UTR move is a WI with an associated UTR WI in a transfer zone.
 * The UTR WI contains an attribute referencing the UTR equipment.
 * We need to determine if the move is plannable based on criteria related to moving the WI.
 * 1) The included moves are those that are inbound, at the exchange lane and has a UTRWorkjob which is at the exchange lane.
 * 2) associated UTRWorkjob state is TOROWTODROPCNTR and move state is CARRY_UNDERWAY
 * 3) Outbound moves will be included based on EMT
 * 4) There will be these start waypoints for a CARMG move:
 *   W1. Exchange lane, from assigned UTR position if CARRY_UNDERWAY state, or else the related WI position
 *       if move state is PLANNED. Great idea to make sure UTR is at the lane.
 *       TOROWTODROPCNTR and move state is CARRY_UNDERWAY (WI is from the highway). Need to determine a parking position.
 *   W2. W1 could also be an ATROWTODROPCNTR and WI state is PLANNED. Includes when utr is at the watermark .
 *       There could be a parking position for UTR move.
 *   W3. W1 might be ready in a lane, and a UTR is already at the flex zone. UTRWorkJob state is TOROWTOCOLLECTCNTR
 *   W4. W1 is ready in lane, and the UTR is at the outbound slot. UTRWorkJob state is ATROWTOCOLLECTCNTR
 *
 */
public class CarmgUtrMovesComponent
        extends ShortTermUtrMovesComponent {
    private static final String OUTBOUND_EMT_WITHIN_THRESHOLD = "OUTBOUND_EMT_WITHIN_THRESHOLD";
    private static final String OUTBOUND_UTR_TO_ROW = "OUTBOUND_UTR_TO_ROW";
    private static final String OUTBOUND_UTR_AT_ROW = "OUTBOUND_UTR_AT_ROW";
    private static final String INBOUND_UTR_TO_ROW = "INBOUND_UTR_TO_ROW";
    private static final String INBOUND_UTR_AT_ROW = "INBOUND_UTR_AT_ROW";

    private IAscConfigurationProvider _configProvider;

    // EMT within this time frame will be auto included
    private Date _utrMoveAutoAcceptTime;

    @Override
    protected String getComponentId() {
        // Must equal the id CarmgWorkInstructionQueryComponent assigns, because
        // blockInvalidTwinMoves filters candidate moves by this value.
        return "CARMG_UTR_MOVE_COMPONENT";
    }

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _configProvider = inContext.getConfigProvider();
        Date snapshotTime = inContext.getModel().getSnapshotTime();
        // Computed once per run from the model snapshot time; isEmtWithinThreshold compares every
        // outbound EMT against this bound, so it must be set before any maybeInclude call.
        _utrMoveAutoAcceptTime = AscSchedulerUtils.getAbsoluteTime(_configProvider.getUtrAutoAcceptMoveTimeFrame(), snapshotTime);
    }

    @Override
    protected void blockInvalidTwinMoves() {
        Iterable<ICandidateMove> moves = getContext()
                .getCandidateMoves()
                .filter(getPredicateForComponentId(getComponentId()));
        for (ICandidateMove move : moves) {
            // A missing property counts as sequence 0, so only moves explicitly tagged with
            // sequence 2 can be blocked below.
            Integer transportSeq = move.containsOptionalProperty("TRANSPORT_SEQUENCE",
                                                                 Integer.class) ?
                                   (Integer) move.getOptionalProperty("TRANSPORT_SEQUENCE") : 0;


            if (transportSeq != null && transportSeq == 2) {
                ICandidateMove twinMove = getTwinCandidateMoveIfPresent(move);
                // The second twin is blocked only when its sequence 1 companion has a candidate
                // move that is neither included nor accepted. A companion with no candidate move
                // leaves this move untouched.
                if (twinMove != null && !twinMove.isIncluded() && !twinMove.isAccepted()) {
                    move.setStateBlocked(" twin move with sequence 1 is not included [" + twinMove + "] ",
                                         move.getStartWaypoint());
                }
            }
        }
    }

    /*
     For a given move get the twin companion if present and if it has a CandidateMove,
     returns the found CandidateMove, or returns null when there is no twin move or there isn't a CandidateMove for it.
    */
    private ICandidateMove getTwinCandidateMoveIfPresent(@NotNull ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();
        WorkInstruction twinWi = wi != null ? wi.getTwinCompanion() : null;
        // Returns null when the twin WI has no candidate move in this run, not only when there is
        // no twin.
        if (twinWi != null) return _candidateMoves.findByWiGkey(twinWi.getWiGkey());
        return null;
    }

    /*
    The included/excluded/blocked determination.
     */
    @Override
    protected void maybeInclude(ICandidateMove inMove) throws BizViolation {

        final LocPosition wiToPosition = inMove.getWiToPositionCached();
        final LocPosition wiFromPosition = inMove.getWiFromPositionCached();
        final WorkInstruction relatedUtrWi = inMove.getRelatedUtrWi();

        // Good to have associated UTR found earlier.
        if (relatedUtrWi == null) {
            inMove.setStateExcluded("relatedUtrWi is null");
            return;
        }
        if (inMove.isWiInbound()) {
            final boolean isMovePlannable = isMovePlannable(inMove);
            if (isMovePlannable) {
                // carry forward the WI location.
                inMove.setStateIncluded("inbound move, container is ready in exchange lane");
                // the UTR is already at the exchange lane.
                // This the W1 waypoint as explained in the header comment.
                final WiMoveStageEnum wiMoveStageEnum = relatedUtrWi.getWiMoveStage();
                // isInboundMovePlannable only returns true for PLANNED (case 1) or CARRY_UNDERWAY
                // (case 2). Only case 2 stores UTR_MOVE_POSITION, which is why the else branch
                // reads it.
                if (WiMoveStageEnum.PLANNED.equals(wiMoveStageEnum)) {
                    // Start is the current WI location, that is the exchange lane.
                    inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wiFromPosition));
                } else {
                    // It could be inbound but UTR and the container might have already moved to the transfer zone.
                    // Then there could be specific location context in this case.
                    // Look for it.
                    final LocPosition fromPosition = (LocPosition) inMove.getOptionalProperty("UTR_MOVE_POSITION");
                    inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(fromPosition));
                }
                // This is inbound and always included. Set as the highway lane.
                inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(wiToPosition));
            } else {
                // Inbound automated move with source position, destination position and EMT already known.
                // The source position and destination position are both occupied already.
                // However there could be a case when the UTR TO TZ happens
                // So multiple positions maybe for start/end positions?
                inMove.setStateExcluded("UTR cannot be determined to be parked or confirmed in the transfer zone");
            }
        } else if (inMove.isWiOutbound()) {
            // Already picked up, on the highway, TOROWTOCOLLECTCNTR.
            final boolean isMovePlannable = isMovePlannable(inMove);
            // at the lane yet, but utr is parked.
            if (isMovePlannable) {
                inMove.setStateIncluded("outbound move, UTR is parked or confirmed in exchange lane");
            } else {
                // Just that it is not yet plannable.
                // Last chance, check the outbound EMT.
                final boolean isWithinTheThreshold = isEmtWithinThreshold(inMove);
                if (isWithinTheThreshold) {
                    // The up-to-date check applies only on the EMT path. Moves found plannable
                    // above skip it.
                    if (!relatedUtrWi.isWiUpToDate()) {
                        // skipping is the better option
                        inMove.setStateExcluded("outbound move, wi last modified time is before Work Queue activation time");
                        return;
                    }
                    // not yet in the zone. Need to have a parking position.
                    final LocPosition tzLoc = findNearestTpForOutboundUtrMove(inMove);
                    if (tzLoc != null) {
                        // It can be parked.
                        inMove.setStateIncluded("outbound move, wiEmt is within threshold and findNearestTpForOutboundUtr returns " + tzLoc);
                        // Save as an optional property for later reference.
                        inMove.setOptionalProperty("UTR_MOVE_POSITION", tzLoc);
                    } else {
                        inMove.setStateExcluded("findNearestTpForOutboundUtr returns null transfer point");
                        return;
                    }
                }
            }

            // Set the waypoints only for included moves.
            if (inMove.isIncluded()) {
                inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wiFromPosition));
                // needs to check if it is moved to a tp, otherwise outbound slot
                final LocPosition toPosition = (LocPosition) inMove.getOptionalProperty("UTR_MOVE_POSITION");
                inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(toPosition));
            } else {
                // Reached when the move is not plannable and its EMT falls outside the threshold.
                inMove.setStateExcluded("the WI EMT is not within the threshold or the UTR is not confirmed in TZ or parked");
                return;
            }
        } else {
            inMove.setStateExcluded("move is not inbound or outbound");
        }

    }

    // this might not be correct for intrastack moves
    protected boolean isMovePlannable(ICandidateMove inMove) throws BizViolation {
        WorkInstruction utrWi = inMove.getRelatedUtrWi();
        // The related UTR WI is non-null here because maybeInclude returns early when it is
        // missing.
        WorkAssignment wa = utrWi.getWiItvWorkAssignment();
        if (wa == null) {
            inMove.addAuditMessage(Level.WARN,
                                   "isMovePlannable=false: no work assignment found for " + utrWi);
            return false;
        }

        Che utrChe = wa.getWorkassignmentChe();
        if (utrChe == null) {
            inMove.addAuditMessage(Level.WARN,
                                   "isMovePlannable=false: no assigned CHE found for " + wa);
            return false;
        }

        WiMoveStageEnum wiMoveStageEnum = utrWi.getWiMoveStage();
        CheJobStepStateEnum cheJobStepStateEnum = utrChe.getCheJobStepStateEnum();
        if (inMove.isWiInbound()) {
            return isInboundMovePlannable(inMove, wiMoveStageEnum, cheJobStepStateEnum, utrWi);
        } else if (inMove.isWiOutbound()) {
            return isOutboundMovePlannable(inMove, wiMoveStageEnum, cheJobStepStateEnum, utrWi);
        }
        // Neither inbound nor outbound: intrastack moves are never plannable.
        inMove.addAuditMessage(Level.WARN, "isMovePlannable=false: will not include intrastack moves");
        return false;
    }

    /*
    "plannable" means this move is ready in the context of the ASC service.
    There is already an assigned UTR that is in the given position, parked or confirmed in the zone.
     */
    protected boolean isInboundMovePlannable(@NotNull ICandidateMove inMove,
                                             @NotNull WiMoveStageEnum inMoveStage,
                                             @NotNull CheJobStepStateEnum inJobStepState,
                                             @NotNull WorkInstruction inWorkInstruction) {
        // CHECKSTYLE:OFF too many ifs
        // Case 1, the container is at the lane.
        if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inJobStepState)
                && WiMoveStageEnum.PLANNED.equals(inMoveStage)) {
            inMove.addAuditMessage("isInboundMovePlannable: job step state (ATROWTODROPCNTR) and WI move stage (PLANNED)");
            // Case 1 decides on the unit's own position being in the transfer zone. The
            // INBOUND_UTR_AT_ROW flag set below later selects the event-based transfer time.
            boolean test = isUfvInTransferZone(inMove.getUfv());
            inMove.addAuditMessage("isInboundMovePlannable=" + test + " based on result of isUfvInTransferZone");
            if (test) {
                inMove.setOptionalProperty(INBOUND_UTR_AT_ROW, Boolean.TRUE);
            }
            return test;
        }
        // Case 2, UTR is at the lane with the ASC CHE.
        else if (CheJobStepStateEnum.TOROWTODROPCNTR.equals(inJobStepState)
                && WiMoveStageEnum.CARRY_UNDERWAY.equals(inMoveStage)) {
            inMove.addAuditMessage("isInboundMovePlannable: job step state (TOROWTODROPCNTR) and WI move stage (CARRY_UNDERWAY)");
            // Case 2 needs both a confirmed UTR and a nearby transfer point. Either failing
            // returns false without setting INBOUND_UTR_TO_ROW.
            if (isCoupledUtrConfirmedInTransferZone(inMove, inWorkInstruction, CheJobStepStateEnum.TOROWTODROPCNTR)) {
                final LocPosition tzLoc = findNearestTpForInboundUtrMove(inMove);
                if (tzLoc != null) {
                    inMove.addAuditMessage("isInboundMovePlannable=true: move to position " + tzLoc);
                    inMove.setOptionalProperty("UTR_MOVE_POSITION", tzLoc);
                    inMove.setOptionalProperty(INBOUND_UTR_TO_ROW, Boolean.TRUE);
                    return true;
                }
                inMove.addAuditMessage("isInboundMovePlannable=false: cannot find a nearby tp");
            } else {
                inMove.addAuditMessage("isInboundMovePlannable=false: coupled utr is not confirmed in transfer zone");
            }
            // We don't need to allow the 2 cycles to do the utr move to the tz.
            return false;
        } else {
            inMove.addAuditMessage(Level.WARN,
                                   "isInboundMovePlannable=false: jobStepState and wiMoveStage not valid for inbound move " +
                                           inJobStepState + ", " + inMoveStage);
            return false;
        }
    }

    /**
     * "plannable" means this move is ready in the context of the ASC service.
     * The isEmtWithinThreshold will come in once this block returns false.
     *
     * WiMoveStage can probably be checked by scanning 2.
     * 1. PLANNED, the ASC automation is not allowed at the CARRY_UNDERWAY stage.
     * 2. the jobStepState has to be by the ASC, not by other CHEs. Those moves can have the new position.
     */
    protected boolean isOutboundMovePlannable(@NotNull ICandidateMove inMove,
                                              @NotNull WiMoveStageEnum inMoveStage,
                                              @NotNull CheJobStepStateEnum inJobStepState,
                                              @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
        // CHECKSTYLE:OFF too many ifs
        if (!WiMoveStageEnum.PLANNED.equals(inMoveStage)) {
            inMove.addAuditMessage(Level.WARN, "isOutboundMovePlannable=false: WI move stage ("
                           + inMoveStage + ") not valid for outbound move");
            return false;
        }
        // the jobStepState that can read is TOROWTOCOLLECTCNTR or ATROWTOCOLLECTCNTR
        if (CheJobStepStateEnum.TOROWTOCOLLECTCNTR.equals(inJobStepState)) {
            // Further eligibility test needed, which is rarely the case because TOROWTOCOLLECTCNTR
            // only happens right before it collects a container at the outbound slot.
            inMove.addAuditMessage(Level.DEBUG, "isOutboundMovePlannable: job step state (TOROWTOCOLLECTCNTR) and WI move stage valid ("
                           + inMoveStage + ") for outbound move, testing UTR in TZ");
            final WorkInstruction wi = inWorkInstruction;
            if (isCoupledUtrConfirmedInTransferZone(inMove, wi, CheJobStepStateEnum.TOROWTOCOLLECTCNTR)) {
                // Not truly related with emt. Will test the emt when the transfer time is asked for.
                final LocPosition tzLoc = findNearestTpForOutboundUtrMove(inMove);
                if (tzLoc != null) {
                    inMove.addAuditMessage("isOutboundMovePlannable=true: utr is confirmed in transfer zone, nearest transfer point=" + tzLoc);
                    inMove.setOptionalProperty(OUTBOUND_UTR_TO_ROW, Boolean.TRUE);
                    // Save this for later reference.
                    inMove.setOptionalProperty("UTR_MOVE_POSITION", tzLoc);
                    // Utr is already at the lane
                    return true;
                }
                inMove.addAuditMessage(Level.WARN, "isOutboundMovePlannable=false: could not find nearby TP for outbound move");
            } else {
                inMove.addAuditMessage("isOutboundMovePlannable=false: UTR could not be confirmed in TZ for outbound move");
            }
            // UTR is in the transit zone. There could be further testing needed when we get into details,
            // but let's put them aside for now.
            // The UTR will arrive pretty soon.
            return false;
        } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inJobStepState)) {
            // UTR is at the row to collect the container.
            final boolean test = isCoupledUtrInTransferZoneToCollect(inMove, inWorkInstruction);
            if (test) {
                inMove.setOptionalProperty(OUTBOUND_UTR_AT_ROW, Boolean.TRUE);
            }
            return test;
        }
        inMove.addAuditMessage(Level.WARN,
                          "isOutboundMovePlannable=false: job step state (" + inJobStepState + ") not valid for outbound move");
        return false;
    }

    /*
    Test by the work instruction EMT.
    The objective is to be able to move the assigned utr to the outbound slot.
     */
    protected boolean isEmtWithinThreshold(@NotNull ICandidateMove inMove) {
        WorkInstruction utrWi = inMove.getRelatedUtrWi();
        Date wiEmt = utrWi.getWiEstimatedMoveTime();
        if (wiEmt == null) {
            inMove.addAuditMessage("isEmtWithinThreshold=false: the WI has a null EMT " + utrWi);
            return false;
        }
        inMove.addAuditMessage("isEmtWithinThreshold: the WI EMT is " + wiEmt);

        // Okay, 99% the EMT is before the EMT time frame.
        // It is necessary to be after the now, to exclude ready GIs with a strange EMTs.
        boolean value = wiEmt.before(_utrMoveAutoAcceptTime) && (wiEmt.after(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1))));
        if (value) {
            // The flag is set only on success. findTransferTimeForOutboundMove uses it to pick the
            // EMT-based transfer time.
            inMove.setOptionalProperty(OUTBOUND_EMT_WITHIN_THRESHOLD, Boolean.TRUE);
        }
        return value;
    }

    /* Returns the yard position of the transfer point closest to the WI destination, or null if none is found */
    protected LocPosition findNearestTpForInboundUtrMove(ICandidateMove inMove) {
        WorkInstruction utrWi = inMove.getRelatedUtrWi();
        WiMoveKindEnum moveKind = utrWi.getWiMoveKind();
        IAscLayout layout = getContext().getModel().getASCLayout();
        // The search starts from the WI destination, not its origin.
        IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached());
        // Find closest transfer point based on the move kind and the workers of each specific ASC
        IAscWaypoint targetWp = findClosestTransferPoint(layout, startWaypoint, moveKind, getContext().getModel().getWorkers());
        if (targetWp != null) {
            // The created yard position takes the unit's basic length from the UTR WI's UFV.
            EquipBasicLengthEnum basicLen = utrWi.getWiUfv().getBasicLength();
            return LocPosition.createYardPosition(_yard, YardStack.hydrate(targetWp.getBinGkey()), "", basicLen, 1L);
        }
        return null;
    }

    @Override
    protected Date findTransferTime(ICandidateMove inMove) {
        Date transferTime = inMove.isWiOutbound() ? findTransferTimeForOutboundMove(inMove) : findTransferTimeForInboundMove(inMove);
        inMove.addAuditMessage("calculated transfer time = " + transferTime);
        return transferTime;
    }

    protected Date findTransferTimeForOutboundMove(ICandidateMove inMove) {
        // Checks run in a fixed order and the first flag found wins. Each flag is set only on the
        // path that made the move included.
        if (isPropertyPresent(inMove, OUTBOUND_EMT_WITHIN_THRESHOLD)) { // case 1
            return getOffsetForEmt(inMove.getRelatedUtrWi().getWiEstimatedMoveTime());
        }
        if (isPropertyPresent(inMove, OUTBOUND_UTR_TO_ROW)) { // case 2
            return getArrivalTimeForUtrToRow(inMove);
        }
        if (isPropertyPresent(inMove, OUTBOUND_UTR_AT_ROW)) { // case 3
            WorkInstruction utrWi = inMove.getRelatedUtrWi();
            // When no event time is found for the UTR WI, the ready-move default is used, so a
            // null is never returned here.
            Date arrivalTime = findTransferTimeForItvFromEvent(utrWi, "AYCO");
            if (arrivalTime == null) {
                arrivalTime = getDefaultTransferTimeForReadyOutboundMove();
                inMove.addAuditMessage("cannot find arrival time from EcEvent, using default " + arrivalTime);
            }
            return arrivalTime;
        }
        inMove.addAuditMessage(Level.WARN, "unexpected case when calculating outbound transfer time, using default value");
        return getDefaultTransferTimeForUnknownCases();
    }

    protected Date findTransferTimeForInboundMove(ICandidateMove inMove) {
        if (isPropertyPresent(inMove, INBOUND_UTR_TO_ROW)) { // case 1
            return getArrivalTimeForUtrToRow(inMove);
        }
        if (isPropertyPresent(inMove, INBOUND_UTR_AT_ROW)) { // case 2
            WorkInstruction utrWi = inMove.getRelatedUtrWi();
            // Same fallback as the outbound case, using the inbound default.
            Date arrivalTime = findTransferTimeForItvFromEvent(utrWi, "AYDR");
            if (arrivalTime == null) {
                arrivalTime = getDefaultTransferTimeForReadyInboundMove();
                inMove.addAuditMessage("cannot find arrival time from EcEvent, using default " + arrivalTime);
            }
            return arrivalTime;
        }
        inMove.addAuditMessage(Level.WARN, "unexpected case when calculating inbound transfer time, using default value");
        // Reached when no inbound flag was set, for example when findTransferTime is called on a
        // move this component did not include.
        return getDefaultTransferTimeForUnknownCases();
    }

    // 2 minutes prior to the EMT
    public Date getOffsetForEmt(Date inEmt) {
        // Example: an EMT of 10:05 gives 10:03. A null EMT would throw here, but this is reached
        // only after isEmtWithinThreshold has seen a non-null EMT on the related UTR WI.
        return new Date(inEmt.getTime() - TimeUnit.MINUTES.toMillis(2));
    }

    // returns 1 minute from snapshot time
    protected Date getArrivalTimeForUtrToRow(ICandidateMove inCandidateMove) {
        // Based on the inherited snapshot time, not the wall clock. Example: snapshot 10:00 gives
        // 10:01.
        return new Date(_snapshotTime.getTime() + TimeUnit.MINUTES.toMillis(1));
    }

    protected boolean isPropertyPresent(ICandidateMove inCandidateMove, String inProperty) {
        // Passing Object.class matches a value of any type, so only the presence of the key
        // counts. The flags are only ever stored as TRUE.
        return inCandidateMove.containsOptionalProperty(inProperty, Object.class);
    }

    private static final Logger LOGGER = Logger.getLogger(CarmgUtrMovesComponent.class);

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
