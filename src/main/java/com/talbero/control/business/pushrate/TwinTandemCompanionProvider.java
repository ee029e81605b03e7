package com.talbero.control.business.pushrate;

import com.google.common.collect.ImmutableList;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the twin or tandem partners of a work instruction within one point of work's WI list. A
 * partner must be the adjacent entry in that list, in the same work queue, with the matching
 * sequence and the opposite link flag.
 */
public class TwinTandemCompanionProvider {

  private static final Logger LOGGER = Logger.getLogger(TwinTandemCompanionProvider.class);

  private final List<WorkInstruction> _powWis;
  private final boolean _findTwinUsingActualSeq;

  public TwinTandemCompanionProvider(@NotNull List<WorkInstruction> inPowWis, boolean inFindTwinUsingActualSeq) {
    // Copied so later changes to the caller's list do not affect lookups. Guava's copyOf throws on
    // null elements.
    _powWis = ImmutableList.copyOf(inPowWis);
    _findTwinUsingActualSeq = inFindTwinUsingActualSeq;
  }

  /**
   * For a given WI that is part of a twin set, find its other WI (there can only ever be 2 in a twin set)
   *
   * @param inWi workInstruction
   * @return if {@code inWi} is a part of a twin set, return its twin wi, otherwise return {@code null}
   */
  @Nullable
  public WorkInstruction getTwinCompanion(@NotNull WorkInstruction inWi) {
    final TwinWithEnum twinWith = inWi.getWiTwinWith();

    // If neither tandem nor twins, bail
    if (TwinWithEnum.NONE.equals(twinWith)) {
      return null;
    }

    // Find out the position of this WI in our list of WIs. It may or may not be found.
    int indexOfThisWi = _powWis.indexOf(inWi);
    // A WI not in this list has no companion here, even if its twin flag is set.
    if (indexOfThisWi < 0) {
      return null;
    }

    // We need inWi's sequence - the "sequence" is either wi sequence or actual sequence depending on what user has set
    Long sequence = getWiSequence(inWi);
    if (sequence == null) {
      return null;
    }
    WorkQueue wq = inWi.getWiWorkQueue();

    // Now figure out our potential twin neighbor based on the twinWith type.
    if (TwinWithEnum.PREV.equals(twinWith)) {
      ListIterator<WorkInstruction> prevWiIterator = _powWis.listIterator(indexOfThisWi);
      // For example, a PREV WI at sequence 6 expects its predecessor at 5 flagged NEXT.
      // Long.equals returns false when the neighbour's sequence is null.
      Long expectedPrevWiSeq = Math.max(sequence - 1, 1);
      if (prevWiIterator.hasPrevious()) {
        WorkInstruction prevWi = prevWiIterator.previous();
        if ((wq.equals(prevWi.getWiWorkQueue()))
            && (expectedPrevWiSeq.equals(getWiSequence(prevWi)))
            && (TwinWithEnum.NEXT.equals(prevWi.getWiTwinWith()))) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Twin companion for " + inWi.describeWi() + " - " + prevWi.describeWi());
          }
          return prevWi;
        }
      }
    } else if (TwinWithEnum.NEXT.equals(twinWith)) {
      // Starts just past inWi, so next() yields the entry immediately after it.
      ListIterator<WorkInstruction> fwdIterator = _powWis.listIterator(indexOfThisWi + 1);
      Long expectedNextWiSeq = sequence + 1;
      if (fwdIterator.hasNext()) {
        WorkInstruction nextWi = fwdIterator.next();
        if ((wq.equals(nextWi.getWiWorkQueue()))
            && (expectedNextWiSeq.equals(getWiSequence(nextWi)))
            && (TwinWithEnum.PREV.equals(nextWi.getWiTwinWith()))) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Twin companion for " + inWi.describeWi() + " - " + nextWi.describeWi());
          }
          return nextWi;
        }
      }
    }
    // When actual sequence is in use, the pair may appear in the list in the reverse of its
    // planned order, so the flags are checked the other way round.
    return _findTwinUsingActualSeq ? findTwinCompanionWithFlippedFlags(inWi) : null;
  }

  /**
   * Uses the actual sequence only when that mode is on and the value is non-null and non-zero.
   * Otherwise it uses the planned sequence, which may itself be null.
   */
  private Long getWiSequence(WorkInstruction inWorkInstruction) {
    Long actualSequence = inWorkInstruction.getWiActualSequence();
    if (_findTwinUsingActualSeq && Optional.ofNullable(actualSequence).orElse(0L) != 0L) {
      return actualSequence;
    }
    return inWorkInstruction.getWiSequence();
  }

  /**
   * Only reached from getTwinCompanion after inWi was found in the list, so the index below is
   * never negative.
   */
  private WorkInstruction findTwinCompanionWithFlippedFlags(WorkInstruction inWi) {
    Long actualSequence = inWi.getWiActualSequence();
    if (actualSequence == null) {
      return null;
    }
    final TwinWithEnum twinWith = inWi.getWiTwinWith();
    WorkQueue wq = inWi.getWiWorkQueue();

    // Find out the position of this WI in our list of WIs. It may or may not be found.
    int indexOfThisWi = _powWis.indexOf(inWi);

    LOGGER.debug("Using actual sequence and twin flags to determine twin companion for " + " " + inWi.describeWi());

    // Now figure out our potential twin neighbor based on the twinWith type and the actual sequence
    if (TwinWithEnum.PREV.equals(twinWith)) {
      ListIterator<WorkInstruction> prevWiIterator = _powWis.listIterator(indexOfThisWi + 1);
      // For example, a PREV WI with actual sequence 6 that sits before its partner looks at the
      // next entry for actual sequence 5 flagged NEXT.
      Long expectedNextWiSeq = Math.max(actualSequence - 1, 1);  // Explicitly think that sequence(w1) < sequence(w2) e.g. w1 = 5 and w2 = 6
      if (prevWiIterator.hasNext()) {
        WorkInstruction nextWi = prevWiIterator.next();
        if ((wq.equals(nextWi.getWiWorkQueue())) && (expectedNextWiSeq.equals(nextWi.getWiActualSequence())) && (TwinWithEnum.NEXT.equals(nextWi.getWiTwinWith()))) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Twin companion using actual sequence for " + inWi.describeWi() + " - " + nextWi.describeWi());
          }
          return nextWi;
        }
      }
    } else if (TwinWithEnum.NEXT.equals(twinWith)) {
      ListIterator<WorkInstruction> fwdIterator = _powWis.listIterator(indexOfThisWi);
      // For example, a NEXT WI with actual sequence 5 that sits after its partner looks at the
      // previous entry for actual sequence 6 flagged PREV.
      Long expectedPrevWiSeq = actualSequence + 1;  // Explicitly think that sequence(w1) < sequence(w2) e.g. w1 = 5 and w2 = 6
      if (fwdIterator.hasPrevious()) {
        WorkInstruction prevWi = fwdIterator.previous();
        if ((wq.equals(prevWi.getWiWorkQueue())) && (expectedPrevWiSeq.equals(prevWi.getWiActualSequence())) && (TwinWithEnum.PREV.equals(prevWi.getWiTwinWith()))) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Twin companion using actual sequence for " + inWi.describeWi() + " - " + prevWi.describeWi());
          }
          return prevWi;
        }
      }
    }
    LOGGER.debug("Unable to find twin companion using actual sequence for " + inWi.describeWi());
    return null;
  }

  /**
   * Collects up to three WIs on each side of the given WI that are linked to it by tandem flags and lie in the same
   * work queue at consecutive sequences.
   *
   * @param inWi workInstruction
   * @return the tandem companions of {@code inWi}, or an empty collection if it is not part of a tandem set
   */
  public Collection<WorkInstruction> getTandemCompanions(@NotNull WorkInstruction inWi) {
    // No tandem companions if this WI is not part of a tandem set
    if (!inWi.isPartOfTandemSet()) {
      return Collections.emptyList();
    }

    // Find out the position of this WI in our list of WIs. It may or may not be found.
    int indexOfThisWi = _powWis.indexOf(inWi);
    if (indexOfThisWi < 0) {
      return Collections.emptyList();
    }
    // A set, so the result has no duplicates and no defined order.
    Collection<WorkInstruction> tandemSet = new HashSet<WorkInstruction>();
    // Tandems always use the planned sequence, regardless of the actual-sequence mode. This value
    // is unboxed below, so it must be non-null.
    Long wiSeq = inWi.getWiSequence();
    WorkQueue wq = inWi.getWiWorkQueue();  // We need inWi's work queue since we'll be looking within this WQ only

    // Work backwards, gathering up as many tandem companions as we can
    WorkInstruction thisWi = inWi;
    ListIterator<WorkInstruction> prevIterator = _powWis.listIterator(indexOfThisWi);
    // Checks at most three neighbours on each side, expecting sequences wiSeq-1, wiSeq-2 and
    // wiSeq-3 in turn.
    for (Long seq = wiSeq - 1; seq >= wiSeq - 3; seq--) {
      if (prevIterator.hasPrevious()) {
        // Is our previous WI tandem with us? If so, it might be an immediate preceding tandem, so grab it...
        WorkInstruction prevWi = prevIterator.previous();
        if ((Boolean.TRUE.equals(thisWi.getWiIsTandemWithPrevious())) && (prevWi.getWiIsTandemWithNext() != null) && (prevWi.getWiIsTandemWithNext())) {
          // A flag-linked neighbour in another queue or at another sequence is not added, but the
          // chain still continues through it.
          if ((wq.equals(prevWi.getWiWorkQueue())) && (seq.equals(prevWi.getWiSequence()))) {
            tandemSet.add(prevWi);
          }
          thisWi = prevWi;
        } else {
          // Not tandem, no need to search back further...
          break;
        }
      }
    }

    // Work forwards, gathering up as many tandem companions as we can
    thisWi = inWi;
    ListIterator<WorkInstruction> fwdIterator = _powWis.listIterator(indexOfThisWi + 1);
    // Mirrors the backward scan, expecting sequences wiSeq+1 to wiSeq+3.
    for (Long seq = wiSeq + 1; seq <= wiSeq + 3; seq++) {
      if (fwdIterator.hasNext()) {
        // Is our next WI tandem with us? If so, it might be an immediate following tandem, so grab it...
        WorkInstruction nextWi = fwdIterator.next();
        if ((Boolean.TRUE.equals(thisWi.getWiIsTandemWithNext())) && (nextWi.getWiIsTandemWithPrevious() != null) && (nextWi.getWiIsTandemWithPrevious())) {
          if ((wq.equals(nextWi.getWiWorkQueue())) && (seq.equals(nextWi.getWiSequence()))) {
            tandemSet.add(nextWi);
          }
          thisWi = nextWi;
        } else {
          // Not tandem, no need to search forward further...
          break;
        }
      }
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Tandem companion(s) for " + inWi.describeWi() + " - " + tandemSet);
    }

    return tandemSet;
  }
}
