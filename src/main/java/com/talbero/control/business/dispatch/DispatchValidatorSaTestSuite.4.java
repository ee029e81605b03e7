package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Tests for the unladen dispatch validator on ASC moves that are chained to AGV carry moves. Every
 * phase runs in its own startHibernateAtYard1111/endHibernate pair, so state written in one phase
 * is read back fresh in the next.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {
    /**
     * Used only to feed the AHT-loaded-at-ASC event into the twin load test.
     */
    private final AgvTasks _agvTasks = new AgvTasks();

    /**
     * Twin vessel load: the ASC may dispatch each twin's yard move only once the AGV move chained
     * after it has a dispatched work assignment.
     */
    public void testDispatchSecondTwinMoveToAscForAgv()
            throws BizViolation {
        BasicVesselTwinLoadJobTestData testData;

        /**
         * Prior to the Dispatch of Carry AGV.
         */
        startHibernateAtYard1111();
        try {

            testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
            ControlTestUtils.purgeAllAgvs();
            testData.reset();
            // Both carry wis are marked as a twin put with dispatch orders 1 and 2. This fixes
            // which one dispatchFirstTwinnedCarryWi and dispatchSecondTwinnedCarryWi pick up. Only
            // wi2 gets the AFT door direction.
            testData.getCarryWi1().updateWiTwinIntendedPut(true);
            testData.getCarryWi1().updateWiItvDispatchOrder(1L);
            testData.getCarryWi2().updateWiTwinIntendedPut(true);
            testData.getCarryWi2().updateWiItvDispatchOrder(2L);
            testData.getCarryWi2().setFieldValue(MovesField.WI_DOOR_DIRECTION,DoorDirectionEnum.AFT);


            // Dispatch the Carry Work Assignment for the first twinned carry wi
            WorkAssignment agvWa1 = testData.dispatchFirstTwinnedCarryWi();
            // Arriving at the ASC moves the carry CHE to the ATROWTOCOLLECTCNTR job step, which
            // the next assertion checks.
            testData.arriveAgvToAscToLoad();
            assertNotNull("The Agv should have been dispatched", agvWa1);
            assertTrue("The Agv should already be at Tz to collect", CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(testData.getCarryChe().getCheJobStepStateEnum()));

        } finally {
            endHibernate();
        }

        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, start of Carry AGV
         **********************************************************************************/
        startHibernateAtYard1111();
        try {

            // Get the ASC wi
            WorkInstruction ascWi1 = testData.getUyv1().getNextWorkInstruction();
            assertNotNull("The first WI of the twin for the ASC should have been created", ascWi1);
            assertFalse("ASC wi1 from position should not be a TZ position",
                    ascWi1.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi1 to position should be a TZ position",
                    ascWi1.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi1 to position should be a direct transfer point",
                    ascWi1.getWiToPosition().isRack());

            WorkInstruction agvWi1 = testData.getCarryWi1();
            assertNotNull("The first WI of the twin for the AGV should have been created", agvWi1);
            assertFalse("The AGV wi1 from position should be a direct transfer point",
                    agvWi1.getWiToPosition().isRack());
            assertTrue("AGV wi1 from position should be a TZ position",
                    agvWi1.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi1 to position should not be a TZ position",
                    agvWi1.getWiToPosition().isWatersideTransferPoint());
            assertNotNull("The AGV should have been dispatched for this wi", agvWi1.getWiItvWorkAssignment());

            WorkInstruction nextWi = ascWi1.getNextWorkInstruction();
            assertNotNull("The ASC wi1 should be chained to the AGV wi1 (it's next wi is null)", nextWi);
            assertEquals("The AGV wi1 should be chained to the ASC wi1", nextWi.getWiGkey(), agvWi1.getWiGkey());

            //check that the ASC wi1 is dispatch-able
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe1(), ascWi1);
            assertNull("Expected no error", bv);

        } finally {
            endHibernate();
        }

        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, AGV has reached TZ
         **********************************************************************************/

        startHibernateAtYard1111();
        try {
            /**
             * The Agv wi found for the unit's position should be the second dispatchable wi, carryWi2
             */
            WorkInstruction agvWi2 = testData.getCarryWi2();
            // Looks up the AGV wi from the unit and position of carryWi2. With wi1 already
            // dispatched, the lookup must return wi2 rather than create a new wi.
            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(agvWi2.getWiUyv().getUyvGkey(), agvWi2.getWiPosition());
            WorkInstruction agvWi = getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, testData.getCarryChe());
            assertEquals("The AGV second dispatchable wi should be the same as carryWi2", agvWi2.getWiGkey(), agvWi.getWiGkey());

        } finally {
            endHibernate();
        }


        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, AGV has reached TZ
         **********************************************************************************/

        startHibernateAtYard1111();
        try {

            // Get the ASC wi
            WorkInstruction ascWi2 = testData.getUyv2().getNextWorkInstruction();
            assertNotNull("The second WI of the twin for the ASC should have been created", ascWi2);
            assertFalse("The ascWi2 from position should not be a TZ position",
                    ascWi2.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("The ascWi2 to position should be a TZ position",
                    ascWi2.getWiToPosition().isWatersideTransferPoint());
            assertFalse("The ascWi2 to position should be a direct transfer point",
                    ascWi2.getWiToPosition().isRack());

            // Checking that the AGV is not yet dispatched for agvWi2
            WorkInstruction agvWi2 = testData.getCarryWi2();
            assertNotNull("The first WI of the twin for the AGV should have been created", agvWi2);
            assertFalse("The agvWi2 from position should be a direct transfer point",
                    agvWi2.getWiToPosition().isRack());
            assertTrue("The agvWi2 from position should be a TZ position",
                    agvWi2.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("The agvWi2 to position should not be a TZ position",
                    agvWi2.getWiToPosition().isWatersideTransferPoint());
            assertNull("The AGV should not be dispatched for agvWi2", agvWi2.getWiItvWorkAssignment());

            WorkInstruction nextWi = ascWi2.getNextWorkInstruction();
            assertNotNull("The ascWi2 should be chained to the agvWi2 (it's next wi is null)", nextWi);
            assertEquals("The agvWi2 should be chained to the ascWi2", nextWi.getWiGkey(), agvWi2.getWiGkey());

            //check that the ASC wi2 is not dispatch-able
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe1(), ascWi2);
            assertEquals("Expected Error message ",
                    ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                    bv.getMessageKey());
        } finally {

            //The wi1 get picked up at ASC end
            testData.performAscMove(testData.getUyv1(), testData.getFetchChe1());
            // The command update time passed to processAhtLoadedAtAsc is simply the current time.
            Calendar calendar = Calendar.getInstance();
            Date commandsUpdatedTime = calendar.getTime();

            //The AHT has loaded at ASC
            _agvTasks.processAhtLoadedAtAsc(testData.getCarryWaFromWi(), commandsUpdatedTime);

            endHibernate();
        }


        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, AGV has reached ASC to load
         **********************************************************************************/
        startHibernateAtYard1111();

        try {
            WorkAssignment agvWa2 = testData.dispatchSecondTwinnedCarryWi();
            assertNotNull("The Agv should have been created", agvWa2);
            //Set back to PENDING dispatch state, as call above got it dispatched
            agvWa2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
        } finally {
            endHibernate();
        }

        /**********************************************************************************
         *
         * Validate wi's, and  check that others can't be dispatched, AGV has reached ASC to load
         **********************************************************************************/

        startHibernateAtYard1111();
        try {
            // Get the ASC wi
            WorkInstruction ascWi2 = testData.getUyv2().getNextWorkInstruction();
            assertNotNull("The second WI of the twin for the ASC should have been created", ascWi2);
            assertFalse("The ascWi2 from position should not be a TZ position",
                    ascWi2.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("The ascWi2 to position should be a TZ position",
                    ascWi2.getWiToPosition().isWatersideTransferPoint());
            assertFalse("The ascWi2 to position should be a direct transfer point",
                    ascWi2.getWiToPosition().isRack());

            // Checking that the AGV work assignment exists but is still pending dispatch
            WorkInstruction agvWi2 = testData.getCarryWi2();
            assertNotNull("The second WI of the twin for the AGV should have been created", agvWi2);
            assertFalse("The agvWi2 from position should be a direct transfer point",
                    agvWi2.getWiToPosition().isRack());
            assertTrue("The agvWi2 from position should be a TZ position",
                    agvWi2.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("The agvWi2 to position should not be a TZ position",
                    agvWi2.getWiToPosition().isWatersideTransferPoint());
            assertNotNull("The AGV wa2 should have been created for agvWi2", agvWi2.getWiItvWorkAssignment());
            assertEquals("The AGV wa2 should not have been dispatched for agvWi2", WaStatusEnum.PENDING_DISPATCH,
                    agvWi2.getWiItvWorkAssignment().getWorkassignmentStatusEnum());

            WorkInstruction nextWi = ascWi2.getNextWorkInstruction();
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi2.getWiGkey());


            //check that the ASC wi2 is not dispatch-able
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe1(), ascWi2);
            // The same message key is expected as before the work assignment existed. The outbound
            // ASC move needs its chained AGV work assignment to be dispatched, not merely created.
            assertEquals("Expected Error message ",
                    ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                    bv.getMessageKey());


        } finally {
            endHibernate();
        }
    }

    /**
     * The carry wi of an inter-block job moves between blocks, so the validator must reject it for
     * the fetch CHE with the not-same-stowage-block key.
     */
    public void testDispatchAscForInterBlockMove() throws BizViolation {

        startHibernateAtYard1111();
        // The reset runs in its own session. Validation below then works on data re-read in a new
        // session.
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();

        // Entities are re-read by gkey because the objects from the previous session are not
        // reused.
        WorkInstruction wi = WorkInstruction.hydrate(testData.getCarryWiGkey());
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), wi);
        assertEquals("Expected Error message ",
                ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK,
                bv.getMessageKey());

        endHibernate();

    }

    public void testAscDispatchFromTzToVessel()
            throws BizViolation {

        startHibernateAtYard1111();
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.initYardAndChes();
        // The point of work is found from the put CHE's id; planUnitLoad needs it to plan the
        // vessel load.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(testData.getPutChe().getCheId(), ContextHelper.getThreadYard());

        // Purging the unit first lets createUnitInYard recreate it at the TZ origin on every run.
        ControlTestUtils.purgeUnit(testData.getUnitId());
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOriginTzPosition());
        WorkInstruction wi = ControlTestUtils.planUnitLoad(uyv, testData.getCvId(), testData.getDestination(), pow);

        // Only the gkey crosses the session boundary; the wi is hydrated again in the next
        // session.
        Serializable wiGkey = wi.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();

        wi = WorkInstruction.hydrate(wiGkey);
        assertTrue("WorkInstruction from position should be a TZ position", wi.getWiFromPosition().isWatersideTransferPoint());
        assertTrue("WorkInstruction to position should be a Vessel position", wi.getWiToPosition().isVesselPosition());
        // A move from a TZ straight to the vessel is not a move within one stowage block, so the
        // fetch CHE must not be dispatched to it.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), wi);
        assertEquals("Expected Error message ",
                ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK,
                bv.getMessageKey());

        endHibernate();

    }

    /**
     * Outbound ASC move: the carry AGV's status is validated
     *
     * @throws BizViolation
     */
    public void testDispatchAscObMoveValidatesAgvStatus() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();
        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();


        startHibernateAtYard1111();

        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        // The previous wi of the carry wi is the outbound ASC move that hands the unit to the AGV.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), testData.getCarryWi().getPreviousWorkInstruction());
        assertEquals("Expected Error message ",
                ControlPropertyKeys.DISPATCH_VALIDATE_CARRY_CHE_NOT_ONLINE,
                bv.getMessageKey());

        endHibernate();
    }

    /**
     * Inbound ASC move: the carry AGV's status is validated
     *
     * @throws BizViolation
     */
    public void testDispatchAscIbMoveValidatesAgvStatus() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad();
        testData.completeAscLoadContainerOnAgv();
        endHibernate();

        startHibernateAtYard1111();
        // The laden work assignment must exist before the inbound ASC move is validated. Passing
        // true here is what the test relies on to create it.
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        assertNotNull("Laden WorkAssignment should be created", newWorkAssignment);
        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();

        // Now validate the push wi. Validation should fail as the Che status is offline safety
        startHibernateAtYard1111();

        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        // The next wi of the carry wi is the inbound ASC move that takes the unit off the AGV, so
        // it is validated against the put CHE.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getPutChe(), testData.getCarryWi().getNextWorkInstruction());
        assertEquals("Expected Error message ",
                ControlPropertyKeys.DISPATCH_VALIDATE_CARRY_CHE_NOT_ONLINE,
                bv.getMessageKey());

        endHibernate();
    }


    /**
     * Outbound ASC move from a rack position: the carry AGV's status is not validated
     *
     * @throws BizViolation
     */
    public void testDispatchAscObMoveToRackIgnoresAgvStatus() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();

        //Setting the from position of the carry move to R (rack)
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(testData.getCarryWi().getWiFromPosition().getPosBin());
        // The stack status chars mark the carry wi's from-position bin as a rack. The assertion on
        // isRack below depends on this.
        stackStatus.setStackstatusStatusChars("      R");

        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();


        // Validate the pull wi. No error is expected as the transfer point is a rack
        startHibernateAtYard1111();

        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        assertTrue("WorkInstruction's from position should be rack position", testData.getCarryWi().getWiFromPosition().isRack());
        // Same offline carry CHE as the outbound test above, but here no violation is expected
        // because the transfer point is a rack.
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), testData.getCarryWi().getPreviousWorkInstruction());
        assertNull("Not expecting any error message, but got", bv);

        endHibernate();
    }

    /**
     * Inbound ASC move to a rack position: the carry AGV's status is not validated
     *
     * @throws BizViolation
     */
    public void testDispatchAscIbMoveToRackIgnoresAgvStatus() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad();
        testData.completeAscLoadContainerOnAgv();
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        assertNotNull("Laden WorkAssignment should be created", newWorkAssignment);

        //Setting the end point of the carry move to R (rack)
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(testData.getCarryWi().getWiToPosition().getPosBin());
        // This time the rack mark goes on the carry wi's to-position bin, the side the inbound ASC
        // move takes the unit from.
        stackStatus.setStackstatusStatusChars("      R");

        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();

        startHibernateAtYard1111();
        assertTrue("WorkInstruction's to position should be rack position", testData.getCarryWi().getWiToPosition().isRack());
        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getPutChe(), testData.getCarryWi().getNextWorkInstruction());
        assertNull("Not expecting any error message, but got ", bv);

        endHibernate();
    }

    /**
     * Once the AGV has arrived at the ASC to unload, the offline carry CHE must no longer block
     * the inbound ASC move.
     */
    public void testDispatchAscIbMoveIgnoresAgvStatusIfUnitAlreadyAtTp() throws BizViolation {

        startHibernateAtYard1111();
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        testData.reset();
        endHibernate();

        startHibernateAtYard1111();
        testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad();
        testData.completeAscLoadContainerOnAgv();
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        assertNotNull("Laden WorkAssignment should be created", newWorkAssignment);

        // Successful arrival at the ASC end
        testData.arriveAgvAtAscToUnload();
        // Set the AGV to offline mode
        testData.getCarryChe().setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OFFLINESAFETY);
        endHibernate();

        startHibernateAtYard1111();
        assertFalse("Carry Che expected to be offline", ControlUtils.isCheOnline(testData.getCarryChe()));
        // After arriving to unload, the unit's last known position is still the carry wi's from
        // position. The validator must pass in that state.
        assertEquals("Unit should still show at the origin Tp", testData.getCarryWi().getWiFromPosition(), testData.getUfv().getUfvLastKnownPosition());
        BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getPutChe(), testData.getCarryWi().getNextWorkInstruction());
        assertNull("Not expecting any error message, but got " + bv, bv);

        endHibernate();
    }

    /**
     * Two yard moves are dispatched to the same carry CHE, each in its own session. The second
     * dispatch meets whatever the first one left active on that CHE.
     */
    public void testDispatchMultipleWIToAsc() throws BizViolation {
        startHibernateAtYard1111();

        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();

        final String unitId1 = "TEST0000050";
        final String unit1Origin = "010141.1";
        final String unit1Dest = "010241.1";

        final String unitId2 = "TEST0000060";
        final String unit2Origin = "010121.1";
        final String unit2Dest = "010161.1";

        Serializable cheGkey = data.getCarryCheGkey();

        // Both units are purged before being created, so repeated runs start without them.
        ControlTestUtils.purgeUnit(unitId1);
        ControlTestUtils.purgeUnit(unitId2);
        UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(unitId1, "4200", unit1Origin);
        WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, unit1Dest);

        UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard(unitId2, "4200", unit2Origin);
        WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2, unit2Dest);

        endHibernate();

        startHibernateAtYard1111();

        List<CheUnitAssignment> cheUnitAssignments1 = Arrays.asList(new CheUnitAssignment(uyv1.getUyvGkey(), wi1.getWiToPosition()));

        try {
            // This dispatch passes either by returning a work assignment or by throwing with the
            // multiple-containers key.
            WorkAssignment wa1 = ControlTestUtils.getControlDispatcher().dispatch(new CheAssignment(cheGkey, cheUnitAssignments1));
            assertNotNull("WorkAssignment creation expected to fail, but was successfully created", wa1);
        } catch (BizViolation inBizViolation) {
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_CANNOT_DISPATCH_MULTIPLE_CONTAINERS, inBizViolation.getMessageKey());
        }

        endHibernate();

        startHibernateAtYard1111();

        List<CheUnitAssignment> cheUnitAssignments2 = Arrays.asList(new CheUnitAssignment(uyv2.getUyvGkey(), wi2.getWiToPosition()));

        try {
            // This dispatch passes either by returning null or by throwing with the
            // active-work-assignment key.
            WorkAssignment wa2 = ControlTestUtils.getControlDispatcher().dispatch(new CheAssignment(cheGkey, cheUnitAssignments2));
            assertNull("WorkAssignment creation expected to fail, but was successfully created", wa2);
        } catch (BizViolation inBizViolation) {
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT, inBizViolation.getMessageKey());
        }

        endHibernate();

    }

    /**
     * Runs the shared multiple-wi scenario for an RTG, using the helper inherited from
     * DispatchValidatorTestData.
     */
    public void testDispatchMultipleWIToRtg() throws BizViolation {
        initiateTestDispatchMultipleWIToChe(CheKindEnum.RTG);
    }

    /**
     * Runs the same shared scenario for an RMG.
     */
    public void testDispatchMultipleWIToRmg() throws BizViolation {
        initiateTestDispatchMultipleWIToChe(CheKindEnum.RMG);
    }
}
