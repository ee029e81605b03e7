/*
 * Tests that work assignments dispatched in the yard become TLS jobs with the expected steps,
 * targets, positions and door orientations. Most tests follow one order: build or reset shared
 * test data in one Hibernate session, set the work instruction's move stage, dispatch it in a
 * fresh session, then call generateEciOrderMessage outside any session and inspect the returned
 * map through assertsOnRequestAndJob and assertsOnJobStep. Entities are carried between sessions
 * by their gkeys and re-fetched. Expected stack and tier values come from splitting slot strings
 * with a PositionLabelScheme, not from hard-coded parts. One test instead calls TlsTargetFactory
 * directly to resolve a ground door direction.
 */
package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.CancelJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ContainerIdentificationBase;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.ContainerQCLoadInformation;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.Job;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.ParkTarget;
import com.talbero.control.beans.tls.QCPosition;
import com.talbero.control.beans.tls.SingleQCDischargeTarget;
import com.talbero.control.beans.tls.SingleQCLoadTarget;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.esb.basetls.transformers.outbound.TlsTargetDoorInfo;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.model.PositionLabelScheme;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-alone suite on the shared transformer test base, covering automated stacking crane jobs
 * inside a block, shuttle jobs between blocks and to and from quay cranes, drive instructions, and
 * cancellation after a soft reset.
 */
public class WaEventToJobRequestTransformerSaTestSuite extends WaEventToJobRequestTransformerTestBase {
    /**
     * Hands the test name to the base constructor unchanged.
     */
    public WaEventToJobRequestTransformerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Base-class hook that fixes the yard model code for every test here; it always returns the
     * same literal.
     */
    @Override
    protected String getYardModelCode() {
        return "64900";
    }


    /**
     * A planned carry work instruction inside one crane block must produce a two-step job: a PICK
     * at index 0 from the origin slot and a GROUND at index 1 to the destination slot.
     */
    public void testAscIntraBlockJobCreationForWi() throws BizViolation {
        startHibernateAtYard1111();
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        // Clears any state left in the shared test data by earlier tests before the move stage is
        // changed.
        data.reset();
        // The PLANNED stage is what makes the job start with a PICK step; tests that set
        // CARRY_UNDERWAY instead expect a GROUND step at index 0.
        data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED);
        endHibernate();

        // Dispatch runs in its own session, after the session that changed the stage has ended.
        startHibernateAtYard1111();
        WorkAssignment wa = data.dispatchCarryWi();

        endHibernate();

