package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvSchedulerDbHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This is a utility class that takes over the queries that will be used to
 * query AGV model objects from the database. TESTS ONLY
 *
 */
public class AgvDbHelperTestUtil {

	/**
	 * This method returns a list of PointOfWork objects that belongs to
	 * the inChePoolGKey provided.  This method is only used for testing.
	 *
	 * @param inChePoolGKey
	 * @return A list of point of works.
	 */
	public static List<PointOfWork> listPointOfWorks(Serializable inChePoolGKey) {
		return getAgvSchedulerDbHelper().listPointOfWorks(inChePoolGKey);
	}

	/**
	 * This method returns a list of WorkInstructions that belongs to
	 * the InPowGKeys provided.  This method is only used for testing.
	 *
	 * @param inPowPrimaryKeys primary keys of point of works
	 * @return A list of workInstructions.
	 */
	public static List<WorkInstruction> listWorkInstructions(Serializable[] inPowPrimaryKeys) {
		// A new provider is built on every call, so these settings never carry over between calls.
		// The scheduler type is always AGV_ADVANCED for these test queries.
		AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configurationProvider.setUsePushRate(false); // Do not use the push rate.
		return getAgvSchedulerDbHelper().listWorkInstructions(inPowPrimaryKeys, configurationProvider);
	}

	/**
	 * This method returns a list of CHE's that belongs to
	 * the InChePoolGKey provided.  This method is only used for testing.
	 *
	 * @param inChePoolGKey Primary key for che pool
	 * @param inCheKindEnum AGV, ASC, QC
	 * @return list of ches.
	 */
	public static List<Che> listChes(Serializable inChePoolGKey, CheKindEnum inCheKindEnum) {
		// The helper takes a list of kinds, so the single kind is wrapped. Callers ask for AGV,
		// ASC and QC one at a time.
		return getAgvSchedulerDbHelper().listChes(inChePoolGKey, Arrays.asList(inCheKindEnum));
	}

	/**
	 * This method generates and updates the AgvScheduler instance for the
	 * ids provided by parsing data out of the database.
	 *
	 * @param inAgvModel The IAgvModel instance.
	 * @param inChePoolGKey The ChePool GKey.
	 * @throws BizViolation If there is any problem during the process.
	 */
	public static void updateAgvModelFromDatabase(IAhtModel inAgvModel,
												 Serializable inChePoolGKey) throws BizViolation {
		// inAgvModel must be an AhtProblemSnapshot, because each setter call below casts it to
		// that type. Zones and work instruction queries both come from this one point of work
		// list.
		List<PointOfWork> pointOfWorkList = listPointOfWorks(inChePoolGKey);
		// The key array matches the point of work list element by element.
		Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pointOfWorkList);

