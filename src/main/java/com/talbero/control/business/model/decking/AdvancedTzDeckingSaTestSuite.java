/*
 * Integration tests for transfer-zone decking in a yard whose TZ is set up as straddle. Each
 * scenario builds two vessel jobs, "101" and "102", with two AGVs and two quay cranes, then
 * temp-blocks or frees TZ lanes. It drives the ASC scheduler, the advanced AGV scheduler and the
 * CHE dispatcher. Most scenarios then check which lane, block or kind of position a transfer or
 * carry work instruction was decked to; one checks the work assignments left on an AGV. Load
 * scenarios end and restart Hibernate sessions by hand around each scheduler or dispatcher run.
 * Discharge scenarios wrap each step in a PersistenceTemplate transaction and keep the data that
 * later callbacks need in instance fields. The private helpers build the straddle TZ, simulate the
 * ASC rack hand-off, and temp-block or unblock every stack of a lane.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.TwinRelativeDoorDirections;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.BasicCandidateMove;
import com.talbero.control.business.asc.reader.AscCheFinderComponent;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.eci.autodb.AutoDbEciPositionAdapter;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.api.BlockCompoundField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.decking.PreferredTpCollector;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeTest;

/**
 * Holds the scenarios as public no-argument methods and the static helpers they share. setUp and
 * tearDown bracket every run by raising, and afterwards lowering, the level of the decking and
 * scheduling loggers.
 */
public class AdvancedTzDeckingSaTestSuite extends BaseControlTestCase {


    public AdvancedTzDeckingSaTestSuite(@NotNull final String name) {
        super(name);
    }

