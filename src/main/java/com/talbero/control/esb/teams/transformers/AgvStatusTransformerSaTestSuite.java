/*
 * Checks how TEAMS AGV status is handled, in two ways. The direct tests build an ECI agv_status
 * message, run it through AgvStatusEventGenerator and inspect the bus events it returns. The
 * end-to-end tests insert a row into the agv_status table and wait for the ECI_AGV_STATUS_UPDATED
 * event that reaches the test component's callback. resetTestData purges AGV-related data,
 * recreates the test AGV and stores the expected LocPosition in _locPosition, which
 * getEventDataComplaints later compares with the event. Every test returns early unless ECI is
 * initialized, and a complaint string travels from the callback thread to the test thread through
 * a SimpleFuture.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * A system-level verification of TEAMS AGV Status event processing.
 */
public class AgvStatusTransformerSaTestSuite extends TeamsTestCase {
    public AgvStatusTransformerSaTestSuite(@NotNull final String inName) {
        super(inName);
    }
    
    
    /**
     * An "UNDEFINED" location must still give exactly one event, with both location fields null;
     * resetTestData is not called here, so _locPosition plays no part.
     */
    public void testAgvStatusEventGeneratorProducesNullLocationForUndefinedTeamsLocation() {
        if(!isEciInitialized()) {
            LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
            return;
        }
        final EciMessageMutator eciMessageMutator = new EciMessageMutator()
            .setEciMessageType("agv_status")
            .setEciMessageField("CHEID", TEST_AGV_NAME)
            .setEciMessageField("LOCATION", "UNDEFINED")
            .setEciMessageField("OPERATIONALSTATUS", "AUTOMATIC")
            .setEciMessageField("TECHNICALSTATUS", "GREEN")
            .setEciMessageField("ORIENTATION", CHE_ORIENTATION)
            .setEciMessageField("LIFTCAPABILITY", AGV_LIFT_CAPABILITY);

        // The generator appends to this collection, so the test can read the events after the
        // count check.
        final Collection<IBusEvent> busEvents = new ArrayList<IBusEvent>();
        assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);

