package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves the move purpose of a work assignment for an automated CHE.
 */
public interface IWaMovePurposeResolver {
	/** Resolves the wa move purpose for automated che. */
	WaMovePurposeEnum resolveWaMovePurposeForAutomatedChe(@NotNull Che inChe, @NotNull WorkInstruction inWi) throws BizViolation;

	/** Resolves the wa move purpose for automated che. */
	WaMovePurposeEnum resolveWaMovePurposeForAutomatedChe(@NotNull Che inChe, @NotNull DriveInstruction inDi);
}
