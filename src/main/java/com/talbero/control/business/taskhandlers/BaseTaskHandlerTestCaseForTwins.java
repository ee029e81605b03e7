package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the BaseTaskHandlerTestCase to indicate that data will particularly be used for twins dispatch scenarios.
 */
public abstract class BaseTaskHandlerTestCaseForTwins extends BaseTaskHandlerTestCaseForCntrMoves {

  /**
   * Just pass this up
   *
   * @param inS name of the test
   */
  public BaseTaskHandlerTestCaseForTwins(String inS) {
    super(inS);
  }

  /**
   * Prepare the Mock ECI adapter to use with the tests
   *
   * @param inTestName The name of the test to add and run:
   * @param inMockEciAdapterType Mock interface adapter type
   * @param inMockEciAdapterId Mock interface adapter Id
   */
  public BaseTaskHandlerTestCaseForTwins(@NotNull String inTestName, @NotNull String inMockEciAdapterType, @NotNull String inMockEciAdapterId) {
    super(inTestName, inMockEciAdapterType, inMockEciAdapterId);
  }


  /**
   * Get the type of data that this test case uses
   *
   * @return data that all tests in this test case use
   */
  protected abstract BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation;

  /**
   * Not supported for twins; fails the test.
   *
   * @param inIsContainerIdentified {@inheritDoc}
   * @return {@inheritDoc}
   */
  @Override
  protected Serializable handleQcUnloadedToQcLane(boolean inIsContainerIdentified) {
    fail("Twin cases not implemented yet!");
    // Never reached, because JUnit's fail() throws. The return is only there to satisfy the
    // non-void signature.
    return null;
  }

  /**
   * Initialize the global data once per test suite class and make it available to the tests
   *
   * @throws com.talbero.framework.util.BizViolation
   */
  protected void activateInitializedGlobalData() throws BizViolation {
    // The global data is cached in static fields and reused by every test of the same suite class.
    // It is built again only when nothing is cached yet or when a different subclass ran last.
    // Because the fields are static, all twin suites share one slot, so running suites one after
    // another rebuilds the data each time the class changes.
    if (_initializedGlobalData == null || !this.getClass().equals(_ownerSuiteOfGlobalData)) {
      // This raises the shared logger to DEBUG for the rest of the run, not just during
      // initialization.
      LOGGER.setLevel(Level.DEBUG);
      _ownerSuiteOfGlobalData = this.getClass();
      LOGGER.info("Initializing data for all tests of " + _ownerSuiteOfGlobalData.getSimpleName());
      _initializedGlobalData = initializeGlobalData();
      LOGGER.info("Finished initializing data for all tests of " + _ownerSuiteOfGlobalData.getSimpleName());
    }

    // This runs on every activation, not only the first, so each test gets the default values
    // applied again on top of the shared cached object.
    _initializedGlobalData.populateWitDefaultValues();
    // put the initialize data into the instance var _data, for use by test cases
    _data = _initializedGlobalData;
  }
  /**
   * Assert that the carrying WAs and CheJobSteps have the expected states.
   * @param inExpectedWaStatus
   * @param inExpectedCheJobStepState
   */
  @Override
  protected void assertWaCheStates(WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inExpectedCheJobStepState) {
    // Assertions read persisted state, so they run inside a session for yard 1111.
    startHibernateAtYard1111();
    _data.assertCarryWaCheStates(inExpectedWaStatus, inExpectedCheJobStepState);
    endHibernate();
  }

