/*
 * Gives each accepted candidate move in an ASC snapshot a target time and a lateness penalty
 * offset. The target time is normally the transport interchange time, with a few replacements.
 * Late inbound non-reefer async moves take the snapshot time. Dual cycling, found through the rack
 * in the same exchange lane, takes the next work instruction's estimated time minus an offset.
 * Late outbound non-road moves may take an earlier estimated move time. The lateness offset is a
 * per-category base plus the adjustments for direct interchange, second twin, yard move and rack
 * moves. beforeProcess must run before doRun, because it caches the layout, snapshot time and
 * offset map that every later step reads.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.position.Positionable;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sets the Asc target time based on Transport interchange time, with small alterations for special cases,
 * and sets the lateness penalty offset of each accepted move.
 */
public class AscTargetTimeComponent extends AbstractAscModelReaderComponent {

    private static final Logger LOGGER = Logger.getLogger(AscTargetTimeComponent.class);

    /**
     * Base offsets keyed by move category name key, filled from the config provider in
     * beforeProcess.
     */
    protected Map<String, Number> _latenessOffsets;
    /**
     * Reference instant for every "already late" check in this class; a move is late when its time
     * is before this.
     */
    protected Date _snapshotTime;

    // helping with direct interchanges only
    protected int _inboundDirectInterchangeOffset = 100;
    /**
     * Negative offsets such as this and the yard move ones lower the lateness penalty offset,
     * while positive ones raise it.
     */
    protected int _inboundAsyncOffset = -120;

    // helping with twins
    protected int _secondTwinOffset = 200;

    // helping with yard moves
    protected int _yardMoveOffset = -300;
    protected int _inboundReeferYardMoveOffset = -300;
    /**
     * Subtracted, after conversion to milliseconds, from the next work instruction's estimated
     * move time when dual cycling is detected.
     */
    protected int _dualCycleTargetTimeOffsetSeconds = 180;
    
