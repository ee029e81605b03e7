package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.spatial.business.model.AbstractBin;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Check if an aborted ITV transfer is the same TP that we are about to dispatch to. But make various exceptions. We
 * don't want to know about USER aborts.
 */
public class RtgRecentlyAbortedTransferHandler extends AbstractDispatchHandler {

	private static final Logger LOGGER = Logger.getLogger( RtgRecentlyAbortedTransferHandler.class );

	/**
	 * Only ABORT_ON_WRONG_TRUCK aborts are checked; a request with no previous aborted WA passes
	 * unchanged.
	 */
	@Override
	public void process() {
		IDispatchRequest thisRequest = _context.getDispatchRequest();
		// Null is the default when the request carries no aborted WA.
		Long abortedWaGKey = thisRequest.findResource( RtgKeys.PREVIOUS_ABORTED_WA, null );
		if ( abortedWaGKey == null ) {
			return;
		}
		WorkAssignment abortedWa = loadEntity( WorkAssignment.class, abortedWaGKey );
		if ( !isAbort05( abortedWa ) ) {
			return;
		}
		IControlFinder controlFinderPea = (IControlFinder)getRoasteryBean( "controlFinder" );
		WorkInstruction abortedWi = controlFinderPea.findWiForWa( abortedWa );
		// A missing WI fails the dispatch rather than letting it through unchecked.
		if ( abortedWi == null ) {
			LOGGER.error( "Aborted work assignment " + abortedWa + " has no work instruction" );
			_context.setDispatchFailed( createUserMessage( ControlPropertyKeys.DISPATCH_RECENTLY_ABORTED_TRANSFER ) );
			return;
		}

		boolean isAbortedMoveInbound;
		if ( WaMovePurposeEnum.TRANSFER_IN.equals( abortedWa.getWorkassignmentMovePurposeEnum() ) ) {
			isAbortedMoveInbound = true;
		} else if ( WaMovePurposeEnum.TRANSFER_OUT.equals( abortedWa.getWorkassignmentMovePurposeEnum() ) ) {
			isAbortedMoveInbound = false;
		} else { //Some other kind on move
			if ( LOGGER.isDebugEnabled() ) {
				LOGGER.debug( String.format( "Found aborted %s, but this move is of type %s",
											 abortedWi.describeWi(),
											 abortedWa.getWorkassignmentMovePurposeEnum() ) );
			}
			return;
		}
		// An inbound transfer lifts from the transfer zone and an outbound one lands there, so the
		// side taken follows the move purpose.
		LocPosition abortedTZPosition = isAbortedMoveInbound
				? abortedWi.getWiFromPosition()
				: abortedWi.getWiToPosition();

		if ( abortedTZPosition == null || abortedTZPosition.getPosBin() == null ) {
			LOGGER.error( "Aborted WorkInstruction " + abortedWi + " has null to position" );
			_context.setDispatchFailed( createUserMessage( ControlPropertyKeys.DISPATCH_RECENTLY_ABORTED_TRANSFER ) );
			return;
		}

		AbstractBin transferPoint = getTransferPointForAbortedWi( abortedWi, abortedTZPosition.getPosBin() );
		Long tpGKey = transferPoint.getAbnGkey();
		// If the transfer point is empty, dispatch fails only when this request starts or ends at
		// that same point.
		if ( isTransferPointEmpty( transferPoint ) ) {
			if ( LOGGER.isDebugEnabled() ) {
				LOGGER.debug( String.format( "Aborted %s to %s as the transfer point is empty",
											 abortedWi.describeWi(),
											 transferPoint ) );
			}
			if ( tpGKey.equals( thisRequest.getMoveOriginStackGkey() ) ||
				 tpGKey.equals( thisRequest.getMoveDestinationStackGkey() ) ) {
				_context.setDispatchFailed( createUserMessage( ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED ) );
			}
			return;
		}
		// If this request uses the same transfer point as the aborted move, the crane is already
		// wanted in that block.
		if ( tpGKey.equals( thisRequest.getMoveOriginStackGkey() ) ||
			 tpGKey.equals( thisRequest.getMoveDestinationStackGkey() ) ) {
			//We want to send the RTG to same block
			return;
		}

		//The aborted move is in one block, but we want the RTG in the block of this move
		_context.setDispatchFailed( createUserMessage( ControlPropertyKeys.DISPATCH_ABORTED_CRANE_IN_DIFFERENT_ROW,
													   abortedWi.describeWi()
		) );
	}

	/**
	 * Non-gate WIs and level 4 bins are returned as they are. Gate WIs with a level 2 bin are
	 * resolved through the truck transaction's appointed exchange lane. Any other level throws
	 * IllegalStateException.
	 */
	protected AbstractBin getTransferPointForAbortedWi( WorkInstruction inAbortedWi, AbstractBin inAbortedBin ) {
		if ( ! inAbortedWi.isGateMove() ) {
			return inAbortedBin;
		}
		if ( inAbortedBin.getBinLevel() == 4L ) {
			return inAbortedBin;
		}
		//Otherwise resolve the transfer point through the truck transaction's exchange lane
		if ( inAbortedBin.getBinLevel() == 2L ) {
			Long transactionGKey = inAbortedWi.getWiTranGkey();
			TruckTransaction truckTransaction = getEntity( TruckTransaction.class, transactionGKey );
			ExchangeLane exchangeLane = truckTransaction.getTranAppointedExchangeLane();
			return exchangeLane.getYardStack();
		}
		throw new IllegalStateException( "Cannot locate transfer point for aborted Wi " + inAbortedWi.describeWi() );
	}

	/**
	 * Determine whether a WA ended with ABORT-05, i.e. wrong truck has arrived
	 *
	 * @param inAbortWorkAssignment work assignment
	 * @return true if the work assignment ended with ABORT-05
	 */
	protected boolean isAbort05( @NotNull WorkAssignment inAbortWorkAssignment ) {
		// A null abort type returns false.
		WaAbortTypeEnum waAbortTypeEnum = inAbortWorkAssignment.getWorkassignmentAbortTypeEnum();
		return WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK.equals( waAbortTypeEnum );
	}
}