  /**
   * Same check as the three-argument overload, plus the expected WI suspend state.
   */
  @Override
  protected void assertWaWiCheStates(WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage, WiSuspendStateEnum inWiSuspendStateEnum, CheJobStepStateEnum inExpectedCheJobStepState) {
    startHibernateAtYard1111();
    _data.assertCarryWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, inWiSuspendStateEnum, inExpectedCheJobStepState);
    endHibernate();
  }

  /**
   * Assert expected statuses for carrying WAs, WIs and CheJobSteps
   * @param inExpectedWaStatus
   * @param inExpectedWiMoveStage
   * @param inExpectedCheJobStepState
   */
  @Override
  protected void assertWaWiCheStates(WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage, CheJobStepStateEnum inExpectedCheJobStepState) {
    startHibernateAtYard1111();
    _data.assertCarryWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, inExpectedCheJobStepState);
    endHibernate();
  }

  /**
   * Assert expected statuses for given WA, which is one of the carrying WAs for the twins.  This method is intended
   * for use with test cases which create multiple sets of WAs, WIs and CheJobSteps.
   *
   * @param inWaGkey
   * @param inExpectedWaStatus
   * @param inExpectedWiMoveStage
   */
  @Override
  protected void assertWaWiStates(Long inWaGkey, WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage) {
    // Delegates to the shared check using this suite's twin data.
    assertWaWiStates(_data, inWaGkey, inExpectedWaStatus, inExpectedWiMoveStage);
  }

  /**
   * Assert expected work instruction progress status for both carrying work assignments
   * @param inProgress expected value
   */
  @Override
  protected void assertCarryWaProgress(String inProgress) {
    startHibernateAtYard1111();
    _data.assertCarryWaProgress(inProgress);
    endHibernate();
  }
  /**
   * Assert whether or not a certain EcEvent exists
   * @param inEcEventType
   * @param inExists
   */
  @Override
  protected void assertEcEvent(String inEcEventType, boolean inExists) {
    assertEcEvent(_data, inEcEventType, inExists);
  }

  /**
   * Handle QC UNLOADED event for twins, doing the following:
   *    Detach container from spreader and attach to agv
   *    Move UFVs to be inside AGV
   *    Record last known position (not changing work queue status)
   */
  @Override
  protected void handleQcUnloadedToAgv() {
    // Both fetch WAs are created and given QC_MOVE purpose in one session. throwIfError rethrows
    // any failure raised inside the runnable so the test fails.
    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment fetchWa1 = WorkAssignment.create(_data.getFetchChe1());
      WorkAssignment fetchWa2 = WorkAssignment.create(_data.getFetchChe2());
      fetchWa1.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.QC_MOVE);
      fetchWa2.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.QC_MOVE);
      // The WA array is ordered fetch CHE 1, then fetch CHE 2.
      _data.completeQcMoveTwinCtrsFromVesselToItv(new WorkAssignment[]{fetchWa1, fetchWa2}, true );
    }).throwIfError();
  }

  /**
   * Assert that POW last QUAY or RAIL access TIME is set
   */
  @Override
  protected void assertPowLastQuayOrRailAccessTime() {
    startHibernateAtYard1111();
    assertPowLastQuayOrRailAccessTime(_data.getCarryWi1());
    assertPowLastQuayOrRailAccessTime(_data.getCarryWi2());
    endHibernate();
  }

  /**
   * Asserts that both carry work-instructions indicate they have not ever been dispatched
   */
  @Override
  protected void assertWiItvUndispatched() {
    startHibernateAtYard1111();
    WorkInstruction carryWi1 = _data.getCarryWi1();
    WorkInstruction carryWi2 = _data.getCarryWi2();
    assertFalse(carryWi1.getWiEcStateItvDispatch());
    assertFalse(carryWi2.getWiEcStateItvDispatch());
    assertNull(carryWi1.getWiItv());
    assertNull(carryWi2.getWiItv());
    assertNull(carryWi1.getWiItvId());
    assertNull(carryWi2.getWiItvId());
    // An undispatched carry WI has a carry CHE index of 0 and an empty-string CHE id, not null.
    assertEquals(new Long(0L), carryWi1.getMvhsCarryCheIndex());
    assertEquals(new Long(0L), carryWi2.getMvhsCarryCheIndex());
    assertEquals("", carryWi1.getMvhsCarryCheId());
    assertEquals("", carryWi2.getMvhsCarryCheId());
    endHibernate();
  }

  /**
   * Assert WI Ec State dispatch matches expected value
   * @param inValue
   */
  protected void assertWiEcStateDispatch(boolean inValue) {
    startHibernateAtYard1111();
    // booleanValue() needs the dispatch flag to be non-null on both WIs; a null flag ends in a
    // NullPointerException, not an assertion failure.
    assertEquals(inValue, _data.getCarryWi1().getWiEcStateDispatch().booleanValue());
    assertEquals(inValue, _data.getCarryWi2().getWiEcStateDispatch().booleanValue());
    endHibernate();
  }

  /**
   * Verify that both WIs are assigned the given CHE, or no CHE if the name is null
   * @param inCheName
   */
  protected void assertWiChe(@Nullable String inCheName) {
    startHibernateAtYard1111();
    if (inCheName == null) {
      assertNull(_data.getCarryWi1().getWiChe());
      assertNull(_data.getCarryWi2().getWiChe());
    } else {
      // The null check comes before the name lookup so a missing CHE fails with an assertion
      // rather than a NullPointerException.
      assertNotNull(_data.getCarryWi1().getWiChe());
      assertEquals("CHE for WI1 -- " + _data.getCarryWi1().describeWi(), inCheName, _data.getCarryWi1().getWiChe().getCheShortName());
      assertNotNull(_data.getCarryWi2().getWiChe());
      assertEquals("CHE for WI2 -- " + _data.getCarryWi2().describeWi(), inCheName, _data.getCarryWi2().getWiChe().getCheShortName());
    }
    endHibernate();
  }

  /**
   * Verify that each WI is assigned its given CHE, or no CHE if the name is null
   *
   * @param inCheName1
   * @param inCheName2
   */
  protected void assertWiChe(@Nullable String inCheName1, @Nullable String inCheName2) {
    startHibernateAtYard1111();
    if (inCheName1 == null) {
      assertNull(_data.getCarryWi1().getWiChe());
    } else {
      assertNotNull(_data.getCarryWi1().getWiChe());
      assertEquals("CHE for WI1 -- " + _data.getCarryWi1().describeWi(), inCheName1, _data.getCarryWi1().getWiChe().getCheShortName());
    }
    if (inCheName2 == null) {
      assertNull(_data.getCarryWi2().getWiChe());
    } else {
      assertNotNull(_data.getCarryWi2().getWiChe());
      assertEquals("CHE for WI2 -- " + _data.getCarryWi2().describeWi(), inCheName2, _data.getCarryWi2().getWiChe().getCheShortName());
    }
    endHibernate();
  }

  /**
   * RGC UNLOADED to AGV is not supported for twins; fails the test.
   */
  @Override
  protected void handleRgcUnloadedToAgv() {
    fail("Rgc Twin cases not implemented yet!");
  }

  /**
   * Assert that the carrying CHE last KNown location position slot is a specific value
   * @param inPosName expected position name
   */
  protected void assertCarryCheLastKnownPosIs(String inPosName) {
    startHibernateAtYard1111();
    // The message includes the carry CHE so a failure names which machine had the wrong slot.
    assertEquals(_data.getCarryChe() + " last known pos is " + inPosName,  inPosName, _data.getCarryChe().getCheLastKnownLocPos().getPosSlot());
    endHibernate();
  }

  /**
   * Dispatch laden ITVs needed to execute POWs originated by the carry WA
   */
  protected Long assertLadenItvDispatched() {
      // Defaults to expecting that a new WA is created.
      return assertLadenItvDispatched(true);
  }

  /**
   * Dispatch laden ITVs needed to execute POWs originated by the carry WA
   */
  protected Long assertLadenItvDispatched(boolean inExpectSuccess) {
    // Stays null when no success is expected or when dispatch throws.
    Long newWaGkey = null;
    startHibernateAtYard1111();
    try {
      WorkAssignment newWa = getControlDispatcher().dispatchItvIfLaden(_data.getCarryWaFromWi(), true);
      if (inExpectSuccess) {
        assertNotNull("LadenItvDispatched resulted in new WA", newWa);
        newWaGkey =  newWa.getWorkassignmentGkey();
      } else {
        // When failure is expected, dispatch must return no WA at all.
        assertEquals("LadenItvDispatched resulted in no new WA", null, newWa);
      }
    } catch (BizViolation bv) {
      failOnException("assertLadenItvDispatches", bv);
    } finally {
      // The session is ended in finally so it is closed even if an assertion or failOnException
      // throws.
      endHibernate();
    }
    return newWaGkey;
  }

  /**
   * Complete ASC transfer of both twin containers with the fetch CHEs.
   */
  protected void completeAscTransferContainersOnAgv() {
    try {
      startHibernateAtYard1111();
      // Each unit is moved by its matching fetch CHE: unit 1 with CHE 1, unit 2 with CHE 2.
      _data.performAscMove(_data.getUyv1(), _data.getFetchChe1());
      _data.performAscMove(_data.getUyv2(), _data.getFetchChe2());
    } catch(BizViolation bv) {
      failOnException("completeAscTransferContainersOnAgv", bv);
    } finally {
      endHibernate();
    }
  }

 /**
 * Check that the UFV POS and carry WI POS have the same position set to the expected ECI pos
 * @param inEciPosition1 (don't put a gkey-prefixed pos value)
 * @param inEciPosition2
 */
