/*
 * Integration test that inserts one row into the QC_COMMANDS table and waits for the pipeline to
 * deliver an ECI_QC_UNIDENTIFIED_HANDLED bus event to the Mule test component. The event callback
 * runs getEventDataComplaints and hands the result to a SimpleFuture. The test thread waits on
 * that future for up to MAX_TEST_WAIT_TIME_SEC. The test returns without asserting anything when
 * setUp finds ECI not initialized.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * ESB TEAMS QC Commands Transformer - Simulate environment
 *
 */

public class QcCommandsTransformerSaTestSuite extends TeamsTestCase {

    @SuppressWarnings("UnusedDeclaration")
    public QcCommandsTransformerSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

  public void testQcCommandsTransformer() throws BizViolation {
    // _isInitialized is set only in setUp, so without an initialized ECI environment the test
    // passes without doing anything.
    if (!_isInitialized) {
      LOGGER.debug("skipping");
      return;
    }
    // Reloads the vessel load data and checks that CHE_LAST_POSITION parses, because the same
    // string is inserted below as the container's last location.
    resetTestData();
    // The template has eleven placeholders that match the eleven values in the format call below;
    // numeric values are also quoted and left to the database to convert.
    final String insertSqlStatment = "INSERT INTO QC_COMMANDS  (COMMAND_VERSION, QC_ID, REFERENCE_ID, " +
                                        "PRESUMED_CONTAINER_ID, WORK_QUEUE, STATUS, " +
                                        "CONTAINER_LAST_LOCATION, CONTAINER_CURR_LOCATION, " +
                                        "CONTAINER_LENGTH, TRANSACTION_ID, MEASURED_WEIGHT_KG)  " +
                                        "VALUES ('%d', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%d', '%d', '%d')";
    final DatabaseHelper helper = getDatabaseHelper();
    helper.execute("TRUNCATE TABLE AREA_STATUS");
    final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();
    // The callback runs for every message that reaches the test component; only the
    // unidentified-handled type completes the future, and other events are just logged.
    getTestComponent().setEventCallback(new EventCallback() {
      public void eventReceived(@NotNull final MuleEventContext inContext,
                                @NotNull final Object inComponent) {
        final MuleMessage message = inContext.getMessage();
        final Object payload = message.getPayload();
        Assert.assertTrue(payload instanceof IBusEvent);
        final IBusEvent busEvent = (IBusEvent) payload;
        if (BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getKey().equals(busEvent.getEventType())) {
          // A null result from getEventDataComplaints means every checked field matched.
          testResultCollector.setValue(getEventDataComplaints(busEvent));
        }
        LOGGER.debug("context message from transformer" + inContext.getMessage().toString());
      }
    });

    // QC id "QC101" and UNIT_MEASURED_WEIGHT_KG are the two values that getEventDataComplaints
    // later expects on the event.
    helper.execute(String.format(insertSqlStatment,
        QC_COMMAND_VERSION, "QC101", "QC101_TEST0000001_REF", "TEST0000001", WORK_QUEUE, CHE_AUTO_CHE_TECHNICAL_STATUS,
        CHE_LAST_POSITION /* LAST_LOCATION, YARD.01ASC.1.014.1*/,
        "VESSEL.CLAD01.01.01.82", /*vessel location*/
        UNIT_LENGTH, BasicVesselLoadJobTestData.QC_TRANS_ID, UNIT_MEASURED_WEIGHT_KG));

    _codeTimer.reportInterval("Start Execution Timer", true);
    try {
      // getValue blocks until the callback sets a value, or throws BizFailure after 120 seconds,
      // which the catch below reports as a timeout failure.
      final String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
      _codeTimer.report("flow finished; success indicator = "+testResult);
      assertNull("Unexpected complaints: " + testResult, testResult);
      LOGGER.debug("Successfully finished");
    } catch (BizFailure timeoutException) {
      _codeTimer.report("flow timed out");
      fail("Test failed, timed out");
    }
    _codeTimer.reportTotalInterval("End Execution Timer");
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    _codeTimer.report("BEGIN test: " + getName());
    Logger.getLogger(QcCommandsTransformerSaTestSuite.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(QcCommandsEventGenerator.class.getName()).setLevel(Level.DEBUG);
    // Leaves _isInitialized false when ECI is not initialized, and that makes the test method
    // skip.
    if (isEciInitialized()) {
      _isInitialized = true;
    }
  }

  @Override
  protected void tearDown() throws Exception {
    _codeTimer.report("END test: " + getName());
    super.tearDown();
  }

    /**
     * Reset the vessel load test data and check that the CHE last position resolves to an N4 position
     *
     * @throws BizViolation for any problems setting up the test data
     */
    private void resetTestData() throws BizViolation {
        // The reset runs inside a Hibernate session opened with the ECI user context and closed
        // right after.
        startHibernateWithUser(getEciUserContext());
        _loadData.reset();
        endHibernate();
        final LocPosition locPosition =
            TransformersHelper.createLocPositionFromLocString(CHE_LAST_POSITION);
        assertNotNull("could not determine N4 locPosition from CHE last position", locPosition);
    }

  @Nullable
  private static String getEventDataComplaints(@NotNull final IBusEvent inBusEvent) {
    // Returns null when both the CHE short name and the measured weight match; otherwise it
    // returns a message listing the mismatched field ids.
    LOGGER.debug("testData: checking event generator values: " + inBusEvent);
    List<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>();
    if (!"QC101".equals(inBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME))) {
      mismatchedFields.add(ArgoField.CHE_SHORT_NAME);
    }
     Object measuredWightObj = inBusEvent.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
     final Integer measuredWeightInt;
     // The weight can arrive as a BigDecimal or as an Integer; intValue drops any fraction, so
     // 23456.0 becomes 23456 before the comparison.
     if (measuredWightObj instanceof BigDecimal ) {
       measuredWeightInt = ((Number)measuredWightObj).intValue();
     } else {
        measuredWeightInt = (Integer) measuredWightObj;
      }
    if (!new Integer(UNIT_MEASURED_WEIGHT_KG).equals(measuredWeightInt)) {
      mismatchedFields.add(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
    }
    if (mismatchedFields.isEmpty()) {
      return null;
    }
    return "mis-matched field(s): " + mismatchedFields.toString();
  }

  private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
  private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
  private boolean _isInitialized;
  /**
   * Upper bound on how long the test waits for the pipeline to deliver the event.
   */
  private static final int MAX_TEST_WAIT_TIME_SEC = 120;
  private static final String CHE_AUTO_CHE_TECHNICAL_STATUS = "GREEN";
  private static final String CHE_LAST_POSITION = "YARD.01ASC.1.014.1";
  private static final int QC_COMMAND_VERSION = 1;
  private static final String WORK_QUEUE = "03A-LOAD";
  private static final int UNIT_LENGTH = 40;
  private static final int UNIT_MEASURED_WEIGHT_KG = 23456;
  private final static Logger LOGGER = Logger.getLogger(QcCommandsTransformerSaTestSuite.class);

}
