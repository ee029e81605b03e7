/*
 * Builds one AHT worker for each CHE ready for scheduling and registers it in the scheduler model
 * under the CHE's gkey. Each worker's planned destination starts as its last known waypoint. If
 * the worker has an ongoing move, the destination becomes the end of that move. That end is a quay
 * crane waypoint for work planned to a vessel position and a bin-backed waypoint otherwise. A
 * failure for one CHE is logged and does not stop the others.
 */
package com.talbero.control.business.htscheduler.reader;

import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateWorkerComponent extends AbstractHtSchedulerDataProviderComponent {

    @Override
    protected void doRun() {
        createWorkers();
    }

    @Override
    protected boolean shouldRun() {
        // Same gate as move creation: workers are built only when there is at least one candidate
        // WI and at least one CHE.
        return !getModel().getWiReadyForScheduling().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
    }

    protected void createWorkers() {
        IHtSchedulerModel model = getModel();
        IHtSchedulerDataAccessor dataAccessor = getDataAccessor();
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        for (IHtChe che : model.getChesReadyForScheduling()) {
            try {
                // A null worker or a thrown exception skips only this CHE, leaving the model with
                // no worker for it.
                IAhtWorker worker = dataAccessor.createWorker(che);
                if (worker == null) {
                    LOGGER.warn("Failed to create AhtWorker for " + che.getCheShortName());
                    continue;
                }
                // The destination is resolved before the worker is added, so the worker enters the
                // model with it already set.
                updateWorkerPlannedDestination(worker);
                model.addWorker(che.getCheGkey(), worker);
                logWorker(worker);
            } catch (Exception e) {
                LOGGER.warn("Exception in CreateWorkerComponent while creating AhtWorker for " + che.getCheShortName(), e);
            }
        }
        // Reports at debug level the elapsed time of the whole loop.
        ct.reportInterval("createWorkers");
    }

    protected void logWorker(@NotNull IAhtWorker inWorker) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Worker created: " + inWorker);
        }
    }

    protected void updateWorkerPlannedDestination(@NotNull IAhtWorker inWorker) {
        // If there is an ongoing move, then update the planned destination to where it will be after this ongoing work completes.
        inWorker.setPlannedDestination(inWorker.getLastKnownWaypoint());
        // The last-known default set above stays in place when no ongoing move is found or its end
        // waypoint cannot be resolved.
        IHtCandidateMove ongoingWi = getOngoingMoveForItv(inWorker.getGkey());

        if (ongoingWi == null) {
            LOGGER.debug("No ongoing move found, worker planned destination is default to last known position for " + inWorker.getNameKey());
            return;
        }
        LOGGER.debug(String.format("Worker %s has ongoing move %s", inWorker.getNameKey(), ongoingWi.describeWi()));
        IAhtWaypoint waypoint = getWaypointForMove(ongoingWi);
        // Only a resolved waypoint of a defined type replaces the default.
        if (waypoint != null && !AhtWaypointTypeEnum.UNDEFINED.equals(waypoint.getAgvWaypointType())) {
            StringBuilder msg = new StringBuilder("Updating planned destination for worker ").append(inWorker.getNameKey()).append(" to ").append(waypoint);
            LOGGER.debug(msg);
            inWorker.setPlannedDestination(waypoint);
        }
    }

    /**
     * Returns the appropriate {@link IAhtWaypoint} for the inMove's destination.
     * @param inMove
     * @return May be null
     */
    @Nullable
    protected IAhtWaypoint getWaypointForMove(@NotNull IHtCandidateMove inMove) {
        IAhtWaypoint theWaypoint = null;
        // Vessel-bound work ends at the quay crane waypoint of its work queue; any other move ends
        // at the waypoint for its to-position bin.
        if (inMove.isWiPlannedToVesselPosition()) {
            theWaypoint = getQcWaypointForWq(inMove.getWiWorkQueueGkey());
        } else {
            theWaypoint = getAhtWaypointForBin(inMove.getWiToPositionBinGkey());
        }
        return theWaypoint;
    }

    /**
     * Obtain waypoint for a wq
     * @param inWqGkey may be null
     * @return null if inWqGkey is null
     */
    protected IAhtWaypoint getQcWaypointForWq(@Nullable Long inWqGkey) {
        if (inWqGkey == null) {
            LOGGER.warn("Null inWqGkey passed to getQcWaypointForWq");
            return null;
        }
        // The work queue is loaded by gkey through the Hibernate API, and its QC waypoint is
        // resolved for the synchronous transfer type, with null as the last argument.
        WorkQueue wq = (WorkQueue) getHibernateApi().get(WorkQueue.class, inWqGkey);
        return AgvModelHelper.getQcWaypoint(wq, getSynchronousTransferType(), null);
    }

    /**
     * Obtain a location waypoint for a bin
     * @param inBinGkey bin gkey, may be null
     * @return For a given bin a waypoint specifying a location on the map. May be null.
     */
    @Nullable
    protected IAhtWaypoint getAhtWaypointForBin(@Nullable Long inBinGkey) {
        if (inBinGkey == null) {
            LOGGER.warn("Null inBinGkey passed to getAhtWaypointForBin");
            return null;
        }
        // The bin loaded by gkey is wrapped in a BinBackedAhtWaypoint, which getWaypointForMove
        // returns as the candidate destination.
        AbstractBin wiToPositionBin = (AbstractBin) getHibernateApi().get(AbstractBin.class, inBinGkey);
        return new BinBackedAhtWaypoint(wiToPositionBin);
    }

    protected static final Logger LOGGER = Logger.getLogger(CreateWorkerComponent.class);
}
