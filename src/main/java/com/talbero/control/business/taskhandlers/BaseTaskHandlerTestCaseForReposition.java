/*
 * Supports tests of reposition task handlers and shares one set of prepared yard and CHE data
 * among all tests of one concrete suite class. The data is held in static fields;
 * activateInitializedGlobalData rebuilds it when there is none or when a different subclass is
 * running, and then points _data at it. The assertion helpers read through _data, so
 * activateInitializedGlobalData must run before any of them. Each helper opens a yard-1111
 * Hibernate session around its check.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.data.BaseRepositionTestData;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTaskHandlerTestCaseForReposition extends BaseTaskHandlerTestCase {
  /**
   * Set only by activateInitializedGlobalData; null until that call.
   */
  protected BaseRepositionTestData _data;

  private static final Logger LOGGER = Logger.getLogger(BaseTaskHandlerTestCaseForReposition.class);

  /**
   * Static, so it survives across test instances of the same suite and avoids re-initializing the
   * yard for every test.
   */
  private static BaseRepositionTestData _initializedGlobalData;
  /**
   * Suite class that built the cached data; a mismatch with the running class forces a rebuild.
   */
  private static Class _ownerSuiteOfGlobalData;

  public BaseTaskHandlerTestCaseForReposition(String inS) {
    super(inS);
  }

  /**
   * Gets the subclass's data object and prepares its yard and CHEs; subclasses may override this
   * to do more.
   */
  protected BaseRepositionTestData initializeGlobalData() throws BizViolation {
    final BaseRepositionTestData data = getTestData();
    data.initYardAndChes();
    return data;
  }

  protected abstract BaseRepositionTestData getTestData();

  protected void activateInitializedGlobalData() throws BizViolation {
    // Example: suite A's first test builds the data, and A's later tests reuse it. Suite B's first
    // test sees a different class and rebuilds, and a later run of A would rebuild again.
    if (_initializedGlobalData == null || !this.getClass().equals(_ownerSuiteOfGlobalData)) {
      LOGGER.setLevel(Level.DEBUG);
      _ownerSuiteOfGlobalData = this.getClass();
      LOGGER.info("Initializing data for all tests of " + _ownerSuiteOfGlobalData.getSimpleName());
      _initializedGlobalData = initializeGlobalData();
      LOGGER.info("Finished initializing data for all tests of " + _ownerSuiteOfGlobalData.getSimpleName());
    }

    _data = _initializedGlobalData;
  }

  protected void assertWaDiCheStates(WaStatusEnum inExpectedWaStatus, DriveInstructionStatusEnum inExpectedDriveInstructionState, CheJobStepStateEnum inExpectedCheJobStepState) {
    startHibernateAtYard1111();
    _data.assertWaDiCheStates(inExpectedWaStatus, inExpectedDriveInstructionState, inExpectedCheJobStepState);
    endHibernate();
  }

  @Override
  protected void assertWaCheStates(WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inExpectedCheJobStepState) {
    startHibernateAtYard1111();
    // The work assignment is hydrated from the stored gkey inside the open session before it is
    // passed to the data object's check.
    final WorkAssignment wa = WorkAssignment.hydrate(_data.getWaGkey());
    _data.assertWaCheStates(wa, inExpectedWaStatus, inExpectedCheJobStepState);
    endHibernate();
  }

  protected void assertReposCheLastKnownPosIsTp(@Nullable String inTpName) {
    startHibernateAtYard1111();
    ControlTestUtils.assertPosIsTp(_data.getChe().getCheLastKnownLocPos(), inTpName);
    endHibernate();
  }

  protected void assertReposCheLastKnownPosIsTz(@Nullable String inTzName) {
    startHibernateAtYard1111();
    ControlTestUtils.assertPosIsTz(_data.getChe().getCheLastKnownLocPos(), inTzName);
    endHibernate();
  }

  protected void assertEcEvent(BaseRepositionTestData inData, String inEcEventType, boolean inExists) {
    startHibernateAtYard1111();
    assertEcEvent(inData.getCheName(), inEcEventType, inExists);
    endHibernate();
  }


  @Override
  protected void assertEcEvent(String inCheName, String inEcEventType, boolean inExists){
    startHibernateAtYard1111();
    // Delegates to the seven-argument overload with null for the four middle arguments.
    assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
    endHibernate();
  }


  @Override
  protected void assertEcEvent(String inEcEventType, boolean inExists) {
    // Uses the CHE named in the shared data, so _data must already be set.
    assertEcEvent(_data, inEcEventType, inExists);
  }

  protected static void resetGlobalData() {
    // Clears only the data, not the owner class, so the next activateInitializedGlobalData call
    // rebuilds it even for the same suite.
    _initializedGlobalData = null;
  }

}
