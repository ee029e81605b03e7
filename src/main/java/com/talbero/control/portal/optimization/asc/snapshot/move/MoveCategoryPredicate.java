package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.google.common.base.Predicate;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;

import org.jetbrains.annotations.NotNull;

/**
 * The APIs for this class are tuned for convenience and readability applying to its constant instances, and may not optimal or sensible for freestanding instances of the class.
 */
public abstract class MoveCategoryPredicate implements Predicate<IAscMove> {

	public abstract String getName();
	
	public abstract CheInstructionTypeEnum getInstructionType();

	/**
	 * Final, so the instruction type check always runs. applyFilter is only reached for moves
	 * whose instruction type matches.
	 */
	@Override
	public final boolean apply(IAscMove inAscMove) {
		boolean isAppropriateWorkflow = inAscMove.getCheInstructionType().equals(getInstructionType());
		return isAppropriateWorkflow && applyFilter(inAscMove);
	}

	protected abstract boolean applyFilter(IAscMove inAscMove);

	/**
	 * Returns false for a null kind and for moves that reference no work instruction, before the
	 * optional property is read.
	 */
	protected boolean moveKindMatches(@NotNull IAscMove inAscMove, @NotNull WiMoveKindEnum inMoveKind) {
		if( inMoveKind == null ){
			return false;
		}
		if( !inAscMove.referencesWorkInstruction() ){
			return false;
		}
		final Object prop = inAscMove.getOptionalProperty(IAscMove.WORK_INSTRUCTION_MOVE_KIND);
		// equals is called on the kind, so a missing (null) property gives false. The property
		// must be stored as a WiMoveKindEnum value to match.
		if( inMoveKind.equals(prop) ){
			return true;
		} else {
			return false;
		}
	}
}
