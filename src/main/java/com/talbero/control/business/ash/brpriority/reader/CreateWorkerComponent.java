/*
 * For each shuttle the model marks ready, builds a worker with AgvModelHelper, sets its planned
 * destination and adds it to the model. It runs under the same guard as move creation: ready work
 * instructions and ready shuttles must both exist. The planned destination starts as the worker's
 * last known waypoint. It is replaced only when the shuttle's ongoing work instruction yields a
 * waypoint: the quay crane waypoint of its work queue for a vessel destination, otherwise the
 * waterside transfer-zone waypoint of the destination bin. A failure for one shuttle is logged and
 * that shuttle gets no worker.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Creates AHT workers for the shuttles ready for scheduling.
 */
public class CreateWorkerComponent extends AbstractAshPrioritySchedulerDataProviderComponent {

    @Override
    protected void doRun() {
        createWorkers();
    }

    @Override
    protected boolean shouldRun() {
        return !getModel().getWiReadyForScheduling().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
    }

    protected void createWorkers() {
        IAshPrioritySchedulerModel model = getModel();

        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        for (Che che : model.getChesReadyForScheduling()) {
            // Creation, destination update and adding are in one try, so a shuttle that fails at
            // any step is left out of the model.
            try {
                IAhtWorker worker = AgvModelHelper.createAgvWorker(che);
                updateWorkerPlannedDestination(worker, che);
                model.addWorker(worker);
            } catch (Exception e) {
                LOGGER.warn("Error in WorkerComponent for " + che.getCheShortName(), e);
            }
        }
        ct.reportInterval("createWorkers");
    }
    protected void updateWorkerPlannedDestination(@NotNull IAhtWorker inWorker, @NotNull Che inChe) {
        // This default stays when there is no ongoing instruction, no work queue, no destination,
        // or no waypoint found.
        inWorker.setPlannedDestination(inWorker.getLastKnownWaypoint());

        WorkInstruction ongoingWi = getOngoingWorkProvider().getOngoingWorkInstruction(inChe);
        // The work queue is required for both branches, though only the vessel branch uses it.
        if (ongoingWi == null || ongoingWi.getWiWorkQueue() == null) {
            return;
        }

        LocPosition toPosition = ongoingWi.getWiToPosition();
        if (toPosition == null) {
            LOGGER.warn("Null position for " + ongoingWi.describeWi());
            return;
        }

        IAhtWaypoint waypoint;
        if (toPosition.isVesselPosition()) {
            waypoint = AgvModelHelper.getQcWaypoint(ongoingWi.getWiWorkQueue(), getAsynchronousTransferType(), null);
        } else {
            WiMoveKindEnum effectiveMoveKindEnum =
                    InventoryUtil.getEffectiveMoveKind(ongoingWi.getWiMoveKind(), toPosition);
            // Uses the same effective move kind derivation as move creation, so the yard transfer
            // zones match the move's kind.
            waypoint = getWaypointForBin(toPosition.getPosBin(), effectiveMoveKindEnum);
        }
        if (waypoint != null) {
            inWorker.setPlannedDestination(waypoint);
        }
    }

    /**
     * Passes the asynchronous transfer type for both transfer type arguments and returns the
     * WATERSIDE entry. That entry may be null even when the map is not empty, and the caller then
     * keeps its default destination.
     */
    protected IAhtWaypoint getWaypointForBin(@NotNull AbstractBin inBin, WiMoveKindEnum inWiMoveKind) {
        Map<ZoneLocationGroupType, IAhtWaypoint> waypointMap =
                AgvModelHelper.findRelevantYardTransferZones(inBin, inWiMoveKind,
                        getWatersideTzLocation(), getAsynchronousTransferType(), getAsynchronousTransferType(), null);

        if (!waypointMap.isEmpty()) {
            return waypointMap.get(ZoneLocationGroupType.WATERSIDE);
        }
        return null;
    }

    /**
     * Read from the config provider on each call.
     */
    protected TransferLocationEnum getWatersideTzLocation() {
        return getConfigProvider().getWatersideTzLocation();
    }

    protected IAshOngoingWorkAssignmentProvider getOngoingWorkProvider() {
        return getModel().getOngoingWorkProvider();
    }

    protected static final Logger LOGGER = Logger.getLogger(CreateWorkerComponent.class);
}