        // Only reached after the count assertion passed with 1, so next() always finds an element.
        final IBusEvent firstBusEvent = busEvents.iterator().next();
        assertNotNull("null result returned", firstBusEvent);
        assertNull(firstBusEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS));
        assertNull(firstBusEvent.getFieldValue(ArgoField.CHE_LAST_POSITION));
    }

    /**
     * Calls resetTestData first so that _locPosition holds the converted WSTZ slot, which
     * getEventDataComplaints compares with the event's last-position fields.
     */
    public void testAgvGenerator() throws BizViolation {
        if(!isEciInitialized()) {
            LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
            return;
        }
        final String teamsCheLastPosition = TEAMS_POS_WSTZ_SLOT;
        resetTestData(teamsCheLastPosition);
        final String teamsOperationalStatus = "AUTOMATIC";
        final String teamsTechnicalStatus = "YELLOW";
        final EciMessageMutator eciMessageMutator = new EciMessageMutator()
                .setEciMessageType("agv_status")
                .setEciMessageField("CHEID", TEST_AGV_NAME)
                .setEciMessageField("LOCATION", TEAMS_POS_WSTZ_SLOT)
                .setEciMessageField("OPERATIONALSTATUS", "AUTOMATIC")
                .setEciMessageField("TECHNICALSTATUS", "YELLOW")
                .setEciMessageField("ORIENTATION", CHE_ORIENTATION)
                .setEciMessageField("LIFTCAPABILITY", AGV_LIFT_CAPABILITY);


        final Collection<IBusEvent> busEvents = new ArrayList<IBusEvent>();
        assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);

        final IBusEvent firstBusEvent = busEvents.iterator().next();
        assertNotNull("null result returned", firstBusEvent);
        // The expected statuses passed here must equal the TECHNICALSTATUS and OPERATIONALSTATUS
        // set on the message above, or the check reports them as mismatched.
        final String eventDataComplaints = getEventDataComplaints(firstBusEvent, "YELLOW", "AUTOMATIC");
        if (eventDataComplaints != null) {
            fail(String.format("test produced complaint(%s)", eventDataComplaints));
        }
    }


    public void testAgvStatusTransformerForWatersideTransferPoint() throws BizViolation {
        // Reads the flag set in setUp instead of querying ECI again.
        if(!_isInitialized) {
            LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
            return;
        }
        assertAgvStatusTestCaseExecution(TEAMS_POS_WSTZ_SLOT);
    }

    public void testAgvStatusTransformerForInvalidTeamsLocation() throws BizViolation {
        if(!_isInitialized) {
            LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
            return;
        }
        // TEAMSLOC_INVALID is the sentinel that makes resetTestData skip LocPosition creation, so
        // _locPosition stays null and the location comparisons in getEventDataComplaints are
        // skipped.
        assertAgvStatusTestCaseExecution(TEAMSLOC_INVALID);
    }

        public void testAgvStatusTransformerForOnNotTerminalPosition() throws BizViolation {
            if (!_isInitialized) {
                LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
                return;
            }
            // resetTestData fails the test if TransformersHelper cannot turn this string into a
            // LocPosition.
            assertAgvStatusTestCaseExecution("OUT.NOT_ON_TERMINAL");
        }
      


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());
        LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: logger(%s) level is %s", LOGGER.getName(), LOGGER.getLevel()));
        // _isInitialized is the flag the end-to-end tests check before they run.
        if(isEciInitialized()) {
            _isInitialized = true;
        }

    }

    @Override
    protected void tearDown() throws Exception {
        // Cleared so that no test can see a stale flag.
        _isInitialized = false;
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    // A few utility things
    //----------------------------------------------------------------------------

    // Runs the AgvStatusEventGenerator on the ECI message and checks the number of EventBus Messages generated.
    private static void assertEventBusMessagesGeneratedForEciMessage(final int inExpectedNumberOfMessagesProduced,
                                                                     @NotNull final EciMessageAccessor inEciMessageAccessor,
                                                                     @NotNull final Collection<IBusEvent> inOutEventBusMessages) {
        // A new generator is built with its default constructor on every call; events are added to
        // the caller's collection, not returned.
        final AgvStatusEventGenerator agvStatusEventGenerator = new AgvStatusEventGenerator();
        agvStatusEventGenerator.generateEciEvents(inOutEventBusMessages, inEciMessageAccessor);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Results in events: " + inOutEventBusMessages);
        }
        // The events are logged before this check, so the log shows them even when the count is
        // wrong.
        assertEquals("unexpected number of result(s) returned", inExpectedNumberOfMessagesProduced, inOutEventBusMessages.size());

    }

    /**
     * Main common test case procedure. Sets up assumptions as part of test context: AGV(inCheLastPosition), and inserts
     * an AGV status row to be transformed into an AgvStatusEvent.
     *
     * @param inCheLastPosition - CHE last known position, can be null
     */
    private void assertAgvStatusTestCaseExecution(@Nullable final String inCheLastPosition) {
        resetTestData(inCheLastPosition);
        // The table is emptied first so that the row inserted below is the only one the flow can
        // pick up.
        getDatabaseHelper().execute(String.format("truncate table %s", "agv_status"));
        final SimpleFuture<String> testComplaintFuture = new SimpleFuture<String>();
        final String teamsTechnicalStatus = "YELLOW";
        final String teamsOperationalStatus = "AUTOMATIC";
        // The callback runs when the test component receives a message. Events of any other type
        // are ignored, and only ECI_AGV_STATUS_UPDATED sets the future, with null meaning every
        // checked field matched.
        getTestComponent().setEventCallback(new EventCallback() {
            @Override
            public void eventReceived(@NotNull final MuleEventContext inContext, @Nullable final Object inComponent) {
                final MuleMessage message = inContext.getMessage();
                final Object payload = message.getPayload();
                Assert.assertTrue(payload instanceof IBusEvent);
                final IBusEvent event = (IBusEvent) payload; //bus event payload is retrieved from the context message
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("received event bus message(%s): %s", event.getEventType(), event));
                }
                if (BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getKey().equals(event.getEventType())) {//check if an ECI_AGV_Status just published
                    testComplaintFuture.setValue(getEventDataComplaints(event, "YELLOW", "AUTOMATIC"));
                }
            }
        });
        // The values line up with fieldNames in order: che_id, operational_status,
        // technical_status, location, orientation, then '1' for order_gkey and command_gkey, 'YES'
        // for lift_capability and 'BATTERY' for fuel_type. A null location is formatted as the
        // text null.
        final String fieldValues = String.format("'%s','%s','%s','%s', '%s','1', '1','%s','%s'",
                TEST_AGV_NAME, "AUTOMATIC", "YELLOW", inCheLastPosition, CHE_ORIENTATION, "YES", "BATTERY");
        // The timer starts just before the insert, so the reported interval runs from the insert
        // until the event is handled.
        _codeTimer.reportInterval("Start Execution Timer", true);
        final String fieldNames = "che_id, operational_status, technical_status, location, orientation, order_gkey, command_gkey, lift_capability, fuel_type ";
        getDatabaseHelper().execute(String.format("insert into %s(%s) values(%s)",
                "agv_status", fieldNames, fieldValues));

        try {
            // Blocks for up to MAX_TEST_WAIT_TIME_SEC (120 seconds); a BizFailure from this wait
            // is treated as a timeout below.
            final String complaint = testComplaintFuture.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
           
            if (complaint == null) {
                LogUtils.forceLogAtInfo(LOGGER, String.format("test(%s) succeeded", getName()));
            } else {
                LOGGER.error(String.format("test(%s) failed; complaint(%s)", getName(), complaint));
                fail(complaint);
            }
        } catch (BizFailure timeoutException) {
            fail(String.format("no ECI_AGV_STATUS_UPDATED message received within %s seconds", MAX_TEST_WAIT_TIME_SEC));
        } finally {
            // Runs on success, on failure and on timeout alike.
            _codeTimer.reportTotalInterval("End Execution Timer");
        }
    }


    private void resetTestData(@NotNull final String inCheLastPosition) {
        // The purges and the AGV creation run between startHibernateAtYard1111 and endHibernate.
        startHibernateAtYard1111();
        ControlTestUtils.purgeAllAgvs();
        ControlTestUtils.purgeAllEcEvents();
        ControlTestUtils.purgeAllMoveEvents();
        ControlTestUtils.purgeAllWorkInstructions();
        ControlTestUtils.purgeAllWorkAssignments();
        ControlTestUtils.initAscChe(TEST_AGV_NAME, "UNASSIGNED");
        endHibernate();
        // For the invalid sentinel no conversion is tried, and _locPosition keeps whatever value
        // it had.
        if(!TEAMSLOC_INVALID.equals(inCheLastPosition)) {
            _locPosition = TransformersHelper.createLocPositionFromLocString(inCheLastPosition);
            if(_locPosition == null) {
                fail(String.format("failed to create N4 locPosition from CHE last position(%s)", inCheLastPosition));
            }
        }
    }

    @Nullable
    private String getEventDataComplaints(@NotNull final ValueSource inBusEventValues, @Nullable String inCheTechnicalStatus, @Nullable String inCheOperationalStatus) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("testData: checking event generator values: " + inBusEventValues);
        }
        // Check a few key (not all) bus event values against our test pre-conditions:
        final Collection<MetafieldId> mismatchedFieldIds = new ArrayList<MetafieldId>();
        if(!TEST_AGV_NAME.equals(inBusEventValues.getFieldValue(ArgoField.CHE_SHORT_NAME))) {
            mismatchedFieldIds.add(ArgoField.CHE_SHORT_NAME);
        }
 
        final String teamsOperationalStatus = (String) inBusEventValues.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS);
        final String teamsTechnicalStatus = (String) inBusEventValues.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
        final CheStatusEnum teamsCheStatus = (CheStatusEnum) inBusEventValues.getFieldValue(ArgoField.CHE_STATUS_ENUM);
        final CheLiftOperationalStatusEnum agvLiftMode = (CheLiftOperationalStatusEnum) inBusEventValues.getFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS);
        // The expected lift mode comes from the same helper the generator side uses, applied to
        // the "YES" lift capability sent in the message.
        final CheLiftOperationalStatusEnum agvLiftModeN4 = TransformersHelper.getCheAgvLiftModeEnum(AGV_LIFT_CAPABILITY);
        final CheStatusEnum cheStatusEnum;
        // With no expected position the expected status is UNAVAIL; otherwise it is derived from
        // the AGV kind and the two given statuses. Only its non-null value is asserted.
        if(_locPosition == null) {
            cheStatusEnum = CheStatusEnum.UNAVAIL; //unavailable
        } else {
            cheStatusEnum = TransformersHelper.getCheStatus(CheKindEnum.AGV, inCheTechnicalStatus, inCheOperationalStatus);
        }
        assertNotNull("could not determine CHE status", cheStatusEnum);
        // An expected null operational status requires a null value in the event and a CHE status
        // of UNKNOWN.
        if(inCheOperationalStatus == null) { // While this case is not really valid for agv status, a null value still has to be checked.
            if (teamsOperationalStatus != null) {
                mismatchedFieldIds.add(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS); //If not what is expected, records a mismatch for auto che op status
            }
            assertEquals(CheStatusEnum.UNKNOWN, teamsCheStatus);
          //Because if operational status is unknown to N4, then AGV should be unknown status as well
        } else if(!inCheOperationalStatus.equals(teamsOperationalStatus)) {
            mismatchedFieldIds.add(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS);
        }
        // Technical status follows the same rule: an expected null requires null in the event and
        // UNKNOWN status.
        if(inCheTechnicalStatus == null) {
            if (teamsTechnicalStatus != null) {
                mismatchedFieldIds.add(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
            }
            assertEquals(CheStatusEnum.UNKNOWN, teamsCheStatus);
        } else if(!inCheTechnicalStatus.equals(teamsTechnicalStatus)) {
            mismatchedFieldIds.add(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
        }
        // Both position comparisons run only when resetTestData produced a LocPosition; the name
        // is compared with CHE_LAST_POSITION and the whole object with CHE_LAST_KNOWN_LOC_POS.
        if(_locPosition != null && !_locPosition.getPosName().equals(inBusEventValues.getFieldValue(ArgoField.CHE_LAST_POSITION))) {
            mismatchedFieldIds.add(ArgoField.CHE_LAST_POSITION);
        }
        if(_locPosition != null  && !_locPosition.equals(inBusEventValues.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS))) {
            mismatchedFieldIds.add(ArgoField.CHE_LAST_KNOWN_LOC_POS);
        }
        // The lift mode is compared only when the event carries one, so a missing lift mode is
        // never a mismatch.
        if(agvLiftMode != null && !agvLiftMode.equals(agvLiftModeN4)) {
            mismatchedFieldIds.add(ArgoField.CHE_LIFT_OPERATIONAL_STATUS);
        }

        if (mismatchedFieldIds.isEmpty()){
            return null;
        } else {
            return "mis-matched field(s): " + mismatchedFieldIds.toString();
        }
        
                
    }

    /**
     * The orientation goes both into the direct message and into the SQL insert.
     */
    private static final Integer CHE_ORIENTATION = 270;
    private static final String AGV_LIFT_CAPABILITY = "YES";
    /**
     * Upper bound on the wait for the end-to-end event, in seconds.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 120;
    private static final Logger LOGGER = Logger.getLogger(AgvStatusTransformerSaTestSuite.class);
    private static final String TEAMS_POS_WSTZ_SLOT = "WSTP.01WS.1";
    private static final String TEST_AGV_NAME = "AGV01";
    /**
     * The sentinel location that resetTestData and getEventDataComplaints treat as having no
     * position.
     */
    private static final String TEAMSLOC_INVALID = "INVALID_TEAMSLOC";
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
    /**
     * Written by resetTestData and read by getEventDataComplaints; null means no position is
     * expected.
     */
    private LocPosition _locPosition;
    private boolean _isInitialized;



}
