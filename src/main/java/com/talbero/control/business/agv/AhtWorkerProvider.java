/*
 * Builds the worker collection for one AGV pool and serves as the finder for registered workers
 * and moves. provideAgvWorkers stores the pool key and config provider, turns the pool's AGV and
 * ASH Ches into workers, and registers the model's AhtMove instances. It then attaches incomplete
 * work assignments in three passes, passing itself to AgvModelHelper as the finder. Last, it sets
 * the stuck and start-waypoint flags. The two maps are filled in that order, so findWorker and
 * findMove answer only after initWorkers and move registration have run. initWorkers needs the
 * config provider set first, either by provideAgvWorkers or by setConfigProvider.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.IAhtFinder;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the AHT workers for the pool
 */
public class AhtWorkerProvider implements IAhtWorkerProvider, IAhtFinder {
	/**
	 * Holds moves keyed by their gkey. Only AhtMove instances are added, so findMove returns null
	 * for any other move type.
	 */
	private Map<Serializable, IAhtMove> _registeredMoves = new HashMap<Serializable, IAhtMove>();
	/**
	 * Holds workers keyed by worker gkey. The keys are passed as Che keys to
	 * findIncompleteWorkAssignments and are looked up with the work assignment's Che primary key,
	 * so the code relies on a worker's gkey equalling its Che's primary key.
	 */
	private Map<Serializable, IAhtWorker> _registeredWorkers = new HashMap<Serializable, IAhtWorker>();
	private Serializable _agvPoolKey;
	private IAhtSchedulerConfigurationProvider _configProvider;

	@Override
	public Collection<IAhtWorker> provideAgvWorkers(@NotNull final IAhtModel inAgvModel) throws BizViolation {
        // Both fields must be set before initWorkers, which reads the pool key and the config
        // provider. A model that is not an AhtProblemSnapshot fails here with a
        // ClassCastException.
        _agvPoolKey = inAgvModel.getAgvPoolKey();
        _configProvider = (((AhtProblemSnapshot) inAgvModel).getConfigProvider());

        // init workers
        initWorkers();

        // Moves are registered before the assignment passes, so they can be found through this
        // provider when assignments are attached.
        for (IAhtMove move : inAgvModel.getMoves().getCollection()) {
            if (move instanceof AhtMove) {
                _registeredMoves.put(move.getGkey(), move);
            }
        }
        // add moves (and work assignments) to the workers
        addMovesToWorkers(inAgvModel);

        // update the model with known states
        updateWorkers(inAgvModel);

        // Copies the registry into a new list, so changes the caller makes to the result do not
        // touch the map.
        Collection<IAhtWorker> result = new ArrayList<IAhtWorker>();
        result.addAll(_registeredWorkers.values());

        return result;
	}

	// to allow tests
	public AhtWorkerProvider() {
		_registeredMoves = new HashMap<Serializable, IAhtMove>();
		_registeredWorkers = new HashMap<Serializable, IAhtWorker>();
	}

	/**
	 * Returns a read-only view backed by the map, so it reflects workers registered after the
	 * call.
	 */
	public Collection<IAhtWorker> getRegisteredWorkers() {
		return Collections.unmodifiableCollection(_registeredWorkers.values());
	}

    /**
     * Lets initWorkers run without provideAgvWorkers, as the test suite does. In that case the
     * pool key stays null.
     */
    void setConfigProvider(final IAhtSchedulerConfigurationProvider inConfigProvider) {
        _configProvider = inConfigProvider;
    }

    /**
     * A failure to build one worker is logged and only that Che is left out, because Throwable is
     * caught per Che. The other Ches still load.
     */
    protected void initWorkers() {
        List<Che> ches = getAgvSchedulerDbHelper().listChes(_agvPoolKey, Arrays.asList(CheKindEnum.AGV, CheKindEnum.ASH));

        for (Che agv : ches) {
            // if AHT swap at ASC is allowed, and there is an active che swap for the agv, skip it for scheduling
            if (_configProvider.isAgvLoadSwapAtAscAllowed()) {
                // The swap lookup happens only when load swap at ASC is allowed. With it off, Ches
                // that have an active swap are still registered.
                CheSwap cheSwap = getControlFinder().findActiveSwapForFromOrToChe(agv.getCheGkey());
                if (cheSwap != null) {
                    LOGGER.info("Skipping " + agv + " as it has an active " + cheSwap.describeCheSwap());
                    continue;
                }
            }

            try {
                IAhtWorker worker = AgvModelHelper.createAgvWorker(agv);
                _registeredWorkers.put(worker.getGkey(), worker);
            } catch (Throwable t) {
                String msg = String.format(
                        "Error while creating Aht worker=%s; the Che and its related moves won't be considered for scheduling", agv.getCheShortName());
                LOGGER.warn(msg, t);
            }
        }
    }

