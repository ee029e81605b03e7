/*
 * Keeps a lazily loaded, in-memory cache of ASC moves for one block, keyed by move gkey;
 * subclasses fill it in loadCache. Each lookup, filter, cleanup and markDeleted call first runs
 * initCache, so the load happens on first use only. Filters return new sets that callers may
 * modify. markDeleted removes a move from the cache and records its gkey, and
 * cleanDuplicateAndExpiredMoves uses it to drop duplicate and completed moves. getGkeysForDeletion
 * returns a copy of the recorded gkeys.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class AbstractAscMoveEntityProvider implements IAscMoveEntityProvider {
	public AbstractAscMoveEntityProvider(Serializable inBlockGkey) {
		_blockGkey = inBlockGkey;
		// A LinkedHashMap keeps load order, so the duplicate scans meet moves in insertion order
		// and decide which copy survives by that order.
		_ascMoveMap = new LinkedHashMap<Serializable, AscMove>();
		_toDelete = new HashSet<Long>();
	}

	protected void initCache() {
		// The flag is set only after loadCache returns, so if loading throws, the next call tries
		// again.
		if (!_cacheInitialized) {
			loadCache();
			_cacheInitialized = true;
		}
	}

	/**
	 * Subclass method to initialize the cache of move candidates.
	 */
	protected abstract void loadCache();

	@Override
	public AscMove findByGkey(Serializable inGkey) {
		initCache();
		return _ascMoveMap.get(inGkey);
	}

	@Override
	public void cleanDuplicateAndExpiredMoves() {
		initCache();
		// filter out any duplicate moves
		removeDuplicateWis();
		// Duplicates are removed before expired moves are checked; a gkey marked twice is recorded
		// only once in the set.
		removeDuplicateUfvMoves();
		// remove moves whose work assignment is complete
		removeExpiredMoves();
	}

	@Override
	@SuppressWarnings("deprecation")
	public Set<AscMove> filterMovesForComponent(String inComponentId, Collection<Serializable> inDoNotInclude) {
		initCache();
		// need to return a new collection (which may be modified)
		final Set<AscMove> found = new HashSet<AscMove>();

		for (AscMove m : _ascMoveMap.values()) {
			if (inComponentId.equals(m.getAscmoveComponentId())) {
				if (!inDoNotInclude.contains(m.getAscmoveGkey())) {
					found.add(m);
				}
			}
		}
		return found;
	}

	@Override
	@SuppressWarnings("deprecation")
	public Set<AscMove> filterMovesForPurpose(WaMovePurposeEnum inPurpose, Collection<Serializable> inDoNotInclude) {
		initCache();
		// need to return a new collection (which may be modified)
		final Set<AscMove> found = new HashSet<AscMove>();

		for (AscMove m : _ascMoveMap.values()) {
			if (inPurpose.equals(m.getAscmovePurpose())) {
				if (!inDoNotInclude.contains(m.getAscmoveGkey())) {
					found.add(m);
				}
			}
		}
		return found;
	}

	@Override
	public Set<AscMove> findVisibleMoves() {
		initCache();
		return new HashSet<AscMove>(_ascMoveMap.values());
	}

	protected void removeExpiredMoves() {
		// Iterates over a copy because markDeleted removes entries from _ascMoveMap, which would
		// otherwise cause a ConcurrentModificationException.
		for (AscMove move : Lists.newArrayList(_ascMoveMap.values())) {
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			// Moves without a work assignment are kept; only those whose assignment is no longer
			// incomplete are marked.
			if(wa != null && !wa.isWorkAssignmentIncomplete()) {
				markDeleted(move.getAscmoveGkey(), "work assignment has been completed");
			}
		}
	}

	protected void removeDuplicateWis() {
		final Map<Serializable, AscMove> wiLookupMap = new HashMap<Serializable, AscMove>();

		// find duplicate
		for (AscMove m : Lists.newArrayList(_ascMoveMap.values())) {
			final Serializable wiGkey = m.getAscmoveWorkInstructionGkey();
			if (wiGkey == null) {
				continue;
			}
			// should be no duplicate
			final AscMove previous = wiLookupMap.put(wiGkey, m);
			if (previous != null) {
				// duplicate detected
				markDeleted(previous.getAscmoveGkey(), "duplicate AscMoves detected for wiGkey=" + wiGkey);
			}
		}
	}

	protected void removeDuplicateUfvMoves() {
		final Map<String, AscMove> ufvLookupMap = new HashMap<String, AscMove>();
		// find duplicate
		for (AscMove m : Lists.newArrayList(_ascMoveMap.values())) {
			// Only moves with a UFV but no work instruction are checked here, since
			// removeDuplicateWis covers moves that have one.
			if (!m.hasWorkInstruction() && m.hasUfv()) {
				final String myKey = createKeyForUfvMove(m);
				// should be no duplicate
				final AscMove previous = ufvLookupMap.put(myKey, m);
				if (previous != null) {
					// duplicate detected
					markDeleted(previous.getAscmoveGkey(), "duplicate AscMoves detected for ufvGkey=" + m.getUfvGkey());
				}
			}
		}
	}

	protected String createKeyForUfvMove(AscMove inAscMove) {
		// Builds the key "ufvGkey-stackGkey-tier", for example 12-34-2, so moves are duplicates
		// only when all three parts match. A null part is rendered as the text "null", so two
		// moves with null parts in the same position still collide.
		return inAscMove.getUfvGkey() + "-" + inAscMove.getAscmoveOriginYardStackGkey() + "-"
				+ inAscMove.getAscmoveOriginTier();
	}

	@Override
	public void markDeleted(Long inMoveGkey, String inReason) {
		initCache();
		if (inMoveGkey == null) {
			// A null gkey is logged with a stack trace and ignored.
			LOGGER.warn("markDeleted() called with null gkey", new Exception());
			return;
		}
		// A gkey not in the cache changes nothing. Read-only moves are still removed and recorded;
		// they only draw a warning.
		AscMove ascMove = _ascMoveMap.remove(inMoveGkey);
		if (ascMove != null) {
			if (ascMove.isReadOnly()) {
				LOGGER.warn("markDeleted() was called for a read only asc move: " + ascMove + " (" + inReason + ")");
			} else {
				LOGGER.debug("markDeleted() " + ascMove + " (" + inReason + ")");
			}
			_toDelete.add(inMoveGkey);
		}
	}

	@Override
	public Set<Long> getGkeysForDeletion() {
		// Returns a copy so callers cannot change the pending deletions.
		return Sets.newHashSet(_toDelete);
	}

	protected boolean _cacheInitialized = false;
	protected final Map<Serializable, AscMove> _ascMoveMap;
	protected final Serializable _blockGkey;
	protected final Set<Long> _toDelete;

	private static final Logger LOGGER = Logger.getLogger(AbstractAscMoveEntityProvider.class);
}