    /**
     * Calls the base setup first, so the loggers are changed only after it returns. The decking
     * and code-extension loggers then stay verbose for the rest of the test.
     */
    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        setLogLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
    }


    /**
     * Applies one level to a fixed list of log4j loggers, each looked up by the name of a decking,
     * dispatching or ASC class. setUp passes DEBUG and tearDown passes WARN. Loggers not in this
     * list keep whatever level they already had.
     */
    private static void setLogLevel(Level inLevel) {
        Logger.getLogger(ControlManagerPea.class.getName()).setLevel(inLevel);
        Logger.getLogger(ControlUtils.class.getName()).setLevel(inLevel);
        Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(inLevel);
        Logger.getLogger(TransferZoneDeckerInvoker.class.getName()).setLevel(inLevel);
        Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(inLevel);
        Logger.getLogger(TransferZoneDeckerUtils.class.getName()).setLevel(inLevel);
        Logger.getLogger(DeckingDoorOrientationUtils.class.getName()).setLevel(inLevel);
        Logger.getLogger(TwinRelativeDoorDirections.class.getName()).setLevel(inLevel);
        Logger.getLogger(PreferredTpCollector.class.getName()).setLevel(inLevel);
        Logger.getLogger(AutoDbEciPositionAdapter.class.getName()).setLevel(inLevel);
        Logger.getLogger(BaseTzDeckingTestCase.class.getName()).setLevel(inLevel);
        Logger.getLogger(TransferZoneDeckerUtils.class.getName()).setLevel(inLevel);
        Logger.getLogger(AscCheFinderComponent.class.getName()).setLevel(inLevel);
        Logger.getLogger(BasicCandidateMove.class.getName()).setLevel(inLevel);


    }

    /**
     * Runs the base teardown before restoring WARN and the quieter code-extension level, so
     * anything the base teardown logs still appears at DEBUG.
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();


        setLogLevel(Level.WARN);
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();


    }

    /**
     * Checks where an urgent move goes while TZ lane 2 stays temp-blocked. Job 101 goes through
     * the ASC scheduler and the rack hand-off, and job 102 is assigned to AHT2 by the advanced AGV
     * scheduler. Job 102 is then made late and its ASC and carry job steps are re-projected. The
     * CHE dispatcher must then send job 102's transfer to a position that is not a rack.
     */
    public void testDeckingUrgentMoveInOccupiedLane() throws BizViolation {
        changeModelForYard1111("745821");    //poolbased
        startHibernateAtYard1111();

        // Purging moves, history and AHTs before any data is built keeps work from earlier runs
        // out of the scheduling below.
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();

        // Load data
        BasicVesselLoadJobTestData loadData1 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
        BasicVesselLoadJobTestData loadData2 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");

        // This creates groups, blocks zones and AHTs.
        setupLoadData(loadData1);

        // The second job gets its own AGV and quay crane; the crane's second argument is built by
        // appending "TP" to its name. Job 101's fetch CHE is passed first to initUnits, so both
        // jobs share the same yard-side CHE.
        Che agv2 = ControlTestUtils.initAgvChe(loadData2.getCarryCheName());
        Che qc2 = ControlTestUtils.initQcChe(loadData2.getPutCheName(), loadData2.getPutCheName() + "TP");

        loadData2.initUnits(loadData1.getFetchCheGkey(), agv2.getCheGkey(), qc2.getCheGkey());
        //Assign PoW2 to the current pool.
        Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData1, loadData2);
        ControlTestUtils.layoutYardWithParallelBuffers();
        // Both keys come from getBlockGkey, which returns null for an unknown code. The TZ key
        // then selects the section at row 2, the lane that gets temp-blocked.
        Serializable originBlockGkey = getBlockGkey(loadData1.getOriginAscBlockName());
        Serializable originTzGkey = getBlockGkey(loadData1.getOriginAscBlockTzName());

        YardSection lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(originTzGkey, 2L);
        tempBlockLane(lane2);

        // Both AGVs get FULL lift status and are placed through positionAhtAtPb before any
        // scheduler runs.
        loadData1.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        agv2.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        AgvTestUtils.positionAhtAtPb(loadData1.getCarryChe(), agv2);

        // The session is ended before each scheduler or dispatcher run and a new one is started
        // after it. Results are therefore read back in a fresh session rather than in the one that
        // set them up.
        endHibernate();
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), originBlockGkey);
        startHibernateAtYard1111();

        // simulate ASC transfer to rack. and released TP should remain blocked

        moveContainerToRack(loadData1);

        //Set estimated move time for the move assigned to AHT1.
        loadData1.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 15));

        // Job 101's move now lies 15 minutes after the current time. The advanced AGV scheduler
        // runs for the pool key returned by assignItvPoolForPow, which was given both jobs.
        endHibernate();
        ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
        startHibernateAtYard1111();

        // verify move will be assigned to AHT2
        assertNotNull("", loadData2.getCarryWaFromWi());
        // mark move time to be as late
        loadData2.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -2));

        // No scheduler runs inside this session break; it only separates the late estimate, now
        // minus 2 minutes, from the ASC-side re-projection that follows.
        endHibernate();
        startHibernateAtYard1111();

        // assume skipped ASC <--> TP move created due to override, and ASC also locks to that move.
        AscMove urgentAscMove = getAscMoveMgr().findMoveByWorkInstruction(loadData2.getCarryWiGkey());
        // The ASC move for job 102's carry WI must exist here. Its work assignment is re-projected
        // with RESCHEDULING first, and the carry work assignment is re-projected in the next
        // session.
        assertNotNull(urgentAscMove);
        getJobStepMgr().createOrUpdateJobStepProjection(urgentAscMove.getAscmoveWorkAssignment(), new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        endHibernate();
        startHibernateAtYard1111();

        // The carry WA is fetched again through loadData2 in the new session, not reused from the
        // ended one.
        WorkAssignment urgentMoveCarryWa = loadData2.getCarryWaFromWi();
        getJobStepMgr().createOrUpdateJobStepProjection(urgentMoveCarryWa, new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        endHibernate();
        // After this dispatch the test expects a transfer instruction for the urgent move, which
        // it reaches as the previous WI of job 102's carry WI.
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();

        WorkInstruction transferWi = loadData2.getCarryWi().getPreviousWorkInstruction();
        assertNotNull(transferWi);
        // Only the kind of destination is checked here: it must not be a rack. The lane is not
        // checked, unlike in the scenarios that follow.
        assertTrue("Move should be dispatched to DI in front of occupied rack", !transferWi.getWiToPosition().isRack());

        endHibernate();
    }

    /**
     * Same flow as the occupied-lane scenario, except that TZ lane 2 is unblocked after both
     * re-projections and before dispatch. The urgent move must still go to a non-rack position and
     * must not be decked to row 2.
     */
    public void testDeckingUrgentMoveInEmptyLane() throws BizViolation {
        changeModelForYard1111("745822");    //poolbased
        startHibernateAtYard1111();

        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();

        // Load data
        BasicVesselLoadJobTestData loadData1 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
        BasicVesselLoadJobTestData loadData2 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");

        // This creates groups, blocks zones and AHTs.
        setupLoadData(loadData1);

        Che agv2 = ControlTestUtils.initAgvChe(loadData2.getCarryCheName());
        Che qc2 = ControlTestUtils.initQcChe(loadData2.getPutCheName(), loadData2.getPutCheName() + "TP");

        loadData2.initUnits(loadData1.getFetchCheGkey(), agv2.getCheGkey(), qc2.getCheGkey());
        //Assign PoW2 to the current pool.
        Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData1, loadData2);

        ControlTestUtils.layoutYardWithParallelBuffers();

        Serializable originBlockGkey = getBlockGkey(loadData1.getOriginAscBlockName());


        loadData1.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        agv2.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        AgvTestUtils.positionAhtAtPb(loadData1.getCarryChe(), agv2);

        // temp block row 2 in the TZ
        Serializable originTzGkey = getBlockGkey(loadData1.getOriginAscBlockTzName());
        YardSection lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(originTzGkey, 2L);
        tempBlockLane(lane2);

        endHibernate();
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), originBlockGkey);
        startHibernateAtYard1111();

        // simulate ASC transfer to rack. and released TP should remain blocked

        moveContainerToRack(loadData1);

        //Set estimated move time for the move assigned to AHT1.
        loadData1.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 15));

        endHibernate();
        ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
        startHibernateAtYard1111();

        // verify move will be assigned to AHT2
        assertNotNull("", loadData2.getCarryWaFromWi());
        // mark move time to be as late
        loadData2.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -2));

        endHibernate();
        startHibernateAtYard1111();

        // assume skipped ASC <--> TP move created due to override, and ASC also locks to that move.
        AscMove urgentAscMove = getAscMoveMgr().findMoveByWorkInstruction(loadData2.getCarryWiGkey());
        assertNotNull(urgentAscMove);
        getJobStepMgr().createOrUpdateJobStepProjection(urgentAscMove.getAscmoveWorkAssignment(), new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        endHibernate();
        startHibernateAtYard1111();

        WorkAssignment urgentMoveCarryWa = loadData2.getCarryWaFromWi();
        getJobStepMgr().createOrUpdateJobStepProjection(urgentMoveCarryWa, new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        // make the lane empty
        lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(originTzGkey, 2L);
        // lane2 was first loaded in an earlier, ended session, so it is looked up again here
        // before its stacks are unblocked.
        removeTempBlockForLane(lane2);

        endHibernate();
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();

        WorkInstruction transferWi = loadData2.getCarryWi().getPreviousWorkInstruction();
        assertNotNull(transferWi);
        assertTrue("Move should be dispatched to DI in front of occupied rack", !transferWi.getWiToPosition().isRack());
        Long deckedLaneIndex = transferWi.getWiToPosition().getPosBin().getFieldLong(BlockCompoundField.AST_ROW_INDEX);
        // Passes when the row index is null or any row other than 2: row 1 passes, row 2 fails.
        // The null check must come first, because 2L == deckedLaneIndex unboxes the Long and would
        // throw on null.
        assertFalse("Urgent move should NOT be decked to the empty lane", deckedLaneIndex != null && 2L == deckedLaneIndex);

        endHibernate();
    }

    /**
     * Frees TZ lane 2 after re-projection. In lane 1 it sets a stack status on columns 1 and 2 and
     * allows no move kinds on columns 3 and 4, and it marks job 102's unit as needing a transfer
     * rack. The two jobs' transfer positions must then sit in lanes with different row indexes,
     * and the second must not be in row 1.
     */
    public void testAvoidAdvancedTzDeckingNoMixedLanes() throws BizViolation {
        changeModelForYard1111("91900");    //poolbased
        startHibernateAtYard1111();

        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();

        // Load data
        BasicVesselLoadJobTestData loadData1 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
        BasicVesselLoadJobTestData loadData2 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");

        // This creates groups, blocks zones and AHTs.
        setupLoadData(loadData1);

        Che agv2 = ControlTestUtils.initAgvChe(loadData2.getCarryCheName());
        Che qc2 = ControlTestUtils.initQcChe(loadData2.getPutCheName(), loadData2.getPutCheName() + "TP");

        loadData2.initUnits(loadData1.getFetchCheGkey(), agv2.getCheGkey(), qc2.getCheGkey());
        //Assign PoW2 to the current pool.
        Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData1, loadData2);

        ControlTestUtils.layoutYardWithParallelBuffers();

        Serializable originBlockGkey = getBlockGkey(loadData1.getOriginAscBlockName());


        loadData1.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        agv2.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        AgvTestUtils.positionAhtAtPb(loadData1.getCarryChe(), agv2);

        // temp block row 2 in the TZ
        Serializable originTzGkey = getBlockGkey(loadData1.getOriginAscBlockTzName());
        YardSection lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(originTzGkey, 2L);
        tempBlockLane(lane2);

        endHibernate();
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), originBlockGkey);
        startHibernateAtYard1111();

        // simulate ASC transfer to rack. and released TP should remain blocked

        moveContainerToRack(loadData1);
        // The transfer WI that moveContainerToRack attached to the ASC work assignment is reached
        // through job 101's carry WI, right after the hand-off and before any later scheduling.
        WorkInstruction transferWi = loadData1.getCarryWi().getPreviousWorkInstruction();
        AbstractBin deckedTp1 = transferWi.getWiToPosition().getPosBin(); // to verify different lanes later

        //Set estimated move time for the move assigned to AHT1.
        loadData1.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 15));

        endHibernate();
        ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
        startHibernateAtYard1111();

        // verify move will be assigned to AHT2
        assertNotNull("", loadData2.getCarryWaFromWi());
        // mark move time to be as late
        loadData2.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -2));

        endHibernate();
        startHibernateAtYard1111();

        // assume skipped ASC <--> TP move created due to override, and ASC also locks to that move.
        AscMove urgentAscMove = getAscMoveMgr().findMoveByWorkInstruction(loadData2.getCarryWiGkey());
        assertNotNull(urgentAscMove);
        getJobStepMgr().createOrUpdateJobStepProjection(urgentAscMove.getAscmoveWorkAssignment(), new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        endHibernate();
        startHibernateAtYard1111();

        WorkAssignment urgentMoveCarryWa = loadData2.getCarryWaFromWi();
        getJobStepMgr().createOrUpdateJobStepProjection(urgentMoveCarryWa, new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        // make the lane empty
        lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(originTzGkey, 2L);
        removeTempBlockForLane(lane2);

        // temp block row 1 except 2 bays
        YardTestUtils.initializeStackStatusForBlock(StackBlock.findStackBlock(loadData1.getOriginTzName()));
        YardSection lane1 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(originTzGkey, 1L);
        // Walks columns 1 to 4 of lane 1. Columns 1 and 2 get the status string through
        // StackStatusTestUtils, and columns 3 and 4 get an empty array of allowed move kinds. The
        // stack status of the whole TZ block is initialized on the line above before this loop
        // runs.
        for (long column = 1L; column <= 4L; column++) {
            YardStack theTP = YardStack.findYardStackFromSectionAndColumnIndex(lane1, column);
            if (column <= 2) {
                StackStatusTestUtils.setStackStatus(theTP.getAbnName(), "      R");
            } else {
                //temp block other bays as block moves from other sources//
                YardTestUtils.createOrUpdateMoveKindsAllowed(theTP
                        , new WiMoveKindEnum[0]);
            }

        }
        // make second container require a transfer rack
        UnitFacilityVisit ufv2 = loadData2.getUfv();
        // The stowage type of job 102's unit is set in the same session as the lane changes,
        // before the dispatcher run.
        ufv2.setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);

        endHibernate();
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();

        transferWi = loadData2.getCarryWi().getPreviousWorkInstruction();
        assertNotNull(transferWi);
        AbstractBin deckedTp2 = transferWi.getWiToPosition().getPosBin();
        // Each TP's parent bin is downcast to its YardSection, the lane, and the lanes are
        // compared by row index. For example, rows 3 and 2 pass, while 2 and 2 fail.
        YardSection sct1 = YardSection.downcast(deckedTp1.getAbnParentBin());
        YardSection sct2 = YardSection.downcast(deckedTp2.getAbnParentBin());
        assertTrue("Moves should be dispatched to different TZ lanes", !(sct1.getAsnRowIndex().equals(sct2.getAsnRowIndex())));


        Long deckedLaneIndex = transferWi.getWiToPosition().getPosBin().getFieldLong(BlockCompoundField.AST_ROW_INDEX);
        // Fails only when the index is exactly 1; a null index or any other row passes. The null
        // check sits before the unboxing comparison.
        assertFalse("Urgent move should be decked to the empty lane", deckedLaneIndex != null && 1L == deckedLaneIndex);

        endHibernate();
    }


    /**
     * Adds a side TZ on the ASC block, with its lane 1 temp-blocked during the ASC and AGV
     * scheduling and freed before re-projection. Origin TZ lane 2 is blocked the same way and
     * freed just before dispatch. Job 102's transfer must then land in a different block from job
     * 101's.
     */
    public void testAvoidAdvancedTzDeckingMultipleTZs() throws BizViolation {
        changeModelForYard1111("833571");    //poolbased
        startHibernateAtYard1111();

        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();

        // Load data
        BasicVesselLoadJobTestData loadData1 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
        BasicVesselLoadJobTestData loadData2 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");

        // This creates groups, blocks zones and AHTs.
        setupLoadData(loadData1);

        String ascBlockName = loadData1.getOriginAscBlockName();

        // The side TZ is built on the origin ASC block with code "S", allowed load, discharge and
        // yard moves, default straddle field changes for block and section, and the COLHIGH
        // association.
        StackBlock sideTz = ControlTestUtils.initTz(StackBlock.findStackBlock(ascBlockName), "S", ascBlockName, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad
                , WiMoveKindEnum.VeslDisch
                , WiMoveKindEnum.YardMove}
                , YardTestUtils.getDefaultStraddleTZBlockFieldChanges()
                , YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), 1, 1, 1, 5, TZBlockAssociationEnum.COLHIGH);
        // The flush and the session restart write the new TZ out before its key is read and its
        // lane 1 is looked up in a new session.
        HibernateApi.getInstance().flush();
        endHibernate();
        startHibernateAtYard1111();
        Serializable sideTzGkey = sideTz.getAbnGkey();
        //make one row on one side TZ occupied
        YardSection laneSide = YardSection.findYardSectionFromBlockGkeyAndRowIndex(sideTzGkey, 1L);
        // Lane 1 of the side TZ is temp-blocked, and the flush below writes those marks before the
        // second job is set up.
        tempBlockLane(laneSide);
        HibernateApi.getInstance().flush();

        Che agv2 = ControlTestUtils.initAgvChe(loadData2.getCarryCheName());
        Che qc2 = ControlTestUtils.initQcChe(loadData2.getPutCheName(), loadData2.getPutCheName() + "TP");

        loadData2.initUnits(loadData1.getFetchCheGkey(), agv2.getCheGkey(), qc2.getCheGkey());
        //Assign PoW2 to the current pool.
        Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData1, loadData2);

        //layout all parallel buffer in the yard
        ControlTestUtils.layoutYardWithParallelBuffers();

        Serializable originBlockGkey = getBlockGkey(loadData1.getOriginAscBlockName());


        loadData1.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        agv2.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        AgvTestUtils.positionAhtAtPb(loadData1.getCarryChe(), agv2);

        // make lane 2 of the origin TZ occupied
        Serializable originTzGkey = getBlockGkey(loadData1.getOriginAscBlockTzName());
        YardSection lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(originTzGkey, 2L);
        tempBlockLane(lane2);

        endHibernate();
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), originBlockGkey);
        startHibernateAtYard1111();

        // simulate ASC transfer to rack. and released TP should remain blocked

        moveContainerToRack(loadData1);
        WorkInstruction transferWi = loadData1.getCarryWi().getPreviousWorkInstruction();
        AbstractBin deckedTp1 = transferWi.getWiToPosition().getPosBin(); // to verify different lanes later

        //Set estimated move time for the move assigned to AHT1.
        loadData1.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 15));

        endHibernate();
        ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
        startHibernateAtYard1111();

        // verify move will be assigned to AHT2
        assertNotNull("", loadData2.getCarryWaFromWi());
        // mark move time to be as late
        loadData2.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -2));

        // The side lane is freed in the same session in which job 102's move was made late, before
        // either re-projection.
        laneSide = YardSection.findYardSectionFromBlockGkeyAndRowIndex(sideTzGkey, 1L);
        removeTempBlockForLane(laneSide);

        endHibernate();
        startHibernateAtYard1111();

        // assume skipped ASC <--> TP move created due to override, and ASC also locks to that move.
        AscMove urgentAscMove = getAscMoveMgr().findMoveByWorkInstruction(loadData2.getCarryWiGkey());
        assertNotNull(urgentAscMove);
        getJobStepMgr().createOrUpdateJobStepProjection(urgentAscMove.getAscmoveWorkAssignment(), new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        endHibernate();
        startHibernateAtYard1111();

        WorkAssignment urgentMoveCarryWa = loadData2.getCarryWaFromWi();
        getJobStepMgr().createOrUpdateJobStepProjection(urgentMoveCarryWa, new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        // make the current lane empty
        lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(originTzGkey, 2L);
        removeTempBlockForLane(lane2);


        endHibernate();
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();

        transferWi = loadData2.getCarryWi().getPreviousWorkInstruction();
        assertNotNull(transferWi);
        AbstractBin deckedTp2 = transferWi.getWiToPosition().getPosBin();

        // A transfer bin's parent is its section, and the section's parent is the block. Block
        // keys are compared, so two lanes of the same TZ would fail the assertion.
        YardSection sct1 = YardSection.downcast(deckedTp1.getAbnParentBin());
        YardSection sct2 = YardSection.downcast(deckedTp2.getAbnParentBin());

        assertFalse("Moves must be decked to different blocks", sct1.getAbnParentBin().getAbnGkey().equals(sct2.getAbnParentBin().getAbnGkey()));
        endHibernate();
    }


    /**
     * Discharge version of the empty-lane check. Job 101 is dispatched and loaded onto its AGV
     * while destination TZ lane 2 is temp-blocked, and then the dispatcher runs. Next, job 102 is
     * loaded, its carry WA is re-projected and lane 2 is freed. After a second dispatcher run, the
     * two carry WIs must not share a destination row index. Each step runs in its own
     * PersistenceTemplate transaction.
     */
    public void testDeckingDischargeMoveInEmptyLane() throws BizViolation {
        changeModelForYard1111("84220");
        // The callbacks store results in instance fields, not locals, because an anonymous class
        // cannot assign a local of the enclosing method. Later transactions also read what earlier
        // ones set.
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    ControlTestUtils.purgeMovesAndHistory();
                    ControlTestUtils.purgeAllAhts();

                    // Create the data required for this test.
                    _dischData1 = VesselDischargeTestDataProvider.getTestData(TEST_DATA_DISCH, "101");
                    _dischData2 = VesselDischargeTestDataProvider.getTestData(TEST_DATA_DISCH, "102");

                    // Initialize the discharge data. This creates groups, blocks zones and AHTs.
                    setupDischargeData(_dischData1);

                    Che agv2 = ControlTestUtils.initAgvChe(_dischData2.getCarryCheName());
                    Che qc2 = ControlTestUtils.initQcChe(_dischData2.getFetchCheName(), _dischData2.getFetchCheName() + "TP");

                    // The new crane, the new AGV and job 101's put CHE are passed in that order,
                    // so both discharge jobs share job 101's put CHE.
                    _dischData2.initUnits(qc2.getCheGkey(), agv2.getCheGkey(), _dischData1.getPutCheGkey());

                    ControlTestUtils.layoutYardWithParallelBuffers();

                    _dischData1.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
                    agv2.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
                    AgvTestUtils.positionAhtAtPb(_dischData1.getCarryChe(), agv2);

                    // The destination TZ key and its lane 2 are kept in fields, because a later
                    // transaction frees the same lane.
                    _destinationTzGkey = getBlockGkey(_dischData1.getDestinationAscBlockTzName());
                    _lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(_destinationTzGkey, 2L);
                    tempBlockLane(_lane2);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                    fail(inBizViolation.getMessage());
                }
            }
        });
        // A BizViolation inside a callback fails the test in its catch block. This assert checks
        // the messages that the persistence template itself collected.
        assertFalse("testDeckingDischargeMoveInEmptyLane(): 1", msg.containsMessage());

        // Dispatch discharge move and load the container onto the AGV.

        pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {

                try {
                    // Job 101 goes through dispatch, AGV travel to the crane, the crane move from
                    // vessel to AGV via the platform, and the loaded-at-crane event, in that
                    // order, inside one transaction.
                    WorkAssignment dischargeReceiveWa1 = _dischData1.dispatchCarryWi();
                    assertNotNull("Discharge move not dispatched", dischargeReceiveWa1);

                    _dischData1.processAgvTravelToQcToLoad();

                    _dischData1.completeQcMoveCtrFromVesselToAgvViaPlatform(_dischData1.initiateQcMove());
                    _dischData1.completeAgvLoadedAtQc(dischargeReceiveWa1);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                    fail(inBizViolation.getMessage());
                }
            }

        });
        assertFalse("testDeckingDischargeMoveInEmptyLane(): 2", msg.containsMessage());


        // assume skipped ASC <--> TP move created due to override, and ASC also locks to that move.
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        // Job 102 follows the same four steps as job 101. Its carry WA is then re-projected and
        // lane 2 freed, so the next dispatcher run sees both changes.
        pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {

                try {
                    WorkAssignment dischargeReceiveWa2 = _dischData2.dispatchCarryWi();
                    assertNotNull("Discharge move not dispatched", dischargeReceiveWa2);

                    _dischData2.processAgvTravelToQcToLoad();

                    _dischData2.completeQcMoveCtrFromVesselToAgvViaPlatform(_dischData2.initiateQcMove());
                    _dischData2.completeAgvLoadedAtQc(dischargeReceiveWa2);

                    WorkAssignment urgentMoveCarryWa = _dischData2.getCarryWaFromWi();
                    getJobStepMgr().createOrUpdateJobStepProjection(urgentMoveCarryWa, new Date(), JobStepRevisionReasonEnum.RESCHEDULING);


                    // The lane is looked up again from the stored TZ key in this transaction, not
                    // taken from the section object loaded in the first one.
                    _lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(_destinationTzGkey, 2L);
                    removeTempBlockForLane(_lane2);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                    fail(inBizViolation.getMessage());
                }
            }
        });

        assertFalse("testDeckingDischargeMoveInEmptyLane(): 3", msg.containsMessage());
        // This dispatcher run is the last scheduling step; the next transaction only reads the
        // carry WIs' destination bins.
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

        pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Long deckedLaneIndex1 = _dischData1.getCarryWi().getWiToPosition().getPosBin().getFieldLong(BlockCompoundField.AST_ROW_INDEX);
                Long deckedLaneIndex2 = _dischData2.getCarryWi().getWiToPosition().getPosBin().getFieldLong(BlockCompoundField.AST_ROW_INDEX);
                // Passes if either index is null or the two differ. For example, rows 1 and 2
                // pass, while 2 and 2 fail.
                assertFalse("Discharge moves should be decked to the separate lanes", deckedLaneIndex1 != null && deckedLaneIndex2 != null && deckedLaneIndex1.equals(deckedLaneIndex2));
            }
        });
        assertFalse("testDeckingDischargeMoveInEmptyLane(): 4", msg.containsMessage());


    }


    /**
     * Same urgent-move flow as the load scenarios, with lane 2 temp-blocked throughout. After the
     * ASC-side re-projection, job 102's unit is marked as needing a transfer rack. The expected
     * result is a non-rack position in lane 1.
     */
    public void doNotTestDeckingUrgentMoveTransferTypeOverride() throws BizViolation {
        changeModelForYard1111("745823");    //poolbased
        startHibernateAtYard1111();

        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();

        // Load data
        BasicVesselLoadJobTestData loadData1 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
        BasicVesselLoadJobTestData loadData2 = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");

        // This creates groups, blocks zones and AHTs.
        setupLoadData(loadData1);

        Che agv2 = ControlTestUtils.initAgvChe(loadData2.getCarryCheName());
        Che qc2 = ControlTestUtils.initQcChe(loadData2.getPutCheName(), loadData2.getPutCheName() + "TP");

        loadData2.initUnits(loadData1.getFetchCheGkey(), agv2.getCheGkey(), qc2.getCheGkey());
        //Assign PoW2 to the current pool.
        Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData1, loadData2);

        ControlTestUtils.layoutYardWithParallelBuffers();

        Serializable originBlockGkey = getBlockGkey(loadData1.getOriginAscBlockName());


        loadData1.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        agv2.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        AgvTestUtils.positionAhtAtPb(loadData1.getCarryChe(), agv2);

        // temp block row 2 in the TZ
        Serializable originTzGkey = getBlockGkey(loadData1.getOriginAscBlockTzName());
        YardSection lane2 = YardSection.findYardSectionFromBlockGkeyAndRowIndex(originTzGkey, 2L);
        tempBlockLane(lane2);

        endHibernate();
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), originBlockGkey);
        startHibernateAtYard1111();

        // simulate ASC transfer to rack. and released TP should remain blocked

        moveContainerToRack(loadData1);

        //Set estimated move time for the move assigned to AHT1.
        loadData1.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 15));

        endHibernate();
        ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
        startHibernateAtYard1111();

        // verify move will be assigned to AHT2
        assertNotNull("", loadData2.getCarryWaFromWi());
        // mark move time to be as late
        loadData2.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -2));

        endHibernate();
        startHibernateAtYard1111();

        // assume skipped ASC <--> TP move created due to override, and ASC also locks to that move.
        AscMove urgentAscMove = getAscMoveMgr().findMoveByWorkInstruction(loadData2.getCarryWiGkey());
        assertNotNull(urgentAscMove);
        getJobStepMgr().createOrUpdateJobStepProjection(urgentAscMove.getAscmoveWorkAssignment(), new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        endHibernate();
        startHibernateAtYard1111();

        // make the carry UFV require a transfer rack
        UnitFacilityVisit ufv = loadData2.getUfv();
        ufv.setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);

        WorkAssignment urgentMoveCarryWa = loadData2.getCarryWaFromWi();
        getJobStepMgr().createOrUpdateJobStepProjection(urgentMoveCarryWa, new Date(), JobStepRevisionReasonEnum.RESCHEDULING);

        endHibernate();
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();

        WorkInstruction transferWi = loadData2.getCarryWi().getPreviousWorkInstruction();
        assertNotNull(transferWi);
        assertTrue("Move should be dispatched to DI in front of occupied rack", !transferWi.getWiToPosition().isRack());
        Long deckedLaneIndex = transferWi.getWiToPosition().getPosBin().getFieldLong(BlockCompoundField.AST_ROW_INDEX);
        // Unlike the other lane checks, this assertTrue needs a non-null index equal to 1, so a
        // null index fails it.
        assertTrue("Urgent move should be decked to the empty lane", deckedLaneIndex != null && 1L == deckedLaneIndex);

        endHibernate();
    }


    /**
     * Only job 101 goes into the AGV pool, and the second AGV is put out of service. Job 101's
     * carry WI is detached from its ITV work assignment after the crane puts the container on the
     * AGV. After an advanced AGV scheduler run, that AGV must have exactly one assignment that is
     * ACCEPTED or PENDING_DISPATCH.
     */
    public void testAgvWithOrphanedWaAtShipToCollectCtrIsNotConsidered() throws BizViolation {
        changeModelForYard1111("84220");
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    ControlTestUtils.purgeMovesAndHistory();
                    ControlTestUtils.purgeAllAhts();

                    // Create the data required for this test.
                    _dischData1 = VesselDischargeTestDataProvider.getTestData(TEST_DATA_DISCH, "101");
                    _dischData2 = VesselDischargeTestDataProvider.getTestData(TEST_DATA_DISCH, "102");

                    // Initialize the discharge data. This creates groups, blocks zones and AHTs.
                    setupDischargeData(_dischData1);

                    Che agv2 = ControlTestUtils.initAgvChe(_dischData2.getCarryCheName());
                    Che qc2 = ControlTestUtils.initQcChe(_dischData2.getFetchCheName(), _dischData2.getFetchCheName() + "TP");

                    // Reuse the put CHE from the first job.
                    _dischData2.initUnits(qc2.getCheGkey(), agv2.getCheGkey(), _dischData1.getPutCheGkey());

                    ControlTestUtils.layoutYardWithParallelBuffers();

                    // Only job 101 is passed. The pool key is kept in a field because the
                    // scheduler call below runs outside any callback.
                    _ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(_dischData1);

                    // The second AGV is marked out of service, with the status change dated now,
                    // before any dispatch or scheduling happens.
                    agv2.updateCheStatusEnum(CheStatusEnum.OUTOFSERVICE, new Date());
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                    fail(inBizViolation.getMessage());
                }
            }
        });
        // Initialization check.
        assertFalse("testAgvWithOrphanedWaAtShipToCollectCtrIsNotConsidered(): 1", msg.containsMessage());

        // Dispatch discharge move and "lose" work assignment at STC
        pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {

                try {
                    WorkAssignment dischargeReceiveWa1 = _dischData1.dispatchCarryWi();
                    assertNotNull("Discharge move not dispatched", dischargeReceiveWa1);

                    _dischData1.processAgvTravelToQcToLoad();

                    _dischData1.completeQcMoveCtrFromVesselToAgvViaPlatform(_dischData1.initiateQcMove());

                    // The ITV work assignment on the carry WI is cleared after the crane move, and
                    // completeAgvLoadedAtQc is not called. This leaves the AGV's assignment
                    // without this WI while the container sits on the AGV.
                    WorkInstruction wi = _dischData1.getCarryWi();
                    wi.updateWiItvWorkAssignment(null);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                    fail(inBizViolation.getMessage());
                }
            }
        });

        // ITV setup and error checking.
        assertFalse("testAgvWithOrphanedWaAtShipToCollectCtrIsNotConsidered(): 2", msg.containsMessage());

        // The scheduler runs between transactions, with no template around it, for the pool that
        // holds job 101 only.
        ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _ahtPoolGkey);

        pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    // Counts job 101's AGV assignments in either status; the size must be exactly
                    // 1. A scheduler run that gave this AGV a further assignment in these statuses
                    // would fail the test.
                    WaStatusEnum[] waStatusEnums = new WaStatusEnum[2];
                    waStatusEnums[0] = WaStatusEnum.ACCEPTED;
                    waStatusEnums[1] = WaStatusEnum.PENDING_DISPATCH;
                    List<WorkAssignment> workAssignmentForChe = getControlFinder().findWorkAssignmentForChe(_dischData1.getCarryChe(), waStatusEnums);
                    assertNotNull(workAssignmentForChe);
                    assertEquals(workAssignmentForChe.size(), 1);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                    fail(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("testAgvWithOrphanedWaAtShipToCollectCtrIsNotConsidered(): 3", msg.containsMessage());
    }


    /**
     * Regenerates the load data without a pool while the ASC block TZ name is cleared. It then
     * restores the code read from getOriginTzName before the reset, so later
     * getOriginAscBlockTzName calls in the scenarios return it for the TZ key lookup. Finally, the
     * origin TZ is set up as straddle for the job's fetch CHE.
     */
    private static void setupLoadData(BasicVesselLoadJobTestData inLoadData) throws BizViolation {
        String oldCode = inLoadData.getOriginTzName();
        inLoadData.setOriginAscBlockTzName(null);              // Tell the test data object to use short names.
        inLoadData.reset(false);                               // Generate the data without a pool.
        inLoadData.setOriginAscBlockTzName(oldCode);           // Restore the old preferred code.

        // Fixup TZ as straddle.
        ControlTestUtils.setupWsTzAsStraddle(inLoadData.getOriginAscBlockName(), inLoadData.getOriginTzName(), inLoadData.getFetchChe());
    }

    /**
     * Discharge counterpart of setupLoadData: regenerates the data without a pool and sets up the
     * destination TZ as straddle for the put CHE. Unlike setupLoadData, it leaves the TZ name
     * unchanged.
     */
    private static void setupDischargeData(BasicVesselDschOnAgvJobTestData inDischData) throws BizViolation {
        inDischData.reset(false);                                                // Generate data without a pool.
        ControlTestUtils.setupWsTzAsStraddle(inDischData.getDestinationAscBlockName(), inDischData.getDestinationTzName(), inDischData.getPutChe());
    }

    /**
     * Simulates the ASC side of a load job. It finds the ASC move scheduled for the carry WI and
     * gets or creates its transfer-zone WI with an asynchronous transfer-type request. It attaches
     * that WI to the ASC work assignment and posts the lift, the laden arrival at the TZ and the
     * landing. It must follow an ASC scheduler run, or the first assertion fails.
     */
    private void moveContainerToRack(BasicVesselLoadJobTestData inLoadData) throws BizViolation {

        // Find the scheduled AscMove
        AscMove ascMove = getAscMoveMgr().findMoveByWorkInstruction(inLoadData.getCarryWiGkey());
        assertNotNull("AscMove not scheduled", ascMove);
        WorkAssignment ascWa = ascMove.getAscmoveWorkAssignment();
        assertNotNull("AscMove not scheduled", ascWa);
        // Find the TZ WI and assign it to the Asc WA.
        WorkInstruction transferWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(
                inLoadData.getCarryWi(),
                QueueServerClass.getAsynchronousTransferTypeRequest(true),
                inLoadData.getCarryChe());
        assertNotNull("Cannot create transfer WorkInstruction", transferWi);
        // The transfer WI is tied to the ASC's work assignment before any task event, and all
        // three events are then posted against that same ascWa.
        transferWi.updateWiCheWorkAssignment(ascWa);

        // Send the rack processing messages. We'll trust that the AGV movement and scheduling works.
        Date date = Calendar.getInstance().getTime();
        // All three events share one timestamp and are posted in lifted, at-TZ-laden, landed
        // order.
        _ascTasks.processAscContainerLifted(ascWa, null, null, date);
        _ascTasks.processAscAtTzLaden(ascWa, date);
        _ascTasks.processAscContainerLanded(ascWa, null, date);
    }

    /**
     * Returns the primary key of the block with this code, or null when no block has it. Callers
     * pass the result on without checking it.
     */
    private static Serializable getBlockGkey(String inBlockCode) {
        StackBlock block = StackBlock.findStackBlock(inBlockCode);
        return block != null ? block.getPrimaryKey() : null;
    }

    /**
     * Temp-blocks every bin of type "ABM_STACK" under the lane, in the thread's yard, with the
     * reason "Testing". A lane with no such bins is left unchanged, and the bin type is looked up
     * again on each call.
     */
    private static void tempBlockLane(YardSection inLane) {
        List<AbstractBin> stacks = inLane.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        for (AbstractBin stack : stacks) {
            StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, "Testing");
        }
    }

    /**
     * Reverses tempBlockLane over the same set of stack bins. Callers look the lane up again in
     * their current session before calling it.
     */
    private static void removeTempBlockForLane(YardSection inLane) {
        List<AbstractBin> stacks = inLane.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        for (AbstractBin stack : stacks) {
            StackStatusUtils.removeTempBlock(stack);
        }
    }


    /**
     * Looks the manager up by bean name on every call and casts it; no instance is cached in this
     * class.
     */
    private static IAscMoveManager getAscMoveMgr() {
        return (IAscMoveManager) Roastery.getBean("ascMoveManager");
    }

    /**
     * Same lookup pattern as getAscMoveMgr, for the job step manager that re-projects work
     * assignments with RESCHEDULING.
     */
    private static IJobStepManager getJobStepMgr() {
        return (IJobStepManager) Roastery.getBean("jobStepManager");
    }


    /**
     * Shared between the discharge scenarios' transaction callbacks. Each of those scenarios
     * assigns both jobs in its first callback before any later callback reads them.
     */
    private BasicVesselDschOnAgvJobTestData _dischData1 = null;
    private BasicVesselDschOnAgvJobTestData _dischData2 = null;
    /**
     * Set in the orphaned-assignment scenario's first transaction and read outside it for the
     * scheduler call.
     */
    private Serializable _ahtPoolGkey;
    /**
     * Destination TZ key and its lane 2, set when the lane is blocked and read again when a later
     * transaction frees it.
     */
    private Serializable _destinationTzGkey;
    private YardSection _lane2 = null;

    /**
     * Task handler that moveContainerToRack uses to post the ASC lifted, at-TZ-laden and landed
     * events.
     */
    private final AscTasks _ascTasks = new AscTasks();

    /**
     * Test data files for load and discharge; every scenario reads jobs "101" and "102" from one
     * of them.
     */
    private static final String TEST_DATA_LOAD = "testdata/steadystate/VesselLoadDataForTzCongestion1.xml";
    private static final String TEST_DATA_DISCH = "testdata/steadystate/VesselDischargeDataForTzCongestion1.xml";

    private static final Logger LOGGER = Logger.getLogger(AdvancedTzDeckingSaTestSuite.class);
}
