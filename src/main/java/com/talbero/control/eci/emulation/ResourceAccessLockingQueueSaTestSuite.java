package com.talbero.control.eci.emulation;

import com.talbero.framework.test.BaseTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Provides initial unit testing of {@code ResourceAccessLockingQueue} class.
 */
public class ResourceAccessLockingQueueSaTestSuite extends BaseTestCase {
  public ResourceAccessLockingQueueSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Performs verification of the basics of access queue operation under normal circumstances.
   */
  public void testElementarySingleThreadFunctionality() throws TimeoutException, InterruptedException {
    // first obtain will succeed; second from the same actor will succeed...
    _resourceAccessLockingQueue.obtain("user1", "TZ1");
    // The second obtain returns at once because user1 is already at the head of the queue.
    _resourceAccessLockingQueue.obtain("user1", "TZ1");

    // ... but obtain from another actor will block and timeout
    try {
      // Blocks for MAXWAITTIME_MSEC (1000 ms) and then throws, because user1 never releases TZ1.
      _resourceAccessLockingQueue.obtain("user2", "TZ1");
      fail("did not block access to resource");
    } catch (TimeoutException e) {
      // expect this
    }
  }

  /**
   * Performs verification of the basics of access queue operation with multiple simultaneous threads sharing access to a
   * resource.
   * <p/>
   * Eighty actors (each implemented as an independent thread) access a serially-accessed resource. Each thread holds
   * the resource for a few milliseconds; if the queuing scheme is not implemented correctly, threads will "collide" in
   * their access; with correct function, they will gain access to the resource in the order of their requests.
   * <p/>
   * Locking and unlocking times are recorded for review and verification.
   */
  public void testQueuingFunctionality() throws InterruptedException {
    // Synchronized because many actor threads write at once; each key is unique per actor and
    // event, so no entry is overwritten.
    final Map<String, Long> activityLog = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    final long initialTime = System.currentTimeMillis();
    final String sharedResourceName = "R";

    final int numberOfActors = 80;

    // create a start latch for each actor
    final ConcurrentMap<String, CountDownLatch> actorStartLatchMap = new ConcurrentHashMap<String, CountDownLatch>();
    for (int i = 0; i < numberOfActors; ++i) {
      // Names run A1 to A80; each name is used both as the thread name and as the actor
      // identifier.
      actorStartLatchMap.put(String.format("A%s", i  + 1), new CountDownLatch(1));
    }

    // define how each thread causes the other threads to get kicked off
    final ConcurrentMap<String, List<String>> actorStartsActorsMap = new ConcurrentHashMap<String, List<String>>();
    // A1 starts the other 79 actors (A2 to A80) once it holds the resource.
    final List<String> actorsToStart = new ArrayList<String>(numberOfActors - 1);
    for (int i = 1; i < numberOfActors; ++i) {
      actorsToStart.add(String.format("A%s", i + 1));
    }
    actorStartsActorsMap.put("A1", actorsToStart);

    // record the order in which actors request access (implying most likely the order in which they gain it)
    final List<String> actorRequestOrderList = Collections.synchronizedList(new ArrayList<String>());

    // define how each thread executes its operations
    final Runnable actorTask = new Runnable() {
      @Override
      public void run() {
        // The thread name is the actor identifier because each thread is built with its latch map
        // key as its name.
        final String actorName = Thread.currentThread().getName();
        try {
          // wait a semi-random amount of time (but under 30 milliseconds)
          Thread.sleep((long) (Math.random() * 30));
          // The other actors are released only after A1 holds the resource, so A1 is always first
          // in the request order.
          obtainAccess(actorName);
          // start up other threads defined as subsequent to this actor
          startOtherActors(actorName);
          // use the resource, but semi-randomly for a time (under 70 milliseconds)
          Thread.sleep((long) (Math.random() * 70));
        } catch (InterruptedException | TimeoutException exception) {
          // this is not expected...
          LOGGER.error(String.format("caught exception(%s)", exception.getMessage()), exception);
        } finally {
          // release the resource for others to gain access
          releaseAccess(actorName);
        }
      }

      private void obtainAccess(@NotNull String inActorName) throws TimeoutException, InterruptedException {
        log(inActorName, "locking");
        // use a synchronized block to ensure the arrival into synchronized activity is recorded
        // to let us verify activity
        synchronized (_resourceAccessLockingQueue) {
          actorRequestOrderList.add(inActorName);
          _resourceAccessLockingQueue.obtain(inActorName, sharedResourceName);
        }
        log(inActorName, "locked");
      }

      private void startOtherActors(@NotNull String inActorName) {
        final List<String> startOtherThreadsList = actorStartsActorsMap.get(inActorName);
        if (startOtherThreadsList != null) {
          for (String threadToStart : startOtherThreadsList) {
            CountDownLatch latchToSignal = actorStartLatchMap.get(threadToStart);
            if (latchToSignal != null) {
              // Counting down a latch already at zero has no effect, so signalling an actor twice
              // is harmless.
              latchToSignal.countDown();
            }
          }
        }
      }

      private void releaseAccess(@NotNull String inActorName) {
        log(inActorName, "unlocking");
        _resourceAccessLockingQueue.release(inActorName, sharedResourceName);
        log(inActorName, "unlocked");
      }

      private void log(@NotNull String inActor, @NotNull String inMessage) {
        activityLog.put(String.format("%s.%s", inActor, inMessage), System.currentTimeMillis() - initialTime);
      }
    };

    // handy to signal when all the actors have completed, so we can verify the results
    final CountDownLatch testCompleteLatch = new CountDownLatch(numberOfActors);

    // build actor threads
    final List<Thread> actorThreads = new ArrayList<Thread>(numberOfActors);
    // The map's iteration order is not fixed, so threads start in any order; the start latches,
    // not the start order, decide when each actor runs.
    for (Map.Entry<String, CountDownLatch> actorStartLatchEntry : actorStartLatchMap.entrySet()) {
      // include the latches which signal thread initiation and completion to simplify management/understanding
      actorThreads.add(
              new Thread(
                      new ActorRunner(actorTask, actorStartLatchEntry.getValue(), testCompleteLatch),
                      actorStartLatchEntry.getKey()));
    }

    // and start those threads.
    // our actorTask waits randomly before using the resource to stop most of the actors from colliding
    for (Thread thread : actorThreads) {
      thread.start();
    }

    // get the ball rolling by counting down starter latch for thread that starts the action (rest will chain after that)
    actorStartLatchMap.get("A1").countDown();

    // wait for test to complete with a hearty slap on the wrist if it takes too long
    testCompleteLatch.await(MAXTESTTIME_MSEC, TimeUnit.MILLISECONDS);

    // other cleanup activity.
    // after threads are joined, we know the logs won't change
    for (Thread thread : actorThreads) {
      // Joining makes every thread's writes to the logs visible here before the checks read them.
      thread.join();
    }

    LOGGER.debug(String.format("log(%s)", activityLog));

    // first, verify the actors were each at least fed in and out of the resource-using block
    assertEquals(numberOfActors, actorRequestOrderList.size());
    for (int i = 0; i < numberOfActors; ++i) {
      final String actorName = String.format("A%s", i + 1);
      assertNotNull(activityLog.get(String.format("%s.locked", actorName)));
      assertNotNull(activityLog.get(String.format("%s.unlocked", actorName)));
    }

    // second, verify the order and timing in which the resource-using blocks were managed by the ResourceAccessingLockingQueue
    // (timing could be tight within the granularity of the clock; therefore the algorithm will tolerate an epsilon of
    // variation)
    LOGGER.debug(String.format("actorRequestOrder(%s)", actorRequestOrderList));

    // Each actor's lock time must not come before the previous actor's unlock time, less EPSILON.
    // For example, if the previous actor unlocked at 500 ms, a lock at 450 ms passes and a lock at
    // 390 ms fails.
    long timeOffset = 0L;
    for (String actorName : actorRequestOrderList) {
      Long lockedTime = activityLog.get(String.format("%s.locked", actorName));
      assertNotNull(lockedTime);
      if (lockedTime < timeOffset - EPSILON) {
        fail(String.format("%s: locked time(%s) < timeOffset(%s)", actorName, lockedTime, timeOffset));
      }
      timeOffset = lockedTime.longValue();
      Long unlockedTime = activityLog.get(String.format("%s.unlocked", actorName));
      assertNotNull(unlockedTime);
      // The unlock time must also not come before the same actor's own lock time, less EPSILON.
      if (unlockedTime < timeOffset - EPSILON) {
        fail(String.format("%s: unlocked time(%s) < timeOffset(%s)", actorName, unlockedTime, timeOffset));
      }

      timeOffset = unlockedTime.longValue();
    }
  }

