package com.talbero.control.business.ash.brpriority.reader;

import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Tells how the work instructions of a scheduling run pair up as twins.
 */
public interface ITwinCompanionProvider {
	/** @return the twin companion gkey */
	Long getTwinCompanionGkey(@NotNull Serializable inWiGkey);

	/** @return the twin companion */
	WorkInstruction getTwinCompanion(@NotNull Long inWiGkey);

	/** @return whether to be carried as single */
	boolean shouldBeCarriedAsSingle(@NotNull Serializable inWiGkey);

	/** @return whether it is infeasible twin */
	boolean isInfeasibleTwin(@NotNull Long inWiGkey);

	/** @return whether it is single */
	boolean isSingle(@NotNull Long inWiGkey);

	/** @return whether it is partially identified twin */
	boolean isPartiallyIdentifiedTwin(@NotNull Long inWiGkey);

	/** @return whether it is identified but not decked twin */
	boolean isIdentifiedButNotDeckedTwin(@NotNull Long inWiGkey);
}
