/*
 * Integration tests that drive an AGV-type CHE through technical status changes and check how the
 * CHE and its carry work assignment react. Each test calls resetTestData to create the AGV and one
 * work assignment and keep their gkeys in fields. It then feeds status events straight into the
 * AGV status event-bus processor and polls the database until an expected CHE or WA status shows
 * up, failing when the wait runs out. setUp shortens the out-of-service timeout to 5 seconds and
 * tearDown clears it, so waits for REJECTED finish in test time. One test also restarts the
 * event-bus Mule context before creating its data and stops it at the end.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlBizFacadeImpl;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.eventbus.processors.AgvStatusEventBusProcessor;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests to verify the behavior when the AGV is out of service and stays in that state for long
 */
@SuppressWarnings({"unchecked"})
public class AgvStatusOutOfServiceSaTestSuite extends AutoDbTestCase {

    // Gkey of the work assignment made by resetTestData; every wait and event helper reads it, so
    // resetTestData must run first in each test.
    private Serializable _carryWaGkey;
    // Gkey of the AGV CHE made by resetTestData; used to hydrate the CHE for events, polling and
    // the automated flag.
    private Serializable _carryCheGkey;

    // Out-of-service timeout in seconds, written by changeTimeoutSetting in setUp; tests add it to
    // their wait budgets or sleep past it.
    private long _timeoutSettingForRedAgv;
    
    private static final Logger LOGGER = Logger.getLogger(AgvStatusOutOfServiceSaTestSuite.class);

    // Polling budget in seconds; with a one-second interval this gives 20 tries, and the halved
    // budgets give 10.
    private static final long MAX_TEST_WAIT_TIME_SEC = 20L;
    // Passed to sleep() between polls and used as the divisor that turns a timeout into a try
    // count.
    private static final int ITERATION_INTERVAL = 1;

    private static final CheLiftOperationalStatusEnum TESTDATA_CHE_L_AGV_LIFT_MODE = CheLiftOperationalStatusEnum.FULL;
    // Every published event says AUTOMATIC, so only the technical status differs between events.
    private static final String TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS_AUTOMATIC = "AUTOMATIC";
    private static final String TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED = "RED";
    private static final String TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_GREEN = "GREEN";

    static {
        LOGGER.setLevel(Level.INFO);
    }

    public AgvStatusOutOfServiceSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Runs before every test, so each test sees the 5-second timeout rather than the
        // configured default.
        changeTimeoutSetting();

        // Debug output from the facade and the processor shows each status transition the events
        // cause.
        Logger.getLogger(ControlBizFacadeImpl.class).setLevel(Level.DEBUG);
        Logger.getLogger(AgvStatusEventBusProcessor.class).setLevel(Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        // Clears the override so the short timeout does not remain in effect after this suite's
        // tests.
        restoreTimeoutSetting();

        super.tearDown();
    }

    // WA starts PENDING_DISPATCH; RED makes the CHE OUTOFSERVICE, and the WA must then reach
    // REJECTED within timeout plus budget, 5 + 20 = 25 one-second tries.
    public void testTimeOutWithRedAgv() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData(true);

