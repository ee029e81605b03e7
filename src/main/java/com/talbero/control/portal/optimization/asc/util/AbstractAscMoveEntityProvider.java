/*
 * Holds an in-memory cache of ASC moves for one block, keyed by move gkey, and answers lookups and
 * component or purpose filters from it. The cache is filled by the subclass's loadCache on first
 * use. cleanDuplicateAndExpiredMoves prunes the cache in a fixed order: duplicates per work
 * instruction, then duplicates per unit with no work instruction, then moves whose work assignment
 * is complete. Each pruned move leaves the map and goes into a pending set, which deleteMoves then
 * removes through Hibernate and flushes.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.persistence.HibernateApi;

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
    _ascMoveMap = new LinkedHashMap<>();
    _toDelete = new HashSet<>();
  }

  /**
   * Runs loadCache at most once per instance. The flag is set only after loadCache returns, so if
   * loading throws, the next call tries again.
   */
  protected void initCache() {
    if (!_cacheInitialized) {
      loadCache();
      _cacheInitialized = true;
    }
  }

  /**
   * Must fill _ascMoveMap keyed by each move's gkey, since findByGkey and markDeleted look moves
   * up and remove them by that key.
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
    removeDuplicateWis();
    removeDuplicateUfvMoves();
    removeExpiredMoves();
    deleteMoves();
  }

  @Override
  public Set<AscMove> filterMovesForComponent(String inComponentId, Collection<Serializable> inDoNotInclude) {
    initCache();
    Set<AscMove> found = new HashSet<AscMove>();
    for (AscMove m : _ascMoveMap.values()) {
      // Moves whose gkey is in inDoNotInclude are skipped, and an empty collection excludes
      // nothing. A move with a null component id never matches, while a null inComponentId throws
      // NullPointerException.
      if (inComponentId.equals(m.getAscmoveComponentId()) && !inDoNotInclude.contains(m.getAscmoveGkey())) {
        found.add(m);
      }
    }
    return found;
  }

  @Override
  public Set<AscMove> filterMovesForPurpose(WaMovePurposeEnum inPurpose, Collection<Serializable> inDoNotInclude) {
    initCache();
    Set<AscMove> found = new HashSet<AscMove>();
    for (AscMove m : _ascMoveMap.values()) {
      if (inPurpose.equals(m.getAscmovePurpose()) && !inDoNotInclude.contains(m.getAscmoveGkey())) {
        found.add(m);
      }
    }
    return found;
  }

  @Override
  public Set<AscMove> findVisibleMoves() {
    initCache();
    // Returns a copy, so callers can change the set without touching the cache. Moves already
    // marked deleted are not in it.
    return new HashSet<>(_ascMoveMap.values());
  }

  protected void removeExpiredMoves() {
    // Iterates over a snapshot because markDeleted removes entries from _ascMoveMap inside the
    // loop, which would make iteration over the live values throw ConcurrentModificationException.
    for (AscMove move : Lists.newLinkedList(_ascMoveMap.values())) {
      WorkAssignment wa = move.getAscmoveWorkAssignment();
      // Moves without a work assignment are kept.
      if (wa != null) {
        if (!wa.isWorkAssignmentIncomplete()) {
          markDeleted(move, "work assignment has been completed");
        }
      }
    }
  }

  protected void removeDuplicateWis() {
    Map<Serializable, AscMove> wiLookupMap = new HashMap<>();
    for (AscMove m : Lists.newArrayList(_ascMoveMap.values())) {
      Serializable wiGkey = m.getAscmoveWorkInstructionGkey();
      if (wiGkey == null) { continue; }

      // put returns the move kept earlier for this work instruction. If the current move is
      // managed by the imminent dispatch scheduler, it replaces the earlier one; otherwise the
      // current move is dropped and the earlier one is put back. Example: A then B share a wiGkey
      // and B is not scheduler-managed, so B is deleted and A stays.
      AscMove previous = wiLookupMap.put(wiGkey, m);
      if (previous != null) {
        if (m.isManagedByImminentDispatchScheduler()) {
          markDeleted(previous, "duplicate AscMoves detected for wiGkey=" + wiGkey);
        } else {
          markDeleted(m, "duplicate AscMoves detected for wiGkey=" + wiGkey);
          wiLookupMap.put(wiGkey, previous);
        }
      }
    }
  }

  protected void removeDuplicateUfvMoves() {
    Map<String, AscMove> ufvLookupMap = new HashMap<>();
    for (AscMove m : Lists.newArrayList(_ascMoveMap.values())) {
      // Only moves with a unit but no work instruction are compared here, because moves with a
      // work instruction were handled by removeDuplicateWis.
      if (!m.hasWorkInstruction() && m.hasUfv()) {
        String myKey = createKeyForUfvMove(m);
        AscMove previous = ufvLookupMap.put(myKey, m);
        if (previous != null) {
          if (m.isManagedByImminentDispatchScheduler()) {
            markDeleted(previous, "duplicate AscMoves detected for ufvGkey=" + m.getUfvGkey());
          } else {
            markDeleted(m, "duplicate AscMoves detected for ufvGkey=" + m.getUfvGkey());
            ufvLookupMap.put(myKey, previous);
          }
        }
      }
    }
  }

  protected void deleteMoves() {
    HibernateApi hapi = HibernateApi.getInstance();
    for (AscMove m : _toDelete) {
      // Read-only moves are only logged, yet they are still cleared from _toDelete and stay out of
      // the cache.
      if (!m.isReadOnly()) {
        hapi.delete(m, true);
      } else {
        LOGGER.debug("move is read only and cannot be deleted: " + m);
      }
    }
    _toDelete.clear();
    // Flushes so the queued deletes reach the database now rather than at a later flush.
    hapi.flush();
  }

  protected String createKeyForUfvMove(AscMove inAscMove) {
    // Joins unit gkey, origin yard stack gkey and origin tier with dashes, so 5, 17 and 3 give
    // "5-17-3". A null in any part throws NullPointerException.
    return inAscMove.getUfvGkey().toString() + "-" +
                 inAscMove.getAscmoveOriginYardStackGkey().toString() + "-" +
                 inAscMove.getAscmoveOriginTier().toString();
  }

  protected void markDeleted(AscMove inAscMove, String inReason) {
    LOGGER.debug("marking move for deletion (" + inReason + "): " + inAscMove);
    // Removal is by gkey, so the move drops out of every later lookup and filter before its
    // database delete happens.
    _ascMoveMap.remove(inAscMove.getAscmoveGkey());
    _toDelete.add(inAscMove);
  }

  // cached move mapped by gkey
  protected final Map<Serializable, AscMove> _ascMoveMap;
  protected final Serializable _blockGkey;

  // moves to delete
  protected final Set<AscMove> _toDelete;

  protected boolean _cacheInitialized = false;
  private static final Logger LOGGER = Logger.getLogger(AbstractAscMoveEntityProvider.class);
}
