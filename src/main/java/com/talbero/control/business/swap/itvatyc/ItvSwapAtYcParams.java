/*
 * Carries the crane, outbound WI, ITV WI and move purpose that a swap strategy reads.
 * DefaultItvOutboundMoveSwapStrategy rejects the swap when either WI is null or the purpose is not
 * in its outbound list, before it searches for a candidate ITV.
 */
package com.talbero.control.business.swap.itvatyc;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to hold the required parameters to perform swapping
 * such as the OutboundWi, ItvWi etc..,
 *
 */
public class ItvSwapAtYcParams {

	/**
	 * Not final because only the work-assignment constructor sets it. After the other constructor,
	 * getOutboundWa returns null and isAscInitiatedMove returns false.
	 */
	private WorkAssignment _outboundWa;
	private final Che _outboundChe;
	private final WorkInstruction _outboundWi;
	private final WorkInstruction _itvWi;
	private final WaMovePurposeEnum _outboundWaMovePurpose;
	private boolean _isAscInitiatedMove;

	public ItvSwapAtYcParams(@NotNull Che inOutboundChe, @Nullable WorkInstruction inOutboundWi, @Nullable WorkInstruction inItvWi,
			@NotNull WaMovePurposeEnum inOutboundWaMovePurpose) {
		_outboundWaMovePurpose = inOutboundWaMovePurpose;
		_outboundChe = inOutboundChe;
		_outboundWi = inOutboundWi;
		_itvWi = inItvWi;
	}

	/**
	 * Takes the crane and move purpose from the given work assignment rather than as separate
	 * arguments, so both always match that assignment.
	 */
	public ItvSwapAtYcParams(boolean inIsAscInitiatedMove, @NotNull WorkAssignment inOutboundWa, @Nullable WorkInstruction inOutboundWi,
			@Nullable WorkInstruction inItvWi) {
		_isAscInitiatedMove = inIsAscInitiatedMove;
		_outboundWa = inOutboundWa;
		_outboundWaMovePurpose = inOutboundWa.getWorkassignmentMovePurposeEnum();
		_outboundChe = inOutboundWa.getWorkassignmentChe();
		_outboundWi = inOutboundWi;
		_itvWi = inItvWi;
	}

	public WorkAssignment getOutboundWa() {
		return _outboundWa;
	}

	public Che getOutboundChe() {
		return _outboundChe;
	}

	public WorkInstruction getOutboundWi() {
		return _outboundWi;
	}

	public WorkInstruction getItvWi() {
		return _itvWi;
	}

	public WaMovePurposeEnum getOutboundWaMovePurpose() {
		return _outboundWaMovePurpose;
	}

	public boolean isAscInitiatedMove() {
		return _isAscInitiatedMove;
	}
}
