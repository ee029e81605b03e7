/*
 * Reads ITV moves in the SCHEDULED and DEFERRED_SCHEDULE_TO_BUSY statuses for the CHE pool at the
 * snapshot time and stores them on the scheduler model. doRun only delegates to readItvMoves,
 * which sorts the fetched moves by status into two maps with different keys and then hands each
 * map to the model.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ImmutableSet;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.htscheduler.reader.AbstractHtSchedulerDataProviderComponent;
import com.talbero.control.portal.optimization.htscheduler.model.IItvMove;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * ITV Straddle Scheduler - Component which sets all DEFERRED_SCHEDULE_TO_BUSY and SCHEDULED Itv moves onto the
 * HT scheduler model.
 */
public class ItvMoveComponent extends AbstractHtSchedulerDataProviderComponent {

    @Override
    protected void doRun() {
        readItvMoves();
    }

    @Override
    protected boolean shouldRun() {
        // Both model collections must be non-empty; if either the WI map or the ready CHE list is
        // empty, nothing is fetched.
        return !getModel().getWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
    }

    protected void readItvMoves() {
        Map<Long, IItvMove> allItvMoves = getDataAccessor().collectItvMoves(
                getChePoolGkey(),
                getSnapshotTime(),
                getRequiredItvMoveStatuses());
        Map<Long, IItvMove> scheduledItvMoves = new HashMap<>();
        Map<Long, IItvMove> scheduleToBusyItvMoves = new HashMap<>();

        // Moves in any status other than the two checked are dropped, and if two deferred moves
        // share a CHE gkey, the one iterated later replaces the earlier one in the HashMap.
        for (Map.Entry<Long, IItvMove> entry : allItvMoves.entrySet()) {
            Long wiGkey = entry.getKey();
            IItvMove itvMove = entry.getValue();
            if (ControlItvMoveStatusEnum.SCHEDULED.equals(itvMove.getMoveStatus())) {
                scheduledItvMoves.put(wiGkey, itvMove);
            } else if (ControlItvMoveStatusEnum.DEFERRED_SCHEDULE_TO_BUSY.equals(itvMove.getMoveStatus())) {
                // Schedule-to-busy moves are keyed by CHE rather than by WI
                scheduleToBusyItvMoves.put(itvMove.getCheGkey(), itvMove);
            }
        }

        getModel().addAllScheduledItvMoves(scheduledItvMoves);
        getModel().addAllScheduleToBusyItvMoves(scheduleToBusyItvMoves);
    }

    protected Collection<ControlItvMoveStatusEnum> getRequiredItvMoveStatuses() {
        // Limits the fetch to exactly the two statuses that the loop sorts on.
        return ImmutableSet.of(ControlItvMoveStatusEnum.SCHEDULED, ControlItvMoveStatusEnum.DEFERRED_SCHEDULE_TO_BUSY);
    }
}
