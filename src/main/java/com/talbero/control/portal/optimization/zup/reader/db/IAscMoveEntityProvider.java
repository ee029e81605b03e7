package com.talbero.control.portal.optimization.zup.reader.db;

import java.util.Collection;

/**
 * Gives the cached ASC moves of the model reader, with their CHEs and blocks.
 */
public interface IAscMoveEntityProvider
{

	/**
	 * Returns the ASC moves.
	 */
	Collection<CachedAscMove> getAscMoves();

	/**
	 * Returns the ASC CHEs.
	 */
	Collection<CachedChe> getAscChes();

	/**
	 * Returns the ASC block gkeys.
	 */
	Collection<Long> getAscBlockGkeys();

}
