package com.talbero.control.business.model.decking;
import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.portal.queueing.QueueServer;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ITZDeckerBaseDataProvider;
import java.util.Collection;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Tests decking against a simulated transfer zone.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

    /**
     * Holds the temporal-model setting as it was before the test, so that tearDown can put it
     * back.
     */
    private boolean _isTzDeckingTemporalModelOn;
    private static final String UFV_PREFIX = "TEST";
    private static final String BLOCK_PREFIXA = "0A";
    private static final String BLOCK_PREFIXB = "0B";
    private static final String BLOCK_PREFIXC = "0C";
    private static final String BLOCK_PREFIXD = "0D";
    private static final String BLOCK_PREFIXE = "0E";
    private static final String BLOCK_PREFIXF = "0F";
    private static final String BLOCK_PREFIXG = "0G";
    private static final String BLOCK_PREFIXH = "0H";
    private static final String BLOCK_PREFIXI = "0I";
    private static final String BLOCK_PREFIXK = "0K";
    private static final String BLOCK_PREFIXL = "0L";
    private static final String BLOCK_PREFIXM = "0M";
    private static final String BLOCK_PREFIXN = "0N";
    private static final String TZ_SD_NAMEA = "SA";
    private static final String TZ_WS_NAMEB = "WB";
    private static final String TZ_LS_NAMEB = "LB";
    private static final String TZ_SD_NAMEB = "SB";
    private static final String TZ_WS_NAMEC = "WC";
    private static final String TZ_WS_NAMED = "WD";
    private static final String TZ_WS_NAMEE = "WE";
    private static final String TZ_WS_NAMEE1 = "VE";
    private static final String TZ_WS_NAMEF = "WF";
    private static final String TZ_WS_NAMEF1 = "VF";
    private static final String TZ_WS_NAMEG = "WG";
    private static final String TZ_WS_NAMEH = "WH";
    private static final String TZ_SD_NAMEG = "SG";
    private static final String TZ_SD_NAMEH = "SH";
    private static final String TZ_WS_NAMEI = "WI";
    private static final String TZ_WS_NAMEK = "WK";
    private static final String TZ_WS_NAMEL = "WL";
    private static final String TZ_WS_NAMEM = "WM";
    private static final String TZ_SD_NAMEM = "SM";
    private static final String TZ_SD_NAMEN = "SN";
    private static final String STACK_STATUS_MEN_WORKING = "   M  ";
    private static final String STACK_STATUS_CHARGING = "         C";

    public TransferZoneDeckingSaTestSuite(String inS) {
        super(inS);
    }

    public static Test suite() {
        return new TestSuite(TransferZoneDeckingSaTestSuite.class);
    }

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                ControlTestUtils.purgeAllServiceEventsAndAlarms();
                ControlTestUtils.purgeAllWorkInstructions();
                // Read before super.setUp() runs, so the value saved is the one the test started
                // with.
                _isTzDeckingTemporalModelOn = ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL.isOn(getTestUserContextAtYrd1111());
            }
        });
        // Any message collected in the transaction fails setup before the base fixture is built.
        assertFalse("setUp", msg.containsMessage());

        super.setUp();

        // Clears the live positionable cache for the thread's current yard. throwIfError makes a
        // failure here abort setup instead of passing silently.
        sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();

        // Raises logging for this suite and the TZ decking extension package to DEBUG. tearDown
        // does not lower these levels again.
        Logger.getLogger(TransferZoneDeckingSaTestSuite.class.getName()).setLevel(Level.DEBUG);
        LogUtils.setLogLevel("com.talbero.extension.decking.yard.tz", Level.DEBUG);

    }

    @Override
    protected void tearDown() throws Exception {
        // The base fixture is torn down first, and the settings are restored afterwards in their
        // own transaction.
        super.tearDown();

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Ascending lane order is always forced back to true, whatever it was before. The
                // temporal model gets back the value saved in setUp.
                setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, true);
                setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, _isTzDeckingTemporalModelOn);
            }
        });
        assertFalse("tearDown", msg.containsMessage());
    }

    /**
     * Tests rule-based invalidation of servers.
     * The test lets the only server be invalidated, and verifies that
     * the model removed it.
     */
    public void testInvalidateServers() throws Exception {
        new PersistenceTemplate(getTestUserContextAtYrd1111()).invokeRunnable(() -> {

            QueueingModel mockModel = createMock(QueueingModel.class);
            QueueServer mockServer = createMock(QueueServer.class);
            // Must be a mutable list, because the extension is expected to remove the invalidated
            // server from it in place. The assertion below checks that the list is empty.
            Collection<QueueServer> serverList = Lists.newArrayList(mockServer);
            String serverName = "server";

            // These expectations script a first run: "removed" reads null, and the extension must
            // then set it to "yes". Each call is expected exactly once.
            expect(mockModel.getOptionalProperty("removed")).andReturn(null).once();
            mockModel.tempLog("TZ_Decker_Invalidate_Servers - start");
            expectLastCall().once();
            mockModel.setOptionalProperty("removed", "yes");
            expectLastCall().once();
            expect(mockModel.getServerExtInvalEnabled()).andReturn(true).once();
            expect(mockModel.getServers()).andReturn(serverList).once();
            expect(mockServer.getMayBeInvalidated()).andReturn(true).once();
            expect(mockServer.getName()).andReturn("server").once();
            // The log text must match exactly, including the name returned by getName() above.
            mockModel.tempLog("Server server is invalidated by external rule");
            expectLastCall().once();
            mockModel.tempLog("TZ_Decker_Invalidate_Servers - end");
            expectLastCall().once();

            // createMock is not strict about order, so call order is not checked. Any call that
            // was not recorded still fails at the moment it is made.
            replay(mockModel, mockServer);

            // Look up and invoke the extension.
            IExtension extension = ExtensionUtils.findExtension(
                    ContextHelper.getThreadUserContext(),
                    FrameworkExtensionTypes.BEAN_PROTOTYPE,
                    "BaseTZDeckerDataProvider");
            IExtensionClassProvider extClassProvider = (IExtensionClassProvider)
                    PortalApplicationContext.getBean("extensionClassProvider");
            // The data provider is the extension named "BaseTZDeckerDataProvider", instantiated
            // through the extension class provider bean rather than created directly.
            ITZDeckerBaseDataProvider baseTzDeckerDataProvider = (ITZDeckerBaseDataProvider)(extClassProvider.getExtensionClassInstance(extension));

            baseTzDeckerDataProvider.invalidateServers(mockModel);

            assertTrue("Server should be removed", serverList.isEmpty());

            // Fails if any recorded call did not happen the expected number of times.
            verify(mockModel, mockServer);

        }).throwIfError();
    }


    /**
     * Tests rule-based score of servers.
     */
    public void testSortServersByExternalScore() throws Exception {
        new PersistenceTemplate(getTestUserContextAtYrd1111()).invokeRunnable(() -> {

            QueueingModel mockModel = createMock(QueueingModel.class);

            // "sorted" reads null here, so the extension must run its full path and mark the model
            // with "yes".
            expect(mockModel.getOptionalProperty("sorted")).andReturn(null).once();
            mockModel.tempLog("TZ_Decker_Sort_Servers_By_External_Score - start");
            expectLastCall().once();
            mockModel.setOptionalProperty("sorted", "yes");
            expectLastCall().once();
            expect(mockModel.getServerExtScoringEnabled()).andReturn(true).once();
            // The extension is expected to pass true exactly; a call with false would not match
            // this expectation.
            mockModel.sortServersByExternalScore(true);
            expectLastCall().once();
            mockModel.tempLog("TZ_Decker_Sort_Servers_By_External_Score - end");
            expectLastCall().once();

            replay(mockModel);

            // Look up and invoke the extension.
            IExtension extension = ExtensionUtils.findExtension(
                    ContextHelper.getThreadUserContext(),
                    FrameworkExtensionTypes.BEAN_PROTOTYPE,
                    "BaseTZDeckerDataProvider");
            IExtensionClassProvider extClassProvider = (IExtensionClassProvider)
                    PortalApplicationContext.getBean("extensionClassProvider");
            ITZDeckerBaseDataProvider baseTzDeckerDataProvider = (ITZDeckerBaseDataProvider)(extClassProvider.getExtensionClassInstance(extension));

            baseTzDeckerDataProvider.sortServersByExternalScore(mockModel);

            verify(mockModel);

        }).throwIfError();
    }

}
