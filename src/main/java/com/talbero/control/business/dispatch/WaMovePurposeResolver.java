/*
 * Picks the work-assignment move purpose for an automated che. For a work instruction it rejects a
 * non-automated che with a BizViolation, then decides by che kind: ITVs by whether the unit is
 * being carried, yard cranes by move stage and by the owning blocks of the from and to positions.
 * A null result from either helper becomes a second BizViolation. For a drive instruction it never
 * throws: yard cranes always reposition, and every other che is treated as an ITV and decided by
 * the drive-instruction type.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.AbstractYardBlock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves the work assignment move purpose for automated CHEs.
 */
public class WaMovePurposeResolver implements IWaMovePurposeResolver {

	/*---------------------------------------------------------------------
	 * Public Methods
	 *-------------------------------------------------------------------*/

	@Override
	@NotNull
	public WaMovePurposeEnum resolveWaMovePurposeForAutomatedChe(@NotNull Che inChe, @NotNull WorkInstruction inWi) throws BizViolation {
		WaMovePurposeEnum retVal = null;

		// The automation check runs before the che kind is examined, so a non-automated ITV is
		// rejected here.
		if (!inChe.isAutomatedChe()) {
			LOGGER.debug(inChe + " is not an automated Che, unable to resolve WA move purpose");
			throw BizViolation.create(ControlPropertyKeys.MANUAL_DISPATCH_FAILED_CHE_IS_NOT_AUTOMATED, null, inWi.toString(), inChe.toString());
		}

		// An automated che that is neither an ITV nor a yard crane leaves retVal null and ends in
		// the unable-to-resolve violation below.
		if (inChe.isItv()) {
			retVal = resolveWaMovePurposeForItv(inWi);
		} else if (inChe.isAutomatedYardCrane()) {
			retVal = resolveWaMovePurposeForAyc(inWi);
		}

		if (retVal != null) {
			return retVal;
		} else {
			LOGGER.debug("Failed to resolve any move purpose for Che " + inChe + " and WI " + inWi.describeWi());
			throw BizViolation.create(ControlPropertyKeys.MANUAL_DISPATCH_FAILED_UNABLE_TO_RESOLVE_WA_MOVE_PURPOSE, null, inWi.toString(), inChe.toString());
		}
	}

	@Nullable
	private WaMovePurposeEnum resolveWaMovePurposeForItv(@NotNull WorkInstruction inWi) {
		LOGGER.debug("Resolving AGV move purpose for WI " + inWi.describeWi());

		// This always returns a value: a carried unit means delivering it, otherwise the ITV goes
		// to receive one.
		return inWi.isBeingCarried() ? WaMovePurposeEnum.ITV_DELIVER : WaMovePurposeEnum.ITV_RECEIVE;
	}

	@Nullable
	private WaMovePurposeEnum resolveWaMovePurposeForAyc(@NotNull WorkInstruction inWi) {
		LOGGER.debug("Resolving AYC move purpose for WI " + inWi.describeWi());

		// NOTE: The WorkInstruction might not have from/to positions set...!

		// first check for laden redirect
		if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inWi.getWiMoveStage())) {
			return WaMovePurposeEnum.LADEN_REDIRECT;
		}

		// otherwise it is a move or a transfer ...
		LocPosition from = inWi.getWiFromPosition();
		LocPosition to = inWi.getWiToPosition();

		// A missing position or an unresolved owning block returns null, which the public method
		// turns into a BizViolation.
		if (from != null && to != null) {
			AbstractYardBlock fromOwningBlock = ControlUtils.getOwnerBlock(from);
			if (fromOwningBlock == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("fromOwningBlock is null for %s", from));
				}
				return null;
			}

			AbstractYardBlock toOwningBlock = ControlUtils.getOwnerBlock(to);
			if (toOwningBlock == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("toOwningBlock is null for %s", to));
				}
				return null;
			}

			// A block counts as stowage whenever it is not a transfer-zone block.
			boolean fromOwningBlockIsStowageBlock = !fromOwningBlock.isTransferZoneBlock();
			boolean toOwningBlockIsStowageBlock = !toOwningBlock.isTransferZoneBlock();

			// From stowage block A to the same block A gives INTRASTACK; from A to another stowage
			// block or to a transfer zone gives TRANSFER_OUT; from any transfer zone gives
			// TRANSFER_IN, whatever the target.
			if (fromOwningBlockIsStowageBlock) {
				return (toOwningBlockIsStowageBlock && fromOwningBlock.equals(toOwningBlock))
						? WaMovePurposeEnum.INTRASTACK : WaMovePurposeEnum.TRANSFER_OUT;
			} else {
				// from is in a transfer zone
				return WaMovePurposeEnum.TRANSFER_IN;
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("from location %s, to location %s", from, to));
			}
			return null;
		}
	}

	@Override
	public WaMovePurposeEnum resolveWaMovePurposeForAutomatedChe(final @NotNull Che inChe, final @NotNull DriveInstruction inDi) {

		if (inChe.isAutomatedYardCrane()) {
			return WaMovePurposeEnum.CHE_REPOSITION;

		} else { // treated as an ITV

			final DriveInstructionTypeEnum type = inDi.getDiType();
			if(DriveInstructionTypeEnum.SERVICING == type) {
					return WaMovePurposeEnum.ITV_SERVICING;
			}
			else if(DriveInstructionTypeEnum.ITV_RECEIVE == type) {
				return WaMovePurposeEnum.ITV_RECEIVE;
			}
			else {
				// Any other drive-instruction type, including a null type, since both comparisons
				// use ==, falls through to ITV_REPOSITION.
				return WaMovePurposeEnum.ITV_REPOSITION;
			}

		}
	}

	/*---------------------------------------------------------------------
	* Private constants and variables
	*-------------------------------------------------------------------*/
	private static final Logger LOGGER = Logger.getLogger(WaMovePurposeResolver.class);
}