    // needed by dual cycling context checks
    protected IAscLayout _ascLayout;


    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        // These caches are read by doRun and the helpers, so they must be set before the base
        // class processing starts.
        _ascLayout = inContext.getModel().getASCLayout();
        _snapshotTime = inContext.getModel().getSnapshotTime();
        _latenessOffsets = inContext.getConfigProvider().getLatenessOffsets();
        super.beforeProcess(inContext);
    }

    /**
     * Sets the time subtracted from the next move's estimated move time when dual cycling is detected
     *
     * @param inDualCycleTargetTimeOffsetSeconds in seconds
     * @return this component
     */
    public AscTargetTimeComponent setDualCycleTargetTimeOffsetSeconds(int inDualCycleTargetTimeOffsetSeconds) {
        _dualCycleTargetTimeOffsetSeconds = inDualCycleTargetTimeOffsetSeconds;
        return this;
    }

    /**
     * Lateness penalty offset for inbound direct interchanges
     *
     * @param inOffset the offset
     * @return this component
     */
    public AscTargetTimeComponent setInboundDirectInterchangeOffset(int inOffset) {
        _inboundDirectInterchangeOffset = inOffset;
        return this;
    }

    /**
     * Lateness penalty offset for inbound async moves whose transport interchange time is in the past
     *
     * @param inOffset the offset
     * @return this component
     */
    public AscTargetTimeComponent setInboundAsyncInterchangeOffset(int inOffset) {
        _inboundAsyncOffset = inOffset;
        return this;
    }

    /**
     * Lateness penalty offset for second twin moves
     *
     * @param inOffset the offset
     * @return this component
     */
    public AscTargetTimeComponent setSecondTwinOffset(int inOffset) {
        _secondTwinOffset = inOffset;
        return this;
    }

    /**
     * Lateness penalty offset for yard moves
     *
     * @param inOffset the offset
     * @return this component
     */
    public AscTargetTimeComponent setYardMoveOffset(int inOffset) {
        _yardMoveOffset = inOffset;
        return this;
    }

    /**
     * Lateness penalty offset for inbound reefer yard moves
     *
     * @param inInboundReeferYardMoveOffset the offset
     * @return this component
     */
    public AscTargetTimeComponent setInboundReeferYardMoveOffset(int inInboundReeferYardMoveOffset) {
        _inboundReeferYardMoveOffset = inInboundReeferYardMoveOffset;
        return this;
    }

    /**
     * Sets the target time on all accepted moves (does not change candidate move states)
     *
     * @param inContext the reader context
     * @throws BizViolation
     */
    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Only ACCEPTED moves are touched. A move whose target time cannot be found keeps its old
        // target time and lateness offset, because the offset step is skipped.
        for (ICandidateMove move : inContext.getCandidateMoves().filter(CandidateMoveState.ACCEPTED)) {
            if (setTargetTime(move)) {
                setLatenessOffset(move);
            }
        }
    }

    /**
     * Returns whether a target time was written; doRun uses this so that
     * getOffsetForInboundDirectInterchange never sees a missing target time.
     */
    protected boolean setTargetTime(ICandidateMove inMove) {
        Date targetTime = getTargetTimeMaybeNull(inMove);
        if (targetTime != null) {
            inMove.getSnapshotMove().getMutator()
                    .setTargetTime(targetTime);
            return true;
        }

        return false;
    }

    /**
     * The checks run in priority order and the first match wins, so the late inbound rack rule
     * overrides dual cycling and the estimated move time rule.
     */
    protected Date getTargetTimeMaybeNull(ICandidateMove inMove) {
        IAscMove myMove = inMove.getSnapshotMove();
        Date transportInterchangeTime = myMove.getTransportInterchangeTime();
        if (transportInterchangeTime == null) {
            // Without an interchange time, the intrastack deadline is used; if that is also null,
            // the move gets no target time and no offset.
            return myMove.getIntrastackDeadline();
        }

        // inbound rack moves that are already late are targeted at the snapshot time
        if (transportInterchangeTime.before(_snapshotTime) && isInboundNonReeferAsyncMove(inMove)) {
            inMove.addAuditMessage("inbound rack move target time adjusted to match snapshot time");
            return _snapshotTime;
        }

        // Dual cycling is checked before the late outbound rule, so a detected dual cycle time is
        // used even when an estimated move time exists.
        Date dualCycleTargetTime = findDualCycleTargetTimeMaybeNull(inMove);
        if (dualCycleTargetTime != null) {
            return dualCycleTargetTime;
        }

        if (transportInterchangeTime.before(_snapshotTime)
                && myMove.isOutboundMove()
                && !myMove.isTransportTypeRoad()) {

            // The property must hold a Date or null, or the cast fails. It only replaces the
            // interchange time when it is earlier: interchange 10:05, snapshot 10:10, estimate
            // 10:00 gives 10:00, but an estimate of 10:07 keeps 10:05.
            Date emt = (Date) myMove.getOptionalProperty("ESTIMATED_MOVE_TIME");
            if (emt != null && emt.before(transportInterchangeTime)) {
                inMove.addAuditMessage("emt target time adjustment: " + myMove);
                return emt;
            }
        }

        return transportInterchangeTime;
    }

    /**
     * Finds the unit on a rack transfer point in the start waypoint's exchange lane, or returns
     * null when there are no racks, nothing is on them, or the first positionable has no unit
     * visit key.
     */
    protected UnitFacilityVisit getUfvOfContainerOnRackInSameExchangeLaneMaybeNull(ICandidateMove inMove) {
        IAscMove myMove = inMove.getSnapshotMove();
        List<IAscTransferWaypoint> rackWapoints = getRackTpInSameExchaneLane(myMove.getStartWaypoint());
        if (rackWapoints.isEmpty()) {
            return null;
        }
        // An empty field list is passed to the stack lookup.
        MetafieldIdList posFields = new MetafieldIdList();
        List<Serializable> keys = Lists.newArrayListWithCapacity(rackWapoints.size());
        for (IAscTransferWaypoint waypoint : rackWapoints) {
            keys.add(waypoint.getBinGkey());
        }

        // Looks up positionables in the rack stacks by their bin keys, in the imminent time frame.
        List<Positionable> positionables = TransferZoneDeckerUtils.getUFVPositionablesInStacks(keys, posFields, TimeFrame.IMMINENT);
        if (positionables.isEmpty()) {
            return null;
        }

        inMove.addAuditMessage("Rack in same exchange lane is occupied with positionables " + positionables);
        // Only the first positionable is used, even when several racks are occupied.
        Serializable ufvGkey = positionables.get(0).getUfvGkey();
        if (ufvGkey == null) {
            return null;
        }
        return (UnitFacilityVisit.hydrate(ufvGkey));
    }


    /**
     * Detects dual cycling: an inbound sync move whose AGV is already in the transfer zone while a
     * rack in the same lane holds a unit that is leaving the block. The target time then becomes
     * that unit's next move estimate minus the offset. Any missing link returns null.
     */
    protected Date findDualCycleTargetTimeMaybeNull(ICandidateMove inMove) {
        IAscMove myMove = inMove.getSnapshotMove();
        // Moves that start in a cantilever block never get a dual cycling target.
        if (myMove.getStartWaypoint().isInCantileverBlock()) {
            return null;
        }
        // is the transfer type sync, and we have an inbound wi
        if (myMove.isInboundMove() && myMove.getTransferType().isSync()) {
            WorkInstruction wi = inMove.getRelatedAgvWi();
            if (wi != null && wi.getWiItv() != null) {
                // current position is in TZ
                if (!isPositionInTransferZone(wi.getWiItv().getCheLastKnownLocPos())) {
                    return null;
                }

                UnitFacilityVisit ufv = getUfvOfContainerOnRackInSameExchangeLaneMaybeNull(inMove);
                if (ufv == null) {
                    return null;
                }
                // The rack unit's next work instruction supplies both the destination test and the
                // estimated time, so a missing instruction or destination ends the check with a
                // warning.
                WorkInstruction nextWi = ufv.getNextWorkInstruction();
                if (nextWi == null) {
                    LOGGER.warn("No WI found for ufv : " + ufv);
                    return null;
                }

                LocPosition locPosition = nextWi.getWiToPosition();
                if (locPosition == null) {
                    LOGGER.warn("End position for WI " + nextWi + " not found");
                    return null;
                }

                // dual cycling applies only when the container on the rack is leaving the block
                if (!isPositionAnywhereInBlock(locPosition)) {
                    Date nextWiMoveTime = ControlUtils.findEstimatedMoveTime(getContext().getModel().getSnapshotTime(), nextWi);
                    if (nextWiMoveTime != null) {
                        // The offset is in seconds, so with the default 180 the target time is
                        // 180000 ms, or three minutes, before the next move's estimated time.
                        Date targetTime = new Date(nextWiMoveTime.getTime() - _dualCycleTargetTimeOffsetSeconds * 1000);
                        inMove.addAuditMessage("Detected dual cycling, setting the target time to : " + targetTime);
                        return targetTime;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the layout cached in beforeProcess to get the block named by the waypoint's
     * coordinates, and keeps only the lane waypoints whose stack status marks a rack transfer
     * point.
     */
    protected List<IAscTransferWaypoint> getRackTpInSameExchaneLane(IAscWaypoint inWaypoint) {
        IAscCoordinates startAscMoveCoordinates = inWaypoint.getCoordinates();
        IAscBlock tzBlock = _ascLayout.getBlock(startAscMoveCoordinates.getBlockName());
        List<IAscTransferWaypoint> waypointsInSameExchangeLane = tzBlock.getWaypointsInSameExchangeLane(inWaypoint);

        List<IAscTransferWaypoint> rackWaypoints = new ArrayList<IAscTransferWaypoint>();
        for (IAscTransferWaypoint waypoint : waypointsInSameExchangeLane) {
            if (StackStatusUtils.isTpTransferTypeRack(waypoint.getStackStatus())) {
                rackWaypoints.add(waypoint);
            }
        }

        return rackWaypoints;
    }

    protected void setLatenessOffset(ICandidateMove inMove) {
        // The offsets add up. Base 50 plus direct interchange 100 plus second twin 200 gives 350,
        // while a yard move with base 0 gives -300.
        int offset = getBaseOffset(inMove);
        offset += getOffsetForInboundDirectInterchange(inMove);
        offset += getOffsetForSecondTwin(inMove);
        offset += getOffsetForYardMoves(inMove);
        offset += getOffsetForInboundMoveOnRack(inMove);

        IAscMove myMove = inMove.getSnapshotMove();
        myMove.getMutator().setLatenessPenaltyOffset(offset);
    }

    protected int getBaseOffset(ICandidateMove inMove) {
        IAscMove myMove = inMove.getSnapshotMove();
        // A category with no entry in the map gets 0, and a non-integer value is truncated by
        // intValue, so 12.7 becomes 12.
        Number value = _latenessOffsets.get(myMove.getMoveCategory().getNameKey());
        return value == null ? 0 : value.intValue();
    }

    protected int getOffsetForInboundDirectInterchange(ICandidateMove inMove) {
        IAscMove myMove = inMove.getSnapshotMove();
        // Reads the target time written by setTargetTime in the same run, so a target replaced
        // with the snapshot time or an earlier estimate is judged here rather than the raw
        // interchange time.
        Date targetTime = myMove.getTargetTime();
        if (myMove.isInboundMove()
                && !myMove.isTransportTypeRoad()
                && myMove.getTransferType().isSync()
                && targetTime.before(_snapshotTime)) {
            inMove.addAuditMessage("applying offset for direct interchange: " + _inboundDirectInterchangeOffset);
            return _inboundDirectInterchangeOffset;
        }
        return 0;
    }

    /**
     * Returns the second twin offset when the twin's ASC WI is already in progress and its position is in a block.
     */
    protected int getOffsetForSecondTwin(ICandidateMove inMove) {
        // check if there is an agv WI scheduled for the corresponding twin carry move
        WorkInstruction agvWi = inMove.getRelatedAgvWi();
        // Without a related AGV work instruction, there is no twin carry to look for.
        if (agvWi == null) {
            return 0;
        }

        // The finder comes from the bean registry on each call; if it is absent, no second twin
        // offset is applied.
        IControlFinder controlFinder = getControlFinder();
        if (controlFinder == null) {
            return 0;
        }
        WorkInstruction twinWi = null;

        try {
            twinWi = controlFinder.findScheduledTwinCarryCompanion(agvWi);
        } catch (BizViolation violation) {
            // A failure to find the companion is logged and treated as having no twin, giving 0.
            LOGGER.error(violation.getMessage());
        }

        if (twinWi == null) {
            return 0;
        }

        // check if there is a scheduled ASC WI for it
        WorkInstruction twinAscWi = null;
        // An outbound move looks at the twin's previous instruction and an inbound move at its
        // next one, the ASC work around the twin carry; a move that is neither has no twin ASC
        // instruction and gets 0.
        if (inMove.isWiOutbound()) {
            twinAscWi = twinWi.getPreviousWorkInstruction();
        } else if (inMove.isWiInbound()) {
            twinAscWi = twinWi.getNextWorkInstruction();
        }
        if (twinAscWi == null) {
            return 0;
        }
        WiMoveStageEnum moveStage = twinAscWi.getWiMoveStage();
        // A twin whose ASC instruction is only planned, or has no stage, has not started, so this
        // move is not the second twin.
        if (WiMoveStageEnum.PLANNED.equals(moveStage) || WiMoveStageEnum.NONE.equals(moveStage)) {
            return 0;
        }

        // An inbound twin is judged by where it goes and an outbound twin by where it comes from;
        // either must be inside a block.
        LocPosition twinPosition = inMove.isWiInbound() ? twinWi.getWiToPosition() : twinWi.getWiFromPosition();
        if (twinPosition == null || !isPositionAnywhereInBlock(twinPosition)) {
            return 0;
        }

        // Marks the snapshot move as a second twin as a side effect, besides returning the offset.
        inMove.getSnapshotMove().setOptionalProperty("IS_SECOND_TWIN", true);
        inMove.addAuditMessage("applying offset for second twin: " + _secondTwinOffset);
        return _secondTwinOffset;
    }

    /**
     * Returns the yard move offset (or the inbound reefer one) for yard moves.
     */
    protected int getOffsetForYardMoves(ICandidateMove inMove) {
        // The property must be a WiMoveKindEnum or null; a null value or any other move kind gives
        // 0.
        WiMoveKindEnum wiMoveKind = (WiMoveKindEnum) inMove.getSnapshotMove().getOptionalProperty(
                "WORK_INSTRUCTION_MOVE_KIND");
        if (WiMoveKindEnum.YardMove.equals(wiMoveKind)) {
            if (isInboundReeferMove(inMove)) {
                // Inbound reefer yard moves take the reefer offset in place of the general yard
                // move offset, not in addition to it.
                return _inboundReeferYardMoveOffset;
            }
            return _yardMoveOffset;
        }

        return 0;
    }

    protected boolean isInboundNonReeferAsyncMove(ICandidateMove inMove) {
        IAscMove myMove = inMove.getSnapshotMove();
        // Reefers are excluded, so late inbound reefer moves keep their interchange time in
        // getTargetTimeMaybeNull and get no rack offset.
        return myMove.isInboundMove() && myMove.getTransferType().isAsync() && !myMove.isReefer();
    }

    protected boolean isInboundReeferMove(ICandidateMove inMove) {
        IAscMove myMove = inMove.getSnapshotMove();
        return myMove.isInboundMove() && myMove.isReefer();
    }

    protected int getOffsetForInboundMoveOnRack(ICandidateMove inMove) {
        IAscMove myMove = inMove.getSnapshotMove();
        Date transportInterchangeTime = myMove.getTransportInterchangeTime();
        // Uses the same lateness test as the first rule in getTargetTimeMaybeNull, so a move
        // retargeted to the snapshot time also gets the async offset, -120 by default.
        if (transportInterchangeTime != null
                && transportInterchangeTime.before(_snapshotTime)
                && isInboundNonReeferAsyncMove(inMove)) {

            inMove.addAuditMessage("transport interchange time is in the past, applying offset for inbound move on rack: " + _inboundAsyncOffset);
            return _inboundAsyncOffset;
        }
        return 0;
    }

    protected IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
