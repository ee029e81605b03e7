/*
 * Marks gate (road) candidate moves as urgent once enough minutes have passed since their truck
 * entered the yard. doRun reads two minute thresholds from the config provider, keeps only gate
 * moves that have an entered-yard time and a positive transaction sequence number, and passes each
 * one to markIfUrgent. The allowed wait grows with the truck transaction's sequence number, and
 * the result is stored as a flag on the move.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.road.business.model.TruckTransaction;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RtgRoadTruckDelayComponent extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(RtgRoadTruckDelayComponent.class);

	/**
	 * These hold minutes from configuration and stay unset until doRun reads them; markIfUrgent
	 * relies on doRun having set both.
	 */
	protected Long _firstMoveBecomesUrgent;
	protected Long _subsequentMoveBecomesUrgent;
	protected PrecedenceModel _precedenceModel;

	/*
	 * configuration for two values:
	 * - when first road move becomes urgent,
	 * - when ii+ road move becomes urgent
	 */

	@Override
	protected void doRun() {
		_firstMoveBecomesUrgent = getConfigProvider().getMinutesForFirstRoadMoveBecomesUrgent();
		// A null or zero first-move threshold turns the whole component off: no move is marked,
		// and the subsequent threshold is never read.
		if (_firstMoveBecomesUrgent == null || _firstMoveBecomesUrgent.equals(0L)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("MinutesForFirstRoadMoveBecomesUrgent is not set, getMinutesForFirstRoadMoveBecomesUrgent returns " + _firstMoveBecomesUrgent);
			}
			return;
		}

		_subsequentMoveBecomesUrgent = getConfigProvider().getMinutesForSubsequentRoadMoveBecomesUrgent();
		if (_subsequentMoveBecomesUrgent == null || _subsequentMoveBecomesUrgent == 0L) {
			LOGGER.warn("MinutesForSubsequentRoadMoveBecomesUrgent is not set, getMinutesForSubsequentRoadMoveBecomesUrgent returns " + _subsequentMoveBecomesUrgent +
					", MinutesForFirstRoadMoveBecomesUrgent value will be used instead");
			// Falling back to the first-move value means every later transaction also adds that
			// same number of minutes.
			_subsequentMoveBecomesUrgent = _firstMoveBecomesUrgent;
		}
		getCandidateMoves()
				.stream()
				.filter(IRtgMoveCommon::isGateMove)
				.filter(m -> m.getMove().<Long>getValue(IRtgMove.OTR_ENTERED_YARD_TIME) != null)
				.filter(m -> {
					// This looks up the truck transaction again for each move; a null or
					// non-positive sequence number drops the move, so markIfUrgent always sees a
					// number of 1 or more.
					Integer trxSequenceNo = getTransactionSequenceNumber(m);
					return trxSequenceNo != null && trxSequenceNo > 0;
				})
				.forEach(this::markIfUrgent);
	}

	protected void markIfUrgent(IRtgCandidateMove inMove) {
		Date gateInTime = new Date(inMove.getMove().<Long>getValue(IRtgMove.OTR_ENTERED_YARD_TIME));
		Integer trxSequenceNo = getTransactionSequenceNumber(inMove);
		//trxSequenceNo >= 1, if == 1 -> first truck, go with the _firstMoveBecomesUrgent, if > 1 add subsequent value
		int moveBecomesUrgentAfterMins = (int) (_firstMoveBecomesUrgent + (trxSequenceNo - 1) * _subsequentMoveBecomesUrgent);
		Date moveBecomesUrgentAfterTime = DateUtils.addMinutes(gateInTime, moveBecomesUrgentAfterMins);
		Date referenceDate = getRtgModel().getReferenceDate();

		// The test is strictly after, so a reference date equal to the threshold does not make the
		// move urgent.
		if (referenceDate.after(moveBecomesUrgentAfterTime)) {
			// Only TRUE is ever written; a move that is not urgent keeps whatever value it already
			// had.
			inMove.getMove().putValue(IRtgMove.URGENT_ROAD_MOVE, Boolean.TRUE);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("The move " + inMove + " is urgent, expected start : " + moveBecomesUrgentAfterTime + " is before " + referenceDate);
			}
		} else if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("The move " + inMove + " is NOT urgent, expected start : " + moveBecomesUrgentAfterTime + " is after " + referenceDate);
		}
	}

	protected Integer getTransactionSequenceNumber(@NotNull IRtgCandidateMove inCandidateMove) {
		// The transaction is read from the candidate's stored values with a null default, so a
		// move with no stored transaction gives null rather than an error.
		TruckTransaction transaction = (TruckTransaction) inCandidateMove.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null);
		if (transaction == null) {
			return null;
		}
		return transaction.getTranSeqNbr();
	}
}
