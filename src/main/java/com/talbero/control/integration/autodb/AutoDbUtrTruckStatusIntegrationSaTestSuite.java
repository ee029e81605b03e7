/*
 * Checks that a truck status row written through the AutoDb ECS test methods produces a Bento
 * message with the ITV's details. Each setUp starts a TestBentoServer on port 8888, and tearDown
 * shuts it down. The test harness is built only once per instance and scoped to yard YRD1111. The
 * test creates an ITV, inserts its status at an AutoDb transfer position, and waits for one
 * message. It expects message id 7 carrying exactly three attributes: the CHE name, its short id
 * and the N4 slot that matches that position.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.N4TestAdapter;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.business.rtg.harness.RtgFixture;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Test that autodb sends ECS a message containing the ITV status.
 */
public class AutoDbUtrTruckStatusIntegrationSaTestSuite extends BaseAutoJobExecutionTestCase {

    private TestBentoServer _testBentoServer;
    private String _cheShortName;
    private Long _cheId;
    private TestHarness _testHarness;

    private static final int TIMEOUT = 20;
    /**
     * AutoDb position sent in the status insert; the message is expected to translate it to the N4
     * slot on the next line.
     */
    private static final String ITV_AUTODB_CLTP_POS = "CLTP.T.1.005";
    private static final String ITV_N4_POS_SLOT = "T0061.1";

    public AutoDbUtrTruckStatusIntegrationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // An empty array, so no checklist items are tracked for this test.
        return new ICheckListItem[0];
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        // do nothing
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The null check keeps a harness created by an earlier setUp on this instance instead of
        // rebuilding it.
        if (_testHarness == null) {
            _testHarness = N4TestAdapter.create(new TestFixture[]{CheFixture.INSTANCE, RtgFixture.INSTANCE}).harness();
            _testHarness.setScopeCoordinate("OPR1", "CPX11", "FCY111", "YRD1111");
        }
        startTestBentoServer();
        LOGGER.setLevel(Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        // The server is stopped after the base teardown; the null check in stopTestBentoServer
        // covers a setUp that failed before the server was created.
        super.tearDown();
        stopTestBentoServer();
    }

    private void startTestBentoServer() {
        _testBentoServer = new TestBentoServer(8888);
        _testBentoServer.start();
    }

    private void stopTestBentoServer() {
        if (_testBentoServer != null) {
            _testBentoServer.shutdown();
        }
    }

    public void testUpdateUtrStatus() throws InterruptedException, TimeoutException {
        failIfNoAutoDbOrTeamsEci();
        // The test returns without creating data when the autodb adapter type is not configured.
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb")) {
            return;
        }
        createItvTestData();
        insertTruckStatus(_cheShortName, ITV_AUTODB_CLTP_POS);
        assertLastKnownPositionUpdateMessage();
    }

    private void assertLastKnownPositionUpdateMessage() throws InterruptedException, TimeoutException {
        // Blocks up to 30 seconds for one message; only the first one returned is inspected.
        List<Message> messages = _testBentoServer.awaitMessages(1, 30L, TimeUnit.SECONDS);
        Message message = messages.get(0);
        assertEquals(7, message.getMessageID());
        // The message data must be prepared for reading before a BentoNode can parse it.
        message.getData().prepareToRead();
        try {
            BentoNode node = new BentoNode(message);
            assertEquals("Expecting the attribute count to ", 3, node.getAttributesCount());
            assertEquals(_cheShortName, node.getString("cheNaturalKey"));
            // cheId is read as a short and widened to Long for comparison. It matches only because
            // createItvTestData rewrote the id to its short value.
            assertEquals(_cheId, Long.valueOf(node.getShort("cheId")));
            assertEquals(ITV_N4_POS_SLOT, node.getString("lastKnownPosition"));
        } catch (IOException inE) {
            // A parse failure fails the test instead of propagating the IOException.
            failOnException("Failed reading Bento Message ", inE);
        }
    }

    private static void insertTruckStatus(@NotNull String inCheShortName, @NotNull String inLocation) {
        // Passes null as the second value, so only the CHE name and location are given.
        new AutoDbEcsTestMethods().insertTruckStatus(inCheShortName, null, inLocation);
    }

    private void createItvTestData() {
        YardModel yardModel = YardModelFactory.smallTranstainerBlock();
        CheModel cheModel = new CheModel(yardModel);
        CheBuilder cheBuilder = cheModel.createChe(CheKindEnum.ITV);
        _testHarness.writeModels(cheModel, new N4SetupModel[]{yardModel});
        _cheShortName = cheBuilder.getCheName();

        // Reset the CHE id to its short value
        _testHarness.session().atYardScope().openAndRun(() -> {
            Che che = Che.hydrate(cheBuilder.getCheGkey());
            // Truncates the id to 16 bits, for example an id of 70000 becomes 4464, so it equals
            // the short value read back from the message.
            _cheId = (long) che.getCheId().shortValue();
            che.setCheId(_cheId);
        });
    }

    private static final Logger LOGGER = Logger.getLogger(AutoDbUtrTruckStatusIntegrationSaTestSuite.class);
}
