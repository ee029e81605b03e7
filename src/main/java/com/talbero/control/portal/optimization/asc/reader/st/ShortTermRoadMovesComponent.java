/*
 * Turns gate work instructions into candidate ASC moves for the short-term horizon. doRun takes
 * each candidate from the WI query, binds an ASC move entity and runs maybeInclude. maybeInclude
 * checks the truck visit and then classifies the truck's stage from its exchange lane. A move is
 * included only when the truck is in a lane of one of the ASC blocks and both the origin and the
 * destination lie in ASC blocks. Deliveries still travelling in the yard are deferred with a start
 * waypoint, and every other case is excluded with a reason. Included moves get their ASC move
 * fields filled and are accepted.
 */
package com.talbero.control.portal.optimization.asc.reader.st;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShortTermRoadMovesComponent extends AbstractWorkInstructionComponent {

	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
			final WorkInstruction wi = m.getWorkInstruction();
			// The entity is bound before inclusion is decided, so excluded and deferred candidates
			// also carry an ASC move.
			final AscMove ascMove = findOrCreateAscMove(wi);
			m.setAscMoveEntity(ascMove);
			maybeInclude(m);
			if (m.isIncluded()) {
				// Included state is set only in handleTruckInExchangeLane, which also sets both
				// waypoints, and updateAscMoveFields dereferences them.
				assertNotNull("must have start waypoint", m.getStartWaypoint());
				assertNotNull("must have end waypoint", m.getEndWaypoint());
				updateAscMoveFields(m);
				acceptCandidateMove(m);
			}
		}
	}

	protected void maybeInclude(ICandidateMove inMove) {
		final WorkInstruction wi = inMove.getWorkInstruction();

		// The checks stop at the first failure and each leaves its reason on the move: a visit
		// gkey, its details, a next stage equal to yard ignoring case, and an OK status are all
		// required before the lane is examined.
		if (wi.getWiTvGkey() == null) {
			inMove.setStateExcluded("no Truck Transaction gkey");
			return;
		}

		final TruckVisitDetails tvDetails = getTvDetails(wi);
		if (tvDetails == null) {
			inMove.setStateExcluded("truck visit details were not found");
			return;
		}

		final String nextStageId = tvDetails.getTvdtlsNextStageId();
		if (nextStageId == null) {
			inMove.setStateExcluded("truck visit details nextStageId is null");
			return;
		}

		if (!"yard".equalsIgnoreCase(nextStageId)) {
			inMove.setStateExcluded("nextStageId is something other than 'yard': " + nextStageId);
			return;
		}

		if (!TruckVisitStatusEnum.OK.equals(tvDetails.getTvdtlsStatus())) {
			inMove.setStateExcluded("truck visit status is not 'OK': " + tvDetails.getTvdtlsStatus());
			return;
		}

		// getTruckStage looks the truck visit details up again, and it is reached only after the
		// lookup above has found them.
		final String truckStage = getTruckStage(inMove);
		inMove.addAuditMessage(Level.DEBUG, "road move truck stage: " + truckStage);

		// The String switch compares by value against the stage constants, and getTruckStage as
		// shown returns only those constants, so the default branch matters only if it is
		// overridden.
		switch (truckStage) {
		case TRUCK_STAGE_IN_YARD:
			handleTruckInYard(inMove);
			break;
		case TRUCK_STAGE_READY_IN_EXCHANGE_LANE:
			handleTruckInExchangeLane(inMove);
			break;
		case TRUCK_STAGE_DEPARTED_EXCHANGE_LANE:
			inMove.setStateExcluded("truck has departed exchange lane");
			break;
		default:
			final String message = "cannot determine truck stage, move is excluded by default";
			inMove.setStateExcluded(message);
			inMove.addAuditMessage(Level.ERROR, message);
			break;
		}
	}

	protected void handleTruckInYard(ICandidateMove inMove) {
		final WorkInstruction wi = inMove.getWorkInstruction();
		// A delivery is deferred with a waypoint at the WI from-position so it can be planned
		// ahead, while a receival is simply excluded until its truck reaches the lane.
		final boolean delivery = wi.isGateDelivery();
		if (delivery) {
			final LocPosition fromPosition = inMove.getWiFromPositionCached();
			final String message = "truck delivery is in yard but not yet at the exchange lane... marking it deferred";
			final IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(fromPosition);
			inMove.setStateDeferred(message, startWaypoint);
		} else {
			final String message = "truck receival is in yard but not yet at the exchange lane... marking it excluded";
			inMove.setStateExcluded(message);
		}
	}

	protected void handleTruckInExchangeLane(ICandidateMove inMove) {
		final WorkInstruction wi = inMove.getWorkInstruction();
		final LocPosition wiFromPosition = inMove.getWiFromPositionCached();
		final LocPosition wiToPosition = inMove.getWiToPositionCached();

		// The destination is checked before the origin, so a move that fails both reports only the
		// destination.
		if (!inMove.isWiDestinationInAscBlock()) {
			inMove.setStateExcluded("to position not in asc stack blocks: " + wiToPosition);
			return;
		}

		if (!inMove.isWiOriginInAscBlock()) {
			inMove.setStateExcluded("from position not in asc stack blocks: " + wiFromPosition);
			return;
		}

		// The visit gkey is non-null here because maybeInclude already excluded moves without one.
		inMove.setOptionalProperty("TRANSPORT_ID", wi.getWiTvGkey().toString());
		// The sequence is stored only when it is positive: a missing transaction or sequence gives
		// -1, and a sequence of 0 is left out as well.
		final int tranSeq = getTruckTranSequence(wi);
		if (tranSeq > 0) {
			inMove.setOptionalProperty("TRANSPORT_SEQUENCE", tranSeq);
		}
		// The state and both waypoints are set together, which is what doRun's assertions rely on.
		inMove.setStateIncluded("truck is in exchange lane");
		inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wiFromPosition));
		inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(wiToPosition));
	}

	// -- Code relating to insuring ASCMOVE fields have sane values

	@SuppressWarnings("deprecation")
	protected void updateAscMoveFields(ICandidateMove inMove) {
		// Runs only for included moves and overwrites the entity's block, work instruction,
		// horizon, stacks, tiers, transfer type, purpose and interchange time on every pass.
		final WorkInstruction wi = inMove.getWorkInstruction();
		final AscMove ascMove = inMove.getAscMoveEntity();

		ascMove.setAscmoveYard(_yard);
		ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
		ascMove.setAscmoveWorkInstructionGkey(wi.getWiGkey());
		ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);

		final IAscWaypoint startWaypoint = inMove.getStartWaypoint();
		// The bin gkeys are cast to Long and the tier indexes widened to long to match the entity
		// setters.
		ascMove.setAscmoveOriginYardStackGkey((Long) startWaypoint.getBinGkey());
		ascMove.setAscmoveOriginTier((long) startWaypoint.getCoordinates().getTierIndex());

		final IAscWaypoint endWaypoint = inMove.getEndWaypoint();
		ascMove.setAscmoveDestYardStackGkey((Long) endWaypoint.getBinGkey());
		ascMove.setAscmoveDestTier((long) endWaypoint.getCoordinates().getTierIndex());

		ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.SYNC_SOFT);

		// The purpose follows the end waypoint: ending in the main stowage block gives
		// TRANSFER_IN, and anything else gives TRANSFER_OUT.
		final WaMovePurposeEnum movePurposeEnum = findMovePurpose(inMove);
		ascMove.setAscmovePurpose(movePurposeEnum);

		final Date transferTime = findTransferTime(inMove);
		ascMove.setAscmoveInterchangeTime(transferTime);
		ascMove.setAscmoveIsInitiated(Boolean.FALSE);
	}

	protected WaMovePurposeEnum findMovePurpose(ICandidateMove inMove) {
		return isInbound(inMove) ? WaMovePurposeEnum.TRANSFER_IN : WaMovePurposeEnum.TRANSFER_OUT;
	}

	protected boolean isInbound(ICandidateMove inMove) {
		// Only the destination decides the direction; the origin is not examined.
		return inMove.getEndWaypoint().isInMainStowageBlock();
	}

	// -- Code relating to production of data for options fields

	protected int getTruckTranSequence(@NotNull WorkInstruction inWorkInstruction) {
		// -1 marks a missing transaction or sequence number, and callers treat any value not above
		// zero as absent.
		int invalidSequence = -1;

		if (inWorkInstruction.getWiTranGkey() != null) {
			final TruckTransaction tran = getTruckTransaction(inWorkInstruction);
			// Nested ternary: a null transaction gives -1, a null sequence number gives -1, and
			// otherwise the number's int value, so a stored sequence of 3 returns 3.
			return tran != null ? tran.getTranSeqNbr() != null ? tran.getTranSeqNbr().intValue() : invalidSequence : invalidSequence;
		}

		LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] has no Truck Transaction gkey");
		return invalidSequence;
	}

	// -- Workhorse methods --

	@Nullable
	protected TruckTransaction getTruckTransaction(WorkInstruction inWi) {
		if (inWi.getWiTranGkey() == null) {
			return null;
		}
		return (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, inWi.getWiTranGkey());
	}

	@Nullable
	protected TruckVisitDetails getTvDetails(WorkInstruction inWi) {
		if (inWi.getWiTvGkey() == null) {
			return null;
		}
		// Two lookups: the carrier visit by the WI's visit gkey, then the details by that visit's
		// details gkey; the result is null when the WI has no visit gkey or the visit is not
		// found.
		CarrierVisit truckVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, inWi.getWiTvGkey());
		if (truckVisit != null) {
			return (TruckVisitDetails) Roastery.getHibernateApi().get(TruckVisitDetails.class, truckVisit.getCvCvd().getCvdGkey());
		}
		return null;
	}

	protected String getTruckStage(ICandidateMove inMove) {
		final WorkInstruction wi = inMove.getWorkInstruction();
		final Serializable wiGkey = wi.getWiGkey();

		final TruckVisitDetails truckVisitDetails = getTvDetails(wi);
		final ExchangeLane exchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
		// The stages are tested in order: no lane, a lane outside the ASC blocks, no lane-in time,
		// or this carrier not being in the lane each mean the truck is still in the yard.
		if (exchangeLane == null) {
			LOGGER.debug("wiGkey=" + wiGkey + ", exchange lane is null");
			return TRUCK_STAGE_IN_YARD;
		}

		boolean truckAtThisBlock = isExchangeLaneInThisBlock(exchangeLane);
		if (!truckAtThisBlock) {
			LOGGER.debug("wiGkey=" + wiGkey + ", truck is in not yet in exchange lane");
			return TRUCK_STAGE_IN_YARD;
		}

		final Date laneInTime = exchangeLane.getLaneInLaneTime();
		if (laneInTime == null) {
			LOGGER.debug("wiGkey=" + wiGkey + ", lane in time is null");
			return TRUCK_STAGE_IN_YARD;
		}

		if (!exchangeLane.isCarrierInLane(truckVisitDetails.getCvdCv())) {
			LOGGER.debug("wiGkey=" + wiGkey + ", carrier is not in lane");
			return TRUCK_STAGE_IN_YARD;
		}

		// Once a lane-in time exists, a cleared time at or after it means the truck has departed,
		// while a null cleared time or one before it means ready; for example, in at 10:00 and
		// cleared at 09:50 gives ready, and cleared at 10:05 gives departed.
		final Date laneClearedTime = exchangeLane.getLaneClearedTime();
		if (laneClearedTime == null) {
			LOGGER.debug("wiGkey=" + wiGkey + ", laneInTime=" + laneInTime + ", laneClearedTime = null, " + "TRUCK_STAGE_READY_IN_EXCHANGE_LANE");
			return TRUCK_STAGE_READY_IN_EXCHANGE_LANE;
		} else if (!laneClearedTime.before(laneInTime)) {
			LOGGER.debug("wiGkey=" + wiGkey + ", laneInTime=" + laneInTime + ", laneClearedTime=" + laneClearedTime + ", " + "TRUCK_STAGE_DEPARTED_EXCHANGE_LANE");
			return TRUCK_STAGE_DEPARTED_EXCHANGE_LANE;
		} else {
			LOGGER.debug("wiGkey=" + wiGkey + ", laneInTime=" + laneInTime + ", laneClearedTime=" + laneClearedTime + ", " + "TRUCK_STAGE_READY_IN_EXCHANGE_LANE");
			return TRUCK_STAGE_READY_IN_EXCHANGE_LANE;
		}
	}

	protected boolean isExchangeLaneInThisBlock(final ExchangeLane inExchangeLane) {
		// The yard bin model comes from a context property, and the lane counts as this block's
		// only when its exchange area id names a stack block contained in _ascBlocks.
		final YardBinModel yardBinModel = (YardBinModel) getContext().getOptionalProperty("YARD_BIN_MODEL_ENTITY");

		// A lane with no exchange area, or an area with a null id, is treated as outside the ASC
		// blocks.
		final String exchangeAreaId = inExchangeLane.getXchlnXcharea() != null ? inExchangeLane.getXchlnXcharea().getXchareaId() : null;
		if (exchangeAreaId != null) {
			final StackBlock exchangeLaneBlock = StackBlock.findStackBlock(yardBinModel, exchangeAreaId);
			if (_ascBlocks.contains(exchangeLaneBlock)) {
				return true;
			}
		}

		return false;
	}

	protected Date findTransferTime(ICandidateMove inMove) {
		final WorkInstruction wi = inMove.getWorkInstruction();

		Date transferTime = null;

		final TruckVisitDetails truckVisitDetails = getTvDetails(wi);
		assertNotNull("The truck visit details for the wi with gkey " + wi.getWiGkey() + " is null", truckVisitDetails);

		// Only included moves get here, and those reached READY_IN_EXCHANGE_LANE, so the lane
		// exists and is not cleared since the lane-in time.
		if (TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus())
				&& "yard".equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {

			final ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();

			final Date laneInTime = wiExchangeLane.getLaneInLaneTime();
			final Date laneClearedTime = wiExchangeLane.getLaneClearedTime();
			// This uses the same rule as getTruckStage, so the lane-in time is taken only while
			// the lane has not been cleared since lane-in.
			if (laneClearedTime == null || laneClearedTime.before(laneInTime)) {
				transferTime = laneInTime;
			}
		}

		// Any failed status, stage or lane check falls through to the default here instead of
		// returning null.
		if (transferTime == null) {
			LOGGER.warn("findTransferTimeForGateMove fails to find transfer time, using default value");
			transferTime = getDefaultTransferTimeForUnknownCases(); // make it always available
		}

		return transferTime;
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected String getComponentId() {
		return COMPONENT_ID;
	}

	// -- Fields

	private static final Logger LOGGER = Logger.getLogger(ShortTermRoadMovesComponent.class);
	private static final String COMPONENT_ID = "ROAD_MOVE_COMPONENT";

	/**
	 * These are the stage values returned by getTruckStage and matched by value in maybeInclude's
	 * switch.
	 */
	protected static final String TRUCK_STAGE_DEPARTED_EXCHANGE_LANE = "TRUCK_STAGE_DEPARTED_EXCHANGE_LANE";
	protected static final String TRUCK_STAGE_READY_IN_EXCHANGE_LANE = "TRUCK_STAGE_READY_IN_EXCHANGE_LANE";
	protected static final String TRUCK_STAGE_IN_YARD = "TRUCK_STAGE_IN_YARD";
}
