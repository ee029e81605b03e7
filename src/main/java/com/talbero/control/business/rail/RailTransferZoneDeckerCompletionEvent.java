/*
 * Records, per work instruction key, the slot chosen by the transfer zone decker and which
 * instructions failed because of a timeout, and answers lookups against that record. A work
 * instruction with no entry is reported as failed to deck and yields a null slot, stack and tier.
 * Calling failToDeck or deckWorkInstruction again for the same key replaces the earlier entry.
 * isFailToDeck reads only the slot map and ignores the timeout set.
 */
package com.talbero.control.business.rail;

import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerCompletionEvent;
import com.talbero.yard.business.decking.ChosenSlot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RailTransferZoneDeckerCompletionEvent implements IRailTransferZoneDeckerCompletionEvent {
	public RailTransferZoneDeckerCompletionEvent() {
	}

	@Override
	public boolean isFailToDeck(@NotNull Long inWiGkey) {
		return _chosenSlots.get(inWiGkey) == null ? true : _chosenSlots.get(inWiGkey).isFailToDeck();
	}

	@Override
	public boolean isFailedToDeckDueToTimeout(@NotNull Long inWiGkey) {
		return _wisFailedToDeckDueToTimeout.contains(inWiGkey);
	}

	@Override
	public String getChosenSlot(@NotNull Long inWiGkey) {
		return _chosenSlots.get(inWiGkey) == null ? null : _chosenSlots.get(inWiGkey).getSlotName();
	}

	@Override
	public Long getChosenStackGkey(@NotNull Long inWiGkey) {
		return _chosenSlots.get(inWiGkey) == null ? null : (Long) _chosenSlots.get(inWiGkey).getStackKey();
	}

	@Override
	public Long getChosenTierIndex(@NotNull Long inWiGkey) {
		final Long tier;
		ChosenSlot chosenSlot = _chosenSlots.get(inWiGkey);
		if (chosenSlot != null) {
			// A tier of zero or less is reported as null, so a tier of 0 gives null while a tier
			// of 3 is returned as 3.
			tier = chosenSlot.getTier() > 0 ? chosenSlot.getTier() : null;
		} else {
			tier = null;
		}
		return tier;
	}

	/**
	 * add failToDeck to _chosenSlots
	 *
	 * @param inWiGkey
	 */
	public void failToDeck(@NotNull Long inWiGkey) {
		_chosenSlots.put(inWiGkey, new ChosenSlot(true));
	}

	/**
	 * add inChosenSlot to _chosenSlot
	 *
	 * @param inWiGkey
	 * @param inChosenSlot
	 */
	public void deckWorkInstruction(@NotNull Long inWiGkey, @NotNull ChosenSlot inChosenSlot) {
		_chosenSlots.put(inWiGkey, inChosenSlot);
	}

	public void setFailedToDeckDueToTimeout(@NotNull Long inWiGkey) {
		_wisFailedToDeckDueToTimeout.add(inWiGkey);
	}

	private Map<Long, ChosenSlot> _chosenSlots = new HashMap<>();

	private Set<Long> _wisFailedToDeckDueToTimeout = new HashSet<>();
}
