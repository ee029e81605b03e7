/*
 * Reads rail discharge and rail load work instructions for one track plan and turns them into
 * moves, units, railcars, tracks and waypoints in the RGC model. The run follows a fixed order:
 * beforeProcess captures the waypoint factory and the model. doRun then binds the context and
 * mediator, loads railcar ids, rail tracks, track priorities and the rebalance flag, and only then
 * reads work instructions, because move filtering depends on the railcar ids gathered first. Each
 * work instruction passes through skip rules, then filterRgcMove builds a move that is either
 * included or excluded, and included moves go through acceptRgcMove to get waypoints, the existing
 * EMT and CHE, sequence data and a lock flag. Instance fields carry state between these steps: the
 * per-WI from-position cache, the set of out-of-date work queues, and the far-zone distance used
 * in stack searches.
 */
package com.talbero.control.business.rgc.reader;

import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcYardStack;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcarMutator;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.RgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypointFactory;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.atoms.SpottingStatusEnum;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarPlatformDetails;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrackPriority;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.rail.business.util.RgcRebalanceStatusCache;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.TrackPlan;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The list, map and set fields below are created with the instance and are only added to in this
 * class, never cleared, so anything held by one instance builds up across every run it performs.
 */
public class RgcWorkInstructionQueryComponent extends AbstractRgcModelReaderComponent {

    /**
     * Shared static logger, also returned by getLogger, so LOGGER calls and getLogger() calls
     * write to the same category.
     */
    protected static final Logger LOGGER = Logger.getLogger(RgcWorkInstructionQueryComponent.class);

    /**
     * Set in beforeProcess. Used to build railcar waypoints and bin-backed waypoints in
     * loadWaypoints, and the last-known waypoint of new units in findOrCreateRgcUnit.
     */
    protected IRgcWaypointFactory _waypointFactory;
    /**
     * Set in initialize from the context. Used to create model tracks and track priorities, and
     * the railcar-related entities of accepted moves.
     */
    protected RgcModelMediator _modelMediator;
    /**
     * Railcar ids of the railcar visits found for the track plan. filterRgcMove returns null for a
     * railcar whose id is not in this list, so the list must be filled before any work instruction
     * is read.
     */
    protected List<String> _trackRailcarIds = new ArrayList<String>();
    /**
     * The model being populated. It is taken from the context in beforeProcess and is read and
     * mutated by nearly every method below.
     */
    protected IRgcModel _rgcModel;
    /**
     * Far-zone distance in centimeters. It is read once per queryWorkInstructions call, before the
     * loop. A TZ stack at this distance or more from a platform's transfer point geometry is never
     * picked as the nearest stack.
     */
    protected double _farZoneDist;
    /**
     * From positions keyed by WI gkey, filled only through getWiFromPositionCached.
     */
    protected HashMap<Long, LocPosition> _wiFromPositionMap = new HashMap<Long, LocPosition>();
    /**
     * Gkeys of work queues found out of date by determineOutOfDateWqs. isWqOutOfDate reads this
     * set when loadExistingEmtAndChe decides whether to keep a WI's EMT and CHE.
     */
    protected Set<Long> _outOfDateWqs = new HashSet<Long>();


    /**
     * Invoked before processing the RGC plan
     *
     * @param inContext
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void beforeProcess(IRgcModelReaderContext inContext) {
        // Base class preparation runs first. The factory and model below are then read from the
        // same context, and doRun relies on both being set.
        super.beforeProcess(inContext);
        _waypointFactory = inContext.getWaypointFactory();
        _rgcModel = inContext.getModel();

    }

    /**
     * Invoked to process the RGC plan
     *
     * @param inContext
     */
    @Override
    protected void doRun(IRgcModelReaderContext inContext) throws BizViolation {
        // Without a track plan gkey there is nothing to scope railcars, tracks or priorities to,
        // so the run ends before any change to the model.
        if (inContext.getTrackPlanGkey() == null) {
            LOGGER.warn("There is no track plan gkey available on context.. will not run this component.");
            return;
        }
        // Must precede the lines below, which read _context and _modelMediator.
        initialize(inContext);
        _rgcModel.getModelMutator().setTrackPlanGkey(_context.getTrackPlanGkey());
        // Track plan details are loaded before work instructions because the railcar ids collected
        // here decide whether filterRgcMove creates a move at all.
        queryTrackPlanDetails();
        queryWorkInstructions();
        // The anchor line string is built last, from the rail tracks the model holds after the
        // queries above have run.
        _rgcModel.getModelMutator().setAnchorLineString(RailAlignmentUtils.createAnchorLineString(_rgcModel.getRailTracks()));
    }

    protected void initialize(IRgcModelReaderContext inContext) {
        _context = inContext;
        _modelMediator = _context.getModelMediator();
    }

    protected void queryTrackPlanDetails() {
        LOGGER.debug("Running RgcWorkInstructionQueryComponent for track plan:[" + _context.getTrackPlanGkey() + "]");
        // Each of the three query methods returns at once if the context has no track plan gkey.
        // The railcar ids must be in place before queryWorkInstructions runs.
        queryRailcarsForTrackPlan();
        queryRailTracksForTrackPlan();
        queryTrackPriorityForTrackPlan();
        // The rebalance flag is read from a cache keyed by the same track plan gkey.
        setRebalanceEnabledForTrackPlan();
    }

