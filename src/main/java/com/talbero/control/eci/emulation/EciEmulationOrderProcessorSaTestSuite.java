/*
 * Tests DefaultEciEmulationOrderProcessor against two stub response factories. In one, the
 * responses stall at set update points, and the stalls and releases are checked on queues. In the
 * other, the responses never deliver, and flags fix whether they advance or terminate. Each test
 * installs its processor through the base test case, builds a message carrying the test adapter id
 * and passes it to processMap. It then checks the outcome, either by polling the queues with a
 * timeout or by sleeping and reading the processor's count of stalled responses.
 */
package com.talbero.control.eci.emulation;

import com.talbero.control.eci.util.EciMessageMutator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"OverlyCoupledClass", "UnusedDeclaration"})
public class EciEmulationOrderProcessorSaTestSuite extends BaseEciEmulationOrderHandlingTestCase {
  public EciEmulationOrderProcessorSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  // Each processed message advances the response until it stalls at the next stall point; the test checks that it un-stalls
  // from the previous point and then stalls at the expected one.
  public void testEmulationProcessorStallingFunctionality() throws InterruptedException {
    // The mock response gets eight updates and stall points 2 and 5, and the loop below expects
    // the stalls and releases in exactly that order.
    final int maxEmulationUpdates = 8;
    List<Integer> stallPointList = Arrays.asList(2, 5);
    // The test expects stall points on the stall queue and released points on the unstall queue. A
    // poll that times out returns null, which makes the assertEquals fail instead of hanging the
    // test.
    BlockingQueue<Integer> stallQueue = new LinkedBlockingQueue<Integer>();
    BlockingQueue<Integer> unstallQueue = new LinkedBlockingQueue<Integer>();

    final IEciEmulationResponseFactory eciEmulationResponseFactory = new IEciEmulationResponseFactory() {

      private IEciEmulationResponse _activeEciEmulationResponse;

      // Always reports busy. The active response is whichever one was created last, and every
      // message maps to the same id "unknown:1".
      @Override
      public boolean isBusy() {
        return true;
      }

      @Nullable
      @Override
      public IEciEmulationResponse getActiveEciEmulationResponse(@NotNull final Map<String, Object> inEciMessageMap) {
        return _activeEciEmulationResponse;
      }

      @NotNull
      @Override
      public IEciEmulationResponse createAndRegisterEmulationResponse(@NotNull final Map<String, Object> inEciMessageMap) {
          // Each call replaces the active response with a fresh mock that shares the same stall
          // points and the same two queues.
          _activeEciEmulationResponse = new MockStallingAutoDbEciEmulationResponse(maxEmulationUpdates, new HashSet<Integer>(stallPointList),
                          stallQueue, unstallQueue);
        return _activeEciEmulationResponse;
      }

      @NotNull
      @Override
      public Object getEciEmulationId(@NotNull final Map<String, Object> inEciMessageMap) {
        return "unknown:1";
      }

      @Override
      @Nullable
      public Map<String, Object> getReceivedOrders() {
        return null;
      }
    };

    setEciEmulationOrderProcessor(new DefaultEciEmulationOrderProcessor(eciEmulationResponseFactory));

    final EciMessageMutator anonymousOrderMutator = new EciMessageMutator("unknown");
    anonymousOrderMutator.setEciMessageField("eciAdapterId", getTestEciAdapterId());

    // Trace: the first pass processes the message, skips the release check and expects a stall at
    // 2. The second pass processes the message again, expects 2 on the unstall queue and then a
    // stall at 5.
    Integer stalledAtPoint = null;
    for (Integer expectedStallPoint : stallPointList) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("updating the message at(%s)", stalledAtPoint));
      }

      getEciEmulationOrderProcessor().processMap(anonymousOrderMutator.getEciMessage());

      if (stalledAtPoint != null) {

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("waiting to be un-stalled at(%s)", stalledAtPoint));
        }

        // The release of the previous point is checked before the next stall is awaited, so the
        // two events must arrive in this order.
        assertEquals(stalledAtPoint, unstallQueue.poll(MAXWAIT_STALLABLE_EVENT_SECONDS, TimeUnit.SECONDS));
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("waiting to become stalled at(%s)", expectedStallPoint));
      }
      assertEquals(expectedStallPoint, stallQueue.poll(MAXWAIT_STALLABLE_EVENT_SECONDS, TimeUnit.SECONDS));

      stalledAtPoint = expectedStallPoint;
    }
  }

  // If the response doesn't indicate that it is advancing the ECI processor should detect this quickly and terminate the processing.
  public void testResponseNotAdvancingAndTerminating() throws InterruptedException {
    // Terminating but never advancing: after a 4-second wait the processor is expected to have
    // dropped the response, leaving no stalled responses.
    final IEciEmulationResponseFactory eciEmulationResponseFactory = new DefaultEciEmulationResponseFactory(true, false);

    final DefaultEciEmulationOrderProcessor processor = new DefaultEciEmulationOrderProcessor(eciEmulationResponseFactory);

    setEciEmulationOrderProcessor(processor);

    final EciMessageMutator anonymousOrderMutator = new EciMessageMutator("unknown");
    anonymousOrderMutator.setEciMessageField("eciAdapterId", getTestEciAdapterId());

    processor.processMap(anonymousOrderMutator.getEciMessage());

    // The fixed sleep is the test's only synchronization with the processor, so the assertion
    // assumes the processor handles a stuck response within 4 seconds.
    TimeUnit.SECONDS.sleep(4);

    assertEquals(0, processor.getStalledEciEmulationResponsesSize());
  }


  public void testResponseNotAdvancingAndNotTerminating() throws InterruptedException {
    // Neither terminating nor advancing: the response should still count as stalled (1) until
    // advancing is switched on and a second message is processed, after which the count should
    // fall to 0.
    final DefaultEciEmulationResponseFactory eciEmulationResponseFactory = new DefaultEciEmulationResponseFactory(false, false);

    final DefaultEciEmulationOrderProcessor processor = new DefaultEciEmulationOrderProcessor(eciEmulationResponseFactory);

    setEciEmulationOrderProcessor(processor);

    final EciMessageMutator anonymousOrderMutator = new EciMessageMutator("unknown");
    anonymousOrderMutator.setEciMessageField("eciAdapterId", getTestEciAdapterId());

    getEciEmulationOrderProcessor().processMap(anonymousOrderMutator.getEciMessage());

    TimeUnit.SECONDS.sleep(4);

    assertEquals(1, processor.getStalledEciEmulationResponsesSize());

    // The registered response reads this factory's _shouldAdvance on every advance() call, so
    // flipping the flag here changes the response that already exists.
    eciEmulationResponseFactory.setShouldAdvance(true);

    processor.processMap(anonymousOrderMutator.getEciMessage());

    TimeUnit.SECONDS.sleep(4);

    assertEquals(0, processor.getStalledEciEmulationResponsesSize());
  }


  // Stub factory whose responses accept every update and never deliver. Their advance and
  // terminate answers come from the factory's fields.
  private static class DefaultEciEmulationResponseFactory implements IEciEmulationResponseFactory {

    private IEciEmulationResponse _activeEciEmulationResponse;

    private final boolean _isTerminating;

    private boolean _shouldAdvance;


    /**
     * inIsTerminating is fixed for the factory's lifetime, while inShouldAdvance can later be
     * changed through setShouldAdvance.
     */
    DefaultEciEmulationResponseFactory(final boolean inIsTerminating, final boolean inShouldAdvance) {
      _isTerminating = inIsTerminating;
      _shouldAdvance = inShouldAdvance;
    }

    @Override
    public boolean isBusy() {
      return true;
    }

    @Nullable
    @Override
      public IEciEmulationResponse getActiveEciEmulationResponse(@NotNull final Map<String, Object> inEciMessageMap) {
        return _activeEciEmulationResponse;
      }

      @NotNull
      @Override
      public IEciEmulationResponse createAndRegisterEmulationResponse(@NotNull final Map<String, Object> inEciMessageMap) {
        // Each call replaces the active response, and getActiveEciEmulationResponse returns null
        // until the first call.
        _activeEciEmulationResponse = new IEciEmulationResponse() {
          @Override
          public boolean update(@NotNull final Map<String, Object> inEciMessageMap) {
            return true;
          }

          @Override
        public boolean advance() {
          return _shouldAdvance;
        }

          @Override
          public boolean deliver() {
            return false;
          }

          @Override
          public boolean isJobTerminating() {
            return _isTerminating;
          }
        };

        return _activeEciEmulationResponse;
      }

      @NotNull
      @Override
      public Object getEciEmulationId(@NotNull final Map<String, Object> inEciMessageMap) {
        return "unknown:1";
      }

      @Override
      @Nullable
      public Map<String, Object> getReceivedOrders() {
        return null;
      }


      /**
       * This setter is not part of the interface, which is why the non-terminating test declares
       * its factory variable as DefaultEciEmulationResponseFactory.
       */
      public void setShouldAdvance(final boolean inShouldAdvance) {
        _shouldAdvance = inShouldAdvance;
      }
    }

  private static final Logger LOGGER = Logger.getLogger(EciEmulationOrderProcessorSaTestSuite.class);

  // Upper bound in seconds for each queue poll in the stalling test.
  private static final int MAXWAIT_STALLABLE_EVENT_SECONDS = 20;
}
