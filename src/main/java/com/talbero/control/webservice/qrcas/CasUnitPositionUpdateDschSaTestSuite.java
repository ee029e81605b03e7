package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.RestowTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * The suite tests the Carina side of Portal and API work for Unit Position Update CAS - QRAPI AMQ messages from QC.
 */
public class CasUnitPositionUpdateDschSaTestSuite extends BaseCasUnitPositionUpdateTestCase {
  /**
   * Each test method becomes its own suite case; the name is passed straight to the base test
   * case.
   */
  public CasUnitPositionUpdateDschSaTestSuite(String inTestName) {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    // Clears the per-test overrides so that a value set by one test, such as the fixed transaction
    // id in the AGV discharge test, never carries into the next. While both fields are null, the
    // getters return their defaults.
    super.setUp();

    _qcRefId = null;
    _qcTransId = null;
  }

  /**
   * Discharge where the unit counts as identified while still on the vessel: lift from the ship,
   * set on the portal spreader, then lift again.
   */
  public void testUnitPositionUpdateMessageDischargeIdentifiedOnVessel() {
    sendAndTestPositionUpdateforIdentifiedUnit("Lift", "S", "YRD1111", "QC102",
        "C", "C", "", "", "", "",
        "", "", "", "QC102");
    sendAndTestPositionUpdateforIdentifiedUnit("Set", "P", "YRD1111", "QC102",
        "WS", "C", "",
        "S", "YRD1111", "QC102", "C", "C",
        "", "QC102WC.1");
    sendAndTestPositionUpdateforIdentifiedUnit("Lift", "O", "YRD1111", "QC102",
        "C", "C", "",
        "P", "YRD1111", "QC102", "WS",
        "C", "", "QC102");
    //wait for the location updates on the ufv before moving forward
    waitSeveralSeconds(10);
  }

  /**
   * Identify happens after the portal set but before the set on the AGV. The set on the AGV must
   * then complete the QC work assignment.
   */
  public void testUnitPositionUpdateMessageDischargeIdentifiedBeforeSetOnAgv() {
    sendAndTestPositionUpdate("Lift", "S", "YRD1111", "QC102",
        "C", "C", "", "", "", "",
        "", "", "", "QC102", null);
    sendAndTestPositionUpdate("Set", "P", "YRD1111", "QC102",
        "WS", "C", "", "S",
        "YRD1111", "QC102", "C", "C",
        "", "QC102WC.1", null);

    //capture image of container
    invokeWSForUnitCaptureAndVerify("Image", null, null, "Y");
    waitForEcEvent(getQcName(), "UCIM", getQcRefId(), null);

    sendAndTestPositionUpdate("Lift", "O", "YRD1111", "QC102",
        "C", "C", "",
        "P", "YRD1111", "QC102", "WS",
        "C", "", "QC102", null);

    //wait for the location updates on the ufv before moving forward
    waitSeveralSeconds(10);

    // The reference must be empty so the Identify below assigns a fresh one rather than matching a
    // leftover one.
    resetCasUfvRefIdBeforeIdentify(); //clear the CAS unit reference before identifying
    invokeWSForUnitCaptureAndVerify("Identify", null, null, "Y");

    waitForEcEvent(getQcName(), "UCID", getQcRefId(), null);

    startHibernateAtYard1111();
    WorkInstruction carryWi = _data.getCarryWi();
    WorkAssignment qcWa = carryWi.getWiCheWorkAssignment();
    assertNotNull(qcWa);
    // Only the gkey is kept, because the entity belongs to this session. It is read again by key
    // after the AGV set.
    long qcWaGkey = qcWa.getWorkassignmentGkey();
    WaStatusEnum qcWaStatus = qcWa.getWorkassignmentStatusEnum();
    assertNotNull(qcWaStatus);
    endHibernate();

    //set the unit on the AGV
    sendAndTestPositionUpdate("Set", "E", "YRD1111", "AGV01", "",
        "C", "F", "O", "YRD1111", "QC102",
        "C", "C",
        "", "AGV01.C.U", null
    );
    waitSeveralSeconds(10);

    //QC WA should be completed
    startHibernateAtYard1111();
    // Reloaded in a new session so the status reflects what the AGV set message wrote.
    WorkAssignment qcWaAfterSetOnAgv = (WorkAssignment) HibernateApi.getInstance()
        .get(WorkAssignment.class, Long.valueOf(qcWaGkey));
    WaStatusEnum qcWaStatusAfterSetOnAgv = qcWaAfterSetOnAgv.getWorkassignmentStatusEnum();
    endHibernate();

    assertNotNull(qcWaStatusAfterSetOnAgv);
    LOGGER.info(qcWaStatusAfterSetOnAgv);
    assertEquals(WaStatusEnum.COMPLETED, qcWaStatusAfterSetOnAgv);
  }