    /**
     * Finds rail discharge and load work instructions and translates them into RgcMoves.
     */
    protected void queryWorkInstructions() {
        // The finder takes no track plan argument. Moves on railcars outside the plan are dropped
        // later, in filterRgcMove, by checking against _trackRailcarIds.
        List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForRailcars();
        if (workInstructions == null || workInstructions.isEmpty()) {
            LOGGER.info("Workinstruction query component could not find any Rail move for track plan:" +
                    "[" + _context.getTrackPlanGkey() + "]");
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("queryWorkInstructionsForRailMoves returned " + workInstructions.size() + " work instructions");
        }
        // Read before the loop so that findNearestTzStackForRailcarPlatformPosition, which is
        // reached through acceptRgcMove and loadWaypoints, compares against the current distance.
        _farZoneDist = ArgoXpsUtils.getTzDeckerFarZoneDistanceInCentimeters();
        // Out-of-date queues are collected over the whole list first. loadExistingEmtAndChe
        // therefore sees the complete set, even when the WI that marks a queue comes after other
        // WIs of that queue in the list.
        determineOutOfDateWqs(workInstructions);
        for (WorkInstruction wi : workInstructions) {
            String wiString = ControlUtils.describeWi(wi);
            // A WI without a unit facility visit, or without its gkey, cannot produce an RgcUnit,
            // and findOrCreateRgcUnit dereferences both.
            if (wi.getWiUfv() == null || wi.getWiUfv().getUfvGkey() == null) {
                LOGGER.info("Skipping WorkInstruction [" + wiString + "]..because it has no unit reference.");
                continue;
            }
            // Skip rail discharge moves that are not in PLANNED stage
            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) && !WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage())) {
                LOGGER.info("Skipping Rail Discharge WorkInstruction [" + wiString + "], its move stage is not PLANNED");
                continue;
            }
            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind())) {
                // For a discharge, a non-rail from position marks the transfer-point-to-yard half
                // of a split move, which is skipped. A null from position passes here and is
                // excluded later in filterRgcMove.
                LocPosition fromPosition = getWiFromPositionCached(wi);
                if (fromPosition != null && !fromPosition.isRailPosition()) {
                    LOGGER.info("Skipping Rail Discharge WorkInstruction [" + wiString + "], its a split move from tp to yard");
                    continue;
                }
                // Even with a rail from position, a discharge is skipped when the unit's last
                // known position is not on rail.
                if (!wi.getWiUfv().getUfvLastKnownPosition().isRailPosition()) {
                    LOGGER.info("Skipping Rail Discharge WorkInstruction [" + wiString + "], its a split move from rail" +
                            " wiFromPosition = " + fromPosition + "  and non-rail ufvLastKnownPosition = " +
                            wi.getWiUfv().getUfvLastKnownPosition());
                    continue;
                }

            } else if (WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                // For a load, a non-rail to position marks the yard-to-transfer-point half of a
                // split move, which is skipped. A null to position passes here and is excluded in
                // filterRgcMove.
                LocPosition toPosition = wi.getWiToPosition();
                if (toPosition != null && !toPosition.isRailPosition()) {
                    LOGGER.info("Skipping Rail Load WorkInstruction [" + wiString + "], it's a split move from yard to tp");
                    continue;
                }

            }
            // Move kinds other than discharge and load also reach filterRgcMove. They end up
            // excluded there because no location gkey is chosen for them.
            IRgcMove move = filterRgcMove(wi);
            if (move != null) {
                // Only included moves are accepted. acceptRgcMove and its helpers may still switch
                // the move to EXCLUDED afterwards.
                if (move.isIncluded()) {
                	LOGGER.info("Accepting RgcMove [" + move.getNameKey() + "] for track plan:[" + _context.getTrackPlanGkey() + "]");
                    acceptRgcMove(move, wi);
                } else {
                    LOGGER.info("Skipping EXCLUDED RgcMove [" + move.getNameKey() + "] for track plan:[" + _context.getTrackPlanGkey() + "]");
                }

                // Included and excluded moves alike are added to the model, at most once by
                // reference. Only a null result, meaning the railcar is outside the track plan,
                // leaves the model without the move.
                if (!_rgcModel.getRgcMoves().containsReference(move)) {
                    _rgcModel.getRgcMoves().add(move);
                }
            } else {
                LOGGER.info("Null move for " + wi.describeWi());
            }
        }
    }

    /**
     * Loops through the WI list once to build up a set of out-of-date WQ gkeys,
     * since there may be many WI's per WQ.
     *
     * @param inWorkInstructions a list of WI's
     */
    protected void determineOutOfDateWqs(@NotNull final List<WorkInstruction> inWorkInstructions) {
        for (WorkInstruction wi : inWorkInstructions) {
            Date wiEmt = wi.getWiEstimatedMoveTime();
            // A single pass is enough because membership in the set does not depend on the order
            // in which the WIs are seen.
            if (wiEmt != null && wi.getWiWorkQueue() != null) {
                // A single WI whose EMT is earlier than its WQ's last activation change marks the
                // whole WQ as out of date. Every WI in that WQ then loses its EMT and nominated
                // CHE. A WI that has an EMT but no work queue is not considered here.
                if (wiEmt.before(wi.getWiWorkQueue().getWqLastActivationChange())) {
                    if (!_outOfDateWqs.contains(wi.getWiWorkQueue().getWqGkey())) {
                        // Was not in our set so this is the first instance of this EMT so write debug message.
                        LOGGER.debug(" Work Queue [" + wi.getWiWorkQueue().getWqName() + "] is considered out of date:" +
                                " LastActivationTime: " + wi.getWiWorkQueue().getWqLastActivationChange() +
                                " Wi [" + wi.describeWi() + "]" +
                                " EMT: " + wiEmt);
                    }
                    // Runs for every stale WI, but the set keeps a single entry per queue gkey.
                    _outOfDateWqs.add(wi.getWiWorkQueue().getWqGkey());

                }
            }
        }
    }

    /**
     * Checks whether a WQ gkey is in our set of out-of-date WQs.
     *
     * @param inWqGkey
     */
    protected boolean isWqOutOfDate(@NotNull final Long inWqGkey) {

        // True only for queues collected by determineOutOfDateWqs on this instance. It is false
        // for a queue seen only through WIs without an EMT.
        return _outOfDateWqs.contains(inWqGkey);
    }


    /**
     * Determines if chassis is in rail transfer zone. For outbound moves this is the case when the WI has a next
     * work instruction and its to position is a rail transfer point of the track plan.
     *
     * @param inRgcMove
     * @param inWorkInstruction
     */
    protected void determineIfChassisIsInRailTz(IRgcMove inRgcMove, WorkInstruction inWorkInstruction) {
        //Need to find if Assigned Chassis is in Rail TZ for OutBound Move.
        if (inRgcMove.isOutboundMove()) {
            // The chassis id is read only for the log message below. It does not take part in the
            // decision.
            String wiAssignedChassis = inWorkInstruction.getWiAssignedChassId();
            // All three conditions must hold: a next WI exists, the to position is set, and it is
            // a rail transfer point of the model's track plan. Otherwise the chassis flag is left
            // as it was.
            if ((inWorkInstruction.getNextWorkInstruction() != null &&
                    inWorkInstruction.getWiToPosition() != null &&
                    inWorkInstruction.getWiToPosition().isRailTransferPointForTrackPlan(_rgcModel.getTrackPlanGkey()))) {
                LOGGER.debug("Assigned chassis " + wiAssignedChassis + " is in Rail TP for " + inRgcMove.getNameKey());
                inRgcMove.getMutator().setChassisInRailTz(true);
            } else {
                LOGGER.debug("Discharge move " + inRgcMove.getNameKey() + " work instruction is not split yet. Skipping chassis in the rail TZ check");
            }
        }
    }

    /**
     * Determines whether the move must be locked as 'in progress'. The WI itself is checked for being dispatched to
     * a chassis or TT. For split moves the next WI (discharge) or previous WI (load) is checked as well. Rail loads
     * dispatched to a straddle carrier, and split rail discharges under an optimized or manual POW, are also locked.
     */
    protected void checkMoveInStageToBeLocked(WorkInstruction inWorkInstruction, IRgcMove inRgcMove) {
        // Excluded moves keep their state
        if (inRgcMove.isExcluded()) {
            return;
        }

        String inWiString = inWorkInstruction.describeWi();
        WorkInstruction masterWi;
        boolean isDebugEnabled = LOGGER.isDebugEnabled();
        boolean isChassisAssignedOrUTRDispatched;
        boolean isRailLoadDispatchedToStraddle;
        boolean isRailDischargeSplitMoveCreated;
        boolean isMoveSplit = false;

        // First check: a WI that is itself dispatched to a chassis or TT locks the move at once
        // and runs the chassis TZ check. None of the later lock paths run that check.
        isChassisAssignedOrUTRDispatched = inWorkInstruction.isDispatchedToChassisOrTt();
        if (isChassisAssignedOrUTRDispatched) {
            inRgcMove.getMutator().setInMoveStageToBeLocked(true);
            determineIfChassisIsInRailTz(inRgcMove, inWorkInstruction);

            if (isDebugEnabled) {
                LOGGER.debug("Work Instruction " + inWiString + " is determined as 'in progress' from locking point of view");
            }
            return;
        }
        // Read through the cache, so it is the same position object that the loop and
        // filterRgcMove used.
        LocPosition fromPosition = getWiFromPositionCached(inWorkInstruction);
        LocPosition toPosition = inWorkInstruction.getWiToPosition();

        if (WiMoveKindEnum.RailDisch.equals(inWorkInstruction.getWiMoveKind())) {
            // Example: a discharge from a rail position to a bin that is a TZ stack of the model
            // is split, and its next WI carries the dispatch state, so that WI becomes the master.
            // With no next WI the method returns without locking.
            if (fromPosition != null && fromPosition.isRailPosition() && toPosition != null && isRailTzPosition(toPosition)) {
                masterWi = inWorkInstruction.getNextWorkInstruction();
                if (masterWi == null) {
                    return;
                }
                isMoveSplit = true;
                if (isDebugEnabled) {
                    LOGGER.debug("Work Instruction (Discharge) " + inWiString + " is split and isDispatchedToChassisOrTt() returned false, " +
                                    "will check next work instruction "  + masterWi.describeWi());
                }
            } else {
                masterWi = inWorkInstruction;
            }
        } else if (WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind())) {
            // The mirror case for loads: a move from a TZ stack to a rail position takes the
            // previous WI as master. If there is no previous WI the method returns without
            // locking.
            if (fromPosition != null && isRailTzPosition(fromPosition) && toPosition != null && toPosition.isRailPosition()) {
                masterWi = inWorkInstruction.getPreviousWorkInstruction();
                if (masterWi == null) {
                    return;
                }
                isMoveSplit = true;
                if (isDebugEnabled) {
                    LOGGER.debug("Work Instruction (Load) " + inWiString + " is split and isDispatchedToChassisOrTt() returned false, " +
                                    "will check previous work instruction "  + masterWi.describeWi());
                }
            } else {
                // move is not split so double check the current wi dispatched status
                masterWi = inWorkInstruction;
            }
        } else {
            // neither a rail discharge nor a rail load, so nothing to do
            return;
        }

        // If move is split, the related wi must be dispatched to something in order to be considered as in-progress and lock the position
        if (isMoveSplit) {
            // For split moves, the master WI's chassis or TT dispatch can lock here. Unsplit moves
            // had that check at the start of the method.
            isChassisAssignedOrUTRDispatched = masterWi.isDispatchedToChassisOrTt();
            if (isChassisAssignedOrUTRDispatched) {
                inRgcMove.getMutator().setInMoveStageToBeLocked(true);
                if (isDebugEnabled) {
                    LOGGER.debug("Next Work Instruction " + masterWi.describeWi() + " dispatched to UTR, " +
                            "Work Instruction " + inWiString + " is determined as 'in progress' from locking point of view");
                }
                return;
            }
        }


        // A rail load whose master WI is dispatched to a straddle carrier is locked, whether or
        // not the move is split.
        isRailLoadDispatchedToStraddle = WiMoveKindEnum.RailLoad.equals(masterWi.getWiMoveKind()) && masterWi.isDispatchedToStraddleCarrier();
        if (isRailLoadDispatchedToStraddle) {
            if (isDebugEnabled) {
                LOGGER.debug("Work Instruction " + masterWi.describeWi() + " is a Rail Load dispatched to a straddle, " +
                        "Work Instruction " + inWiString + " is determined as 'in progress' from locking point of view");
            }
            inRgcMove.getMutator().setInMoveStageToBeLocked(true);
            return;
        }

        // A split rail discharge is locked when its POW dispatch mode is OPTIMIZE, or MANUAL and the master WI
        // is dispatched to a straddle carrier. Here master WI is the current WI if not split, else the next WI.
        isRailDischargeSplitMoveCreated = false;
        if (WiMoveKindEnum.RailDisch.equals(masterWi.getWiMoveKind())) {
            // The POW is reached through the master WI's work queue and its work shift. With no
            // queue or no POW, nothing further can lock the move.
            PointOfWork pow = masterWi.getWiWorkQueue() == null ? null : masterWi.getWiWorkQueue().getWqPowViaWorkShift();
            if (pow != null) {
                if (PowDispatchModeEnum.OPTIMIZE.equals(pow.getPointofworkDispatchModeEnum())) {
                    // Under OPTIMIZE any split discharge is locked with no dispatch check, while
                    // an unsplit discharge is not.
                    isRailDischargeSplitMoveCreated = isMoveSplit;
                    if (isRailDischargeSplitMoveCreated) {
                        if (isDebugEnabled) {
                            LOGGER.debug("Work instruction " + masterWi.describeWi() + " is a Rail Discharge with split created, " +
                                    "Pow is PR-SC");
                        }
                    }
                } else if (PowDispatchModeEnum.MANUAL.equals(pow.getPointofworkDispatchModeEnum())) {
                    // Under MANUAL a split discharge also needs its master WI to be dispatched to
                    // a straddle carrier.
                    isRailDischargeSplitMoveCreated = masterWi.isDispatchedToStraddleCarrier() && isMoveSplit;
                    if (isRailDischargeSplitMoveCreated) {
                        if (isDebugEnabled) {
                            LOGGER.debug("Work instruction " + masterWi.describeWi() + " is a Rail Discharge with split created, " +
                                    "Pow is Manual");
                        }
                    }
                }
            }
        }

        // Any other dispatch mode leaves this false, so the move's lock flag is not set by this
        // method.
        if (isRailDischargeSplitMoveCreated) {
            inRgcMove.getMutator().setInMoveStageToBeLocked(true);
            LOGGER.debug("Work Instruction " + inWiString + "is determined as 'in progress' from locking point of view");
        }
    }

    @Nullable
    protected void queryRailcarsForTrackPlan() {
        // doRun already returns before this point when the key is null. This check only guards
        // direct calls.
        if (_context.getTrackPlanGkey() == null) {
            return;
        }
        // Every railcar visit of the plan is visited here, and each id is later checked with
        // contains in filterRgcMove.
        List<RailcarVisit> railcarVisits = getControlFinder().findRailcarVisitsForTrackPlan(_context.getTrackPlanGkey());
        if (railcarVisits == null || railcarVisits.isEmpty()) {
            LOGGER.warn("Cound not find railcar visits for track plan [" + _context.getTrackPlanGkey() + "]");
            return;
        }
        for (RailcarVisit rcv : railcarVisits) {
            // A visit without a railcar adds no id, so work instructions on it fail the track plan
            // check in filterRgcMove.
            if (rcv.getRcarvRailcar() == null) {
                continue;
            }
            // Ids are appended without de-duplication. The list is only queried with contains, so
            // repeated ids change nothing.
            _trackRailcarIds.add(rcv.getRcarvRailcar().getRcarId());
        }
    }


    @Nullable
    protected void queryRailTracksForTrackPlan() {
        if (_context.getTrackPlanGkey() == null) {
            return;
        }
        // The track plan is loaded by primary key, and every rail track of that plan is then
        // registered through the mediator.
        TrackPlan trackPlan = (TrackPlan) HibernateApi.getInstance().get(TrackPlan.class, _context.getTrackPlanGkey());
        List<RailTrack> railTracks = RailTrack.findAllRailTracksFromPlan(trackPlan);
        for (RailTrack railTrack : railTracks) {
            // Find-or-create, so a track that is already in the model keeps its existing model
            // track.
            _modelMediator.findOrCreateRgcTrack(railTrack);
        }
    }

    @Nullable
    protected void queryTrackPriorityForTrackPlan() {
        if (_context.getTrackPlanGkey() == null) {
            return;
        }

        List<TrackPriority> trackPriorityList = TrackPriority.findTrackPriorityForTrackPlan(_context.getTrackPlanGkey());
        // Priorities defined for the plan win. Only when the plan has none is the list prioritized
        // by train visits used.
        if (trackPriorityList.isEmpty()) {
            trackPriorityList = TrackPriority.findTrackPriorityPrioritizeByTrainVisits();
        }

        // The mediator is called with whichever list was chosen, which may still be empty.
        _modelMediator.createRgcTrackPriority(trackPriorityList);
    }

    protected void setRebalanceEnabledForTrackPlan() {
        Serializable trackPlanGKey = _context.getTrackPlanGkey();
        // The cache decides the flag for this track plan. The model keeps whatever it returns for
        // later use by the optimizer.
        _rgcModel.getModelMutator().setIsRebalanceEnabled(RgcRebalanceStatusCache.isRgcManualRebalanceEnabled(trackPlanGKey));
    }

    protected IRgcMove filterRgcMove(@NotNull WorkInstruction inWorkInstruction) {
        // The unit is found or created before any check, so even moves that are excluded below
        // have their unit in the model.
        IRgcUnit rgcUnit = findOrCreateRgcUnit(inWorkInstruction.getWiUfv());
        // Every move starts INCLUDED under the WI primary key. Each failing check below switches
        // it to EXCLUDED and returns it, and the caller still adds it to the model.
        IRgcMove rgcMove = new RgcMove(rgcUnit, (Long) inWorkInstruction.getPrimaryKey(), "INCLUDED");
        getLogger().info("Considering move for WI " + inWorkInstruction.describeWi());

        LocPosition fromPosition = getWiFromPositionCached(inWorkInstruction);
        LocPosition toPosition = inWorkInstruction.getWiToPosition();
        if (fromPosition == null || toPosition == null) {
            getLogger().warn("From or to position is null for " + rgcMove.getLogLabelForMoveExcluded());
            rgcMove.getMutator().setMoveState("EXCLUDED");
            return rgcMove;
        }

        Long locPosGkey = null;
        // The railcar side is the from position for a discharge and the to position for a load.
        // Any other kind leaves the gkey null, so the move is excluded.
        if (WiMoveKindEnum.RailDisch.equals(inWorkInstruction.getWiMoveKind())) {
            locPosGkey = fromPosition.getPosLocGkey();
        } else if (WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind())) {
            locPosGkey = toPosition.getPosLocGkey();
        }

        if (locPosGkey == null) {
            getLogger().warn("WI position location gkey is null for " + rgcMove.getLogLabelForMoveExcluded());
            rgcMove.getMutator().setMoveState("EXCLUDED");
            return rgcMove;
        }

        // The position's location gkey is used directly as the railcar visit primary key.
        RailcarVisit railcarVisit = (RailcarVisit) HibernateApi.getInstance().get(RailcarVisit.class, locPosGkey);
        if (railcarVisit == null) {
            getLogger().warn("Railcar visit for location position gkey [" + locPosGkey + "] not found for " + rgcMove.getLogLabelForMoveExcluded());
            rgcMove.getMutator().setMoveState("EXCLUDED");
            return rgcMove;
        }
        // Validate the platform position against the centroid map
        validateRailcarPlatformCentroid(rgcMove, inWorkInstruction, railcarVisit);


        // The centroid validation above may already have excluded the move without returning. The
        // checks below still run and can return earlier with the same state.
        String railcarId = railcarVisit.getRcarvRailcar().getRcarId();
        if (railcarId == null) {
            getLogger().warn("Railcar ID is null for " + rgcMove.getLogLabelForMoveExcluded());
            rgcMove.getMutator().setMoveState("EXCLUDED");
            return rgcMove;
        }
        // This is the only null return. The railcar is not in the track plan, so the caller
        // neither accepts nor adds a move.
        if (!_trackRailcarIds.contains(railcarId)) {
            getLogger().warn("Railcar [" + railcarId + "] does not belongs to the track plan for " +
                    rgcMove.getLogLabelForMoveExcluded() + ", not created");
            return null;
        }
        getLogger().info("Considering railcar visit " + railcarVisit.toString());
        SpottingStatusEnum spottingStatusEnum = railcarVisit.getRcarvSpottingStatus();
        // A railcar visit that is not spotted has no usable platform positions yet, so its move is
        // excluded.
        if (SpottingStatusEnum.NOTSPOTTED.equals(spottingStatusEnum)) {
            getLogger().warn("Railcar visit not spotted yet for " + rgcMove.getLogLabelForMoveExcluded());
            rgcMove.getMutator().setMoveState("EXCLUDED");
            return rgcMove;
        }
        LocPosition railTrackPos = railcarVisit.getRcarvPosition();
        // The bin is required because its subtype and primary key are read below.
        if (railTrackPos == null || railTrackPos.getPosBin() == null) {
            getLogger().warn("Railcar visit has invalid last known position [" + railTrackPos + "] for " + rgcMove.getLogLabelForMoveExcluded());
            rgcMove.getMutator().setMoveState("EXCLUDED");
            return rgcMove;
        }
        // The outbound train visit is preferred, and the inbound one is used only when no outbound
        // visit is set. The move is excluded only when both are missing.
        TrainVisitDetails trainVisitDetails = railcarVisit.getRcarvTrainVisitOutbound() != null ? railcarVisit.getRcarvTrainVisitOutbound() : railcarVisit.getRcarvTrainVisitInbound();
        if (trainVisitDetails == null) {
            getLogger().warn("Railcar visit has null outbound train visit reference for " + rgcMove.getLogLabelForMoveExcluded());
            rgcMove.getMutator().setMoveState("EXCLUDED");
            return rgcMove;
        }
        // Only a position bin whose subtype equals "TPT" is accepted. That same bin's primary key
        // is then loaded as a RailTrack.
        if (! "TPT".equals(railTrackPos.getPosBin().getAbnSubType())) {
            getLogger().warn("Wrong rail track bin type [" + railTrackPos.getPosBin().getAbnSubType() + "], " + rgcMove.getLogLabelForMoveExcluded());
            rgcMove.getMutator().setMoveState("EXCLUDED");
            return rgcMove;
        }
        RailTrack railTrack = (RailTrack) HibernateApi.getInstance().get(RailTrack.class, railTrackPos.getPosBin().getPrimaryKey());
        if (railTrack == null) {
            getLogger().warn("Null rail track reference for " + rgcMove.getLogLabelForMoveExcluded());
            rgcMove.getMutator().setMoveState("EXCLUDED");
            return rgcMove;
        }

        // With WI sequencing enabled, a move also needs a work queue that has a gkey, and a WI
        // sequence number. Without sequencing these are not checked.
        if (_context.getConfigProvider().isWiSequencingEnabled()) {
            if (inWorkInstruction.getWiWorkQueue() == null || inWorkInstruction.getWiWorkQueue().getWqGkey() == null) {
                getLogger().warn("WI work queue is null for " + rgcMove.getLogLabelForMoveExcluded());
                rgcMove.getMutator().setMoveState("EXCLUDED");
                return rgcMove;
            }
            if (inWorkInstruction.getWiSequence() == null) {
                getLogger().warn("WI Sequence is null for " + rgcMove.getLogLabelForMoveExcluded());
                rgcMove.getMutator().setMoveState("EXCLUDED");
                return rgcMove;
            }
        }

        // A move that passed every check is returned still INCLUDED, unless the centroid
        // validation excluded it.
        return rgcMove;
    }

    /**
     * Perform validation of to/from position based on TP centroid. If the platform slice id has some identifier
     * that cannot be found in the platform/centroid map, then it must be set to excluded. The source position is
     * checked for rail discharges and the destination position for rail loads.
     *
     * @param inRgcMove A RGC Move object
     * @param inWorkInstruction
     * @param inRailcarVisit
     */
    protected void validateRailcarPlatformCentroid(@NotNull IRgcMove inRgcMove, @NotNull WorkInstruction inWorkInstruction, @NotNull RailcarVisit inRailcarVisit) {
        // Both positions are dereferenced without null checks. filterRgcMove only calls this after
        // confirming that both are non-null.
        LocPosition fromPosition = getWiFromPositionCached(inWorkInstruction);
        LocPosition toPosition = inWorkInstruction.getWiToPosition();
        String fromSlot = fromPosition.getPosSlot();
        String toSlot = toPosition.getPosSlot();
        // The platform label is the first character of the slot. For example, slot "B12" gives
        // label "B", and a null or empty slot gives an empty label.
        String fromPlfLabel = StringUtils.isEmpty(fromSlot) ? "" : fromSlot.substring(0, 1);
        String toPlfLabel = StringUtils.isEmpty(toSlot) ? "" : toSlot.substring(0, 1);

        Map<String, Point> centroids = inRailcarVisit.getRailcarPlatformsNameCentroidMap();
        // With no centroid map at all, the move is excluded and the event message lists every
        // platform label of the railcar.
        if (centroids == null || centroids.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder("platfrom Labels: ");
            Set<RailcarPlatform> platforms = inRailcarVisit.getRcarvRailcar().getRcarPlatforms();
            for (RailcarPlatform railcarPlatform : platforms) {
                RailcarPlatformDetails d = railcarPlatform.getRcarplfRailcarPlatformDetails();
                String plLabel = d == null ? "" : d.getPlfdLabel();
                stringBuilder.append(plLabel + ",");
            }
            // Drops the trailing comma, so labels "A" and "B" read "A,B".
            if (stringBuilder.toString().endsWith(",")) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }

            // The placeholders take the WI description, the railcar visit id and the joined
            // platform labels, in that order.
            String message = "WI [%s] - RailcarVisit [%s] has no centroid for platform [%s] of " + inRgcMove.getLogLabelForMoveExcluded();
            String eventMessage = String.format(message, inWorkInstruction.describeWi(), inRailcarVisit.getRcarvId(), stringBuilder.toString());
            inRgcMove.getMutator().setMoveState("EXCLUDED");
            recordNullCentroidEvent(inWorkInstruction, eventMessage);

            return;
        }
        WiMoveKindEnum moveKind = inWorkInstruction.getWiMoveKind();
        // For other move kinds there is no railcar side to look up, so the move keeps its state.
        if (WiMoveKindEnum.RailDisch.equals(moveKind) || WiMoveKindEnum.RailLoad.equals(moveKind)) {
            // The lookup uses the label of the railcar-side position. For example, a discharge
            // from slot "B12" looks up "B", and a missing key excludes the move and records an
            // event.
            Point point = WiMoveKindEnum.RailDisch.equals(moveKind) ? centroids.get(fromPlfLabel) : centroids.get(toPlfLabel);
            if (point == null) {

                String message = "WI [%s] - RailcarVisit [%s] has no centroid for platform [%s], move excluded" + inRgcMove.getLogLabelForMoveExcluded();
                String eventMessage = String.format(message, inWorkInstruction.describeWi(), inRailcarVisit.getRcarvId(),
                        WiMoveKindEnum.RailDisch.equals(moveKind) ? fromPlfLabel : toPlfLabel);
                inRgcMove.getMutator().setMoveState("EXCLUDED");
                recordNullCentroidEvent(inWorkInstruction, eventMessage);
            }
        }
    }

    protected void recordNullCentroidEvent(@NotNull WorkInstruction inWorkInstruction, String inMessage) {

        // Use the wi nominated che; if there is none, fall back to a RGC worker of the model.
        // If neither is available, event recording is skipped.

        IndexSet<IRgcWorker> workers = _rgcModel != null ? _rgcModel.getWorkers() : new IndexSet<IRgcWorker>();
        // The fallback worker is the one at index 1 of the model's worker set. It is taken only
        // when that set is not empty, and an empty set is used when the model is null.
        IRgcWorker iRgcWorker = workers.isEmpty() ? null : workers.getByIndex(1);
        // The WI's nominated CHE wins. A CHE is only hydrated from the worker when the WI
        // nominates none.
        Che wiChe = inWorkInstruction.getWiNominatedChe() != null ? inWorkInstruction.getWiNominatedChe() : getCheFromRgcGkey(iRgcWorker);
        if (wiChe == null) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Skip recording event due to wi nominated che is null. wiChe (%s), irgcWorker (%s)", wiChe, iRgcWorker));
            }
            return;
        }
        // Record the event that a null centroid was found
        try {
            // The event type is resolved on every call, inside the try, so a resolution failure is
            // handled like a recording failure.
            EventType eventType = EventType.resolveIEventType(EventEnum.RCAR_PLF_MISSING_CENTROID);

            // The inventory service checks for duplicates before recording, so repeated runs on
            // the same WI do not each add a new event.
            InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(wiChe, inWorkInstruction, eventType, inMessage);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("ServiceEvent for wi(%s) was recorded with eventType: (%s)", inWorkInstruction.describeWi(), eventType));
            }
        } catch (Exception ex) {
            // Any failure while resolving or recording is logged with its stack trace and the
            // method returns. The warning below is therefore written only after a successful
            // recording.
            LOGGER.error(CarinaUtils.getStackTrace(ex));
            return;
        }

        getLogger().warn(inMessage);
    }

    @Nullable
    protected Che getCheFromRgcGkey(@Nullable IRgcWorker inIRgcWorker) {
        Che che = null;
        if (inIRgcWorker != null) {
            Serializable cheGkey = inIRgcWorker.getGkey();
            // The CHE is hydrated from the worker's gkey.
            che = Che.hydrate(cheGkey);
            che.toString();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("returning Che(%s) for irgcWorker (%s)", che, inIRgcWorker));
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("null RGC received, so returning null for Che ");
            }
        }
        // Null when no worker was passed in.
        return che;
    }

    protected void acceptRgcMove(@NotNull IRgcMove inRgcMove, WorkInstruction inWorkInstruction) {

        // The railcar visit key is chosen as in filterRgcMove: the from position for discharges
        // and the to position for loads.
        Serializable locPosGkey = null;
        if (WiMoveKindEnum.RailDisch.equals(inWorkInstruction.getWiMoveKind())) {
            locPosGkey = getWiFromPositionCached(inWorkInstruction).getPosLocGkey();
        } else if (WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind())) {
            locPosGkey = inWorkInstruction.getWiToPosition().getPosLocGkey();
        } else {
            // Other kinds are marked excluded here, before any lookup or entity creation.
            LOGGER.warn("Invalid move kind " + inWorkInstruction.getWiMoveKind() + " for " + inRgcMove.getLogLabelForMoveExcluded());
            inRgcMove.getMutator().setMoveState("EXCLUDED");
            return;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Found Railcar Visit gkey [" + locPosGkey + "] for WorkInstruction [" + inWorkInstruction.describeWi() + "]");
        }

        RailcarVisit railcarVisit = (RailcarVisit) HibernateApi.getInstance().get(RailcarVisit.class, locPosGkey);
        // The mediator builds the railcar and its related entities for this move. A null result
        // excludes the move and skips every step below.
        IRgcRailcar rgcRailcar = _modelMediator.populateRgcMoveRelatedEntities(railcarVisit, inRgcMove, inWorkInstruction);
        if (rgcRailcar == null) {
            LOGGER.warn("Railcar was not found for " + inRgcMove.getLogLabelForMoveExcluded());
            inRgcMove.getMutator().setMoveState("EXCLUDED");
            return;
        }
        // Order of steps: waypoints, then EMT and CHE, then sequence data, then the lock check.
        // The later steps run even if loadWaypoints excluded the move, and
        // checkMoveInStageToBeLocked returns at once for excluded moves.
        loadWaypoints(railcarVisit, rgcRailcar, inWorkInstruction, inRgcMove);
        // Relies on _outOfDateWqs, which was filled for the whole work instruction list before the
        // loop started.
        loadExistingEmtAndChe(inWorkInstruction, inRgcMove);
        inRgcMove.getMutator().loadWiSequenceData(inWorkInstruction);
        checkMoveInStageToBeLocked(inWorkInstruction, inRgcMove);
    }


    @Nullable
    protected AbstractBin findNearestTzStackForRailcarPlatformPosition(
            @NotNull LocPosition inWiPosition,
            @NotNull IRgcWaypoint inWaypoint,
            @NotNull IRgcRailcar inRgcRailcar) {
        AbstractBin nearestYardStack = null;

        // Without TZ stacks or a yard bin model no stack can be found, so null is returned at
        // once.
        if (_context.getSpatialCache().getTzStacks().isEmpty()) {
            LOGGER.warn("No TzStacks available on context.");
            return null;
        }
        AbstractBin model = _context.getSpatialCache().getYardBinModel();
        if (model == null) {
            return null;
        }
        // A transfer point cached for this railcar and platform by populatePlatformTpCaches wins,
        // if it is a valid model stack, and no distance search is done.
        AbstractBin spottedTp = _context.getSpatialCache().getPlatformTransferPoint(inRgcRailcar.getRcarGkey(), inWaypoint.getPlatformId());
        if (spottedTp != null && isValidStack(spottedTp.getAbnGkey()))
            return spottedTp;

        // Otherwise the platform's transfer point geometry is measured against every TZ stack
        // polygon. If there is no geometry for the platform, the result is null.
        Geometry binPolygon = inRgcRailcar.getPlatformToTpGeometryMap().get(inWaypoint.getPlatformId());
        if (binPolygon != null) {
            double minDistance = Double.MAX_VALUE;

            for (AbstractBin stack : _context.getSpatialCache().getTzStacks()) {
                double distance = binPolygon.distance(stack.getAbnPolygon());
                // Example: with a far-zone distance of 400 and valid stacks at 500, 300 and 350,
                // the 500 stack fails the far-zone test, 300 becomes the minimum, and 350 is not
                // lower, so the 300 stack is returned. On ties the first stack found is kept.
                if (distance < minDistance && distance < _farZoneDist && isValidStack(stack.getAbnGkey())) {
                    minDistance = distance;
                    nearestYardStack = stack;
                }
            }
        }

        // Null means that either no geometry existed for the platform or no stack passed the
        // distance and validity tests.
        if (nearestYardStack == null) {
            LOGGER.warn("Could not find nearest TZ stack for LocPosition [" + inWiPosition.toString() + "]");
        } else {
            LOGGER.trace("Found nearest TZ stack [" + nearestYardStack.toString() + "] for LocPosition [" + inWiPosition.toString() + "]");
        }
        return nearestYardStack;
    }

    /**
     * Check the gkey provided to see whether it instantiated in the model as a {@link IRgcYardStack}
     * that is not blocked due to stack status (Temp Blocked, Men working, or Physical Obstruction)
     *
     * @param inStackGkey TZ stack gkey
     * @return whether the stack is valid or not
     */
    private boolean isValidStack(Long inStackGkey) {
        // Only gkeys that the model holds as TZ stacks can be valid.
        IRgcYardStack yardStack = _rgcModel.findTzStack(inStackGkey);
        if (yardStack == null) {
            return false;
        }
        // The status string is read through StackStatusUtils. Any one of the three conditions
        // makes the stack invalid.
        String stackStatusChars = yardStack.getStackStatus();
        boolean menWorking = StackStatusUtils.isMenWorking(stackStatusChars);
        boolean physicalObstruction = StackStatusUtils.isPhysicalObstruction(stackStatusChars);
        boolean tempBlocked = StackStatusUtils.isTempBlocked(stackStatusChars);
        return !menWorking && !physicalObstruction && !tempBlocked;
    }

    /**
     * Populates two cache's {@link IRgcRailcar}:
     * 1) the platform name to transfer point geometry cache
     * 2) the platform label to transfer point {@Link AbstractBin} cache
     *
     * @param inRailcarVisit the current railcar visit object that is the source of info
     * @param inRgcRailcar   the rcg representation of the object
     * @return true if transfer point slots were successfully converted to AbstractBins
     */
    protected boolean populatePlatformTpCaches(@NotNull RailcarVisit inRailcarVisit, @NotNull IRgcRailcar inRgcRailcar) {
        // The transfer points are stored as a single comma-separated string.
        Pattern pattern = Pattern.compile(",");

        String platformTransferPoints = inRailcarVisit.getRcarvPlatTransferPoints();
        if (platformTransferPoints == null || platformTransferPoints.isEmpty()) {
            LOGGER.warn("Platform TP Centroid map could not be set for rail car " +
                    inRgcRailcar.getRailcarId() + ", because the RailcarPlatformTPs are null or empty");
            return false;
        }

        // Each slot is one platform's transfer point, in order. For example, a value with three
        // slots maps platforms 1, 2 and 3 to the three resolved bins.
        String[] tzSlots = pattern.split(platformTransferPoints);
        BinContext binContextStowage = _context.getSpatialCache().getBinContextEnumContainerStowage();
        IRgcRailcarMutator railCarMutator = inRgcRailcar.getMutator();
        AbstractBin yardBinModel = _context.getSpatialCache().getYardBinModel();
        if (yardBinModel == null) {
            LOGGER.warn("Platform TP Centroid map could not be set for rail car " +
                    inRgcRailcar.getRailcarId() + ", because the yard bin model is null");
            return false;
        }
        // Platform numbers start at 1 and follow slot order.
        // findNearestTzStackForRailcarPlatformPosition later looks up these same keys by the
        // waypoint's platform id.
        long platformCounter = 1;
        for (String slot : tzSlots) {
            AbstractBin bin = yardBinModel.findDescendantBinFromInternalSlotString(slot, binContextStowage);
            // One slot that cannot be resolved fails the whole call. Entries already added for
            // earlier slots remain in both caches.
            if (bin == null) {
                LOGGER.warn("Platform TP Centroid map could not be set for rail car " +
                        inRgcRailcar.getRailcarId() + ", because the the TP " + slot +
                        " could not be located");
                return false;
            }
            // Each bin is stored twice: as geometry on the railcar and as a bin in the spatial
            // cache, under the same platform number.
            railCarMutator.addPlatformToTpGeometry(platformCounter, bin.getAbnPolygon());
            _context.getSpatialCache().addPlatformTransferPoint(inRgcRailcar.getRcarGkey(),
                                                               platformCounter, bin);
            ++platformCounter;
        }

        return true;
    }

    protected void loadWaypoints(@NotNull RailcarVisit inRailcarVisit,
                                 @NotNull IRgcRailcar inRgcRailcar,
                                 @NotNull WorkInstruction inWorkInstruction,
                                 @NotNull IRgcMove inRgcMove) {
        String inWiString = inWorkInstruction.describeWi();

        //Build maps for transfer points and populate geometries in the cache.
        if (!populatePlatformTpCaches(inRailcarVisit, inRgcRailcar)) {
            LOGGER.warn("Could not populate platform TP centroid. RailCar " + inRgcRailcar.getRailcarId() +
                    " might not be spotted for " + inRgcMove.getLogLabelForMoveExcluded());
            inRgcMove.getMutator().setMoveState("EXCLUDED");
            return;
        }

        // Centroids keyed by platform come from the rail manager for this railcar visit.
        Map<Long, Point> platformCentroidMap = getRailManager().getRailcarPlatformsCentroids(inRailcarVisit.getRcarvGkey());
        if (platformCentroidMap == null || platformCentroidMap.isEmpty()) {
            // When none are returned, the visit's position anchor is stored as the single entry
            // under key 99 so that a waypoint can still be built. With no position or anchor, the
            // move is excluded.
            if (inRailcarVisit.getRcarvPosition() == null || inRailcarVisit.getRcarvPosition().getPosAnchor() == null) {
                LOGGER.warn("No centroids available for railcar platforms [" + inRailcarVisit.toString() + "], " + inRgcMove.getLogLabelForMoveExcluded());
                inRgcMove.getMutator().setMoveState("EXCLUDED");
                return;
            } else {
                platformCentroidMap = new HashMap<Long, Point>();
                platformCentroidMap.put(99L, inRailcarVisit.getRcarvPosition().getPosAnchor());
            }
        }

        LocPosition wiFromPosition = getWiFromPositionCached(inWorkInstruction);
        LocPosition wiToPosition = inWorkInstruction.getWiToPosition();
        // The centroid map, whether the real one or the single-entry fallback, is kept on the
        // railcar.
        inRgcRailcar.getMutator().addAllPlatformCentroids(platformCentroidMap);
        IRgcWaypoint startWayPoint = null;
        IRgcWaypoint endWayPoint = null;

        if (LocTypeEnum.RAILCAR.equals(wiFromPosition.getPosLocType())) {
            // Move starts at a railcar: it ends at the rail TZ to position or the nearest TZ stack
            startWayPoint = _waypointFactory.createRgcRailcarWaypoint(wiFromPosition, inRgcRailcar, platformCentroidMap, inRgcMove.getUnit().getUnitLengthEnum());
            // A railcar waypoint without a centroid cannot be placed, so the move is excluded.
            if (startWayPoint.getCentroid() == null) {
                LOGGER.warn("No centroid for start waypoint of " + inRgcMove.getLogLabelForMoveExcluded());
                inRgcMove.getMutator().setMoveState("EXCLUDED");
                return;
            }

            // When the to position is itself a TZ stack of the model, its bin becomes the end
            // waypoint. Otherwise the nearest valid TZ stack for the start platform is used.
            if (isRailTzPosition(wiToPosition)) {
                AbstractBin toPosBin = wiToPosition.getPosBin();
                endWayPoint = _waypointFactory.createRgcBinBackedWaypoint(toPosBin, toPosBin.getAbnPolygon());
                if (endWayPoint.getCentroid() == null) {
                    LOGGER.warn("No centroid for end waypoint of " + inRgcMove.getLogLabelForMoveExcluded());
                    inRgcMove.getMutator().setMoveState("EXCLUDED");
                    return;
                }
                LOGGER.debug("Created EndWaypoint [" + endWayPoint.getNameKey() + "] for WorkInstruction [" + inWiString + "]");
            } else {
                // The start waypoint is passed so that the search uses its platform id.
                AbstractBin nearestTzStack = findNearestTzStackForRailcarPlatformPosition(wiFromPosition, startWayPoint, inRgcRailcar);
                if (nearestTzStack != null) {
                    endWayPoint = _waypointFactory.createRgcBinBackedWaypoint(nearestTzStack, nearestTzStack.getAbnPolygon());
                    if (endWayPoint.getCentroid() == null) {
                        LOGGER.warn("No centroid for end waypoint of " + inRgcMove.getLogLabelForMoveExcluded());
                        inRgcMove.getMutator().setMoveState("EXCLUDED");
                        return;
                    }
                    LOGGER.debug("Created EndWaypoint [" + endWayPoint.getNameKey() + "] for WorkInstruction [" + inWiString + "]");
                } else {
                    LOGGER.warn("Could not find nearest TZ Stack for " + inRgcMove.getLogLabelForMoveExcluded());
                    // There is no return here. endWayPoint stays null, and the null checks after
                    // both blocks return.
                    inRgcMove.getMutator().setMoveState("EXCLUDED");
                }
            }
        }

        // Checked independently of the block above, so if both positions are railcars this block
        // builds both waypoints again.
        if (LocTypeEnum.RAILCAR.equals(wiToPosition.getPosLocType())) {
            // Move ends at a railcar: it starts at the rail TZ from position or the nearest TZ stack
            endWayPoint = _waypointFactory.createRgcRailcarWaypoint(wiToPosition, inRgcRailcar, platformCentroidMap, inRgcMove.getUnit().getUnitLengthEnum());
            if (endWayPoint.getCentroid() == null) {
                LOGGER.warn("No centroid for end waypoint of " + inRgcMove.getLogLabelForMoveExcluded());
                inRgcMove.getMutator().setMoveState("EXCLUDED");
                return;
            }
            // Mirrors the discharge case: a TZ-stack from position is used directly, and otherwise
            // the nearest stack to the end platform is searched.
            if (isRailTzPosition(wiFromPosition)) {
                AbstractBin fromPosBin = wiFromPosition.getPosBin();
                startWayPoint = _waypointFactory.createRgcBinBackedWaypoint(fromPosBin, fromPosBin.getAbnPolygon());
                if (startWayPoint.getCentroid() == null) {
                    LOGGER.warn("No centroid for start waypoint of " + inRgcMove.getLogLabelForMoveExcluded());
                    inRgcMove.getMutator().setMoveState("EXCLUDED");
                    return;
                }
                LOGGER.debug("Created StartWaypoint [" + startWayPoint.getNameKey() + "] for WorkInstruction [" + inWiString + "]");
            } else {
                AbstractBin nearestTzStack = findNearestTzStackForRailcarPlatformPosition(wiToPosition, endWayPoint, inRgcRailcar);
                if (nearestTzStack != null) {
                    startWayPoint = _waypointFactory.createRgcBinBackedWaypoint(nearestTzStack, nearestTzStack.getAbnPolygon());
                    if (startWayPoint.getCentroid() == null) {
                        LOGGER.warn("No centroid for start waypoint of " + inRgcMove.getLogLabelForMoveExcluded());
                        inRgcMove.getMutator().setMoveState("EXCLUDED");
                        return;
                    }
                    LOGGER.debug("Created StartWaypoint [" + startWayPoint.getNameKey() + "] for WorkInstruction [" + inWiString + "]");
                } else {
                    LOGGER.warn("Could not find nearest TZ Stack for " + inRgcMove.getLogLabelForMoveExcluded());
                    // There is no return here either. The start waypoint stays null and the move
                    // is excluded by the check below.
                    inRgcMove.getMutator().setMoveState("EXCLUDED");
                }
            }
        }
        // Both waypoints are required. A WI where neither position is a railcar also ends here,
        // excluded.
        if (startWayPoint == null) {
            LOGGER.warn("No start waypoint for " + inRgcMove.getLogLabelForMoveExcluded());
            inRgcMove.getMutator().setMoveState("EXCLUDED");
            return;
        }
        if (endWayPoint == null) {
            LOGGER.warn("No end waypoint for " + inRgcMove.getLogLabelForMoveExcluded());
            inRgcMove.getMutator().setMoveState("EXCLUDED");
            return;
        }
        // Waypoints are set only after both exist, so a move excluded above never holds a partial
        // pair.
        inRgcMove.getMutator().setStartWaypoint(startWayPoint);
        inRgcMove.getMutator().setEndWaypoint(endWayPoint);
    }

    protected boolean isRailTzPosition(LocPosition inLocPosition) {
        // A position without a bin is never treated as a TZ position.
        AbstractBin locBin = inLocPosition.getPosBin();
        if (locBin == null) {
            return false;
        }
        // TZ here means the bin gkey is a TZ stack known to the model.
        return _context.getModel().tzStackExists(locBin.getAbnGkey());
    }

    protected void loadExistingEmtAndChe(WorkInstruction inWorkInstruction, IRgcMove inRgcMove) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Considering work instruction [" + inWorkInstruction.describeWi() + "]");
        }

        // If the WI is up to date and its WQ is not out of date, the existing EMT and CHE are used
        // as initial values; otherwise they are cleared on the move.
        if (inWorkInstruction.getWiEstimatedMoveTime() != null && inWorkInstruction.getWiNominatedChe() != null) {
            // Both the WI's own up-to-date flag and its queue matter. A WI with no work queue only
            // needs to be up to date itself.
            if (inWorkInstruction.isWiUpToDate() && (inWorkInstruction.getWiWorkQueue() == null
                    || !isWqOutOfDate(inWorkInstruction.getWiWorkQueue().getWqGkey()))) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("WI has estimated move time [" + inWorkInstruction.getWiEstimatedMoveTime().toString() + "] defined for it");
                    LOGGER.debug("WI has assigned worker [" + inWorkInstruction.getWiNominatedChe().toString() + "] defined for it");
                }
                inRgcMove.getMutator().setEstimatedMoveTime(inWorkInstruction.getWiEstimatedMoveTime());
                // Workers are matched by CHE short name among the model's assigned workers. A new
                // RgcWorker is created and added only when none matches, so moves nominating the
                // same CHE share one worker.
                IRgcWorker assignedWorker = (IRgcWorker) _rgcModel.getAssignedWorkers().findByNameKey(inWorkInstruction.getWiNominatedChe().getCheShortName());
                if (assignedWorker == null) {
                    assignedWorker = new RgcWorker(inWorkInstruction.getWiNominatedChe().getCheGkey(),
                            inWorkInstruction.getWiNominatedChe().getCheShortName());
                    _rgcModel.getAssignedWorkers().add(assignedWorker);
                }
                inRgcMove.getMutator().setAssignedWorker(assignedWorker);
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("EMT is not up to date with respect to WQ activation time, setting emt and nominated che to null");
                    LOGGER.debug("WI creation: " + inWorkInstruction.getWiTimeCreated() + " WI modified: " + inWorkInstruction.getWiTimeModified() +
                            " WQ Activation time: " + (inWorkInstruction.getWiWorkQueue() == null ? null
                            : inWorkInstruction.getWiWorkQueue().getWqLastActivationChange()));
                }
                // Both values are cleared together, so the move never keeps a worker without its
                // EMT or the reverse.
                inRgcMove.getMutator().setEstimatedMoveTime(null);
                inRgcMove.getMutator().setAssignedWorker(null);
            }
        } else {
            // When either the EMT or the nominated CHE is missing, the move's EMT and worker are
            // left untouched.
            LOGGER.debug("EMT or nominated che is null");
        }
    }

    @NotNull
    protected IRgcUnit findOrCreateRgcUnit(@NotNull UnitFacilityVisit inUnitFacilityVisit) {
        // The position string is built only with debug enabled, since it is used only in debug and
        // warn messages.
        boolean isDebug = LOGGER.isDebugEnabled();
        String ufvStr = inUnitFacilityVisit.toString();
        String ufvLastKnownPositionStr = null;
        if (isDebug) {
            ufvLastKnownPositionStr = String.valueOf(inUnitFacilityVisit.getUfvLastKnownPosition());
        }

        if (isDebug) {
            LOGGER.debug("Creating RgcUnit for UFV [" + ufvStr + "].");
        }
        IRgcUnit rgcUnit = null;
        // Linear search of the model's units by UFV gkey.
        for (IRgcUnit unit : _rgcModel.getUnits()) {
            if (unit.getUfvGkey().equals(inUnitFacilityVisit.getUfvGkey())) {
                if (isDebug) {
                    LOGGER.debug("RgcUnit already defined for UFV [" + ufvStr + "].");
                }
                rgcUnit = unit;
            }
        }

        // A new unit is built only when none matched. Its transfer zone flag, waypoint, id, length
        // and height are set once here, and an existing unit is returned unchanged.
        if (rgcUnit == null) {
            rgcUnit = new RgcUnit(inUnitFacilityVisit.getUfvGkey());
            if (inUnitFacilityVisit.getUfvLastKnownPosition() != null) {
                if (isDebug) {
                    LOGGER.debug("UFV Last Known Position is [" + ufvLastKnownPositionStr + "]");
                }
                // The unit is marked in the transfer zone when its last known position is a rail
                // transfer point of the model's track plan.
                if (inUnitFacilityVisit.getUfvLastKnownPosition().isRailTransferPointForTrackPlan(_rgcModel.getTrackPlanGkey())) {
                    if (isDebug) {
                        LOGGER.debug("RgcUnit is in transfer zone for UFV [" + ufvStr + "]");
                    }
                    rgcUnit.getMutator().setUnitInTransferZone();
                }
                if (inUnitFacilityVisit.getUfvLastKnownPosition().getPosBin() != null) {
                    if (isDebug) {
                        LOGGER.debug("Creating bin backed waypoint for BIN [" + inUnitFacilityVisit.getUfvLastKnownPosition().getPosBin() + "] and PosAnchor [" + inUnitFacilityVisit.getUfvLastKnownPosition().getPosAnchor() + "]");
                    }
                    // The waypoint uses the bin together with the anchor point of the last known
                    // position.
                    IRgcWaypoint unitLastKnownWaypoint = _waypointFactory.createRgcBinBackedWaypoint(
                            inUnitFacilityVisit.getUfvLastKnownPosition().getPosBin(),
                            inUnitFacilityVisit.getUfvLastKnownPosition().getPosAnchor());
                    rgcUnit.getMutator().setLastKnownWaypoint(unitLastKnownWaypoint);
                } else {
                    LOGGER.warn("Null bin for UFV Last Known Position [" + ufvLastKnownPositionStr + "]");
                }
            }

            if (inUnitFacilityVisit.getPrimaryEqId() != null) {
                if (isDebug) {
                    LOGGER.debug("RgcUnit primary unit id [" + inUnitFacilityVisit.getPrimaryEqId().toString() + "].");
                }
                rgcUnit.getMutator().setUnitId(inUnitFacilityVisit.getPrimaryEqId());
            }

            // Length is stored both as an enum and in millimeters, and height in millimeters,
            // computed from the unit through the base class helpers.
            rgcUnit.getMutator().setUnitLengthEnum(inUnitFacilityVisit.getBasicLength());
            rgcUnit.getMutator().setUnitLengthInMillimeters(getUnitLength(inUnitFacilityVisit.getUfvUnit()));
            rgcUnit.getMutator().setUnitHeightInMillimeters(getUnitHeight(inUnitFacilityVisit.getUfvUnit()));

            // Added by reference at most once.
            if (!_rgcModel.getUnits().containsReference(rgcUnit)) {
                _rgcModel.getUnits().add(rgcUnit);
            }
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created RgcUnit [" + rgcUnit.toString() + "] for UFV [" + ufvStr + "]");
        }
        return rgcUnit;
    }

    protected RailManager getRailManager() {
        // The bean is looked up on every call rather than kept in a field.
        return (RailManager) Roastery.getBean("railManager");
    }

    protected IControlFinder getControlFinder() {
        // Same lookup pattern as getRailManager, on every call.
        return  (IControlFinder) Roastery.getBean("controlFinder");
    }


    /**
     * Returns the WI from position, caching it by WI gkey so it is loaded only once per WI.
     */
    protected LocPosition getWiFromPositionCached(WorkInstruction inWi) {
        // Keyed by WI gkey, so each WI's from position is loaded once and then served from the
        // map.
        LocPosition fromPos = _wiFromPositionMap.get(inWi.getWiGkey());
        if (fromPos == null) {
            fromPos = inWi.getWiFromPosition();
            // A null from position is stored, but a later get still returns null, so that WI's
            // position is read again on each call.
            _wiFromPositionMap.put(inWi.getWiGkey(), inWi.getWiFromPosition());
        }
        return fromPos;
    }

    @Override
    protected Logger getLogger() {
        // Lets shared code log through this class's logger category.
        return LOGGER;
    }

}
