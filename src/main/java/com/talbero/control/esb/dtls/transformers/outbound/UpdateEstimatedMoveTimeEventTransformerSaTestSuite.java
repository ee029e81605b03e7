/*
 * Drives the outbound estimated-move-time transformer for one work queue in yard 1111 and checks
 * whether an UpdateEstimatedMoveTimeEvent is emitted and how many estimated move times it holds.
 * createWorkQueueWithPowShift builds a che pool, a point of work in A4 dispatch mode, an
 * eight-hour shift and a DISCH work queue, and stores the queue key in _wqGkey, which every check
 * reads. The main test runs its checks in a fixed order, because the inactive-queue step
 * deactivates the queue and the last step reactivates it while switching the point of work to
 * AUTO. A second test shows that the same input yields nothing under a custom license and one
 * message under the dev license.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.beans.dtls.UpdateEstimatedMoveTimeEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.security.license.LicensingTestUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateEstimatedMoveTimeEventTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {

  /**
   * Constructor
   *
   */
  public UpdateEstimatedMoveTimeEventTransformerSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Test updateEstimatedMoveTimeEvent for all the use cases
   *
   */
  public void testUpdateEstimatedMoveTimeEvent() throws BizViolation {
    Map<String, Object> eciMessages = new HashMap<>();
    // One timestamp serves both as the queue's last activation change and as every EMT value
    // passed to the transformer.
    final Date currentTime = Calendar.getInstance().getTime();

    sessionForYard1111().invokeRunnable(() -> createWorkQueueWithPowShift(currentTime)).throwIfError();

    assertActiveWorkQueueWithoutWorkInstructions();

    assertActiveWorkQueueWithWorkInstructionsAndEmt(currentTime);

    assertActiveWorkQueueWithWorkInstructionsAndWithoutEmt();

    // This step must follow the active-queue checks because it leaves the queue inactive;
    // assertActiveWorkQueuePowModeNotA4 then makes the queue active again.
    assertInactiveWorkQueue(currentTime);

    assertActiveWorkQueuePowModeNotA4(currentTime);
  }

  /**
   * Tests that no ECI message is generated under a custom license, but one is generated under the dev license.
   */
  public void testAutoStradLicenseCheck() throws BizViolation {
    // The finally block restores the dev license even when an assertion fails, so later tests do
    // not run under the custom license.
    try {
      final Date currentTime = Calendar.getInstance().getTime();
      Map<Long, Date> emtUpdateForWis = new HashMap<>();

      sessionForYard1111().invokeRunnable(() -> createWorkQueueWithPowShift(currentTime)).throwIfError();

      // WI_1_GKEY, fixed at 101, is mapped to the current time; the transformer takes this map as
      // the EMT update for each work instruction.
      emtUpdateForWis.put(WI_1_GKEY, currentTime);

      String licenseCustomXML1 =
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?><license>" +
              "  <licensee>UnitTesters, Inc.</licensee>" +
              "  <email>info@licensee.example</email>" +
              "  <phone>555-0100</phone>" +
              "  <product>N4 Marine</product>" +
              "  <feature name=\"AUTOMATION\" expires=\"NEVER\" />" +
              "  <feature name=\"WORKFLOW\" expires=\"NEVER\" />" +
              "  <scopeName1>OPR1</scopeName1>" +
              "  <scopeName2>CPX11</scopeName2>" +
              "  <scopeName3>FCY111</scopeName3>" +
              "  <buildNumber>1.8.1</buildNumber>" +
              "</license>";

      // Under this license the transformer must produce no message. Reverting to the dev license
      // then makes the same input yield one message with one EMT.
      LicensingTestUtils.forceUpdateLicense(UserContextUtils.getSystemUserContext(), licenseCustomXML1);

      assertUpdateEstimatedMoveTimeEventMessage(generateEciMessages(_wqGkey, emtUpdateForWis), WQ_NAME, false, 0);
      LicensingTestUtils.revertSystemToDevLicense();

      assertUpdateEstimatedMoveTimeEventMessage(generateEciMessages(_wqGkey, emtUpdateForWis), WQ_NAME, true, 1);

    } finally {
      LicensingTestUtils.revertSystemToDevLicense();
    }

  }


  /**
   * Tests active work queue without work instructions. Eci message should not be sent
   */
  protected void assertActiveWorkQueueWithoutWorkInstructions() {
    // A null EMT map stands for no work instructions; generateEciMessages then returns null, which
    // the assertion with false requires.
    sessionForYard1111().invokeRunnable(() -> assertUpdateEstimatedMoveTimeEventMessage(generateEciMessages(_wqGkey, null), WQ_NAME, false, 0)).throwIfError();

  }


  /**
   * Tests active work queue - work queue with machine having an active work instructions and a valid EMT.
   *
   * @param inCurrentTime Date
   */
  protected void assertActiveWorkQueueWithWorkInstructionsAndEmt(@NotNull final Date inCurrentTime) {
    Map<Long, Date> emtUpdateForWis = new HashMap<>();
    sessionForYard1111().invokeRunnable(() -> {
      // One mapped instruction gives one EMT. Adding WI_2_GKEY to the same map then gives two EMTs
      // in the event.
      emtUpdateForWis.put(WI_1_GKEY, inCurrentTime);
      assertUpdateEstimatedMoveTimeEventMessage(generateEciMessages(_wqGkey, emtUpdateForWis), WQ_NAME, true, 1);
      //Add one more work instruction
      emtUpdateForWis.put(WI_2_GKEY, inCurrentTime);
      assertUpdateEstimatedMoveTimeEventMessage(generateEciMessages(_wqGkey, emtUpdateForWis), WQ_NAME, true, 2);
    }).throwIfError();
  }

  /**
   * Tests active work queue- work queue with machine having an active work instructions but without EMT. Eci message should be sent without any EMT
   */
  protected void assertActiveWorkQueueWithWorkInstructionsAndWithoutEmt() {
    Map<Long, Date> emtUpdateForWis = new HashMap<>();
    sessionForYard1111().invokeRunnable(() -> {
      // An instruction mapped to null still produces a message, but its estimated-move-time list
      // is empty, as the count of 0 checks.
      emtUpdateForWis.put(WI_1_GKEY, null);
      assertUpdateEstimatedMoveTimeEventMessage(generateEciMessages(_wqGkey, emtUpdateForWis), WQ_NAME, true, 0);
    }).throwIfError();
  }

  /**
   * Tests inactive work queue - work queue with machine having an active work instructions and a valid EMT. Eci message should not be sent.
   *
   * @param inCurrentTime Date
   */
  protected void assertInactiveWorkQueue(@NotNull final Date inCurrentTime) {
    sessionForYard1111().invokeRunnable(() -> {
      // Deactivation is applied in its own session call before the transformer runs in a second
      // one.
      WorkQueue wq2 = WorkQueue.hydrate(_wqGkey);
      wq2.setActive(Boolean.FALSE);
    }).throwIfError();
    Map<Long, Date> emtUpdateForWis = new HashMap<>();
    sessionForYard1111().invokeRunnable(() -> {
      emtUpdateForWis.put(WI_1_GKEY, inCurrentTime);
      assertUpdateEstimatedMoveTimeEventMessage(generateEciMessages(_wqGkey, emtUpdateForWis), WQ_NAME, false, 0);
    }).throwIfError();
  }

  /**
   * Tests active work queue - work queue with machine pow mode not A4
   *
   * @param inCurrentTime Date
   */
  protected void assertActiveWorkQueuePowModeNotA4(@NotNull final Date inCurrentTime) {
    sessionForYard1111().invokeRunnable(() -> {
      // The queue is reactivated, so only the dispatch mode differs from the successful case; with
      // AUTO instead of A4, no message is expected.
      WorkQueue wq = WorkQueue.hydrate(_wqGkey);
      wq.setActive(Boolean.TRUE);
      PointOfWork pow = wq.getWqPowViaWorkShift();
      // The point of work is reached through the queue's shift, which createWorkQueueWithPowShift
      // linked to the queue.
      assertNotNull("Expecting a POW", pow);
      pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.AUTO);
    }).throwIfError();
    Map<Long, Date> emtUpdateForWis = new HashMap<>();
    sessionForYard1111().invokeRunnable(() -> {
      emtUpdateForWis.put(WI_1_GKEY, inCurrentTime);
      assertUpdateEstimatedMoveTimeEventMessage(generateEciMessages(_wqGkey, emtUpdateForWis), WQ_NAME, false, 0);
    }).throwIfError();

  }

  /**
   * Generate the ECI message for work queue event.
   *
   * @param inWqGkey          Long
   * @param inEmtUpdateForWi  Map<Long, Date>
   * @return Map<String, Object>
   * @throws BizViolation BizViolation
   */
  @SuppressWarnings("unchecked")
  @Nullable
  protected Map<String, Object> generateEciMessages(@NotNull Long inWqGkey, @Nullable Map<Long, Date> inEmtUpdateForWi) throws BizViolation {
    Map<String, Object> eciMessages;
    // Returns only the first generated message, or null when the transformer returns null or an
    // empty collection. Unlike the unit-event helper, this method does not check the message
    // count.
    Collection<Map<String, Object>> generatedEciMessages = DtlsControlTestUtils.executeUpdateEstimatedMoveTimeEventTransformer(getTestUserContextAtYrd1111(), inWqGkey, inEmtUpdateForWi);
    if (generatedEciMessages == null || generatedEciMessages.isEmpty()) {
      eciMessages = null;
    } else {
      eciMessages = generatedEciMessages.iterator().next();
      assertNotNull(eciMessages);
    }
    return eciMessages;
  }

  /**
   * Assert the details of UpdateEstimatedMoveTimeEvent ECI message.
   *
   * @param inEciMessage Map<String, Object>
   * @param inWqName          String
   * @param inEciMessageExists       boolean
   */
  protected static void assertUpdateEstimatedMoveTimeEventMessage(@NotNull Map<String, Object> inEciMessage, @NotNull String inWqName, boolean inEciMessageExists, int inExpectedEmtCount) {
    // When no message is expected, only nullness is checked; otherwise the envelope, the work
    // queue ID and the EMT count are all checked.
    if(!inEciMessageExists){
      assertNull("eciMessage Not Null", inEciMessage);
    }else{
      assertNotNull("eciMessage is Null", inEciMessage);
      assertEquals("DTLS message type", "dtls_request", inEciMessage.get("ECIMESSAGETYPE"));
      assertNotNull("DTLS adapter id not null", inEciMessage.get("eciAdapterId"));
      UpdateEstimatedMoveTimeEvent dtlsEvent = assertInstanceOfType(inEciMessage.get("dtls_request_message"), UpdateEstimatedMoveTimeEvent.class);
      assertNotNull("WorkQueue gkey is not null", dtlsEvent.getWorkQueueID());
      // The work queue ID is compared with the queue name (TEST1_WQ in these tests), not with the
      // gkey.
      assertEquals("WorkQueue gkey not same", inWqName, dtlsEvent.getWorkQueueID());
      assertEquals(inExpectedEmtCount, dtlsEvent.getEstimatedMoveTime().size());
    }
  }

  /**
   * Creates work queue with pow and shift.
   */
  private void createWorkQueueWithPowShift(@NotNull Date inCurrentTime) {
    // Chepool
    ChePool chePool = ControlTestUtils.findOrCreateChePool(CHE_POOL);
    assertNotNull("ChePool could not be created!", chePool);

    //PointOfWork
    PointOfWork pow = ControlTestUtils.findOrCreatePow(POW, chePool);
    assertNotNull("PointOfWork could not be created!", pow);
    // A4 dispatch mode is the baseline under which the active-queue checks expect a message.
    pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

    // WorkShift
    WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(SHIFT, pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
    assertNotNull("WorkShift could not be created!", shift);

    //Create WorkQueue
    WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(WQ_NAME, WqTypeEnum.DISCH);
    // findOrCreateWorkQueue may return an existing queue, so the activation time and the first
    // related shift are set on every call.
    wq.setFieldValue(MovesField.WQ_LAST_ACTIVATION_CHANGE, inCurrentTime);
    wq.updateWqFirstRelatedShift(shift);

    // Stores the key that every later check passes to generateEciMessages.
    _wqGkey = wq.getWqGkey();
  }

  /**
   * Fixed work instruction keys, used only as keys of the EMT map passed to the transformer.
   */
  protected static Long WI_1_GKEY = 101L;
  protected static Long WI_2_GKEY = 102L;

  protected Long _wqGkey;
  protected WorkQueue _workQueue;
  /**
   * The name the queue is created under, and the work queue ID the emitted event must carry.
   */
  protected static String WQ_NAME = "TEST1_WQ";
  private static final String CHE_POOL = "TESTQC";
  private static final String POW = "NIKI1";
  private static final String SHIFT = "TEST_SHIFT1";
}
