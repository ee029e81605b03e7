/*
 * End-to-end test that inserts a row into qc_status and waits for the resulting
 * ECI_QC_STATUS_UPDATED bus event. A callback on the test component validates that event on its
 * own thread and passes the outcome back through a SimpleFuture: null means success, and any
 * string is the failure complaint. setUp resets the vessel load test data and sets _isInitialized
 * only when ECI is initialized. The test returns early without that flag, and tearDown clears it.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

public class QcStatusTransformerSaTestSuite extends TeamsTestCase {

    //================================ Tests ========================================================================

    public QcStatusTransformerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * This test verifies the following:
     * - TEAMS QC Status Adapter
     * - QC Status AEF
     * - QC Status Update internal interface
     * - QC Status Transformer
     * - internal eci event publish
     */
    public void testQcStatusTransformer() throws BizViolation {
        // When setUp found ECI not initialized, the test logs a message and passes without
        // checking anything.
        if (!_isInitialized) {
            LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
            return;
        }
        // start with a clean state
        LOGGER.info("truncate qc_status table");
        // Clears rows from earlier runs before the single insert below.
        getDatabaseHelper().execute("truncate table qc_status");

        final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();

        // The callback is registered before the insert so that an event raised soon after the
        // insert is not missed.
        getTestComponent().setEventCallback(new EventCallback() {
            public void eventReceived(@NotNull MuleEventContext inContext, @Nullable Object inComponent) {
                Object payload = inContext.getMessage().getPayload();
                Assert.assertTrue("Payload is not an instance of IBusEvent", payload instanceof IBusEvent);

                IBusEvent busEvent = (IBusEvent) payload;
                // Events of other types reaching the component are ignored; only a QC status event
                // sets the result.
                if(BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
                    testResultCollector.setValue(getEventBusValidationResult(busEvent));
                }
            }
        });

        LOGGER.info("Create/find che");
        _codeTimer.reportInterval("Start execution timer", true);

        // With the constants below, this becomes values('<che name>', 'GREEN', '100', '200'); the
        // offset is formatted with %d but still placed inside quotes.
        final String sqlInsertQcStatus = "insert into qc_status(qc_id, technical_status, qc_bollard, qc_bollard_offset_cm) values('%s', '%s', '%s', '%d')";

        getDatabaseHelper().execute(String.format(sqlInsertQcStatus, _cheShortName, CHE_AUTO_CHE_TECHNICAL_STATUS, QC_BOLLARD, QC_BOLLARD_OFFSET_CM));

        try {
            // Blocks for up to MAX_TEST_WAIT_TIME_SEC (240) seconds; the catch below treats a
            // BizFailure from this wait as a timeout.
            String complaint = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);

            if (complaint == null) {
                LOGGER.info("test succeeded");
            } else {
                LOGGER.error("test failed; complaint = " + complaint);
                fail(complaint);
            }
        } catch (BizFailure timeoutException) {
            fail("test timed out");

        } finally {
            // Runs on success, failure and timeout alike, so the total elapsed time is always
            // reported.
            _codeTimer.reportTotalInterval("End Execution Timer");
        }
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());
        // Without ECI, the test data is left untouched and the flag stays false, which makes the
        // test skip itself.
        if (isEciInitialized()) {
            resetTestData();
            _isInitialized = true;
        }

    }


    @Override
    protected void tearDown() throws Exception {
        // Cleared so that the next test's setUp decides again whether to run.
        _isInitialized = false;
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    /**
     * Opens a Hibernate session under the ECI user context and resets the load data. It takes the
     * put CHE name as the QC id used by both the insert and the validation. It then calls
     * createVVBAndBollards for the carry work instruction's work queue and ends the session.
     */
    private void resetTestData() throws BizViolation {
        UserContext userContext = getEciUserContext();
        startHibernateWithUser(userContext);

        _loadData.reset(false);
        _cheShortName = _loadData.getPutCheName();
        WorkQueue workQueue = _loadData.getCarryWi().getWiWorkQueue();
        assertNotNull(workQueue);
        createVVBAndBollards(workQueue, true);

        endHibernate();
    }


    /**
     * Validates that crane short name, crane technical status, crane bollard, crane bollard offset
     * have the expected value in the Control Event Bus message.
     *
     * @param inBusEvent Crane Status Event Bus message
     * @return null if validation succeeds, otherwise reason for failure
     */
    @Nullable
    private String getEventBusValidationResult(@NotNull IBusEvent inBusEvent) {
        LOGGER.debug("validating event bus message: " + inBusEvent);

        List<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>();

        // The CHE name stored by resetTestData must come back as the event's short name.
        if (!_cheShortName.equals(inBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME))) {
            mismatchedFields.add(ArgoField.CHE_SHORT_NAME);
        }
        if (!CHE_AUTO_CHE_TECHNICAL_STATUS.equals(inBusEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS))) {
            mismatchedFields.add(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
        }
        // The position is checked with assertEquals rather than added to mismatchedFields, so it
        // never appears in the returned complaint. The expected value is computed by the same
        // helper the generator uses, from the same bollard and offset constants.
        try {
            LocPosition actualLocPosition = (LocPosition) inBusEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
            LocPosition expectedLocPosition = TransformersHelper.getLocPositionForQc(_cheShortName, QC_BOLLARD, QC_BOLLARD_OFFSET_CM);
            assertEquals(actualLocPosition, expectedLocPosition);
        } catch (BizViolation inBizViolation) {
            fail(inBizViolation.getMessage());
        }
        if (mismatchedFields.isEmpty()) {
            return null;
        }
        // For example, a wrong status gives "mis-matched field(s): [" followed by that field id
        // and "]".
        return "mis-matched field(s): " + mismatchedFields.toString();
    }

    private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);
    private BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    private String _cheShortName;
    private boolean _isInitialized;
    private static final int MAX_TEST_WAIT_TIME_SEC = 240;
    private static final String CHE_AUTO_CHE_TECHNICAL_STATUS = "GREEN";
    private static final String QC_BOLLARD = "100";
    private static final int QC_BOLLARD_OFFSET_CM = 200;
    private static final Logger LOGGER = Logger.getLogger(QcStatusTransformerSaTestSuite.class);
}
