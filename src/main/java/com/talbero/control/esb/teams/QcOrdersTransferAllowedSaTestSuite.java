/*
 * Checks that the QC order sent out through the emulated ESB has a transfer-allowed flag that
 * follows the equipment-control events registered on its work assignment. Each test registers a
 * callback on the order-ready test component, resets its job data and emulates a QC command
 * insert. It then reads order maps that the callback passes over through a shared SimpleFuture.
 * The first order must say NO, the order after a TROK event must say YES, and the order after a
 * TRNO event must say NO again.
 */
package com.talbero.control.esb.teams;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.esb.mule.ITestComponentHandler;
import com.talbero.control.esb.teams.emulation.TeamsCommandEmulationHelper;
import com.talbero.control.esb.teams.transformers.WaEventToTeamsOrdersTransformer;
import com.talbero.control.integration.BaseTeamsEciEmulationTestCase;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

public class QcOrdersTransferAllowedSaTestSuite extends BaseTeamsEciEmulationTestCase {

    public QcOrdersTransferAllowedSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        //Modify the logging level if more logs are required
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(WaEventToTeamsOrdersTransformer.class).setLevel(Level.DEBUG);
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
    }

    public void testDischargeTransferAllowedSaTestSuite() throws BizViolation {
        if (!isEciInitialized()) {
            //Skipping the test if integration endpoint is down
            return;
        }
        //register callback endpoint
        getEciEmulationTestHelper().registerHandlers(
                getDefaultComponentHandlers(
                        getQcOrderCallback()));
        // The callback handler is registered before the command insert, so the first order
        // published for that insert reaches the collector instead of being missed.
        resetTestData(_dischTestData);
        insertQcDischCommand();
        // The first order after the insert supplies the work assignment gkey that both events are
        // registered against, and its flag must start at NO.
        Map<String, Object> orderMap = getOrderMap();
        Long qcWaGkey = getFetchWa(orderMap);
        assertTransferNotAllowed(orderMap);
        // Each event registration must cause a new order to be published; getOrderMap waits for
        // that later order and fails the test if none arrives within MAX_TEST_WAIT_TIME_SEC.
        registerTransferAllowedEcEvent(qcWaGkey, _dischTestData.getQcRefId());
        assertTransferIsAllowed(getOrderMap());
        registerTransferNotAllowedEcEvent(qcWaGkey, _dischTestData.getQcRefId());
        assertTransferNotAllowed(getOrderMap());
    }

    public void testLoadTransferAllowedSaTestSuite() throws BizViolation {
        if (!isEciInitialized()) {
            //Skipping the test if integration endpoint is down
            return;
        }
        //register callback endpoint
        getEciEmulationTestHelper().registerHandlers(
                getDefaultComponentHandlers(
                        getQcOrderCallback()));
        resetTestData(_loadTestData);
        // Same sequence as the discharge test, but the data comes from the load job and the insert
        // helper passes the unit id.
        insertQcLoadCommand();
        Map<String, Object> orderMap = getOrderMap();
        Long qcWaGkey = getFetchWa(orderMap);
        assertTransferNotAllowed(orderMap);
        registerTransferAllowedEcEvent(qcWaGkey, _loadTestData.getQcRefId());
        assertTransferIsAllowed(getOrderMap());
        registerTransferNotAllowedEcEvent(qcWaGkey, _loadTestData.getQcRefId());
        assertTransferNotAllowed(getOrderMap());
    }

