/*
 * Checks that the rate-limiting filter spaces passed messages by its configured period and that
 * changing the period at runtime takes effect. The test loads and starts a Mule context from an
 * XML file, looks up the filter bean, and then runs three timed phases against the same filter
 * instance. In each phase, getPeriod sends numbered messages to a VM endpoint until a deadline and
 * averages the intervals between String replies. assertConfigurability compares that average with
 * the expected period, allowing a tolerance of one fifth of the period.
 */
package com.talbero.control.esb.mule;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleException;

/**
 *  A test class for RateLimitingFilter.
 */
public class RateLimitingFilterTests extends TestCase {

  public void testConfigurability() throws Exception {
    // The context must be loaded and started before the filter lookup and before any message is
    // sent.
    _muleTestContextManager.loadMuleContext("testdata/esb/rate-limiting-filter-tests.xml");
    _muleTestContextManager.startMuleContext();

    final Object rateLimitingFilterObject = _muleTestContextManager.lookupMuleObject("rateLimitingFilter");
    LogUtils.forceLogAtInfo(LOGGER, String.format("retrieved rateLimitingFilterObject(%s)", rateLimitingFilterObject));
    assertNotNull(rateLimitingFilterObject);
    final RateLimitingFilter rateLimitingFilter = (RateLimitingFilter) rateLimitingFilterObject;

    final long runtimeMillis = 11000;
    final long expectedPeriodMillis = 2000;
    // The tolerance is one fifth of the period: 2000 / 5 = 400 ms, so an observed average from
    // 1600 to 2400 ms passes.
    final Long maximumDifferenceMillis = expectedPeriodMillis / 5;
    // A null reconfiguration leaves the period as the XML configuration set it.
    assertConfigurability(expectedPeriodMillis, maximumDifferenceMillis, null, rateLimitingFilter, runtimeMillis);

    final long reconfiguredPeriodMillis = 1000;
    final long expectedReconfiguredPeriodMillis = reconfiguredPeriodMillis;
    final Long maximumReconfiguredDifferenceMillis = expectedReconfiguredPeriodMillis / 5;
    // This phase sets 1000 ms, runs for 5500 ms and allows 200 ms of difference.
    assertConfigurability(expectedReconfiguredPeriodMillis, maximumReconfiguredDifferenceMillis, reconfiguredPeriodMillis, rateLimitingFilter, runtimeMillis / 2);

    final long differentReconfiguredPeriodMillis = reconfiguredPeriodMillis * 4;
    final long differentExpectedReconfiguredPeriodMillis = differentReconfiguredPeriodMillis;
    final Long differentReconfiguredMillis = differentExpectedReconfiguredPeriodMillis / 5;
    // This phase sets 4000 ms, runs for 22000 ms (about five intervals) and allows 800 ms.
    assertConfigurability(differentExpectedReconfiguredPeriodMillis, differentReconfiguredMillis, differentReconfiguredPeriodMillis, rateLimitingFilter, runtimeMillis * 2);

  }

  private void assertConfigurability(final long inExpectedPeriodMillis,
                                     final Long inMaximumDifferenceMillis,
                                     final Long inReconfiguredPeriodMillis,
                                     @NotNull final RateLimitingFilter inRateLimitingFilter,
                                     final long inRuntimeMillis) throws MuleException {
    LogUtils.forceLogAtInfo(LOGGER
            , String.format("assertConfigurability(%s,%s,%s,%s,%s)"
            , inExpectedPeriodMillis
            , inMaximumDifferenceMillis
            , inReconfiguredPeriodMillis
            , inRateLimitingFilter
            , inRuntimeMillis));

    // With a null value, the filter keeps whatever period the previous call left on it, so the
    // phases depend on their order.
    if (inReconfiguredPeriodMillis != null) {
      inRateLimitingFilter.setMinimumMsecBetweenMessages(inReconfiguredPeriodMillis);
    }

    final double observedPeriod = getPeriod(inRuntimeMillis);
    LogUtils.forceLogAtInfo(LOGGER, String.format("observedPeriod(%s)", observedPeriod));

    // With a null tolerance, the observed period is only logged.
    if (inMaximumDifferenceMillis != null) {
      final double observedDifference = Math.abs(inExpectedPeriodMillis - observedPeriod);
      if (observedDifference > inMaximumDifferenceMillis) {
        fail(String.format("%s ms (absolute difference between expected(%s ms) and observed(%s ms) period) exceeds tolerance(%s ms)", observedDifference, inExpectedPeriodMillis, observedPeriod, inMaximumDifferenceMillis));
      }
    }
  }

  private double getPeriod(final long inRuntimeMillis) throws MuleException {
    final List<Long> deltaTimes = new ArrayList<Long>(10000);
    final long loopDoneTimeMillis = ArgoUtils.timeNowMillis() + inRuntimeMillis;
    Long lastTimeMillis = null;
    long loopNumber = 1;
    while (ArgoUtils.timeNowMillis() < loopDoneTimeMillis) {
      // The payload is the loop counter, and this call blocks until the endpoint replies.
      final Object resultingPayload = _muleTestContextManager.sendMuleMessage("vm://rateLimitedFlow", loopNumber);
      // Only String results count as messages that passed the filter; other results advance the
      // counter without being timed.
      if (resultingPayload instanceof String) {
        final long nowTimeMillis = ArgoUtils.timeNowMillis();
        if (lastTimeMillis != null) {
          // Each entry is the gap between two consecutive passed messages.
          deltaTimes.add(nowTimeMillis - lastTimeMillis);
        }
        lastTimeMillis = nowTimeMillis;
      }
      ++loopNumber;
    }
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("difference observations(%s)", deltaTimes));
    }
//    discard the first delta observation when more than one was made
    if (deltaTimes.size() > 1) {
      deltaTimes.remove(0);
    }
    long sum = 0;
    for (final long deltaTime : deltaTimes) {
      sum += deltaTime;
    }
    // With fewer than two passed messages the list is empty, and the result is 0.0 / 0, which is
    // NaN.
    return ((double) sum) / deltaTimes.size();
  }

  private static final Logger LOGGER = Logger.getLogger(RateLimitingFilterTests.class);

  /**
   * One manager holds the Mule context that all of the test's phases share.
   */
  private final MuleTestContextManager  _muleTestContextManager = new MuleTestContextManager();
}
