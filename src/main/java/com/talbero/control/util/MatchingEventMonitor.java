package com.talbero.control.util;

import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows a thread to wait for an event matching a set of configurable criteria. Events and criteria are user-defined
 * by types E and IMatcher. Any {@code acceptEvent} calls on matching events are queued for {@code getNextMatchingEvent}
 * calls.
 *
 * <p>
 * The object itself is thread safe to the extent that the registered matchers are themselves.
 *
 * Note the generic event type E is used as a sanity-checking feature to prevent an inappropriate event class from
 * being passed to {@code acceptEvent}.
 *
 * @see IMatcher
 */
public class MatchingEventMonitor<E> {

  /**
   * Registers the matcher so that its matching events will be accepted via {@code acceptEvent} calls.
   *
   * @param   inEventMatcher    event matcher to register
   */
  public void registerEventMatcher(@NotNull IMatcher inEventMatcher) {
    // The set holds each matcher once; registering an equal matcher again returns false and is
    // only logged.
    boolean isRegistered = _eventMatchers.add(inEventMatcher);
    LogUtils.forceLogAtInfo(LOGGER, String.format("event matcher(%s) %sregistered", inEventMatcher, (isRegistered ? "" : "not ")));
  }

  /**
   * Unregisters the matcher so that its matching events will not be accepted via {@code acceptEvent} calls.
   *
   * @param   inEventMatcher    event matcher to unregister
   */
  public void unRegisterEventMatcher(@NotNull IMatcher inEventMatcher) {
    boolean isUnRegistered = _eventMatchers.remove(inEventMatcher);
    LogUtils.forceLogAtInfo(LOGGER, String.format("event matcher(%s) %sunregistered", inEventMatcher, (isUnRegistered ? "" : "did not ")));
  }

  /**
   * Clears all matchers; future accept event calls will not queue events.
   */
  public void clearEventMatchers() {
    int originalSize = _eventMatchers.size();
    _eventMatchers.clear();
    LogUtils.forceLogAtInfo(LOGGER, String.format("cleared %s event matcher(s)", originalSize));
  }

  /**
   * Clears all matching events that were accepted but not yet retrieved.
   */
  public void clearEvents() {
    int originalSize = _queue.size();
    _queue.clear();
    LogUtils.forceLogAtInfo(LOGGER, String.format("cleared %s matching event(s) from the queue", originalSize));
  }

  /**
   * Clears matchers and events.
   */
  public void clear() {
    // Matchers are cleared first, so once they are gone acceptEvent queues nothing that
    // clearEvents would then miss.
    clearEventMatchers();
    clearEvents();
  }

  /**
   * Accepts an event. If this corresponds to the next un-retrieved matching event then this event is retrievable by the
   * next {@code getNextMatchingEvent}.
   *
   * @param   inEvent   candidate event
   */
  public void acceptEvent(@NotNull E inEvent) {
    // An event that matches no registered matcher is dropped, not queued, so it cannot be
    // retrieved later even if a matching matcher is registered afterwards.
    if(isMatchingEvent(inEvent)) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("received matching event(%s)", inEvent));
      // The queue is unbounded, so add never blocks the thread calling acceptEvent.
      _queue.add(inEvent);
    }
    else {
      LogUtils.forceLogAtInfo(LOGGER, String.format("received non-matching event(%s)", inEvent));
    }
  }

  /**
   * Gets the next matching event that has not previously been retrieved using this method. If no event has been
   * retrieved and no event is available then synchronously waits for next matching event for the given timeout.
   *
   * @param   inTimeout maximum time to wait for the next event
   * @param   inTimeUnit the inTimeout unit; e.g. TimeUnit.MILLISECONDS
   * @return  next matching event as of the time this method was called, or null if none is received in the allotted
   *          time
   * @throws  InterruptedException if the current thread is interrupted while waiting
   */
  @Nullable
  public E getNextMatchingEvent(long inTimeout, @NotNull TimeUnit inTimeUnit) throws InterruptedException {
    // poll hands back the oldest queued event at once if there is one; otherwise it waits up to
    // the timeout and then gives null. A zero or negative timeout does not wait. Each event goes
    // to exactly one caller.
    LogUtils.forceLogAtInfo(LOGGER, String.format("waiting(%s %s) for a matching event", inTimeout, inTimeUnit));
    // get either an old queued event or wait for a new one
    E event = _queue.poll(inTimeout, inTimeUnit);
    LogUtils.forceLogAtInfo(LOGGER, String.format("obtained event(%s)", event));
    return event;
  }

  /**
   * Tests whether an event matches any of the registered event matchers.
   * @param   inEvent   event to test
   * @return  true, if the event matches any registered event matchers, false otherwise
   */
  public boolean isMatchingEvent(@NotNull E inEvent) {
    // Returns on the first matcher that matches, so later matchers are not consulted for that
    // event. With no matchers registered, every event is rejected.
    for(IMatcher matcher: _eventMatchers.toArray(new IMatcher[0])) {
      boolean isMatch = false;
      // A matcher that throws counts as no match; the throwable is logged and the remaining
      // matchers are still tried.
      try {
        isMatch = matcher.isMatch(inEvent);
        if(isMatch) {
          return true;
        }
      } catch (Throwable throwable) {
        LOGGER.error(String.format("caught throwable(%s(%s)) from matcher(%s)", throwable.getClass().getSimpleName(), throwable.getMessage(), matcher), throwable);
      }
    }
    return false;
  }

  private static final Logger LOGGER = Logger.getLogger(MatchingEventMonitor.class);

  // event matchers

  /**
   * All event matchers; these determine the acceptance/rejection criteria of events based on an IMatcher.isMatch
   * result.
   */
  @NotNull
  private final Collection<IMatcher> _eventMatchers = Collections.synchronizedSet(new HashSet<IMatcher>());

  // event accumulator

  /** This thread-safe object handles all necessary synchronized access to shared collection of notifications.  */
  @NotNull
  private final BlockingQueue<E> _queue = new LinkedBlockingQueue<E>();
}
