package com.talbero.control.portal.optimization.zup.reader.db;

import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.Nullable;

/**
 * Finds or creates the cached work instructions of the model reader.
 */
public interface IWorkInstructionEntityProvider
{

	/**
	 * Returns the cached object for the given one, created when there is none yet.
	 */
	CachedWorkInstruction findOrCreate(final WorkInstruction inWorkInstruction);

	/**
	 * Returns the cached object for the given one, created when there is none yet.
	 */
	@Nullable
	CachedWorkInstruction findOrCreate(final Long inWiGkey);

}