        /**
         * Create ECI Order Assignment message for SENDING status
         */
        Map<String, Object> eciMessage = generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);

        /**
         * Validate TLS Request and the associated job for SENDING status
         */
        Job job = assertsOnRequestAndJob(eciMessage, wa.getWorkassignmentGkey(), data.getCarryCheName());

        // Splits slot strings into block, column, row and tier parts so expected values follow the
        // test data rather than fixed literals.
        PositionLabelScheme posFormatter = new PositionLabelScheme("B2R3C1.T1");

        // Asserts that the step at index 0 exists and is a PICK, and returns it for the checks
        // below.
        JobStep pickStep = assertsOnJobStep(job, JobTypeEnum.PICK, 0);
        SingleTarget fromTarget = (SingleTarget)(pickStep).getTarget();
        // The container id is cast to ContainerName; a different identification type ends the test
        // with a ClassCastException.
        assertEquals("ContainerId", data.getUnitId(), ((ContainerName)fromTarget.getContainerID()).getName());
        SlotPosition pickPos = (SlotPosition)fromTarget.getHandlingPosition();
        FixedStack pickStack = (FixedStack)pickPos.getStack();
        assertEquals("Area/Block", data.getAscBlock(), pickStack.getAreaID());
        // In this layout the slot's column maps to the stack's lane and its row maps to the bay;
        // the shuttle tests below expect the opposite mapping.
        assertEquals("Lane/Column", posFormatter.getColumnStringFromSlotString(data.getOrigin()), pickStack.getLaneID());
        assertEquals("Bay/Row", posFormatter.getRowStringFromSlotString(data.getOrigin()), pickStack.getBayID());
        //tier of the pick position is taken from the origin slot
        assertEquals("Tier", posFormatter.getTierStringFromSlotString(data.getOrigin()), pickPos.getTier());
        // No door direction is set on this work instruction, yet NORTH is expected on both pick
        // and ground positions.
        assertEquals("DoorDirection", CardinalDirectionEnum.NORTH, pickPos.getDoorOrientation());
        
        // The GROUND step must be the second step, at index 1.
        JobStep groundStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 1);
        SingleTarget groundTarget = (SingleTarget) (groundStep).getTarget();
        SlotPosition groundPos = (SlotPosition)groundTarget.getHandlingPosition();
        FixedStack groundStack = (FixedStack)groundPos.getStack();
        assertEquals("Area/Block", data.getAscBlock(), groundStack.getAreaID());
        // Lane and bay of the ground stack come from the destination slot, while the tier check
        // below still uses the origin slot.
        assertEquals("Lane/Column", posFormatter.getColumnStringFromSlotString(data.getDestination()), groundStack.getLaneID());
        assertEquals("Bay/Row", posFormatter.getRowStringFromSlotString(data.getDestination()), groundStack.getBayID());
        //tier of the drop position is expected to match the tier of the origin slot
        assertEquals("Tier", posFormatter.getTierStringFromSlotString(data.getOrigin()), groundPos.getTier());
        assertEquals("DoorDirection", CardinalDirectionEnum.NORTH, groundPos.getDoorOrientation());
    }

    /**
     * Checks that a door direction set explicitly on a work instruction wins when resolving the
     * yard ground door direction for a move whose destination is a manufactured workstation.
     */
    public void testManufacturedWsToWsMoveDoorDirection() throws BizViolation {
        // Switches yard 1111 to a different yard model for this test only; the slot strings below
        // are written for that model.
        changeModelForYard1111("98148");
        String unitId = "TEST98148000";
        String cheName = "sh98148";
        String origin = "020411.1";
        String destination = "040411.1"; //manufactured WS
        // The gkeys are kept outside the sessions so each later session can look the entities up
        // again.
        Long uyvGkey = null;
        Long wiGkey = null;
        // Purges earlier moves, the unit and the CHE so repeated runs start from the same state.
        startHibernateAtYard1111();
        //clean-up for testbed
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeUnit(unitId);
        ControlTestUtils.purgeChe(cheName);
        
        endHibernate();
        startHibernateAtYard1111();
        //set up the ASC blocks and the yard layout
        ControlTestUtils.initAscBlockAndChe("02ASC", "02WS", "02LS", "ASC02");
        // Two crane blocks are set up, one for the origin slot and one for the destination slot.
        ControlTestUtils.initAscBlockAndChe("04ASC", "04WS", "04LS", "ASC04");

        // Yard layout is built after the blocks exist and before the unit is created in it.
        ControlTestUtils.layoutYardNoAgvRepositioning();
        endHibernate();

        startHibernateAtYard1111();
        // Creates the unit at the origin slot and records its yard-visit gkey for the next
        // session.
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(unitId, "2200", origin);
        uyvGkey = uyv.getUyvGkey();

        endHibernate();

        startHibernateAtYard1111();
        // Re-fetches the yard visit by gkey, since the object from the previous session belongs to
        // a session that has ended.
        uyv = UnitYardVisit.findByGkey(uyvGkey);
        // Plans a yard move of the unit to the workstation destination.
        WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, destination);
        //Set door direction explicitly
        wi.updateWiDoorDirection(DoorDirectionEnum.WEST);

        // wi is used on the line above, so a null here would already have thrown before this check
        // is reached.
        assertNotNull("Test WI not created.", wi);
        wiGkey = wi.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        // Creates the shuttle CHE and places it at the origin block's workstation transfer zone.
        Che shuttle = ControlTestUtils.initAhtChe(cheName, CheKindEnum.ASH);
        AgvTestUtils.positionAhtAtTz(shuttle, "02WS");
        shuttle.getChePool().getPoolGkey();
        endHibernate();

        startHibernateAtYard1111();
        // Reloads the work instruction by gkey in a fresh session so the door direction is read
        // back from what was stored.
        wi = WorkInstruction.hydrate(wiGkey);
        assertNotNull("Expecting a Wi", wi);

        // A new, empty door-info holder is passed with the work instruction to the factory.
        TlsTargetDoorInfo targetDoorInfo = new TlsTargetDoorInfo();
        CompassDirectionEnum compassDirectionEnum = TlsTargetFactory.getYardGroundDoorDirection(wi, targetDoorInfo);
        assertNotNull("CompassDirection is unexpectedly null", compassDirectionEnum);

        // WEST is expected because that is the direction set on the work instruction; the message
        // shows the actual value when it differs.
        assertEquals("CompassDirection is " + compassDirectionEnum + " instead of WEST", CompassDirectionEnum.WEST, compassDirectionEnum);
        endHibernate();
    }

    /**
     * An auto shuttle carrying a container between blocks, already moving and sent to its first
     * transfer zone, must get a single GROUND step at the destination transfer zone.
     */
    public void testAutoShuttleInterBlockJobCreationForWi()
            throws BizViolation, TimeoutException, InterruptedException {
        startHibernateAtYard1111();

        //clean-up for testbed
        ControlTestUtils.purgeMovesAndHistory();
        // Removes all shuttle CHEs so only the one from the test data can be involved.
        ControlTestUtils.purgeAllAhts();

        TlsInterblockJobTestData data = TlsInterblockJobTestData.getTestData();
        // Resets the shared inter-block data with the flag false.
        data.reset(false);

        endHibernate();

        startHibernateAtYard1111();

        WorkInstruction carryWi = data.getCarryWi();
        Che carryChe = data.getCarryChe(); //fetch carryChe object after WI is created
        carryChe.setCheLastKnownLocPos(null); //clear the last known position
        // Creates, or reuses, the transfer-zone work instruction for the carry move using an
        // asynchronous transfer request type.
        ControlTestUtils.findOrCreateTransferZoneWorkInstruction(carryWi,
                 QueueServerClass.getAsynchronousTransferTypeRequest(true), carryChe);
        // Moves the shuttle to the first transfer zone before the dispatch in the next session.
        data.performMoveTo1stTz();

        endHibernate();

        /*
         * Re-hydrate workInstruction/workAssignment and issue dispatch
         */
        startHibernateAtYard1111();
        carryWi = data.getCarryWi();
        // CARRY_UNDERWAY means the container is already on the shuttle, so no PICK is expected and
        // GROUND is the first step.
        carryWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        WorkAssignment wa = data.dispatchCarryWi();
        endHibernate();

        /*
         * SENT ECI status
         */
        generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENT, 0);

        /**
         * Create ECI Order Assignment message for SENDING status
         */
        Map<String, Object> eciMessage = generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);

        /**
         * Validate TLS Request and the associated job for SENDING status
         */
        Job job = assertsOnRequestAndJob(eciMessage, wa.getWorkassignmentGkey(), data.getCarryCheName());

        // GROUND must be at index 0 because there is no pick for a carry already underway.
        JobStep jobStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 0);
        SingleTarget groundTarget = (SingleTarget) jobStep.getTarget();
        SlotPosition groundPos = (SlotPosition) groundTarget.getHandlingPosition();
        FixedStack groundStack = (FixedStack) groundPos.getStack();
        // A different label scheme from the crane tests; it splits transfer-zone slot strings.
        PositionLabelScheme posFormatter = new PositionLabelScheme("B3R1C2.T1");
        String tzPos = data.getDestinationTzPosition();
        assertEquals("Area/Block", posFormatter.getBlockStringFromSlotString(tzPos), groundStack.getAreaID());
        // Under this scheme the row part maps to the lane and the column part to the bay, the
        // reverse of the crane-block tests.
        assertEquals("Lane/Column", posFormatter.getRowStringFromSlotString(tzPos), groundStack.getLaneID());
        assertEquals("Bay/Row", posFormatter.getColumnStringFromSlotString(tzPos), groundStack.getBayID());

        //tier of the ground position is taken from the destination TZ slot
        assertEquals("Tier", posFormatter.getTierStringFromSlotString(tzPos), groundPos.getTier());
        // NORTH is expected for the transfer-zone ground position as well.
        assertEquals("DoorDirection", CardinalDirectionEnum.NORTH, groundPos.getDoorOrientation());
    }

    /**
     * Inter-block pick where the destination holds only its first part, so the job is built before
     * the destination is fully refined.
     */
    public void testAutoShuttleInterBlockPickWithUnrefinedDestination()
    throws BizViolation, TimeoutException, InterruptedException {
    startHibernateAtYard1111();
    //clean-up for testbed
    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();

    TlsInterblockJobTestData data = TlsInterblockJobTestData.getTestData();
    // Replaces the destination parts with just the first part and a single-placeholder pattern;
    // this is done before reset(false) is called.
    data.setDestinationParts(new PositionParts("%s", new String[]{data.getDestinationPart(0)}));
    data.reset(false);

    endHibernate();

    startHibernateAtYard1111();
    // The CHE is fetched after reset(false), once the work instruction exists.
    Che carryChe = data.getCarryChe(); //fetch carryChe object after WI is created
    WorkInstruction carryWi = data.getCarryWi();
    carryChe.setCheLastKnownLocPos(null); //clear the last known position
    ControlTestUtils.findOrCreateTransferZoneWorkInstruction(carryWi,
             QueueServerClass.getAsynchronousTransferTypeRequest(true), carryChe);
    data.performMoveTo1stTz();

    endHibernate();

    /*
     * Issue dispatch
     */
    startHibernateAtYard1111();

    carryWi = data.getCarryWi();
    // Setting PLANNED instead of CARRY_UNDERWAY makes the shuttle pick the container up, so a PICK
    // step is expected first.
    carryWi.updateWiMoveStage(WiMoveStageEnum.PLANNED);

    WorkAssignment waPick = data.dispatchCarryWi();

    endHibernate();

    /**
     * Create ECI Order Assignment message for SENDING status
     */
    Map<String, Object> eciPickMessage = generateEciOrderMessage(waPick.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);

    /**
     * Validate TLS Request and the associated job for PICK step in SENDING status
     */
    Job pickJob = assertsOnRequestAndJob(eciPickMessage, waPick.getWorkassignmentGkey(), data.getCarryCheName());

    // PICK at index 0; only the pick side is checked because the destination is incomplete.
    JobStep pickJobStep = assertsOnJobStep(pickJob, JobTypeEnum.PICK, 0);
    SingleTarget pickTarget = (SingleTarget) pickJobStep.getTarget();
    SlotPosition pickPos = (SlotPosition) pickTarget.getHandlingPosition();
    FixedStack pickStack = (FixedStack) pickPos.getStack();
    PositionLabelScheme posFormatter = new PositionLabelScheme("B3R1C2.T1");
    // The pick is checked against the origin transfer-zone slot, not the destination.
    String tzPickPos = data.getOriginTzPosition();
    assertEquals("Area/Block", posFormatter.getBlockStringFromSlotString(tzPickPos), pickStack.getAreaID());
    // Same swapped mapping as the other shuttle tests: row part to lane, column part to bay.
    assertEquals("Lane/Column", posFormatter.getRowStringFromSlotString(tzPickPos), pickStack.getLaneID());
    assertEquals("Bay/Row", posFormatter.getColumnStringFromSlotString(tzPickPos), pickStack.getBayID());

    //tier of the pick position is taken from the origin TZ slot
    assertEquals("Tier", posFormatter.getTierStringFromSlotString(tzPickPos), pickPos.getTier());
}

