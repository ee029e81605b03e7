/*
 * Immutable summary of one point of work: identity, three rates, the current and next work queue,
 * job statuses, productivity and its ASC moves. All ten are also placed, in declaration order, in
 * the inherited compressible value list. create only forwards to the constructor, and getPowGkey
 * exposes the gkey.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PointOfWorkViewModel extends StringCompressibleModel {

  public PointOfWorkViewModel(final long inGkey,
                              @NotNull final String inName,
                              final long inTargetRate,
                              final long inCurrentRate,
                              final long inAverageRate,
                              final WorkQueueViewModel inCurrentWq,
                              final WorkQueueViewModel inNextWq,
                              final List<JobStatusViewModel> inJobStatusesViewModels,
                              final ProductivityViewModel inProductivityViewModel,
                              final List<AscMoveViewModel> inAscMoves) {
    _gkey = inGkey;
    _name = inName;
    _targetRate = inTargetRate;
    _currentRate = inCurrentRate;
    _averageRate = inAverageRate;
    _currentWq = inCurrentWq;
    _nextWq = inNextWq;
    // Lists are stored by reference, so the caller's later changes are visible here and in the
    // value list.
    _jobStatuses = inJobStatusesViewModels;
    _productivity = inProductivityViewModel;
    _ascMoves = inAscMoves;

    // Ten values in declaration order; _ascMoves is included here even though the field itself is
    // transient.
    _compressibleModelFieldValues =
        Lists.newArrayList(_gkey,
                           _name,
                           _targetRate,
                           _currentRate,
                           _averageRate,
                           _currentWq,
                           _nextWq,
                           _jobStatuses,
                           _productivity,
                           _ascMoves);
  }

  public static PointOfWorkViewModel create(final long inGkey,
                                            @NotNull final String inName,
                                            final long inTargetRate,
                                            final long inCurrentRate,
                                            final long inAverageRate,
                                            final WorkQueueViewModel inCurrentWq,
                                            final WorkQueueViewModel inNextWq,
                                            final List<JobStatusViewModel> inJobStatusesViewModels,
                                            final ProductivityViewModel inProductivityViewModel,
                                            final List<AscMoveViewModel> inAscMoves) {
    return new PointOfWorkViewModel(inGkey,
                                    inName,
                                    inTargetRate,
                                    inCurrentRate,
                                    inAverageRate,
                                    inCurrentWq,
                                    inNextWq, inJobStatusesViewModels, inProductivityViewModel,
                                    inAscMoves);
  }

  /**
   * Despite its name, this returns the _gkey field, the same value passed in as inGkey.
   */
  public long getPowGkey() {
    return _gkey;
  }

  private final long _gkey;
  private final String _name;
  private final long _targetRate;
  private final long _currentRate;
  private final long _averageRate;
  private final WorkQueueViewModel _currentWq;
  private final WorkQueueViewModel _nextWq;
  private final List<JobStatusViewModel> _jobStatuses;
  private final ProductivityViewModel _productivity;
  /**
   * transient makes Gson's reflective serialization skip this field, as happens in the test suite,
   * where PointOfWorkViewModel has no registered adapter. The moves still reach the value list
   * built in the constructor.
   */
  private final transient List<AscMoveViewModel> _ascMoves;
}
