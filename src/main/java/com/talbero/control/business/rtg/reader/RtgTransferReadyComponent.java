/*
 * Marks included candidate moves whose truck may start the transfer. doRun picks one of two paths
 * from the config. When dispatch to a truck in the transfer zone is allowed, any truck at the TP
 * or in the TZ that sits in the transfer zone's block qualifies. Otherwise only TP arrivals
 * qualify, and they must also be close enough and reachable by a single crane. For gate moves,
 * closeness compares the arrived exchange lane with the appointed one under the area's tolerance.
 * For other moves it compares bay indexes against the ASCDRT parameter. The setter must be called
 * before the run to take effect.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.LaneAssignmentSequenceEnum;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.List;
import java.util.Optional;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RtgTransferReadyComponent extends AbstractRtgDataProviderComponent {
	private static final Logger LOGGER = Logger.getLogger ( RtgTransferReadyComponent.class );

	/**
	 * Defaults to false; when true, lane tolerance is ignored and a road truck must stand on its
	 * appointed lane.
	 */
	protected boolean _roadTrucksMustUseAppointedExchangeLane;

	@Override
	protected void doRun () {
		if ( getConfigProvider ().isDispatchAllowedForTruckInTz () ) {
			setAllArrivedMovesReady ();

		} else {
			setTpArrivedMovesReady ();
		}
	}

	/**
	 * @param inEnabled if true, only trucks that are parked at their appointed lane will be ready for transfer
	 *                  if false, trucks can be parked within the exchange area's lane tolerance of the appointed lane
	 * @return the component, for chaining
	 */
	public RtgTransferReadyComponent setRoadTrucksMustUseAppointedExchangeLane ( boolean inEnabled ) {
		_roadTrucksMustUseAppointedExchangeLane = inEnabled;
		return this;
	}

	protected void setAllArrivedMovesReady () {
		// The INCLUDED state is passed as the filter, so only included moves reach the later
		// checks. The flag is only ever set to true here, never cleared.
		getCandidateMoves ().stream ()
				.filter ( IRtgCandidateMove.State.INCLUDED )
				.filter ( ( move ) -> ( move.isTruckArrivalStageAtTp () || move.isTruckArrivalStageInTz () ) )
				.filter ( this::isTruckInCorrectTz )
				.forEach ( this::setReadyForTransfer );
	}

	/**
	 * Needs only the same block; no bay-distance check is made on this path.
	 */
	protected boolean isTruckInCorrectTz ( IRtgCandidateMove inMove ) {
		return inMove.getTruckPosition ().isSameBlock ( inMove.getTransferZoneCoordinate () );
	}

	protected void setTpArrivedMovesReady () {
		// Streams run each move through all filters in turn. isTruckCloseEnough can move a road
		// move's start or end coordinate even when isTruckInCheRange later rejects that move.
		getCandidateMoves ().stream ()
				.filter ( IRtgCandidateMove.State.INCLUDED )
				.filter ( ITruckProperties::isTruckArrivalStageAtTp )
				.filter ( this::isTruckCloseEnough )
				.filter ( this::isTruckInCheRange )
				.forEach ( this::setReadyForTransfer );
	}

	protected boolean isTruckCloseEnough ( IRtgCandidateMove inMove ) {
		if ( inMove.isGateMove () ) {
			return isTruckCloseEnoughForRoadMoves ( inMove );
		}
		return isTruckCloseEnoughForInternalMoves ( inMove );
	}

	/**
	 * for road moves, truck has to be parked at the appointed exchange lane, or within the exchange area's lane tolerance of it
	 */
	protected boolean isTruckCloseEnoughForRoadMoves ( IRtgCandidateMove inMove ) {
		// Without the truck visit's exchange lane key, closeness cannot be judged, so the move is
		// reported as not ready.
		Optional<Long> exchangeLaneGkey = inMove.getTruck ().findResourceOptional ( ITruck.TRUCK_VISIT_EXCHANGE_LANE_GKEY );
		if ( !exchangeLaneGkey.isPresent () ) {
			LOGGER.error ( "readyForTransfer=false, could not find exchange lane for road truck " + inMove.getTruck () );
			return false;
		}

		ExchangeLane arrivedExchangeLane = getEntity ( ExchangeLane.class, exchangeLaneGkey.get () );
		ExchangeLane appointedExchangeLane = inMove.findResource ( IRtgCandidateMove.APPOINTED_EXCHANGE_LANE );

		// An exact lane match returns at once and leaves the move's coordinates untouched.
		if ( arrivedExchangeLane.equals ( appointedExchangeLane ) ) {
			return true;
		}

		ExchangeArea exchangeArea = arrivedExchangeLane.getXchlnXcharea ();
		if ( !exchangeArea.equals ( appointedExchangeLane.getXchlnXcharea () ) ) {
			if ( LOGGER.isDebugEnabled () ) {
				inMove.addAuditMessage (
						Level.DEBUG,
						"readyForTransfer=false, truck is in a different exchangeArea "
								+ "(currentArea=" + exchangeArea.getXchareaId () + ", appointedArea=" + appointedExchangeLane.getXchlnXcharea ().getXchareaId () + ')' );
			}
			return false;
		}

		// Tolerance is accepted only if a sequence type is set and the tolerance is non-null and
		// non-zero. For example, a tolerance of 0 forces the appointed lane.
		Integer tolerance = exchangeArea.getXchareaLaneAssignmentTolerance ();
		LaneAssignmentSequenceEnum sequenceType = exchangeArea.getXchareaLaneAssignmentSequence ();

		if ( _roadTrucksMustUseAppointedExchangeLane ||
				sequenceType == null || tolerance == null || tolerance == 0 ) {
			if ( LOGGER.isDebugEnabled () ) {
				inMove.addAuditMessage (
						Level.DEBUG,
						String.format ( "readyForTransfer=false, truck must be parked at appointedLane (currentLane=%s, appointedLane=%s, tolerance=%s, sequenceType=%s)",
										arrivedExchangeLane.getLaneId (), appointedExchangeLane.getLaneId (), tolerance, sequenceType ) );
			}
			return false;
		}

		if ( !isWithinTolerance ( exchangeArea, appointedExchangeLane, arrivedExchangeLane ) ) {
			if ( LOGGER.isDebugEnabled () ) {
				inMove.addAuditMessage (
						Level.DEBUG,
						String.format ( "readyForTransfer=false, truck is not within tolerance (currentLane=%s, appointedLane=%s, tolerance=%s, sequenceType=%s)",
										arrivedExchangeLane.getLaneId (), appointedExchangeLane.getLaneId (), tolerance, sequenceType ) );
			}
			return false;
		}

		// Reached only for a truck on a nearby lane, so the transfer point follows the truck
		// rather than the appointed lane.
		updateTransferPointToTruckLocation ( inMove );

		return true;
	}

	/**
	 * @param inExchangeArea the exchange area
	 * @param inLaneA        first lane
	 * @param inLaneB        second lane
	 * @return whether the locations of LaneA and LaneB are within tolerance of each other in the area's ascending lane order
	 */
	protected boolean isWithinTolerance ( @NotNull ExchangeArea inExchangeArea, @NotNull ExchangeLane inLaneA, @NotNull ExchangeLane inLaneB ) {
		// Lanes are always taken in ascending order, whatever sequence type the area has, and
		// positions are list indexes. With lanes L1..L4 and tolerance 2, L1 against L3 gives diff
		// 2 and passes, while L1 against L4 gives 3 and fails.
		List<ExchangeLane> orderedLanes = inExchangeArea.getOrderedLanes ( LaneAssignmentSequenceEnum.ASC );
		int indexA = orderedLanes.indexOf ( inLaneA );
		int indexB = orderedLanes.indexOf ( inLaneB );
		int diff = Math.abs ( indexA - indexB );
		// Unboxed to int; the caller has already rejected a null tolerance.
		int tolerance = inExchangeArea.getXchareaLaneAssignmentTolerance ();
		return diff <= tolerance;
	}

	protected void updateTransferPointToTruckLocation ( IRtgCandidateMove inMove ) {
		// An inbound move starts at the truck and an outbound move ends there; a move that is
		// neither keeps its coordinates.
		if ( inMove.isInbound () ) {
			inMove.setStartCoordinate ( inMove.getTruckPosition () );
			return;
		}
		if ( inMove.isOutbound () ) {
			inMove.setEndCoordinate ( inMove.getTruckPosition () );
			return;
		}
	}

	/**
	 * for inside moves, our and their bay number has to be close-enough (based on ASCDRT TOS-parameter)
	 */
	protected boolean isTruckCloseEnoughForInternalMoves ( IRtgCandidateMove inMove ) {
		ICoordinate truckCoordinate = inMove.getTruckPosition ();
		ICoordinate tzCoordinate = inMove.getTransferZoneCoordinate ();

		// A truck in another block is never close enough, whatever the bay numbers.
		if ( !truckCoordinate.isSameBlock ( tzCoordinate ) ) {
			return false;
		}

		// For example, truck bay index 12 against TZ bay index 10 gives diff 2, which passes when
		// the ASCDRT parameter is 2 or more.
		int diff = Math.abs ( truckCoordinate.getFirstBayIndex () - tzCoordinate.getFirstBayIndex () );
		return diff <= getConfigProvider ().getAscdrtParameter ();
	}

	protected boolean isTruckInCheRange ( IRtgCandidateMove inMove ) {
		ICoordinate stackCoordinate = inMove.getStowageBlockCoordinate ();
		ICoordinate truckCoordinate = inMove.getTruckPosition ();
		// One crane must reach both the stowage stack and the truck position, so two cranes each
		// covering one end do not count.
		return getRtgModel ().isAnySingleCraneAbleToAccess ( stackCoordinate, truckCoordinate );
	}

	protected void setReadyForTransfer ( IRtgCandidateMove inMove ) {
		inMove.setTruckReadyForTransfer ( true );
	}

}
