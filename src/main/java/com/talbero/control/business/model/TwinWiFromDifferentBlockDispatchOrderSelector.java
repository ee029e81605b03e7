package com.talbero.control.business.model;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.agv.TwinTransferTypeResolver;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Determines the order in which two twin vessel-load Work Instructions are dispatched.
 */
public class TwinWiFromDifferentBlockDispatchOrderSelector {

	/**
	 * @param inWi - first WI to assign
	 * @param inTwinWi - second WI, twin of inWi
	 */
	public TwinWiFromDifferentBlockDispatchOrderSelector(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
		// Both WIs must be vessel loads; otherwise Guava throws IllegalArgumentException, checking
		// _wi first.
		_wi = checkIsVesselLoad(inWi);
		_twinWi = checkIsVesselLoad(inTwinWi);
	}

	/**
	 * return the work instruction that should be dispatched first
	 */
	@Nullable
	public WorkInstruction getWiToDispatchFirst() {
		// The order is worked out lazily on first use. After that the list always holds exactly
		// two entries.
		if (_wiDispatchOrder.isEmpty())
			determineOrder();
		
		return _wiDispatchOrder.get(0);
	}

	/**
	 * return the work instruction that should be dispatched second
	 */
	@Nullable
	public WorkInstruction getWiToDispatchSecond() {
		if (_wiDispatchOrder.isEmpty())
			determineOrder();
		
		return _wiDispatchOrder.get(1);
	}

	private static WorkInstruction checkIsVesselLoad(@NotNull WorkInstruction inWi) {
		Preconditions.checkArgument(WiMoveKindEnum.VeslLoad == inWi.getWiMoveKind(),
				"WiToDispatchFirstInTwinWiSelector supported only for %s, not applicable for %s", WiMoveKindEnum.VeslLoad, inWi.describeWi());

		return inWi;
	}

	/**
	 * @return true if either twin must fetch direct when it is the second twin
	 */
	public boolean shouldEnforceOrder() {
		if (_wiDispatchOrder.isEmpty())
			determineOrder();
		
		return _firstWiMustFetchDirectIfSecondTwin || _secondWiMustFetchDirectIfSecondTwin;
	}

	/**
	 * @param inWi - one of the twin WIs
	 * @return true if the given wi is not required to fetch direct when it is the second twin
 	 */
	public boolean isAllowedAsyncIfSecondTwin(@NotNull WorkInstruction inWi) {
		if (_wiDispatchOrder.isEmpty())
			determineOrder();

		// inWi must be one of the two constructor WIs. Any other WI gets null from the map, and
		// unboxing it throws NullPointerException.
		return !_wiMustFetchDirectIfSecondTwin.get(inWi);
	}

	/**
	 * This appends to _wiDispatchOrder, so it runs only while the list is empty; a second run
	 * would leave four entries.
	 */
	void determineOrder() {
		// the twin with the lower wi sequence comes first, ties are broken by wi unit id
		WorkInstruction firstWi = Stream.of(_wi, _twinWi).sorted(WI_SEQ_COMPARATOR.thenComparing(WI_UNIT_ID_COMPARATOR)).findFirst().orElse(null);
		// This is an identity check. A full tie keeps _wi first, because the sort is stable.
		WorkInstruction secondWi = firstWi == _wi? _twinWi : _wi;
		// Each WI is judged as the would-be second twin, with the other WI as its partner, so the
		// argument order matters.
		_firstWiMustFetchDirectIfSecondTwin = isWiMustFetchDirectIfSecondTwin(firstWi, secondWi);
		_secondWiMustFetchDirectIfSecondTwin = isWiMustFetchDirectIfSecondTwin(secondWi, firstWi);
		_wiMustFetchDirectIfSecondTwin.put(firstWi, _firstWiMustFetchDirectIfSecondTwin);
		_wiMustFetchDirectIfSecondTwin.put(secondWi, _secondWiMustFetchDirectIfSecondTwin);


		LOGGER.trace("_firstWiMustFetchDirectIfSecondTwin - " + _firstWiMustFetchDirectIfSecondTwin + "; _secondWiMustFetchDirectIfSecondTwin - " + _secondWiMustFetchDirectIfSecondTwin);

		// if only the second WI must fetch direct when it is the second twin, swap the order
		if (!_firstWiMustFetchDirectIfSecondTwin && _secondWiMustFetchDirectIfSecondTwin) {
			_wiDispatchOrder.add(0, secondWi);
			_wiDispatchOrder.add(1, firstWi);
		}
		else {
			_wiDispatchOrder.add(0, firstWi);
			_wiDispatchOrder.add(1, secondWi);
		}

		LOGGER.debug("selected order of dispatch for twins: " + _wiDispatchOrder);
	}

	boolean isWiMustFetchDirectIfSecondTwin(WorkInstruction inWi, WorkInstruction inTwinWi) {
		return new TwinTransferTypeResolver(inWi, inTwinWi).mustFetchDirectIfSecondTwin();
	}

	private static final Comparator<WorkInstruction> WI_SEQ_COMPARATOR = Comparator.comparing(WorkInstructionHbr::getWiSequence);

	private static final Comparator<WorkInstruction> WI_UNIT_ID_COMPARATOR = Comparator.comparing(inWi -> (String)inWi.getField(UnitField.WI_UNIT_ID));

	private final WorkInstruction _wi;
	private final WorkInstruction _twinWi;
	private List<WorkInstruction> _wiDispatchOrder = new ArrayList<>(2);
	private boolean _firstWiMustFetchDirectIfSecondTwin;
	private boolean _secondWiMustFetchDirectIfSecondTwin;
	private final Map<WorkInstruction, Boolean> _wiMustFetchDirectIfSecondTwin = new HashMap<>();

	private static final Logger LOGGER = Logger.getLogger(TwinWiFromDifferentBlockDispatchOrderSelector.class);
}