/**
 * A shuttle carrying an export container to a single quay crane must produce a GROUND step whose
 * target is a quay-crane load target with load sequencing, crane, vessel and position details.
 */
@SuppressWarnings("unchecked")
public void testAutoShuttleSingleQcLoadJobCreationForWi()
        throws BizViolation, TimeoutException, InterruptedException {

    startHibernateAtYard1111();
    // Resets the vessel visit's berth before the load test data is reset.
    resetVesselVisitBerth();

    TlsVesselLoadJobTestData data = TlsVesselLoadJobTestData.getTestData();
    data.reset();

    endHibernate();

    startHibernateAtYard1111();

    /*
     * Re-hydrate workInstruction/workAssignment and issue dispatch
     */
    WorkInstruction carryWi = data.getCarryWi();
    // With the carry already underway the job's first step is the ground at the quay crane.
    carryWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
    WorkAssignment wa = data.dispatchCarryWi();
    endHibernate();

    /*
     * SENT ECI status
     */
    generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENT, 0);

    /**
     * Create ECI Order Assignment message for SENDING status
     */
    Map<String, Object> eciMessage = generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);

    /**
     * Validate TLS Request and the associated job for SENDING status
     */
    Job job = assertsOnRequestAndJob(eciMessage, wa.getWorkassignmentGkey(), data.getCarryCheName());

    // The target is cast to SingleQCLoadTarget; another target type ends the test with a
    // ClassCastException before the null check.
    JobStep jobStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 0);
    SingleQCLoadTarget loadTarget = (SingleQCLoadTarget) jobStep.getTarget();
    assertNotNull("Jobstep target exists", loadTarget);
    assertNotNull("Target containerId exists", loadTarget.getContainerID());

    //Verify load information
    ContainerQCLoadInformation loadInfo = loadTarget.getContainerLoadInformation();
    assertNotNull("ContainerLoadInfo exists", loadInfo);
    // Queue sequence must equal the work queue's order; the int from the load info is boxed as a
    // Double so both sides have the same type.
    assertEquals("QueueSequence", carryWi.getWiWorkQueue().getWqOrder(), Double.valueOf(loadInfo.getJobQueueSequence()));
    // Job sequence must equal the work instruction's sequence as a long.
    assertEquals("JobSequence", carryWi.getWiSequence().longValue(), loadInfo.getJobSequence());
    // The weight margin must equal the fixed value 2000, compared as Doubles.
    assertEquals("WeightMargin", Double.valueOf(2000), Double.valueOf(loadInfo.getWeightMargin()));

    // Verify logical predecessor information
    //A predecessor given by name should still be unknown
    ContainerIdentificationBase ctrIdBase = loadInfo.getLogicalPredecessor();
    // The predecessor is checked only when it is given by name; a null or another identification
    // type passes this block unchecked.
    if (ctrIdBase instanceof ContainerName) {
        assertEquals("LogicalPredecessor", "STILL UNKNOWN", ((ContainerName) ctrIdBase).getName());
    }

    // Load targets at the quay crane expect SOUTH, unlike the NORTH expected for yard positions.
    assertEquals("DoorDirection", CardinalDirectionEnum.SOUTH, loadTarget.getDoorOrientation());
    // The crane id on the target is the put CHE from the load test data.
    assertEquals("QCID", data.getPutCheName(), loadTarget.getQCID());
    // Vessel visit, bay and work queue are fixed literals that must match the load test data.
    assertEquals("VesselVisitID", "C11", loadTarget.getVesselVisitID());
    assertEquals("BayID", "05", loadTarget.getBayID());
    assertEquals("WorkQueueID", "C11-load-05A", loadTarget.getWorkQueueID());

    // Target Position
    QCPosition qcPos = loadTarget.getPosition();
    // The position's area is the quay-crane transfer-zone slot from the test data, with a fixed
    // offset expected below.
    assertEquals("Area/Block", data.getLocSlotQcTz(), qcPos.getAreaID());
    assertEquals("Offset", 76000L, qcPos.getOffset());
}

    /**
     * Same setup and dispatch as the single quay-crane load test; it checks the same load target
     * type and fields but leaves out the vessel visit, bay and work queue checks.
     */
    @SuppressWarnings("unchecked")
    public void testAutoShuttleTwinQcLoadJobCreationForWi()
            throws BizViolation, TimeoutException, InterruptedException {

        startHibernateAtYard1111();
        resetVesselVisitBerth();

        TlsVesselLoadJobTestData data = TlsVesselLoadJobTestData.getTestData();
        data.reset();

        endHibernate();

        startHibernateAtYard1111();

        /*
         * Re-hydrate workInstruction/workAssignment and issue dispatch
         */
        WorkInstruction carryWi = data.getCarryWi();
        carryWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        WorkAssignment wa = data.dispatchCarryWi();
        endHibernate();

        /*
         * SENT ECI status
         */
        generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENT, 0);

        /**
         * Create ECI Order Assignment message for SENDING status
         */
        Map<String, Object> eciMessage = generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);

        /**
         * Validate TLS Request and the associated job for SENDING status
         */
        Job job = assertsOnRequestAndJob(eciMessage, wa.getWorkassignmentGkey(), data.getCarryCheName());

        JobStep jobStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 0);
        SingleQCLoadTarget loadTarget = (SingleQCLoadTarget) jobStep.getTarget();
        assertNotNull("Jobstep target exists", loadTarget);
        assertNotNull("Target containerId exists", loadTarget.getContainerID());

        //Verify load information
        ContainerQCLoadInformation loadInfo = loadTarget.getContainerLoadInformation();
        assertNotNull("ContainerLoadInfo exists", loadInfo);
        // Sequence fields are compared the same way as in the single-crane test above.
        assertEquals("QueueSequence", carryWi.getWiWorkQueue().getWqOrder(), Double.valueOf(loadInfo.getJobQueueSequence()));
        assertEquals("JobSequence", carryWi.getWiSequence().longValue(), loadInfo.getJobSequence());
        assertEquals("WeightMargin", Double.valueOf(2000), Double.valueOf(loadInfo.getWeightMargin()));

        // Verify logical predecessor information
        //A predecessor given by name should still be unknown
        ContainerIdentificationBase ctrIdBase = loadInfo.getLogicalPredecessor();
        if (ctrIdBase instanceof ContainerName) {
            assertEquals("LogicalPredecessor", "STILL UNKNOWN", ((ContainerName) ctrIdBase).getName());
        }

        assertEquals("DoorDirection", CardinalDirectionEnum.SOUTH, loadTarget.getDoorOrientation());
        assertEquals("QCID", data.getPutCheName(), loadTarget.getQCID());
        // Target Position
        QCPosition qcPos = loadTarget.getPosition();
        assertEquals("Area/Block", data.getLocSlotQcTz(), qcPos.getAreaID());
        // The expected offset equals the one in the single-crane load test.
        assertEquals("Offset", 76000L, qcPos.getOffset());
    }


