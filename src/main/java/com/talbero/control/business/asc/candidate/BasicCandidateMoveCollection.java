/*
 * Keeps candidate moves in insertion order and refuses both the same move twice and a second move
 * for a work instruction already present. Each added move receives the collection's reader
 * context. Lookups by work instruction key scan the list one by one. iterator and filter give
 * read-only views, while stream reads the live list.
 */
package com.talbero.control.business.asc.candidate;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class BasicCandidateMoveCollection implements ICandidateMoveCollection {

  public BasicCandidateMoveCollection(IAscModelReaderContext inContext ) {
    _context = inContext;
  }

  @Override
  public Iterator<ICandidateMove> iterator() {
    return Iterators.unmodifiableIterator(_candidateMoves.iterator());
  }

  @Override
  public void addCandidateMove(ICandidateMove inCandidateMove) {
    // contains relies on the move's equals, so what counts as a duplicate depends on how
    // ICandidateMove implements it.
    if(_candidateMoves.contains(inCandidateMove)) {
      throw new IllegalStateException("cannot add candidate move twice: " + inCandidateMove);
    }
    // Membership is checked before the add, so a refused move is neither stored nor given the
    // context.
    checkMembership(inCandidateMove.getWorkInstruction());
    _candidateMoves.add(inCandidateMove);
    inCandidateMove.setModelReaderContext(_context);

  }

  protected void checkMembership(WorkInstruction inWorkInstruction) {
    // Moves without a work instruction skip this check, so any number of them may coexist.
    if(inWorkInstruction == null) {
      return;
    }
    if(findByWiGkey(inWorkInstruction.getWiGkey()) !=null) {
      throw new IllegalStateException("a CandidateMove referencing this work instruction already exists: " +inWorkInstruction);
    }
  }

  @Override
  public Iterable<ICandidateMove> filter(Predicate<ICandidateMove> inMatching) {
    // Matches are copied into a new list at call time, so moves added later do not show up in a
    // result already returned.
    return Collections.unmodifiableList(Lists.newLinkedList(Iterables.filter(_candidateMoves,inMatching)));
  }

  @Override
  public int filterCount(Predicate<ICandidateMove> inMatching) {
    return Iterables.size(	Iterables.filter(_candidateMoves,inMatching));
  }

  @Override
  public Stream<ICandidateMove> stream() {
    return _candidateMoves.stream();
  }

  @Override
  public int size() {
    return _candidateMoves.size();
  }

  @Override
  public ICandidateMove findByWiGkey(Serializable inWiGkey) {
    // A null key matches nothing, not even moves whose work instruction has a null key.
    if(inWiGkey == null) return  null;
    for (ICandidateMove c : _candidateMoves) {
      WorkInstruction wi = c.getWorkInstruction();
      if(wi != null && inWiGkey.equals(wi.getWiGkey())) {
        return c;
      }
    }

    return null;
  }
  @NotNull
  protected final List<ICandidateMove> _candidateMoves = new ArrayList<>();
  protected final IAscModelReaderContext _context;

}
