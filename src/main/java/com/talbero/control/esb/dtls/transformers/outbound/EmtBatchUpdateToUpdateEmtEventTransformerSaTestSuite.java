package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.atoms.XpsImportStateEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.community.bento.BentoNode;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class tests the successful processing of a BENTO message into an EMT_BATCH_UPDATED event.
 */
public class EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite extends BaseMockEciControlTestCase {
  /**
   * This test executes all the code necessary to process a BENTO message into an EMT_BATCH_UPDATED event.
   */
  public void testMoveTimeUpdateHandlerProcess() {

    final String unit1Id = UNIT_ID1;
    final String unit2Id = UNIT_ID2;

    final String wqName = WQ_NAME;
    final String powName = POW;
    final String qcName = CHE_POOL;
    final String shiftName = SHIFT;
    Calendar currentTime = Calendar.getInstance();

    // Both units are purged first so that makeUfv starts from fresh unit ids and a rerun does not
    // pick up units, visits or WIs left by an earlier run.
    sessionForYard1111().invokeRunnable(() -> {
      //Purge units
      ControlTestUtils.purgeUnits(unit1Id, unit2Id);
    }).throwIfError();

    //Start listening for the EMT_BATCH_UPDATED event.
    boolean waitForEvent = ControlTestUtils.listenForAnyEvent(BusEventTypeEnum.EMT_BATCH_UPDATED.getName(),
            ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
    // The listener is registered before the BENTO message is processed, so an event published
    // during processing is not missed; the test stops here if registration fails.
    assertTrue(waitForEvent);

    // The yard's XPS import state is set to READY in its own session, ahead of the session that
    // builds the WIs and processes the message.
    sessionForYard1111().invokeRunnable(() -> {
      //Set the YardXpsImportState to READY
      ContextHelper.getThreadYard().setYrdXpsImportState(XpsImportStateEnum.READY);
    }).throwIfError();

    // Both WIs share one work queue, POW, shift and timestamp, and the same timestamp becomes
    // their estimated move time, so the message carries one batch of two WIs.
    sessionForYard1111().invokeRunnable(() -> {
      //Build the wis and process the BENTO message
      _wi1 = createTestDataForEmtEventTransform(unit1Id, wqName, powName, shiftName, currentTime.getTime());
      _wi2 = createTestDataForEmtEventTransform(unit2Id, wqName, powName, shiftName, currentTime.getTime());
      BentoNode moveTimeUpdate = buildMoveTimeUpdateBento(_wi1, _wi2, currentTime.getTime());
      processBentoMessage(moveTimeUpdate);
    }).throwIfError();

    //The EMT_BATCH_UPDATED event should be published after the move time update was processed.
    waitForEvent = ControlTestUtils.waitForAnyEvent(BusEventTypeEnum.EMT_BATCH_UPDATED.getName(), 10,
            ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
    assertTrue(waitForEvent);

  }

  /**
   * Build a BENTO message that contains the WIs to process
   *
   * @param inWi1 the first wi to process
   * @param inWi2 the second wi to process
   * @param inMoveTime the time to update the Estimated Move Time to
   * @return a BENTO node with the updated move times set
   */
  @NotNull
  public static BentoNode buildMoveTimeUpdateBento(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2,
                                                   @Nullable Date inMoveTime){

    // Layout: an "id" string, then a "wiList" node with one "wi" child per instruction. Each child
    // holds the WI pkey, gkey and estimated move time, and both children get the same move time,
    // which may be null.
    BentoNode bentoNode = new BentoNode();
    bentoNode.addString("id", "Move Time Update");
    BentoNode wiList = bentoNode.addNewChildNode("wiList");
    BentoNode wi1 = wiList.addNewChildNode("wi");
    wi1.addLong("wiPkey", inWi1.getWiPkey());
    wi1.addLong("wiGkey", inWi1.getWiGkey());
    wi1.addInstant("wiEstimatedMoveTime", inMoveTime);

    BentoNode wi2 = wiList.addNewChildNode("wi");
    wi2.addLong("wiPkey", inWi2.getWiPkey());
    wi2.addLong("wiGkey", inWi2.getWiGkey());
    wi2.addInstant("wiEstimatedMoveTime", inMoveTime);
    return bentoNode;
  }

  /**
   * Create the test WIs based on the information passed in
   * @param inUnitId the unit id to process
   * @param inWqName the Work Queue name to process
   * @param inPowName the POW name to process
   * @param inShiftName the Shift name to process
   * @param inCurrentTime the time to set on the work queue and the wi
   * @return a work instruction populated with the information passed in
   */
 @NotNull
  public static WorkInstruction createTestDataForEmtEventTransform(
         @NotNull String inUnitId, @NotNull String inWqName, @NotNull String inPowName,
         @NotNull String inShiftName, @Nullable Date inCurrentTime) {
   try {
     UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(inUnitId, UfvTransitStateEnum.S20_INBOUND);
     assertNotNull(ufv);
     UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
     assertNotNull(uyv);

     // Uses the CHE_POOL constant rather than a parameter, so every WI built here shares one pool;
     // find-or-create lets the second call reuse the first call's pool, POW, shift and queue.
     ChePool chePool = ControlTestUtils.findOrCreateChePool(CHE_POOL);
     assertNotNull("ChePool could not be created!", chePool);
     PointOfWork pow = ControlTestUtils.findOrCreatePow(inPowName, chePool);
     assertNotNull("PointOfWork could not be created!", pow);
     pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
     // The shift starts now and lasts 8 hours: TimeUnit.HOURS.toMillis(8) = 28,800,000 ms.
     WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(inShiftName, pow, ArgoUtils.timeNow(),TimeUnit.HOURS.toMillis(8));
     assertNotNull("WorkShift could not be created!", shift);

     WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(inWqName, WqTypeEnum.DISCH);
     wq.setFieldValue(MovesField.WQ_LAST_ACTIVATION_CHANGE, inCurrentTime);
     wq.updateWqFirstRelatedShift(shift);
     WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED);
     wi.updateWiTimeModified(inCurrentTime);
     wi.updateWiWorkQueue(wq);
     // Flushes the new unit visit, work queue and WI before the BENTO message refers to the WI by
     // its keys.
     HibernateApi.getInstance().flush();
     return wi;
   } catch (BizViolation inBizViolation) {
     throw BizFailure.wrap(inBizViolation);
   }
 }

  //---------------------------------------------------------------------------------------------------------

  /**
   * Construct the test suite by calling super with inTestName.
   *
   * @param inTestName test name passed onto super constructor
   */
  public EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  //------------------------------------------------------------------------------------------------------------------
  //class level attributes
  protected WorkInstruction _wi1;
  protected WorkInstruction _wi2;

  //private static final level attributes.
  private static final String UNIT_ID1 = "NIKU0109992";
  private static final String UNIT_ID2 = "KIRU0209992";
  private static final String WQ_NAME = "KIRU1";
  private static final String CHE_POOL = "TESTQC";
  private static final String POW = "NIKI1";
  private static final String SHIFT = "TEST_SHIFT";

  // Log4j logger for use by this test-suite
  protected static final Logger LOGGER = Logger.getLogger(EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite.class);
}
