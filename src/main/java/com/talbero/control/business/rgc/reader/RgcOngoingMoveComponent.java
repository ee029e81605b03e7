/*
 * Finds the move each registered RGC is already carrying out and puts it into the snapshot model
 * so it is treated as in progress. beforeProcess caches the model, its registered workers, the
 * waypoint factory and the model mediator from the reader context, so it must run before doRun.
 * doRun visits each worker, can skip offline ones, loads its CHE and asks
 * createRgcMoveForOngoingMove for a move. That method follows the CHE's first active work
 * assignment to its active work instruction. It reuses the model's move for that instruction or
 * builds one with a unit, railcar and start and end waypoints for rail discharge or rail load. A
 * returned move is added to the worker's assigned moves and to the model's moves, and the worker
 * is marked busy.
 */
package com.talbero.control.business.rgc.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.RgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypointFactory;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.entity.RailcarVisit;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RgcOngoingMoveComponent extends AbstractRgcModelReaderComponent {

	@Override
	protected void beforeProcess(IRgcModelReaderContext inContext) {
		// These fields stay null until this runs, and doRun and createRgcMoveForOngoingMove read
		// them without checking.
		super.beforeProcess(inContext);
		_registeredWorkers = inContext.getModel().getWorkers();
		_waypointFactory = inContext.getWaypointFactory();
		_rgcModel = inContext.getModel();
		_modelMediator = inContext.getModelMediator();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.talbero.control.business.rgc.reader.AbstractRgcModelReaderComponent
	 * #doRun(com.talbero.control.business.rgc.reader.IRgcModelReaderContext)
	 */
	@Override
	protected void doRun(IRgcModelReaderContext inContext) throws BizViolation {
		// Without a track plan key the component only logs a warning, and no worker is examined or
		// changed.
		final Serializable trackPlanGkey = inContext.getTrackPlanGkey();

		if (trackPlanGkey == null) {
			getLogger().warn("There is no track plan gkey available on context.. will not run this component.");
		} else {
			getLogger().debug("Running RgcOngoingMoveComponent for track plan:[" + trackPlanGkey + "]");

			if (_registeredWorkers != null && !_registeredWorkers.isEmpty()) {
				// Read once per run and applied to every worker; when false, offline workers are
				// still searched for ongoing moves.
				final Boolean isRgcRequiredToBeOnline = _context.getConfigProvider().isRgcRequiredToBeOnlineForScheduling();
				for (IRgcWorker worker : _registeredWorkers) {
					// make sure it is online
					if (isRgcRequiredToBeOnline && !ControlUtils.getOnlineCheStatusEnums().contains(worker.getCheStatusEnum())) {
						getLogger().warn("RGC [" + worker.getNameKey() + "] is not online.");
					} else {
						// get the ongoing move.... create if fail and set status
						// of rgc
						Che che = (Che) HibernateApi.getInstance().get(Che.class, worker.getGkey());
						// The worker's gkey is used directly as the CHE primary key, and a missing
						// CHE is handed to assertNotNull rather than skipped.
						assertNotNull("cannot locate che for worker: " + worker, che);
						// Null here covers no active assignment, no active work instruction, or a
						// move that could not be built; the worker is then left untouched.
						final IRgcMove ongoingMove = createRgcMoveForOngoingMove(che);
						if (ongoingMove != null) {
							getLogger().info("RGC [" + worker.getNameKey() + "] has ongoing move [" + ongoingMove.getNameKey() + "]");
							// ensure the rgc has the move assigned to the
							// assignedMove collection
							if (!worker.getAssignedMoves().contains(ongoingMove)) {
								// add it to the list
								worker.getAssignedMoves().add(ongoingMove);
							}
							// set this worker to busy
							worker.getMutator().setBusy();
							// ensure that the model has the move in the
							// collection of RgcMoves
							if (!_rgcModel.getRgcMoves().containsReference(ongoingMove)) {
								// The membership check keeps a move the model already holds from
								// being added a second time.
								_rgcModel.getRgcMoves().add(ongoingMove);
							}
						} else {
							getLogger().debug("RGC [" + worker.getNameKey() + "] does not have any ongoing move.");
						}
					}
				}
			} else {
				getLogger().warn("No registered RGC(s) found for this track plan:[" + trackPlanGkey + "]");
			}
		}
	}

	/**
	 * Builds a {@link com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove} instance
	 * from the active work instruction of the che's current work assignment
	 * 
	 * @param inChe
	 *            The Che
	 * @return {@link com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove} bound to the work
	 *         instruction, or null if it's not possible to create the Rgc Move
	 *         
	 */
	@Nullable
	protected IRgcMove createRgcMoveForOngoingMove(Che inChe) {
		
		// Only the first active assignment is used; a CHE with none falls through to the null
		// return at the end.
		WorkAssignment rgcWa = getControlFinder().findFirstActiveWorkAssignmentForChe(inChe);
		if(rgcWa != null) {
			LOGGER.debug("Found current work assignment for che: " + inChe+ ", " + rgcWa);
			IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
			WorkInstruction workInstruction = controlManager.findActiveWorkInstructionForWorkAssignment(rgcWa);
			if (workInstruction == null) {
				LOGGER.warn("failed to find work instruction attached to " + rgcWa + ", "+ inChe + " will not create ongoing move");
				return null;
			}
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Considering WI " + workInstruction.describeWi() + " for the RGC ongoing move");
			}
			// A move already in the model for this instruction key skips the whole build block and
			// only gets its state, sequence data, worker and estimated time refreshed below.
			IRgcMove rgcMove = _rgcModel.getMoveByWiGkey(workInstruction.getWiGkey());
			if (rgcMove == null) {
				IRgcUnit rgcUnit = findOrCreateRgcUnit(workInstruction.getWiUfv());

				// New moves are keyed by the work instruction's primary key and start in the
				// EXCLUDED state.
				rgcMove = new RgcMove(rgcUnit, (Long) workInstruction.getPrimaryKey(), "EXCLUDED");

				// The railcar side of the move supplies the key: the from position for RailDisch,
				// the to position for RailLoad. Any other move kind aborts with null.
				Serializable locPosGkey;
				if(WiMoveKindEnum.RailDisch.equals(workInstruction.getWiMoveKind())) {
					locPosGkey = workInstruction.getWiFromPosition().getPosLocGkey();
				} else if(WiMoveKindEnum.RailLoad.equals(workInstruction.getWiMoveKind())) {
					locPosGkey = workInstruction.getWiToPosition().getPosLocGkey();
				} else {
					LOGGER.warn("Invalid move kind " + workInstruction.getWiMoveKind() + " for " + rgcMove.getLogLabelForMoveExcluded() +", ongoing move not created");
					rgcMove.getMutator().setMoveState("EXCLUDED");
					return null;
				}
				if(locPosGkey == null) {
					LOGGER.warn("LocPosGkey is null for " + rgcMove.getLogLabel() +", ongoing move not created");
					return null;
				}
				// The position's location gkey is used as a RailcarVisit primary key; if no visit
				// matches, no move is created.
				RailcarVisit railcarVisit = (RailcarVisit) HibernateApi.getInstance().get(RailcarVisit.class, locPosGkey);
				if(railcarVisit == null) {
					LOGGER.warn("Railcar visit is null for " + rgcMove.getLogLabel() +", ongoing move not created");
					return null;
				}
				// The mediator links the move to its railcar and related entities; a null railcar
				// stops the build.
				IRgcRailcar rgcRailcar = _modelMediator.populateRgcMoveRelatedEntities(railcarVisit, rgcMove, workInstruction);

				if(rgcRailcar == null) {
					LOGGER.warn("Railcar is null for " + rgcMove.getLogLabel() +", ongoing move not created");
					return null;
				}
				// Platform centroids keyed by Long are needed for the railcar-side waypoint; a
				// null map aborts before any waypoint is set.
				Map<Long, Point> railCarPlatformCentroids = getRailManager().getRailcarPlatformsCentroids(railcarVisit.getRcarvGkey());
				if(railCarPlatformCentroids == null) {
					LOGGER.warn("Railcar platform centroids are null for " + rgcMove.getLogLabel() +", ongoing move not created");
					return null;
				}
				// Discharge runs from the railcar position to the destination yard bin. An end
				// waypoint without a centroid is still set, with only a warning.
				if (workInstruction.getWiMoveKind().equals(WiMoveKindEnum.RailDisch)) {
					IRgcWaypoint startWayPoint = _waypointFactory.createRgcRailcarWaypoint(workInstruction.getWiFromPosition(),
							rgcRailcar, railCarPlatformCentroids,
							rgcUnit.getUnitLengthEnum()
					);
					rgcMove.getMutator().setStartWaypoint(startWayPoint);
					//Update Waypoint for destination
					IRgcWaypoint endWayPoint = _waypointFactory.createRgcBinBackedWaypoint(workInstruction.getWiToPosition().getPosBin(),
							workInstruction.getWiToPosition().getPosBin().getAbnPolygon()
					);
					if(endWayPoint.getCentroid() == null) {
						LOGGER.warn("No centroid for end waypoint " +  rgcMove.getLogLabel());
					}
					rgcMove.getMutator().setEndWaypoint(endWayPoint);
				}
				else if (workInstruction.getWiMoveKind().equals(WiMoveKindEnum.RailLoad)) {
					// Load mirrors discharge, from the source yard bin to the railcar position. A
					// missing start centroid only warns.
					IRgcWaypoint startWayPoint = _waypointFactory.createRgcBinBackedWaypoint(workInstruction.getWiFromPosition().getPosBin(),
							workInstruction.getWiFromPosition().getPosBin().getAbnPolygon()
					);
					if(startWayPoint.getCentroid() == null) {
						LOGGER.warn("No centroid for start waypoint of " +  rgcMove.getLogLabel());
					}
					rgcMove.getMutator().setStartWaypoint(startWayPoint);

					//Update Waypoint for destination
					IRgcWaypoint endWayPoint = _waypointFactory.createRgcRailcarWaypoint(workInstruction.getWiToPosition(),
							rgcRailcar,
							getRailManager().getRailcarPlatformsCentroids(railcarVisit.getRcarvGkey()),
							rgcUnit.getUnitLengthEnum()
					);
					rgcMove.getMutator().setEndWaypoint(endWayPoint);
				}
			}
			// Reached by both new and reused moves, so a move already in the model is also set to
			// EXCLUDED and in progress here.
			rgcMove.getMutator().setMoveState("EXCLUDED");
			rgcMove.getMutator().setMoveInProgress();
			// A missing work queue or sequence only warns, and loadWiSequenceData still runs with
			// the same instruction.
			if(workInstruction.getWiWorkQueue() == null) {
				LOGGER.warn("No Work Queue defined for ongoing move " + rgcMove.getLogLabel());
			}
			if(workInstruction.getWiSequence() == null) {
				LOGGER.warn("No WI Sequence defined for ongoing move " + rgcMove.getLogLabel());
			}
			rgcMove.getMutator().loadWiSequenceData(workInstruction);
			IRgcWorker assignedWorker = null;
			// The worker is looked up by CHE short name among the assigned workers. If none is
			// found, one is built from the CHE gkey and short name and added, so later moves for
			// the same CHE reuse it.
			assignedWorker = (IRgcWorker) _rgcModel.getAssignedWorkers().findByNameKey(inChe.getCheShortName());
			if(assignedWorker == null) {
				assignedWorker = new RgcWorker(inChe.getCheGkey(),
						inChe.getCheShortName()
				);
				_rgcModel.getAssignedWorkers().add(assignedWorker);
			}
			rgcMove.getMutator().setAssignedWorker(assignedWorker);
			rgcMove.getMutator().setEstimatedMoveTime(workInstruction.getWiEstimatedMoveTime());

			LOGGER.debug("Created ongoing move for " + rgcMove.getLogLabel());

			return rgcMove;
		}
		LOGGER.debug("no current work assignment found for che: " + inChe);
		return null;
	}

	/**
	 * The scan does not stop at the first match, so with duplicate ufv keys the last matching unit
	 * wins. A new unit gets the transfer-zone flag and last-known waypoint only when a last known
	 * position exists, and an id only when the primary equipment id is non-null. Both lengths are
	 * always set.
	 */
	protected IRgcUnit findOrCreateRgcUnit(@NotNull UnitFacilityVisit inUnitFacilityVisit) {
		IRgcUnit rgcUnit = null;
		for (IRgcUnit unit : _rgcModel.getUnits()) {
			if (unit.getUfvGkey().equals(inUnitFacilityVisit.getUfvGkey())) {
				rgcUnit = unit;
			}
		}
		if (rgcUnit == null) {
			rgcUnit = new RgcUnit(inUnitFacilityVisit.getUfvGkey());
			if(inUnitFacilityVisit.getUfvLastKnownPosition() != null) {
				if(inUnitFacilityVisit.getUfvLastKnownPosition().isTransferZone()) {
					rgcUnit.getMutator().setUnitInTransferZone();
				}
				IRgcWaypoint unitLastKnownWaypoint = _waypointFactory.createRgcBinBackedWaypoint(inUnitFacilityVisit.getUfvLastKnownPosition().getPosBin(), 
						inUnitFacilityVisit.getUfvLastKnownPosition().getPosAnchor());
				rgcUnit.getMutator().setLastKnownWaypoint(unitLastKnownWaypoint);
			}
			if(inUnitFacilityVisit.getPrimaryEqId() != null) {
				rgcUnit.getMutator().setUnitId(inUnitFacilityVisit.getPrimaryEqId());
			}
			rgcUnit.getMutator().setUnitLengthEnum(inUnitFacilityVisit.getBasicLength());
			rgcUnit.getMutator().setUnitLengthInMillimeters(getUnitLength(inUnitFacilityVisit.getUfvUnit()));
			// Only newly created units reach this add; a unit found by the scan is returned as is.
			if (!_rgcModel.getUnits().containsReference(rgcUnit)) {
				_rgcModel.getUnits().add(rgcUnit);
			}
		}
		return rgcUnit;
	}

	/**
	 * Fetched from Roastery on every call rather than cached, and the build path calls it twice
	 * for a rail load.
	 */
	protected RailManager getRailManager() {
		return (RailManager) Roastery.getBean("railManager");
	}

	/**
	 * @return Control Finder entity
	 */
	protected IControlFinder getControlFinder(){
		// Also resolved from Roastery on each call; createRgcMoveForOngoingMove uses it once per
		// CHE.
		return (IControlFinder)Roastery.getBean("controlFinder");
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}
	
	/**
	 * Shared by every instance; getLogger returns it, so logging through getLogger and direct
	 * LOGGER calls write to the same logger.
	 */
	protected static final Logger LOGGER = Logger.getLogger(RgcOngoingMoveComponent.class);

	/**
	 * Set in beforeProcess from the context's model. doRun iterates this set and skips the run
	 * with a warning when it is null or empty.
	 */
	protected IndexSet<IRgcWorker> _registeredWorkers;
	protected IRgcModel _rgcModel;
	protected RgcModelMediator _modelMediator;
	protected IRgcWaypointFactory _waypointFactory;
}
