package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import java.util.Arrays;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Validator tests for asc and AGV dispatch at wheeled, straddle and cantilever transfer positions,
 * built on the double-decking data from the parent class.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

  private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);

  /**
   * Check if another asc is dispatched to the same transfer point only after the current wi has moved out of the transfer point.
   *
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testAnotherAscIsDispatchedToSameTransferPoint() throws BizViolation {
    // The data is set up before the session starts; each test then rehydrates the entities from
    // the stored gkeys.
    DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
    LOGGER.debug("test data created");
    assertNotNull(testData);

    try {
      startHibernateAtYard1111();
      // This test runs under the TESTING data source; the other tests in this class use
      // AUTOMATION.
      ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

      //
      // Get hold of some entities containing the sample data.
      //

      WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
      WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());


      WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();


      LocPosition wheelTzPos1 = LocPosition.createYardPosition(getYrd1111(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);

      LocPosition straddleTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition straddleTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001003.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition straddleTzPos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001005.1", null, EquipBasicLengthEnum.BASIC20, true);

      LocPosition clTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition clTzPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0012.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition clTzPos3 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0013.1", null, EquipBasicLengthEnum.BASIC20, true);

      Che asc1 = Che.hydrate(testData.getAsc1Gkey());
      Che.hydrate(testData.getAsc2Gkey());

      WorkInstruction transferWi1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, wheelTzPos1, true);

      BizViolation violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi1.getWiGkey());
      assertNoViolation(violation);
      // Flushing writes the first transfer WI out before the second is planned to the same
      // position, so later queries in this session see it.
      HibernateApi.getInstance().flush();

      // Now the 2nd 20ft wi is planned for same transfer position.
      // but there would now be a double-deck stack at the same transfer position.
      WorkInstruction transferWi2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, wheelTzPos1, true);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      assertNoViolation(violation);


      //
      // Case 1.
      // Now dispatch to both these 20ft wis to transer zone positions.
      //

      // Dispatch fetch to the 1st asc to one transfer wi.
      WorkAssignment ascWa = dispatchFetchWi(transferWi1, asc1);


      // Now try to dispatch second asc to the 2nd wi
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      // This second asc cannot try to take the 2nd wi since the first asc is engaged with wheel transfer poisiton.
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // asc1 now holds a fetch at the wheeled transfer position shared by both WIs, so asc2's
      // claim on the second WI must be rejected.
      assertViolation(violation);

      // Cancelling asc1's assignment clears the engagement, so each later case starts with no asc
      // dispatched.
      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));

      //
      // Case 2. Both wis are moved to the same straddle transfer position.
      //

      // Move the first wi to a straddle transfer position.
      transferWi1.updateWiPosition(straddleTzPos1);


      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi1.getWiGkey());
      assertNoViolation(violation);
      HibernateApi.getInstance().flush();

      // Now the 2nd asc is trying to dispatch to second 20ft wi
      transferWi2.updateWiPosition(straddleTzPos1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      assertNoViolation(violation);

      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      // Now an asc is already engaged at the tz position and only one asc is expected at theat point.
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // Same rule as at the wheeled position: both WIs share S001001, so a second asc may not
      // claim while asc1 is engaged.
      assertViolation(violation);

      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));


      //
      // Case 3.
      // Widen the gap between the asc's. Move the second asc to a diff straddle transfer positon.
      //

      transferWi2.updateWiPosition(straddleTzPos2);
      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // S001001 and S001003 count as too close: with asc1 fetching at S001001, the claim on the WI
      // at S001003 must still fail.
      assertViolation(violation);

      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));


      // Try to dispatch to the location where the remote end of the straddle movment is to be achieved.
      transferWi2.updateWiPosition(straddleTzPos3);
      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // Moved two slots further, S001001 against S001005, the unladen dispatch validator for asc2
      // must pass while asc1 still holds its fetch.
      assertNoViolation(violation);
      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));



      //
      // Case 4. Now the asc are engaged at the cantilever transfer point and there is a double stack.
      //

      transferWi1.updateWiPosition(clTzPos1);

      // Now the first wi is at the cantilever tz position.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi1.getWiGkey());
      assertNoViolation(violation);
      HibernateApi.getInstance().flush();

      // Now the 2nd asc is trying to dispatch to second 20ft wi
      transferWi2.updateWiPosition(clTzPos1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      assertNoViolation(violation);

      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());

      // Now an asc is already engaged at the tz position and only one asc is expected at theat point.
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // Both WIs share C0011, so asc2's claim must fail while asc1 holds the fetch there.
      assertViolation(violation);

      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));


      //
      // Case 5. Widen the gap between the asc's. Move the second asc to a diff cantilever transfer positon.
      //

      transferWi2.updateWiPosition(clTzPos2);
      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // The cantilever case mirrors the straddle one: asc1 fetching at C0011 must still block a
      // claim on the neighbouring C0012.
      assertViolation(violation);

      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));


      transferWi2.updateWiPosition(clTzPos3);
      ascWa = dispatchFetchWi(transferWi1, asc1);
      violation = runUnladenDispatchValidator((Long) testData.getAsc2Gkey(), null, transferWi2.getWiGkey());
      // C0011 against C0013 is far enough apart that the unladen dispatch validator for asc2 must
      // pass.
      assertNoViolation(violation);
      cancelWorkAssignment(ascWa, asc1, Arrays.asList(transferWi1));



      //
      // Cae 6. Try dispatching agvs to these secondary planned 20ft wis
      //


      // Dispatch Discharge WIs of laden containers
      WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
      WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi2Gkey());

      // Create straddle transfer for this and assume stacked at the straddle tz
      WorkInstruction transferDisch1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPos1, false);
      WorkInstruction transferDisch2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi2, transferQueue, straddleTzPos2, false);

      // Dispatch these wis to AGV
      Che agv1 = Che.hydrate(testData.getAgv1Gkey());
      Che agv2 = Che.hydrate(testData.getAgv2Gkey());

      // Both discharge WIs ride on agv1 under a single work assignment.
      WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(dischWi1, dischWi2), agv1);


      // The agv arrives at the asc to unload.
      completeAgvArriveAtAscToUnload(itvWa);

      // The unladen check for asc1 must pass once the AGV has arrived at the asc, before it is
      // unloaded.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferDisch1.getWiGkey());
      assertNoViolation(violation);




      // The agv is unloaded at the asc.
      completeAgvUnloadedAtAsc(itvWa);

      // It must still pass after the AGV has been unloaded at the asc.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferDisch1.getWiGkey());
      assertNoViolation(violation);


      // second wi1 is on a diff straddle transfer position. the asc can be dispatched to it.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferDisch2.getWiGkey());
      assertNoViolation(violation);


      transferWi1.updateWiPosition(straddleTzPos3);

      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi1.getWiGkey());
      assertNoViolation(violation);



      ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

      // Move the discharge units back to their arrive positions.
      // Prepare for the next set of tests.

      dischWi1.getWiUfv().moveOrCorrectPosition(dischWi1.getWiUfv().getUfvArrivePosition(), null);
      // The discharge units go back to their arrive positions so their stacks at S001001 and
      // S001003 do not affect the checks that follow.
      dischWi2.getWiUfv().moveOrCorrectPosition(dischWi2.getWiUfv().getUfvArrivePosition(), null);
      HibernateApi.getInstance().flush();

      transferWi1.updateWiPosition(straddleTzPos1);
      transferWi2.updateWiPosition(straddleTzPos2);
      // A COMPLETE WI whose unit already sits at S001001 must not block asc1 from the planned WI
      // at S001003.
      transferWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
      UnitFacilityVisit transferWi1Ufv = transferWi1.getWiUfv();
      transferWi1Ufv.moveOrCorrectPosition(straddleTzPos1, null);


      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
      assertNoViolation(violation);


      itvWa = predispatchCarryWis(Arrays.asList(loadWi1, loadWi2), agv2);
      // A predispatched AGV carrying both load WIs must not block asc1 either.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
      assertNoViolation(violation);

      // agv2's work is cancelled before it is dispatched again for real, so the two variants do
      // not overlap.
      cancelWorkAssignment(itvWa, agv2, Arrays.asList(loadWi1, loadWi2));

      itvWa = dispatchCarryWis(Arrays.asList(loadWi1, loadWi2), agv2);
      // A fully dispatched AGV must not block it, any more than the predispatched one above did.
      violation = runUnladenDispatchValidator((Long) testData.getAsc1Gkey(), null, transferWi2.getWiGkey());
      assertNoViolation(violation);

      cancelWorkAssignment(itvWa, agv2, Arrays.asList(loadWi1, loadWi2));


      // Move the unit back to a yard position for further tests.
      transferWi1.updateWiMoveStage(WiMoveStageEnum.PLANNED);
      // Uses the unit's own basic length instead of BASIC20 when building the yard slot.
      LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "AD0251.1",
              null, transferWi1Ufv.getBasicLength(), true);
      transferWi1Ufv.moveOrCorrectPosition(yardPosition,null);
      HibernateApi.getInstance().flush();

    } finally {
      // Ending the session in finally closes it even when an assertion fails part-way through.
      endHibernate();
    }
  }

  /**
   * 1. first vessel asc has intra-block pre-dispatched jobs to straddle/cl tp with wi queue = load-20ft.
   *
   * 2. However, asc is also assigned a vessel load 20ft job.
   *
   * 3. At the time of arrival of asc, validation should not fail due to this intrablock wi at straddle tp, as this is
   * predispatched wi, that is, its not been actually allocated the asc.
   *
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testAscIntraMoveNotStoppedDueToClaimValidation() throws BizViolation {
    DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
    LOGGER.debug("test data created");
    assertNotNull(testData);

    try {
      startHibernateAtYard1111();
      ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

      //
      // Get hold of some entities containing the sample data.
      //

      WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
      WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());

      // Clearing twinning makes each load WI a single 20ft move, so neither one is validated as
      // half of a twin.
      loadWi1.updateWiTwinWith(TwinWithEnum.NONE);
      loadWi2.updateWiTwinWith(TwinWithEnum.NONE);

      HibernateApi.getInstance().flush();


      WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

      LocPosition clTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);

      Che agv1 = Che.hydrate(testData.getAgv1Gkey());
      Che.hydrate(testData.getAgv2Gkey());

      TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, clTzPos1, true);
      LocPosition yardPos = LocPosition.createYardPosition(getYrd1111(), "AD0231.1", null, EquipBasicLengthEnum.BASIC20, true);
      WorkInstruction transferLoad2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, clTzPos1, true);

      // This transfer plan is built from the transfer WI, not the load WI, giving an intra-block
      // move from C0011 to yard slot AD0231.
      WorkInstruction wiForIntrablockMove = TransferZoneWorkInstructionProvider.createTransferPlanForWi(transferLoad2, transferQueue, yardPos, true);

      // CARRY_UNDERWAY puts the intra-block move in progress, so the laden validator below sees it
      // as the asc's active job.
      wiForIntrablockMove.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

      dispatchCarryWis(Arrays.asList(loadWi1), agv1);



      // agv1 is dispatched to loadWi1 at the same cantilever C0011, yet the laden check for asc1
      // on the intra-block move must not fail.
      BizViolation violation = runLadenDispatchValidator((Long) testData.getAsc1Gkey(), null, wiForIntrablockMove.getWiGkey());
      assertNoViolation(violation);

    } finally {
      endHibernate();
    }
  }

  /**
   * 1. The vessel jobs are position in positions such that they are predispatched only to existing asc, that is, only after the config change has been made.
   *
   * 2. after the zone change is made and asc is deployed, then, insert an actual vessel job (and assign to actual agv , not the machine)
   *
   * 3. spawn another vessel job at tp diff than the spawned at step 2
   *
   * 4. dispatch the agv to step 3 but, do not deploy asc yet.
   *
   * 5. Now the asc is deployed to new zone.
   *
   * 6. asc arrives. agv position is at job of step 3 location
   * validation should not be triggered for agv as the actual job for which agv is dispacthed is not yet assigned to asc.
   *
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testAscDispatchToNonAdjacentCantileverTpNotStoppedDueToClaimValidationNew() throws BizViolation {
    DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
    assertNotNull(testData);

    try {
      startHibernateAtYard1111();
      ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);


      WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
      WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());

      loadWi1.updateWiTwinWith(TwinWithEnum.NONE);
      loadWi2.updateWiTwinWith(TwinWithEnum.NONE);

      HibernateApi.getInstance().flush();


      WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

      LocPosition clTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0011.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition clTzPos4 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C0019.1", null, EquipBasicLengthEnum.BASIC20, true);

      HibernateApi.getInstance().flush();


      Che agv1 = Che.hydrate(testData.getAgv1Gkey());
      Che agv2 = Che.hydrate(testData.getAgv2Gkey());


      // C0011 and C0019 are far apart, unlike the neighbouring C0011 and C0012 in the first test.
      WorkInstruction transferLoad1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, clTzPos1, true);
      WorkInstruction transferLoad2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, clTzPos4, true);


      HibernateApi.getInstance().flush();

      // Dispatch the agvs to the load wis.
      WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(loadWi1), agv1);
      assertNotNull(itvWa);
      // Each dispatch is flushed before the next one, so the second dispatch sees the first.
      HibernateApi.getInstance().flush();
      WorkAssignment itvWa2 = dispatchCarryWis(Arrays.asList(loadWi2), agv2);
      assertNotNull(itvWa2);
      HibernateApi.getInstance().flush();


      LOGGER.debug("Planned WI transferLoad1 : " + transferLoad1.describeWiInclDispatchStateInfo());
      LOGGER.debug("Planned WI transferLoad2 : " + transferLoad2.describeWiInclDispatchStateInfo());
      LOGGER.debug("Dispatched WI loadWi1 : " + loadWi1.describeWiInclDispatchStateInfo()
              + " to AGV " + agv1 + " resulting in WA " + itvWa + " : ecs state " + loadWi1.getWiEcStateItvDispatch());
      LOGGER.debug("Dispatched WI loadWi2 : " + loadWi2.describeWiInclDispatchStateInfo()
              + " to AGV " + agv2 + " resulting in WA " + itvWa2 + " : ecs state " + loadWi2.getWiEcStateItvDispatch());

      // The claim validation of the second asc must not fail due to the dispatched agvs.
      BizViolation violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferLoad2.getWiGkey());
      // The two dispatched AGVs alone must not make asc2's claim on the transfer at C0019 fail.
      assertNoViolation(violation);

    } finally {
      endHibernate();
    }
  }


  /**
   * Checks which stacks count as being of interest at a wheeled transfer position when AGVs are
   * dispatched to neighbouring wheeled positions.
   */
  public void testStackOfInterestForWheeledTransferPosition() throws BizViolation {
    DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
    assertNotNull(testData);

    try {
      startHibernateAtYard1111();
      ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);


      WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
      WorkInstruction loadWi2 = WorkInstruction.hydrate(testData.getLoadWi2Gkey());

      loadWi1.updateWiTwinWith(TwinWithEnum.NONE);
      loadWi2.updateWiTwinWith(TwinWithEnum.NONE);

      HibernateApi.getInstance().flush();


      WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

      LocPosition wheelTzPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WD0011.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition wheelTzPos4 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WD0012.1", null, EquipBasicLengthEnum.BASIC20, true);

      HibernateApi.getInstance().flush();


      Che agv1 = Che.hydrate(testData.getAgv1Gkey());
      Che agv2 = Che.hydrate(testData.getAgv2Gkey());


      // WD0011 and WD0012 are neighbouring wheeled transfer positions.
      WorkInstruction transferLoad1 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, wheelTzPos1, true);
      WorkInstruction transferLoad2 = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi2, transferQueue, wheelTzPos4, true);


      HibernateApi.getInstance().flush();

      // Dispatch the agvs to the load wis.
      WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(loadWi1), agv1);
      assertNotNull(itvWa);
      HibernateApi.getInstance().flush();
      WorkAssignment itvWa2 = dispatchCarryWis(Arrays.asList(loadWi2), agv2);
      assertNotNull(itvWa2);
      HibernateApi.getInstance().flush();


      LOGGER.debug("Planned WI transferLoad1 : " + transferLoad1.describeWiInclDispatchStateInfo());
      LOGGER.debug("Planned WI transferLoad2 : " + transferLoad2.describeWiInclDispatchStateInfo());
      LOGGER.debug("Dispatched WI loadWi1 : " + loadWi1.describeWiInclDispatchStateInfo()
              + " to AGV " + agv1 + " resulting in WA " + itvWa + " : ecs state " + loadWi1.getWiEcStateItvDispatch());
      LOGGER.debug("Dispatched WI loadWi2 : " + loadWi2.describeWiInclDispatchStateInfo()
              + " to AGV " + agv2 + " resulting in WA " + itvWa2 + " : ecs state " + loadWi2.getWiEcStateItvDispatch());

      BizViolation violation = runTransferClaimValidator((Long) testData.getAsc2Gkey(), null, transferLoad2.getWiGkey());
      // Queried only after the claim validator has run for asc2, so it reflects the validator
      // context as that run left it.
      List<IPositionable> positionables = _compositeValidatorContext.findPositionableForPosition(wheelTzPos4);

      // WD0011 and WD0012 sit next to each other and both carry dispatched AGV work, yet only one
      // positionable may be found at WD0012.
      assertEquals("Only Reservation Stack should be stack of interest", 1, positionables.size());
      assertNoViolation(violation);

    } finally {
      endHibernate();
    }
  }

}
