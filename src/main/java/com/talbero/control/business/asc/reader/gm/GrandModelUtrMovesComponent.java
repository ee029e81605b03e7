/*
 * Reads UTR work instructions as candidate moves and decides, for each one, whether to accept it
 * as it stands, accept it after computing waypoints and a target move time, or exclude it. doRun
 * takes each move through findAndSetExistingAscMove, then the gate in
 * isCandidateMoveForGrandModel, then maybeInclude, which sets the state, waypoints and time, and
 * finally updateMoveFields and acceptCandidateMove. Inbound moves are judged by move stage and
 * carry-CHE timestamps, and outbound moves by the ITV work assignment and dispatch time. In
 * decoupled operation, outbound moves also need an assigned chassis with a known position that is
 * not yet in the transfer zone.
 */
package com.talbero.control.business.asc.reader.gm;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The component responsible for reading UTR work instructions to populate the Grand Model structure.
 *
 */
public class GrandModelUtrMovesComponent extends AbstractGrandModelWorkInstructionComponent {

	/* (non-Javadoc)
	 * @see com.talbero.control.business.asc.reader.IAscModelComponent#getComponentId()
	 */
	@Override
	protected String getComponentId() {
		return COMPONENT_ID;
	}

	/* (non-Javadoc)
	 * @see com.talbero.control.business.asc.reader.gm.AbstractAscModelComponent#doRun(com.talbero.control.business.asc.reader.IAscModelReaderContext)
	 */
	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		_candidateMoveCollection = inContext.getCandidateMoves();
		for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
			// Runs before the check on the next line, which depends on whether the candidate
			// already has an AscMove entity.
			findAndSetExistingAscMove(m);

