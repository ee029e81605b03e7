package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.yard.business.stow2.rules.AutomatedYardCraneDispatchRule;
import com.talbero.yard.business.stow2.validator.IDispatchYardStowValidator;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtgDispatchYardStowValidationHandler extends AbstractDispatchHandler {

	/**
	 * Should handler run. Validation is run for all moves except transfer out moves.
	 *
	 * @return true unless the move is a transfer out
	 */
	@Override
	public boolean shouldRun() {
		return !WaMovePurposeEnum.TRANSFER_OUT.equals(getDispatchRequest().getWaMovePurpose());
	}

	/**
	 * Run Yard Stow Validation for given unit and handles validation errors by finding a
	 * valid position in the same stack.
	 */
	@Override
	public void process() {

		// The rule is removed from this validator instance before any request is added, so this
		// run never applies it.
		IDispatchYardStowValidator stowValidator = getPortalBean("dispatchYardStowValidator");

		// The AutomatedYardCraneDispatchRule is not applied by this handler.
		// This is equivalent to creating a new rule set that doesn't include the AutomatedYardCraneDispatchRule.
		stowValidator.removeRule(AutomatedYardCraneDispatchRule.class);

		IDispatchRequest dispatchRequest = _context.getDispatchRequest();
		// The destination and its bin are dereferenced without a null check, so an earlier handler
		// must have stored the destination position in the context.
		LocPosition destinationPos = (LocPosition) _context.findResource(RtgKeys.RTG_DESTINATION_LOCPOS);

		IYardStowRequest yardStowRequest = stowValidator
				.addRequestForUfv(dispatchRequest.getUfvGkey()
						, destinationPos.getPosBin().getAbnGkey()
						, destinationPos.getPosTier())
				.runValidation();

		if (yardStowRequest.isSuccess()) {
			LOGGER.debug(dispatchRequest + " passed yard stow validation");
			return;
		}

		LOGGER.debug(dispatchRequest + " failed yard stow validation, attempting to correct destination position: " + destinationPos);
		// try to find a valid position; fail the dispatch if there is none
		LocPosition newPos = correctPosition(yardStowRequest, stowValidator, destinationPos);
		// On failure the message names the original position, and the context destination is left
		// unchanged.
		if (newPos == null) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_YARD_STOW_VALIDATION_FAILED, destinationPos));
			return;
		}

		// Replaces the stored destination, so later handlers see the corrected position.
		_context.putValue(RtgKeys.RTG_DESTINATION_LOCPOS, newPos);
	}

	/**
	 * Check and create corrected position.
	 *
	 * @param inIYardStowRequest FailedStowRequest.
	 * @param inYardStowValidator IDispatchYardStowValidator
	 * @param inDestinationPos Original dest position
	 * @return Corrected destination position.
	 */
	@Nullable
	protected LocPosition correctPosition(@NotNull final IYardStowRequest inIYardStowRequest,
			@NotNull final IDispatchYardStowValidator inYardStowValidator,
			final LocPosition inDestinationPos) {

		/*
		 * The current destination failed dispatch yard stow validation, so look for a valid position in the same stack.
		 */
		IYardStowRequest correctedPositionRequest = inYardStowValidator.findValidPositionInSameStack(inIYardStowRequest);

		if (correctedPositionRequest.isFailure()) {
			return null;
		}

		// Keeps the original bin and orientation and takes the length from the stow unit; only the
		// tier comes from the corrected request.
		return LocPosition
				.createYardPosition(ContextHelper.getThreadYard(),
						inDestinationPos.getPosBin(),
						inDestinationPos.getPosOrientation(),
						inIYardStowRequest.getStowUnit().getBasicLength(),
						(long) correctedPositionRequest.getTier());
	}

	private static final Logger LOGGER = Logger.getLogger(RtgDispatchYardStowValidationHandler.class);
}
