/*
 * Declares a per-stack status lookup that may return null, a check that a bin allows a move kind,
 * and checks on whether any stack, or a coordinate range, has men working.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public interface IStackStatusProvider {

	@Nullable
	String getStackStatus(Serializable stackGkey);

	boolean isMoveKindAllowed(AbstractBin bin, WiMoveKindEnum moveKind);

	boolean rangeHasMenWorking(double origCm, double destCm);

	boolean hasAnyMenWorking();

}
