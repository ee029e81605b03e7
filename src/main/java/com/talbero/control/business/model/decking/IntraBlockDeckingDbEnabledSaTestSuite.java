/*
 * Reruns the parent intra-block decking tests with the live positionable cache cleared and live
 * data caching off. setUp reads the yard key and user context in two separate transactions, clears
 * the yard's live positionable cache, asserts that live data caching is off for that context and
 * turns off event distribution. Each test override only calls the parent's matching perform
 * method, except testSerializingDeckingProblemData, which is empty and so passes without running
 * anything. resetDataProviderForYard clears the cache again with the yard key saved in setUp, so
 * setUp must run before it.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.yard.business.YardTestUtils;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

public class IntraBlockDeckingDbEnabledSaTestSuite extends IntraBlockDeckingSaTestSuite {

  /**
   * Instantiates a new test suite.
   *
   * @param inS the in s
   */
  public IntraBlockDeckingDbEnabledSaTestSuite (String inS) {
    super(inS);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @BeforeTest
  protected void setUp() throws Exception {
    super.setUp();

    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        // The yard key is saved to a field inside the transaction so it can be used outside it.
        _yardKey = (Long) ContextHelper.getThreadYardKey();
      }
    });
    assertFalse("setUp(): yard key", msg.containsMessage());
    // Clearing the live positionable cache for this yard keeps positions cached by earlier tests
    // out of these runs.
    YardTestUtils.clearLivePositionableCacheForYard(_yardKey);

    msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        _userContext = ContextHelper.getThreadUserContext();
      }
    });
    assertFalse("setUp(): context", msg.containsMessage());
    // The suite requires live data caching to be off for the saved context; if it is on, setUp
    // fails here.
    assertFalse(FrameworkConfig.ENABLE_LIVE_DATA_CACHING.isOn(_userContext));

    // Disable event distribution
    EventBusTestUtils.setEventDistribution(false);
  }

  @Override
  public void tearDown() throws Exception {
    // Teardown only clears the extensions cache through the parent helper.
    super.clearExtensionsCache();
  }

  /**
   * Suite.
   *
   * @return the test
   */
  public static Test suite () {
    return new TestSuite(IntraBlockDeckingDbEnabledSaTestSuite.class);
  }

  @Override
  public void testRehandleDecking() throws Exception {
    performTestRehandleDecking();
  }

  @Override
  public void testDeckIntoStackBlock() throws Exception {
    performTestDeckIntoStackBlock();
  }

  @Override
  public void testConsiderAllocations() throws Exception {
    performTestConsiderAllocations();
  }

  @Override
  public void testConsiderAllocationsUseAllocationFilters() throws Exception {
    performTestConsiderAllocationsUseAllocationFilters();
  }

  @Override
  public void testSTKMIXforMultiTier() throws Exception {
    performTestSTKMIXforMultiTier();
  }

  @Override
  public void testDeckIntoStackBlockAlphaTierNames() throws Exception {
    performTestDeckIntoStackBlockAlphaTierNames();
  }

  @Override
  public void testPreferredFortyFiveDeckingPenalty() throws BizViolation {
    performTestPreferredFortyFiveDeckingPenalty();
  }

  @Override
  public void testSerializingDeckingProblemData() {}

  @Override
  public void testRehandleAndProximityDecking() throws Exception {
    performTestRehandleAndProximityDecking();
  }

  @Override
  public void testRehandleNoAllocations() throws BizViolation {
    performTestRehandleNoAllocations();
  }

  @Override
  public void testRehandleMixLength() throws BizViolation {
    performTestRehandleMixLength();
  }

  @Override
  void resetDataProviderForYard() {
    // Uses the yard key saved in setUp; before setUp has run it is null.
    YardTestUtils.clearLivePositionableCacheForYard(_yardKey);
  }

  private Long _yardKey;
  private UserContext _userContext;

  private ProblemSolution _intraBlockDeckingAddedProblemSolution;
  private ProblemSolution _rehandleDeckingAddedProblemSolution;

  private static final Logger LOGGER = Logger.getLogger(IntraBlockDeckingDbEnabledSaTestSuite.class);
}