/**
 * A shuttle fetching an import container from a single quay crane must produce a PICK step whose
 * target is a quay-crane discharge target.
 */
public void testAutoShuttleSingleQcDischargeJobCreationForWi()
        throws BizViolation, TimeoutException, InterruptedException {

    startHibernateAtYard1111();

    TlsVesselDischargeJobTestData data = TlsVesselDischargeJobTestData.getTestData();
    data.reset();

    endHibernate();

    startHibernateAtYard1111();

    /*
     * Re-hydrate workInstruction/workAssignment and issue dispatch
     */
    WorkInstruction carryWi = data.getCarryWi();
    // FETCH_UNDERWAY means the shuttle is on its way to the crane, so the job starts with a PICK
    // there.
    carryWi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
    WorkAssignment wa = data.dispatchCarryWi();
    endHibernate();

    /*
     * SENT ECI status
     */
    generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENT, 0);

    /**
     * Create ECI Order Assignment message for SENDING status
     */
    Map<String, Object> eciMessage = generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);

    /**
     * Validate TLS Request and the associated job for SENDING status
     */
    Job job = assertsOnRequestAndJob(eciMessage, wa.getWorkassignmentGkey(), data.getCarryCheName());

    // The PICK at index 0 is cast to SingleQCDischargeTarget.
    JobStep jobStep = assertsOnJobStep(job, JobTypeEnum.PICK, 0);
    SingleQCDischargeTarget dischargeTarget = (SingleQCDischargeTarget) jobStep.getTarget();
    assertNotNull("Jobstep target exists", dischargeTarget);
    // The crane id comes from the fetch CHE of the discharge test data, whereas load tests use the
    // put CHE.
    assertEquals("QCID", data.getFetchCheName(), dischargeTarget.getQCID());
    // Container length is compared as a fixed long value.
    assertEquals("ContainerLength", 12192L, dischargeTarget.getContainerLength());

    // Target Position
    QCPosition qcPos = dischargeTarget.getPosition();
    // Area and offset are checked the same way as for the load targets.
    assertEquals("Area/Block", data.getLocSlotQcTz(), qcPos.getAreaID());
    assertEquals("Offset", 76000L, qcPos.getOffset());
}

    /**
     * After a job is sent, cancelling the dispatch must yield a cancel request at
     * PENDING_REJECTION, no request at REJECTED, and an event recorded against the CHE.
     */
    @SuppressWarnings("unchecked")
    public void testAscIntraJobWithSoftReset() throws BizViolation {
        startHibernateAtYard1111();
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED);
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment wa = data.dispatchCarryWi();
        // The gkey is kept as Serializable so it can be used after the dispatching session ends.
        Serializable waGkey = wa.getWorkassignmentGkey();
        endHibernate();

        /**
         * Create ECI Order Assignment message for SENDING status
         */
        Map<String, Object> eciMessage = generateEciOrderMessage(waGkey, WaStatusEnum.SENDING, 1);

        /**
         * Validate TLS Request and the associated job for SENDING status
         */
        Job job = assertsOnRequestAndJob(eciMessage, waGkey, data.getCarryCheName());

        new PositionLabelScheme("B2R3C2.T1");
        // Only confirms the job starts with a PICK before it is cancelled.
        assertsOnJobStep(job, JobTypeEnum.PICK, 0);

        /*
         * Soft reset the CHE by cancelling the dispatch
         */
        startHibernateAtYard1111();
        // Cancels the dispatch with a reason text and the current time, inside its own session.
        getControlDispatcher().cancelDispatch(wa, "CHE soft-reset by the user", new Date());
        endHibernate();

        /*
         * Set up the ECI facade for the soft reset
         */
        setEciBizFacade(waGkey, "SH01", "CHE soft-reset by the user");
        /*
         *  Send ECI PENDING_REJECTION status
        */
        Map<String, Object> cancelEciMessage = generateEciOrderMessage(waGkey, WaStatusEnum.PENDING_REJECTION, 1);
        // PENDING_REJECTION must still produce a message map, with the third argument set to 1.
        assertNotNull("Expecting a cancelEciMessage created", cancelEciMessage);

        // The request is read from the map under the "tls_request_message" key.
        Object request = cancelEciMessage.get("tls_request_message");
        assertNotNull("Expecting a request created", request);
        // The cancellation must produce a CancelJobOrderRequest rather than a job request.
        assertTrue(
                request instanceof CancelJobOrderRequest);

        /*
         * Send ECI Rejected status
        */
        Map<String, Object> noEciMessage = generateEciOrderMessage(waGkey, WaStatusEnum.REJECTED, 0);
        assertNull("should not generate CancelJobOrder Request", noEciMessage);

        startHibernateAtYard1111();
        // Checks the event code "ABCN" for the carry CHE with the flag set to true, in a new
        // session after the messages.
        assertEcEvent(data.getCarryCheName(), "ABCN", true);
        endHibernate();

    }

    /**
     * A REPOSITION drive instruction for the crane to its work instruction's from-position must
     * produce a single PARK step at that slot.
     */
    public void testAscRepositionJob() throws BizViolation {
        startHibernateAtYard1111();
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        // Unlike the other crane tests, no move stage is set; the work instruction is only used
        // for its from-position.
        data.reset();
        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction carryWi = data.getCarryWi();
        assertNotNull(carryWi) ;
        // The from-position must exist because it becomes the drive target.
        assertNotNull(carryWi.getWiFromPosition());
        // Dispatches a drive instruction for the carry CHE instead of dispatching the work
        // instruction itself.
        WorkAssignment wa = ControlTestUtils.dispatchDriveInstruction(
                data.getCarryCheName(), carryWi.getWiFromPosition(), DriveInstructionTypeEnum.REPOSITION);
        endHibernate();

        /**
         * Create ECI Order Assignment message for SENDING status
         */
        Map<String, Object> eciMessage = generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);

        /**
         * Validate TLS Request and the associated job for SENDING status
         */
        Job job = assertsOnRequestAndJob(eciMessage, wa.getWorkassignmentGkey(), data.getCarryCheName());

        PositionLabelScheme posFormatter = new PositionLabelScheme("B2R3C1.T1");
        // A reposition becomes a PARK step at index 0.
        JobStep parkStep = assertsOnJobStep(job, JobTypeEnum.PARK, 0);
        ParkTarget parkTarget = (ParkTarget)parkStep.getTarget();
        SlotPosition parkPosition = (SlotPosition)parkTarget.getHandlingPosition();
        FixedStack parkStack = (FixedStack)parkPosition.getStack();

        assertEquals("Area/Block", data.getAscBlock(), parkStack.getAreaID());
        // Lane, bay and tier are taken from the origin slot, using the same column-to-lane mapping
        // as the other crane tests.
        assertEquals("Lane/Column", posFormatter.getColumnStringFromSlotString(data.getOrigin()), parkStack.getLaneID());
        assertEquals("Bay/Row", posFormatter.getRowStringFromSlotString(data.getOrigin()), parkStack.getBayID());
        assertEquals("Tier", posFormatter.getTierStringFromSlotString(data.getOrigin()), parkPosition.getTier());

        // Park positions expect UNKNOWN orientation, not a compass direction.
        assertEquals("Orientation", CardinalDirectionEnum.UNKNOWN, parkPosition.getDoorOrientation());
    }