//----------------------------------------------------------------------
//              Private methods
//----------------------------------------------------------------------

    private void registerTransferAllowedEcEvent(Long inWaGkey, String inUnitRef) {
        // TROK and TRNO are the event type codes that the assertions expect to turn the flag to
        // YES and to NO.
        registerEcEvent("TROK", inWaGkey, inUnitRef);
    }

    private void registerTransferNotAllowedEcEvent(Long inWaGkey, String inUnitRef) {
        registerEcEvent("TRNO", inWaGkey, inUnitRef);
    }

    private void registerEcEvent(String inEcEventType, Long inWaGkey, String inUnitRef) {
        // Opens its own Hibernate session at the test yard so the work assignment can be hydrated
        // by gkey, and closes it once the control manager has registered the event.
        startHibernateAtYard1111();
        WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
        LOGGER.debug("Registering EcEvent " + inEcEventType + " for " + wa);
        getControlManager().registerEcEvent(inEcEventType, wa, inUnitRef);
        endHibernate();
    }

    private void assertTransferNotAllowed(Map<String, Object> inQcOrderMap) {
        // The flag is compared as the string value of the QCORD_TRANSFERALLOWED entry, so any
        // value other than exactly "NO" or "YES" fails.
        assertEquals("Transfer allowed expected to be ", "NO", inQcOrderMap.get("QCORD_TRANSFERALLOWED"));
    }

    private void assertTransferIsAllowed(Map<String, Object> inQcOrderMap) {
        assertEquals("Transfer allowed expected to be ", "YES", inQcOrderMap.get("QCORD_TRANSFERALLOWED"));
    }

    private static Long getFetchWa(Map<String,Object> inQcOrderMap) {
        // Fails the test if the order map or its QCORD_WAREF entry is null; the cast assumes the
        // entry holds a Long.
        assertNotNull(inQcOrderMap);
        Long waRef = (Long) inQcOrderMap.get("QCORD_WAREF");
        assertNotNull(waRef);
        return waRef;
    }

    private Map<String, Object> getOrderMap() {
        Map<String, Object> orderMap = null;
        try {
            // Blocks for up to 300 seconds; a timeout surfaces as BizFailure and is turned into a
            // test failure.
            orderMap = _testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
        } catch (BizFailure timeoutException) {
            fail("Test failed, timed out while waiting for the order.");
        }
        // Replaces the future after each read. The callback reads the field each time it fires, so
        // the next call waits for a later order instead of returning this one again.
        _testResultCollector = new SimpleFuture<Map<String, Object>>();
        return orderMap;
    }

    private void resetTestData(BaseSingleCntrMoveTestData inTestData) throws BizViolation {
        // Resetting the test data needs an open Hibernate session, so the reset is wrapped in one
        // that is closed straight away.
        startHibernateAtYard1111();
        inTestData.reset();
        endHibernate();
    }

    private void insertQcDischCommand() {
        LOGGER.debug("Inserting QC discharge command for " + _dischTestData.getUnitId());
        // For discharge the fetch CHE name is sent and the unit id argument is null; the load
        // variant below sends the put CHE name and the unit id.
        TeamsCommandEmulationHelper.emulateQcCommandInsert(
                getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum(),
                _dischTestData.getFetchCheName(),
                _dischTestData.getQcRefId(),
                _dischTestData.getQcTransId(),
                null,
                _dischTestData.getTeamsPosOrigin(),
                _dischTestData.getTeamsPosQcMainTrolley(),
                _dischTestData.getContainerLength(),
                _dischTestData.getContainerMeasuredWeightKg()
        );
    }

    private void insertQcLoadCommand() {
        LOGGER.debug("Inserting QC Load command for " + _loadTestData.getUnitId());
        TeamsCommandEmulationHelper.emulateQcCommandInsert(
                getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum(),
                _loadTestData.getPutCheName(),
                _loadTestData.getQcRefId(),
                _loadTestData.getQcTransId(),
                _loadTestData.getUnitId(),
                _loadTestData.getTeamsPosOrigin(),
                _loadTestData.getTeamsPosQcMainTrolley(),
                _loadTestData.getContainerLength(),
                _loadTestData.getContainerMeasuredWeightKg()
        );
    }

    @NotNull
    private ITestComponentHandler[] getDefaultComponentHandlers(
            @NotNull
            EventCallback inEventCallBack) {
        //Retrieve the mulecomponent context from the active mockup
        final MuleTestComponent orderReadyTestComponent =
                (MuleTestComponent) ESBServerHelper.getBean(
                        getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum(),
                        "processOrderReadyTestComponent");
        if (orderReadyTestComponent == null) {
            String complaint = String.format("could not retrieve required test component(%s) from ESB emulation context(%s)",
                    "processOrderReadyTestComponent",
                    getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum());
            LOGGER.error(complaint);
            throw EciFailure.createFailure(complaint);
        }
        return new ITestComponentHandler[]{getEciEmulationTestHelper().createTestComponentHandler(inEventCallBack, orderReadyTestComponent)};
    }

    private EventCallback getQcOrderCallback() {
        return new EventCallback() {
            @Override
            public void eventReceived(MuleEventContext inContext, Object inComponent) throws Exception {
                Object messagePayload = inContext.getMessage().getPayload();
                LOGGER.debug("Event Callback received: " + messagePayload);
                // Payloads that are not maps, or maps without QCORD_ORDERGKEY, are ignored. Only
                // QC order maps complete the future the test is waiting on.
                if (messagePayload instanceof Map) {
                    final Map<String, Object> ordMap = (Map<String, Object>) messagePayload;
                    if (!ordMap.containsKey("QCORD_ORDERGKEY")) {
                        return;
                    }
                    //Handoff the payload to test class
                    _testResultCollector.setValue((Map<String, Object>) messagePayload);
                }
            }
        };
    }

//----------------------------------------------------------------------
//              Test data
//----------------------------------------------------------------------
    private SimpleFuture<Map<String, Object>> _testResultCollector = new SimpleFuture<Map<String, Object>>();

    /**
     * The discharge test uses the default discharge-on-AGV data; each test resets its data set
     * before the command insert.
     */
    private final BasicVesselDschJobTestData _dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
    private final BasicVesselLoadJobTestData _loadTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

    private static final Logger LOGGER = Logger.getLogger(QcOrdersTransferAllowedSaTestSuite.class);
    /**
     * 300 seconds, that is five minutes, allowed for each order to arrive.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 300;
}
