/*
 * Tests dual-cycle scheduling when a transport vehicle already has work dispatched to it. The
 * single test writes a spreadsheet model to the database and lays out parallel buffers. It then
 * follows the ASC inbound work instruction to the previous AGV work instruction and its work
 * assignment, checks that the assignment is ACCEPTED, and advances it with advanceCheWaWiState.
 * Finally it runs the scheduler and checks the order of two moves. Each phase opens and ends its
 * own session and passes only gkeys to the next phase, reloading the entities there. setUp raises
 * logging to DEBUG for the test and tearDown lowers the collaborators back to WARN.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscidDualCycleSaTestSuite extends BaseAscDataTestCase {

    private static final Logger LOGGER = Logger.getLogger(AscidDualCycleSaTestSuite.class);

    public AscidDualCycleSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // This class's logger is raised directly, and the three collaborator classes are raised
        // through LogUtils or Logger so that their dispatch and finder activity appears in the
        // output.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(ControlFinderPea.class).setLevel(Level.DEBUG);
        LogUtils.setLogLevel(ControlDispatcherPea.class, Level.DEBUG);
        LogUtils.setLogLevel(ControlManagerPea.class, Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        // The superclass teardown runs first, and only then are the three collaborator loggers
        // lowered to WARN.
        super.tearDown();
        LogUtils.setLogLevel(ControlFinderPea.class, Level.WARN);
        LogUtils.setLogLevel(ControlDispatcherPea.class, Level.WARN);
        LogUtils.setLogLevel(ControlManagerPea.class, Level.WARN);
    }

    public void testOneDischOneLoadWithPredispatch() throws Exception {

        String filePath = "testdata/ascdata/id/singleTestCases/AscDualCycleSaTestSuite.testOneDischOneLoad.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
        // The buffer layout is created in a separate session that is ended before any move is
        // looked up.
        ControlTestUtils.layoutYardWithParallelBuffers();

        } finally {
            endHibernate();
        }

        startHibernateWithAscUser();
        Long ascInboundWiGkey;
        try {
            AscMove move000006 = findMoveForContainer("03XY000006", blockGkey);
            // Only the gkey leaves this session; later sessions load the work instruction again by
            // this value.
            ascInboundWiGkey = move000006.getAscmoveWorkInstructionGkey();
        } finally {
            endHibernate();
        }

        startHibernateWithAscUser();
        Long agvInboundWiGkey;
        Long agvInboundWaGkey;
        try {
            findIdleAht();
            WorkInstruction ascWi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, ascInboundWiGkey);
            assertNotNull(ascWi);
            // The AGV work instruction is reached as the previous instruction of the ASC inbound
            // one, so both must exist.
            WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
            assertNotNull(agvWi);
            agvInboundWiGkey = agvWi.getWiGkey();
            WorkAssignment itvWa = agvWi.getWiItvWorkAssignment();
            // The assignment gkey is captured so that its status can be checked in a fresh
            // session.
            agvInboundWaGkey = itvWa.getWorkassignmentGkey();
            LOGGER.debug("work assignment for AGV: " + itvWa + ", status: " + itvWa.getWorkassignmentStatusEnum());
        } finally {
            endHibernate();
        }

        startHibernateWithAscUser();
        try {
            WorkAssignment wa = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, agvInboundWaGkey);
            // The AGV assignment must be ACCEPTED before its state is advanced; otherwise the
            // scenario is not the predispatched one being tested.
            assertEquals("The work assignment should have an ACCEPTED status", WaStatusEnum.ACCEPTED, wa.getWorkassignmentStatusEnum());

        } finally {
            endHibernate();
        }

        startHibernateWithAscUser();
        try {
            WorkInstruction agvWi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, agvInboundWiGkey);
            // The AGV is advanced into its carry stage before the scheduler runs, so the scheduler
            // sees a vehicle that already has work in hand.
            advanceCheWaWiState(agvWi);

        } finally {
            endHibernate();
        }

        IAscSchedulerSolution results = runAscidScheduler(blockGkey);
        // isSchedulingRequired must report true, otherwise the sequence comparison that follows
        // has nothing to compare.
        assertTrue("scheduler should have detected at least one move", results.isSchedulingRequired());
        IAscModel resultsModel = results.getResultsModel();

        IAscMove move000005 = resultsModel.findFirstMoveForUnit("03XY000005");
        IAscMove move000006 = resultsModel.findFirstMoveForUnit("03XY000006");
        // A lower assigned sequence runs earlier, so for example sequences 0 for 000006 and 1 for
        // 000005 pass.
        assertTrue("03XY000006 should be scheduled before 03XY000005",
                   move000006.getAssignedSequence() < move000005.getAssignedSequence());

    }

    /**
     * TODO refactor this method into a utility class ("ControlTestUtils")
     *
     * This method advances the CHE, WA, and WI states in the same way that the CHE would advance them
     * for a typical move. This is useful as a test helper.
     *
     * @param inWi
     * @throws Exception
     */
    protected void advanceCheWaWiState (@NotNull WorkInstruction inWi) throws Exception {

         // A null work instruction returns at once and changes nothing.
         if (inWi == null) {
             return;
         }

        // The CHE comes from the instruction's ITV work assignment, so the instruction must have
        // one.
        WorkAssignment wa = inWi.getWiItvWorkAssignment();
        Che agv = wa.getWorkassignmentChe();

        LOGGER.debug("WI state: " + inWi.getWiMoveStage());
        LOGGER.debug("Che job step state: " + agv.getCheJobStepStateEnum());

        // The CHE job step goes to TOROWTODROPCNTR, with ATROWTOCOLLECTCNTR given as the state it
        // is expected to be leaving.
        getControlManager().advanceCheJobStepState(
                agv,
                Arrays.asList(CheJobStepStateEnum.ATROWTOCOLLECTCNTR),
                CheJobStepStateEnum.TOROWTODROPCNTR);

        // The event is registered against the assignment with the current time and the CHE's last
        // known position. The instruction is then marked CARRY_UNDERWAY and the carry history is
        // updated, keeping the order of steps the javadoc ascribes to a real CHE.
        String ecEventName = "TYDR";
        LocPosition locPos = agv.getCheLastKnownLocPos();
        getControlManager().registerEcEvent(ecEventName, new Date(), wa, locPos);
        inWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        getControlManager().updateHistoryChesForCarry(wa);

        // The states are logged again after the changes, so the output shows each transition next
        // to the values logged before it.
        LOGGER.debug("WA state: " + wa.getWorkassignmentStatusEnum());
        LOGGER.debug("WI state: " + inWi.getWiMoveStage());
        LOGGER.debug("Che job step state: " + agv.getCheJobStepStateEnum());

    }

}
