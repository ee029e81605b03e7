package com.talbero.control.eci.emulation;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements a {@code Queue} which can be used to sequence access to a (serially accessed) resource among others using
 * the same queue. Each request to use the resource must succeed immediately or will be queued for later.
 * <p/>
 * Client dis/associates themselves with a resource using the {@link #obtain(Object, Object)} and {@link #release(Object,
 * Object)} method, using unique identifiers which serve to both identify both the client actors and the resources being
 * accessed. The attempt will either succeed immediately (because the resource is free) or will block for an amount of
 * time up to the configured maximum required timeout time, after which a {@code TimeoutException} is thrown.
 * <p/>
 * Implementers of the resource client (the actor) must take care to ensure such access is permitted only to one actor
 * at a time, and be aware that a timeout exception could result if the client actors do not release the resource in a
 * timely fashion, or other clients do not receive service within the time constraints.
 * <p/>
 * Note that it can result from the details of the execution and implementation that some {@code obtain} requests from a
 * given actor will complete safely, but another using the same identifier may result in a timeout.
 *
 * @param <A> type to use to identify actors
 * @param <R> type to use to identify resources
 */
public class ResourceAccessLockingQueue<A, R> {

  /**
   * Creates the instance using the required input parameter.
   *
   * @param inMaxWaitTimeMsec if non-{@code null}, is the maximum number of milliseconds any client can wait for access
   * before the client must throw a timeout exception. If {@code null}, no timeout is used (not recommended)
   */
  public ResourceAccessLockingQueue(@Nullable Long inMaxWaitTimeMsec) {
    // A null limit makes obtain wait with no time limit; any other value bounds the total wait of
    // each obtain call in milliseconds.
    _maxWaitTimeMsec = inMaxWaitTimeMsec;
  }

  /**
   * Attempts to gain safe access to an associated resource (denoted by {@code inResource}) for the given actor. If the
   * resource is not in use, allows access to the calling actor. If the resource is in use, the actor will be added to
   * the queue for access to the resource, and will wait (sleep) until either the timeout is exceeded, or the actor's
   * access is requested.
   *
   * @param inActor    the actor to gain access for
   * @param inResource the name of the resource to gain access to
   *
   * @throws InterruptedException if there is a system anomaly, i.e. an unexpected thread interruption
   * @throws TimeoutException     if the resource could not be accessed within the allowed timeout period
   * @see #release(Object,Object)
   */
  public void obtain(@NotNull A inActor, @NotNull R inResource) throws InterruptedException, TimeoutException {
    _reentrantLock.lock();
    try {
      // A queue is created for a resource on first use and is never removed from the map; the head
      // of the queue is the actor holding the resource.
      final Queue<A> queue = getActorQueue(inResource);
      // An actor already in the queue is not added twice, so a repeated obtain by the holder
      // returns at once, and a single release frees the resource however many times it was
      // obtained.
      if (!queue.contains(inActor)) {
        queue.add(inActor);
      }

      if (_maxWaitTimeMsec == null) {
        // Loop rather than wait once: signalAll wakes every waiter on every resource, and only the
        // actor now at the head may go on.
        while (!queue.peek().equals(inActor)) {
          _condition.await();
        }
      } else {
        // The deadline is fixed once per call, so repeated wakeups share one budget instead of
        // each getting a fresh one.
        long timeoutTime = System.currentTimeMillis() + _maxWaitTimeMsec;
        while (!queue.peek().equals(inActor)) {
          // The remaining time is recomputed on each pass; for example, woken at 400 ms of a 1000
          // ms budget, the next wait is at most 600 ms.
          long maxPollTime = timeoutTime - System.currentTimeMillis();
          // await returns false when its time ran out; the clock check also catches a wakeup at
          // the deadline. On timeout the actor is taken out of the queue before the exception
          // reaches the caller.
          if (maxPollTime <= 0 || !_condition.await(maxPollTime, TimeUnit.MILLISECONDS) || System.currentTimeMillis() >= timeoutTime) {
            throw new TimeoutException("lock on resource could not be obtained within allowed timeframe");
          }
        }
      }
    } catch (InterruptedException e) {
      release(inActor, inResource);
      throw e;
    } catch (TimeoutException e) {
      release(inActor, inResource);
      throw e;
    } finally {
      _reentrantLock.unlock();
    }
  }

  /**
   * Releases access the an associated resource (denoted by {@code inResource}) which has been obtained by the given
   * actor. Note that it is not necessary to obtain access to call {@code release}; if the actor requests that access
   * for an actor be released which was not obtained, the request is silently ignored.
   *
   * @param inActor    the actor to release access for
   * @param inResource name of the resource to release access for
   */
  public void release(@NotNull A inActor, @NotNull R inResource) {
    _reentrantLock.lock();
    try {
      final Queue<A> queue = getActorQueue(inResource);

      // An actor that is waiting but not holding is dropped without a signal, since the head does
      // not change; an actor not in the queue at all is ignored.
      if (!inActor.equals(queue.peek())) {
        queue.remove(inActor);
      } else {
        // Only the head holds the resource, so only its removal hands access to the next actor.
        final A releasingActor = queue.remove();
        assert releasingActor.equals(inActor) : String.format("invariant violation: releasingActor=%s, inActor=%s", releasingActor, inActor);
        // wake up all waiters: the one at the top will resume
        _condition.signalAll();
      }
    } finally {
      _reentrantLock.unlock();
    }
  }

  /**
   * Reads without taking the lock, so the answer can be stale by the time it is used. An unknown
   * resource gets an empty queue created for it.
   */
  public boolean isBusy(@NotNull R inResource) {
    return !getActorQueue(inResource).isEmpty();
  }

  /**
   * Obtains, and creates if necessary, the ordered queue of actors waiting to gain access to the given resource.
   *
   * @param inResource name of resource to get actor queue for
   * @return queue for resource
   */
  @NotNull
  private Queue<A> getActorQueue(@NotNull R inResource) {
    // A new queue is allocated on every call; putIfAbsent keeps the first one stored, so
    // concurrent callers always share the same queue.
    final Queue<A> newActorQueue = new ConcurrentLinkedQueue<A>();
    final Queue<A> oldActorQueue = _resourceAccessQueueMap.putIfAbsent(inResource, newActorQueue);
    return oldActorQueue != null ? oldActorQueue : newActorQueue;
  }

  private final ConcurrentMap<R, Queue<A>> _resourceAccessQueueMap = new ConcurrentHashMap<R, Queue<A>>();
  private final Lock _reentrantLock = new ReentrantLock();
  /**
   * One condition serves every resource, which is why release must wake all waiters, not one.
   */
  private final Condition _condition = _reentrantLock.newCondition();
  @Nullable
  private final Long _maxWaitTimeMsec;
}
