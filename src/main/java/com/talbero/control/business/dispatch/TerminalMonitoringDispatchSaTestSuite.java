/*
 * Integration tests that check when a CHE_DISPATCH_ERROR service event is left unacknowledged and
 * when it is acknowledged. The ASC cases use moves read from spreadsheet models, and the AGV cases
 * use the shared interblock job test data. Each test seeds data, wraps each step in its own
 * startHibernateAtYard1111/endHibernate pair, and provokes a dispatch through the CHE dispatcher
 * run or a direct control dispatcher call. The refusal comes from a unit hold, an inactive work
 * queue, a blocked stack or another condition, and many tests then remove that condition and
 * dispatch or revert again. Entity keys usually carry state from one session to the next and are
 * rehydrated there. The private helpers query unacknowledged events by primary entity and related
 * entity, and setStackStatusForBin writes stack status chars for one bin.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

//--------------------------------------------------------------------------
public class TerminalMonitoringDispatchSaTestSuite extends BaseAscDataTestCase
{
    //----------------------------------------------------------------------
    /* Constructor taking the name of the test to run.
     */
    public TerminalMonitoringDispatchSaTestSuite(String inS)
    {
        // Forwards the test name unchanged to the base test case.
        super(inS);
    }


    //----------------------------------------------------------------------
    @Override
    public String getBinModelCode()
    {
        // Constant bin model code handed back to the base test case, so every test in this suite
        // reports the same code.
        return "TMDSPTCH";
    }

    //----------------------------------------------------------------------
    // Service Event should be generated if the unit is on hold
    //----------------------------------------------------------------------

    public void testServiceEventRecordedWhenDispatchMoveWithHold() throws Exception {
        // The imminent dispatch model is read from a spreadsheet and written to the database
        // before any session is opened here. The returned block key is what findMoveForContainer
        // needs later to locate this unit's ASC move.
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testServiceEventRecordedWhenDispatchMoveWithHold.xlsx");
        Serializable blockGkey = writeModelToDatabase(imminentMoves);


        // Create a hold on the unit
        startHibernateAtYard1111();
        try {
            imminentMoves.findFirstMoveForUnit("02XY000003");

            // The hold is created under the UNIT_YARD_MOVE event key. The same key is used for the
            // existence check below and for the release later in this test.
            ControlTestUtils.createHoldForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "02XY000003");
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            // Checked in a new session after the creating session has ended, so the dispatcher run
            // below starts only once the hold is confirmed.
            assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "02XY000003"));
        } finally {
            endHibernate();
        }


        // The dispatcher runs outside any test session. With the hold in place it is expected to
        // refuse this unit's move and leave an event against the ASC.
        runCheDispatcher();
        Thread.sleep(1000L); // Allow pea to complete.


        Long wiGkey = null;
        startHibernateAtYard1111();
        try {
            // findMoveForContainer needs both the container id and the block key. The work
            // instruction key is kept so the same instruction can be rehydrated after the hold is
            // released.
            AscMove ascMove = findMoveForContainer("02XY000003", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            wiGkey = wi.getWiGkey();
            UnitFacilityVisit ufv = wi.getWiUfv();
            // The ASC is found by short name in the thread's yard. Its key is the primary entity
            // of the event the helper searches for.
            Long cheGkey = Che.findCheByShortName("C02XYW", ContextHelper.getThreadYard()).getCheGkey();
            // Passing false requires at least one unacknowledged CHE_DISPATCH_ERROR event for this
            // CHE with the UFV as related entity, showing that the refused dispatch left an alarm
            // open.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

        //Now RELEASE hold and try moving it again
        startHibernateAtYard1111();
        try {
            // Released with the same UNIT_YARD_MOVE key used to create the hold. The release gets
            // its own session, and the next session confirms it.
            ControlTestUtils.releaseHoldOnUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "02XY000003");
         } finally {
              endHibernate();
        }
         startHibernateAtYard1111();
        try {
            // Confirms the hold is gone before the dispatcher runs again, so a second refusal
            // cannot be blamed on a leftover hold.
            assertFalse("Hold should NOT exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "02XY000003"));
        } finally {
            endHibernate();
        }

        // Second dispatcher run with nothing blocking the move. A successful dispatch is expected
        // to acknowledge the event left by the first run.
        runCheDispatcher();
        Thread.sleep(1000L); // Allow pea to complete.


        startHibernateAtYard1111();
        try {
            // Rehydrated from the key saved in the earlier session rather than reusing that
            // session's entity.
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();
            Long cheGkey = Che.findCheByShortName("C02XYW", ContextHelper.getThreadYard()).getCheGkey();
            // Passing true requires that no unacknowledged event remains for this CHE and UFV,
            // i.e. the successful dispatch acknowledged it.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        } finally {
            endHibernate();
        }

    }

    //----------------------------------------------------------------------
    // Destination TempBlock Position is rejected Intrastack
    //----------------------------------------------------------------------

     public void testServiceEventRecordedIntrastackWhenDestinationTempBlock() throws Exception {
        String filepath = "testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testIntrastackMoveDestinationTempBlock.xlsx";
        // The rejected intrastack destination comes from the spreadsheet alone. Unlike the origin
        // variant below, nothing in code changes the yard before the dispatcher runs.
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testIntrastackMoveDestinationTempBlock.xlsx");
        // The serializable block key is cast to Long here. If writeModelToDatabase returned any
        // other key type, this line would throw ClassCastException.
        Long blockGkey = (Long) writeModelToDatabase(imminentMoves);
        
         // Now attempt to perform intrastack move. ASC will be blocked
         runCheDispatcher();
         Thread.sleep(1000L); // Allow pea to complete.

        startHibernateAtYard1111();
        try {
            // The move is looked up after the dispatcher run so its work instruction reflects what
            // the dispatcher did.
            AscMove ascMove = findMoveForContainer("08XY000001", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            UnitFacilityVisit ufv = wi.getWiUfv();
            Long cheGkey = Che.findCheByShortName("C08XYW", ContextHelper.getThreadYard()).getCheGkey();
            // An open event is expected, since the blocked destination should make the ASC
            // dispatch fail.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

    }

    //----------------------------------------------------------------------
    // Origin TempBlock Position is rejected Intrastack
    //----------------------------------------------------------------------

    public void testServiceEventRecordedIntrastackWhenOriginTempBlock() throws Exception {
        String filepath = "testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testIntrastackMoveOriginTempBlock.xlsx";
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testIntrastackMoveOriginTempBlock.xlsx");
        // Same pattern as the destination case, but this model is combined with a temp block
        // written in code on the unit's current bin.
        Long blockGkey = (Long) writeModelToDatabase(imminentMoves);

        startHibernateAtYard1111();
        // All stack status records are purged first, so the only temp block in play is the one
        // written for this unit's bin below.
        ControlTestUtils.purgeAllStackStatusRecords();
        endHibernate();

        // Set blocks for the Ufv for this test.
        startHibernateAtYard1111();
        try {
             // get the bin for this move and set it to blocked
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("08XY000001", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
            // The last known position supplies the origin bin that gets blocked.
            LocPosition position = ufv.getUfvLastKnownPosition();
            // Without a bin there is nowhere to write the stack status, so the test stops here
            // instead of running the dispatcher on an unprepared yard.
            if (position.getPosBin() == null) fail("Could not determine bin from position: " + position);
            // Starts from empty status chars and sets only the temp-blocked flag, so no other
            // stack condition is mixed in.
            String stackStatusString = StackStatusUtils.getStatusCharsForTempBlocked(StackStatusUtils.getEmptyStatusChars(), true);
            // Must run inside the open session, because the helper saves through the Hibernate API
            // directly.
            setStackStatusForBin(position.getPosBin(), stackStatusString);
        } finally {
            endHibernate();
        }
        
        // Move this unit now intra-stack. The ASC for automation tasks will be blocked
        runCheDispatcher();
        // The dispatcher is expected to refuse the intrastack move because its origin stack is
        // temp blocked.
        Thread.sleep(1000L); // Allow pea to complete.

        // Check for service event
        startHibernateAtYard1111();
        try {
            AscMove ascMove = findMoveForContainer("08XY000001", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            UnitFacilityVisit ufv = wi.getWiUfv();
            Long cheGkey = Che.findCheByShortName("C08XYW", ContextHelper.getThreadYard()).getCheGkey();
            // Same assertion as the destination case: the blocked origin must leave the dispatch
            // error event open.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }
    }


    //----------------------------------------------------------------------
    // Service Event should not be acknowledged when asc is dispatched manually
    // but for the dispatch "Workqueue is not active"
    //----------------------------------------------------------------------

    public void testManualAscDispatchForWqInactive() throws Exception {
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testManualAscDispatchForWqInactive.xlsx");
        Serializable blockGkey = writeModelToDatabase(imminentMoves);
        // Declared outside the session so the key found inside it is still available to the final
        // event check.
        Long cheGkey = null;

        // WorkQueue for Ufv1 is inactive
        startHibernateAtYard1111();
        try {

            //get Ufv1
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("02XY000003", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());

            //Set an appropriate cheGkey for Wi for ufv1
            cheGkey = Che.findCheByShortName("C02XYW", ContextHelper.getThreadYard()).getCheGkey();
            // The UFV's next work instruction gives the work queue to deactivate. The dispatch
            // below asks for the next instruction again.
            WorkInstruction wi = ufv.getNextWorkInstruction();
            WorkQueue wq = wi.getWiWorkQueue();

            //Now Manually dispatch a move for ufv1 via ASC-B
            wq.setActive(false);                                  //inactive workQueue for ufv1
            // The dispatch must throw BizViolation. If it returns, fail raises an assertion error,
            // which is not a BizViolation, so it passes through the catch and fails the test.
            getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            // The message key identifies which validation refused the dispatch. A refusal for any
            // other reason fails here even though an exception was thrown.
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
        }
        // Ends the session after the refusal has been handled.
        endHibernate();

        // The one-second wait, as after dispatcher runs, gives the pea time to complete before
        // events are read in a new session.
        Thread.sleep(1000L);
        startHibernateAtYard1111();
        {
            // The move is found through its container and block, and its work instruction leads
            // back to the UFV used as the event's related entity.
            AscMove ascMove = findMoveForContainer("02XY000003", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            UnitFacilityVisit ufv = wi.getWiUfv();

            // The event for Ufv1 should not be cleared
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        }
        endHibernate();
    }

    //----------------------------------------------------------------------
    // Service event should not be acknowledged when asc is dispatched
    // manually where the unit is on hold
    //----------------------------------------------------------------------

    public void testManualAscDispatchForContainerOnHold() throws Exception {
        // Reuses the inactive work queue spreadsheet, but the work queue is never changed here, so
        // the refusal has to come from the hold.
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testManualAscDispatchForWqInactive.xlsx");
        Serializable blockGkey = writeModelToDatabase(imminentMoves);
        Long wiGkey = null;

        // Create a hold on the unit
        startHibernateAtYard1111();
        try {
            imminentMoves.findFirstMoveForUnit("02XY000003");

            // Hold on 02XY000003 under the UNIT_YARD_MOVE key, as in the dispatcher-driven hold
            // test.
            ControlTestUtils.createHoldForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "02XY000003");
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "02XY000003"));
        } finally {
            endHibernate();
        }

        // Now manually dispatch a unit on hold
        startHibernateAtYard1111();
        // Declared before the try so the final check, outside the session, can still use the key.
        Long cheGkey = null;
        try {
            //get Ufv1
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("02XY000003", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());

            cheGkey = Che.findCheByShortName("C02XYW", ContextHelper.getThreadYard()).getCheGkey();

           // Direct manual dispatch to C02XYW rather than a dispatcher run. It is expected to be
           // refused for the hold.
           getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
           fail("Dispatch should have been refused for the unit on hold");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            // The expected key is the unit movement hold constant. A work queue or other refusal
            // would fail this assertion.
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE__UNIT_MOVEMENT_HOLD, bv.getMessageKey());
        }
        endHibernate();
         Thread.sleep(1000L);
        startHibernateAtYard1111();
        {
            AscMove ascMove = findMoveForContainer("02XY000003", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            UnitFacilityVisit ufv = wi.getWiUfv();
            // Only the unacknowledged state is checked. The hold is never released in this test.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        }
        endHibernate();
    }
    //----------------------------------------------------------------------
// Service event should not be acknowledged when asc is REDISPATCHED
// manually to the same asc where the unit is on hold
//----------------------------------------------------------------------

    public void testAscReDispatchToSameAscWithUnitContainerOnHold() throws Exception {
        // Spreadsheet for the redispatch cases. Unit 03XY000003 and ASCs C03XYW and C03XYE come
        // from it.
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testAscRedispatchWithContainerHold.xlsx");
        Serializable blockGkey = writeModelToDatabase(imminentMoves);

        // Create a hold on the unit
        startHibernateAtYard1111();
        try {
            imminentMoves.findFirstMoveForUnit("03XY000003");
            // Hold created under the UNIT_YARD_MOVE key. It stays in place until the release in
            // the next phase of the test.
            ControlTestUtils.createHoldForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "03XY000003");
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "03XY000003"));
        } finally {
            endHibernate();
        }

        // Declared before the sessions because both dispatch attempts and the final check use it.
        Long cheGkey=null;
        //Redispatch same unit to same ASC on which it was dispatched earlier
        startHibernateAtYard1111();
        try {
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("03XY000003", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());

            //Redispatch the move for ufv1 via same ASC-B to which it was dispatched earlier
            cheGkey = Che.findCheByShortName("C03XYW", ContextHelper.getThreadYard()).getCheGkey();
             // First manual dispatch to C03XYW, expected to be refused because of the hold.
             getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
             fail("Dispatch should have been refused for the unit on hold");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            // Confirms the refusal reason is the hold rather than some other validation.
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE__UNIT_MOVEMENT_HOLD, bv.getMessageKey());
        } finally {
            endHibernate();
        }
        Thread.sleep(1000L);
        startHibernateAtYard1111();
        try {
             AscMove ascMove = findMoveForContainer("03XY000003", blockGkey);
             WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
             UnitFacilityVisit ufv = wi.getWiUfv();
             // The open event must exist before the hold is released, or the later acknowledgement
             // check would prove nothing.
             assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);

             // Releasing the hold and redispatching to the same ASC happen in one session, reusing
             // the UFV loaded just above.
             ControlTestUtils.releaseHoldOnUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "03XY000003");
             cheGkey = Che.findCheByShortName("C03XYW", ContextHelper.getThreadYard()).getCheGkey();
             // This dispatch is expected to succeed. The try has no catch, so a BizViolation here
             // propagates and fails the test.
             getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
        } finally {
             endHibernate();
        }

        Thread.sleep(1000L);
        startHibernateAtYard1111();
        {
            AscMove ascMove = findMoveForContainer("03XY000003", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            UnitFacilityVisit ufv = wi.getWiUfv();
            // After the successful redispatch to the same ASC, no unacknowledged event may remain
            // for it and the UFV.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        }
    }

    //----------------------------------------------------------------------
// Service event should not be acknowledged when the unit is on hold,
// but after the hold is released the move is manually dispatched to a "different" ASC
//----------------------------------------------------------------------

    public void testAscReDispatchToDiffAscWithUnitContainerOnHold() throws Exception {
        // Same spreadsheet and hold setup as the same-ASC case. Only the ASC of the second
        // dispatch differs.
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testAscRedispatchWithContainerHold.xlsx");
        Serializable blockGkey = writeModelToDatabase(imminentMoves);


        // Create a hold on the unit
        startHibernateAtYard1111();
        try {
            imminentMoves.findFirstMoveForUnit("03XY000003");

            ControlTestUtils.createHoldForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "03XY000003");
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "03XY000003"));
        } finally {
            endHibernate();
        }

        // Holds the first ASC's key during the refused dispatch and is overwritten with the second
        // ASC's key after the release.
        Long cheGkey = null;
        startHibernateAtYard1111();
        try {
                  //get Ufv1
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("03XY000003", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());

            //Dispatch the move for ufv1 via ASC-B
            cheGkey = Che.findCheByShortName("C03XYW", ContextHelper.getThreadYard()).getCheGkey();
            // Manual dispatch to C03XYW while the hold is in place. It must throw the hold
            // violation.
            getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
            fail("Dispatch should have been refused for the unit on hold");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE__UNIT_MOVEMENT_HOLD, bv.getMessageKey());
        } finally {
            endHibernate();
        }

        Thread.sleep(1000L);
        Long wiGkey=null;
        startHibernateAtYard1111();
        try {
            AscMove ascMove = findMoveForContainer("03XY000003", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            // The work instruction key is saved so the final session can rehydrate the instruction
            // instead of reusing this session's entity.
            wiGkey = wi.getWiGkey();
            UnitFacilityVisit ufv = wi.getWiUfv();
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);

            // The hold is released in the same session as the redispatch, so the dispatch to the
            // other ASC runs without it.
            ControlTestUtils.releaseHoldOnUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "03XY000003");
            // C03XYE replaces C03XYW, so cheGkey now names the second ASC. The final check
            // therefore looks for unacknowledged events whose primary entity is that ASC.
            cheGkey = Che.findCheByShortName("C03XYE", ContextHelper.getThreadYard()).getCheGkey();
            // Expected to succeed, since the hold was released just above. The try has no catch,
            // so a refusal fails the test.
            getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
         } finally {
             endHibernate();
        }


        startHibernateAtYard1111();
        try {
            // The UFV is reached through the rehydrated work instruction, so it comes from this
            // session.
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();
             assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        } finally {
            endHibernate();
        }
    }

    /**
     * Writes the given status chars onto the bin's stack status record. The record is created when
     * the bin has none, and saveOrUpdate persists either case. Callers must have a session open.
     */
    private void setStackStatusForBin(AbstractBin inBin, String inStackStatusString) {
        // findOrCreateStackStatus lets this helper work both after purgeAllStackStatusRecords and
        // when a record already exists.
        StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(inBin);
        binRackStatus.setStackstatusStatusChars(inStackStatusString);
        Roastery.getHibernateApi().saveOrUpdate(binRackStatus);
    }
   //----------------------------------------------------------------------