			// Moves already managed by the imminent dispatch scheduler are accepted as they are,
			// with no waypoint or target time computed here.
			if (m.hasAscMoveEntity() && m.getAscMoveEntity().isManagedByImminentDispatchScheduler()) {
				this.acceptCandidateMove(m);
			} else if (isCandidateMoveForGrandModel(m)) {
				maybeInclude(m);
				// maybeInclude marks the move included only when it found the transfer-side
				// waypoint and a time; otherwise the move is not accepted.
				if (m.isIncluded()) {
					updateMoveFields(m);
					acceptCandidateMove(m);
				}
			} else {
				// Reached when there is no IDR-managed entity and the gate below rejected the
				// move.
				m.setStateExcluded("Detected an AscMove which is not managed by IDR and not idenfified as a candidate for LT Scheduler.");
			}
		}

	}

	/**
	 * Returns true only for an inbound move whose container is not yet in the transfer zone, or an
	 * outbound move that passes the coupled or decoupled check. Every rejection in this method
	 * adds an audit message, apart from the two decoupled-path rejections that set the excluded
	 * state instead. Equal from and to positions are rejected before direction is considered.
	 */
	private boolean isCandidateMoveForGrandModel(ICandidateMove inCandidateMove) throws BizViolation {
		final WorkInstruction wi = inCandidateMove.getWorkInstruction();
		// not a candidate if from and to positions are equal
		if (excludeIfFromAndToPositionAreEqual(inCandidateMove)) {
			inCandidateMove.addAuditMessage("from and to positions are equal");
			return false;
		}

		// A work instruction that is neither inbound nor outbound falls through to the final
		// rejection.
		if (inCandidateMove.isWiInbound()) {
			// inbound containers already in the transfer zone are not candidates
			if (isContainerInTransferZone(wi, inCandidateMove)) {
				inCandidateMove.addAuditMessage("isCandidateMove: skipped inbound move, container is already in exchange lane.");
				return false;
			}
			inCandidateMove.addAuditMessage("isCandidateMove: accepted inbound move, container is not in exchange lane yet.");
			return true;
		}

		if (inCandidateMove.isWiOutbound()) {
			// Decoupled operation judges the move by its chassis, and coupled operation by the
			// collecting UTR.
			if (isDecoupledOperation()) {
				return isDecoupledOutboundMoveCandidateForGrandModel(inCandidateMove);
			} else {
				getLogger().debug("EC Parameter GENCHS indicates coupled operations");
				// if the UTR collecting the container is already in the transfer zone it isn't a candidate
				if (isCoupledUtrInTransferZoneToCollect(inCandidateMove, wi)) {
					inCandidateMove.addAuditMessage("skipped outbound move, UTR is already in exchange lane.");
					return false;
				}
				inCandidateMove.addAuditMessage("accepted outbound move, UTR is not in exchange lane yet.");
				return true;
			}
		}

		inCandidateMove.addAuditMessage("isCandidateMove: skipped outbound move, insufficient information on WI.");
		return false;
	}

	/**
	 * Needs a non-blank assigned chassis ID whose active facility visit has a last known position,
	 * and the chassis must not already be in the transfer zone. A missing chassis or position
	 * excludes the move outright instead of only adding an audit message.
	 */
	protected boolean isDecoupledOutboundMoveCandidateForGrandModel(ICandidateMove inCandidateMove) throws BizViolation {
		final WorkInstruction wi = inCandidateMove.getWorkInstruction();

		String wiAssignedChassis = wi.getWiAssignedChassId();
		// A whitespace-only ID such as "  " counts as missing and leads to the "wiAssignedChassis
		// is null" exclusion.
		if (wiAssignedChassis != null && !wiAssignedChassis.trim().isEmpty()) {
			LOGGER.debug("Assigned chassis: " + wiAssignedChassis);
			final UnitManager um = (UnitManager) Roastery.getBean("unitManager");
			final UnitFacilityVisit chassisUfv = um.findActiveUfvForUnitDigits(wiAssignedChassis);
			// A missing visit and a visit with no position both end in exclusion, and the message
			// includes the visit, which may print as null.
			final LocPosition chassisLastKnownPosition = chassisUfv != null ? chassisUfv.getUfvLastKnownPosition() : null;
			if (chassisLastKnownPosition == null) {
				inCandidateMove.setStateExcluded("chassis [" + wiAssignedChassis + "] last known position is null: " + chassisUfv);
				return false;
			}

			// skip if the chassis is already in the transfer zone
			if (isChassisInTransferZoneToCollect(inCandidateMove, wi)) {
				inCandidateMove.addAuditMessage("isCandidateMove: skipped outbound move, chassis " + "to this move is already in exchange lane.");
				return false;
			}
			inCandidateMove.addAuditMessage("isCandidateMove: accepted outbound move, chassis is not in exchange lane yet: " + chassisUfv.getUfvLastKnownPosition());
			return true;
		} else {
			inCandidateMove.setStateExcluded("wiAssignedChassis is null");
			return false;
		}
	}

	/**
	 * Builds the start and end waypoints and a target move time from the work instruction, then
	 * marks the move included only on a path that found the transfer-side waypoint. The time is
	 * calculateTMTDate applied to a base timestamp and an offset from one of the getTMT methods.
	 * For example, a planned inbound move with a dispatch time uses that dispatch time and the
	 * offset 30. Paths without enough data only log, and they leave the move's state unchanged.
	 */
	@Nullable
	protected void maybeInclude(ICandidateMove inCandidateMove) {

		Date truckTMTDate = null;

		final WorkInstruction wi = inCandidateMove.getWorkInstruction();
		final UnitFacilityVisit ufv = wi.getWiUfv();
		final String equipmentId = ufv != null ? ufv.getPrimaryEqId() : null;
		final String wiCarryCheId = wi.getWiMoveHistory() != null ? wi.getWiMoveHistory().getMvhsCarryCheId() : null; // the carrying CHE of the move
		final WorkAssignment itvWa = wi.getWiItvWorkAssignment(); // the assignment information for the ITV
		final WiMoveStageEnum wiMoveStage = wi.getWiMoveStage();
		final Date wiDispatchTime = wi.getMvhsTimeCarryCheDispatch();
		final Date wiTimePut = wi.getMvhsTimePut();

		boolean includeThisMove = false;

		IAscWaypoint endWaypoint = null;
		IAscWaypoint startWaypoint = null;

		// Inbound moves need a carrying CHE. PLANNED uses the dispatch time, CARRY_UNDERWAY uses
		// the put time, and any other stage is only logged.
		if (isInbound(inCandidateMove)) {
			if (wiCarryCheId != null) {

				if (WiMoveStageEnum.PLANNED.equals(wiMoveStage)) {
					if (wiDispatchTime != null) {
						// destination will be a block location for inbound moves
						endWaypoint = _waypointFactory.createWaypointForLocPosition(inCandidateMove.getWiToPositionCached());

						// An origin already in the transfer zone is the start itself; otherwise
						// the transfer zone is estimated from the block destination.
						if (inCandidateMove.isWiOriginInTransferZone()) {
							// the origin is in the transfer zone, so it is the start waypoint
							startWaypoint = _waypointFactory.createWaypointForLocPosition(inCandidateMove.getWiFromPositionCached());

						} else {
							startWaypoint = findMostLikelyTransferZone(inCandidateMove, endWaypoint);
						}
						// With no start waypoint there is no transfer point, so the move is
						// excluded rather than left undecided.
						if (startWaypoint == null) {
							inCandidateMove.setStateExcluded("cannot locate a suitable transfer point");
						} else {
							// use MvhsTimeCarryCheDispatch to calculate TMT
							truckTMTDate = calculateTMTDate(wiDispatchTime, getTMTForInboundItvDispatched());
							includeThisMove = true;
							LOGGER.debug("maybeInclude: ForInboundItvDispatched: Tentative move time for inbound container:" + equipmentId + " is:" + truckTMTDate.toString());
						}
					} else {
						LOGGER.debug("maybeInclude: Could not calculate tentative move time for inbound container:" + equipmentId + " ,WI MvhsTimeCarryCheDispatch time is null): " + wiMoveStage.getKey());
					}
				} else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiMoveStage)) {
					if (wiTimePut != null) {
						// use the MvhsTimePut time to calculate TMT
						endWaypoint = _waypointFactory.createWaypointForLocPosition(inCandidateMove.getWiToPositionCached());

						// Same rule for choosing the start as in the planned branch, but the time
						// is based on the put time.
						if (inCandidateMove.isWiOriginInTransferZone()) {
							startWaypoint = _waypointFactory.createWaypointForLocPosition(inCandidateMove.getWiFromPositionCached());
						} else {
							startWaypoint = findMostLikelyTransferZone(inCandidateMove, endWaypoint);
						}
						if (startWaypoint == null) {
							inCandidateMove.setStateExcluded("cannot locate a suitable transfer point");
						} else {
							truckTMTDate = calculateTMTDate(wiTimePut, getTMTForInboundItvCarryUnderway());
							includeThisMove = true;
							LOGGER.debug("maybeInclude: ForInboundItvCarryUnderway: Tentative move time for inbound container:" + equipmentId + " is:" + truckTMTDate.toString());
						}
					} else {
						LOGGER.debug("maybeInclude: Could not calculate tentative move time for inbound container:" + equipmentId + " ,WI MvhsTimePut time is null): " + wiMoveStage.getKey());
					}
				} else {
					LOGGER.debug("maybeInclude: Could not calculate tentative move time for inbound container:" + equipmentId + " ,WI has carry che but move stage is (required..Planned or Carry Underway): " + wiMoveStage.getKey());
				}
			} else {
				LOGGER.debug("maybeInclude: Could not calculate tentative move time for inbound container:" + equipmentId + " ,WI does not have valid data to proceed.");
			}
		} else if (isOutbound(inCandidateMove)) {
			// Outbound moves need an ITV work assignment, a carrying CHE and a dispatch time. Here
			// the block is the source and the transfer zone is the destination.
			if (itvWa != null) {
				if (wiCarryCheId != null) {
					if (wiDispatchTime != null) {
						// source will be a block location for outbound moves
						startWaypoint = _waypointFactory.createWaypointForLocPosition(inCandidateMove.getWiFromPositionCached());
						if (inCandidateMove.isWiDestinationInTransferZone()) {
							endWaypoint = _waypointFactory.createWaypointForLocPosition(inCandidateMove.getWiToPositionCached());
						} else {
							// The destination transfer zone is estimated from the block start
							// waypoint when the destination is not already in a transfer zone.
							endWaypoint = findMostLikelyTransferZone(inCandidateMove, startWaypoint);
						}

						if (endWaypoint == null) {
							inCandidateMove.setStateExcluded("cannot locate a suitable transfer point");
						} else {
							truckTMTDate = calculateTMTDate(wiDispatchTime, getTMTForOutboundItvGotChassisForMove());
							includeThisMove = true;
							LOGGER.debug("maybeInclude: ForOutboundItvGotChassisForMove: Tentative move time for inbound container:" + equipmentId + " is:" + truckTMTDate.toString());
						}
					} else {
						LOGGER.debug("maybeInclude: Could not calculate tentative move time for outbound container:" + equipmentId + " ,WI MvhsTimeCarryCheDispatch time is null");
					}
				} else {
					LOGGER.debug("maybeInclude: Could not calculate tentative move time for outbound container:" + equipmentId + " ,WI does not have an internal truck assigned yet.");
				}
			} else {
				LOGGER.debug("maybeInclude: Could not calculate tentative move time for outbound container:" + equipmentId + " ,WI does not have work assignment created yet.");
			}
		}

		// Only paths that found the needed waypoints and a time reach this step, so the state,
		// waypoints and target time are set together.
		if (includeThisMove) {
			inCandidateMove.setStateIncluded("Including this UTR move.");
			inCandidateMove.setStartWaypoint(startWaypoint);
			inCandidateMove.setEndWaypoint(endWaypoint);
			if (truckTMTDate != null) {
				setTMTForMove(inCandidateMove, truckTMTDate);
			}
		}
	}

	/**
	 * Offset used for an inbound move whose truck has just been dispatched; it is the second
	 * argument to calculateTMTDate. Subclasses can override these offsets.
	 */
	protected int getTMTForInboundItvDispatched() {
		// just dispatched
		return 30;
	}

	/**
	 * Offset for an inbound move whose carry is underway, applied to the put time.
	 */
	protected int getTMTForInboundItvCarryUnderway() {
		return 20;
	}

	/**
	 * Offset for an outbound move, applied to the carry CHE dispatch time.
	 */
	protected int getTMTForOutboundItvGotChassisForMove() {
		return 20;
	}


	/**
	 * Returns the same target time that maybeInclude stored through setTMTForMove.
	 */
	@Override
	protected Date getHolisticTargetTime(ICandidateMove inMove) {
		return getTMTForMove(inMove);
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger(GrandModelUtrMovesComponent.class);

	/**
	 * Value returned by getComponentId.
	 */
	private static final String COMPONENT_ID = "UTR_MOVE_COMPONENT_ID";

	private ICandidateMoveCollection _candidateMoveCollection;

}
