/*
 * Keeps the candidate moves of one model read in insertion order, together with the reader context
 * that each added move receives. Adding enforces two uniqueness rules: the same move (by equals)
 * may not be added twice, and two moves may not reference the same work instruction gkey. Lookups
 * filter with predicates, such as the CandidateMoveState values, or scan for a work instruction
 * gkey.
 */
package com.talbero.control.portal.optimization.asc;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BasicCandidateMoveCollection implements ICandidateMoveCollection {

    @NotNull
    protected final List<ICandidateMove> _candidateMoves = new ArrayList<ICandidateMove>();
    protected final IAscModelReaderContext _context;

    public BasicCandidateMoveCollection(IAscModelReaderContext inContext) {
        _context = inContext;
    }

    @Override
    public void addCandidateMove(ICandidateMove inCandidateMove) {
        // Both checks run before the add, so a rejected move leaves the list unchanged and gets no
        // context.
        if (_candidateMoves.contains(inCandidateMove)) {
            throw new IllegalStateException("cannot add candidate move twice: " + inCandidateMove);
        }

        checkMembership(inCandidateMove.getWorkInstruction());

        _candidateMoves.add(inCandidateMove);
        inCandidateMove.setModelReaderContext(_context);
    }

    protected void checkMembership(WorkInstruction inWorkInstruction) {
        // Moves without a work instruction are exempt from the gkey uniqueness check, so any
        // number of them can be added.
        if (inWorkInstruction == null) {
            return;
        }

        if (findByWiGkey(inWorkInstruction.getWiGkey()) != null) {
            throw new IllegalStateException("a CandidateMove referencing this work instruction already exists: " + inWorkInstruction);
        }
    }

    @Override
    public Iterable<ICandidateMove> filter(Predicate<ICandidateMove> inMatching) {
        // Returns an unmodifiable copy of the matches, so adding moves later does not change a
        // result already returned.
        return Collections.unmodifiableList(Lists.newLinkedList(Iterables.filter(_candidateMoves, inMatching)));
    }

    @Override
    public int filterCount(Predicate<ICandidateMove> inMatching) {
        // Counts matches without copying them into a new list.
        return Iterables.size(Iterables.filter(_candidateMoves, inMatching));
    }

    @Override
    public ICandidateMove findByWiGkey(Serializable inWiGkey) {

        // A null gkey never matches, even when some moves have no work instruction.
        if (inWiGkey == null) {
            return null;
        }

        // Linear scan in insertion order. Because addCandidateMove enforces uniqueness, at most
        // one move can match.
        for (ICandidateMove c : _candidateMoves) {
            WorkInstruction wi = c.getWorkInstruction();
            if ((wi != null) &&
                    (inWiGkey.equals(wi.getWiGkey()))) {
                return c;
            }
        }

        return null;

    }
}