// Srv Event for UFV is acknowledged when the work queue is made active again
// and the move is manually dispatched to a different asc
//----------------------------------------------------------------------

    public void testSrvEvntAcknowledgedOnManualDispatchToDiffAsc() throws Exception {
        // This spreadsheet feeds all four work queue acknowledgement tests and the different CHE
        // kind test. They all use unit 07XY000003 and ASCs C07XYW and C07XYE.
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testSrvEvntAcknowledgedOnDispatchedAnotherAsc.xlsx");
        Serializable blockGkey = writeModelToDatabase(imminentMoves);
        Long cheGkey = null;
        // The container id is held in one variable so the lookup by digits and the later move
        // lookup use the same unit.
        String cntrId = "07XY000003";

        //Make WorkQueue Inactive for UFV
        startHibernateAtYard1111();
        try {

            //get Ufv1
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits(cntrId, true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
            // C07XYW is the ASC for the refused dispatch. Its key is replaced later, when the move
            // is dispatched to C07XYE.
            cheGkey = Che.findCheByShortName("C07XYW", ContextHelper.getThreadYard()).getCheGkey();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            WorkQueue wq = wi.getWiWorkQueue();

            //Now Manually dispatch a move for ufv1 via ASC-B
            wq.setActive(false);                                  //inactive workQueue for ufv1
            // Expected to throw the inactive work queue violation. The queue was deactivated in
            // this same session just above.
            getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
        }
        endHibernate();

        Thread.sleep(1000L);
        Long wiGkey=null;
        startHibernateAtYard1111();
        try {
            // The move is found through container and block, and its work instruction key is kept
            // for the later sessions.
            AscMove ascMove = findMoveForContainer(cntrId, blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            wiGkey = wi.getWiGkey();
            UnitFacilityVisit ufv = wi.getWiUfv();

            // The event for Ufv1 should not be acknowledged yet
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

        // WorkQueue Made Active and dispatched to a Different CHE to verify acknowledgement
        startHibernateAtYard1111();
        try {
            // Looked up through the dispatcher pea's work finder by gkey, with a null pkey. The
            // instruction's queue is then reactivated in this session.
            WorkInstruction workInstruction = ControlDispatcherPea.getWorkFinder().findWorkInstructionByGkeyOrPkey(wiGkey, null);
            workInstruction.getWiWorkQueue().setActive(true);
            // The switch to C07XYE makes this a dispatch to a different ASC. The final check then
            // uses C07XYE's key as the event's primary entity.
            cheGkey = Che.findCheByShortName("C07XYE", ContextHelper.getThreadYard()).getCheGkey();
            // Expected to succeed with the queue active. A BizViolation here is not caught and
            // fails the test.
            getControlDispatcher().dispatch(cheGkey.toString(), workInstruction);
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // Read in a new session after the manual dispatch has ended its own session.
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();
             assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        } finally {
            endHibernate();
        }
    }

    //----------------------------------------------------------------------
// Srv Event for UFV is acknowledged when the work queue is made active again
//  and the che dispatcher runs
//----------------------------------------------------------------------

    public void testSrvEvntAcknowledgedOnDispatchToDiffAsc() throws Exception {
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testSrvEvntAcknowledgedOnDispatchedAnotherAsc.xlsx");
        // The block key is needed here because the first check finds the move through
        // findMoveForContainer.
        Serializable blockGkey = writeModelToDatabase(imminentMoves);
        Long cheGkey = null;
        //Make WorkQueue Inactive for UFV
        startHibernateAtYard1111();
        try {

            //get Ufv1
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("07XY000003", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
            cheGkey = Che.findCheByShortName("C07XYW", ContextHelper.getThreadYard()).getCheGkey();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            WorkQueue wq = wi.getWiWorkQueue();

            //Now Manually dispatch a move for ufv1 via ASC-B
          wq.setActive(false);                                  //inactive workQueue for ufv1
            getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
        }
        endHibernate();

        Thread.sleep(1000L);
        Long wiGkey=null;
        startHibernateAtYard1111();
        try {
            // Captures the work instruction key, which the reactivation session and the final
            // check rehydrate from.
            AscMove ascMove = findMoveForContainer("07XY000003", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            wiGkey = wi.getWiGkey();
            UnitFacilityVisit ufv = wi.getWiUfv();

            // The event for Ufv1 should not be acknowledged yet
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

        // WorkQueue Made Active and dispatched by the che dispatcher to verify acknowledgement
        startHibernateAtYard1111();
        try {
           // Only the queue is reactivated in this session. No dispatch call is made here; the
           // dispatcher run below does the dispatching.
           WorkInstruction workInstruction = ControlDispatcherPea.getWorkFinder().findWorkInstructionByGkeyOrPkey(wiGkey, null);
           workInstruction.getWiWorkQueue().setActive(true);
        } finally {
            endHibernate();
        }

        // The dispatcher run chooses the CHE. The final check still looks for events whose primary
        // entity is C07XYW.
        runCheDispatcher();

        startHibernateAtYard1111();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();
             // Passing true requires that no unacknowledged event remains for C07XYW and the UFV
             // after the dispatcher run.
             assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        } finally {
            endHibernate();
        }
    }

    //----------------------------------------------------------------------
// Srv Event for UFV is acknowledged when the work queue is made active again
//  and the che dispatcher runs
//----------------------------------------------------------------------

    public void testSrvEvntAcknowledgedOnDispatchToSameAsc() throws Exception {
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testSrvEvntAcknowledgedOnDispatchedAnotherAsc.xlsx");
        // The returned block key is not kept, because this test finds the work instruction through
        // the UFV rather than through the ASC move.
        writeModelToDatabase(imminentMoves);
        Long wiGkey=null;
        Long cheGkey = null;
        //Make WorkQueue Inactive for UFV
        startHibernateAtYard1111();
        try {

            //get Ufv1
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("07XY000003", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
            cheGkey = Che.findCheByShortName("C07XYW", ContextHelper.getThreadYard()).getCheGkey();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            // Because the ASC move is never looked up here, the key is taken from the UFV's next
            // work instruction before the refused dispatch.
            wiGkey = wi.getWiGkey();
            WorkQueue wq = wi.getWiWorkQueue();

            //Now Manually dispatch a move for ufv1 via ASC-B
          wq.setActive(false);                                  //inactive workQueue for ufv1
            // Refused because the work queue was just deactivated.
            getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
        }
        endHibernate();

        Thread.sleep(1000L);
        startHibernateAtYard1111();
        try {
            // The instruction is rehydrated by the key saved before the refusal, and its UFV
            // serves as the related entity.
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
             UnitFacilityVisit ufv = wi.getWiUfv();
             assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

        // WorkQueue Made Active and dispatched by the che dispatcher to verify acknowledgement
        startHibernateAtYard1111();
        try {
           WorkInstruction workInstruction = ControlDispatcherPea.getWorkFinder().findWorkInstructionByGkeyOrPkey(wiGkey, null);
           // Reactivating the queue is the only change before the dispatcher run, so the run is
           // what must acknowledge the event.
           workInstruction.getWiWorkQueue().setActive(true);
        } finally {
            endHibernate();
        }

        runCheDispatcher();
        // The wait lets the dispatcher's work finish before the acknowledgement is read.
        Thread.sleep(1000L);

        startHibernateAtYard1111();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
             UnitFacilityVisit ufv = wi.getWiUfv();
             // Passing true requires the earlier event for C07XYW to be acknowledged after the
             // dispatcher dispatched the move.
             assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        } finally {
            endHibernate();
        }
    }
 //----------------------------------------------------------------------
// Srv Event for UFV is acknowledged when the work queue is made active again
//  and the move is manually dispatched to the same asc
//----------------------------------------------------------------------

      public void testSrvEvntAcknowledgedOnManualDispatchToSameAsc() throws Exception {
            IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testSrvEvntAcknowledgedOnDispatchedAnotherAsc.xlsx");
            // As in the previous test, the block key is not needed because the instruction is
            // reached from the UFV.
            writeModelToDatabase(imminentMoves);
            Long wiGkey=null;
            Long cheGkey = null;
            //Make WorkQueue Inactive for UFV
            startHibernateAtYard1111();
            try {

                //get Ufv1
                UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
                SearchResults results = unitFinder.findUfvByExactDigits("07XY000003", true, false);
                UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
                cheGkey = Che.findCheByShortName("C07XYW", ContextHelper.getThreadYard()).getCheGkey();
                WorkInstruction wi = ufv.getNextWorkInstruction();
                // The key is saved before the refused dispatch so both later sessions can
                // rehydrate the same instruction.
                wiGkey = wi.getWiGkey();
                WorkQueue wq = wi.getWiWorkQueue();

                //Now Manually dispatch a move for ufv1 via ASC-B
              wq.setActive(false);                                  //inactive workQueue for ufv1
                // Expected refusal while the queue is inactive. It leaves the event that the final
                // check expects to see acknowledged.
                getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
                fail("Dispatch should have been refused on the inactive work queue");
            } catch (BizViolation bv) {
                //Exceptions are expected here
                assertNotNull(bv);
                assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
            }
            endHibernate();

            Thread.sleep(1000L);

            startHibernateAtYard1111();
            try {
                WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
                UnitFacilityVisit ufv = wi.getWiUfv();
                // The event must still be open before the queue is reactivated.
                assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
            } finally {
                endHibernate();
            }

        // WorkQueue Made Active and dispatched to the same CHE to verify acknowledgement
            startHibernateAtYard1111();
            try {
               WorkInstruction workInstruction = ControlDispatcherPea.getWorkFinder().findWorkInstructionByGkeyOrPkey(wiGkey, null);
               // Reactivation and the manual dispatch share this session, so the dispatch sees the
               // active queue.
               workInstruction.getWiWorkQueue().setActive(true);
               // Same ASC as the refused dispatch, so the acknowledgement is checked against the
               // CHE that raised the event.
               cheGkey = Che.findCheByShortName("C07XYW", ContextHelper.getThreadYard()).getCheGkey();
               // Expected to succeed. There is no catch, so a refusal fails the test.
               getControlDispatcher().dispatch(cheGkey.toString(), workInstruction);
            } finally {
                endHibernate();
            }

            startHibernateAtYard1111();
            try {
                WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
                 UnitFacilityVisit ufv = wi.getWiUfv();
                 // Passing true requires no unacknowledged event for C07XYW and the UFV once the
                 // manual redispatch succeeded.
                 assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
            } finally {
                endHibernate();
            }
        }



    /**
     * Pre-dispatches the carry WI to the carry CHE, then calls dispatchPendingWorkAssignment twice
     * on the same work assignment: once with the queue inactive, which must be refused, and once
     * with it active, which must acknowledge the event.
     */
    public void testAgvManualDispatchToSameAgv() throws Exception {

        // default Che can be deleted
        startHibernateAtYard1111();
        // AGVs are purged in their own session, before testData.reset(true) runs in another.
        ControlTestUtils.purgeAllAgvs();
        endHibernate();


        // set up the interblock test data. at this point we are about to pick up the itv.
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        startHibernateAtYard1111();
        testData.reset(true);
        endHibernate();

        // get the itv (must be a new hibernate session for continue test)
        startHibernateAtYard1111();
        // A new session is needed before the carry work instruction is used, as the setup comment
        // notes.
        WorkInstruction wi = testData.getCarryWi();
        Long waGkey = null;

        Serializable cheGkey = null;
        // The carry CHE key is the primary entity for both event checks in this test.
        cheGkey = testData.getCarryCheGkey();

        // pre dispatch one of the agv wi's don't actually dispatch it.
        WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(
                wi, cheGkey, WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false)
                , null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());

        // the wa should now be in the pending dispatch state.
        waGkey = wa.getWorkassignmentGkey();
        // The pre-dispatch session ends here, and the work assignment key crosses into the next
        // session.
        endHibernate();
        startHibernateAtYard1111();
        wi = testData.getCarryWi();
        // The work assignment is rehydrated by key and the carry WI is fetched again, so both come
        // from the new session.
        wa = WorkAssignment.hydrate(waGkey);
        // PENDING_DISPATCH confirms preDispatchUnitMove created the work assignment without
        // dispatching it.
        assertEquals("Work Assignment Status should be set to ", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());

        // The carry WI must have the TRANSFER_DIRECT decking restriction before the dispatch
        // attempts.
        assertEquals("Decking Restriction Should be set to ", DeckingRestrictionEnum.TRANSFER_DIRECT, wi.getWiDeckingRestrict());
        try {

            // now try to actually dispatch the wa while the work queue is inactive
            wi.getWiWorkQueue().setActive(false);

            // Dispatching the pending work assignment must be refused while its work queue is
            // inactive.
            getControlDispatcher().dispatchPendingWorkAssignment(wa);
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            // Confirms the refusal is for the inactive queue and not for the assignment's pending
            // state or anything else.
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
        }

        UnitFacilityVisit ufv = wi.getWiUfv();
        // Checked in the same session right after the refusal, with no wait.
        assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);

        wi.getWiWorkQueue().setActive(true);
        // Same work assignment, now with an active queue. This call must succeed, since there is
        // no surrounding catch.
        getControlDispatcher().dispatchPendingWorkAssignment(wa);
        // The acknowledgement is expected immediately, still in the same session and without any
        // wait.
        assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);

    }

    public void testServiceEventAcknowledgedWhenDispatchedToSameAgv() throws Exception {

        // set up the interblock test data. at this point we are about to pick up the itv.
        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        // reset() is called here without the boolean that the pre-dispatch test passes.
        testData.reset();
        endHibernate();


        // Set the wq as inactive and dispatch (service event will be created), verify the service event.
        // Then make the WQ active and run the che dispatcher (service event will be acknowledged)

        // get the itv (must be a new hibernate session for continue test)
        Long cheGkey = null;
        startHibernateAtYard1111();
        try {
            WorkInstruction wi = testData.getCarryWi();
            WorkQueue wq = wi.getWiWorkQueue();
            // Attempt a dispatch using controlPea.dispatch
            wq.setActive(false);

            Che agv = testData.getCarryChe();
            cheGkey = agv.getCheGkey();
            // Direct dispatch to the carry CHE with the queue inactive. It must throw the inactive
            // work queue violation.
            getControlDispatcher().dispatch(agv.getCheGkey().toString(), wi);
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // The test data supplies the UFV directly, so no work instruction lookup is needed for
            // the related entity.
            UnitFacilityVisit ufv = testData.getUfv();
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

        // Make the WQ active. Now dispatch and check that the SERVICE EVENT is ACKNOWLEDGED
        startHibernateAtYard1111();
        try {
            WorkInstruction wi = testData.getCarryWi();
            WorkQueue wq = wi.getWiWorkQueue();
            // Only the queue is reactivated here. Dispatching is left to the dispatcher run below.
            wq.setActive(true);
        } finally {
            endHibernate();
        }

        // The dispatcher run is expected to dispatch the carry WI and so acknowledge the event for
        // the carry CHE.
        runCheDispatcher();
        Thread.sleep(1000L);

        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = testData.getUfv();
            // Passing true requires no unacknowledged event for the carry CHE and the UFV.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        } finally {
            endHibernate();
        }
    }

    /**
     * No Thread.sleep is used here, so only BizViolation needs to be declared.
     */
    public void testServiceEventAcknowledgedWhenDispatchedToDiffAgv() throws BizViolation {

        startHibernateAtYard1111();
        // set up the interblock test data. at this point we are about to pick up the itv.

        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        // get the itv (must be a new hibernate session for continue test)
        Long cheGkey = null;
        startHibernateAtYard1111();
        try {
            WorkInstruction wi = testData.getCarryWi();
            WorkQueue wq = wi.getWiWorkQueue();

            // Attempt a dispatch using controlPea.dispatch with an inactive work queue
            wq.setActive(false);

            Che agv = testData.getCarryChe();
            cheGkey = agv.getCheGkey();
             // Refused dispatch to the carry CHE, raising the event that the last check looks at.
             getControlDispatcher().dispatch(agv.getCheGkey().toString(), wi);
             fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = testData.getUfv();
            // The event must be open against the original carry CHE before a second AGV is
            // involved.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // A second AGV is set up, and its key replaces cheGkey, so the final check uses AGV02
            // as the primary entity.
            Che agv02 = ControlTestUtils.initAgvChe("AGV02");
            cheGkey = agv02.getCheGkey();
            // The session is ended and a new one started inside the try, so AGV02's setup is
            // finished before the dispatch. The finally block ends the second session.
            endHibernate();

            startHibernateAtYard1111();

           WorkInstruction wi = testData.getCarryWi();
           WorkQueue wq = wi.getWiWorkQueue();

           // When WQ is set to true
           wq.setActive(true);
           // Manual dispatch of the carry WI to AGV02 with the queue active. There is no catch, so
           // a refusal fails the test.
           getControlDispatcher().dispatch(cheGkey.toString(), wi);
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = testData.getUfv();
            // Passing true requires no unacknowledged event with AGV02 as primary entity and the
            // UFV as related entity.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        } finally {
            endHibernate();
        }
    }

    public void testServiceEventAcknowledgedWhenManualDispatchedToDiffAgv() throws Exception {

         startHibernateAtYard1111();
        // set up the interblock test data. at this point we are about to pick up the itv.
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        // get the itv (must be a new hibernate session for continue test)
        Long cheGkey=null;
        startHibernateAtYard1111();
        try {
            WorkInstruction wi = testData.getCarryWi();
            WorkQueue wq = wi.getWiWorkQueue();
            // Set the workQueue inactive
            wq.setActive(false);

            Che agv = testData.getCarryChe();
            cheGkey = agv.getCheGkey();
            // Refused dispatch to the carry CHE while its queue is inactive.
            getControlDispatcher().dispatch(agv.getCheGkey().toString(), wi);
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {
            //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = testData.getUfv();
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // AGV02 is set up in the same session that reactivates the queue, and its key replaces
            // cheGkey for the final check.
            Che agv02 = ControlTestUtils.initAgvChe("AGV02");
            cheGkey = agv02.getCheGkey();

           WorkInstruction wi = testData.getCarryWi();
           WorkQueue wq = wi.getWiWorkQueue();
           // Set the workQueue active again
           wq.setActive(true);

        } finally {
            endHibernate();
        }
            // Dispatching is left to the dispatcher run, which picks the CHE. The check afterwards
            // uses AGV02's key.
            runCheDispatcher();
        Thread.sleep(1000L);

        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = testData.getUfv();
            // Passing true requires no unacknowledged event for AGV02 and the UFV after the
            // dispatcher run.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        } finally {
            endHibernate();
        }
   }




    public void testSrvEvntNotAcknowledgedOnDispatchToAgvDiffCheKind() throws Exception {

        // default Che can be deleted
        startHibernateAtYard1111();
        // AGVs are purged before the ASC model is written, so the later AGV is set up with nothing
        // left from other tests.
        ControlTestUtils.purgeAllAgvs();
        endHibernate();

        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testSrvEvntAcknowledgedOnDispatchedAnotherAsc.xlsx");
        writeModelToDatabase(imminentMoves);
        Long wiGkey = null;
        Long cheGkey = null;

        //Make WorkQueue Inactive for UFV
        startHibernateAtYard1111();
        try {
            //get Ufv1
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("07XY000003", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
            Che che = Che.findCheByShortName("C07XYW", ContextHelper.getThreadYard());
            // The ASC must exist, since its key is both the dispatch target and the event's
            // primary entity.
            assertNotNull(che);

            cheGkey = che.getCheGkey();

            //Disable WorkQueue
            WorkInstruction wi = ufv.getNextWorkInstruction();
            assertNotNull(wi);
            // The key is saved so later sessions can rehydrate the instruction after this session
            // ends.
            wiGkey = wi.getWiGkey();
            WorkQueue wq = wi.getWiWorkQueue();
            wq.setActive(false);

 //Attempt a dispatch using controlPea.dispatch
            getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {

   //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());

        }
        endHibernate();

        Thread.sleep(1000L);

         startHibernateAtYard1111();
        try {
            // The CHE and the work instruction are rehydrated by key, so this check uses entities
            // of this session only.
            Che che = Che.hydrate(cheGkey);
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();
            assertIsAlarmCleared("Che", che.getCheGkey(), EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

        // Change the Agv for dispatch which has different CheKind
        Long agvGkey = null;
        Long waGkey = null;
        startHibernateAtYard1111();
        try {
            Che che = Che.hydrate(cheGkey);
            // The original ASC is put into offline maintenance and the queue reactivated before
            // the move is pre-dispatched to an AGV of another CHE kind.
            che.setCheStatusEnum(CheStatusEnum.OFFLINEMAINTENANCE);
            WorkInstruction workInstruction = ControlDispatcherPea.getWorkFinder().findWorkInstructionByGkeyOrPkey(wiGkey, null);

            workInstruction.getWiWorkQueue().setActive(true);
            // A fresh AGV is set up, and its key becomes the target of the pre-dispatch below.
            Che agv02 = ControlTestUtils.initAgvChe("AGV1231");
            agvGkey = agv02.getCheGkey();
            // Pre-dispatch creates a work assignment for the AGV without a full dispatch, as in
            // the earlier pre-dispatch test.
            WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(workInstruction, agv02.getCheGkey(),
                    WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false)
                    , null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());
            waGkey = wa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // The original ASC is rehydrated, since the event being checked was raised against it.
            Che primaryChe = Che.hydrate(cheGkey);
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();

            // The check queries events whose primary entity is the ASC that raised the event.
            assertIsAlarmCleared("Che", primaryChe.getCheGkey(), EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }
    }

    /**
     * Looks up unacknowledged events of the given type whose primary entity is the class and key
     * passed in, and whose related entity is inEntity by entity name and primary key. It asserts
     * that the list is empty exactly when inIsCleared is true. inIsCleared must not be null,
     * because equals is called on it.
     */
    private boolean assertIsAlarmCleared(String inPrimaryEntityCls, Serializable inPrimaryEntityGkey, EventEnum inEventType, Entity inEntity, Boolean inIsCleared) {
        // The event type is resolved from the EventEnum before the finder is queried, so callers
        // pass only the enum.
        List<Event> events =
                getServiceFinder().findUnacknowledgedEventByRelatedEntity(inPrimaryEntityCls, inPrimaryEntityGkey,
                        inEntity.getEntityName(), inEntity.getPrimaryKey(), EventType.resolveIEventType(inEventType));
        // Example: one unacknowledged event with inIsCleared false gives isEmpty() false, and
        // false.equals(false) is true, so the assertion passes. The same event with inIsCleared
        // true fails it.
        boolean matches = inIsCleared.equals(events.isEmpty());
        assertTrue("Unexpected acknowledgement state for " + inEventType, matches);
        // When this line is reached, matches is always true, because assertTrue throws otherwise.
        // No caller in this class uses the result.
        return matches;
    }

    public void testSrvEvntNotAcknowledgedOnDispatchToAgvSucceeds() throws Exception {

        // Reuses the inactive work queue spreadsheet, with unit 02XY000003 and ASC C02XYW.
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testManualAscDispatchForWqInactive.xlsx");
        writeModelToDatabase(imminentMoves);
        Long ufvGkey = null;
        Long cheGkey = null;

        startHibernateAtYard1111();
        try {
            //get Ufv1
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("02XY000003", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());

            // The UFV key is kept so the later sessions can rehydrate the visit directly.
            ufvGkey = ufv.getUfvGkey();

            //Set an appropriate cheGkey for Wi for ufv1
            cheGkey = Che.findCheByShortName("C02XYW", ContextHelper.getThreadYard()).getCheGkey();

            WorkInstruction wi = ufv.getNextWorkInstruction();
            WorkQueue wq = wi.getWiWorkQueue();

           //Now Manually dispatch a move for ufv1 via ASC-B
            wq.setActive(false);                                  //inactive workQueue for ufv1
            // Refused dispatch to C02XYW that leaves the event open.
            getControlDispatcher().dispatch(cheGkey.toString(), ufv.getNextWorkInstruction());
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {
             //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());
      }
        endHibernate();


        startHibernateAtYard1111();
        try {
            // The UFV is rehydrated by key in this session, and the open event is confirmed before
            // any AGV work.
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);


            // A fresh AGV is set up to receive a pre-dispatch of the unit's last work instruction.
            Che agv02 = ControlTestUtils.initAgvChe("AGV1452");
            Long agvGkey = agv02.getCheGkey();

            // The UFV's last work instruction, not the next one, is pre-dispatched to the AGV,
            // with ITV_DELIVER as the move purpose.
            WorkInstruction wi = ufv.getLastWorkInstruction();
            // Pre-dispatch the last wi to an AGV
            ControlTestUtils.getControlDispatcher().preDispatchUnitMove(wi, agv02.getCheGkey(), WaMovePurposeEnum.ITV_DELIVER, null,
                   QueueServerClass.getSynchronousTransferTypeRequest(false), null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());


        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            // Still unacknowledged after the AGV pre-dispatch, so that pre-dispatch must not
            // acknowledge the ASC's event.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }
    }

    public void testSrvEvntNotAcknowledgedOnDispatchToAscFails() throws Exception {

        // Same spreadsheet and unit as the other C02XYW work queue tests.
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testManualAscDispatchForWqInactive.xlsx");
        writeModelToDatabase(imminentMoves);
        Long ufvGkey = null;
        Long cheGkey = null;
        // WorkQueue for Ufv1 is inactive
        startHibernateAtYard1111();
        try {
            //get Ufv1
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("02XY000003", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
            // Kept so the later sessions can rehydrate the UFV by key.
            ufvGkey = ufv.getUfvGkey();

           cheGkey = Che.findCheByShortName("C02XYW", ContextHelper.getThreadYard()).getCheGkey();
            WorkInstruction wi = ufv.getNextWorkInstruction();
            WorkQueue wq = wi.getWiWorkQueue();

            //Now Manually dispatch a move for ufv1 via ASC-B
            wq.setActive(false);                                  //inactive workQueue for ufv1
            // Here the instruction already fetched is passed directly, rather than asking the UFV
            // for its next instruction again.
            getControlDispatcher().dispatch(cheGkey.toString(), wi);
            fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {

            //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());

        }
        endHibernate();

        // Waits before the events are read in the next session.
        Thread.sleep(1000L);

        
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            //The event for Ufv1 should not be cleared
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv.getNextWorkInstruction(), false);
            // Exactly one unacknowledged event must exist for C02XYW with the next work
            // instruction as related entity.
            assertCountOfAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv.getNextWorkInstruction(), 1);

            // Set an appropriate cheGkey for Wi for ufv1
            cheGkey = Che.findCheByShortName("C02XYW", ContextHelper.getThreadYard()).getCheGkey();
            // The UFV's last work instruction's queue is deactivated and that instruction is
            // dispatched, inside the same session as the checks above.
            WorkInstruction wi = ufv.getLastWorkInstruction();
            WorkQueue wq = wi.getWiWorkQueue();
             // Now Manually dispatch a move for ufv1 via ASC-B
            wq.setActive(false);                                  //inactive workQueue for ufv1
             // Must throw the inactive work queue violation again. An assertion failure from fail
             // passes through the BizViolation catch.
             getControlDispatcher().dispatch(cheGkey.toString(), wi);
             fail("Dispatch should have been refused on the inactive work queue");
        } catch (BizViolation bv) {

            //Exceptions are expected here
            assertNotNull(bv);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, bv.getMessageKey());

        } finally {
            endHibernate();
        }
        Thread.sleep(1000L);

        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv.getNextWorkInstruction(), false);
            // Still exactly one after the second refused dispatch, so that refusal adds no further
            // unacknowledged event related to the UFV's next work instruction.
            assertCountOfAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv.getNextWorkInstruction(), 1);

        } finally {
            endHibernate();
        }
    }

    public void testHouseKeepingMoveIsNullForNewlyCorrectedPosition() throws Exception {
        String filepath = "testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testHouseKeepingMoveIsNullForNewlyCorrectedPosition.xlsx";
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testHouseKeepingMoveIsNullForNewlyCorrectedPosition.xlsx");
        // The block key is used both to hydrate the StackBlock for the status range and to find
        // the unit's move later.
        Long blockGkey = (Long) writeModelToDatabase(imminentMoves);
        UnitFacilityVisit ufv = null;
        Long cheGkey=null;

        startHibernateAtYard1111();
        // All stack status records are cleared so the range written below is the only stack status
        // in the block.
        ControlTestUtils.purgeAllStackStatusRecords();
        endHibernate();

        // set the stack status for a range of the block
        startHibernateAtYard1111();

        // The block is hydrated by the key from writeModelToDatabase, inside a session because it
        // is a persistent entity.
        StackBlock block = StackBlock.hydrate(blockGkey);
        // Writes the status string "X     " to the stack statuses across the range given by the
        // four numeric bounds of the hydrated block.
        YardTestUtils.findOrCreateStackStatusForRange(block, 11L, 11L, 1L, 5L, "X     ");
        endHibernate();

        // The dispatcher runs with that range marked. The check below expects it to leave no work
        // instruction on the move.
        runCheDispatcher();
        Thread.sleep(1000L);
       startHibernateAtYard1111();
        try {
            // Now attempt to perform intrastack move.
            AscMove ascMove = findMoveForContainer("08XY000001", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            // The WI should be null after running the che dispatcher
            assertNull("Wi is not null...", wi);
            cheGkey = Che.findCheByShortName("C08XYW", ContextHelper.getThreadYard()).getCheGkey();
            // With no work instruction, the related entity comes from ascMove.getUfv() instead of
            // wi.getWiUfv().
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ascMove.getUfv(), false);
        } finally {
            endHibernate();
        }
    }

    public void testServiceEventAcknowledgedWhenRevertingWi() throws Exception{
        //Reuse test case for only reverting
        String filepath = "testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testIntrastackMoveDestinationTempBlock.xlsx";
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testIntrastackMoveDestinationTempBlock.xlsx");
        // Reuses the destination temp block spreadsheet so a blocked move exists to revert.
        Long blockGkey = (Long) writeModelToDatabase(imminentMoves);

        // Now attempt to perform intrastack move. ASC will be blocked
        runCheDispatcher();
        Thread.sleep(5L); // Allow pea to complete.

        // Get the Wi which will be reverted
        startHibernateAtYard1111();
        // Declared outside the try so the instruction and UFV found in this session can be used in
        // the revert session.
        WorkInstruction wi;
        UnitFacilityVisit ufv;
        try {
            AscMove ascMove = findMoveForContainer("08XY000001", blockGkey);
            wi = ascMove.getAscmoveWorkInstruction();
             ufv = wi.getWiUfv();
            Long cheGkey = Che.findCheByShortName("C08XYW", ContextHelper.getThreadYard()).getCheGkey();
            // The event must be open before the revert, or the acknowledgement check afterwards
            // would prove nothing.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

        // Now Revert WI. Ack happens and wi gets deleted
        startHibernateAtYard1111();
        try {
            // The work instruction is rehydrated in this session by the key of the earlier entity,
            // then reverted through carefulDelete.
            ArgoUtils.carefulDelete(WorkInstruction.hydrate(wi.getWiGkey()));
            Long cheGkey = Che.findCheByShortName("C08XYW", ContextHelper.getThreadYard()).getCheGkey();
            // The UFV from the earlier session is used only for its entity name and primary key as
            // the related entity.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, true);
        } catch (Exception ex) {
            fail("Reverting the work instruction threw " + ex);
        } finally {
            endHibernate();
        }

    }

    public void testHouseKeepingMoveHasNullWiForAscMove() throws Exception{
        String filepath = "testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testHouseKeepingMoveHasNullWiForAscMove.xlsx";
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testHouseKeepingMoveHasNullWiForAscMove.xlsx");
        // The block key is used to find the moves of both containers after each dispatcher run.
        Long blockGkey = (Long) writeModelToDatabase(imminentMoves);
        UnitFacilityVisit ufv = null;
        Long cheGkey=null;

        startHibernateAtYard1111();
        // Stack statuses are purged so no earlier block marking affects the two dispatcher runs.
        ControlTestUtils.purgeAllStackStatusRecords();
        endHibernate();

        IAscMove move1 = null;
        // This session is opened through the ASC user helper, not startHibernateAtYard1111, for
        // editing the ASC moves.
        startHibernateWithAscUser();
        Long moveGkey1;
        Long moveGkey2;
        try {
            move1 = imminentMoves.findFirstMoveForUnit("08XY000002");
            // Each move's key is read from the NEW_ASCMOVE_GKEY_PROPERTY optional property of the
            // model's move and cast to Long.
            moveGkey1 = (Long) move1.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
            IAscMove move2 = imminentMoves.findFirstMoveForUnit("08XY000001");
            moveGkey2 = (Long) move2.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

            AscMove ascMove2 = AscMove.get(moveGkey2);
            // The start time of the 08XY000001 move is cleared before the first dispatcher run and
            // set again before the second.
            ascMove2.setAscmoveStartTime(null);
        } finally {
            endHibernate();
        }

        // First dispatcher run, while the 08XY000001 move has no start time.
        runCheDispatcher();
        Thread.sleep(1000L);

        //Mark the wi of one of the moves as dispatched

        startHibernateAtYard1111();
        try{
            AscMove ascMove = findMoveForContainer("08XY000002", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            // The 08XY000002 move's work instruction is marked as dispatched by writing the
            // WI_EC_STATE_DISPATCH field directly, without a dispatcher call.
            wi.setFieldValue(MovesField.WI_EC_STATE_DISPATCH, true);
        } finally {
            endHibernate();
        }

        startHibernateWithAscUser();
        try{
            // The start time of the 08XY000001 move is set to now, again in an ASC user session,
            // before the second dispatcher run.
            AscMove.get(moveGkey2).setAscmoveStartTime(new Date());
        } finally {
            endHibernate();
        }

        // Second dispatcher run, with one move's work instruction marked dispatched and the other
        // move's start time restored.
        runCheDispatcher();
        Thread.sleep(1000L);

        startHibernateAtYard1111();
       try {
           AscMove ascMove = findMoveForContainer("08XY000001", blockGkey);
           WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
           assertNull("Wi is not null...", wi);
           cheGkey = Che.findCheByShortName("C08XYW", ContextHelper.getThreadYard()).getCheGkey();
           // No work instruction is expected on the 08XY000001 move, so its UFV comes from the
           // move itself, and an open event is still required.
           assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ascMove.getUfv(), false);
       } finally {
           endHibernate();
       }
    }

    /**
     * Runs the same unacknowledged event query as assertIsAlarmCleared, but asserts the exact
     * number of matches. For example, inCountExp 1 passes only when the finder returns exactly one
     * event.
     */
    private void assertCountOfAlarmCleared(String inPrimaryClass, Serializable inPrimaryGkey, EventEnum inEventType, Entity inEntity, int inCountExp) {
        List<Event> events =
                getServiceFinder().findUnacknowledgedEventByRelatedEntity(inPrimaryClass, inPrimaryGkey,
                        inEntity.getEntityName(), inEntity.getPrimaryKey(), EventType.resolveIEventType(inEventType));
        assertEquals("Incorrect alarm count", inCountExp, events.size());
    }

    //----------------------------------------------------------------------
    // Service Event should be recorded when the ASC is dispatched for outbound
    // while the AGV has not been dispatched yet
    //----------------------------------------------------------------------

    public void testServiceEventRecordedWhenAgvNotAtTp() throws BizViolation {
        // Declared before the first session because the dispatch session and the final event check
        // both need these values.
        UnitFacilityVisit ufv=null;
        Che asc=null;
        Serializable wiAscGkey=null;
        Serializable wiAgvGkey=null;
        BasicInterBlockJobTestData testData = null;

        startHibernateAtYard1111();
        try {
            testData = BasicInterBlockJobTestData.getTestData();
            // Yard and CHEs are set up from the test data, and any existing unit with the test
            // unit id is purged before a new one is created.
            testData.initYardAndChes();
            ControlTestUtils.purgeUnit(testData.getUnitId());

            // Create a unit at the origin
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOrigin());

            // Plan the unit from the origin to TZ and from TZ to the destination
            wiAscGkey = ControlTestUtils.planUnitYardMove(uyv, testData.getOriginTzPosition()).getWiGkey();
            // Second planned move, from the transfer zone to the final destination. It becomes the
            // AGV work instruction.
            WorkInstruction agvWi = ControlTestUtils.planUnitYardMove(uyv, testData.getDestination());
            wiAgvGkey = agvWi.getWiGkey();

            // The next move number must be above 1.0. It is written onto the AGV work instruction
            // so that instruction follows the ASC one.
            Double nextWiMoveNumber = agvWi.calculateNewWiMoveNumberNext();
            assertTrue("The next move number should be greater than '1.0'", nextWiMoveNumber > 1.0);

            agvWi.updateWiMoveNumber(nextWiMoveNumber);



        } finally {
            endHibernate();
        }

        // These checks run after the session has ended, confirming both planned instructions were
        // created.
        assertNotNull("The WI for the ASC should have been created", wiAscGkey);
        assertNotNull("The WI for the AGV should have been created", wiAgvGkey);

        assertNotNull("Test data should have been created", testData);

        startHibernateAtYard1111();
        try {
            // The ASC work instruction is rehydrated by key in a new session for the position and
            // chaining checks.
            WorkInstruction ascWi = WorkInstruction.hydrate(wiAscGkey);
            // Check all the data for the ASC WI

            // Check that the ASC wi from position was *not* the TZ
            assertFalse("ASC wi from position should not be a TZ position", ascWi.getWiFromPosition().isWatersideTransferPoint());

            // Check that the ASC wi destination *was* the TZ
            assertTrue("ASC wi to position should not be a TZ position", ascWi.getWiToPosition().isWatersideTransferPoint());
            // The ASC's destination must not be a rack position, as well as being a waterside
            // transfer point.
            assertFalse("ASC wi to position should be a direct transfer point", ascWi.getWiToPosition().isRack());

            // Check all the data for the ITV WI
            WorkInstruction agvWi = WorkInstruction.hydrate(wiAgvGkey);
            assertTrue("AGV wi from position should be a TZ position", agvWi.getWiFromPosition().isWatersideTransferPoint());

            // Check that the ITV wi destination was *not* the TZ
            assertFalse("AGV wi to position should not be a TZ position", agvWi.getWiToPosition().isWatersideTransferPoint());

            // Make sure the Agv WI was not dispatched. This is to make sure the error message is the right one !!
            assertNull("The AGV should not have been dispatched for this wi", agvWi.getWiItvWorkAssignment());
            // The AGV instruction's destination must not be a rack position.
            assertFalse("The AGV wi to position should be a direct transfer point", agvWi.getWiToPosition().isRack());

            // Check all the data for the WI chaining
            WorkInstruction nextWi =  ascWi.getNextWorkInstruction();
            // The ASC instruction's next work instruction must be the AGV instruction, matched by
            // key.
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi.getWiGkey());

            // Now attempt to dispatch the WI for outbound. This should be blocked
            asc = testData.getFetchChe();
            // The UFV is taken before the dispatch, so it is available for the event check even
            // though the dispatch throws.
            ufv = ascWi.getWiUfv();
            // Outbound ASC dispatch while the chained AGV instruction has no work assignment. It
            // must be refused.
            getControlDispatcher().dispatch(asc.getCheGkey().toString(), ascWi);
            fail("Outbound ASC dispatch should have been refused while the AGV is not dispatched");
        } catch (BizViolation bv) {
            // The refusal must carry the outbound dispatch key for the AGV not being dispatched,
            // and not some other validation.
            assertEquals("Expected Error message ",
                    ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED, bv.getMessageKey());
        }
        finally {
            endHibernate();
        }

        // Both are assigned before the dispatch call, so these confirm the try block reached the
        // dispatch.
        assertNotNull(ufv);
        assertNotNull(asc);

        //And there should be an alarm  Actually this alarm will be recorded in the main hibernate session.
        startHibernateAtYard1111();
        // The primary entity class comes from the ASC's own entity name rather than the "Che"
        // literal used elsewhere.
        assertIsAlarmCleared(asc.getEntityName(), asc.getCheGkey(), EventEnum.CHE_DISPATCH_ERROR, ufv, false);
    }

   //----------------------------------------------------------------------
    // Svc Event for a move of a ufv with ufvTransitState = S70_Departed
    //
    //----------------------------------------------------------------------

    public void testServiceEventRecordedForMoveUnitDepartedState() throws Exception {
        String filepath = "testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testIntrastackMoveOriginTempBlock.xlsx";
        IAscModel imminentMoves = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/TerminalMonitoringDispatchSaTestSuite.testIntrastackMoveOriginTempBlock.xlsx");
        // Reuses the origin temp block spreadsheet, but here the refusal is set up through the
        // unit's transit state, not through a stack status.
        Long blockGkey = (Long) writeModelToDatabase(imminentMoves);
        Che asc=null;

        startHibernateAtYard1111();
        // Stack statuses are purged so no temp block interferes; only the departed transit state
        // is changed for this test.
        ControlTestUtils.purgeAllStackStatusRecords();
        endHibernate();

        // Set ufv in S70 Departed Transit state. its set on "08XY000001"
        startHibernateAtYard1111();
        try {
            // get the UFV for this move's container
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults results = unitFinder.findUfvByExactDigits("08XY000001", true, false);
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
            // The UFV's transit state is set to S70_DEPARTED through the generic field setter,
            // then updated through Hibernate.
            ufv.setFieldValue(InventoryField.UFV_TRANSIT_STATE, UfvTransitStateEnum.S70_DEPARTED);
            HibernateApi.getInstance().update(ufv);

            // The ASC is kept as an entity beyond this session, though only its key is used
            // afterwards.
            asc = Che.findCheByShortName("C08XYW", ContextHelper.getThreadYard());

            // get the asc move for this container and put its wi underway
            AscMove ascMove = findMoveForContainer("08XY000001", blockGkey);
            assertNotNull(ascMove);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            assertNotNull(wi);
            // The work instruction's from-CHE is set to this ASC and its move stage to
            // CARRY_UNDERWAY, then it is saved through the inherited Hibernate API.
            wi.setCheFromCheId(asc.getCheId());
            wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            _hibernateApi.save(wi);

        } finally {
            endHibernate();
        }


      // Now attempt to perform intrastack move. ASC will be blocked
        runCheDispatcher();
        Thread.sleep(1000L); // Allow pea to complete.

        // get the asc move for this container
        startHibernateAtYard1111();
        try {
            // The move is looked up again after the dispatcher run, in a new session.
            AscMove ascMove = findMoveForContainer("08XY000001", blockGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            // get the ufv for this wi
            UnitFacilityVisit ufv = wi.getWiUfv();
            Long cheGkey = asc.getCheGkey();
            // An open event is required for the ASC and the departed unit's UFV after the
            // dispatcher run.
            assertIsAlarmCleared("Che", cheGkey, EventEnum.CHE_DISPATCH_ERROR, ufv, false);
        } finally {
            endHibernate();
        }

    }

}
