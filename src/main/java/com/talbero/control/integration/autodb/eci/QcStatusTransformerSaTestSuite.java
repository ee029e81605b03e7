/*
 * Integration test that inserts a row into the QC_STATUS table and checks the
 * ECI_QC_STATUS_UPDATED event that the transformer publishes for it. When ECI is initialized,
 * setUp resets the vessel-load data, creates the bollards that the expected position depends on,
 * and records the CHE short name used by both the insert and the validation. A Mule event callback
 * on the test component validates the matching event and hands the result to a SimpleFuture. The
 * test thread waits on that future for up to 20 seconds.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

@SuppressWarnings({"unchecked", "rawtypes"})
public class QcStatusTransformerSaTestSuite extends AutoDbTestCase {
  public QcStatusTransformerSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * Insert a new row into the QC_STATUS table. Verify that a message describing the
   * technical status change has been published to the event bus.
   * @throws BizViolation
   */
  public void testQcStatusTransformer() throws BizViolation {
    failIfNoAutoDbOrTeamsEci();

    LOGGER.info("truncate qc_status table");
    AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
    autodbEciTestMethods.truncateDbEcsTables("QC_STATUS");

    // Carries the validation result from the callback to the test method. A null value means every
    // checked field matched.
    final SimpleFuture<String> testResultCollector = new SimpleFuture();

    // Events of other types are ignored. A payload that is not an IBusEvent fails an assertion
    // inside the callback rather than in the test method itself.
    final EventCallback eventCallback = new EventCallback() {
      public void eventReceived(@NotNull final MuleEventContext inContext,
                                @Nullable final Object inComponent) {
        final Object payload = inContext.getMessage().getPayload();
        TestCase.assertTrue("Payload is not an instance of IBusEvent", payload instanceof IBusEvent);
        IBusEvent busEvent = (IBusEvent) payload;
        if (BusEventTypeEnum.ECI_QC_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
          testResultCollector.setValue(getEventBusValidationResult(busEvent));
        }
      }
    };

    // The callback is registered before the insert, so the event published for the new row is
    // seen.
    getTestComponent().setEventCallback(eventCallback);

    LOGGER.info("Create/find che");
    _codeTimer.reportInterval("Start execution timer", true);

    // Every value, including the bollard offset, is quoted in the SQL text, so an offset of 200 is
    // written as '200'.
    final String sqlInsertQcStatus = "insert into qc_status(qc_id, technical_status, qc_bollard, qc_bollard_offset_cm) values('%s', '%s', '%s', '%d')";

    autodbEciTestMethods.getDatabaseHelper().execute(String.format(sqlInsertQcStatus, _cheShortName, CHE_AUTO_CHE_TECHNICAL_STATUS, QC_BOLLARD, QC_BOLLARD_OFFSET_CM));

    try {
      // Blocks for up to 20 seconds. A timeout surfaces as BizFailure, which the catch below turns
      // into a test failure.
      @Nullable final String complaint = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
      if (complaint == null) {
        LOGGER.info("test succeeded");
      } else {
        LOGGER.error("test failed; complaint = " + complaint);
        fail(complaint);
      }
    } catch (BizFailure timeoutException) {
      ExceptionUtils.traceIgnoredException(LOGGER, timeoutException);
      fail("test timed out");
    } finally {
      _codeTimer.reportTotalInterval("End Execution Timer");
    }
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    _codeTimer.report(("BEGIN test: " + getName()));
    if (isEciInitialized()) {
      resetTestData();
      _isInitialized = true;
    }
  }

  @Override
  protected void tearDown() throws Exception {
    _isInitialized = false;
    _codeTimer.report(("END test: " + getName()));
    super.tearDown();
  }

  private void resetTestData() throws BizViolation {
    final UserContext userContext = getEciUserContext();
    startHibernateWithUser(userContext);

    // The CHE short name comes from the freshly reset data, so the inserted QC_STATUS row and the
    // expected event name the same CHE.
    _loadData.reset(false);
    _cheShortName = _loadData.getPutCheName();

    final WorkQueue workQueue = _loadData.getCarryWi().getWiWorkQueue();
    assertNotNull(workQueue);
    // Creates bollards for the work queue of the carry work instruction. The expected position
    // derived from QC_BOLLARD needs them.
    ControlTestUtils.createVVBAndBollards(workQueue, true);

    endHibernate();
  }

  /**
   * Look at the event bus message, and gather info from it.
   * @param inBusEvent
   * @return A human-readable string, explaining any problem(s). A null return value means
   *         "no problems".
   */
  @Nullable
  private String getEventBusValidationResult(@NotNull final ValueSource inBusEvent) {
    LOGGER.debug("validating event bus message: " + inBusEvent);
    final Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>(16);

    // Compares each field separately and lists every mismatch instead of stopping at the first
    // one.
    if (!_cheShortName.equals(inBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME))) {
      mismatchedFields.add(ArgoField.CHE_SHORT_NAME);
    }

    if (!CHE_AUTO_CHE_TECHNICAL_STATUS.equals(inBusEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS))) {
      mismatchedFields.add(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
    }

    // The expected position is recomputed from the same bollard "100" and the 200 cm offset
    // written to QC_STATUS. If that lookup throws BizViolation, the location field is counted as
    // mismatched.
    try {
      final LocPosition actualLocPosition = (LocPosition)inBusEvent.getFieldValue(
              ArgoField.CHE_LAST_KNOWN_LOC_POS);
      final LocPosition expectedLocPosition = TransformersHelper.getLocPositionForQc(getEciUserContext(), _cheShortName, QC_BOLLARD, QC_BOLLARD_OFFSET_CM);
      assertEquals(actualLocPosition, expectedLocPosition);
    } catch (BizViolation inBizViolation) {
      mismatchedFields.add(ArgoField.CHE_LAST_KNOWN_LOC_POS);
    }

    if (mismatchedFields.isEmpty()) {
      return null;
    }
    return ("mis-matched field(s): " + mismatchedFields);
  }

  private static final Logger LOGGER = Logger.getLogger(QcStatusTransformerSaTestSuite.class);
  private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);
  private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
  private boolean _isInitialized;
  private String _cheShortName;

  private static final int MAX_TEST_WAIT_TIME_SEC = 20;
  // These values are written into the QC_STATUS row and expected back on the published event.
  private static final String CHE_AUTO_CHE_TECHNICAL_STATUS = "GREEN";
  private static final String QC_BOLLARD = "100";
  private static final int QC_BOLLARD_OFFSET_CM = 200;

}
