/*
 * Declares one check of whether a CHE is dispatched, given its key, vessel class id, ptn key and
 * kind.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;

import org.jetbrains.annotations.NotNull;

public interface ICheDispatchIsCheDispatchedTester {
	boolean isCheDispatched(@NotNull Long inCheGkey, @NotNull String inVesselClassId, @NotNull Long inPtnGkey, @NotNull CheKindEnum inCheKindEnum);
}
