/*
 * Checks how an AGV that goes out of service affects its carry work assignment, against a live
 * database. Each test first builds one carry move through the inner CreateSingleMoveData, which
 * stores the CHE key and the work assignment key in this suite's fields. The test then feeds AGV
 * status events straight to the status processor bean. It polls the database until the CHE or the
 * work assignment reaches an expected status and fails if it never does. setUp lowers the
 * out-of-service timeout setting to 20 and tearDown clears it again; the test with a dispatched
 * move also runs the event bus and the ECI emulator around its steps.
 */
package com.talbero.control.eventbus.processors;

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
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.portal.workflow.BaseControlWorkflowTestCaseForSingles;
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
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests to do with AGV Status Out of Service
 */
public class AgvStatusOutOfServiceSaTestSuite extends AutoDbTestCase {

    public AgvStatusOutOfServiceSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Sets the red-AGV timeout before any test runs; the waits below are sized from
        // _timeoutSettingForRedAgv, so the field and the setting must stay in step.
        changeTimeoutSetting();
        // Turns on debug logging for ControlBizFacadeImpl for the rest of the run; tearDown does
        // not set it back.
        Logger.getLogger(ControlBizFacadeImpl.class).setLevel(Level.DEBUG);
    }


    @Override
    protected void tearDown() throws Exception {
        // Runs before super.tearDown(), the mirror of setUp, where the parent set-up comes first.
        restoreTimeoutSetting();
        super.tearDown();
    }

    /**
     * does nothing. In case something in the tearDown above fails. We can detect that this test is supposed to work.
     */
    public void testDummy(){
        assertTrue(true);
    }
    /**
     * this test will NOT run during the build since it has a "fixMe" in its name
     */
    public void fixMeTestTimeOutWithRedAgv() throws BizViolation {

        // When the auto DB is not enabled the test returns at once and passes without checking
        // anything.
        if(isTestSkippedBecauseAutoDbNotEnabled(LOGGER)){
            return;
        }

        /*
         * Create a single move and wait till it's ready and waiting to be picked up.
         */
        assertTrue(true);
        // true builds a pre-dispatched move, whose work assignment the test expects to sit at
        // PENDING_DISPATCH.
        new CreateSingleMoveData(true);
        waitUntilCarryWaStatus(WaStatusEnum.PENDING_DISPATCH, TIMEOUT_GENERAL);


        /*
       * Change CHE status to Red
       */
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        // The event built from RED with AUTOMATIC operational status is expected to bring the CHE
        // to OUTOFSERVICE.
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, TIMEOUT_GENERAL);

        // Flushes pending changes in a fresh yard session before waiting for the timeout to act.
        startHibernateAtYard1111();
        HibernateApi.getInstance().flush();
        endHibernate();

        /*
         * Wait for the outOfService timeout and see if the WA gets rejected
         */
        waitUntilCarryWaStatus(WaStatusEnum.REJECTED, _timeoutSettingForRedAgv + 20);

    }


    /**
     * Same thing, but with the carry WI already dispatched and the ECI emulator running.
     */
    public void testTimeOutUnknownWithRedAgv() throws Exception {

        if(isTestSkippedBecauseAutoDbNotEnabled(LOGGER)){
            return;
        }
        assertTrue(true);
        // The dispatched move needs the event bus and the ECI emulator running, so they are
        // started before the data is built.
        startEsbAndMuleInitializeEci();

        /*
           * Create a dispatched single move.
           */

        new CreateSingleMoveData(false);
        // false builds a dispatched move, whose work assignment is expected to read UNKNOWN.
        waitUntilCarryWaStatus(WaStatusEnum.UNKNOWN, TIMEOUT_GENERAL);

        /*
         * Change CHE status to Red
         */
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, TIMEOUT_GENERAL);





        /*
          *  Time out. The WA should be pending rejection.
          */
        sleepForSometime(_timeoutSettingForRedAgv + 20);
        // The sleep above already covers the timeout plus 20, so this wait allows only 20 more,
        // that is 20 / 5 = 4 polls.
        waitUntilCarryWaStatus(WaStatusEnum.PENDING_REJECTION, 20);

        // Stops the emulator and the event bus context again, in reverse of the order they were
        // started.
        stopEsbAndMuleInitializeEci();
    }

    /**
     * this test has a "manual" in its name, so it will NOT run during the build
     */
    public void manualTestTimeOutWithRedAgvCoupleTimes() throws BizViolation {

        if(isTestSkippedBecauseAutoDbNotEnabled(LOGGER)){
            return;
        }
        assertTrue(true);
        // Repeats the whole scenario five times; each pass rebuilds the move from reset test data
        // and overwrites the stored keys.
        for (int i = 1; i <= 5; i++) {
            fixMeTestTimeOutWithRedAgv();
        }
    }




    /**
     * Checks that an AGV going red and then green before the timeout leaves its pending work
     * assignment alone.
     */
    public void testNoTimeOutWithRedAgvBecomesGreen() throws BizViolation {

        if(isTestSkippedBecauseAutoDbNotEnabled(LOGGER)){
            return;
        }
        assertTrue(true);
        /*
          * Given that it has a carry move
         */
        new CreateSingleMoveData(true);

        waitUntilCarryWaStatus(WaStatusEnum.PENDING_DISPATCH, TIMEOUT_GENERAL);

        /*
         * change CHE status
         */
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, TIMEOUT_GENERAL);



        /*
         * change CHE status
         */
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_GREEN);
        // A wait of 10 allows only 10 / 5 = 2 polls.
        waitUntilCarryCheStatus(CheStatusEnum.WORKING, 10);



         /*
        * Time out.  Checks and verifications for anything should be put here. However I DO NOT want anything to happen
         */
        sleepForSometime(_timeoutSettingForRedAgv + 20);
        // After the timeout plus 20 (40 with the setting of 20), the assignment must still be
        // PENDING_DISPATCH; a second check follows one more timeout period.
        waitUntilCarryWaStatus(WaStatusEnum.PENDING_DISPATCH, 10);

        sleepForSometime(_timeoutSettingForRedAgv);
        waitUntilCarryWaStatus(WaStatusEnum.PENDING_DISPATCH, 10);

    }

    /**
     * Checks that a red, green, red sequence still ends with the work assignment REJECTED within
     * the timeout plus 20 of the last red.
     */
    public void testSeveralOutOfServiceUpdates() throws BizViolation {

        if(isTestSkippedBecauseAutoDbNotEnabled(LOGGER)){
            return;
        }
        assertTrue(true);
        /*
          * Given that it has a carry move
         */
        new CreateSingleMoveData(true);

        waitUntilCarryWaStatus(WaStatusEnum.PENDING_DISPATCH, TIMEOUT_GENERAL);

          /*
         * change CHE status
         */
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, TIMEOUT_GENERAL);


        /*
       * change CHE status
       */
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_GREEN);
        waitUntilCarryCheStatus(CheStatusEnum.WORKING, 10);


        /*
       * change CHE status
       */
        publishAgvUpdateStatusEvent(TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED);
        waitUntilCarryCheStatus(CheStatusEnum.OUTOFSERVICE, TIMEOUT_GENERAL);


                 /*
        * Time out.  The WA should be rejected.
         */
        waitUntilCarryWaStatus(WaStatusEnum.REJECTED, _timeoutSettingForRedAgv + 20);


        sleepForSometime(_timeoutSettingForRedAgv);


    }



    /**
     * Calls the processor bean's process method directly on the test thread instead of publishing
     * on the bus; any exception becomes a test failure that carries its message.
     */
    private void publishAgvUpdateStatusEvent(String inTechnicalStatus) {
        IBusEvent agvStatusUpdatedEvent;


        agvStatusUpdatedEvent = getTestEvent(inTechnicalStatus);

    try {
        LOGGER.debug("Publishing Event");
        AgvStatusEventBusProcessor agvStatusEventBusProcessor = (AgvStatusEventBusProcessor) PortalApplicationContext.getBean("agvStatusEventBusProcessor");
        // The second argument is passed as null, and each call gets a fresh message collector.
        agvStatusEventBusProcessor.process(agvStatusUpdatedEvent, null, MessageCollectorFactory.createMessageCollector());

    } catch (Exception e) {
        fail("Publish could not be completed: " + e.getMessage());
    }


    }

    /**
     * Reads the carry CHE in a yard session and builds an ECI AGV status updated event. The event
     * carries the CHE key, id and last known position, the given technical status, a fixed
     * AUTOMATIC operational status and FULL lift mode.
     */
    @NotNull
    private IBusEvent getTestEvent(@NotNull String inCheAutoTechnicalStatus) {
        startHibernateAtYard1111();
        Che che = Che.hydrate(_carryCheGkey);
        // Fails early if the CHE key stored by CreateSingleMoveData does not resolve.
        assertNotNull(che);
        Serializable cheGkey = che.getCheGkey();
        Long cheId = che.getCheId();
        LocPosition cheLastKnownPosition = che.getCheLastKnownLocPos();

        

        Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>();

        eventAttributes.put(ArgoField.CHE_GKEY, cheGkey);
        eventAttributes.put(ArgoField.CHE_ID, cheId);
        eventAttributes.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS_AUTOMATIC);
        eventAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, inCheAutoTechnicalStatus);
        // The position is stored twice: by name here and as the object on the next line. The raw
        // Map cast there gets a LocPosition past the map's Serializable value type at compile
        // time.
        eventAttributes.put(ArgoField.CHE_LAST_POSITION, cheLastKnownPosition.getPosName());
        ((Map) eventAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, cheLastKnownPosition);
        // The CHE status is computed by TransformersHelper from the AGV kind, the technical status
        // and the operational status. The waits after each publish expect OUTOFSERVICE for RED and
        // WORKING for GREEN.
        eventAttributes.put(ArgoField.CHE_STATUS_ENUM, TransformersHelper.getCheStatus(CheKindEnum.AGV, inCheAutoTechnicalStatus, TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS_AUTOMATIC));
        eventAttributes.put(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, TESTDATA_CHE_L_AGV_LIFT_MODE);

        // Built before endHibernate, so the event is created while the session is still open.
        IBusEvent agvStatusUpdatedEvent
                = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getKey(), "Che", ArgoField.CHE_GKEY, eventAttributes);


        endHibernate();
        return agvStatusUpdatedEvent;
    }


    /**
     * Polls the carry work assignment in one yard session until it has the wanted status,
     * refreshing it on each try so that changes made elsewhere are seen. The number of tries is
     * inTimeout / ITERATION_INTERVAL, rounded down. TIMEOUT_GENERAL of 100 gives 20 tries with a
     * sleep of 5 between them. A timeout under 5 gives zero tries and fails at once with
     * latestStatus null.
     */
    private void waitUntilCarryWaStatus(@NotNull WaStatusEnum inWaStatusEnum, long inTimeout) {
        LOGGER.info("Wait for Carry WA to be : " + inWaStatusEnum);
        int maxIterations = (int) (inTimeout / ITERATION_INTERVAL);
        WaStatusEnum latestStatus = null;

        HibernateApi hibernateApi = HibernateApi.getInstance();
        startHibernateAtYard1111();

        for (int tryCount = 1; tryCount <= maxIterations; tryCount++) {
            WorkAssignment wa = WorkAssignment.hydrate(_carryWaGkey);

            hibernateApi.refresh(wa);

            // When hydrate returns null, the try is used up without a sleep.
            if (wa != null) {
                WaStatusEnum waStatusEnum = wa.getWorkassignmentStatusEnum();
                if (inWaStatusEnum.equals(waStatusEnum)) {
                    // the status already changed to expected value
                    LOGGER.info("Expected Carry WA status now matches: " + inWaStatusEnum + ", try #: " + tryCount);
                    endHibernate();
                    return;
                } else {
                    latestStatus = wa.getWorkassignmentStatusEnum();
                    LOGGER.info("Still Waiting for Carry WA to be : " + inWaStatusEnum + ", try #: " + tryCount);
                    sleep(ITERATION_INTERVAL);
                }
            }

        }
        endHibernate();
        // fail throws, so reaching this line ends the test and reports the last status seen.
        fail("Carry WA did not become: " + inWaStatusEnum + " , instead it's " + latestStatus);

    }

    /**
     * Polls the same way as the work assignment wait, but each try opens and ends its own session.
     * The finally block ends that session even on the early return.
     */
    private void waitUntilCarryCheStatus(@NotNull CheStatusEnum inCheStatusEnum, long inTimeout) {
        LOGGER.info("Wait for Carry CHE to be : " + inCheStatusEnum);
        int maxIterations = (int) (inTimeout / ITERATION_INTERVAL);
        CheStatusEnum latestStatus = null;
        for (int tryCount = 1; tryCount <= maxIterations; tryCount++) {
            startHibernateAtYard1111();
            try {
                Che che = Che.hydrate(_carryCheGkey);
                HibernateApi.getInstance().refresh(che);
                if (inCheStatusEnum.equals(che.getCheStatusEnum())) {
                    // the status already changed to expected value
                    LOGGER.info("Expected Carry CHE status now matches: " + inCheStatusEnum + ", try #: " + tryCount);
                    return;
                } else {
                    latestStatus = che.getCheStatusEnum();
                }


            } finally {
                endHibernate();
            }
            LOGGER.info("Still Waiting for Carry CHE to be : " + inCheStatusEnum + ", try #: " + tryCount);
            sleep(ITERATION_INTERVAL);
        }
        fail("Carry CHE did not become: " + inCheStatusEnum + " , instead it's " + latestStatus);

    }

    private void sleepForSometime(long inTimeout) {
        LOGGER.info("Just sleeping until something happens for " + inTimeout + " seconds.");
        // The long is narrowed to int for sleep; the log message calls the unit seconds.
        sleep((int) inTimeout);
    }


    /**
     * Stores 20 both in the field that the waits use and as the OUTOFSERVICE_AGV_TIMEOUT setting,
     * so the test timings and the setting agree.
     */
    private void changeTimeoutSetting() {
        _timeoutSettingForRedAgv = 20;
        startHibernateAtFcy111();
        setSetting(ControlConfig.OUTOFSERVICE_AGV_TIMEOUT, _timeoutSettingForRedAgv);
        endHibernate();
    }

    /**
     * Clears the setting through the config provider bean, so the value of 20 does not outlast the
     * test.
     */
    private void restoreTimeoutSetting() {
        startHibernateAtFcy111();
        final ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
        cp.clearConfigSetting(getTestUserContextAtFcy111(), ControlConfig.OUTOFSERVICE_AGV_TIMEOUT);
        endHibernate();
    }

    /**
     * Resets the workflow rules artifacts and restarts the event bus Mule context, stopping it
     * first and waiting until it is up. Only then is the ECI emulator helper set up, with
     * automation features enabled.
     */
    private void startEsbAndMuleInitializeEci() throws Exception {
        resetWorkflowRulesArtifacts();
        ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager)Roastery.getBean("esbManager");
        esbMuleServerManager.stopMuleContext(EsbConfigurationTypeEnum.EVENT_BUS);
        esbMuleServerManager.startMuleContext(EsbConfigurationTypeEnum.EVENT_BUS, false);
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.EVENT_BUS);

        _eciEmulationTestHelper.setTestingOptions(TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
        _eciEmulationTestHelper.setUp(this.getClass(), this.getName(), "base");
    }

    /**
     * Tears down the emulator before stopping the event bus context, the reverse of the start
     * order.
     */
    private void stopEsbAndMuleInitializeEci() throws Exception {
        _eciEmulationTestHelper.tearDown();
        ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager)Roastery.getBean("esbManager");
        esbMuleServerManager.stopMuleContext(EsbConfigurationTypeEnum.EVENT_BUS);
    }

    /**
     * An inner, non-static class, so it can write the enclosing suite's key fields. It is used
     * only for the data set-up its constructor runs, not as a test of its own.
     */
    class CreateSingleMoveData extends BaseControlWorkflowTestCaseForSingles {

        /**
         * Builds the data straight away; any exception becomes a test failure through
         * failOnException.
         */
        CreateSingleMoveData(boolean inIsPending) {
            super("CreateSingleMoveData");
            try {
                setupLongShuffleData(inIsPending);
            } catch (Exception e) {
                failOnException("Exception while trying to set LongShuffleData: ", e);
            }
        }

        /**
         * does nothing. In case something in the tearDown above fails. We can detect that this test is supposed to work.
         */
        public void testDummy(){
            assertTrue(true);
        }

        /**
         * Resets the shared inter-block job test data. In the pending case it then pre-dispatches
         * the carry WI to the carry CHE; otherwise it dispatches the WI and calls getMoveTo1stTz.
         * Either way both keys are recorded in the enclosing suite for the waits and the event
         * builder.
         */
        private void setupLongShuffleData(boolean inIsPending) throws Exception {
            startHibernateAtYard1111();
            _data = BasicInterBlockJobTestData.getTestData();
            _data.reset();
            endHibernate();

            if (inIsPending) {
                startHibernateAtYard1111();

                WorkInstruction wi = _data.getCarryWi();

                AgvStatusOutOfServiceSaTestSuite.this._carryCheGkey = _data.getCarryCheGkey();

                // Creates the work assignment for the carry WI on the carry CHE with ITV_RECEIVE
                // purpose; its key is what waitUntilCarryWaStatus polls.
                WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(wi, AgvStatusOutOfServiceSaTestSuite.this._carryCheGkey, WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false), null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());
                assertNotNull("WorkAssignment should have been created", wa);
                AgvStatusOutOfServiceSaTestSuite.this._carryWaGkey = wa.getWorkassignmentGkey();

                endHibernate();
            } else {

                startHibernateAtYard1111();
                // In the dispatched case, both keys are taken from the test data after the
                // dispatch.
                _data.dispatchCarryWi();
                _data.getMoveTo1stTz();
                AgvStatusOutOfServiceSaTestSuite.this._carryWaGkey = _data.getCarryWaGkey();
                AgvStatusOutOfServiceSaTestSuite.this._carryCheGkey = _data.getCarryCheGkey();
                endHibernate();

            }
        }
    }


    private EciEmulationTestHelper _eciEmulationTestHelper = new EciEmulationTestHelper();
    /**
     * Set by CreateSingleMoveData and read by getTestEvent and the wait helpers; each new data set
     * replaces them.
     */
    private Serializable _carryWaGkey;
    private Serializable _carryCheGkey;

    /**
     * Out-of-service timeout, set to 20 in setUp; the tests wait this plus 20, that is 40, for the
     * timeout to act.
     */
    private long _timeoutSettingForRedAgv;

    /**
     * The wait budgets and the poll interval share one unit; 100 / 5 gives 20 polls.
     */
    private static final long TIMEOUT_GENERAL = 100;
    private static final int ITERATION_INTERVAL = 5;

    private static final String TESTDATA_CHE_AUTO_CHE_OPERATIONAL_STATUS_AUTOMATIC = "AUTOMATIC";
    private static final String TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_RED = "RED";
    private static final String TESTDATA_CHE_AUTO_CHE_TECHNICAL_STATUS_GREEN = "GREEN";
    private static final CheLiftOperationalStatusEnum TESTDATA_CHE_L_AGV_LIFT_MODE = CheLiftOperationalStatusEnum.FULL;

    private static final Logger LOGGER = Logger.getLogger(AgvStatusOutOfServiceSaTestSuite.class);

    static {
        // INFO hides this class's debug line in publishAgvUpdateStatusEvent but keeps the wait
        // progress logs.
        LOGGER.setLevel(Level.INFO);
    }

}