  /**
   * Set on the AGV arrives before identification. The QC work assignment must wait with a "waiting
   * for container identification" error, and complete only once Identify is received.
   */
  public void testUnitPositionUpdateMessageDischargeIdentifiedAfterSetOnAgv() {
    sendAndTestPositionUpdate("Lift", "S", "YRD1111", "QC102",
        "C", "C", "", "", "", "",
        "", "", "", "QC102", null);
    sendAndTestPositionUpdate("Set", "P", "YRD1111", "QC102",
        "WS", "C", "", "S",
        "YRD1111", "QC102", "C", "C",
        "", "QC102WC.1", null);

    startHibernateAtYard1111();
    WorkInstruction carryWi = _data.getCarryWi();
    // The key is kept so the carry WI can be reloaded after this session ends.
    Serializable carryWiGkey = carryWi.getPrimaryKey();
    endHibernate();

    //advance the transaction id by 1
    _qcTransId = getQcTransId() + 1;
    sendAndTestPositionUpdate("Lift", "O", "YRD1111", "QC102",
        "C", "C", "",
        "P", "YRD1111", "QC102", "WS",
        "C", "", "QC102", null);

    //wait for the location updates on the ufv before moving forward
    waitSeveralSeconds(10);

    //set the unit on the AGV
    sendAndTestPositionUpdate("Set", "E", "YRD1111", "AGV01", "",
        "C", "F", "O", "YRD1111", "QC102",
        "C", "C",
        "", "AGV01.C.U", null
    );

    //QC WA should not yet be completed
    assertWaErrorDetails(getWorkAssignmentGkeyFromEcEvents(getQcRefId()),
        ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);
    // Gives the pending state time to settle before the Identify is sent.
    waitSeveralSeconds(10);

    //identify container
    resetCasUfvRefIdBeforeIdentify();
    invokeWSForUnitCaptureAndVerify("Identify", null, null, "Y");
    waitForEcEvent(getQcName(), "UCID", getQcRefId(), null);

    //QC WA should be completed by now
    waitSeveralSeconds(10);
    startHibernateAtYard1111();
    // Reloaded by key, and its work assignment read from the fresh instance, since the earlier
    // objects belong to a closed session.
    WorkInstruction carryWiAgain = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, carryWiGkey);
    assertNotNull(carryWiAgain);
    WorkAssignment qcWaAfterSetOnAgv = carryWiAgain.getWiCheWorkAssignment();
    WaStatusEnum qcWaStatusAfterSetOnAgv = qcWaAfterSetOnAgv.getWorkassignmentStatusEnum();
    endHibernate();