		// Out of filtered points of works, first create the list of zones.
		IndexSet<IAhtZone> zones = createZones(pointOfWorkList);
		((AhtProblemSnapshot)inAgvModel).setZones(zones);
		// Create a list of moves out of work instructions pertaining to the filtered zones,
		// and add the moves to their zones.
		IndexSet<IAhtMove> moves = createMovesAndUpdateZones(zones, powPrimaryKeys);
		((AhtProblemSnapshot)inAgvModel).setMoves(moves);
		// Create a list of workers out of CHEs pertaining to the ChePoolGKey.
		// Query the WAs that pertain to the CHEs and set cheGKey - jobGKey associations.
		IndexSet<IAhtWorker> workers = createWorkers(inChePoolGKey);
		// This must run after the moves exist. Busy workers are matched to moves by work
		// instruction gkey, and instructions that produced no move are skipped.
		updateBusyWorkersWithMoves(workers, moves);
		((AhtProblemSnapshot)inAgvModel).setWorkers(workers);
		// Create waypoints out of the already created moves and workers.
		((AhtProblemSnapshot)inAgvModel).setWaypoints(createWaypoints(moves, workers));
	}

	/**
	 * This method parses the list of Point of Works and creates zones for the
	 * Agv model.
	 *
	 * @param inPointOfWorkList The PointOfWork list.
	 * @return The set of zones.
	 */
	private static IndexSet<IAhtZone> createZones(List<PointOfWork> inPointOfWorkList) {
		IndexSet<IAhtZone> zones = new IndexSet<IAhtZone>(1); // zones start from index=1 in Agv model
		// Create zone for the model.
		for (PointOfWork pow : inPointOfWorkList) {
			// There is one zone per point of work, in list order. createMovesAndUpdateZones may
			// later add more zones to this same set.
			IAhtZone zone = AgvModelHelper.createAgvZone(pow);
			zones.add(zone);
		}
		return zones;
	}

	/**
	 * This method parses the list of CHEs and creates workers for the
	 * Agv model.
	 *
	 * @param inChePoolGKey The ChePool GKey.
	 * @return The set of workers.
	 */
	private static IndexSet<IAhtWorker> createWorkers(Serializable inChePoolGKey) throws BizViolation {
		IndexSet<IAhtWorker> workers = new IndexSet<IAhtWorker>(1); // workers start from index=1 in Agv model
		// Worker source is Che, hence create workers from the list of Ches pertaining to this scenario.
		List<Che> cheList = listChes(inChePoolGKey, CheKindEnum.AGV);
		// Only AGV kind CHEs become workers, so ASC and QC machines are not in the worker set.
		for (Che che : cheList) {
			IAhtWorker worker = AgvModelHelper.createAgvWorker(che);
			workers.add(worker);
		}
		return workers;
	}

	/**
	 * This method parses the list of WorkInstructions and zones for the Agv model,
	 * creating the list of moves, and updating the zones with the list of moves created.
	 *
	 * @param inOutZones The IndexedSet of zones, modified in the method.
	 * @param inPowPrimaryKeys primary keys of point of works
	 * @return The List of moves.
	 */
	private static IndexSet<IAhtMove> createMovesAndUpdateZones(IndexSet<IAhtZone> inOutZones, Serializable[] inPowPrimaryKeys) {
		IndexSet<IAhtMove> moves = new IndexSet<IAhtMove>(1); // move indexes start from 1.
		// First create the list of moves.
		List<WorkInstruction> wis = listWorkInstructions(inPowPrimaryKeys);
		for (WorkInstruction wi : wis) {
			// Instructions without both a from bin and a to bin are dropped entirely and never
			// become moves.
			if ((wi.getWiFromPosition() != null) && (wi.getWiFromPosition().getPosBin() != null)
					&& (wi.getWiToPosition() != null) && (wi.getWiToPosition().getPosBin() != null)) {
				IAhtMove move = null;
				// A BizViolation is logged and the instruction skipped. A null result is skipped
				// the same way, so the move set never holds nulls.
				try {
					move = AgvModelHelper.createAgvMove(wi);
				} catch (BizViolation inBizViolation) {
					LOGGER.error("Error creating move.", inBizViolation);
				}
				if (move == null) {
					continue;
				}
				// Add move to the list of moves.
				moves.add(move);
				// Add this move to its zone.
				WorkQueue wq = wi.getWiWorkQueue();
				// The move stays in the move set even when it has no work queue or point of work.
				// It is just not queued in any zone.
				if (wq == null) {
					continue;
				}
				PointOfWork pow = wq.getWqPowViaWorkShift();
				if (pow == null) {
					continue;
				}
				// Zones are keyed by point of work gkey. A point of work that is not among the
				// listed ones gets a new zone here, added to the caller's set.
				AhtZone zone = (AhtZone) inOutZones.getByKey(pow.getPointofworkGkey());
				if (zone == null) {
					zone = new AhtZone(pow.getPointofworkGkey(), pow.getPointofworkName());
					inOutZones.add(zone);
				}

				// Get the zone queue. Create a new one here, in case it does not exist yet.
				Map<Serializable, IAhtZoneQueue> zoneQueueMap = zone.getAgvZoneQueueMap();
				// Zone queues are looked up by work queue name, not gkey, so work queues with the
				// same name in one zone share a queue.
				AhtZoneQueue zoneQueue = (AhtZoneQueue) zoneQueueMap.get(wq.getWqName());
				if (zoneQueue == null) {
					zoneQueue = new AhtZoneQueue(wq.getWqGkey(), wq.getWqName(), zone);
				}
				// Update the zone queue to store the move.
				long pushRate = (pow.getPointofworkPushRate() != null) ?
						pow.getPointofworkPushRate().longValue() : 0L;
				// A null push rate on the point of work becomes 0. The rate is set again for every
				// move enqueued.
				zoneQueue.setPushRate(pushRate);
				zoneQueue.enqueueMove(move);
				// Re-up this zoneQueue in the map in order to update WQ with move information.
				zoneQueueMap.put(wq.getWqName(), zoneQueue);
			}
		}
		return moves;
	}

	/**
	 * This method checks the status of the busy workers with their attached CHE, WA, and WIs, and updates them
	 * with the known move information.
	 *
	 * @param inWorkers The IndexedSet of Workers.
	 * @param inMoves The IndexedSet of Moves.
	 * @throws BizViolation If there is any problem during the process.
	 */
	private static void updateBusyWorkersWithMoves(IndexSet<IAhtWorker> inWorkers, IndexSet<IAhtMove> inMoves)
			throws BizViolation {
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		for (IAhtWorker worker : inWorkers) {
			// Any worker whose job step is null or not named IDLE counts as busy and is checked
			// for an active work assignment.
			if (worker.getJobStepType() == null || !"IDLE".equals(worker.getJobStepType().getNameKey())) {
				// The worker gkey is used as the CHE primary key. Each busy worker costs a
				// separate load and two finder queries.
				Che che = (Che) HibernateApi.getInstance().get(Che.class, worker.getGkey());
				WorkAssignment workAssignment = controlFinder.findActiveWorkAssignmentForChe(che);
				if (workAssignment != null) {
					List<WorkInstruction> workInstructions = controlFinder.findWorkInstructionsForWorkAssignment(workAssignment);
					for (WorkInstruction wi : workInstructions) {
						// Moves are keyed by work instruction gkey. Instructions filtered out
						// earlier have no move and are ignored.
						IAhtMove move = inMoves.getByKey(wi.getWiGkey());
						if (move != null) {
							// Update the worker with the move information.
							worker.addNextAssignedMove(move);
						}
					}
				}

			}
		}
	}

	/**
	 * This method gathers waypoints from the worker and move sections, and from the water side
	 * transfer zones.
	 *
	 * @param inMoves The IndexedSet of Moves.
	 * @param inWorkers The IndexedSet of Workers.
	 * @return The IndexedSet Of Waypoints.
	 */
	private static IndexSet<IAhtWaypoint> createWaypoints(IndexSet<IAhtMove> inMoves, IndexSet<IAhtWorker> inWorkers) {
		IndexSet<IAhtWaypoint> waypoints = new IndexSet<IAhtWaypoint>(1); // Waypoints are indexed from 1.
		// Move waypoints - start and end points.
		for (IAhtMove move : inMoves) {
            // Waypoints are deduplicated by gkey, so the first occurrence wins in this order: move
            // ends, then worker positions, then water side transfer zones.
            LOGGER.info("Creating AgvWaypoints for Move: " + move);
            try {
                IAhtWaypoint startWaypoint = move.getStartWaypoint();
                if (startWaypoint != null) {
                    if (!waypoints.containsKey(startWaypoint.getGkey())) {
                        waypoints.add(startWaypoint);
                    }
                }
                IAhtWaypoint endWaypoint = move.getEndWaypoint();
                if (endWaypoint != null) {
                    if (!waypoints.containsKey(endWaypoint.getGkey())) {
                        waypoints.add(endWaypoint);
                    }
                }
            } catch (Exception e) {
                // A failure on one move is logged with its message only, and the loop goes on to
                // the next move.
                LOGGER.error("Exception while creating AgvWaypoints with message: " + e.getMessage());
            }
		}
		// Worker waypoints - start and last known points.
		for (IAhtWorker worker : inWorkers) {
            LOGGER.info("Creating AgvWaypoints for Worker: " + worker);
            try {
                IAhtWaypoint startWaypoint = worker.getStartWaypoint();
                if (startWaypoint != null) {
                    if (!waypoints.containsKey(startWaypoint.getGkey())) {
                        waypoints.add(startWaypoint);
                    }
                }
                IAhtWaypoint lastKnownWaypoint = worker.getLastKnownWaypoint();
                if (lastKnownWaypoint != null) {
                    if (!waypoints.containsKey(lastKnownWaypoint.getGkey())) {
                        waypoints.add(lastKnownWaypoint);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Exception while creating AgvWaypoints with message: " + e.getMessage());
            }
		}
		// Water side transfer zones.
		List<TransferZoneAssociation> wsTzList = getAgvSchedulerDbHelper().listAscWaterSideTransferZones();
		for (TransferZoneAssociation tza : wsTzList) {
            // This bin lookup sits outside the try, so an exception here is not caught by the
            // catch below and ends the method.
            LOGGER.info("Creating AgvWaypoints for WS TZs: " + tza.getTzaTransferZoneBin().getAbnName());
            try {
                // Transfer zone waypoints are typed YARD_TZ and built from the bin and the
                // association, with the last two arguments null.
                IAhtWaypoint waypoint = AgvModelHelper.createAgvWaypoint(tza.getTzaTransferZoneBin(),
                                                                                AhtWaypointTypeEnum.YARD_TZ,
                                                                                tza,
                                                                                null,
                                                                                null);
                if (waypoint != null) {
                    if (!waypoints.containsKey(waypoint.getGkey())) {
                        waypoints.add(waypoint);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Exception while creating AgvWaypoints with message: " + e.getMessage());
            }
        }
		return waypoints;
	}

	private static Serializable[] listPointOfWorkGKeys(List<PointOfWork> inPowList) {
		// Keys keep the list order, and an empty list gives an empty array.
		Serializable[] gKeys = new Serializable[inPowList.size()];
		int i = 0;
		for (PointOfWork pow : inPowList) {
			gKeys[i++] = pow.getPointofworkGkey();
		}
		return gKeys;
	}

	private static AgvSchedulerDbHelper getAgvSchedulerDbHelper() {
		// The helper is created on first use and then shared by every static call in this class.
		if (_agvSchedulerDbHelper == null) {
			_agvSchedulerDbHelper = new AgvSchedulerDbHelper();
		}
		return _agvSchedulerDbHelper;
	}

	// PRIVATE STATIC DATA MEMBERS
	private static AgvSchedulerDbHelper _agvSchedulerDbHelper;

    private static Logger LOGGER = LogManager.getLogger(AgvDbHelperTestUtil.class);
}