    protected IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    /**
     * Sets eligibility only to true and never clears it. Skipped workers are those in limbo, those
     * not laden, and those with no assigned moves. The time test passes when the last report is
     * newer than now minus the threshold. For example, with a 120 s threshold at 10:00:00, a
     * report at 09:59:30 passes and one at 09:57:00 fails. A report at exactly 09:58:00 is neither
     * after nor before the cutoff, so it is neither eligible here nor stuck in
     * updateWorkerStuckStatus.
     */
    void determineWorkerDispatchToBusyEligibility(Collection<IAhtWorker> inWorkersInLimbo, int inTopSequenceLimit) {
        int timeOutLimit = _configProvider.getStuckAhtAtJobStepAvdrTimeThreshold();
        for (IAhtWorker worker : _registeredWorkers.values()) {
            if (inWorkersInLimbo.contains(worker) || !worker.isLaden() || worker.getAssignedMoves().isEmpty()) {
                continue;
            }
            // A laden worker without assigned moves is skipped. The first assigned move is
            // treated as the laden move.
            IAhtMove ladenMove = worker.getAssignedMoves().get(0);
            if ("LOAD".equals(ladenMove.getMoveKind().getNameKey()) && isTopSequencedMove(ladenMove, inTopSequenceLimit)
                    && CheJobStepStateEnum.ATSHIPTODROPCNTR.getName().equals(worker.getJobStepType().getNameKey())
                    && worker.getLastKnownTime().after(DateUtils.addSeconds(ArgoUtils.timeNow(), -timeOutLimit))) {
                // A laden move with exactly one related move key asks the quay check for a 20ft
                // platform. Any other count asks for a platform without that flag.
                if (ladenMove.getRelatedMoveKeys().size() == 1) {
                    if (isQcFetchExpectedSoon(worker, true)) {
                        worker.setEligibleForLoadD2B(true);
                    }
                } else {
                    if (isQcFetchExpectedSoon(worker, false)) {
                        worker.setEligibleForLoadD2B(true);
                    }
                }
            }
        }
    }

    /**
     * Looks at the zone for the "Put" drive stage of the first assigned move. The result is true
     * only when that zone is a Quay zone that has performed a move recently and has a platform
     * available or a portal trolley available. A null zone or a non-Quay zone gives false.
     */
    protected boolean isQcFetchExpectedSoon(IAhtWorker inWorker, boolean inCheckFor20ftPlatform) {
        IAhtMove ladenLoadMove = inWorker.getAssignedMoves().get(0);
        IAhtZone qcZone = ladenLoadMove.getAssociatedZone(new AhtDriveStage("Put"));
        if (qcZone != null && "Quay".equals(qcZone.getZoneType().getNameKey())) {
            if (qcZone.hasQcPerformedMoveRecently()) {
                return (qcZone.getNumPlatformsAvailable(inCheckFor20ftPlatform) > 0
                        || qcZone.isPortalTrolleyAvailable());
            }
        }
        return false;
    }

    /**
     * The sequence must lie from 1 to the limit inclusive. With a limit of 3, sequence 3 passes,
     * while 4 and 0 fail.
     */
    protected boolean isTopSequencedMove(IAhtMove inAhtMove, int inLoadD2BSeqEligibilityLimit) {
        return (inAhtMove.getWiSequenceByWqPow() > 0) && (inAhtMove.getWiSequenceByWqPow() <= inLoadD2BSeqEligibilityLimit);
    }

	private void addMovesToWorkers(final IAhtModel inAgvModel) {
		// Only assignments of the registered workers' Ches are fetched. Ches skipped in
		// initWorkers therefore contribute none.
		Serializable[] cheKeys = new Serializable[_registeredWorkers.size()];
		cheKeys = _registeredWorkers.keySet().toArray(cheKeys);

        Collection<IAhtWorker> workersInLimbo = new ArrayList<IAhtWorker>();
        List<WorkAssignment> pendingDispatchWAs = new ArrayList<WorkAssignment>();
        List<WorkAssignment> activeWAs = new ArrayList<WorkAssignment>();
        List<WorkAssignment> pendingWAs = new ArrayList<WorkAssignment>();
        List<WorkAssignment> relevantWas = getAgvSchedulerDbHelper().findIncompleteWorkAssignments(cheKeys);
        // Pending dispatch and pending rejection are split out. Every other incomplete status is
        // handled as active in the first pass.
        for (WorkAssignment wa : relevantWas) {
            if (WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())) {
                pendingDispatchWAs.add(wa);
            } else if (WaStatusEnum.PENDING_REJECTION.equals(wa.getWorkassignmentStatusEnum())) {
                pendingWAs.add(wa);
            } else {
                activeWAs.add(wa);
            }
        }
        pendingWAs.addAll(pendingDispatchWAs);

