/*
 * Inserts a QC_STATUS row with raw SQL and checks the crane status event that results. setUp
 * resets the load fixture, records the put CHE name used as qc_id and creates bollard data for the
 * carry work instruction's work queue. The test registers a Mule EventCallback on the test
 * component before inserting. The callback hands the validation result for ECI_QC_STATUS_UPDATED
 * events to a SimpleFuture, and the test thread waits on it for up to 120 seconds.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

/**
 * Tests that a row inserted into the QC_STATUS table produces the expected crane status event bus message.
 */
public class QcStatusTransformerSaTestSuite extends AutoDbTestCase {

    /**
     * Values written into the row and expected back in the event; the bollard and offset also feed
     * the expected crane position.
     */
    private static final String CHE_AUTO_CHE_TECHNICAL_STATUS = "GREEN";
    private static final String QC_BOLLARD = "100";
    private static final int QC_BOLLARD_OFFSET_CM = 200;


    private static final int MAX_TEST_WAIT_TIME_SEC = 120;

    private static final Logger LOGGER = Logger.getLogger(QcStatusTransformerSaTestSuite.class);
    private final CodeTimer _codeTimer;
    /**
     * Set only after setUp's reset succeeds and cleared in tearDown; when it is false the test
     * logs and returns.
     */
    private boolean _isInitialized;
    /**
     * Filled by resetTestData from the fixture's put CHE name; used both as qc_id in the insert
     * and as the expected CHE_SHORT_NAME.
     */
    private String _cheShortName;
    private final BasicVesselLoadJobTestData _loadData;

    public QcStatusTransformerSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
        _codeTimer = new CodeTimer(LOGGER, Level.WARN);
        _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    }

    /**
     * Inserts a QC_STATUS row and checks the resulting crane status event.
     *
     * @throws BizViolation
     */
    public void testQcStatusTransformer() throws BizViolation {
        if (!_isInitialized) {
            LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
            return;
        }

        LOGGER.info("truncate qc_status table");
        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        autodbEciTestMethods.truncateDbEcsTables("QC_STATUS");

        final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();

        // Events whose type key is not ECI_QC_STATUS_UPDATED are ignored; for a matching event,
        // the validation result (null means success) is passed to the future that the test thread
        // waits on.
        EventCallback eventCallback = new EventCallback() {
            public void eventReceived(@NotNull MuleEventContext inContext, @Nullable Object inComponent) {
                Object payload = inContext.getMessage().getPayload();
                Assert.assertTrue("Payload is not an instance of IBusEvent", payload instanceof IBusEvent);
                IBusEvent busEvent = (IBusEvent) payload;
                if (BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
                    testResultCollector.setValue(getEventBusValidationResult(busEvent));
                }
            }
        };
        getTestComponent().setEventCallback(eventCallback);

        LOGGER.info("Create/find che");
        _codeTimer.reportInterval("Start execution timer", true);

        // All four values are quoted, so the %d offset is inserted as the string literal '200';
        // for example, the row becomes (put CHE name, 'GREEN', '100', '200').
        final String sqlInsertQcStatus = "insert into qc_status(qc_id, technical_status, qc_bollard, qc_bollard_offset_cm) values('%s', '%s', '%s', '%d')";
        autodbEciTestMethods.getDatabaseHelper().execute(String.format(sqlInsertQcStatus, _cheShortName, CHE_AUTO_CHE_TECHNICAL_STATUS, QC_BOLLARD, QC_BOLLARD_OFFSET_CM));
        try {
            // A null result means every field matched; a non-null result is the mismatch list. The
            // catch below treats a BizFailure from getValue as a timeout.
            String complaint = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            if (complaint == null) {
                LOGGER.info("test succeeded");
            } else {
                LOGGER.error("test failed; complaint = " + complaint);
                fail(complaint);
            }
        } catch (BizFailure inEx) {
            ExceptionUtils.traceIgnoredException(LOGGER, inEx);
            fail("test timed out");
        } finally {
            // Runs whether the test passed, failed or timed out, because fail throws from inside
            // the try.
            _codeTimer.reportTotalInterval("End Execution Timer");
        }
    }

    // --------------------------------------------------------------------------

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());

        // Test data is reset only when ECI is initialized; otherwise _isInitialized stays false
        // and the test skips.
        if (isEciInitialized()) {
            resetTestData();
            _isInitialized = true;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        _isInitialized = false;
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    /**
     * Reset or create test data
     */
    private void resetTestData() throws BizViolation {
        UserContext userContext = getEciUserContext();
        startHibernateWithUser(userContext);

        _loadData.reset(false);
        _cheShortName = _loadData.getPutCheName();
        // The carry work instruction's work queue must be non-null; bollard data is created for it
        // inside the open session, before endHibernate.
        final WorkQueue workQueue = _loadData.getCarryWi().getWiWorkQueue();
        assertNotNull(workQueue);
        ControlTestUtils.createVVBAndBollards(workQueue, true);

        endHibernate();
    }

    /**
     * Returns null if the test can pass.
     * Returns an error message if the test has failed.
     *
     * @return Null on success, an error message on failure.
     */
    @Nullable
    private String getEventBusValidationResult(@NotNull ValueSource inBusEvent) {
        // Collects every mismatched field before returning, so the complaint lists all of them at
        // once.
        LOGGER.debug("validating event bus message: " + inBusEvent);
        Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>(16);

        if (!_cheShortName.equals(inBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME))) {
            mismatchedFields.add(ArgoField.CHE_SHORT_NAME);
        }

        if (!CHE_AUTO_CHE_TECHNICAL_STATUS.equals(inBusEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS))) {
            mismatchedFields.add(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
        }

        try {
            // The expected position is computed from the same crane name, bollard "100" and 200 cm
            // offset. Only a BizViolation from that lookup is recorded as a mismatch; a failed
            // assertEquals throws out of this method instead.
            final LocPosition actualLocPosition = (LocPosition) inBusEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
            final LocPosition expectedLocPosition = TransformersHelper.getLocPositionForQc(getEciUserContext(), _cheShortName, QC_BOLLARD, QC_BOLLARD_OFFSET_CM);
            assertEquals(actualLocPosition, expectedLocPosition);
        } catch (BizViolation inBizViolation) {
            mismatchedFields.add(ArgoField.CHE_LAST_KNOWN_LOC_POS);
        }

        // Returning null is what tells the waiting test thread that validation passed.
        if (mismatchedFields.isEmpty()) {
            return null;
        }
        return "mis-matched field(s): " + mismatchedFields;
    }
}
