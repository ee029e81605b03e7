package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import org.jetbrains.annotations.NotNull;

/**
 * Tests for the unladen and laden dispatch validators. Every setup and check runs inside its own
 * startHibernateAtYard1111/endHibernate pair, so data built in one session is reloaded or passed
 * by gkey before the next session uses it.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

    
    private Che _agv4;
    
    private Che _ash1;
    
    public void testDispatchValidationAgvWiPosIsStackPosition() throws BizViolation {
        
        /////////////////////////////////////////
        // Test 1: planned wi
        // SETUP
        /////////////////////////////////////////
        
     // Create a Basic TZ block and sections
        String tzBlockName = "15TZ";
        String tzYardSlot = "15041";
        String tzStackSlot = "150411.1";

        startHibernateAtYard1111();
        StackBlock block = YardTestUtils.findOrCreateStackBlock(tzBlockName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        // The block, sections and stacks are committed in a session of their own, so the later
        // sessions can resolve slot names like "15041" and "150411.1" into yard bins.
        YardTestUtils.createOrUpdateSectionsAndStacks(block, 21, 21, 1, 5,
            YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        endHibernate();

        // One mock CHE is reused for every case. Each case builds a fresh MockWorkInstruction, so
        // the move stage and positions never carry over from the previous case.
        MockChe che = new MockChe(_agv4);
        
        // Position at block level
        // Expectation: Should fail
        startHibernateAtYard1111();
        LocPosition startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzBlockName, null, EquipBasicLengthEnum.BASIC20, true);
        // The expected bin level is asserted before validating, so a failure here means the test
        // premise broke, not the validator. A block name gives level 2, a section slot level 3 and
        // a stack slot level 4. Only the level 4 position is expected to pass.
        assertTrue(2L == startLoc.getPosBin().getBinLevel());
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        // The rule under test is that the from and to positions must be at stack level. A block
        // level position has to be rejected even though it lies in the same TZ block.
        validateUnladenDispatchFailure(che, wi);
        endHibernate();

        // Position at section level
        // Expectation: Should fail
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzYardSlot, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(3L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();

        // Position at stack level
        // Expectation: Should pass
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackSlot, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(4L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchSuccess(che, wi);
        endHibernate();

        ////////////////////////////////////////////
        // Test 2: same checks with the carry underway
        ////////////////////////////////////////////
        
        
        // Position at block level
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzBlockName, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(2L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();

        // Position at section level
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzYardSlot, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(3L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();

        // Position at stack level
        // Expectation: Should pass
        startHibernateAtYard1111();
        startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackSlot, null, EquipBasicLengthEnum.BASIC20, true);
        assertTrue(4L == startLoc.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchSuccess(che, wi);
        endHibernate();       
        
    }
    
    public void testRtgDispatchOriginAndDestIsYardStack() throws BizViolation {
      initiateTestDispatchOriginAndDestIsYardStack(CheKindEnum.RTG);
    }
    
    public void testRmgDispatchOriginAndDestIsYardStack() throws BizViolation {
      initiateTestDispatchOriginAndDestIsYardStack(CheKindEnum.RMG);
    }
    
    /**
     * Shared body for the RTG and RMG variants. The CHE kind is switched on the mock, so the
     * result depends on the kind and not on the CHE it was built from.
     */
    private void initiateTestDispatchOriginAndDestIsYardStack(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {
      
      // Create a Basic TZ block and sections
      String tzBlockName = "15TZ";
      String tzYardSlot = "15041";
      String tzStackSlot = "150411.1";
      LocPosition toPos;

      startHibernateAtYard1111();
      StackBlock block = YardTestUtils.findOrCreateStackBlock(tzBlockName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
      YardTestUtils.createOrUpdateSectionsAndStacks(block, 21, 21, 1, 5,
          YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
      endHibernate();

      MockChe che = new MockChe(_agv4);
      che.setCheKindEnum(inCheKindEnum);
      startHibernateAtYard1111();
      // Create the stack position
      LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackSlot, null, EquipBasicLengthEnum.BASIC20, true);
      // Destination at block level
      toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzBlockName, null, EquipBasicLengthEnum.BASIC20, true);
      assertTrue(2L == toPos.getPosBin().getBinLevel());
      // Only the to-position is set, and each check expects the destination-specific key
      // DISPATCH_VALIDATE_DESTINATION_NOT_YARD_STACK rather than just any failure.
      MockWorkInstruction wi = new MockWorkInstruction();
      wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
      wi.setWiToPosition(toPos);
      assertSpecificError(validateDispatch(_unladenDispatchValidator, che, wi), ControlPropertyKeys.DISPATCH_VALIDATE_DESTINATION_NOT_YARD_STACK);
      endHibernate();

      // Destination at section level
      // Expectation: Should fail
      startHibernateAtYard1111();
      toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzYardSlot, null, EquipBasicLengthEnum.BASIC20, true);
      assertTrue(3L == toPos.getPosBin().getBinLevel());
      wi = new MockWorkInstruction();
      wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
      wi.setWiToPosition(toPos);
      assertSpecificError(validateDispatch(_unladenDispatchValidator, che, wi), ControlPropertyKeys.DISPATCH_VALIDATE_DESTINATION_NOT_YARD_STACK);
      endHibernate();
    }

    public void testDispatchValidationAscWiPosIsStackPosition() throws BizViolation {
        // Create a Basic ASC block (15ASC)
        String ascBlockName = "15ASC";
        String sectionFrom = "15024";
        String sectionTo = "15032";

        startHibernateAtYard1111();
        ControlTestUtils.initAscBlock(ascBlockName);
        endHibernate();

        MockChe che = new MockChe(_agv4);
        // Same block and section level checks as the TZ test, here against an ASC block and an ASC
        // CHE. Both cases are expected to fail.
        che.setCheKindEnum(CheKindEnum.ASC);
        
        // Set wi from and to positions at block level
        // Expect fail
        startHibernateAtYard1111();
        LocPosition startLoc = LocPosition.createYardPosition(ContextHelper.getThreadYard(), ascBlockName, null,
            EquipBasicLengthEnum.BASIC20, true);
        assertTrue(2L == startLoc.getPosBin().getBinLevel());
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiFromPosition(startLoc);
        wi.setWiToPosition(startLoc);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();
        
        // Set wi from and to positions at section level
        // Expect fail
        startHibernateAtYard1111();
        LocPosition fromSectionPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), sectionFrom, null,
            EquipBasicLengthEnum.BASIC20, true);
        LocPosition toSectionPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), sectionTo, null,
            EquipBasicLengthEnum.BASIC20, true);
        assertTrue(3L == fromSectionPos.getPosBin().getBinLevel());
        assertTrue(3L == toSectionPos.getPosBin().getBinLevel());
        wi = new MockWorkInstruction();
        wi.setWiFromPosition(fromSectionPos);
        wi.setWiToPosition(fromSectionPos);
        validateUnladenDispatchFailure(che, wi);
        endHibernate();
    }
    
    public void testDispatchValidationWqActive() throws BizViolation {
        // Create an inactive work queue
        startHibernateAtYard1111();
        WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), "DISPWQ");
        assertNotNull(wq);
        // The queue is committed as inactive before any validation runs.
        wq.setActive(false);
        endHibernate();

        MockChe che = new MockChe(_agv4);
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiWorkQueue(wq);
        // Initially the work queue is inactive and the CHE is not a QC should fail
        validateUnladenDispatchFailure(che, wi);

        // Let's change the CHE to QC type should pass.
        che.setCheKindEnum(CheKindEnum.QC);
        validateUnladenDispatchSuccess(che, wi);

        // Let's activate the work queue and change the Che to AGV, should pass
        startHibernateAtYard1111();
        // The queue from the earlier session is reloaded by gkey before it is changed, and then
        // reassigned to the WI so that the WI sees the active flag.
        wq = (WorkQueue) _hibernateApi.load(WorkQueue.class, wq.getWqGkey());
        wq.setActive(true);
        wi.setWiWorkQueue(wq);
        endHibernate();
        che.setCheKindEnum(CheKindEnum.AGV);
        // With an active queue, the unladen dispatch passes for both AGV and QC.
        validateUnladenDispatchSuccess(che, wi);

        // In case of QC, this should still pass.
        che.setCheKindEnum(CheKindEnum.QC);
        validateUnladenDispatchSuccess(che, wi);
    }
    
    public void testLadenDispatchForInactiveWq() throws BizViolation {
        // Create an inactive work queue
        startHibernateAtYard1111();
        WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), "DISPWQ");
        assertNotNull(wq);
        wq.setActive(false);
        endHibernate();

        MockChe che = new MockChe(_agv4);
        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setWiWorkQueue(wq);
        
        // Laden dispatch should pass even though the work queue is inactive.
        validateLadenDispatchSuccess(che, wi);
        startHibernateAtYard1111();
        wq = (WorkQueue) _hibernateApi.load(WorkQueue.class, wq.getWqGkey());
        wq.setActive(true);
        wi.setWiWorkQueue(wq);
        endHibernate();

        validateLadenDispatchSuccess(che, wi);
    }
    
    public void testRejectLadenAshDestinationNotTZ() throws BizViolation {

        // Che is Ash
        MockChe che = new MockChe(_ash1);
        // Work Instruction is to a regular yard position
        MockWorkInstruction wi = new MockWorkInstruction();
        // Create the ASC block.
        startHibernateAtYard1111();
        ControlTestUtils.initAscBlock("A15");
        // Create a destination position that is not a TZ.
        LocPosition toSectionPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "A10217", null,
            EquipBasicLengthEnum.BASIC20, true);
        // The destination lies in an ordinary ASC block, not a transfer zone. A laden ASH carry WI
        // is only accepted toward a TZ.
        wi.setWiToPosition(toSectionPos);
        endHibernate();

        // Dispatch should fail, since Ash carry wi's can only be to TZ.
        validateLadenDispatchFailure(che, wi);
    }
    
    public void testAcceptLadenAshDestinationTZ() throws BizViolation {

        // Che is ASH
        MockChe che = new MockChe(_ash1);
        // Create a TZ block.
        String tzBlockName = "14TZ";
        String tzYardSlot = "140411";
        String tzStackSlot = "140421.1";
        MockWorkInstruction wi2 = new MockWorkInstruction();
        startHibernateAtYard1111();
        // purge the stack status entities first
        YardTestUtils.purgeStackStatusEntities(tzYardSlot);
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(tzBlockName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        YardTestUtils.createOrUpdateSectionsAndStacks(tz, 21, 21, 1, 5,
            YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackSlot, null,
            EquipBasicLengthEnum.BASIC20, true);
        // Guards the premise that this slot is a transfer zone. Without it, a setup change could
        // make the success check pass or fail for the wrong reason.
        assertTrue("Position " + pos + " is not a TZ as expected.", pos.isTransferZone());
        wi2.setWiToPosition(pos);
        endHibernate();

        // Dispatch should succeed, the ASH is laden and is moving to a TZ
        validateLadenDispatchSuccess(che, wi2);
    }

    
    public void testRejectAgvAlreadyHasActiveWa() throws BizViolation {
        startHibernateAtYard1111();

        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();

        endHibernate();

        startHibernateAtYard1111();

        // Give the carry CHE an accepted drive instruction work assignment
        String diPosSlot = "020423.1";
        LocPosition diPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "020423.1", null,
            EquipBasicLengthEnum.BASIC20, true);
        WorkAssignment diWa = ControlTestUtils.dispatchDriveInstruction(testData.getCarryCheName(), diPos,
            DriveInstructionTypeEnum.REPOSITION);
        // A newly dispatched drive instruction starts as UNKNOWN. It is forced to ACCEPTED so the
        // carry CHE holds an active work assignment before the unit assignment is validated.
        assertEquals("WA status ", WaStatusEnum.UNKNOWN, diWa.getWorkassignmentStatusEnum());
        diWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        endHibernate();

        startHibernateAtYard1111();

        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyvGkey(),
            testData.getCarryWi().getWiToPosition());

        // The WI targets the carry WI's own destination, so the only expected rejection is the
        // existing work assignment, not the position.
        WorkInstruction agvWi = ControlTestUtils.getControlManager().findOrCreateWIForCheUnitAssignment(
            cheUnitAssignment, testData.getCarryChe());
        assertNotNull(agvWi);

        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getCarryChe(), agvWi);
        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());

        endHibernate();
    }
    
    public void testTzDeckingNotDoneForRoadMoves() throws BizViolation{
      Serializable uyvGkey = null;
      WorkInstruction wi = null;
      Che asc = null;
      startHibernateAtYard1111();
      try {
      UnitFacilityVisit ufv = null;
      // Clean up units left by earlier runs
      InventoryTestUtils.purgeUnitsByEqId("DVAL0000001");
      ControlTestUtils.initAscBlockAndChe("01ASC","01WS", "01LS", "DVAL01");

      UnitYardVisit uyv = ControlTestUtils.createUnitInYard("DVAL0000001", "4200", "010281.1");
      ufv = uyv.getUyvUfv();
      assertNotNull(ufv);
      assertNotNull(uyv);
      uyvGkey = uyv.getUyvGkey();

      wi = ControlTestUtils.planUnitReceival(uyv, "010324.1");
      assertNotNull(wi);
      assertNotNull(wi.getWiToPosition());
      // Refresh uyv, after getting moves.
      _hibernateApi.refresh(uyv);
      asc = ControlTestUtils.findOrCreateChe("DVAL01", CheKindEnum.ASC, null, null);
      asc.setCheStatusEnum(CheStatusEnum.WORKING);
      assertNotNull(asc);
      } finally {
        endHibernate();
      }
      startHibernateAtYard1111();
      try {
        // uyvGkey, wi and asc come from the previous session and are used across the session
        // boundary.
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyvGkey, wi.getWiToPosition());
        // The planned WI should be returned rather than a new one
        WorkInstruction newWi = ControlTestUtils.getControlManager().findOrCreateWIForCheUnitAssignment(
            cheUnitAssignment, asc);
        // Equality shows that findOrCreateWIForCheUnitAssignment returned the planned receival WI.
        // For this road move no extra TZ decking WI is created.
        assertEquals("There shouldnt be a new WorkInstruction created by TZ Decking." , wi ,newWi);
      } finally {
        endHibernate();
      }

    }
    
    public void testDispatchLadenAgvHasActiveWa() throws BizViolation {

        startHibernateAtYard1111();

        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();

        endHibernate();

        startHibernateAtYard1111();

        // Dispatch the unladen carry wi first
        testData.dispatchCarryWi();

        testData.arriveAgvAtAscToLoad();
        testData.completeAscLoadContainerOnAgv();

        endHibernate();

        startHibernateAtYard1111();
        // Dispatch the laden wi
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(
            testData.getCarryWaFromWi(), true);
        assertNotNull(newWorkAssignment);
        endHibernate();

        startHibernateAtYard1111();

        BizViolation bv = _ladenDispatchValidator.validateDispatch(testData.getCarryChe(),
            testData.getCarryWi());

        assertEquals("Expected Error message ",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());

        endHibernate();
    }
    
    public void testRejectAscAlreadyHasActiveWa() throws BizViolation{

        // Prepare the yard for test
        startHibernateAtYard1111();
        BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();
        testData.reset();

        // Create a second job for another unit, using the same CHEs.
        BasicIntraBlockJobTestData anotherTestData = new BasicIntraBlockJobTestData();
        anotherTestData.setUnitId("TEST0000002"); // Change the unitId
        anotherTestData.setCarryCheName("ASC01");
        anotherTestData.setOrigin("010141.1");
        anotherTestData.setDestination("010281.1");
        // The second job reuses the first job's fetch, carry and put CHE gkeys, so both jobs
        // compete for the same carry CHE.
        anotherTestData.initUnits(testData.getFetchCheGkey(), testData.getCarryCheGkey(), testData.getPutCheGkey());
        endHibernate();

        // Dispatch the carry wi of the first job.
        startHibernateAtYard1111();

        WorkAssignment wa = testData.dispatchCarryWi();
        assertNotNull(wa);
        // The freshly dispatched assignment starts as UNKNOWN, which already counts as active.
        assertEquals("WorkAssignment Status ", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
        endHibernate();

        startHibernateAtYard1111();
        // Dispatch - should fail when an active WA exists.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());

        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());

        // Start changing the statuses of the work assignment which we previously dispatched.
        advanceWaStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
        endHibernate();

        startHibernateAtYard1111();
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());

        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());
        advanceWaStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
        endHibernate();

        startHibernateAtYard1111();
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());
        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());
        advanceWaStatus(wa, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);
        endHibernate();

        startHibernateAtYard1111();
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());
        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());
        advanceWaStatus(wa, WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_REJECTION);
        endHibernate();

        startHibernateAtYard1111();
        // We have a WA, hence validation should fail
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());
        assertEquals("Expected Property Key",
            ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, bv.getMessageKey());
        advanceWaStatus(wa, WaStatusEnum.PENDING_REJECTION, WaStatusEnum.REJECTED);

        // Delete the carry wi of the first job
        _hibernateApi.delete(testData.getCarryWi());
        endHibernate();

        startHibernateAtYard1111();
        // The WA is rejected, hence validation should pass
        bv = _unladenDispatchValidator.validateDispatch(anotherTestData.getCarryChe(),
            anotherTestData.getCarryWi());
        assertNull("No BizViolation Expected, but got " + bv, bv);
        endHibernate();
    }
    
    public void testDispatchAscFromTzToAnotherTz() throws BizViolation {
      
      startHibernateAtYard1111();

      BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
      testData.initYardAndChes();
      
      ControlTestUtils.purgeUnit(testData.getUnitId());
      
      UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOriginTzPosition());
      Serializable wiGkey = ControlTestUtils.planUnitYardMove(uyv, testData.getDestinationTzPosition()).getWiGkey();
      
      endHibernate();
      startHibernateAtYard1111();
      
      // The WI is reloaded by gkey in the new session, because the instance planned in the
      // previous session belongs to that session.
      WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
      
      assertTrue("WorkInstruction from position should be a TZ position", wi.getWiFromPosition()
          .isWatersideTransferPoint());
      assertTrue("WorkInstruction to position should be a TZ position", wi.getWiToPosition()
          .isWatersideTransferPoint());
      // Fetching from one waterside TZ to another is expected to be rejected because the two
      // positions are not in the same stowage block.
      BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), wi);

      assertEquals("Expected Error message ",
          ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK, bv.getMessageKey());

      endHibernate();
    }
    
    public void testDispatchRtgFromTzToAnotherTz() throws BizViolation {
      initiateTestDispatchFromTzToAnotherTz(CheKindEnum.RTG);
    }

    public void testDispatchRmgFromTzToAnotherTz() throws BizViolation {
      initiateTestDispatchFromTzToAnotherTz(CheKindEnum.RMG);
    }

}
