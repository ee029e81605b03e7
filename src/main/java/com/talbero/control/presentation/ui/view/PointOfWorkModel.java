/*
 * Aggregates one point of work: its key, name and three rates, its current and next work queues,
 * job status counters, productivity gauge and crane moves. The constructor stores the child models
 * as given and lists all ten values, the children included, in _compressibleModelFieldValues.
 * Getters expose the queues, the key, the name and the productivity gauge.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PointOfWorkModel extends StringCompressibleModel {

  public static PointOfWorkModel create(long inGkey, @NotNull String inName, long inTargetRate, long inCurrentRate, long inAverageRate, WorkQueueModel inCurrentWq, WorkQueueModel inNextWq, List<JobStatusModel> inJobStatusesViewModels, ProductivityModel inProductivityViewModel, List<AscMoveModel> inAscMoves) {

    return new PointOfWorkModel(inGkey, inName, inTargetRate, inCurrentRate, inAverageRate, inCurrentWq, inNextWq, inJobStatusesViewModels, inProductivityViewModel, inAscMoves);
  }

  public PointOfWorkModel(long inGkey, @NotNull String inName, long inTargetRate, long inCurrentRate, long inAverageRate, WorkQueueModel inCurrentWq, WorkQueueModel inNextWq, List<JobStatusModel> inJobStatusesViewModels, ProductivityModel inProductivityViewModel, List<AscMoveModel> inAscMoves) {

    _gkey = inGkey;
    _name = inName;
    _targetRate = inTargetRate;
    _currentRate = inCurrentRate;
    _averageRate = inAverageRate;
    _currentWq = inCurrentWq;
    _nextWq = inNextWq;
    _jobStatuses = inJobStatusesViewModels;
    _productivity = inProductivityViewModel;
    _ascMoves = inAscMoves;

    // Child models and lists go in as references, not copies. A null queue, list or productivity
    // gauge stays as a null element.
    _compressibleModelFieldValues = Lists.newArrayList(_gkey, _name, _targetRate, _currentRate, _averageRate, _currentWq, _nextWq, _jobStatuses, _productivity, _ascMoves);
  }

  public WorkQueueModel getCurrentWq() {
    return _currentWq;
  }

  public WorkQueueModel getNextWq() {
    return _nextWq;
  }

  /**
   * Returns _gkey, this point of work's own key, whereas WorkQueueModel.getPowGkey returns the
   * point-of-work key that a queue holds.
   */
  public long getPowGkey() {
    return _gkey;
  }

  public String getName() {
    return _name;
  }

  public ProductivityModel getProductivity() {
    return _productivity;
  }

  private final long _gkey;
  private final String _name;
  private final long _targetRate;
  private final long _currentRate;
  private final long _averageRate;
  private WorkQueueModel _currentWq;
  private WorkQueueModel _nextWq;
  private List<JobStatusModel> _jobStatuses;
  private final ProductivityModel _productivity;
  /**
   * Being transient keeps this field out of Java serialization and out of Gson's reflective field
   * output.
   */
  private final transient List<AscMoveModel> _ascMoves;
}
