/*
 * Adds up, for each state name, the milliseconds spent in it and how many times it was left, by
 * charging the time between two signalState calls to the earlier state. Between calls only the
 * previous state and its start time are kept, so a state is credited only once a different state
 * is signalled and the current state is absent until then.
 */
package com.talbero.control.util;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records the cumulative elapsed time and entry count of each signalled processing state. Not thread safe.
 *
 */
public class ProcessingStateTimer implements IProcessingStateTracker {

  /**
   * {@inheritDoc}
   */
  @NotNull
  @Override
  public String toString() {
    return String.format("stateTimesMap(%s)", getStateTimesMap());
  }

  /**
   * {@inheritDoc}
   * 
   * @param   inState   state being entered
   */
  @Override
  public void signalState(@NotNull String inState) {
    long timeNowMillis = System.currentTimeMillis();
    if(_lastSignalState != null) {
      // Signalling the same state again changes nothing, so its time still runs from the first
      // entry and its count is not raised.
      if(_lastSignalState.equals(inState)) {
        return;
      }
      // E.g. "A" at 1000 then "B" at 1250 gives A 250/1; "A" at 2000 then "C" at 2100 makes it
      // 350/2.
      long stateElapsedMsec = (timeNowMillis - _lastSignalTimeMillis);
      IProcessingStateTimerInfo currentProcessingStateTimerInfo = _stateElapsedMsecMap.get(_lastSignalState);
      final long newStateCount;
      final long newStateElapsedMsec;
      if(currentProcessingStateTimerInfo == null) {
        newStateCount = 1;
        newStateElapsedMsec = stateElapsedMsec;
      }
      else {
        newStateCount = currentProcessingStateTimerInfo.getStateCount() + 1;
        newStateElapsedMsec = currentProcessingStateTimerInfo.getCumulativeProcessingTimeMsec() + stateElapsedMsec;
      }

      // Each update replaces the entry with a new object holding the captured totals, rather than
      // changing the old one.
      IProcessingStateTimerInfo newProcessingStateTimerInfo = new IProcessingStateTimerInfo() {

        @Override
        @NotNull
        public String toString() {
          return String.format("%s/%s", newStateElapsedMsec, newStateCount);
        }

        @Override
        public long getCumulativeProcessingTimeMsec() {
          return newStateElapsedMsec;
        }

        @Override
        public long getStateCount() {
          return newStateCount;
        }
      };
      _stateElapsedMsecMap.put(_lastSignalState, newProcessingStateTimerInfo);
    }
    // On the first call this only records the state and its start time.
    _lastSignalTimeMillis = timeNowMillis;
    _lastSignalState = inState;
  }

  /**
   * Read-only view of the cumulative time and count per state.
   *
   * @return  map of state to its timer info
   */
  @NotNull
  public Map<String, IProcessingStateTimerInfo> getStateTimesMap() {
    // The view is live, so later signals show through it.
    return Collections.unmodifiableMap(_stateElapsedMsecMap);
  }

  // cumulative time and count per state
  @NotNull
  private final Map<String, IProcessingStateTimerInfo> _stateElapsedMsecMap = new ConcurrentHashMap<String, IProcessingStateTimerInfo>(4);

  @Nullable
  private String _lastSignalState;

  private long _lastSignalTimeMillis;
}
