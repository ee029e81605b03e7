package com.talbero.control.business.trucksequencing;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An extension of WiTruckSequenceMove for automated trucks.
 */
@SuppressWarnings({"unused", "serial"})
public class AutoTruckSequenceMove extends WiTruckSequenceMove {
	// Fallback slot on carriage, used by outboundIsCabInitializer only when the WI to-position
	// has none. May be null.
	private String _posSlotOnCarriage;

	public AutoTruckSequenceMove(final WorkInstruction inWi, boolean inIsInbound, String inPosSlotOnCarriage) {
		super(inWi, inIsInbound);
		_posSlotOnCarriage = inPosSlotOnCarriage;
	}

	/**
	 * Factory method for {@link AutoTruckSequenceMove} to create the main moves and their twins together
	 */
	public static AutoTruckSequenceMove wiAutoTruckSequenceMoveFactory(@NotNull final WorkInstruction inBackingWi,
																	   @NotNull final WorkInstruction inBackingTwinWi,
																	   boolean inIsInbound) {
		return wiAutoTruckSequenceMoveFactory(inBackingWi, inBackingTwinWi, inIsInbound, null, null);
	}

	public static AutoTruckSequenceMove wiAutoTruckSequenceMoveFactory(@NotNull final WorkInstruction inBackingWi,
																	   @NotNull final WorkInstruction inBackingTwinWi,
																	   boolean inIsInbound,
																	   @Nullable String inPosSlotOnCarriage,
																	   @Nullable String inTwinPosSlotOnCarriage) {
		AutoTruckSequenceMove mainMove = new AutoTruckSequenceMove(inBackingWi, inIsInbound, inPosSlotOnCarriage);
		AutoTruckSequenceMove twinMove = new AutoTruckSequenceMove(inBackingTwinWi, inIsInbound,
				inTwinPosSlotOnCarriage);
		// Each move holds the other as its twin, so either one can reach its partner's WI. Both
		// share the same inbound flag.
		mainMove._twinMove = twinMove;
		twinMove._twinMove = mainMove;
		return mainMove;
	}

	@Override
	protected void inboundIsCabInitializer(@NotNull UnitFacilityVisit inMainUfv, @NotNull UnitFacilityVisit inTwinUfv) {
		// Inbound reads the slots only from the WI from-positions; the slot passed to the
		// constructor is not used here.
		String wiSlotOnCarriage = _backingWi.getWiFromPosition().getPosSlotOnCarriage();
		String twinSlotOnCarriage = _twinMove.getBackingWi().getWiFromPosition().getPosSlotOnCarriage();
		initializeCabMove(wiSlotOnCarriage, twinSlotOnCarriage);
	}

	@Override
	protected void outboundIsCabInitializer() {
		LocPosition wiPos = getBackingWi().getWiToPosition();
		LocPosition twinPos = _twinMove.getBackingWi().getWiToPosition();

		// The position's slot wins, and the stored slot is used only when the position carries
		// none.
		String posSlotOnCarriage = wiPos.getPosSlotOnCarriage() == null ? this.getPosSlotOnCarriage() :
				wiPos.getPosSlotOnCarriage();
		// This cast holds only when the twin is also an AutoTruckSequenceMove, as the factory
		// builds it.
		final AutoTruckSequenceMove twinMove = (AutoTruckSequenceMove) _twinMove;
		String twinPosSlotOnCarriage = twinPos.getPosSlotOnCarriage() == null ? twinMove.getPosSlotOnCarriage() :
				twinPos.getPosSlotOnCarriage();
		initializeCabMove(posSlotOnCarriage, twinPosSlotOnCarriage);

		// if we are able to figure out an answer here, then we're done
		if (_isCabMove.isPresent()) {
			return;
		}

		// Fall back to the parent's rule only when the slots could not decide the cab move.
		super.outboundIsCabInitializer();
	}

	protected String getPosSlotOnCarriage() {
		return _posSlotOnCarriage;
	}

