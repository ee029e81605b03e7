/*
 * Serves as a test double for an emulation response, in which advance() counts update steps and
 * reports a stall at configured counts. stall() and unstall() append the current count to queues
 * supplied by the caller, so a test can check where stalling happened. update() always accepts,
 * deliver() never delivers and jobs never terminate.
 */
package com.talbero.control.eci.emulation;

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Mock emulation response that stalls at the given update counts and records stall/unstall points in the given queues.
 */
public class MockStallingTeamsEciEmulationResponse implements IEciEmulationResponse, IStallable {

  public MockStallingTeamsEciEmulationResponse(final int inMaxUpdateCount, @NotNull final Set<Integer> inStallPoints,
                                               @NotNull final Queue<Integer> inOutStallQueue, @NotNull final Queue<Integer> inOutUnstallQueue) {
    _maxUpdateCount = inMaxUpdateCount;
    _stallPoints = Collections.unmodifiableSet(inStallPoints);
    _stallQueue = inOutStallQueue;
    _unstallQueue = inOutUnstallQueue;
  }

  @Override
  public boolean update(@NotNull final Map<String, Object> inIgnoredEciMessageMap) {
    return true;
  }

  @Override
  public boolean advance() {
    // The counter starts at zero and is incremented before the stall check. With max 3 and stall
    // points {2}, successive calls return true, false, true, and then false from then on without
    // further counting.
    if (_emulationUpdateCounter == _maxUpdateCount) {
      return false;
    }
    ++_emulationUpdateCounter;
    return !_stallPoints.contains(_emulationUpdateCounter);
  }

  @Override
  public boolean deliver() {
    return false;
  }

  @Override
  public boolean isJobTerminating() {
    return false; // emulation model this class implements has an infinite job duration
  }

  @Override
  public void stall() {
    LOGGER.debug(String.format("stalled at(%s)", _emulationUpdateCounter));
    _stallQueue.add(_emulationUpdateCounter);
  }

  @Override
  public void unstall() {
    LOGGER.debug(String.format("unstalled at(%s)", _emulationUpdateCounter));
    _unstallQueue.add(_emulationUpdateCounter);
  }

  private static final Logger LOGGER = Logger.getLogger(MockStallingTeamsEciEmulationResponse.class);
  private int _emulationUpdateCounter;
  private final int _maxUpdateCount;
  private final Set<Integer> _stallPoints;
  private final Queue<Integer> _stallQueue;
  private final Queue<Integer> _unstallQueue;
}
