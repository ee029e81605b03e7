/*
 * Shared base for the grand model work instruction readers, which turn work instructions into
 * candidate ASC moves. beforeProcess fixes the end of the grand model time frame once per run.
 * Subclasses set a move's start and end waypoints and then call updateMoveFields, which fills in
 * the transfer type, move purpose and holistic target time. The class also finds the transfer zone
 * nearest a block waypoint and keeps a tentative move time on a move as an optional property.
 */
package com.talbero.control.business.asc.reader.gm;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Common base class for {@link GrandModelAgvMovesComponent} and {@link GrandModelIntrastackMovesComponent}.
 *
 */
public abstract class AbstractGrandModelWorkInstructionComponent extends AbstractWorkInstructionComponent {

    /**
     * Absolute end of the grand model time frame, set in beforeProcess. The AGV component excludes
     * reclaim and return moves whose estimated move time is not before it.
     */
    protected Date _grandModelTimeFrame;

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        // The configured time-frame end is turned into an absolute time relative to _snapshotTime,
        // after the superclass setup has run.
        _grandModelTimeFrame = AscSchedulerUtils.getAbsoluteTime(getContext().getConfigProvider().getGrandModelTimeFrameEnd(), _snapshotTime);

    }

    protected void updateMoveFields(ICandidateMove inMove) {
        // Callers must set both waypoints before this call, as the intrastack and AGV components
        // do.
        assertNotNull("start waypoint should already be present", inMove.getStartWaypoint());
        assertNotNull("end waypoint should already be present", inMove.getEndWaypoint());

        inMove.setTransferType(ControlHorizTransferTypeEnum.UNSPECIFIED);
        // Inbound is tested first, so a move flagged as both inbound and outbound gets
        // TRANSFER_IN, and a move with neither flag gets INTRASTACK.
        if (inMove.isWiInbound()) {
            inMove.setMovePurpose(WaMovePurposeEnum.TRANSFER_IN);
        } else if (inMove.isWiOutbound()) {
            inMove.setMovePurpose(WaMovePurposeEnum.TRANSFER_OUT);
        } else {
            inMove.setMovePurpose(WaMovePurposeEnum.INTRASTACK);
        }
        inMove.setTransportInterchangeTime(null);
        inMove.setHolisticTargetTime(getHolisticTargetTime(inMove));
    }

    /**
     * GrandModelAgvMovesComponent overrides this to read the target time it stored as an optional
     * property instead.
     */
    protected Date getHolisticTargetTime(ICandidateMove inMove) {
        //The holistic target time is always the EMT
        return inMove.getWiEstimatedMoveTime();
    }

    protected IAscWaypoint findMostLikelyTransferZone(ICandidateMove inMove, IAscWaypoint inWaypoint) {
        WorkInstruction wi = inMove.getWorkInstruction();
        WiMoveKindEnum moveKind = wi.getWiMoveKind();
        IAscLayout layout = getContext().getModel().getASCLayout();
        return findClosestTransferPoint(layout, inWaypoint, moveKind, null);
    }

    /**
     * Adds inTMT minutes to the visit time. For example, 10:50 plus 20 gives 11:10, and Calendar
     * carries over into the next hour or day.
     */
    protected Date calculateTMTDate(@NotNull Date inLastTruckVisitTime, @NotNull int inTMT){
        Calendar truckTMTDate = Calendar.getInstance();
        truckTMTDate.setTime(inLastTruckVisitTime);
        truckTMTDate.add(Calendar.MINUTE, inTMT);

        return truckTMTDate.getTime();
    }

    protected void setTMTForMove(@NotNull ICandidateMove inCandidateMove, @NotNull Date inTMT){
        inCandidateMove.setOptionalProperty("TENTATIVE_MOVE_TIME", inTMT);
    }

    protected Date getTMTForMove(@NotNull ICandidateMove inCandidateMove){
        return (Date) inCandidateMove.getOptionalProperty("TENTATIVE_MOVE_TIME");
    }

    protected boolean isInbound(@NotNull ICandidateMove inCandidateMove){
        return inCandidateMove.isWiInbound();
    }

    protected boolean isOutbound(@NotNull ICandidateMove inCandidateMove){
        return inCandidateMove.isWiOutbound();
    }
}