/**
 * A SERVICING drive instruction for a shuttle to the destination transfer zone must produce a
 * single PARK step there.
 */
public void testAutoShuttleServicingMove() throws BizViolation {
    startHibernateAtYard1111();

    //clean-up for testbed
    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();

    TlsInterblockJobTestData data = TlsInterblockJobTestData.getTestData();
    // Resets the inter-block data the same way as the shuttle carry tests.
    data.reset(false);

    endHibernate();

    startHibernateAtYard1111();

    // Builds a yard position from the destination transfer-zone slot string, passing null for two
    // arguments and true for the last.
    LocPosition parkLocPosition = LocPosition.createYardPosition(getYrd1111(), data.getDestinationTzPosition(), null, null, true);
    WorkAssignment wa = ControlTestUtils.dispatchDriveInstruction(
        data.getCarryCheName(), parkLocPosition, DriveInstructionTypeEnum.SERVICING);

    endHibernate();

    /**
     * Create ECI Order Assignment message for SENDING status
     */
    Map<String, Object> eciMessage = generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);

    /**
     * Validate TLS Request and the associated job for SENDING status
     */
    Job job = assertsOnRequestAndJob(eciMessage, wa.getWorkassignmentGkey(), data.getCarryCheName());

    // Both drive instruction types give a PARK target whose handling position is a slot in a fixed
    // stack.
    JobStep parkStep = assertsOnJobStep(job, JobTypeEnum.PARK, 0);
    ParkTarget parkTarget = (ParkTarget) parkStep.getTarget();
    SlotPosition parkPosition = (SlotPosition) parkTarget.getHandlingPosition();
    FixedStack parkStack = (FixedStack) parkPosition.getStack();
    PositionLabelScheme posFormatter = new PositionLabelScheme("B3R1C2.T1");

    String tzPos = data.getDestinationTzPosition();
    assertEquals("Area/Block", posFormatter.getBlockStringFromSlotString(tzPos), parkStack.getAreaID());
    // Same swapped transfer-zone mapping as the other shuttle tests: row part to lane, column part
    // to bay.
    assertEquals("Lane/Column", posFormatter.getRowStringFromSlotString(tzPos), parkStack.getLaneID());
    assertEquals("Bay/Row", posFormatter.getColumnStringFromSlotString(tzPos), parkStack.getBayID());

    //tier of the park position is taken from the destination TZ slot
    assertEquals("Tier", posFormatter.getTierStringFromSlotString(tzPos), parkPosition.getTier());

    // As in the crane reposition test, a park position has UNKNOWN orientation.
    assertEquals("orientation", CardinalDirectionEnum.UNKNOWN, parkPosition.getDoorOrientation());
}

    /**
     * A crane work instruction set to CARRY_UNDERWAY must produce a job whose first step is the
     * GROUND at the destination slot.
     */
    public void testAscSuspendedResumed() throws BizViolation {
        startHibernateAtYard1111();
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        // CARRY_UNDERWAY removes the PICK step that the PLANNED stage produces in the first crane
        // test.
        data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        endHibernate();


        startHibernateAtYard1111();
        WorkAssignment wa = data.dispatchCarryWi();
        endHibernate();

        /**
         * Create ECI Order Assignment message for SENDING status
         */
        Map<String, Object> eciMessage = generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);

        /**
         * Validate TLS Request and the associated job for SENDING status
         */
        Job job = assertsOnRequestAndJob(eciMessage, wa.getWorkassignmentGkey(), data.getCarryCheName());

        PositionLabelScheme posFormatter = new PositionLabelScheme("B2R3C1.T1");
        // GROUND is expected at index 0 here, whereas it is at index 1 when the stage is PLANNED.
        JobStep groundStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 0);

        SingleTarget groundTarget = (SingleTarget) (groundStep).getTarget();
        SlotPosition groundPos = (SlotPosition)groundTarget.getHandlingPosition();
        FixedStack groundStack = (FixedStack)groundPos.getStack();
        assertEquals("Area/Block", data.getAscBlock(), groundStack.getAreaID());
        assertEquals("Lane/Column", posFormatter.getColumnStringFromSlotString(data.getDestination()), groundStack.getLaneID());
        // Lane and bay come from the destination slot using the crane-block mapping.
        assertEquals("Bay/Row", posFormatter.getRowStringFromSlotString(data.getDestination()), groundStack.getBayID());

        //tier of the drop position is expected to match the tier of the origin slot
        assertEquals("Tier", posFormatter.getTierStringFromSlotString(data.getOrigin()), groundPos.getTier());
        // NORTH is expected, the same as for the ground step in the first crane test.
        assertEquals("DoorDirection", CardinalDirectionEnum.NORTH, groundPos.getDoorOrientation());

    }
}