        // first pass, "active" wa's are processed.
        for (WorkAssignment wa : activeWAs) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found " + wa.describeWa());
            }
            try {
                // A false result puts the worker in limbo. An exception is only logged, so that
                // worker is not put in limbo by this assignment. No contains check is made here,
                // so a worker with two failing active assignments is added twice.
                if (!AgvModelHelper.processWorkerAssignment(wa, this)) {
                    IAhtWorker worker = _registeredWorkers.get(wa.getWorkassignmentChe().getPrimaryKey());
                    LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                    workersInLimbo.add(worker);
                }
            } catch (Throwable t) {
                LOGGER.warn("Error while processing an active work assignment: " + wa.describeWa(), t);
            }
        }

        // Runs after the active pass, so workers put in limbo there are excluded. Workers found in
        // limbo by the later passes may already have been marked eligible.
        IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = ((AhtProblemSnapshot) inAgvModel).getConfigProvider().getDispatchToBusyConfiguration();
        if (dispatchToBusyConfiguration.isDispatchToBusyEnabled()
                && (dispatchToBusyConfiguration.isDispatchToBusyLoadToDischargeEnabled() || dispatchToBusyConfiguration.isDispatchToBusyLoadToLoadEnabled())) {
            determineWorkerDispatchToBusyEligibility(workersInLimbo, ((AhtProblemSnapshot) inAgvModel).getConfigProvider().getDispatchToBusyConfiguration().getTopNthLoadD2BSequenceLimit());
        }

        // second pass, find some worker in limbo
        for (IAhtWorker worker : _registeredWorkers.values()) {
            try {
                // Only workers not yet in limbo are checked. This pass catches Exception, so an
                // Error thrown by the helper propagates out of provideAgvWorkers.
                if (!workersInLimbo.contains(worker) &&
                        !AgvModelHelper.processWorkerIfInTransientState(worker.getGkey(), this, ((AhtProblemSnapshot) inAgvModel).getConfigProvider())) {
                    LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                    workersInLimbo.add(worker);
                }
            } catch (Exception t) {
                LOGGER.warn("Error while checking if worker in transient state: " + worker.getNameKey(), t);
            }
        }

        // third pass, "pending" wa's (pending rejection first, then pending dispatch) are processed
        // for the workers not already found in limbo
        for (WorkAssignment wa : pendingWAs) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found " + wa.describeWa());
            }
            try {
                IAhtWorker worker = _registeredWorkers.get(wa.getWorkassignmentChe().getPrimaryKey());
                // A worker already in limbo has its pending assignments skipped without
                // processing. Once a pending rejection fails, that worker's later pending
                // dispatches are skipped as well.
                if (!workersInLimbo.contains(worker) && !AgvModelHelper.processWorkerAssignment(wa, this)) {
                    LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                    workersInLimbo.add(worker);
                }
            } catch (Exception t) {
                LOGGER.warn("Error while processing pending work assignment: " + wa.describeWa(), t);
            }
        }

        // workers in limbo are not auto dispatched
        for (IAhtWorker worker : workersInLimbo) {
            // Only AhtWorker instances carry the auto-dispatch flag; other worker types are left
            // unchanged.
            if (worker instanceof AhtWorker) {
                ((AhtWorker)worker).setAutoDispatched(false);
            }
        }
	}

    /**
     * Updates the {@link IAhtWorker} with information that will be required for optimization.
     *
     * @param inAgvModel Interface to the AGV model within which we will optimize.
     */
    protected void updateWorkers(@NotNull final IAhtModel inAgvModel) {
        updateWorkerStuckStatus();
        // worker is on the start waypoint at PB - need to check it (whether it is in zones or outside)
        updateIsWorkerStartWaypointAtPbInZones(inAgvModel);
    }

    /**
     * Updates the {@link IAhtWorker} with information if it is stuck with its current move.
     * It determines this on the basis of the worker's last known time and its job step state.
     */
    protected void updateWorkerStuckStatus() {
        // The stuck flag is recomputed and overwritten for every worker on each call. With a 120 s
        // threshold at 10:00:00, a worker at ATSHIPTODROPCNTR last seen at 09:57:00 is before the
        // 09:58:00 cutoff and is marked stuck.
        for (IAhtWorker worker : _registeredWorkers.values()) {
            boolean isStuckWithCurrentMove = false;

            // the worker is stuck if it has been at job step ATSHIPTODROPCNTR for longer than the configured threshold
            if (worker.getJobStepType().getNameKey().equals(CheJobStepStateEnum.ATSHIPTODROPCNTR.getName()) &&
                    worker.getLastKnownTime().before(DateUtils.addSeconds(ArgoUtils.timeNow(), -_configProvider.getStuckAhtAtJobStepAvdrTimeThreshold()))) {
                isStuckWithCurrentMove = true;
            }

            if (isStuckWithCurrentMove && LOGGER.isDebugEnabled()) {
                LOGGER.debug("AhtWorker is stuck with current move. " + worker.toString());
            }

            worker.setIsStuckWithCurrentMove(isStuckWithCurrentMove);
        }
    }


    /**
     * Stores the info if the AHT worker is located on Start Waypoint at PB placed outside zone
     * @param inAgvModel Interface to the AGV model within which we will optimize.
     */
    protected void updateIsWorkerStartWaypointAtPbInZones(@NotNull final IAhtModel inAgvModel) {
        // Sets the outside-zones flag only to true and never clears it. Workers that are not
        // AhtWorker, whose start waypoint is not QC_BUFFER, or whose start waypoint is not
        // bin-backed keep their current value.
        for (IAhtWorker ahtWorker : _registeredWorkers.values()) {
            if (!(ahtWorker instanceof AhtWorker)) {
                continue;
            }

            AhtWorker worker = (AhtWorker) ahtWorker;

            // if the worker is not at PB waypoint don't go further
            if (!AhtWaypointTypeEnum.QC_BUFFER.equals(worker.getStartWaypoint().getAgvWaypointType())) {
                continue;
            }

            // check the worker Start Waypoint's bin, if it is in some zone
            if (!(worker.getStartWaypoint() instanceof BinBackedAhtWaypoint)) {
                continue;
            }

            // A missing ancestor at level 3 skips the worker, so the flag is left untouched.
            AbstractBin section = ((BinBackedAhtWaypoint) worker.getStartWaypoint()).getBin().findAncestorBinAtLevel(3L);
            if (section == null) {
                continue;
            }

            // check all the waypoints in zones, if the bin is among them
            boolean foundZone = false;
            // Matches the section's primary key against the gkeys of bin-backed waypoints that any
            // Quay zone allows for any parking type. The breaks below leave all three loops on the
            // first match.
            for (IAhtZone zone : inAgvModel.getZones()) {
                if (!"Quay".equals(zone.getZoneType().getNameKey())) {
                    continue;
                }

                for (IAhtInstructionType type : inAgvModel.getParkingTypes().getCollection()) {
                    Collection<IAhtWaypoint> pbWaypoints = zone.getEligibleWaypoints(type);
                    for (IAhtWaypoint pbWaypoint : pbWaypoints) {
                        if (pbWaypoint instanceof BinBackedAhtWaypoint) {
                            if (pbWaypoint.getGkey().equals(section.getPrimaryKey())) {
                                foundZone = true;
                                break;
                            }
                        }
                    }
                    if (foundZone) {
                        break;
                    }
                }
                if (foundZone) {
                    break;
                }
            }

            if (!foundZone) {
                worker.setStartWaypointAtPbOutsideZones(true);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("AhtWorker startWaypoint " + worker.getStartWaypoint() + " is not in any zone. " +
                            worker.toString());
                }
            }
        }
    }

	/**
	 * Looks up the helper bean on every call instead of caching it.
	 */
	private static IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
		return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
	}

	@Override
	@Nullable
	public IAhtWorker findWorker(@NotNull final Serializable inWorkerKey) {
		// Returns null for a key that was never registered, including Ches skipped in initWorkers.
		return _registeredWorkers.get(inWorkerKey);
	}

	@Override
	@Nullable
	public IAhtMove findMove(@NotNull final Serializable inMoveKey) {
		return _registeredMoves.get(inMoveKey);
	}

	private static final Logger LOGGER = Logger.getLogger(AhtWorkerProvider.class);
}
