package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class AscidDataExceptionSaTestSuite extends BaseAscDataTestCase {

    private static final Logger LOGGER = Logger.getLogger(AscidDataExceptionSaTestSuite.class);

    public AscidDataExceptionSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Set to info so the messages logged by these tests, such as deleted zones and expected
        // exceptions, are written.
        LOGGER.setLevel(Level.INFO);
    }

    /**
     * Verify scheduler can handle input model with moves in progress but not job step projections.
     */
    public void testOngoingMoveWithoutProjections() throws Exception {
        // SETUP - read input model and verify all workers have an ongoing move
        String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        for (IAscWorker worker : excelModel.getWorkers()) {
            assertTrue("workers should have an ongoing move", worker.isBusy());
        }
        // The returned block gkey is the handle every later session and scheduler run uses to find
        // this model's data.
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        //DELETE THE PROJECTIONS FOR THE JOBS LOCATED ON EACH CHE
        this.startHibernateWithAscUser();
        try {
            StackBlock mainStackBlock = StackBlock.hydrate(blockGkey);
            Collection<Che> ches = this.getControlFinder().findChesWithZonesInBlock(mainStackBlock);
            for (Che c : ches) {
                WorkAssignment ascWa = AscSchedulerUtils.findCurrentWorkAssignmentForChe(c);
                deleteJobStepProjections(ascWa);
            }
        } finally {
            this.endHibernate();
        }
        // VERIFY NO JOB STEP PROJECTIONS FOUND IN DATABASE
        this.startHibernateWithAscUser();
        try {
            StackBlock mainStackBlock = StackBlock.hydrate(blockGkey);
            Collection<Che> ches = this.getControlFinder().findChesWithZonesInBlock(mainStackBlock);
            for (Che c : ches) {
                WorkAssignment ascWa = AscSchedulerUtils.findCurrentWorkAssignmentForChe(c);
                List<JobStepProjection> projections = JobStepProjection.findAllProjections(ascWa.getWorkassignmentGkey());
                // A null list and an empty list both count as no projections.
                assertTrue("projections should have been deleted", ((projections == null) || (projections.isEmpty())));
            }
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY ALL WORKERS HAVE ONGOING MOVE
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        for (IAscWorker worker : results.getResultsModel().getWorkers()) {
            assertTrue("workers should have an ongoing move", worker.isBusy());
        }
    }

    /**
     * Delete all job step projections of the given work assignment.
     */
    private void deleteJobStepProjections(WorkAssignment inWa) {
        DomainQuery dq = QueryUtils.createDomainQuery("JobStepProjection").
                addDqPredicate(PredicateFactory.eq(ArgoField.JSP_WORK_ASSIGNMENT, inWa.getWorkassignmentGkey()));
        HibernateApi.getInstance().deleteByDomainQuery(dq);
    }

    public void testOngoingMoveWithNullProjectionTimes() throws Exception {
        // SETUP - read input model and verify all workers have an ongoing move
        String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        for (IAscWorker worker : excelModel.getWorkers()) {
            assertTrue("workers should have an ongoing move", worker.isBusy());
        }
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        //CHECK FOR EXISTING PROJECTIONS AND SET EST/ACT TIMES TO NULL
        this.startHibernateWithAscUser();
        try {
            StackBlock mainStackBlock = StackBlock.hydrate(blockGkey);
            Collection<Che> ches = this.getControlFinder().findChesWithZonesInBlock(mainStackBlock);
            for (Che c : ches) {
                WorkAssignment ascWa = AscSchedulerUtils.findCurrentWorkAssignmentForChe(c);
                List<JobStepProjection> projections = JobStepProjection.findAllProjections(ascWa.getWorkassignmentGkey());
                // Precondition: projections must exist, otherwise clearing their times would test
                // nothing.
                assertTrue("projections for ongoing move must be available", (projections != null) && (!projections.isEmpty()));
                for (JobStepProjection jsp : projections) {
                    // Both the start time and the end time are cleared, so the scheduler sees
                    // projections without any times for the ongoing move.
                    jsp.updateStartTime(null);
                    jsp.updateEndTime(null);
                }
            }
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY ALL WORKERS HAVE ONGOING MOVE
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        for (IAscWorker worker : results.getResultsModel().getWorkers()) {
            assertTrue("workers should have an ongoing move", worker.isBusy());
        }
    }

    /**
     * Test that inbound move does not fail if AGV work assignment is missing.
     */
    public void testInboundMoveMissingAgvWorkAssignment() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test10.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // MANIPULATE INPUT DATABASE DATA TO TEST THIS CONDITION
        this.startHibernateWithAscUser();
        try {
            AscMove myMove = this.findMoveMatching(blockGkey, WaMovePurposeEnum.TRANSFER_IN, 2);
            WorkInstruction ascWi = WorkInstruction.hydrate(myMove.getAscmoveWorkInstructionGkey());
            assertNotNull("asc work instruction cannot be null", ascWi);
            WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
            assertNotNull("agv work instruction cannot be null", agvWi);
            WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("agv work assignment cannot be null", agvWa);
            agvWi.updateWiItvWorkAssignment(null);
            // The cleared reference is flushed before the work assignment is deleted, so the
            // database row no longer points at the assignment when the delete runs.
            HibernateApi.getInstance().flush();
            HibernateApi.getInstance().delete(agvWa, true);
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY RESULTS
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        // Even after the AGV work assignment of the second inbound move is deleted, all 4 moves
        // remain.
        assertEquals("unexepcted number of moves", 4, results.getResultsModel().getMoves().size());
    }

    /**
     * Test that emt moves will be calculated.
     */
    public void testOutboundMoveMissingAgvWorkAssignmentWithEmt() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test10.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // MANIPULATE INPUT DATABASE DATA TO TEST THIS CONDITION
        this.startHibernateWithAscUser();
        try {
            AscMove myMove = this.findMoveMatching(blockGkey, WaMovePurposeEnum.TRANSFER_OUT, 2);
            WorkInstruction ascWi = WorkInstruction.hydrate(myMove.getAscmoveWorkInstructionGkey());
            assertNotNull("asc work instruction cannot be null", ascWi);
            WorkInstruction agvWi = ascWi.getNextWorkInstruction();
            assertNotNull("agv work instruction cannot be null", agvWi);
            // Setting an estimated move time and, below, clearing the dispatch flag are the only
            // differences from the test without EMT. With these lines the scheduler is expected to
            // keep 4 moves instead of 3.
            agvWi.setEstimatedMoveTime(ArgoUtils.timeNow());
            WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("agv work assignment cannot be null", agvWa);
            agvWi.updateWiItvWorkAssignment(null);
            // With the dispatch flag cleared and a current estimated move time, the outbound AGV
            // leg still counts as timed even though its work assignment is removed.
            agvWi.updateWiEcStateItvDispatch(false);
            // Same ordering as in the inbound case: the null reference is written first, and only
            // then is the work assignment deleted.
            HibernateApi.getInstance().flush();
            HibernateApi.getInstance().delete(agvWa, true);
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY RESULTS
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        assertEquals("unexpected number of moves", 4, results.getResultsModel().getMoves().size());
    }

    /**
     * Test that emt moves will NOT be calculated.
     */
    public void testOutboundMoveMissingAgvWorkAssignmentWithoutEmt() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test10.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // MANIPULATE INPUT DATABASE DATA TO TEST THIS CONDITION
        this.startHibernateWithAscUser();
        try {
            AscMove myMove = this.findMoveMatching(blockGkey, WaMovePurposeEnum.TRANSFER_OUT, 2);
            WorkInstruction ascWi = WorkInstruction.hydrate(myMove.getAscmoveWorkInstructionGkey());
            assertNotNull("asc work instruction cannot be null", ascWi);
            WorkInstruction agvWi = ascWi.getNextWorkInstruction();
            assertNotNull("agv work instruction cannot be null", agvWi);
            WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("agv work assignment cannot be null", agvWa);
            agvWi.updateWiItvWorkAssignment(null);
            HibernateApi.getInstance().flush();
            HibernateApi.getInstance().delete(agvWa, true);
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY RESULTS
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        // Without an estimated time on the AGV leg, one move is dropped, leaving 3 where the EMT
        // variant keeps 4.
        assertEquals("unexpected number of moves", 3, results.getResultsModel().getMoves().size());
    }

    /**
     * Test that inbound move does not fail if AGV job step projections are missing.
     */
    public void testInboundMoveMissingAgvJobStepProjections() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test10.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // MANIPULATE INPUT DATABASE DATA TO TEST THIS CONDITION
        this.startHibernateWithAscUser();
        try {
            AscMove myMove = this.findMoveMatching(blockGkey, WaMovePurposeEnum.TRANSFER_IN, 2);
            WorkInstruction ascWi = WorkInstruction.hydrate(myMove.getAscmoveWorkInstructionGkey());
            assertNotNull("asc work instruction cannot be null", ascWi);
            WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
            assertNotNull("agv work instruction cannot be null", agvWi);
            WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("agv work assignment cannot be null", agvWa);
            deleteJobStepProjections(agvWa);
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY RESULTS
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        // Missing projections on the inbound AGV leg do not drop any move, and 4 remain.
        assertEquals("unexepcted number of moves", 4, results.getResultsModel().getMoves().size());

    }

    /**
     * Test that inbound move has an immediate transfer time if unit is already in transfer zone.
     */
    public void testInboundMoveWhenUnitIsReadyInTransferZone() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test10.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // FIND FIRST INBOUND MOVE FOR UNIT IN INPUT MODEL
        IAscMove inboundMove = excelModel.findFirstMoveForUnit("07XY000003");
        // The database gkey of the move is read from an optional property on the model's move and
        // must be present, or the entity cannot be loaded below.
        Serializable ascMoveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        assertNotNull("move gkey cannot be null", ascMoveGkey);
        assertTrue("expected an inbound move", inboundMove.isInboundMove());
        // MANIPULATE INPUT DATABASE DATA TO TEST THIS CONDITION
        this.startHibernateWithAscUser();
        try {
            AscMove moveEntity = (AscMove) HibernateApi.getInstance().get(AscMove.class, ascMoveGkey);
            assertNotNull("could not locate asc move in database", moveEntity);
            WorkInstruction ascWi = moveEntity.getAscmoveWorkInstruction();
            assertNotNull("asc work instruction cannot beA null", ascWi);
            WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
            assertNotNull("agv work instruction cannot be null", agvWi);
            WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("agv work assignment cannot be null", agvWa);
            // Besides removing the AGV projections, the unit is moved onto the slot of the move's
            // start waypoint. The scheduler then has no AGV timing to use and finds the unit
            // already in place.
            deleteJobStepProjections(agvWa);
            // MODIFY CARRIER LOCATION FOR UNIT SO THAT THE AGV IS ALREADY IN POSITION
            UnitFacilityVisit ufv = ascWi.getWiUfv();
            EquipBasicLengthEnum length = ufv.getUfvUnit().getBasicLength();
            // The slot is derived from the start waypoint and the unit's basic length, so the
            // position matches the unit's size.
            String slot = AscTestUtils.lookupSlotString(inboundMove.getStartWaypoint(), length);
            LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), slot, "", length, false);
            ufv.correctPosition(position, false);
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY RESULTS
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel inputModel = results.getOriginalModel();
        // The input model as the scheduler read it is checked, not the results model, because the
        // transfer time of interest is the one computed on input.
        assertEquals("unexepcted number of moves", 4, inputModel.getMoves().size());
        IAscMove testMove = inputModel.findFirstMoveForUnit("07XY000003");
        Date transferTime = testMove.getTransportInterchangeTime();
        int seconds = AscSchedulerUtils.getRelativeTimeSeconds(transferTime, inputModel.getSnapshotTime());
        // The transfer time is measured from the snapshot time, with up to 10 seconds allowed. A
        // unit already sitting at the start waypoint should give an interchange time close to the
        // snapshot itself.
        assertTrue("unit is already in transfer zone, unexpected transfer time: " + seconds, seconds <= 10);
    }

    /**
     * Test that model reconstruction fails for an outbound move if AGV job step projections are missing.
     */
    public void testOutboundMoveMissingAgvJobStepProjections() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test10.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // MANIPULATE INPUT DATABASE DATA TO TEST THIS CONDITION
        this.startHibernateWithAscUser();
        try {
            AscMove myMove = this.findMoveMatching(blockGkey, WaMovePurposeEnum.TRANSFER_OUT, 2);
            WorkInstruction ascWi = WorkInstruction.hydrate(myMove.getAscmoveWorkInstructionGkey());
            assertNotNull("asc work instruction cannot be null", ascWi);
            WorkInstruction agvWi = ascWi.getNextWorkInstruction();
            assertNotNull("agv work instruction cannot be null", agvWi);
            WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("agv work assignment cannot be null", agvWa);
            deleteJobStepProjections(agvWa);
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY RESULTS
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        assertEquals("expected 4 moves", 4, results.getResultsModel().getMoves().size());
        // VERIFY THAT THE MODEL RECONSTRUCTION FAILED
        try {
            // Reconstructing the model from the database is expected to throw once the outbound
            // AGV projections are gone, even though the scheduler run itself reported success. The
            // exception is logged at info rather than rethrown.
            this.readAscidModelFromDatabase(blockGkey);
        } catch (Throwable t) {
            LOGGER.info("we expected this exception", t);
            return;
        }
        fail("should have thrown exception");
    }

    public void testMissingUfv() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/singleTestCases/AscIncompleteDataSaTestSuite.testMissingUfv.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // MANIPULATE INPUT DATABASE DATA TO TEST THIS CONDITION
        this.startHibernateWithAscUser();
        try {
            AscMove myMove = this.findMoveMatching(blockGkey, WaMovePurposeEnum.INTRASTACK, 2);
            Serializable ufvGkey = myMove.getUfvGkey();
            assertNotNull("ufvgkey cannot be null", ufvGkey);
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
            Unit unit = ufv.getUfvUnit();
            // Purging by the unit's ID removes the unit behind the second intrastack move, so that
            // move loses its facility visit. The run is expected to keep 3 moves.
            AscTestUtils.purgeUnitsWithNameLike(unit.getUnitId());
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY RESULTS
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        assertEquals("unexepcted number of moves", 3, results.getResultsModel().getMoves().size());
    }

    /**
     * Verify scheduler can handle a che whose che zones have been deleted.
     */
    public void testNoCheRanges() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/singleTestCases/AscIncompleteDataSaTestSuite.testNoCheRanges.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // Locate cheID & zones in database
        this.startHibernateWithAscUser();
        try {
            Yard yard = ContextHelper.getThreadYard();
            Che che = Che.findCheByShortName("C07XYW", yard);
            assertNotNull("could not find che", che);
            Collection<CheZone> cheZones = AscSchedulerUtils.getCheZones(che);
            // Precondition: the crane must have zones, or the deletion below would test nothing.
            assertFalse("che zones cannot be empty", cheZones.isEmpty());
            for (CheZone zone : cheZones) {
                LOGGER.info("deleting che zone: " + zone);
                HibernateApi.getInstance().delete(zone, true);
            }
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY RESULTS
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        // After all of this crane's zones are deleted, the results model is expected to hold
        // exactly one worker.
        assertEquals("unexepcted number of workers", 1, results.getResultsModel().getWorkers().size());
    }

    /**
     * Verify that the asc scheduler does not attempt a do-over of a job that was already in progress.
     */
    public void testFilterOutWorkInstructionForOngoingJob() throws Exception {
        // SETUP - read input model from excel and verify model conditions
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test10.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        for (IAscWorker worker : excelModel.getWorkers()) {
            // Precondition: every worker starts busy and out of the idle job step state. Otherwise
            // the busy count checked after the run would say nothing about the completed
            // instruction.
            assertTrue("workers must have an ongoing job", worker.isBusy());
            assertFalse("worker should have job step state other than idle",
                    CheJobStepStateEnum.IDLE.equals(worker.getJobStepState()));
        }
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // MODIFY WORK INSTRUCTION FOR FIRST MOVE SO THAT STAGE IS COMPLETE
        this.startHibernateWithAscUser();
        try {
            AscMove myMove = this.findMoveMatching(blockGkey, 1);
            Serializable wiGkey = myMove.getAscmoveWorkInstructionGkey();
            assertNotNull("work instruction gkey should not be null", wiGkey);
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            assertNotNull("work instruction cannot be null", wi);
            // Marking the first move's work instruction as complete while its worker is still busy
            // sets up an ongoing job the scheduler must not redo. Afterwards only one worker is
            // expected to stay busy.
            wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY THAT MODEL ISN'T CHANGED TOO MUCH
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        int busyWorkerCount = 0;
        for (IAscWorker worker : results.getResultsModel().getWorkers()) {
            if (worker.isBusy()) {
                busyWorkerCount++;
            }
        }
        assertEquals("unexpected number of busy workers", 1, busyWorkerCount);
    }

    /**
     * Verify that ongoing moves stay in progress when the sequence index of the first move is changed.
     */
    public void testMoveSequenceDefectsOngoingMove() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test10.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // SET SEQUENCE INDEX OF FIRST MOVE TO 3
        this.startHibernateWithAscUser();
        try {
            AscMove myMove = this.findMoveMatching(blockGkey, 1);
            // The first move is given index 3, so its index can coincide with or jump past other
            // moves in the block. The in-progress moves are then compared by unit ID, not by
            // index.
            myMove.setAscmoveSequenceIndex(3L);
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        // verify that input model and results model both have moves for the same unitIDs
        for (IAscMove move : excelModel.getMoves()) {
            // Only moves in progress in the input model are checked. Each one's unit must still
            // have an in-progress move after the run.
            if (move.isMoveInProgress()) {
                String unitID = move.getUnit().getUnitId();
                IAscMove otherMove = dbModel.findFirstMoveForUnit(unitID);
                assertNotNull("could not find move for unit ID: " + unitID, otherMove);
                assertTrue("expected move to be in progress: " + otherMove, otherMove.isMoveInProgress());
            }
        }
    }

    /**
     * Verify scheduler can handle various weird sequence defects that happen with the crane input model.
     */
    public void testMoveSequenceDefects() throws Exception {
        // SETUP - read input model from excel
        String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // ASSIGN MULTIPLE MOVES TO THE SAME CRANE AND TASK SEQUENCE TO CREATE MULTIPLE HEADS AND TAILS
        this.startHibernateWithAscUser();
        try {
            Yard yard = ContextHelper.getThreadYard();
            Che che = Che.findCheByShortName("02XYHW", yard);
            List<AscMove> moves = this.findMovesForChe(blockGkey, che);
            for (AscMove m : moves) {
                // Every move of this crane gets index 2. The crane then has several moves sharing
                // one position in its sequence, each of which can look like a head or a tail.
                m.setAscmoveSequenceIndex(2L);
            }
            Che che1 = Che.findCheByShortName("02XYLW", yard);
            List<AscMove> moves1 = this.findMovesForChe(blockGkey, che1);
            // Reversing before renumbering gives the lowest index to the move that had the highest
            // one, and stepping by two leaves gaps. Moves at 1, 2 and 3 become 3→0, 2→2 and 1→4,
            // so this crane's sequence now runs against its original order.
            Collections.reverse(moves1);
            for (int i = 0, n = moves1.size(); i < n; i++) {
                AscMove myMove = moves1.get(i);
                myMove.setAscmoveSequenceIndex(new Long(i * 2));
            }
        } finally {
            this.endHibernate();
        }
        // RUN SCHEDULER AND VERIFY
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
    }

    /**
     * Scheduling not accepted Che Work Assignment.
     */
    public void testNonacceptedWAForChe() throws Exception {
        // SETUP - read input model from excel and verify model conditions
        String filePath = "testdata/ascdata/id/singleTestCases/AscIncompleteDataSaTestSuite.JobDispatchedNotAccepted.1.xlsx";
        IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = this.writeModelToDatabase(model);
        //MODIFY WORKASSIGNMENT SO IT IS NOT IN "SENT" STATUS
        this.startHibernateWithAscUser();
        String cheID = "01XYLW";
        try {
            Yard yard = ContextHelper.getThreadYard();
            Che che = Che.findCheByShortName(cheID, yard);
            assertNotNull("The CHE is not in the yard [che name='01XYLW']", che);
            // The crane is forced to idle and its assignment back to sending, which makes it look
            // as if the job was never accepted. The reconstructed input model must still treat the
            // worker as busy.
            che.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
            WorkAssignment ascWa = AscSchedulerUtils.findCurrentWorkAssignmentForChe(che);
            assertNotNull("A Work Assignment should have been assigned to this che [che gkey="
                    + che.getCheGkey() + "]", ascWa);
            ascWa.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
        } finally {
            this.endHibernate();
        }
        //RUN SCHEDULER AND VERIFY THAT WORKASSIGMENT HAS ONGOING JOB
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel originalModel = results.getOriginalModel();
        IAscWorker worker = originalModel.getWorkers().findByNameKey(cheID);
        assertTrue("worker should have an ongoing job", worker.isBusy());
    }

    /**
     * Assert that the Ascid scheduler can still produce a valid ASC model even if a work assignment is missing its wi.
     */
    public void testOngoingWorkAssignmentMissingWi() throws Exception {
        // SETUP - read input model from excel and verify model conditions
        String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        String cheShortName = "02XYHW";
        //MODIFY WI ON WORKASSIGNMENT. SET NULL WI ON WORKASSIGNMENT
        this.startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName(cheShortName, ContextHelper.getThreadYard());
            assertNotNull("could not locate che: " + cheShortName, che);
            WorkAssignment wa = AscSchedulerUtils.findCurrentWorkAssignmentForChe(che);
            assertNotNull("could not locate current work assignment for che: " + che, wa);
            WorkInstruction wi = findWi(wa);
            assertNotNull("could not locate work instruction for work assignment: " + wa, wi);
            // Detaching the work instruction leaves the crane with a current work assignment but
            // no instruction. A separate session then confirms that the detachment persisted.
            wi.updateWiCheWorkAssignment(null);
        } finally {
            this.endHibernate();
        }
        // VERIFY THAT WA DOESN'T HAVE A WI ANYMORE
        this.startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName(cheShortName, ContextHelper.getThreadYard());
            assertNotNull("could not locate che: " + cheShortName, che);
            WorkAssignment wa = AscSchedulerUtils.findCurrentWorkAssignmentForChe(che);
            assertNotNull("could not locate current work assignment for che: " + che, wa);
            WorkInstruction wi = findWi(wa);
            assertNull("work assignment must not have an attached work instruction", wi);
        } finally {
            this.endHibernate();
        }
        //ASSERT THAT WORKER IS IDLE IN ASC MODEL
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel model = results.getResultsModel();
        IAscWorker worker = model.getWorkers().findByNameKey(cheShortName);
        // With no instruction behind its assignment, the worker must come out of the scheduler
        // with no current move.
        assertNull("worker should not have a current move", worker.getCurrentMove());
    }

    /**
     * Test the assertions by the Ascid model can prevent update of the database if necessary.
     */
    public void testModelAssertionsRollbackTransaction() throws Exception {
        // SETUP - read input model from excel and clear asc moves from database
        String filepath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test2.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = this.writeModelToDatabase(excelModel);
        // All ASC moves are removed and the count is checked at 0. Any move that later shows up in
        // the database could only have been written by the failing scheduler run.
        this.deleteAllAscMoves();
        this.assertAscMoveCountInDatabase(0, blockGkey);
        // INSERT BAD MUTATOR TO CHANGE IN-PROGRESS ASC MODEL
        AscTestConfigurationProvider configProvider = this.getAscidConfigProvider();
        // This reader component turns an in-progress move into an intrastack move while the model
        // is being read. The model's own assertions should then reject the model and abort the
        // run.
        configProvider.addModelReaderComponent(new IAscModelReaderComponent() {

            @Override
            public void run(IAscModelReaderContext inContext) {
                IAscMove move = inContext.getModel().findFirstMoveForUnit("03XY000001");
                move.getMutator().setMovePurpose(WaMovePurposeEnum.INTRASTACK);
            }

            @Override
            public boolean isEnabled(IAscModelReaderContext inContext) {
                // Always enabled, so the mutation runs on every read of the model during this run.
                return true;
            }
        });
        // EXECUTE SCHEDULER AND VERIFY FAILURE
        AscSchedulerTestResults results = this.runAscidScheduler(blockGkey, configProvider);
        assertTrue("results should report failure", results.getSolveStatusEvent().isFailure());
        // The count is still 0 after the reported failure, which shows the failed run left no ASC
        // moves behind.
        this.assertAscMoveCountInDatabase(0, blockGkey);
    }

    private WorkInstruction findWi(WorkAssignment inCheWorkAssignment) {
        Serializable waGkey = inCheWorkAssignment.getWorkassignmentGkey();
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
        dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, waGkey));
        // After the work instruction is detached from the assignment, the check relies on this
        // returning null when no work instruction references the assignment.
        return (WorkInstruction) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
    }

    /**
     * Only the first match is returned. No ordering is set, so when several moves share the
     * purpose and index, this query does not fix which one is chosen. An empty result fails the
     * test.
     */
    private AscMove findMoveMatching(Serializable inBlockGkey, WaMovePurposeEnum inMovePurpose, long inSequenceNumber) {
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PURPOSE, inMovePurpose));
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_SEQUENCE_INDEX, inSequenceNumber));
        List<AscMove> moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        assertFalse("could not find any matching moves", moves.isEmpty());
        return moves.get(0);
    }

    /**
     * Matches on block and sequence index only, across every move purpose. When several moves
     * share the index, the first returned is used.
     */
    private AscMove findMoveMatching(Serializable inBlockGkey, long inSequenceNumber) {
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_SEQUENCE_INDEX, inSequenceNumber));
        List<AscMove> moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        assertFalse("could not find any matching moves", moves.isEmpty());
        return moves.get(0);
    }

    /**
     * Results come back in ascending sequence index. The renumbering above depends on this order
     * to invert the sequence. An empty result fails the test rather than returning an empty list.
     */
    private List<AscMove> findMovesForChe(Serializable inBlockGkey, Che inChe) {
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_CRANE_GKEY, inChe.getCheGkey()));
        dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_SEQUENCE_INDEX));
        List<AscMove> moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        assertFalse("could not find any matching moves", moves.isEmpty());
        return moves;
    }
}