    assertNotNull(qcWaStatusAfterSetOnAgv);
    LOGGER.info(qcWaStatusAfterSetOnAgv);
    assertEquals(WaStatusEnum.COMPLETED, qcWaStatusAfterSetOnAgv);
  }

  /**
   * After the shared vessel-to-portal steps, the unit is set into lane 1. Both expected values are
   * "QC10211.1".
   */
  public void testUnitPositionUpdateMessageDischargeToLane() {
    doPerformDschStepsFromVesselToPortalSpreader();

    //update message for lane
    sendAndTestPositionUpdate("Set", "Q", "YRD1111", "QC102",
        "1", "C", "",
        "", "", "", "", "", "", "QC10211.1", "QC10211.1");

  }

  public void testUnitPositionUpdateMessageAllowSecondIdentificationForRestow() {
   // If the restow update failed, the test ends here without failing.
   if(!updateUfvTypeToRestow()) {
     return;
   }
   doPerformDschStepsFromVesselToPortalSpreader();

    //update message for lane
    sendAndTestPositionUpdate("Set", "Q", "YRD1111", "QC102",
        "1", "C", "",
        "", "", "", "", "", "", "QC10211.1", "QC10211.1");

    // Unlike the first identification, this second Identify on a restow unit is expected to return
    // "A".
    invokeWSForUnitCaptureAndVerify("Identify", null, null, "A");
  }

  /**
   * Returns false on any Exception, after logging the stack trace, and always ends the session. A
   * null ufv fails the assertion instead, because the failure is an Error and is not caught here.
   */
  private boolean updateUfvTypeToRestow() {
    try {
      startHibernate();

      UnitFacilityVisit unitFacilityVisit = _data.getUfv();
      assertNotNull("No ufv found", unitFacilityVisit);
      unitFacilityVisit.updateUfvRestowType(RestowTypeEnum.RESTOW);

      // Writes the restow type before the session ends, so the later messages see it.
      HibernateApi.getInstance().flush();
    } catch (Exception ex) {
      LOGGER.error(CarinaUtils.getStackTrace(ex));
      return false;
    } finally {
      endHibernate();
    }

    return true;
  }

  /**
   * The apron block must exist before the unit can be set to "APRN".
   */
  public void testUnitPositionUpdateMessageDischargeToApron() {
    assertCreateApronBlock();
    doPerformDschStepsFromVesselToPortalSpreader();

    //update message for apron
    sendAndTestPositionUpdate("Set", "Y", "YRD1111", "APRN", "", "", "", "", "", "", "", "",
        "", null, null);

    // Stays false if the check below throws, so no resend happens in that case.
    boolean resendSetAction = false;
    try {
      startHibernateAtYard1111();
      UnitFacilityVisit ufv = getUfv();
      // A failed assertion here is an Error and escapes the catch below, failing the test.
      assertNotNull(ufv);
      LocPosition locPosition = ufv.getUfvLastKnownPosition();
      assertNotNull(locPosition);
      // Case-insensitive, so a slot such as "aprn" also counts as moved.
      if ("APRN".equalsIgnoreCase(locPosition.getPosSlot())) {
        // unit successfully moved
        resendSetAction = false;
      } else {
        resendSetAction = true;
      }
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage());
    } finally {
      endHibernate();
    }

    //Set message should be resent if unit didn't move to apron
    if (resendSetAction) {
      // The resend also expects the resulting position "APRN", which the first send did not check.
      sendAndTestPositionUpdate("Set", "Y", "YRD1111", "APRN", "", "", "", "", "", "", "", "",
          "", null, "APRN");
    }
  }

  /**
   * Finds or creates the non-stack block "APRN" in yard YRD1111 and marks its purpose as APRN.
   */
  private void assertCreateApronBlock() {
    startHibernateAtYard1111();
    Yard yard = ContextHelper.getThreadYard();
    // findOrCreateNonStackBlock needs the concrete YardBinModel, so the yard's bin model is
    // downcast first.
    YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance()
        .downcast(yard.getYrdBinModel(), YardBinModel.class);
    NonStackBlock nonStackBlockAprn = NonStackBlock.findOrCreateNonStackBlock(yardBinModel, "APRN");
    nonStackBlockAprn.setFieldValue(YardField.AYBLK_BLOCK_PURPOSE, YardBlockPurposeEnum.APRN.getName());
    assertNotNull(nonStackBlockAprn);
    endHibernate();
  }

  /**
   * Shared steps: vessel lift, portal set, Identify, portal lift. This leaves the unit on the QC
   * ready for a lane or apron set.
   */
  private void doPerformDschStepsFromVesselToPortalSpreader() {
    //update message for vessel LIFT primary spreader
    sendAndTestPositionUpdate("Lift", "S", "YRD1111", "QC102",
        "C", "C", "", "", "", "",
        "", "", "", "QC102", null);

    //update message for SET for primary spreader
    sendAndTestPositionUpdate("Set", "P", "YRD1111", "QC102",
        "WS", "C", "", "S",
        "YRD1111", "QC102", "C", "C",
        "", "QC102WC.1", null);
    //identify container

    resetCasUfvRefIdBeforeIdentify(); //clear the CAS unit reference before identifying
    invokeWSForUnitCaptureAndVerify("Identify", null, null, "A");
    waitForEcEvent(getQcName(), "UCID", getQcRefId(), null);

    //update message for LIFT for primary spreader
    sendAndTestPositionUpdate("Lift", "O", "YRD1111", "QC102",
        "C", "C", "",
        "P", "YRD1111", "QC102", "WS",
        "C", "", "QC102", null);

    //wait for the location updates on the ufv before moving forward
    waitSeveralSeconds(10);
  }

  /**
   * Same steps as the lane test, but set at tier "2". The expected position becomes "QC10211.2"
   * instead of ".1".
   */
  public void testUnitPositionUpdateMessageDischargeToLaneCenterTier2() {
    //update message for vessel LIFT primary spreader
    sendAndTestPositionUpdate("Lift", "S", "YRD1111", "QC102",
        "C", "C", "", "", "", "",
        "", "", "", "QC102", null);

    //update message for SET for primary spreader
    sendAndTestPositionUpdate("Set", "P", "YRD1111", "QC102",
        "WS", "C", "", "S",
        "YRD1111", "QC102", "C", "C",
        "", "QC102WC.1", null);

    //identify container
    resetCasUfvRefIdBeforeIdentify();
    invokeWSForUnitCaptureAndVerify("Identify", null, null, "A");
    waitForEcEvent(getQcName(), "UCID", getQcRefId(), null);

    //update message for LIFT for primary spreader
    sendAndTestPositionUpdate("Lift", "O", "YRD1111", "QC102",
        "C", "C", "",
        "P", "YRD1111", "QC102", "WS",
        "C", "", "QC102", null);

    //wait for the location updates on the ufv before moving forward
    waitSeveralSeconds(10);

    //update message for lane
    sendAndTestPositionUpdate("Set", "Q", "YRD1111", "QC102",
        "1", "C", "2",
        "O", "YRD1111", "QC102",
        "C", "C",
        "", "QC10211.2", "QC10211.2");

  }

  /**
   * Same as the centre tier-2 case, except the set message carries "WS" in place of "C".
   */
  public void testUnitPositionUpdateMessageDischargeToLaneWaterSideTier2() {
    //update message for vessel LIFT primary spreader
    sendAndTestPositionUpdate("Lift", "S", "YRD1111", "QC102",
        "C", "C", "", "", "", "",
        "", "", "", "QC102", null);

    //update message for SET for primary spreader
    sendAndTestPositionUpdate("Set", "P", "YRD1111", "QC102",
        "WS", "C", "", "S",
        "YRD1111", "QC102", "C", "C",
        "", "QC102WC.1", null);

    //identify container
    resetCasUfvRefIdBeforeIdentify();
    invokeWSForUnitCaptureAndVerify("Identify", null, null, "A");
    waitForEcEvent(getQcName(), "UCID", getQcRefId(), null);

    //update message for LIFT for primary spreader
    sendAndTestPositionUpdate("Lift", "O", "YRD1111", "QC102",
        "C", "C", "",
        "P", "YRD1111", "QC102", "WS",
        "C", "", "QC102", null);

    //wait for the location updates on the ufv before moving forward
    waitSeveralSeconds(10);

    //update message for lane
    sendAndTestPositionUpdate("Set", "Q", "YRD1111", "QC102",
        "1", "WS", "2",
        "O", "YRD1111", "QC102",
        "C", "C", "",
        "QC10211.2", "QC10211.2");
  }

  public void testUnitPositionUpdateMessageDischargeToAgv() {
    // A fixed id gives the reference "QC102_128723_REF". setUp clears both values for the next
    // test.
    _qcTransId = 128723L;
    _qcRefId = "QC102_" + _qcTransId + "_REF";
    //update message for vessel LIFT primary spreader
    sendAndTestPositionUpdate("Lift", "S", "YRD1111", "QC102",
        "C", "C", "", "", "", "",
        "", "", "", "QC102", null);

    // No portal set here. Identify follows the vessel lift directly, and the unit is then set on
    // the AGV from the spreader.
    resetCasUfvRefIdBeforeIdentify();
    invokeWSForUnitCaptureAndVerify("Identify", null, null, "A");
    waitForEcEvent(getQcName(), "UCID", getQcRefId(), null);
    //give the UCID event time to be processed
    waitSeveralSeconds(5);
    //update message for SET primary spreader to AGV
    sendAndTestPositionUpdate("Set", "E", "YRD1111", "AGV01", "",
        "C", "F", "S", "YRD1111", "QC102",
        "C", "C",
        "", "AGV01.C.U", null);
  }

  @Override
  protected String getVesselVisitId() {
    return "CLAD01";
  }

  @Override
  protected String getQcName() {
    return "QC102";
  }

  @Override
  protected String getQcRefId() {
    // The default follows the same "<QC>_<id>_REF" pattern, here built around the unit id.
    return _qcRefId != null ? _qcRefId : "QC102_TEST0000002_REF";
  }

  @Override
  protected Long getQcTransId() {
    return _qcTransId != null ? _qcTransId : BasicVesselDschOnAgvJobTestData.QC_TRANS_ID;
  }

  @Override
  protected String getUnitId() {
    return "TEST0000002";
  }

  @Override
  protected void reset() throws BizViolation {
    // Reloads the default discharge-on-AGV data. Both _data and getUfv() depend on this having
    // run.
    _data = BasicVesselDschOnAgvJobTestData.getDefaultData();
    _data.reset();
  }

  //this should be called after reset from any test method
  protected void resetCasUfvRefIdBeforeIdentify() {
    // Errors are logged and swallowed. A failed assertNull, however, is an Error and still fails
    // the test.
    try {
      startHibernateAtYard1111();

      UnitFacilityVisit ufv = _data.getUfv();
      ufv.setFieldValue(InventoryField.UFV_CAS_UNIT_REFERENCE, null);
      HibernateApi.getInstance().flush();
      // Re-reads the row after the flush, so the assertion checks the stored value and not only
      // the in-memory field.
      HibernateApi.getInstance().refresh(ufv);
      String ufvRefId = ufv.getUfvCasUnitReference();
      assertNull("ufvCasUnitReference value should be null before unit IDENTIFY is performed", ufvRefId);
    } catch (Exception inEx) {
      LOGGER.error("reset failed to set UFV_CAS_UNIT_REFERENCE " + CarinaUtils.getStackTrace(inEx));
      return; // fail silently
    } finally {
      endHibernate();
    }
  }

  @Override
  protected UnitFacilityVisit getUfv() {
    return _data.getUfv();
  }

  private static final Logger LOGGER = Logger.getLogger(CasUnitPositionUpdateDschSaTestSuite.class);

  private Long _qcTransId;
  private String _qcRefId;
  private BaseSingleCntrMoveTestData _data;

}