  private static class ActorRunner implements Runnable {
    /**
     * Creates an actor runner to execute a task on a given thread when a start latch is cleared, and, upon completion,
     * decrement the given end latch.
     *
     * @param inRunnableTask the operation to execute
     * @param inStartLatch   the latch used to trigger execution
     * @param inEndLatch     a latch to decrement to signal completion of the task
     */
    private ActorRunner(@NotNull Runnable inRunnableTask, @NotNull CountDownLatch inStartLatch, @NotNull CountDownLatch inEndLatch) {
      _startLatch = inStartLatch;
      _endLatch = inEndLatch;
      _runnableTask = inRunnableTask;
    }

    /**
     * Executes the runnable given this instance's parameters, from an initiating latch to a signaled latch.
     */
    @Override
    public void run() {
      try {
        // The result of await is ignored, so after 1000 ms without a signal the task runs anyway.
        _startLatch.await(1000, TimeUnit.MILLISECONDS);  // <- wait for starting signal to begin run
        _runnableTask.run();
      } catch (InterruptedException interruptedException) {
        // this is unexpected...
        LOGGER.error(String.format("caught exception(%s)", interruptedException.getMessage()), interruptedException);
      } finally {
        // Counted down even after an interrupt, so the main thread never waits the full test time
        // for a thread that has already ended.
        _endLatch.countDown();    // <- signal completion of run
      }
    }

    private final Runnable _runnableTask;
    private final CountDownLatch _startLatch;
    private final CountDownLatch _endLatch;
  }

  private static final Logger LOGGER = Logger.getLogger(ResourceAccessLockingQueueSaTestSuite.class);
  private static final long MAXWAITTIME_MSEC = 1000L;
  // allow enough time to ensure the entire thread execution stack is executed
  private static final long MAXTESTTIME_MSEC = 10000L;
  // sometime log order verification can stumble over itself if the threads get mixed up; tolerates an epsilon of
  // variation in timestamps to cover for this problem
  private static final long EPSILON = 100L;

  /**
   * The 1000 ms limit is shared by both tests; the timeout test relies on it to end its blocked
   * obtain.
   */
  private final ResourceAccessLockingQueue<String, String> _resourceAccessLockingQueue = new ResourceAccessLockingQueue<String, String>(MAXWAITTIME_MSEC);
}
