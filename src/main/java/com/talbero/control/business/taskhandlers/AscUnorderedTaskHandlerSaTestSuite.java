package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLiftedUnordered;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.business.taskhandlers.asc.HandleUnorderedAscOrderCompleted;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.autodb.N4EciPositionOnCheAdapter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Tests the ASC task handlers for unordered moves.
 */
public class AscUnorderedTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {
  // ----------------------------------------------------
  // Test Constants
  // ----------------------------------------------------
  private static final Double UNIT_MEASURED_WEIGHT_DURING_LANDED_UNORDERED = 20308d;
  /**
   * Sent with the early handler input maps; it differs from the completion weight so the update is
   * visible.
   */
  private static final Double UNIT_MEASURED_WEIGHT_ZERO = 0d;
  private static final String ASC_BLOCK_NAME = "01ASC";
  private static final Logger LOGGER = Logger.getLogger(AscUnorderedTaskHandlerSaTestSuite.class);

  public AscUnorderedTaskHandlerSaTestSuite(String inTestName) {
    super(inTestName);
  }

  @Override
  @BeforeTest
  protected void setUp() throws Exception {
    super.setUp();
    LOGGER.setLevel(Level.DEBUG);
  }

  @Override
  @AfterTest
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  @Override
  protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
    BaseSingleCntrMoveTestData data = BasicIntraBlockJobTestData.getTestData();
    data.purgeMovesAndHistory();
    data.initYardAndChes(); // includes the carry che for the test data
    return data;
  }

  /**
   * Creating a container and ask a dispatching. If inUnorderedMove, then create an unordered move, if not, then dispatch move
   * @param inUnorderedMove true to dispatch an unordered move, false to dispatch the carry work instruction
   */
  void createTestEntities( final boolean inUnorderedMove) {
    try {

      startHibernateAtYard1111();

      activateInitializedGlobalData();

      // The carry CHE must be WORKING before a move is dispatched to it.
      _data.getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);

      // Purged again before initUnits so no moves or history from a previous test remain.
      _data.purgeMovesAndHistory();
      _data.initUnits();
      // Units are committed in their own session before stack status is cleared and the move is
      // dispatched in a fresh one.
      endHibernate();

      // Clears stack status on both positions before dispatch, since every test asserts their
      // temp-blocked state at the end.
      clearStackStatusForEciPos(_data.getOriginPositionEcsFormat());
      clearStackStatusForEciPos(_data.getDestinationPositionEcsFormat());

      startHibernateAtYard1111();

      if (inUnorderedMove) {
        final WorkAssignment wa = _data.dispatchForUnorderedMove();
        //assert that there is no JSPs exist for a new WA of unordered ASC move.
        assertNoJspExistForWa(wa.getWorkassignmentGkey());
      }
      else {
        _data.dispatchCarryWi();
      }

    } catch (BizViolation bv) {
      // Records the failure; the finally block still closes the session.
      failOnException("createTestEntities", bv);
      return;
    } finally {
      endHibernate();
    }
  }

  /**
   * Defaults to an unordered move.
   */
  void createTestEntities() {
    createTestEntities(true);
  }

  private void assertTempBlockedOrNot(boolean inAssertBlocked, String inEciPosition) {

    try {
      startHibernateAtYard1111();
      // The position is resolved as a 20-foot length before its bin block state is read.
      EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inEciPosition, EquipBasicLengthEnum.BASIC20);
      // Assert we can resolve this position on input
      assertNotNull(eciPos);

      assertBinBlocked(eciPos.getLocPosition().getPosBin(), inAssertBlocked);
    } finally {
      endHibernate();
    }

  }

  /**
   * Create an additional container for assertions during tests.
   *
   * @param inAdditionalUnitId additional container ID
   * @param inEqIdType equipment type for the new container
   * @param inPos position to put the new container
   */
  private void createAdditionalContainerInPos(@NotNull final String inAdditionalUnitId, @NotNull final String inEqIdType, @NotNull final String inPos) {

    try {

      startHibernateAtYard1111();

      // Purged first so a unit left by an earlier run does not clash with the new one.
      ControlTestUtils.purgeUnit(inAdditionalUnitId);

      UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inAdditionalUnitId, inEqIdType, inPos);
      UnitFacilityVisit ufv = uyv.getUyvUfv();

      // The additional unit must be a different UFV and UYV from the primary test unit.
      assertFalse(ufv.getUfvGkey().equals(_data.getUfvGkey()));
      assertFalse(uyv.getUyvGkey().equals(_data.getUyvGkey()));

    } catch (BizViolation bv) {
      fail("Error creating additional unit at pos " + inPos + " : " + bv.getLocalizedMessage());
    } catch (IllegalArgumentException iae) {
      // The unit may already exist.
      LOGGER.debug("additional container already existed, not created");
    } finally {
      endHibernate();
    }
  }

  /**
   * Runs the accept, unordered lift and unordered completion handlers and asserts the resulting states and events.
   *
   * @param inMap event field map passed to the handlers
   * @param inExpectUfvFound true if the unordered move should find the UFV and link its work instruction
   */
  private void performUnorderedLiftAndLanding(Map<String, Object> inMap, final boolean inExpectUfvFound) {

    // -1. Initially, the WA is unknown, and the CHE is Idle
    assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

    // 0. Receive an "ACCEPTED"
    assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);

    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

    // assert that we sent out the expected events and aren't over-firing them.
    assertEcEvent("SUMA", true);
    assertEcEvent("ERTP", true);

    // ERAP must not be fired on accept.
    assertEcEvent("ERAP", false);

    //assert we are not send JSP message to QC.
    assertNoJspExistForWa(_data.getCarryWaGkey());

    // 0. Receive notification that we have lifted the container
    assertHandlerRunsOk(new HandleAscContainerLiftedUnordered(), inMap);

    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

    // Assert that we sent out the appropriate events
    assertEcEvent("LRTP", true);

    // Stays null when no UFV is expected, so the put-time checks below are skipped entirely for
    // those runs.
    Serializable wiGkey = null;
    // We expect this to be created and attached to the WA
    if (inExpectUfvFound) {
      // The work instruction is expected to be linked only after the lift, not on accept; the put
      // time stays unset until completion.
      wiGkey = assertWiLinkedToUnorderedWa();

      assertWiMvhsTimePut(wiGkey, false);
    }

    // 0. Finally, we get notified by the ASC that we have landed
    assertHandlerRunsOk(new HandleUnorderedAscOrderCompleted(), inMap);

    if (inExpectUfvFound) {

      assertWiMvhsTimePut(wiGkey, true);
    }

    // The WA completes and the CHE goes idle even when no UFV was found, so completion does not
    // depend on identifying the container.
    assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);

    // Assert that we sent out the appropriate events
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
  }

  private Serializable assertWiLinkedToUnorderedWa() {
    startHibernateAtYard1111();

    final WorkInstruction wi = _data.getUfv().getNextWorkInstruction();

    // No other Wi to be carried, other than this one.
    List<WorkInstruction> carriedWis = getControlFinder().findWorkInstructionsCarriedByItvOrChe( _data.getCarryChe());
    // Exactly one WI may be carried by the CHE after the lift.
    assertEquals("Exactly only work instruction should be found to be carried by the CHE",1, carriedWis.size());

    final WorkAssignment wa = WorkAssignment.hydrate(_data.getCarryWaGkey());

    assertTrue("Next work instruction for UFV should be carried by the CHE", carriedWis.contains(wi));

    assertEquals("Work instruction destination should be the wi pos bin ",ContextHelper.getThreadYard().getYrdBinModel(),wi.getWiPosition().getPosBin() );

    assertWaHasWis(wa, wi);

    // The gkey is returned instead of the entity because the session ends below; callers
    // re-hydrate it in their own sessions.
    Serializable wiGkey = wi.getWiGkey();

    endHibernate();

    return wiGkey;
  }

  /**
   * Opens its own session, so it must not be called while another session is open.
   */
  private void assertCheIsCarryingWis(final Serializable inWiGkey) {
    startHibernateAtYard1111();
    final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
    assertCheIsCarryingWis(_data.getCarryChe(), wi);
    endHibernate();
  }

  /**
   * Runs the accept, unordered lift and unordered completion handlers for a laden move and asserts the
   * resulting states and events.
   *
   * @param inMapForAscDest event field map for an ASC at the destination position
   * @param inExpectUfvFound whether the unordered move is expected to find a Ufv (not asserted here)
   */
  private void performUnorderedLadenLanding(Map<String, Object> inMapForAscDest, boolean inExpectUfvFound) {

    // First, the ASC accepts the WA.
    assertHandlerRunsOk(new HandleAscOrderAccepted(), inMapForAscDest);
    // Unlike performUnorderedLiftAndLanding, this neither checks the initial states nor the WI
    // link; callers assert the UFV position and blocks afterwards.
    assertEcEvent("SUMA", true);
    assertEcEvent("ERTP", true);

    // Second, the ASC lifts the container.
    assertHandlerRunsOk(new HandleAscContainerLiftedUnordered(), inMapForAscDest);
    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
    assertEcEvent("LRTP", true);

    // finally the ASC has put the container down in the yard.
    assertHandlerRunsOk(new HandleUnorderedAscOrderCompleted(), inMapForAscDest);
    assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);

    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
  }

  /**
   * Testing the simple case.
   */
  public void testSuccessfulUnorderedMove() {

    createTestEntities();

    // Destination first, then origin.
    performUnorderedLiftAndLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
        _data.getDestinationPositionEcsFormat(), _data.getOriginPositionEcsFormat()), true);

    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());

    // both of these should be unlocked.
    assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());

    assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());
  }

  /**
   * testing the ufv door direction while UnOrdered move Completed case
   */
  public void testUfvDoorDirectionOnUnorderedMove() {

    createTestEntities();

    startHibernateAtYard1111();

    // Make sure door direction on ufv is set
    UnitFacilityVisit ufv = _data.getUfv();

    // The door direction is set before the move so the orientation captured below is not null.
    ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
    LocPosition ufvPos = ufv.getUfvLastKnownPosition();
    String oldOrientation = ufvPos.getPosOrientation();
    assertNotNull(oldOrientation);
    endHibernate();

    performUnorderedLiftAndLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
        _data.getDestinationPositionEcsFormat(), _data.getOriginPositionEcsFormat()), true);

    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());

    // both of these should be unlocked.
    assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());

    assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());

    // checking the ufv orientation is kept
    startHibernateAtYard1111();

    // Fetched again in a new session; the earlier UFV belongs to a closed session.
    ufv = _data.getUfv();
    ufvPos = ufv.getUfvLastKnownPosition();
    String newOrientation = ufvPos.getPosOrientation();
    assertNotNull(newOrientation);
    // The unordered move must keep the unit's orientation.
    assertEquals(newOrientation, oldOrientation);

    endHibernate();

  }
  /**
   * Testing an unordered move with an invalid origin position, which means no
   * container should be moved. But we still should complete the move.
   */
  public void testUnorderedMoveWithInvalidOriginProvided() {

    createTestEntities();

    // An origin that resolves to no position gives no UFV, so false is expected, but the move
    // still completes.
    performUnorderedLiftAndLanding(
        eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat(), "UNDEFINED"), false);

    // now the container should NOT have been changed since we sent a made-up origin position
    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());

    // the origin should stay unlocked.
    assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());

    // the destination should be temp-blocked.
    assertTempBlockedOrNot(true, _data.getDestinationPositionEcsFormat());

  }

  /**
   * Testing an unordered move with a valid origin position, but two units
   * within that position. So this should be similar to the previous case.
   */
  public void testUnorderedMoveWithMultipleUnitsAtOrigin() {
    final String additionalUnitId = "TEST0000002";
    createTestEntities();

    final String additionalEqIdType = "4200";
    // Create an additional container so that we have multiple containers in one position
    createAdditionalContainerInPos(additionalUnitId, additionalEqIdType, _data.getOrigin());

    // Two units at the origin make the container ambiguous, so no UFV is expected and both
    // positions end temp-blocked.
    performUnorderedLiftAndLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
        _data.getDestinationPositionEcsFormat(), _data.getOriginPositionEcsFormat()), false);

    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());

    // the origin should be temp-blocked.
    assertTempBlockedOrNot(true, _data.getOriginPositionEcsFormat());

    // the destination should be temp-blocked.
    assertTempBlockedOrNot(true, _data.getDestinationPositionEcsFormat());
    // Remove the additional unit.
    startHibernateAtYard1111();

    // Cleanup; createAdditionalContainerInPos purges the unit before creating it, so a skipped
    // cleanup does not block later runs.
    ControlTestUtils.purgeUnit(additionalUnitId);
    endHibernate();
  }

  /**
   * Testing an unordered move with a unit already in the destination pos. The move should
   * still complete to the destination.
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testUnorderedMoveWithAnotherUnitAtDest() throws BizViolation {
    final String additionalUnitId = "TEST0000002";
    createTestEntities();

    final String additionalEqIdType = "4200";
    // Create an additional container in the destination position
    createAdditionalContainerInPos(additionalUnitId, additionalEqIdType, _data.getDestination());

    startHibernateAtYard1111();

    // Mark our primary unit as a powered reefer.
    _data.getUfv().getUfvUnit().updateRequiresPower(true);
    _data.getUfv().getUfvUnit().updateOnPowerStatus(true, true, false);

    endHibernate();

    performUnorderedLiftAndLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
        _data.getDestinationPositionEcsFormat(), _data.getOriginPositionEcsFormat()), true);
    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());

    startHibernateAtYard1111();
    ControlTestUtils.purgeUnit(additionalUnitId);
    endHibernate();
  }

  /**
   * Testing an unordered move from the origin position onto the ASC spreader, followed by an
   * unordered laden move from the spreader to the destination position.
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testUnorderedMoveToSpreaderFollowedByMoveToDestination() throws BizViolation {
    createTestEntities(true);

    ///////////////////////////////////////////////////////////////////////////////
    // 0. Initially, the WA is unknown, and the CHE is Idle
    assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

    // 1. Move onto the spreader:
    // Receive an "ACCEPTED"
    Map<String, Object> map =
        eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "ASCSPREADER.ASC01", _data.getOriginPositionEcsFormat());

    assertHandlerRunsOk(new HandleAscOrderAccepted(), map);

    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

    // assert that we sent out the expected events and aren't over-firing them.
    assertEcEvent("SUMA", true);
    assertEcEvent("ERTP", true);

    assertEcEvent("ERAP", false);

    // 2. Receive notification that we have lifted the container
    assertHandlerRunsOk(new HandleAscContainerLiftedUnordered(), map);

    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

    // Assert that we sent out the appropriate events
    assertEcEvent("LRTP", true);

    final Serializable wiGkey = assertWiLinkedToUnorderedWa();

    assertCheIsCarryingWis(wiGkey);

    assertWiMvhsTimePut(wiGkey, false);

    // 3. Finally, we get notified by the ASC that we have landed
    assertHandlerRunsOk(new HandleUnorderedAscOrderCompleted(), map, true);

    // Landing on the spreader is not a put into the yard, so the CHE still carries the same WI and
    // the put time stays unset.
    assertCheIsCarryingWis(wiGkey);

    assertWiMvhsTimePut(wiGkey, false);

    assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
    // Assert that we sent out the appropriate events
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());
    // Both are unlocked now.
    assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
    assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());

    //////////////////////////////////////////////////////////////////////////////////////
    // 2. the final moving from the spreader to the final position:
    startHibernateAtYard1111();
    // Dispatches a second WA for the laden leg; the states check below shows the carry WA is back
    // to UNKNOWN and the CHE to IDLE.
    _data.dispatchForUnorderedLadenMove();
    endHibernate();

    assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);
    // The spreader is now the origin and the yard destination the target.
    map = eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat(), "ASCSPREADER.ASC01");
    // Receive an "ACCEPTED"
    assertHandlerRunsOk(new HandleAscOrderAccepted(), map);
    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
    assertEcEvent("SUMA", true);

    // 2. Receive notification that we have lifted the container

    assertHandlerRunsOk(new HandleAscContainerLiftedUnordered(), map);

    // The laden leg reuses the work instruction from the first leg instead of creating a new one.
    assertCheIsCarryingWis(wiGkey);

    assertWiMvhsTimePut(wiGkey, false);

    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
    // Assert that we sent out the appropriate events
    assertEcEvent("LRTP", true);

    // 3. Finally, we get notified by the ASC that we have landed
    assertHandlerRunsOk(new HandleUnorderedAscOrderCompleted(), map, true);

    // The put time is set only once the container lands in a yard position.
    assertWiMvhsTimePut(wiGkey, true);

    assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
    // Assert that we sent out the appropriate events
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());
    // Both are unlocked now.
    assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
    assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());
  }

  /**
   * Testing the abort of an unordered move after the lift.
   * @throws BizViolation
   */
  public void testAbortedUnorderedMove() throws BizViolation {

    createTestEntities(true);

    ///////////////////////////////////////////////////////////////////////////////
    // 0. Initially, the WA is unknown, and the CHE is Idle
    assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

    // 0. Receive an "ACCEPTED"
    Map<String, Object> map =
        eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "ASCSPREADER.ASC01", _data.getOriginPositionEcsFormat());
    assertHandlerRunsOk(new HandleAscOrderAccepted(), map);

    // Should be at EMPTYTOROW, waiting for lift
    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

    assertEcEvent("SUMA", true);
    assertEcEvent("ERTP", true);
    assertEcEvent("ERAP", false);

    // 0. Receive notification that we have lifted the container
    assertHandlerRunsOk(
          new HandleAscContainerLiftedUnordered(), map);

    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

    // Assert that we sent out the appropriate events
    assertEcEvent("LRTP", true);
    final Serializable wiGkey = assertWiLinkedToUnorderedWa();
    assertCheIsCarryingWis(wiGkey);
    // 0. Finally, we get notified by the ASC that we have aborted
    assertTaskHandlerExtensionRunsOk("HandleAscOrderAborted", map);

    // After the abort the CHE still carries the WI, but the WA is ABORTED and the CHE has no
    // active WA.
    assertCheIsCarryingWis(wiGkey);

    assertWaCheStates(WaStatusEnum.ABORTED, CheJobStepStateEnum.IDLE);
    startHibernateAtYard1111();
    // The CHE should no longer have an active work assignment.
    WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe());
    assertNull(
        "No active work assignment should exist for " + _data.getCarryCheName() + " but found " + wa,
        wa);
    endHibernate();

  }

  /**
   * Dispatches an ordered move, lifts the container and then aborts the work assignment after
   * the CHE has broken down, leaving the container on the CHE.
   */
  private void setupAscAbortAfterLift() {
    createTestEntities(false);
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);

    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAscOrderSent(), inMap);

    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
    // On accept the ordered WI moves from PLANNED to CARRY_READY.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);

    assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
    // After the lift the WI is CARRY_UNDERWAY.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

    startHibernateAtYard1111();
    // The CHE is put in breakdown before the abort, which leaves the container on the CHE.
    _data.getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
    endHibernate();

    Map<MetafieldId, Serializable> abortAfterLiftParams = new HashMap<MetafieldId, Serializable>();
    abortAfterLiftParams.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());

    // The container has been lifted but not set.
    abortAfterLiftParams.put(EciBizMetafield.ECI_LIFT_TIME, new Date());
    abortAfterLiftParams.put(EciBizMetafield.ECI_SET_TIME, null);

    assertTaskHandlerExtensionRunsOk("HandleAscOrderAborted", handlerInputMap(abortAfterLiftParams));
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
  }

  /**
   * Testing an aborted laden move that is completed by an unordered move from the ASC.
   */
  public void testAbortedLadenMoveCompletedAsUnordered() throws BizViolation {

    setupAscAbortAfterLift();

    // The container is still carried by the ASC; complete it with an unordered laden move.
    startHibernateAtYard1111();

    UnitFacilityVisit ufv = _data.getUfv();
    ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);

    LocPosition ufvPos = ufv.getUfvLastKnownPosition();
    assertNotNull(ufvPos.getPosOrientation());

    // Position on the carrying ASC
    String posOnAsc =
        new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(), _data.getCarryCheGkey(), CarryPositionEnum.UNKNOWN,
            DoorDirectionEnum.UNKNOWN).getPosition();
    _data.dispatchForUnorderedLadenMove();
    endHibernate();

    performUnorderedLadenLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat(),
        posOnAsc), true);

    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

    // the origin should be unlocked, the destination temp-blocked.
    assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());

    // Unlike the other successful unordered moves, the destination is expected to stay
    // temp-blocked after this completion.
    assertTempBlockedOrNot(true, _data.getDestinationPositionEcsFormat());

    startHibernateAtYard1111();

    ufv = _data.getUfv();
    ufvPos = ufv.getUfvLastKnownPosition();
    assertNotNull(ufvPos.getPosOrientation());
    endHibernate();
  }

  public void testCantCompleteAsUnorderedFromSpreaderOfWrongAsc() throws BizViolation {
    setupAscAbortAfterLift();

    // The unordered move starts from the spreader of another ASC than the one carrying the container.
    startHibernateAtYard1111();
    // A second ASC, distinct from the carrying CHE; its spreader position does not match where the
    // container actually is.
    Che anotherAsc = ControlTestUtils.initAscChe("Dummy", "UNASSIGNED");
    String posOnAsc =
        new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(), anotherAsc.getCheGkey(), CarryPositionEnum.UNKNOWN,
            DoorDirectionEnum.UNKNOWN).getPosition();
    _data.dispatchForUnorderedLadenMove();
    endHibernate();

    // The WA still reaches COMPLETED and IDLE inside performUnorderedLadenLanding, yet the
    // container must not move.
    performUnorderedLadenLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat(),
        posOnAsc),false);

    // the container should still be at the origin.
    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());

    // the origin should stay unlocked.
    assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());

    // the destination should be temp-blocked.
    assertTempBlockedOrNot(true, _data.getDestinationPositionEcsFormat());

  }

  /**
   * The ordered move is dispatched but never lifted, so the carry CHE's spreader holds no
   * container even though its position is sent as origin.
   */
  public void testCantCompleteAsUnorderedFromSpreaderIfNoLift() throws BizViolation {
    createTestEntities(false);

    // dispatch an unordered laden move without the container having been lifted
    startHibernateAtYard1111();
    String posOnAsc =
        new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(), _data.getCarryCheGkey(), CarryPositionEnum.UNKNOWN,
            DoorDirectionEnum.UNKNOWN).getPosition();
    _data.dispatchForUnorderedLadenMove();
    endHibernate();

    performUnorderedLadenLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat(),
        posOnAsc),false);

    // the container should still be at the origin.
    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());

    // the origin should stay unlocked.
    assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());

    // the destination should be temp-blocked.
    assertTempBlockedOrNot(true, _data.getDestinationPositionEcsFormat());
  }

  /**
   * Verifying that the weight sent by ASC is updated.
   *
   */

  public void testUpdatingOfMeasuredWeightDuringUnOrderedCompleted() {

    createTestEntities(false);
    // ///////////////////////////////////////////////////////////////////////////////
    // 0. Initially, the WA is unknown, and the CHE is Idle
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // The input map carries a zero measured weight, so the final check proves the stored weight
    // comes from the completion event.
    Map<String, Object> inMap = getExtendedHandlerInputMap(_data.getCarryWaGkey(), UNIT_MEASURED_WEIGHT_ZERO);
    assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // ERTP must not fire before the order is accepted.
    assertEcEvent("IDLE", false);
    assertEcEvent("ERTP", false);
    assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("ERTP", false);
    assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
    assertEcEvent("ERTP", true);
    assertEcEvent("ERAP", false);
    // The lift uses the unordered handler even though an ordered carry WI was dispatched.
    assertHandlerRunsOk(new HandleAscContainerLiftedUnordered(), inMap);
    assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
    // Assert that we sent out the appropriate events
    assertEcEvent("LRTP", true);
    // Completion parameters are built by hand so the measured weight can be supplied; the CHE and
    // container actual positions are both the destination.
    Map<MetafieldId, Serializable> afterAcceptParams = new HashMap<MetafieldId, Serializable>();
    EciPosition originPos = ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), _data.getOriginPositionEcsFormat());
    EciPosition actualPos = ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), _data.getDestinationPositionEcsFormat());
    afterAcceptParams.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
    afterAcceptParams.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, actualPos);
    afterAcceptParams.put(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, originPos);
    afterAcceptParams.put(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, actualPos);
    // Weight in kilograms; 20308 must end up on the unit yard visit.
    afterAcceptParams.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, UNIT_MEASURED_WEIGHT_DURING_LANDED_UNORDERED);
    assertHandlerRunsOk(new HandleUnorderedAscOrderCompleted(), handlerInputMap(afterAcceptParams), true);

    assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
    // Assert that we sent out the appropriate events
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
    checkUnitYardMeasuredWeight(UNIT_MEASURED_WEIGHT_DURING_LANDED_UNORDERED);
  }

  /**
   * testing an unordered move with previously retired and departed units in the origin position.
   */
  public void testSuccessfulUnorderedMoveWhereRetiredAndDepartedUnitsInTargetPosition() {
    createTestEntities();

    // Retired and departed units share the origin with the test unit, yet true is still expected:
    // unlike testUnorderedMoveWithMultipleUnitsAtOrigin, units in these transit states must not
    // count as a second container at the origin.
    sessionForYard1111().invokeRunnable(() -> {
      ControlTestUtils.purgeUnit("RETIREDUNIT01");
      ControlTestUtils.purgeUnit("RETIREDUNIT02");
      UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard("RETIREDUNIT01", "4200", _data.getOrigin());
      UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard("RETIREDUNIT02", "4200", _data.getOrigin());
      assertNotNull(uyv1);
      assertNotNull(uyv2);
      uyv1.getUyvUfv().setFieldValue(InventoryField.UFV_TRANSIT_STATE, UfvTransitStateEnum.S99_RETIRED);
      uyv2.getUyvUfv().setFieldValue(InventoryField.UFV_TRANSIT_STATE, UfvTransitStateEnum.S70_DEPARTED);
    }).throwIfError();

    performUnorderedLiftAndLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
      _data.getDestinationPositionEcsFormat(), _data.getOriginPositionEcsFormat()), true);

    // Assert UFV position in ECS format
    assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());
    // both of these should be unlocked.
    assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
    assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());
  }

  private void assertWiMvhsTimePut(Serializable inWiGkey, boolean inExpectedToBeSet) {
    startHibernateAtYard1111();
    WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
    // Only checks whether the put time is set, not its value.
    assertEquals("Expecting work instruction's move history put time field to be set?"
      , inExpectedToBeSet, wi.getMvhsTimePut() != null);
    endHibernate();
  }

  private void assertNoJspExistForWa(@NotNull final Serializable inWaGkey) {
    sessionForYard1111().invokeRunnable(() -> {
      // Runs in its own session for yard 1111; a new unordered WA must have no job steps.
      assertFalse("No job step should be exist for " + inWaGkey, JobStepProjection.doesJspExistForWa(inWaGkey));
    }).throwIfError();
  }
}