        // Pending carry should be out of service
        // Rejected after the stipulated time out
        waitUntilCarryWaStatus(WaStatusEnum.PENDING_DISPATCH, MAX_TEST_WAIT_TIME_SEC);
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, MAX_TEST_WAIT_TIME_SEC);

        waitUntilCarryWaStatus(WaStatusEnum.REJECTED, _timeoutSettingForRedAgv + MAX_TEST_WAIT_TIME_SEC);
    }

    // A WA created in UNKNOWN status is expected to reach REJECTED within the plain 20-second
    // budget, with no allowance for the out-of-service timeout.
    public void testTimeOutUnknownWithRedAgv() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        // The event-bus context is restarted before the test data is created.
        startEsbAndMuleInitializeEci();
        resetTestData(false);

        // Pending carry should be out of service
        // Rejected straight away
        waitUntilCarryWaStatus(WaStatusEnum.UNKNOWN, MAX_TEST_WAIT_TIME_SEC);
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, MAX_TEST_WAIT_TIME_SEC);

        waitUntilCarryWaStatus(WaStatusEnum.REJECTED, MAX_TEST_WAIT_TIME_SEC);
        
        stopEsbAndMuleInitializeEci();
    }

    // RED then GREEN before the timeout expires; after sleeping timeout plus 5, i.e. 10 seconds,
    // the WA must still be PENDING_DISPATCH.
    public void testNoTimeOutWithRedAgvBecomesGreen() throws BizViolation {
        resetTestData(true);

        // AGV goes out of service & then comes back to service before time out.
        // Nothing more happens
        waitUntilCarryWaStatus(WaStatusEnum.PENDING_DISPATCH, MAX_TEST_WAIT_TIME_SEC);
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, MAX_TEST_WAIT_TIME_SEC);
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_GREEN);
        waitUntilCarryCheStatus(CheStatusEnum.WORKING, MAX_TEST_WAIT_TIME_SEC / 2);

        // Sleeping past the timeout gives any pending rejection time to fire, so finding
        // PENDING_DISPATCH afterwards shows nothing fired.
        sleepForSometime(_timeoutSettingForRedAgv + 5);
        waitUntilCarryWaStatus(WaStatusEnum.PENDING_DISPATCH, MAX_TEST_WAIT_TIME_SEC / 2);
    }

    // RED, GREEN, then RED again; the WA must still end up REJECTED within timeout plus budget
    // counted from the second RED.
    public void testSeveralOutOfServiceUpdates() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData(true);

        // Pending carry should be out of service
        // Rejected after the stipulated time out

        waitUntilCarryWaStatus(WaStatusEnum.PENDING_DISPATCH, MAX_TEST_WAIT_TIME_SEC);
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, MAX_TEST_WAIT_TIME_SEC);
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_GREEN);
        waitUntilCarryCheStatus(CheStatusEnum.WORKING, MAX_TEST_WAIT_TIME_SEC / 2);
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);

        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, MAX_TEST_WAIT_TIME_SEC);

        waitUntilCarryWaStatus(WaStatusEnum.REJECTED, _timeoutSettingForRedAgv + MAX_TEST_WAIT_TIME_SEC);
    }

    // Note that while the Che to be tested is a "manual" Che, the technical status update has no effect.
    public void testUpdatesForManualChes() throws BizViolation {
        resetTestData(true);
 
        // Make agv technical status red
        // Check agv is out of service
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, MAX_TEST_WAIT_TIME_SEC);
        
        // Now make the Agv manual
        // Make agv technical status green
        // Check agv is out of service still
        setCarryCheAutomated(false);
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_GREEN);
        // The CHE is already OUTOFSERVICE, so this poll matches on its first try unless the GREEN
        // event has already changed the status.
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, MAX_TEST_WAIT_TIME_SEC / 2);

        // Now make the Agv automated again
        // Make agv technical status green
        // Check agv is working
        setCarryCheAutomated(true);
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_GREEN);
        // The same GREEN event, now with the flag set back to automated, must bring the CHE to
        // WORKING.
        waitUntilCarryCheStatus(CheStatusEnum.WORKING, MAX_TEST_WAIT_TIME_SEC / 2);
    }

    // Calls the processor bean directly instead of sending through the bus; any exception becomes
    // a test failure carrying its message.
    private void publishAgvUpdateStatusEvent(String inTechnicalStatus) {
        IBusEvent agvStatusUpdatedEvent = getTestEvent(inTechnicalStatus);
        try {
            LOGGER.debug("Publishing Event");
            AgvStatusEventBusProcessor agvStatusEventBusProcessor =
                        (AgvStatusEventBusProcessor) PortalApplicationContext.getBean("agvStatusEventBusProcessor");
            agvStatusEventBusProcessor.process(agvStatusUpdatedEvent, null,
                        MessageCollectorFactory.createMessageCollector());
        } catch (Exception e) {
            fail("Publish could not be completed: " + e.getMessage());
        }
    }

    @NotNull
    private IBusEvent getTestEvent(@NotNull String inCheAutoTechnicalStatus) {
        startHibernateAtYard1111();
        Che che = Che.hydrate(_carryCheGkey);
        assertNotNull(che);
        Serializable cheGkey = che.getCheGkey();
        Long cheId = che.getCheId();
        LocPosition cheLastKnownPosition = che.getCheLastKnownLocPos();

        Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>();
        eventAttributes.put(ArgoField.CHE_GKEY, cheGkey);
        eventAttributes.put(ArgoField.CHE_ID, cheId);
        eventAttributes.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS_AUTOMATIC);
        eventAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, inCheAutoTechnicalStatus);
        // The position goes in twice, as its name here and as the LocPosition object on the next
        // line.
        eventAttributes.put(ArgoField.CHE_LAST_POSITION, cheLastKnownPosition.getPosName());
        ((Map) eventAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, cheLastKnownPosition);
        // The CHE status attribute is computed by TransformersHelper from AGV kind, the technical
        // status and AUTOMATIC, so it changes whenever the technical status changes.
        eventAttributes.put(ArgoField.CHE_STATUS_ENUM, TransformersHelper.getCheStatus(CheKindEnum.AGV,
                    inCheAutoTechnicalStatus, TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS_AUTOMATIC));
        eventAttributes.put(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, TESTDATA_CHE_L_AGV_LIFT_MODE);

        IBusEvent agvStatusUpdatedEvent = new BaseBusEvent(getTestUserContextAtYrd1111(),
                                                           BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getKey(), "Che",
                                                           ArgoField.CHE_GKEY, eventAttributes);
        // The session is closed before returning; the event holds only values read while it was
        // open.
        endHibernate();
        return agvStatusUpdatedEvent;
    }

    // Polls the WA once per interval for up to inTimeout / ITERATION_INTERVAL tries, e.g. 25 / 1 =
    // 25, all within one yard session, and fails with the last status it saw.
    private void waitUntilCarryWaStatus(@NotNull WaStatusEnum inWaStatusEnum, long inTimeout) {
        LOGGER.info("Wait for Carry WA to be : " + inWaStatusEnum);
        int maxIterations = (int) (inTimeout / ITERATION_INTERVAL);
        WaStatusEnum latestStatus = null;
        HibernateApi hibernateApi = HibernateApi.getInstance();

        startHibernateAtYard1111();
        for (int tryCount = 1; tryCount <= maxIterations; tryCount++) {
            WorkAssignment wa = WorkAssignment.hydrate(_carryWaGkey);
            // Refresh reloads the row from the database on each try, so status changes written by
            // the processor's own transactions during the loop are seen.
            hibernateApi.refresh(wa);

            if (null != wa) {
                WaStatusEnum waStatusEnum = wa.getWorkassignmentStatusEnum();
                if (inWaStatusEnum.equals(waStatusEnum)) {
                    LOGGER.info("Expected Carry WA status now matches: " + inWaStatusEnum +
                                ", try #: " + tryCount);
                    // The shared session is closed here on the success path, as well as after the
                    // loop on failure.
                    endHibernate();
                    return;
                }
                latestStatus = wa.getWorkassignmentStatusEnum();
                LOGGER.info("Still Waiting for Carry WA to be : " + inWaStatusEnum +
                            ", try #: " + tryCount);
                sleep(ITERATION_INTERVAL);
            }
        }
        endHibernate();
        // latestStatus stays null in this message if the WA was never loaded during the loop.
        fail("Carry WA did not become: " + inWaStatusEnum + " , instead it's " + latestStatus);
    }

    // Polls the CHE in the same way as the WA wait, but opens and closes a session on each try,
    // with finally closing it even on an early return.
    private void waitUntilCarryCheStatus(@NotNull CheStatusEnum inCheStatusEnum, long inTimeout) {
        LOGGER.info("Wait for Carry CHE to be : " + inCheStatusEnum);
        int maxIterations = (int) (inTimeout / ITERATION_INTERVAL);
        CheStatusEnum latestStatus = null;

        for (int tryCount = 1; tryCount <= maxIterations; tryCount++) {
            startHibernateAtYard1111();
            try {
                Che che = Che.hydrate(_carryCheGkey);
                // Refresh is needed so the status the processor wrote after the CHE was hydrated
                // is visible.
                HibernateApi.getInstance().refresh(che);
                if (inCheStatusEnum.equals(che.getCheStatusEnum())) {
                    LOGGER.info("Expected Carry CHE status now matches: " + inCheStatusEnum +
                                ", try #: " + tryCount);
                    return;
                }
                latestStatus = che.getCheStatusEnum();
            } finally {
                endHibernate();
            }
            LOGGER.info("Still Waiting for Carry CHE to be : " + inCheStatusEnum +
                        ", try #: " + tryCount);
            sleep(ITERATION_INTERVAL);
        }

        fail("Carry CHE did not become: " + inCheStatusEnum + " , instead it's " + latestStatus);
    }

    // Changes the CHE's automated flag in its own yard session; the manual-CHE test depends on the
    // flag's value when the next event arrives.
    private void setCarryCheAutomated(boolean inMakeAutomated) {
        startHibernateAtYard1111();
        Che che = Che.hydrate(_carryCheGkey);
        assertNotNull(che);
        che.setCheIsAutomated(inMakeAutomated);
        endHibernate();
    }
    
    // Narrows the seconds to int for sleep(); the no-timeout test passes 5 + 5 = 10.
    private void sleepForSometime(long inTimeout) {
        LOGGER.info("Just sleeping until something happens for " + inTimeout + " seconds.");
        sleep((int) inTimeout);
    }

    private void changeTimeoutSetting() {
        // Kept in the field so tests can size their waits from the same value that is written to
        // the setting.
        _timeoutSettingForRedAgv = 5L;  // seconds
        startHibernateAtFcy111();
        // Written in a facility-scoped session, while the test data is built at yard scope.
        setSetting(ControlConfig.OUTOFSERVICE_AGV_TIMEOUT, _timeoutSettingForRedAgv);
        endHibernate();
    }

    private void restoreTimeoutSetting() {
        startHibernateAtFcy111();
        // clearConfigSetting removes the override for the facility user context, ending the
        // 5-second value.
        ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
        cp.clearConfigSetting(getTestUserContextAtFcy111(), ControlConfig.OUTOFSERVICE_AGV_TIMEOUT);
        endHibernate();
    }

    // Resets workflow rule artifacts, then stops and restarts the EVENT_BUS Mule context and
    // blocks until it reports started, so the ECI side is live before test data is created.
    private void startEsbAndMuleInitializeEci() throws Exception {
        resetWorkflowRulesArtifacts();

        ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager) Roastery.getBean("esbManager");

        // Stop and start mule context for EVENT_BUS (ECI)
        esbMuleServerManager.stopMuleContext(EsbConfigurationTypeEnum.EVENT_BUS);
        esbMuleServerManager.startMuleContext(EsbConfigurationTypeEnum.EVENT_BUS, false);
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.EVENT_BUS);
    }

    // Stops only the EVENT_BUS context that startEsbAndMuleInitializeEci started.
    private void stopEsbAndMuleInitializeEci() throws Exception {
        ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager) Roastery.getBean("esbManager");

        // Stop mule context for EVENT_BUS (ECI)
        esbMuleServerManager.stopMuleContext(EsbConfigurationTypeEnum.EVENT_BUS);
    }

    // Builds the AGV named AGV01 and a fresh ITV_REPOSITION WA for it, PENDING_DISPATCH when the
    // flag is true and UNKNOWN otherwise, then saves both gkeys for the helpers.
    private void resetTestData(boolean inWaPendingDispatch) {
        startHibernateAtYard1111();
        Che agv = ControlTestUtils.initAgvChe("AGV01");
        _carryCheGkey = agv.getCheGkey();
        _carryWaGkey = WorkAssignment.create(agv, (inWaPendingDispatch ? WaStatusEnum.PENDING_DISPATCH : WaStatusEnum.UNKNOWN),
                            WaMovePurposeEnum.ITV_REPOSITION).getWorkassignmentGkey();
        endHibernate();
    }
}
