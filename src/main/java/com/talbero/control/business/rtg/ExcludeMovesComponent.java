/*
 * Excludes, each time the component runs, every candidate move whose UFV gkey is in a set fixed at
 * construction, logging at WARN.
 */
package com.talbero.control.business.rtg;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.talbero.control.business.rtg.reader.AbstractRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Level;

public class ExcludeMovesComponent extends AbstractRtgDataProviderComponent {

  private final Set<Long> _excludedUfvGkeys;

  public ExcludeMovesComponent(Long... inUfvGkeys) {
    Preconditions.checkNotNull(inUfvGkeys);
    // A null element fails here with IllegalStateException rather than inside ImmutableSet.copyOf.
    // Duplicate gkeys collapse into one entry.
    Preconditions.checkState(Arrays.stream(inUfvGkeys).noneMatch(Objects::isNull));
    _excludedUfvGkeys =  ImmutableSet.copyOf(inUfvGkeys);
  }

  @Override
  protected void doRun() {
    for (IRtgCandidateMove move : getCandidateMoves()) {
      if (_excludedUfvGkeys.contains(move.getUfvGkey())) {
        move.setStateExcluded(Level.WARN, "excluded for this test");
      }
    }
  }
}
