/*
 * Attaches a truck object to each non-intrastack RTG candidate move and fills in its position,
 * arrival times or in-transit state. Gate moves get road trucks built from truck visit details and
 * the appointed exchange lane. Other moves get terminal trucks built from the CHE that carries the
 * move's carry work instruction. Trucks are cached in two MultiKeyMaps, so moves with the same
 * instruction type and the same CHE or truck visit share one truck object. After every move has
 * been paired, included gate moves whose truck is not dispatched are excluded.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.rtg.RtgUtils;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.util.Predicates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds truck info to rtg candidate moves.
 */
public class RtgTruckComponent extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(RtgTruckComponent.class);

	/**
	 * Maps (instruction type, CHE gkey) to a terminal truck, created on first lookup. Later moves
	 * with the same key reuse that object, so its position and arrival times come from the move
	 * that created it.
	 */
	protected MultiKeyMap _terminalTrucks = new MultiKeyMap();
	/**
	 * Maps (instruction type, truck visit gkey) to a road truck; a second move of the same truck
	 * visit and instruction type gets the same object.
	 */
	protected MultiKeyMap _roadTrucks = new MultiKeyMap();

	@Override
	protected void doRun() {
		// Gate moves take the road-truck path; all other moves take the terminal-truck path, which
		// needs a carry work instruction.
		for (final IRtgCandidateMove move : getCandidateMoves(filter())) {
			if (move.isGateMove()) {
				updateRoadTruckInfo(move);
			} else {
				updateTerminalTruckInfo(move);
			}
		}

		//Exclude moves for trucks that have not been dispatched. This filter must be done after all the trucks are added to moves in order to mark trucks that have been used
		excludeMovesIfTruckIsNotDispatched();
	}

	/**
	 * Reused by the exclusion step so that both passes consider the same set of moves.
	 */
	protected Predicate<IRtgCandidateMove> filter() {
		return Predicates.not(IRtgMoveCommon::isIntrastack);
	}

	protected void excludeMovesIfTruckIsNotDispatched() {
		// Narrows to moves that are still included, are gate moves and have an undispatched truck.
		// Terminal-truck moves are never excluded here.
		Predicate<IRtgCandidateMove> predicate = filter()
				.and(IRtgCandidateMove.State.INCLUDED)
				.and(IRtgMoveCommon::isGateMove)
				.and(m -> !m.isTruckDispatched());

		for (final IRtgCandidateMove move : getCandidateMoves(predicate)) {
			move.setStateExcluded(Level.DEBUG, "truck is not dispatched " + move.getTruck());
		}
	}

	protected void updateTerminalTruckInfo(final IRtgCandidateMove inMove) {
		// A move without a carry work instruction, or whose instruction has no carrying CHE, gets
		// neither a carry CHE nor a truck.
		final Che carryChe = findCarryCheMaybeNull(inMove);
		if (carryChe == null) {
			// don't have any work instructions, so no carry che
			return;
		}
		// Has to run before findOrCreateTerminalTruck, which reads the carry CHE back from the
		// move to build its lookup key.
		inMove.setCarryChe(carryChe);

		final ITruck truck = findOrCreateTerminalTruck(inMove);
		inMove.addAuditMessage(Level.DEBUG, "pairing move to truck " + truck);
		inMove.setTruck(truck);
	}

	protected Che findCarryCheMaybeNull(final IRtgCandidateMove inMove) {
		final WorkInstruction carryWi = inMove.getCarryWi();
		return carryWi == null ? null : carryWi.getWiItv();
	}

	//only create one truck per Che per direction
	protected ITruck findOrCreateTerminalTruck(final IRtgCandidateMove inMove) {
		final Che carryChe = inMove.getCarryChe();
		final MultiKey lookupKey = new MultiKey(inMove.getInstructionType(), carryChe.getCheGkey());
		ITruck truck = (ITruck)_terminalTrucks.get(lookupKey);
		if (truck == null) {
			// The truck's state is derived from this first move's direction and job step state,
			// even if later moves sharing the key differ.
			truck = createTerminalTruck(inMove, inMove.isInbound());
			_terminalTrucks.put(lookupKey, truck);
		}
		return truck;
	}

	protected ITruck findOrCreateRoadTruck(final IRtgCandidateMove inMove) {
		TruckVisitDetails tvd = (TruckVisitDetails) inMove.findResource(IRtgCandidateMove.TRUCK_VISIT_DETAILS);
		final MultiKey lookupKey = new MultiKey(inMove.getInstructionType(), tvd.getCvdGkey());
		ITruck truck = (ITruck)_roadTrucks.get(lookupKey);
		if (truck == null) {
			// The name is built from the visit gkey; for example, gkey 42 gives "TruckVisit:42".
			// No position is stored on this truck here.
			truck = new BasicTruck("TruckVisit:" + tvd.getCvdGkey());
			_roadTrucks.put(lookupKey, truck);
		}
		return truck;
	}

	protected ITruck createTerminalTruck(final IRtgCandidateMove inMove,
										 final boolean inIsInbound) {
		final Che carryChe = inMove.getCarryChe();
		LOGGER.debug("creating " + (inIsInbound ? "inbound" : "outbound") + " truck for " + carryChe);
		// Name, pool, CHE gkey and auto-truck flag are always set. Position and arrival are set
		// only for the job step states tested below.
		final BasicTruck truck = new BasicTruck(carryChe.getCheShortName());

		truck.setTruckChePoolName(carryChe.getChePool().getPoolName());
		truck.putValue(ITruck.TERMINAL_TRUCK_CHE_GKEY, carryChe.getCheGkey());
		truck.setIsAutoTruck(carryChe.isAutoTruck());

		final CheJobStepStateEnum jss = carryChe.getCheJobStepStateEnum();
		final AbstractBin truckPosBin = getTruckPosBinMaybeNull(carryChe.getCheLastKnownLocPos());

		// Inbound needs state TOROWTODROPCNTR and a container already being carried; outbound
		// needs TOROWTOCOLLECTCNTR. An inbound CHE in TOROWTODROPCNTR that is not carrying the
		// container falls to the else branch and, because it does not match ATROWTODROPCNTR
		// either, gets no position or transit flag.
		if (inIsInbound ?
				CheJobStepStateEnum.TOROWTODROPCNTR.equals(jss) && inMove.getCarryWi().isBeingCarried() :
				CheJobStepStateEnum.TOROWTOCOLLECTCNTR.equals(jss)) {
			//truck is before (land side) and driving towards it

			//if in transit set and return
			if (truckPosBin == null) {
				LOGGER.debug(truck + " in jss " + jss.getName() + " and is in transit");
				truck.setTruckInTransit();
				return truck;
			}

			//otherwise the truck may be in the TZ or in the TP
			final ICoordinate truckCoordinate = createTruckCoordinateMaybeNull(truckPosBin);
			if (truckCoordinate == null) {
				LOGGER.debug("could not find truck coordinate for " + carryChe + " setting truck in transit");
				truck.setTruckInTransit();
				return truck;
			}
			// The position is set before the level check, so a truck at an unexpected bin level
			// keeps its coordinate but is also flagged in transit.
			truck.setTruckPosition(truckCoordinate);

			//bin level 4 is the TP, bin level 2 is the TZ
			if (4L == truckPosBin.getBinLevel()) {
				LOGGER.debug("Truck " + truck + "to row in jss " + jss.getName() + " and is arrived at TP " + truckCoordinate);
				setTruckTpArrivalTime(truck, carryChe.getCheLastTime());
			} else if (2L == truckPosBin.getBinLevel()) {
				LOGGER.debug("Truck " + truck + "in jss " + jss.getName() + " and is arrived in TZ " + truckCoordinate);
				setTruckTzArrivalTime(truck, carryChe.getCheLastTime());
			} else {
				LOGGER.error("Truck " + carryChe
							+ " bin level " + truckPosBin.getBinLevel()
							+ " can not be used to set arrival");
				//just set as in transit
				truck.setTruckInTransit();
			}
		} else {
			// Any job step state other than these and the TOROW states above leaves the truck with
			// identity fields only.
			if (inIsInbound ? CheJobStepStateEnum.ATROWTODROPCNTR.equals(jss) :
					CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(jss)) {
				// Only a bin at level 4 (the TP) yields a coordinate. A CHE in the lane's TZ, at
				// level 2, gets null here and is treated as in transit.
				final ICoordinate truckCoordinate =
						createCoordinateWithExpectedBinLevel(carryChe.getCheLastKnownLocPos(),
															 4L);
				//not in a TP
				if (truckCoordinate == null) {
					inMove.addAuditMessage(Level.DEBUG, truck + " in jss " +
														jss.getName() +
														", but not in lane: " +
														carryChe.getCheLastKnownLocPos());
					//didn't get to the tp yet, just set to in transit
					truck.setTruckInTransit();
				} else {
					LOGGER.debug("Truck " + truck + "at row in jss " + jss.getName() + " and is arrived at TP " + truckCoordinate);

					// Unlike the TOROW branch, the arrival time here is the CHE's last job step
					// transition, not its last time.
					setTruckTpArrivalTime(truck, carryChe.getCheLastJobstepTransition());
					truck.setTruckPosition(truckCoordinate);
				}
			}
		}

		LOGGER.debug("Created Truck: " + truck);

		return truck;
	}

	protected void setTruckTpArrivalTime(@NotNull final ITruck inTruck, @Nullable final Date inArrivalTime) {
		Date theArrivalTime = inArrivalTime;
		// A missing time is logged as an error and replaced, so the truck always receives a
		// non-null arrival.
		if (theArrivalTime == null) {
			LOGGER.error("TP Arrival time is null, using reference date for arrival time: " + inTruck);
			theArrivalTime = getRtgModel().getReferenceDate();
		}

		inTruck.setTruckTpArrivalTime(theArrivalTime);
	}

	protected void setTruckTzArrivalTime(@NotNull final ITruck inTruck, @Nullable final Date inArrivalTime) {
		Date theArrivalTime = inArrivalTime;
		if (theArrivalTime == null) {
			LOGGER.error("TZ Arrival time is null, using reference date for arrival time: " + inTruck);
			theArrivalTime = getRtgModel().getReferenceDate();
		}

		inTruck.setTruckTzArrivalTime(theArrivalTime);
	}

	/**
	 * looks up the bin from the position and, if it has the expected bin level, returns the coordinate or null
	 *
	 * @param inTruckPosition truck position
	 * @param inBinLevel expected bin level
	 */
	protected ICoordinate createCoordinateWithExpectedBinLevel(final LocPosition inTruckPosition, long inBinLevel) {
		if (inTruckPosition == null) {
			LOGGER.warn("truck position is null");
			return null;
		}
		final AbstractBin posBin = inTruckPosition.getPosBin();
		if (posBin == null) {
			LOGGER.warn("truck position has a null bin: " + inTruckPosition);
			return null;
		}

		// A level mismatch returns null without logging; for example, a level-2 bin checked
		// against expected level 4 yields null.
		if (posBin.getBinLevel() != inBinLevel) {
			return null;
		}

		final IBinCoordinateProvider coordProvider = (IBinCoordinateProvider)findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
		final Optional<ICoordinate> truckCoord = coordProvider.getCoordinate(posBin.getAbnGkey());
		// A bin with no coordinate gives an empty Optional, which becomes null; a found coordinate
		// is moved to its ground tier.
		return truckCoord.map(ICoordinate::withGroundTier).orElse(null);
	}

	protected AbstractBin getTruckPosBinMaybeNull(final LocPosition inTruckPosition) {
		if (inTruckPosition == null) {
			LOGGER.warn("truck position is null");
			return null;
		}
		final AbstractBin posBin = inTruckPosition.getPosBin();
		if (posBin == null) {
			// A null bin is only logged at debug level and returned. In createTerminalTruck, that
			// null marks the truck in transit.
			LOGGER.debug("truck position has a null bin: " + inTruckPosition);
		}
		return posBin;
	}

	/**
	 * Returns the coordinate or null.
	 * This method is only called when the position is known.
	 */
	@Nullable
	protected ICoordinate createTruckCoordinateMaybeNull(@NotNull final AbstractBin inTruckPosBin) {
		final IBinCoordinateProvider coordProvider = (IBinCoordinateProvider)findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
		final Optional<ICoordinate> truckCoord = coordProvider.getCoordinate(inTruckPosBin.getAbnGkey());
		return truckCoord.map(ICoordinate::withGroundTier).orElse(null);
	}

	protected void updateRoadTruckInfo(@NotNull final IRtgCandidateMove inMove) {
		// If any of the three resources is missing, the move gets no truck at all, so the later
		// dispatch check does not see a paired truck for it.
		if (!inMove.containsKey(IRtgCandidateMove.TRUCK_VISIT_DETAILS) ||
				!inMove.containsKey(IRtgCandidateMove.TRUCK_TRANSACTION) ||
				!inMove.containsKey(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE)) {
			// move must have TVDTLS, TRUCK_TRANSACTION and APPOINTED_EXCHANGE_LANE separately
			// these are required to verify if the truck has arrived for move
			inMove.addAuditMessage(Level.DEBUG, "cannot update road truck info, required information is missing");
			return;
		}

		// The truck is paired before any arrival checks, so every early return below still leaves
		// the move with a truck.
		final ITruck truck = findOrCreateRoadTruck(inMove);
		inMove.setTruck(truck);

		// don't fetch the truck transaction if the truck has already arrived
		if (isTruckArrived(truck)) {
			inMove.addAuditMessage(Level.DEBUG, "truck has already arrived for a previous move");
			return;
		}

		final TruckTransaction truckTransaction = (TruckTransaction) inMove.findResource(IRtgCandidateMove.TRUCK_TRANSACTION);
		final TruckVisitDetails tvDetails = (TruckVisitDetails) inMove.findResource(IRtgCandidateMove.TRUCK_VISIT_DETAILS);

		final String nextStage = tvDetails.getTvdtlsNextStageId();

		// check non-volatile logic for truck arrived
		if (!RtgUtils.isTruckConsideredInYard(truckTransaction, tvDetails)) {
			inMove.addAuditMessage(Level.DEBUG, "truck is not yet in the yard, stage=" + nextStage + ' ' + tvDetails);
			return;
		}

		final TruckVisitStatusEnum status = tvDetails.getTvdtlsStatus();
		if (!TruckVisitStatusEnum.OK.equals(tvDetails.getTvdtlsStatus())) {
			inMove.addAuditMessage(Level.DEBUG, "truck visit status is not OK: " + status + ' ' + tvDetails);
			return;
		}

		final LocPosition truckPos = tvDetails.getTvdtlsPosition();
		final AbstractBin posBin = truckPos == null ? null : truckPos.getPosBin();
		// The visit is in the yard but has no bin, so the move is flagged in transit instead of
		// being given a position.
		if (truckPos == null || posBin == null) {
			inMove.setTruckInTransit();
			inMove.addAuditMessage(Level.DEBUG, "Truck " + truck + " is in yard, but not yet arrived at this RTG lane, position not found");
			return;
		}

		final IBinCoordinateProvider coordProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
		final Optional<ICoordinate> truckCoord = coordProvider.getCoordinate(posBin.getAbnGkey());
		final ICoordinate truckCoordinate = truckCoord.map(ICoordinate::withGroundTier).orElse(null);
		if (truckCoordinate == null) {
			inMove.setTruckInTransit();
			inMove.addAuditMessage(Level.DEBUG, "Truck " + truck + " is in yard, but not yet arrived at this RTG lane, coordinate not found");
			return;
		}

		// bin level 2 is the TZ
		if (2L == posBin.getBinLevel()) {
			inMove.setTruckPosition(truckCoordinate);
			inMove.addAuditMessage(Level.DEBUG, "Truck " + truck + " arrived at: " + truckPos);

			Date changedTime = tvDetails.getTvdtlsChanged();
			inMove.setTruckTzArrivalTime(changedTime);
			inMove.addAuditMessage(Level.DEBUG, "Truck " + truck + " tz arrival time: " + changedTime);
		} else {
			inMove.setTruckPosition(truckCoordinate);
			inMove.addAuditMessage(Level.DEBUG, "truck arrived at: " + truckCoordinate);

			final ExchangeLane truckVisitExchangeLane = tvDetails.getTruckExchangeLane();
			Date laneInTime = null;
			if (truckVisitExchangeLane != null) {
				// The exchange lane gkey is written onto the shared truck, so other moves of the
				// same visit see it.
				truck.putValue(ITruck.TRUCK_VISIT_EXCHANGE_LANE_GKEY, truckVisitExchangeLane.getLaneGkey());
				laneInTime = truckVisitExchangeLane.getLaneInLaneTime();
			}
			// Without an exchange lane or its in-lane time, the TP arrival falls back to the
			// model's reference date and an error-level audit message is added.
			if (laneInTime == null) {
				laneInTime = getRtgModel().getReferenceDate();
				inMove.addAuditMessage(Level.ERROR, "lane in time is null, using reference date " + laneInTime + " for TZ arrival time");
			}
			inMove.setTruckTpArrivalTime(laneInTime);
			inMove.addAuditMessage(Level.DEBUG, "truck tp arrival time: " + laneInTime);
		}
	}
}