protected void assertUfvAndCarryWiPosMatch(@NotNull String inEciPosition1, @NotNull String inEciPosition2) {
  // Both WIs are checked in one session, and each is matched to its own expected position.
  sessionForYard1111().invokeRunnable(() -> {
    assertUfvAndCarryWiPosMatch(_data.getCarryWi1(), inEciPosition1);
    assertUfvAndCarryWiPosMatch(_data.getCarryWi2(), inEciPosition2);
  }).throwIfError();
}

  /**
   * Check that the UFV POS and carry WI POS have the same position set to the expected ECI pos
   * @param inCarryWi
   * @param inEciPosition (don't put a gkey-prefixed pos value)
   */
  protected void assertUfvAndCarryWiPosMatch(@NotNull WorkInstruction inCarryWi, @NotNull String inEciPosition) {
    UnitFacilityVisit ufv = inCarryWi.getWiUfv();
    EquipBasicLengthEnum equipBasicLength = ControlTestUtils.getEquipBasicLength(ufv);
    // The expected ECI string is resolved using the unit's own basic length, which the EciPosition
    // constructor takes as input.
    EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inEciPosition, equipBasicLength);
    LocPosition eciLocPos = eciPos.getLocPosition();
    LocPosition ufvPos = ufv.getUfvLastKnownPosition();
    LocPosition carryWiPos = inCarryWi.getWiToPosition();
    assertNotNull(eciLocPos);
    assertNotNull(ufvPos);
    assertNotNull(carryWiPos);
    // The bins are checked for null first because assertEquals(null, null) would pass and hide a
    // missing bin.
    assertNotNull(eciLocPos.getPosBin());
    assertNotNull(ufvPos.getPosBin());
    assertNotNull(carryWiPos.getPosBin());
    // Only the bin is compared; slot and other position parts may differ.
    assertEquals(eciLocPos.getPosBin(), ufvPos.getPosBin());
    assertEquals(eciLocPos.getPosBin(), carryWiPos.getPosBin());
    assertEquals(ufvPos.getPosBin(), carryWiPos.getPosBin());
  }

  /**
   * Assert that VESSEL_DISCHARGE work instructions are still awaiting for BENTO message.
   */
  protected void assertVesselDischargeBentoNotProcessed() {
    sessionForYard1111().invokeRunnable(() -> {
      assertTrue(_data.getCarryWi1().isVesselDisch());
      // A blank actual sequence is what marks a discharge WI as still waiting for the BENTO
      // message.
      assertTrue(_data.getCarryWi1().isActualSequenceBlank());

      assertTrue(_data.getCarryWi2().isVesselDisch());
      assertTrue(_data.getCarryWi2().isActualSequenceBlank());
    }).throwIfError();
  }

  /**
   * Assert that VESSEL_DISCHARGE work instructions have been processed and have  BENTO message now.
   */
  protected void assertVesselDischargeBentoProcessed() {
    sessionForYard1111().invokeRunnable(() -> {
      assertTrue(_data.getCarryWi1().isVesselDisch());
      // Once BENTO is processed, the actual sequence must no longer be blank.
      assertFalse(_data.getCarryWi1().isActualSequenceBlank());

      assertTrue(_data.getCarryWi2().isVesselDisch());
      assertFalse(_data.getCarryWi2().isActualSequenceBlank());
    }).throwIfError();
  }

  /**
   * Assert that both UFVs have the expected CAS transaction reference.
   * @param inTranReferenceId
   */
  protected void assertUfvCasTranRef(@Nullable String inTranReferenceId) {
    sessionForYard1111().invokeRunnable(() -> {
      // A null reference is allowed and asserts that neither UFV carries a CAS transaction
      // reference.
      assertEquals(inTranReferenceId, _data.getUfv1().getUfvCasTransactionReference());
      assertEquals(inTranReferenceId, _data.getUfv2().getUfvCasTransactionReference());
    }).throwIfError();
  }

  /**
   * Assert that WI Actual sequence matches an expected value
   * @param inExpectedWi1ActualSeq
   * @param inExpectedWi2ActualSeq
   */
  protected void assertWiActualSequence(@NotNull Long inExpectedWi1ActualSeq, @NotNull Long inExpectedWi2ActualSeq) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction w1 = _data.getCarryWi1();
      WorkInstruction w2 = _data.getCarryWi2();
      assertEquals(inExpectedWi1ActualSeq, w1.getWiActualSequence());
      assertEquals(inExpectedWi2ActualSeq, w2.getWiActualSequence());
    }).throwIfError();
  }

  /**
   * Assert that both UFVs have the expected slot on carriage
   * @param inSlotOnCarriage1
   * @param inSlotOnCarriage2
   */
  protected void assertUfvSlotOnCarriage(@Nullable String inSlotOnCarriage1, @Nullable String inSlotOnCarriage2) {
    sessionForYard1111().invokeRunnable(() -> {
      // Each UFV must have a last known position, or this throws before any comparison.
      String slotOnCarriage1 = _data.getUfv1().getUfvLastKnownPosition().getPosSlotOnCarriage();
      String slotOnCarriage2 = _data.getUfv2().getUfvLastKnownPosition().getPosSlotOnCarriage();
      assertEquals("Ufv1 slot on carriage don't match. ", inSlotOnCarriage1, slotOnCarriage1);
      assertEquals("Ufv2 slot on carriage don't match. ", inSlotOnCarriage2, slotOnCarriage2);
    }).throwIfError();
  }

  private static final Logger LOGGER = Logger.getLogger(BaseTaskHandlerTestCaseForTwins.class);
  protected BaseTwinCntrMoveTestData _data;

  /**
   * Shared across all instances and subclasses; paired with _ownerSuiteOfGlobalData to tell which
   * suite built it.
   */
  private static BaseTwinCntrMoveTestData _initializedGlobalData;
  private static Class _ownerSuiteOfGlobalData;
}
