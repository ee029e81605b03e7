package com.talbero.control.eci.emulation;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Useful methods for generating {@link Future}s to block when a queue operand is unavailable.  Can be used to simulate a blocking pair of ECI calls
 * by distributing the calls across blocked threads:
 *
 * <pre>
 *   _eciEmulationHandshakeUtil.createMultipleSynchronousHandoffFutures(_valueHandoffManager, containerId, Handoff.MODE_PICKUP, locationId, containerId);
 * </pre>
 *
 * Other methods in this class assist with generating key names for handoffs, which applies to simulation of Navis ECS "handoff" calls, where the
 * {@link IValueHandoffManager} might serve as a surrogate.  For simulation of blocking Navis ECS "handoff" calls, this class's methods can be
 * used with mock {@link IValueHandoffManager} implementations:
 *
 * <pre>
 *   @NotNull final IValueHandoffManager<String, String> mockValueHandoffManager = mock(IValueHandoffManager.class);
 *
 *   when(mockValueHandoffManager.handoff(any(Object.class),
 *       contains(EciEmulationHandshakeUtil.getObjectHandoffKey("Harbor", "*")),
 *       any(String.class),
 *       anyBoolean(),
 *       anyString()))
 *       .thenAnswer(...);
 * </pre>
 *
 * @see Future
 * @see IValueHandoffManager
 */
public final class EciEmulationHandshakeUtil {

  @NotNull
  public static String getObjectHandoffKey(@NotNull final String inHandoffLocation,
                                           @NotNull final String inObjectId) {
    // The arguments are swapped on purpose: the object id becomes the namespace and the location
    // the qualifier, so ("Harbor", "C1") gives "C1.Harbor".
    return getHandshakeKey(inObjectId, inHandoffLocation);
  }


  @NotNull
  public static String getHandshakeKey(@NotNull final String inHandshakeNamespace,
                                       @NotNull final String inHandshakeQualifier) {
    // Parts are joined with a dot and not escaped, so dotted parts can collide: ("a.b", "c") and
    // ("a", "b.c") both give "a.b.c".
    return String.format("%s.%s", inHandshakeNamespace, inHandshakeQualifier);
  }

  /**
   * Produce an array of {@link Future}s that use the given {@link IValueHandoffManager} to hand off the given values, on separate threads.  Each
   * {@link Future} will return the String value of the corresponding handoff value, after that handoff value has been retrieved from the
   * given {@link IValueHandoffManager}.  The purpose of doing this over separate threads and supplying the client with {@link Future} objects
   * that hold that onto resulting and get-able values, is so that actual blocking ECS calls can be emulated in the ECI simulation environment.
   * One such blocking ECS call looks like this:
   *
   * <pre>
   *   containerOneHandoffValue = (String) _valueHandoffManager.handoff(_this, getObjectHandoffKey(locationId, containerId), containerId, false, Handoff.MODE_PICKUP);
   * </pre>
   *
   * By returning a corresponding array of {@link Future}s, this method allows client code to emulate the symmetric getting of these values, in any
   * fashion it chooses.  This allows for data returned between the ECI and ECS simulated environments, to have been exchanged in a true blocking
   * manner, but then allows client code to control the simulated timing of the "after blocking" operations.
   *
   * @param inValueHandoffManager Possibly mock {@link IValueHandoffManager} that will perform the handoff.
   * @param inHandoffActor Handoff actor for the handoffs that will be performed.
   * @param inHandoffMode Handoff mode to use when performing the handoffs.
   * @param inHandoffLocation Handoff location to use when performing the handoffs.
   * @param inHandoffValues Values to hand off.
   * @return {@link Future} array that returns handoff values after the hand ofs are executed.
   */
  @NotNull
  public static Future<String>[] createMultipleSynchronousHandoffFutures(@NotNull final IValueHandoffManager<String, String> inValueHandoffManager,
                                                                         @NotNull final Object inHandoffActor,
                                                                         @NotNull final String inHandoffMode,
                                                                         @NotNull final String inHandoffLocation,
                                                                         @NotNull final String ... inHandoffValues) {
    // Java cannot create a generic array, so a raw array is filled here. Empty varargs return an
    // empty array and start no threads.
    @NotNull final RunnableFuture<String>[] handoffFutures = new RunnableFuture[inHandoffValues.length];

    for (int i = 0; i < inHandoffValues.length; ++i) {
      // Copied into a local for each iteration so the anonymous Callable captures this iteration's
      // value.
      final String handoffValue = inHandoffValues[i];

      @NotNull final Callable<String> handoffCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
          try {
            // The conversion to String runs inside the try, so a non-String result fails as a ClassCastException
            // and is logged and rethrown like any handoff failure.
            return inValueHandoffManager.handoff(
                inHandoffActor, getObjectHandoffKey(inHandoffLocation, handoffValue), handoffValue, false, inHandoffMode);
          } catch (Throwable throwable) {
            // Logged here because FutureTask keeps the exception and shows it only as an
            // ExecutionException when the caller calls get().
            LOGGER.error(String.format("caught(%s(%s))", throwable.getClass().getSimpleName(), throwable.getMessage()), throwable);
            throw throwable;
          }
        }
      };
      // The FutureTask holds the result or failure for the caller, and it runs at most once.
      @NotNull final FutureTask<String> futureTask = new FutureTask<String>(handoffCallable);
      handoffFutures[i] = futureTask;

      // The thread name is built from the actor's toString() and the index, e.g. "actor-worker-0".
      // The thread takes its daemon status from the calling thread.
      @NotNull final Thread handoffRunnerThread = new Thread(futureTask, String.format("%s-worker-%s", inHandoffActor, i));

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("starting thread(%s)", handoffRunnerThread.getName()));
      }

      // Every handoff starts right away and runs concurrently. The returned futures are already
      // running, and calling run() on them again does nothing.
      handoffRunnerThread.start();
    }

    return handoffFutures;
  }


  /**
   * Static utility class; it is never instantiated.
   */
  private EciEmulationHandshakeUtil() {}


  private static final Logger LOGGER = Logger.getLogger(EciEmulationHandshakeUtil.class);
}
