/*
 * Runs the control manager's CHE availability calls against a stub message server and checks what
 * it sends. A TestBentoServer is started before each test and shut down after it. Two tests build
 * a yard with one RTG and call makeCheUnavailable or makeCheAvailable inside a session, then
 * inspect the single message captured. The third test calls with a gkey that matches no CHE and
 * checks that the session collected a not-found error instead of throwing.
 */
package com.talbero.control.business.model;

import com.google.common.collect.Iterables;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.community.message.Message;
import com.talbero.control.business.api.IControlManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ControlManagerPeaCheAvailabilitySaTestSuite extends BaseN4Test {
  /**
   * Stub server that records the messages the control manager sends during a test.
   */
  private TestBentoServer _testBentoServer;

  /**
   * Yard and CHE fixtures are set up for every test in this suite.
   */
  protected Collection<TestFixture> getFixtures()
  {
    TestFixture yardFixture = YardFixture.INSTANCE;
    TestFixture cheFixture = CheFixture.INSTANCE;
    return Arrays.asList( yardFixture, cheFixture );
  }

  @Before
  public void startTestBentoServer() {
    _loggers.setLevel(TestBentoServer.class, Level.DEBUG);

    // A fresh server on a fixed port for each test; its logging is raised to DEBUG just before.
    _testBentoServer = new TestBentoServer(8888);
    _testBentoServer.start();
  }

  @After
  public void stopTestBentoServer() {
    // Stays null when the constructor in the @Before method threw, so shutdown is skipped.
    if (_testBentoServer != null) {
      _testBentoServer.shutdown();
    }
  }

  @Test
  public void testMakeCheUnavailable() {
    // Builds a yard with two transtainer blocks and one RTG, then writes the model through the
    // harness before the session opens.
    YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder che = cheModel.createChe(CheKindEnum.RTG);
    harness().writeModel(cheModel);

    session().openAndRun(() -> {
      IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
      controlManager.makeCheUnavailable(che.getCheGkey());

      // Waits up to 50 ms for one message; getOnlyElement throws unless exactly one arrived, so a
      // missing or extra message fails the test.
      List<Message> messages = _testBentoServer.awaitMessages(1, 50, TimeUnit.MILLISECONDS);
      Message m = Iterables.getOnlyElement(messages);

      Assert.assertTrue(m.getData().toString().contains("CheAvailabilityRequest"));
      byte[] bytes = m.getData().toByteArray();
      // Reads the final byte of the serialized payload, which the assertion message ties to the
      // availability flag: 0 is expected for unavailable.
      Assert.assertEquals("Expected false for CheAvailability", 0L, bytes[bytes.length-1]);
    });
  }

  @Test
  public void testMakeCheAvailable() {
    YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder che = cheModel.createChe(CheKindEnum.RTG);
    harness().writeModel(cheModel);

    session().openAndRun(() -> {
      IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
      controlManager.makeCheAvailable(che.getCheGkey());

      List<Message> messages = _testBentoServer.awaitMessages(1, 50, TimeUnit.MILLISECONDS);
      Message m = Iterables.getOnlyElement(messages);

      Assert.assertTrue(m.getData().toString().contains("CheAvailabilityRequest"));
      byte[] bytes = m.getData().toByteArray();
      // Same check as the unavailable case, with 1 expected for available.
      Assert.assertEquals("Expected true for CheAvailability", 1L, bytes[bytes.length-1]);
    });
  }

  @Test
  public void testMakeCheUnavailableCheNotFound(){
    // throwIfError(false) stops the session from throwing, so the error lands in the
    // MessageCollector checked below.
    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
      IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
      // -1 serves as a gkey that matches no CHE, and CHE_AVAILABILITY_CHE_NOT_FOUND is expected
      // among the collected errors.
      controlManager.makeCheUnavailable((long) -1);
    });

    MessageCollector mc = pt.getMessageCollector();
    Assert.assertNotNull(mc);
    Assert.assertTrue(mc.hasError());
    Assert.assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_AVAILABILITY_CHE_NOT_FOUND));
  }
}