	/**
	 * Overridden to help with determining which side the move will be worked from, typically work from cab
	 * or rear of a RMG block
	 */
	@Override
	protected void initializeTpYardStack() {
		// Inbound moves look at the destination and outbound moves at the source; that position is
		// where the truck is worked.
		LocPosition wiPos = _isInbound ? getBackingWi().getWiToPosition() : getBackingWi().getWiFromPosition();
		if (wiPos == null) {
			// should not happen, but if it does, log it
			LOGGER.error("Invalid position found for " + getBackingWi().describeWi());
			_tpStack = Optional.empty();
			return;
		}

		// sanity check to make sure we have a real yard stack
		AbstractBin wiPosBin = wiPos.getPosBin();
		// Every failure path sets _tpStack to empty instead of leaving an earlier value in place.
		if (!AbstractBin.isBinInstanceOf(wiPosBin, YardStack.class)) {
			LOGGER.error(wiPosBin + " found for " + getBackingWi().describeWi() + " should be a YardStack");
			_tpStack = Optional.empty();
			return;
		}

		if (wiPos.isTransferZone()) {
			// if the wi position is already a transfer zone, this is easy
			_tpStack = Optional.ofNullable(YardStack.downcast(wiPosBin));
		} else {
			// find a tz derived from the wi position; there may be more than one, and we don't really care which
			// we use at this point
			AbstractBin tzBin = findFirstRelevantTzBin(wiPosBin);
			if (tzBin == null) {
				// we were unable to derive a tz from the wi position
				LOGGER.error("No TZ bin found for " + getBackingWi().describeWi());
				_tpStack = Optional.empty();
				return;
			}

			// find a real yard slot within the tz, at the same location on the tz as the wi position within the block
			YardStack posStack = YardStack.downcast(wiPosBin);
			if (posStack == null) {
				LOGGER.error("No pos stack found for " + getBackingWi().describeWi());
				_tpStack = Optional.empty();
				return;
			}
			Long rowIndex = Long.valueOf(1L);
			// The row index comes from the WI's yard section and the column is fixed at 1. For
			// example, a stack in row 4 maps to the TZ stack at row 4, column 1.
			rowIndex = posStack.getYardSection().getAsnRowIndex();
			Serializable yardStackGkey = YardStack.getStackGkeyByRowAndColumn(tzBin.getAbnGkey(), rowIndex, 1L);
			if (yardStackGkey == null) {
				LOGGER.error("No pos stack GKey found for " + getBackingWi().describeWi());
				_tpStack = Optional.empty();
				return;
			}
			_tpStack = Optional.ofNullable(YardStack.hydrate(yardStackGkey));
		}
	}

	// Returns the first association, in list order, whose TZ is automated and relevant. Returns
	// null when the block is missing or nothing matches.
	protected AbstractBin findFirstRelevantTzBin(AbstractBin inBin) {
		AbstractBlock block = BinModelHelper.getBlockFromModelBin(inBin);
		if (block == null) {
			LOGGER.error("No valid block found for " + getBackingWi());
			return null;
		}
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(
			block.getAbnGkey());
		for (TransferZoneAssociation tza : tzaList) {
			if (isRelevantAutomatedTzAssoc(tza)) {
				LOGGER.trace("Returning the TZ with relevant move kinds allowed - " + tza.getTzaTransferZoneBin()
					.getAbnName());
				return tza.getTzaTransferZoneBin();
			}
		}
		return null;
	}

	private boolean isRelevantAutomatedTzAssoc(@NotNull TransferZoneAssociation inTza) {
		// Relevance is checked against both the main and the twin move kinds, so the chosen TZ
		// serves the pair.
		return AbstractYardBlock.isBlockAutomated(inTza.getTzaTransferZoneBin()) &&
				AgvModelHelper.isTZARelevant(inTza, ImmutableList.of(getBackingWi().getWiMoveKind(), _twinMove.getBackingWi().getWiMoveKind()));
	}

	private static final Logger LOGGER = Logger.getLogger(AutoTruckSequenceMove.class);
}
