/*
 * Tests controlManager.messageChe against a TestBentoServer that each test starts on port 8888 and
 * shuts down afterwards. The success test writes a yard model with one RTG Che, sends a text and
 * expects exactly one message whose data holds both the request name and the text. The failure
 * test sends to a gkey with no Che and expects the not-found error to be collected rather than
 * thrown.
 */
package com.talbero.control.business.model;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.community.message.Message;
import com.talbero.control.ControlPropertyKeys;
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

/**
 * Test of CheMessenger (Send a text message to a Che)
 */
public class CheMessengerSaTestSuite extends BaseN4Test {
    private TestBentoServer _testBentoServer;

    protected Collection<TestFixture> getFixtures() {
        return Arrays.asList(
                YardFixture.INSTANCE,
                CheFixture.INSTANCE
        );
    }

    @Before
    public void startTestBentoServer() {
        _loggers.setLevel(TestBentoServer.class, Level.DEBUG);
        _testBentoServer = new TestBentoServer(8888);
        _testBentoServer.start();
    }

    @After
    public void stopTestBentoServer() {
        // Guards against a setup in which the server was never assigned, such as when its
        // constructor failed.
        if(_testBentoServer != null) {
            _testBentoServer.shutdown();
        }
    }

    @Test
    public void testMessageChe(){
        YardModel yardModel = YardModelFactory.twoTranstainerBlocks();

        CheModel cheModel = new CheModel(yardModel);
        CheBuilder che = cheModel.createChe(CheKindEnum.RTG);
        // Writes the model first so the Che exists with a gkey before the session below sends to
        // it.
        harness().writeModel(cheModel);

        session().openAndRun(() -> {
            IControlManager controlManager = Roastery.getBean("controlManager");
            // send a text message to the Che
            controlManager.messageChe(che.getCheGkey(), "Test Message");

            // wait for the message to reach the test bento server
            List<Message> messages = _testBentoServer.awaitMessages(1, 50, TimeUnit.MILLISECONDS);
            // getOnlyElement fails the test if the wait returned no messages or more than one.
            Message m = Iterables.getOnlyElement(messages);
            // Only substrings of the raw data are checked, not the structure of the bento fields.
            Assert.assertTrue(m.getData().toString().contains("CheMessageRequest"));
            Assert.assertTrue(m.getData().toString().contains("Test Message"));
        });
    }

    @Test
    public void testMessageCheNotFound(){
        // create a persistence template that will accumulate errors not throw them
        PersistenceTemplate pt = session().throwIfError(false).open();
        // Errors raised inside messageChe are gathered in this template's message collector
        // instead of being thrown, so the assertions below can inspect them.
        pt.invokeRunnable(() -> {
            IControlManager controlManager = Roastery.getBean("controlManager");
            // send a text message to a Che that does not exist
            controlManager.messageChe(-1L, "Test Message");
        });
        MessageCollector mc = pt.getMessageCollector();
        Assert.assertNotNull(mc);
        Assert.assertTrue(mc.hasError());
        // A gkey of -1 matches no Che here, so the lookup fails before any bento is built and the
        // not-found key is the error expected.
        Assert.assertTrue(mc.containsMessage(ControlPropertyKeys.CHE_MESSENGER_CHE_NOT_FOUND));
    }
}
