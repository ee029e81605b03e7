package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * encapsulates the finding and updating of asc move entities
 */
public interface IAscMoveEntityProvider {

	/**
	 * @return a new {@link AscMove} initialized with the
	 * time horizon bundled with the given provider
	 */
	public AscMove createAscMove();
	
	/**
	 * @return all moves that are relevant based on asc layer type and appropriate time horizon
	 */
	public Set<AscMove> findVisibleMoves();
	
	/**
	 * Delete multiple moves for the same container and expired moves
	 */
	public void cleanDuplicateAndExpiredMoves();

	/**
	 * compatible with transaction-scoped entity caching
	 * @param inGkey
	 * @return ascmove from internal cache
	 */
	public AscMove findByGkey(Serializable inGkey);
	

	/**
	 * @param inComponent
	 * @param inMoveGkeys
	 * compatible with transaction-scoped entity caching
	 * @return the moves among the given move gkeys that were fired by the given component
	 */
	public Set<AscMove> filterMovesForComponent(String inComponent, Collection<Serializable> inMoveGkeys);

	/**
	 * @param purpose
	 * @param gkeys
	 * @return filtered moves matching on purpose
	 */
	public Set<AscMove> filterMovesForPurpose(WaMovePurposeEnum purpose, Collection<Serializable> gkeys);
}
