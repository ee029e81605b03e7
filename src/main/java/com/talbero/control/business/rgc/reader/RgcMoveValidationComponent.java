/*
 * Excludes included RGC moves whose yard stack has a blocking status. The stack is the end bin for
 * outbound moves and the start bin for inbound ones. A men-working status excludes the move and
 * records a scheduler-error service event against its work instruction. A physical-obstruction or
 * temporary-block status only excludes and logs. The two checks run one after the other over the
 * same cached collection that beforeProcess takes from the model.
 */
package com.talbero.control.business.rgc.reader;

import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcBinBackedWaypoint;
import com.talbero.framework.persistence.HiberCache;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.YardStack;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Validate stacks and blocks moves
 *
 */
public class RgcMoveValidationComponent extends AbstractRgcModelReaderComponent {

    Collection<IRgcMove> _includedMoves;
    protected Long _yardGkey;

    @Override
    protected void beforeProcess(IRgcModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _includedMoves = inContext.getModel().getIncludedRgcMoves();
    }

    @Override
    protected void doRun(IRgcModelReaderContext inContext) throws BizViolation {
        findAndBlockMovesInMenWorkingZones();
        findAndBlockMovesWithBadStatus();
    }


    /**
     * Moves that are neither outbound nor inbound, or whose relevant waypoint is not bin-backed,
     * leave stack null and are never checked.
     */
    protected void findAndBlockMovesInMenWorkingZones() {
        for (IRgcMove move : _includedMoves) {

            YardStack stack = null;
            if (move.isOutboundMove()) {
                if (move.getEndWaypoint() instanceof RgcBinBackedWaypoint) {
                    // The bin behind a bin-backed waypoint is taken to be a YardStack.
                    stack = (YardStack) ((RgcBinBackedWaypoint) move.getEndWaypoint()).getBin();
                }
            } else if (move.isInboundMove()) {
                if (move.getStartWaypoint() instanceof RgcBinBackedWaypoint) {
                    stack = (YardStack) ((RgcBinBackedWaypoint) move.getStartWaypoint()).getBin();
                }
            }

            if (stack != null && isMenWorking(stack.getAbnGkey())) {
                LOGGER.warn(stack.toString() + " stack status is men working for " + move.getLogLabelForMoveExcluded());

                // Exclusion changes only the move's state through its mutator, and the service
                // event is filed under the work instruction entity with the move's instruction
                // gkey.
                move.getMutator().setMoveState("EXCLUDED");
                String reason = "A starting or ending stack for an RGC move has men working set [" + move.toString() + "]";
                String entityName = HiberCache.getEntityNameFromClassName(WorkInstruction.class.getName());
                recordServiceEventsForSchedulerErrors(entityName, move.getWiGkey(), reason);
            }

        }
    }


    /**
     * False when there is no stack status for the gkey or it has no status characters. Otherwise
     * the characters decide.
     */
    protected boolean isMenWorking(Long inStackGkey) {
        StackStatus stackStatus = getStackStatus(inStackGkey);
        if (stackStatus != null && stackStatus.getStackstatusStatusChars() != null) {
            return StackStatusUtils.isMenWorking(stackStatus.getStackstatusStatusChars());
        }
        return false;
    }


    protected void findAndBlockMovesWithBadStatus() {
        for (IRgcMove move : _includedMoves) {

            YardStack stack = null;
            if (move.isOutboundMove()) {
                if (move.getEndWaypoint() instanceof RgcBinBackedWaypoint) {
                    stack = (YardStack) ((RgcBinBackedWaypoint) move.getEndWaypoint()).getBin();
                }
            } else if (move.isInboundMove()) {
                if (move.getStartWaypoint() instanceof RgcBinBackedWaypoint) {
                    stack = (YardStack) ((RgcBinBackedWaypoint) move.getStartWaypoint()).getBin();
                }
            }

            // Unlike the men-working pass, no service event is recorded here.
            if (stack != null) {
                StackStatus stackStatus = getStackStatus(stack.getAbnGkey());
                if (stackStatus != null && stackStatus.getStackstatusStatusChars() != null) {
                    // The two status tests are independent, so a stack that is both obstructed and
                    // temporarily blocked logs two warnings and sets EXCLUDED twice.
                    if (StackStatusUtils.isPhysicalObstruction(stackStatus.getStackstatusStatusChars())) {
                        LOGGER.warn(stack.toString() + " stack status is physical obstruction for " + move.getLogLabelForMoveExcluded());
                        move.getMutator().setMoveState("EXCLUDED");
                    }
                    if (StackStatusUtils.isTempBlocked(stackStatus.getStackstatusStatusChars())) {
                        LOGGER.warn(stack.toString() + " stack status is temp blocked for " + move.getLogLabelForMoveExcluded());
                        move.getMutator().setMoveState("EXCLUDED");
                    }
                }
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(RgcMoveValidationComponent.class);


}
