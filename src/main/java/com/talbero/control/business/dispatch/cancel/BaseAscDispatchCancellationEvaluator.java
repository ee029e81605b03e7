package com.talbero.control.business.dispatch.cancel;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This will contain utility methods that are common to all implementations of the {@link IAscDispatchCancellationEvaluator}
 * interface.
 *
 */
public class BaseAscDispatchCancellationEvaluator implements IAscDispatchCancellationEvaluator {

	/**
	 * Constructs a new instance of the evaluator with the given context data.
	 * @param inContext The context data; must not be null.
	 */
	public BaseAscDispatchCancellationEvaluator(@NotNull AscDispatchCancellationContext inContext) {
		_context = inContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	public AscDispatchCancellationResponse determineIfAscDispatchCancelRequired() {

		// Cancellation needs every gate below to pass in turn. Any failing gate returns a
		// non-cancelling response at once, and later gates are not evaluated.
		if (!isAscTransferringToAgv()) {
			return createResponseForNotCancelling();
		}

		if (!isTransferMoveDispatched()) {
			return createResponseForNotCancelling();
		}

		if (isAscTransferInLaden()) {
			return createResponseForNotCancelling();
		}

		if (isAgvParkedInTp()) {
			return createResponseForNotCancelling();
		}

		if (!alternativeAscMoveExists()) {
			return createResponseForNotCancelling();
		}

		// The ETA check runs before the wall-clock check, so when both would cancel, the response
		// carries REASON_ETA and the ETA-based delay.
		AscDispatchCancellationResponse etaResponse = isAscWaitTimeExpiredByAgvEta();
		if (etaResponse.shouldCancelDispatch()) {
			return etaResponse;
		}

		AscDispatchCancellationResponse timeResponse = isAscWaitTimeExpiredByCurrentTime();
		if (timeResponse.shouldCancelDispatch()) {
			return timeResponse;
		}

		return createResponseForNotCancelling();
	}

	/**
	 * Returns true if a transfer-in is dispatched and the container of the ASC's WI is being carried.
	 * @return True if the ASC is laden for a dispatched transfer-in.
	 */
	protected boolean isAscTransferInLaden() {

		WorkInstruction ascWi = _context.getAscWi();
		if (ascWi == null) {
			return false;
		}

		// Only a dispatched transfer-in counts as laden, so a carried container on a transfer-out
		// never blocks cancellation here.
		return _context.isTransferInDispatched() && ascWi.isBeingCarried();
	}

	/**
	 * Returns a non-null {@link AscDispatchCancellationResponse} instance to indicate if the ASC dispatch needs to be cancelled
	 * Cancellation is required if the AGV's ETA is later than the dispatch time by more than the configured time window.
	 * @return A non-null {@link AscDispatchCancellationResponse} instance.
	 */
	protected AscDispatchCancellationResponse isAscWaitTimeExpiredByAgvEta() {

		boolean etaBasedDispatchEnabled = _context.isEtaDispatchingEnabled();

		if (etaBasedDispatchEnabled) {
			WorkAssignment agvWa = _context.getItvWa();
			if (agvWa == null) {
				LOGGER.trace("isAscWaitTimeExpiredByAgvEta: No dispatch cancel required as AGV WA is null (" + _context.describeChe() + ")");
				return createResponseForNotCancelling();
			}

			// If both transfer flags are set, transfer-out wins and the AGV is expected at the
			// collect step. Otherwise the dispatched move is a transfer-in, so the AGV is expected
			// at the drop step.
			CheJobStepStateEnum jobStepState = _context.isTransferOutDispatched() ? CheJobStepStateEnum.TOROWTOCOLLECTCNTR : CheJobStepStateEnum.TOROWTODROPCNTR;
			Date agvEta = findJssEta(agvWa, jobStepState);

			LOGGER.trace("isAscWaitTimeExpiredByAgvEta: the AGV ETA found in the JSP is " + agvEta + " for " +
					agvWa.describeWa() + " and " + agvWa.getWorkassignmentChe() + " whose JSS is " + jobStepState + " (" + _context.describeChe() + ")");

			if (agvEta != null) {
				long agvEtaInMillis = agvEta.getTime();				
				// The window is held in seconds. For example, a 120 s window is 120000 ms;
				// dispatch at 1000000 ms with an ETA of 1150000 ms gives a delay of 150000 >
				// 120000, so the dispatch is cancelled.
				long configInMillis = TimeUnit.SECONDS.toMillis(_context.getDelayTimeWindow());
				Long dispatchTimeInMillis = _context.getDispatchTimeInMillis();

				// Without a recorded dispatch time no delay can be measured, so the ETA check
				// cannot request cancellation.
				if(dispatchTimeInMillis != null) {
					long delay = agvEtaInMillis - dispatchTimeInMillis;
					// The comparison is strict, so a delay exactly equal to the window does not
					// cancel. An ETA before the dispatch time gives a negative delay and never
					// cancels.
					if (delay > configInMillis) {
						LOGGER.debug("isAscWaitTimeExpiredByAgvEta: cancellation requested as the delay is " + delay +
								" for " + agvWa.describeWa() + " and " + agvWa.getWorkassignmentChe() + " whose JSS is " + jobStepState + " (" + _context.describeChe() + ")");
						return new AscDispatchCancellationResponse(_context, REASON_ETA, delay, true);
					}
				}
			}
		}

		LOGGER.trace("isAscWaitTimeExpiredByAgvEta: No dispatch cancel required");
		return createResponseForNotCancelling();
	}

	/**
	 * Returns the ETA as found in the JobStepProjection for the given AGV's WA and JSS
	 * @param inAgvWa The AGV's WA; must not be null.
	 * @param inJobStepState The JSS; must not be null.
	 * @return The ETA found in the JobStepProjection; may be null.
	 */
	protected Date findJssEta(@NotNull WorkAssignment inAgvWa, @NotNull CheJobStepStateEnum inJobStepState) {
		return JobStepProjection.findEta(inAgvWa.getWorkassignmentGkey(), inJobStepState);
	}

	/**
	 * Returns a non-null {@link AscDispatchCancellationResponse} instance to indicate if the ASC dispatch needs to be cancelled
	 * Cancellation is required if the wait is longer than the configured value.
	 * @return A non-null {@link AscDispatchCancellationResponse} instance.
	 */
	protected AscDispatchCancellationResponse isAscWaitTimeExpiredByCurrentTime() {
		long now = ArgoUtils.timeNowMillis();
		long configInMillis = TimeUnit.SECONDS.toMillis(_context.getDelayTimeWindow());
		Long dispatchTimeInMillis = _context.getDispatchTimeInMillis();
		if(dispatchTimeInMillis != null) {
			// For example, dispatch at 1000000 ms, now at 1200000 ms and a 120 s window give a
			// delay of 200000 > 120000, so the dispatch is cancelled.
			long delay = now - dispatchTimeInMillis;
			if (delay > configInMillis) {
				LOGGER.debug("isAscWaitTimeExpiredByCurrentTime: cancel requested as the delay is " + delay + " for " + _context.describeChe());
				return new AscDispatchCancellationResponse(_context, REASON_CURRENT_TIME, delay, true);
			}
		}

		LOGGER.trace("isAscWaitTimeExpiredByCurrentTime: No dispatch cancel required");
		return createResponseForNotCancelling();
	}

	/**
	 * Returns true if there is another productive move assigned to the ASC.
	 * @return True if another productive move exists.
	 */
	protected boolean alternativeAscMoveExists() {

		Long ascWiGkey = _context.getAscWiGkey();
 		// Returning false without a WI gkey makes the caller keep the dispatch, because no other
 		// move can be told apart from our own.
 		if (ascWiGkey == null) {
			LOGGER.trace("alternativeAscMoveExists: No dispatch cancel required because ASC WI is null for " + _context.describeChe());
			return false;
		}

		Collection<AscMove> movesForAsc = getAscMoveManager().findMovesByAsc(_context.getCheGkey());
		for (AscMove ascMove : movesForAsc) {

			Long wiGkey = ascMove.getAscmoveWorkInstructionGkey();
			// Moves with no WI can never count as an alternative.
			if (wiGkey == null) {
				continue;
			}

			// Ignore our own WI's move
			if (wiGkey.equals(ascWiGkey)) {
				continue;
			}

			// The first productive move found ends the scan; the order of the returned collection
			// does not affect the result.
			if (productiveAscMoveExists(ascMove)) {
				LOGGER.debug("alternativeAscMoveExists: another productive move exists, requesting cancel for " + _context.describeChe());
				return true;
			}
		}

		LOGGER.debug("alternativeAscMoveExists: no other productive move exists, cancellation not requested for " + _context.describeChe());
		return false;
	}

	/**
	 * Returns true if the given move is a productive move (not a rehandle). It also returns true if the
	 * given move is a rehandle related to the productive move.
	 * @param inAscMove The ASC move; must not be null.
	 * @return True if the given move is a productive move, or a rehandle related to the productive move.
	 */
	protected boolean productiveAscMoveExists(@NotNull AscMove inAscMove) {

		// This is either a inbound or outbound move
		if (inAscMove.isInbound() || inAscMove.isOutbound()) {
			LOGGER.trace("productiveAscMoveExists: " + inAscMove + " is inbound or outbound for " + _context.describeChe());
			return true;
		}

		// A rehandle counts only when its related WI moves between blocks; all other moves that
		// are neither inbound nor outbound are ignored.
		if (inAscMove.isRehandle() && isRelatedWiForRehandle(inAscMove)) {
			LOGGER.trace("productiveAscMoveExists: " + inAscMove + " is a Rehandle for a productive move assigned to " + _context.describeChe());
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the given move is a rehandle move, and its related WI is a productive move.
	 * @param inAscMove The move; must not be null. Must be a rehandle move.
	 * @return True if this move is a rehandle, and its related WI is a productive move.
	 */
	protected boolean isRelatedWiForRehandle(@NotNull AscMove inAscMove) {

		WorkInstruction relatedWi = inAscMove.getAscmoveRelatedWorkInstruction();
		if (relatedWi != null) {
			LocPosition toPos = relatedWi.getWiToPosition();
			LocPosition fromPos = relatedWi.getWiFromPosition();

			// The related WI counts as productive when its to and from positions are in different blocks.
			if (doPositionsBelongToDifferentBlocks(toPos, fromPos)) {
				LOGGER.trace("isRelatedWiForRehandle: " + inAscMove + " is a related WI for a Rehandle (" + _context.describeChe() + ")");
				return true;
			}
		}

		LOGGER.trace("isRelatedWiForRehandle: " + inAscMove + " is not a related WI for a Rehandle (" + _context.describeChe() + ")");
		return false;
	}

	/**
	 * Returns true if ASC is transferring container to or from an AGV.
	 * @return True if ASC is transferring container to or from an AGV.
	 */
	protected boolean isAscTransferringToAgv() {
		return _context.isAscTransferringToAgv();
	}

	/**
	 * Returns true if AGV is parked in the TP.
	 * @return True if AGV is parked in the TP.
	 */
	protected boolean isAgvParkedInTp() {

		// Further information on the dispatched AGV
		Che dispatchedAgv = _context.getItv();
		if (dispatchedAgv == null) {
			LOGGER.trace("isAgvParkedInTp: No AGV could be found related to the move for " + _context.describeChe());
			return false;
		}

		// AGV's last known position
		LocPosition dispatchedAgvLkp = dispatchedAgv.getCheLastKnownLocPos();

		// The AGV is not parked in the TP if its last known position is in a different block than the transfer TP.
		LocPosition transferTp = _context.getTransferTp();
		// If the AGV's last known position is in the same block as the transfer TP, it is treated
		// as parked and the dispatch is kept.
		if (doPositionsBelongToDifferentBlocks(transferTp, dispatchedAgvLkp)) {
			LOGGER.debug("isAgvParkedInTp: " + dispatchedAgv + " is not parked in the transfer TP " + transferTp + " (" + _context.describeChe() + ")");
			return false;
		}

		LOGGER.debug("isAgvParkedInTp: " + dispatchedAgv + " is parked in the transfer TP " + transferTp + " (" + _context.describeChe() + ")");
		return true;
	}

	/**
	 * Returns true if there a move dispatched to the ASC job. The move could be either transfer-in or transfer-out.
	 * @return True if there a move dispatched to the ASC job.
	 */
	protected boolean isTransferMoveDispatched() {
		return _context.isTransferInDispatched() || _context.isTransferOutDispatched();
	}

	/**
	 * Returns an instance of the {@link IAscMoveManager}
	 * @return An instance of the {@link IAscMoveManager}
	 */
	protected IAscMoveManager getAscMoveManager() {
		// The manager is looked up on each call, and subclasses may override this to supply
		// another manager.
		return (IAscMoveManager) Roastery.getBean("ascMoveManager");
	}

	/**
	 * Creates a response that does not request cancellation.
	 * @return A non-null {@link AscDispatchCancellationResponse} instance.
	 */
	protected AscDispatchCancellationResponse createResponseForNotCancelling() {
		// A non-cancelling response always carries a null reason and a zero delay.
		return new AscDispatchCancellationResponse(_context, null, 0L, false);
	}

	/**
	 * Returns true if both the passed in location positions belong to different blocks.
	 * @param inToPos The location position; may be null.
	 * @param inFromPos The location position; may be null.
	 * @return True if both the passed in location positions belong to different blocks.
	 */
	protected boolean doPositionsBelongToDifferentBlocks(@Nullable LocPosition inToPos, @Nullable LocPosition inFromPos) {
		// A null first position always counts as different blocks. So a null transfer TP means the
		// AGV is not parked, and a related WI with no to-position counts as productive. Only the
		// first argument is null-checked here.
		if (inToPos == null) {
			return true;
		}

		return !inToPos.isSameBlock(inFromPos);
	}

	// --------------------------------------------------------------------------------------------
	// STATIC FIELDS
	// --------------------------------------------------------------------------------------------

	private static final Logger LOGGER = Logger.getLogger(BaseAscDispatchCancellationEvaluator.class);

	// --------------------------------------------------------------------------------------------
	// FIELDS
	// --------------------------------------------------------------------------------------------

	private final AscDispatchCancellationContext _context;

	// --------------------------------------------------------------------------------------------
	// CONSTANTS
	// --------------------------------------------------------------------------------------------

	public static final String REASON_ETA = "(eta)";
	public static final String REASON_CURRENT_TIME = "(current time)";
}
