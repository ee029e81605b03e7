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

	/** Should be carried as single. */
	boolean shouldBeCarriedAsSingle(@NotNull Serializable inWiGkey);

	/** @return whether infeasible twin */
	boolean isInfeasibleTwin(@NotNull Long inWiGkey);

	/** @return whether single */
	boolean isSingle(@NotNull Long inWiGkey);

	/** @return whether partially identified twin */
	boolean isPartiallyIdentifiedTwin(@NotNull Long inWiGkey);

	/** @return whether identified but not decked twin */
	boolean isIdentifiedButNotDeckedTwin(@NotNull Long inWiGkey);
}
