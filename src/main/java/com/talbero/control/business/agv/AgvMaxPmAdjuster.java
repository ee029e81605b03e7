package com.talbero.control.business.agv;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains AGV scheduler MaxPm adjustment logic.
 */
public class AgvMaxPmAdjuster implements IAgvMaxPmAdjuster {

	/**
	 * Lazily initialized HibernateApi instance.
	 */
	private HibernateApi _hibernateApi;

	protected IControlFinder getControlFinder() {
		return (IControlFinder)Roastery.getBean("controlFinder");
	}

	/**
	 * Cached per adjuster on first use.
	 */
	@NotNull
	protected HibernateApi getHibernateApi() {
		if (_hibernateApi == null) {
			_hibernateApi = HibernateApi.getInstance();
		}
		return _hibernateApi;
	}

	/**
	 * Debug report: for each lift AGV backed by a Che, counts and logs the work instructions of
	 * its active work assignments whose work queue is not blue.
	 */
	@Override
	public void logWiInfoForAgv(Collection<IAhtWorker> inWorkerList) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG, 0, true);
		ct.reportInterval("logWiInfoForAgv start");

		int inActiveWqCounter = 0;
		for (IAhtWorker worker : inWorkerList) {
			if (!worker.isLiftAgv()) {continue;}

			Che che = (Che)getHibernateApi().get(Che.class, worker.getGkey());
			if (che == null) {continue;}

			IControlFinder controlFinder = getControlFinder();

			List<WorkAssignment> activeWas = controlFinder.findActiveWAsForChe(che);
			for (WorkAssignment wa : activeWas) {
				List<WorkInstruction> wiList = controlFinder.findWorkInstructionsForWorkAssignment(wa);
				for (WorkInstruction wi : wiList) {
					WorkQueue wq = wi.getWiWorkQueue();
					// Instructions without a work queue are not counted.
					if ((wq != null) && !wq.getWqIsBlue()) {
						inActiveWqCounter++;
						LOGGER.debug("WorkInstruction state: " + worker.getNameKey() + " " + wa.describeWa() +
								" " + wi.describeWi() + " " + wq.getWqName() + " inactive wq");
					}
				}
			}
		}

		LOGGER.debug("Total moves from inactive wqs: " + inActiveWqCounter);
		ct.reportInterval("logWiInfoForAgv took: ");
	}

	/**
	 * Method to determine the che to be counted against the maxPm reductions(always the itv when carrying a move).
	 *
	 * @param inMove The AHT move
	 *
	 * @return The desired che, or null if one couldn't be determined
	 */
	@Override
	@Nullable
	public Che getCheForMoveToCountAgainstMaxPm(IAhtMove inMove) {
		WorkInstruction wi = (WorkInstruction) getHibernateApi().get(WorkInstruction.class, inMove.getGkey());
		if (wi == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Could not get matching WI for " + inMove);
			}

			return null;
		}

		// The carrying che is preferred. Otherwise the che of the instruction's ITV work
		// assignment is used.
		Che che = wi.getCarryingChe();
		if (che == null) {
			WorkAssignment wa = wi.getWiItvWorkAssignment();
			if (wa != null) {
				che = wa.getWorkassignmentChe();
			}
		}

		// Returned only for an automated ITV that is not suspended from auto dispatch and is out
		// of service. Every other case yields null.
		if ((che != null) &&
				(che.isAutomatedItv() && !che.getCheSuspendAutoDispatch())) {

			// Only return the che if the che is out-of-service.
			return (CheStatusEnum.OUTOFSERVICE.equals(che.getCheStatusEnum()) ? che : null);
		}
		return null;
	}

	/**
	 * Removes moves from the scheduler snapshot if one of their workers is not visible to us. This can happen when an
	 * active move for a driverless itv is infeasible for the scheduler to consider.
	 *
	 * @param inSnapshot the AHT problem snapshot
	 */
	@Override
	public void findAndRemoveMovesFromScheduling(AhtProblemSnapshot inSnapshot) {
		List<IAhtMove> movesToExclude = new ArrayList<>();
		try {
			IndexSet<IAhtMove> moves = inSnapshot.getMoves();
			IndexSet<IAhtWorker> workers = inSnapshot.getWorkers();

			getControlFinder();
			Set<Che> outOfServiceCheSet = new HashSet<>();

			for (IAhtMove move : moves) {
				String moveKindName = move.getMoveKind().getNameKey();
				if ("DSCH".equals(moveKindName) || ("LOAD".equals(moveKindName))) {
					// We have a problem move as it either is carried by an itv or has an active itv WA for it (in the case of DPS)
					if (move.isCarried() || AgvModelHelper.doesActiveItvWaExistForMove(move)) {
						// Now check if a worker exists for this move
						boolean foundWorker = false;
						for (IAhtWorker worker : workers) {
							if (worker.getAssignedMoves().contains(move)) {
								foundWorker = true;
								break;
							}
						}

						if (!foundWorker) {
							movesToExclude.add(move);

							// A carried discharge move is not counted against maxPm
							if ("DSCH".equals(moveKindName) && move.isCarried()) {
								continue;
							}

							Che outOfServiceChe = getCheForMoveToCountAgainstMaxPm(move);
							// The set lets each che lower maxPm once. A second unassigned move of
							// the same che, even in another zone, changes nothing.
							if ((outOfServiceChe != null) && !outOfServiceCheSet.contains(outOfServiceChe)) {
								outOfServiceCheSet.add(outOfServiceChe);

								// Now that we have che and the move, decrement the maxPm in the associated zone
								IAhtZone zone = move.getAssociatedZone(new AhtDriveStage("LOAD".equals(moveKindName) ? "Put" : "Fetch"));
								if (zone != null) {
									// Clamped so a zone already at 0 stays at 0 rather than going
									// to -1. Example: 3 becomes 2, and 0 stays 0.
									long newMaxPm = Math.max(0, zone.getMaxPm() - 1);
									zone.setMaxPm(newMaxPm);
									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("MaxPm for " + zone.getZoneName() + " reduced to " + newMaxPm + " due to " + outOfServiceChe.getCheShortName() +
												" being OUT_OF_SERVICE");
									}
								}
							}
						}
					}
				}
			}
		} catch (BizViolation bv) {
			LOGGER.error("An error occurred inside findAndRemoveMovesFromScheduling: "  + bv.getMessage());
		}

		removeActiveMovesWithNoWorkers(inSnapshot, movesToExclude);
	}

	/**
	 * Removes all the moves from the snapshot that have no associated workers visible to the scheduler/optimizer
	 *
	 * @param inSnapshot The snapshot from which we want to delete the moves, and update zones as needed
	 * @param inMovesToRemove The moves to be removed
	 */
	@Override
	public void removeActiveMovesWithNoWorkers(AhtProblemSnapshot inSnapshot, List<IAhtMove> inMovesToRemove) {
		for (IAhtMove moveToRemove : inMovesToRemove) {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Removing " + moveToRemove + " from consideration as the associated agv is not visible to the scheduler");
			}

			// Now remove it from snapshot moves
			inSnapshot.getMoves().remove(moveToRemove);

			// And zone queues
			removeMovesFromZoneQueues(inSnapshot, moveToRemove);
		}
	}

	/**
	 * Removes the specified move from the zone queues associated to its Put and Fetch zones(if either still exist).
	 *
	 * @param inSnapshot The snapshot
	 * @param inMove The move
	 */
	@Override
	public void removeMovesFromZoneQueues(AhtProblemSnapshot inSnapshot, IAhtMove inMove) {
		IAhtZone fetchZone = inMove.getAssociatedZone(new AhtDriveStage("Fetch"));
		IAhtZone putZone = inMove.getAssociatedZone(new AhtDriveStage("Put"));
		if (putZone != null) {
			for (Serializable queueKey : putZone.getAgvZoneQueueMap().keySet()) {
				if (putZone.getAgvZoneQueueMoves(queueKey).contains(inMove)) {
					putZone.getAgvZoneQueueMap().get(queueKey).dequeueMove(inMove);
					break;
				}
			}
		}

		if (fetchZone != null) {
			for (Serializable queueKey : fetchZone.getAgvZoneQueueMap().keySet()) {
				if (fetchZone.getAgvZoneQueueMoves(queueKey).contains(inMove)) {
					fetchZone.getAgvZoneQueueMap().get(queueKey).dequeueMove(inMove);
					break;
				}
			}
		}
	}

	private static final Logger LOGGER = LogManager.getLogger(AgvMaxPmAdjuster.class);
}
