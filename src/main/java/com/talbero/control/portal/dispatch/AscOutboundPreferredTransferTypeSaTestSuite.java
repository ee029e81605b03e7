/*
 * Tests how the CHE dispatcher picks or switches the ASC transfer point for outbound load moves,
 * between a rack TP and a direct interchange (DI) TP. setUp clears the test units and moves,
 * builds two ASC blocks (88 and 99) with their WS transfer-zone blocks plus one AGV and one QC,
 * turns on both conversion settings, and parks the AGV at the WS 99 transfer zone. Each test plans
 * load moves through the QC's point of work, creates ASC moves by hand or through the ASC
 * scheduler, and simulates AGV progress. It then runs the dispatcher and inspects the transfer WI,
 * which is the previous WI of each load WI. Helpers that call
 * startHibernateAtYard1111/endHibernate themselves are only called outside an open session, while
 * the rest run inside sessionForYard1111().invokeRunnable.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.dispatch.AscDeliveryRackToDirectTransferHandler;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Suite for scenarios around outbound preferred ASC transfer type handling
 */
public class AscOutboundPreferredTransferTypeSaTestSuite extends BaseControlTestCase {

    /**
     * Guards setupBlocksAndChe so the layout is built only while this is false; it is set only
     * after that setup's session has ended.
     */
    private boolean _yardLayoutInitialised;

    /**
     * Keys of the first and second twin load WIs, filled by executeTwinConversionScenario and read
     * by the twin conversion tests' assertions.
     */
    private Serializable _wiGkey;
    private Serializable _twinWiGkey;

    /**
     * Only the QC's id is kept, because planLoadMove resolves the QC point of work from it on
     * every call.
     */
    private Long _qcCheId;
    private Serializable _agvGkey;

    /**
     * Gkeys captured from the block builder's detail map; later sessions re-hydrate the entities
     * from them.
     */
    private Serializable _asc88Gkey;
    private Serializable _asc99Gkey;
    private Serializable _block99Gkey;
    private Serializable _block88Gkey;

    /**
     * WS transfer-zone blocks of the two ASC blocks; rack and DI TPs are picked from these by
     * type.
     */
    private Serializable _ws99BlockGkey;
    private Serializable _ws88BlockGkey;

    private static final String AGV_123073 = "AGV123073";
    private static final String QC_99 = "QC99";
    private static final String ASC_77 = "ASC77";
    private static final String ASC_88 = "ASC88";
    private static final String ASC_99 = "ASC99";
    private static final String BLOCK_99 = "99ASC";
    private static final String BLOCK_88 = "88ASC";
    private static final String BLOCK_77 = "77ASC";

    private static final String WS_99 = "99WS";
    private static final String WS_88 = "88WS";
    private static final String WS_77 = "77WS";

    /**
     * Ids of the units the tests create; purgeData deletes all three before each test so plans
     * start from empty.
     */
    private static final String TEST1230731 = "TEST1230731";
    private static final String TEST1230732 = "TEST1230732";
    private static final String TEST1230733 = "TEST1230733";

    /**
     * Passed to planUnitLoad alongside the vessel slot for each planned load.
     */
    private static final String CV_ID = "123073";

    /**
     * Readable names for the boolean arguments: twin vs single collect, whether the AGV reaches
     * the transfer zone, and TP type, where true means rack in getOneTpOfType, getTpByTypeAndLane
     * and assertTpPosition.
     */
    private static final boolean COLLECT_TWIN = true;
    private static final boolean COLLECT_SINGLE = false;

    private static final boolean REACH_TZ = true;
    private static final boolean DO_NOT_REACH_TZ = false;

    private static final boolean RACK = true;
    private static final boolean DIRECT_INTERCHANGE = false;

    /**
     * Logger name of the ASC package, raised to INFO in setUp and put back to DEBUG in tearDown.
     */
    private static final String CONTROL_BUSINESS_ASC_PACKAGE = "com.talbero.control.business.asc";

    public AscOutboundPreferredTransferTypeSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        // Purging runs before the layout check, so units and moves left by an earlier test can
        // never clash with the new plans.
        super.setUp();

        purgeData();

        if (!_yardLayoutInitialised) {
            setupBlocksAndChe();
        }

        // Both conversion directions start enabled; each test's finally turns off only the one it
        // exercises, and the next setUp re-enables it.
        resetRackToDiConfig(Boolean.TRUE);
        resetDiToRackConfig(Boolean.TRUE);

        // Runs after the layout step because it hydrates the CHE gkeys captured there.
        resetChes();

        // We want ASC RACK TO DIRECT TRANSFER to have debug logs
        LogUtils.setLogLevel(AscDeliveryRackToDirectTransferHandler.class, Level.ALL);

        // Keep the rest of the ASC package at INFO level
        Logger.getLogger(CONTROL_BUSINESS_ASC_PACKAGE).setLevel(Level.INFO);
    }

    @Override
    protected void tearDown() throws Exception {
        // Log levels are restored after the base teardown, so the handler and the ASC package end
        // at DEBUG.
        super.tearDown();

        // Set back to debug level
        LogUtils.setLogLevel(AscDeliveryRackToDirectTransferHandler.class, Level.DEBUG);
        LogUtils.setLogLevel(CONTROL_BUSINESS_ASC_PACKAGE, Level.DEBUG);
    }

    private void resetChes() {
        // All CHE updates run in one session; throwIfError surfaces any failure raised inside the
        // lambda to the test.
        sessionForYard1111().invokeRunnable(() -> {
            // Reset ASCs' Job Step State
            resetChe(Che.hydrate(_asc99Gkey));
            resetChe(Che.hydrate(_asc88Gkey));

            // Reset AGV and position it at TZ
            Che agv = Che.hydrate(_agvGkey);
            resetChe(agv);
            // Moves the AGV to the WS 99 transfer zone, since every test works on block 99 while
            // the initial layout left it at WS 88.
            AgvTestUtils.positionAhtAtTz(agv, WS_99);
        }).throwIfError();
    }

    /**
     * Setting IDLE clears any job step state left over from a previous test's simulated moves.
     */
    private static void resetChe(Che inChe) {
        inChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
    }

    /**
     * Sets up two ASC blocks with their WS_TZ blocks, one AGV and one QC. The AGV is initially positioned at the
     * WS of block 88.
     */
    private void setupBlocksAndChe() throws BizViolation {
        changeModelForYard1111("1230732");

        // The builder, the CHE creation and the layout all need this session, which is ended just
        // before the flag is set.
        startHibernateAtYard1111();

        // Build standard blocks
        AscBlockData block88Data = new AscBlockData(BLOCK_88, WS_88, null, ASC_88);
        AscBlockData block99Data = new AscBlockData(BLOCK_99, WS_99, null, ASC_99);

        // set Block properties
        AscBlockBuilder builder = new AscBlockBuilder()
                .addBlock(block88Data)
                .addBlock(block99Data)
                .setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
                .setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());

        // The returned map is keyed by the AscBlockData instances, so the same
        // block88Data/block99Data objects are used for every lookup below.
        Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();

        // Save objects for later use
        _asc88Gkey = detail.get(block88Data).getAscCheGkey();
        _asc99Gkey = detail.get(block99Data).getAscCheGkey();
        _block99Gkey = detail.get(block99Data).getStowageBlockGkey();
        _block88Gkey = detail.get(block88Data).getStowageBlockGkey();

        _ws88BlockGkey = detail.get(block88Data).getWsTzBlockGkey();
        // Prepares the WS transfer-zone block for straddle rack use; the tests' rack TP lookups
        // draw from these blocks.
        ControlTestUtils.setupRackForStraddleWsTz(StackBlock.hydrate(_ws88BlockGkey));

        _ws99BlockGkey = detail.get(block99Data).getWsTzBlockGkey();
        ControlTestUtils.setupRackForStraddleWsTz(StackBlock.hydrate(_ws99BlockGkey));

        Che agv = ControlTestUtils.initAgvChe(AGV_123073);
        // The AGV's lift status is set to FULL before it is positioned at WS 88.
        agv.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        _agvGkey = agv.getCheGkey();

        Che qc = ControlTestUtils.initQcChe(QC_99, "QC99T");
        _qcCheId = qc.getCheId();

        // Create the yard layout
        ControlTestUtils.layoutYardWithBollards(false);

        AgvTestUtils.positionAhtAtTz(agv, WS_88);

        endHibernate();
        // Set after endHibernate, so a failure during setup leaves the flag false and the next
        // setUp tries the full build again.
        _yardLayoutInitialised = true;
    }

    /**
     * Runs in its own session and removes the three test units plus all moves and move history.
     */
    private void purgeData() {
        startHibernateAtYard1111();

        ControlTestUtils.purgeUnits(TEST1230731, TEST1230732, TEST1230733);
        ControlTestUtils.purgeMovesAndHistory();

        endHibernate();
    }

    /**
     * Tests that a rack TP allocated for an outbound load move is converted to direct interchange once the AGV has
     * reached the transfer zone.
     */
    public void testConvertToDirectInterchange() throws BizViolation {


        // Single outbound load from 99AA30.A with a rack TP reserved on WS 99. The AGV reaches the
        // transfer zone for a single collect, so with the rack-to-DI setting on, the dispatcher is
        // expected to move the transfer WI onto a DI TP.
        try {
            startHibernateAtYard1111();

            WorkInstruction wi = planLoadMove(TEST1230731, "4000", "99AA30.A", "010182.1");

            // Reserve ASC 99 for this move
            AbstractBin rackBin = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, RACK);
            setupAscMove(wi, _asc99Gkey, rackBin, _block99Gkey);

            endHibernate();

            // ARRIVAL OF AGV at DIS
            arriveAgvToCollectAtAsc(rackBin, wi.getWiGkey(), REACH_TZ, COLLECT_SINGLE);

            ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
            assertTpPosition(wi.getWiGkey(), DIRECT_INTERCHANGE);
        } finally {
            // Only the rack-to-DI setting is switched off here; DI-to-rack stays on until the next
            // setUp resets both.
            resetRackToDiConfig(Boolean.FALSE);
        }

    }

    /**
     * Tests that a rack TP is kept when the AGV has not yet reached the transfer zone.
     */
    public void testDoNotConvertToDiAgvNotYetArrived() throws BizViolation {

        // Same setup as the DI conversion test, except the AGV only travels and exits its origin
        // without reaching the transfer zone, so the rack TP must be kept.
        try {
            startHibernateAtYard1111();

            WorkInstruction wi = planLoadMove(TEST1230731, "4000", "99AA30.A", "010182.1");

            // Reserve ASC 99 for this move
            AbstractBin rackBin = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, RACK);
            setupAscMove(wi, _asc99Gkey, rackBin, _block99Gkey);

            endHibernate();

            // The AGV does not reach the ASC collect position
            arriveAgvToCollectAtAsc(rackBin, wi.getWiGkey(), DO_NOT_REACH_TZ, COLLECT_SINGLE);

            ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

            assertTpPosition(wi.getWiGkey(), RACK);
        } finally {
            resetRackToDiConfig(Boolean.FALSE);
        }

    }

    /**
     * Tests that a direct interchange TP is converted to rack when no AGV has been dispatched for the move.
     */
    public void testConvertToRackAgvNotYetDispatched() throws BizViolation {
        try {
            // One-element array so the lambda can hand the planned WI out of the session for the
            // assertion.
            WorkInstruction[] wi = {null};
            sessionForYard1111().invokeRunnable(() -> {
                wi[0] = planLoadMove(TEST1230731, "4000", "99AA30.A", "010182.1");
                // Reserve ASC 99 for this move
                AbstractBin dicBin = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, DIRECT_INTERCHANGE);
                setupAscMove(wi[0], _asc99Gkey, dicBin, _block99Gkey);
                // The unit's yard stowage type is set to TRANSFER_DIRECT on a DI TP, and no AGV
                // work assignment is created, so the dispatcher is expected to fall back to rack.
                wi[0].getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);
            }).throwIfError();

            // No AGV is dispatched for the move
            ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

            assertTpPosition(wi[0].getWiGkey(), RACK);
        } finally {
            resetDiToRackConfig(Boolean.FALSE);
        }
    }

    /**
     * Tests that twin moves marked for rack transfer are dispatched to the ASC and decked to rack.
     */
    public void testTwinsConvertToRackAgvNotYetDispatched() throws BizViolation {
        try {
            WorkInstruction[] wi = new WorkInstruction[2];
            sessionForYard1111().invokeRunnable(() -> {
                // Two 20ft-type loads from adjacent slots 99AA30.A and 99AA29.A, twinned with
                // every current and planned door FWD; the ASC scheduler creates the ASC moves
                // instead of setupAscMove.
                wi[0] = planLoadMove(TEST1230731, "2000", "99AA30.A", "010182.1");
                wi[1] = planLoadMove(TEST1230732, "2000", "99AA29.A", "010282.1");
                twinUpPlans(wi[0], wi[1], DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
            }).throwIfError();
            ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _block99Gkey);

            IAscMoveManager ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
            sessionForYard1111().invokeRunnable(() -> {
                Collection<Serializable> ascMoveKeys = ascMoveManager.findMoveGkeys(_block99Gkey);
                // The scheduler must have produced one ASC move per twin in block 99.
                assertEquals("Asc moves expected: ", 2, ascMoveKeys.size());

                // REACH_TZ is passed as the flag that also puts the second twin WI on the AGV's
                // pending work assignment (true).
                preDispatchTwinMoveToAgv(wi[0], wi[1], REACH_TZ);
                // Externalize decision to rack this move
                wi[0].getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
                wi[1].getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
            }).throwIfError();

            ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

            assertTpPosition(wi[0].getWiGkey(), RACK);
            // Besides the rack TP, the ASC's TRANSFER_OUT work assignment must have become active.
            assertAscWaDispatched(_asc99Gkey);
        } finally {
            resetDiToRackConfig(Boolean.FALSE);
        }
    }

    /**
     * Checks that a twin whose WIs were split across work assignments keeps its transfer-zone
     * position when the dispatcher runs again after the AGV comes back.
     */
    public void testOneDispatchedWiForTwinMove() {
        try {
            WorkInstruction[] wi = new WorkInstruction[2];
            sessionForYard1111().invokeRunnable(() -> {
                wi[0] = planLoadMove(TEST1230731, "2000", "99AA30.A", "010182.1");
                // The second unit sits at 99AA05.A, away from the first twin's slot 99AA30.A.
                wi[1] = planLoadMove(TEST1230732, "2000", "99AA05.A", "010282.1");
                twinUpPlans(wi[0], wi[1], DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
            }).throwIfError();
            ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _block99Gkey);

            IAscMoveManager ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
            sessionForYard1111().invokeRunnable(() -> {
                Collection<Serializable> ascMoveKeys = ascMoveManager.findMoveGkeys(_block99Gkey);
                assertEquals("Asc moves expected: ", 2, ascMoveKeys.size());

                preDispatchTwinMoveToAgv(wi[0], wi[1], true);
                // Externalize decision to rack this move
                wi[0].getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
                wi[1].getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
            }).throwIfError();

            sessionForYard1111().invokeRunnable(() -> {
                // Take the AGV offline
                Che agv = Che.hydrate(_agvGkey);
                // With the AGV out of service, the first dispatcher run can only dispatch the ASC
                // side.
                agv.setCheStatusEnum(CheStatusEnum.OFFLINEMAINTENANCE);
                HibernateApi.getInstance().saveOrUpdate(agv);
            }).throwIfError();

            ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
            assertAscWaDispatched(_asc99Gkey);

            // save the TZ Loc Position of the calculated WS position
            LocPosition[] tzPositionAtFirst = new LocPosition[1];// array so the lambda can assign it
            sessionForYard1111().invokeRunnable(() -> {
                Che asc = Che.hydrate(_asc99Gkey);
                WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(asc, WaMovePurposeEnum.TRANSFER_OUT);
                assertNotNull("This means there's more than one WA or no WA at all ", ascWa);
                // Marking the ASC assignment ACCEPTED before the AGV returns is part of the
                // scenario the second dispatcher run must honour.
                ascWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
                List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(ascWa);
                // Exactly one of the twin WIs must be on the ASC's active assignment.
                assertEquals(1, wiList.size());

                tzPositionAtFirst[0] = (wiList.get(0).getWiToPosition());
                assertNotNull(tzPositionAtFirst[0]);
                assertTrue("This should be a transfer zone position ", tzPositionAtFirst[0].isTransferZone());
            }).throwIfError();

            // Bring the AGV back to work
            sessionForYard1111().invokeRunnable(() -> {

                Che agv = Che.hydrate(_agvGkey);
                agv.setCheStatusEnum(CheStatusEnum.WORKING);
                HibernateApi.getInstance().saveOrUpdate(agv);
                // Flushing writes the WORKING status before the session ends and the dispatcher
                // runs.
                HibernateApi.getInstance().flush();

            }).throwIfError();
            ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

            sessionForYard1111().invokeRunnable(() -> {
                Che asc = Che.hydrate(_asc99Gkey);
                WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(asc, WaMovePurposeEnum.TRANSFER_OUT);
                List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(ascWa);
                LocPosition tzPositionAfterUpdate = wiList.get(0).getWiToPosition();
                // LocPosition equality: the second dispatcher run must not move the WI to another
                // TZ position.
                assertEquals("TZ position is supposed to be the same", tzPositionAtFirst[0], tzPositionAfterUpdate);
            }).throwIfError();


        } finally {
            resetDiToRackConfig(Boolean.FALSE);
        }
    }

    /**
     * Tests twins from different blocks: the ASC work assignment of the twin marked for rack is dispatched, while the
     * other one stays pending with error details.
     */
    public void testTwinsFromDiffBlockAgvNotYetDispatched() throws BizViolation {
        try {
            WorkInstruction[] wi = new WorkInstruction[2];
            sessionForYard1111().invokeRunnable(() -> {
                // Twins from different blocks (99AA30.A and 88AA29.A) with current doors AFT and
                // planned doors FWD; each block's scheduler is run, so each block holds one ASC
                // move.
                wi[0] = planLoadMove(TEST1230731, "2000", "99AA30.A", "010182.1");
                wi[1] = planLoadMove(TEST1230732, "2000", "88AA29.A", "010282.1");
                twinUpPlans(wi[0], wi[1], DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
            }).throwIfError();
            ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _block99Gkey);
            ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _block88Gkey);

            IAscMoveManager ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
            sessionForYard1111().invokeRunnable(() -> {
                Collection<Serializable> ascMoveKeys = ascMoveManager.findMoveGkeys(_block99Gkey);
                assertEquals("Asc moves expected: ", 1, ascMoveKeys.size());

                ascMoveKeys = ascMoveManager.findMoveGkeys(_block88Gkey);
                assertEquals("Asc moves expected: ", 1, ascMoveKeys.size());

                // DO_NOT_REACH_TZ here means false for the assign flag, so the second twin WI is
                // pre-dispatched without being put on the AGV assignment.
                preDispatchTwinMoveToAgv(wi[0], wi[1], DO_NOT_REACH_TZ);
                // Externalize decision to rack this move
                wi[0].getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
            }).throwIfError();

            ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
            assertAscWaDispatched(_asc99Gkey);
            assertAscWaDispatchFailed(_asc88Gkey);
        } finally {
            resetDiToRackConfig(Boolean.FALSE);
        }
    }

    /**
     * Tests that twins from the same block with different planned doors and marked for rack transfer are dispatched
     * to the ASC.
     */
    public void testTwinsWithDiffDoorsAgvNotYetDispatched() throws BizViolation {
        try {
            WorkInstruction[] wi = new WorkInstruction[2];
            sessionForYard1111().invokeRunnable(() -> {
                // Same-block twins whose planned doors differ (AFT and FWD) while both current
                // doors are AFT; both are marked for rack and the ASC assignment must still
                // dispatch.
                wi[0] = planLoadMove(TEST1230731, "2000", "99AA30.A", "010182.1");
                wi[1] = planLoadMove(TEST1230732, "2000", "99AA29.A", "010282.1");
                twinUpPlans(wi[0], wi[1], DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
            }).throwIfError();

            ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _block99Gkey);

            IAscMoveManager ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
            sessionForYard1111().invokeRunnable(() -> {
                Collection<Serializable> ascMoveKeys = ascMoveManager.findMoveGkeys(_block99Gkey);
                assertEquals("Asc moves expected: ", 2, ascMoveKeys.size());

                preDispatchTwinMoveToAgv(wi[0], wi[1], DO_NOT_REACH_TZ);
                // Externalize decision to rack this move
                wi[0].getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
                wi[1].getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
            }).throwIfError();

            ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
            assertAscWaDispatched(_asc99Gkey);
        } finally {
            resetDiToRackConfig(Boolean.FALSE);
        }
    }

    /**
     * Passes when the ASC has an active TRANSFER_OUT work assignment after dispatch.
     */
    private void assertAscWaDispatched(Serializable inAscGKey) {
        sessionForYard1111().invokeRunnable(() -> {
            Che asc = Che.hydrate(inAscGKey);
            WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(asc, WaMovePurposeEnum.TRANSFER_OUT);
            assertNotNull("Asc WorkAssignment must be dispatched", ascWa);
        }).throwIfError();
    }

    /**
     * Passes only when the ASC's first pending TRANSFER_OUT assignment exists and carries error
     * details, which is how a refused dispatch shows up.
     */
    private void assertAscWaDispatchFailed(Serializable inAscGKey) {
        sessionForYard1111().invokeRunnable(() -> {
            Che asc = Che.hydrate(inAscGKey);
            WorkAssignment ascWa = getControlFinder().findFirstPendingWorkAssignmentForChe(asc, WaMovePurposeEnum.TRANSFER_OUT);
            assertNotNull("Asc WorkAssignment must NOT be dispatched as Agv not yet dispatched for DI", ascWa);
            assertNotNull(ascWa.getWorkassignmentErrorDetails());
        }).throwIfError();
    }

    /**
     * Both twins start on rack TPs with no door mismatch. Both must end on DI, in different DI
     * slots.
     */
    public void testConvertBothTwinsToDi() throws BizViolation {
        // forcing the twins to go directly.
        try {
            executeTwinConversionScenario(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, RACK, RACK);

            assertTpPosition(_wiGkey, DIRECT_INTERCHANGE);
            assertTpPosition(_twinWiGkey, DIRECT_INTERCHANGE);
            assertIsSameTp(_wiGkey, _twinWiGkey, false);
        } finally {
            resetRackToDiConfig(Boolean.FALSE);
        }
    }

    /**
     * Same as the previous test, but the first twin's planned door (AFT) differs from its current
     * door (FWD). Both must end on DI, now in the same DI slot.
     */
    public void testConvertBothTwinsWithDoorTurnToDi() throws BizViolation {
        try {
            executeTwinConversionScenario(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, RACK, RACK);

            assertTpPosition(_wiGkey, DIRECT_INTERCHANGE);
            assertTpPosition(_twinWiGkey, DIRECT_INTERCHANGE);
            assertIsSameTp(_wiGkey, _twinWiGkey, true);
        } finally {
            resetRackToDiConfig(Boolean.FALSE);
        }
    }

    /**
     * First twin on rack, second on DI, with the same door turn as above: both end on DI and share
     * one DI slot.
     */
    public void testConvertMixedTwinsWithDoorTurnToDi() throws BizViolation {
        try {
            executeTwinConversionScenario(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, RACK, DIRECT_INTERCHANGE);

            assertTpPosition(_wiGkey, DIRECT_INTERCHANGE);
            assertTpPosition(_twinWiGkey, DIRECT_INTERCHANGE);
            assertIsSameTp(_wiGkey, _twinWiGkey, true);
        } finally {
            resetRackToDiConfig(Boolean.FALSE);
        }
    }

    /**
     * Mixed rack and DI start without a door turn: both end on DI in different DI slots.
     */
    public void testConvertMixedTwinsWithNoDoorTurnToDi() throws BizViolation {
        try {
            executeTwinConversionScenario(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, RACK, DIRECT_INTERCHANGE);

            assertTpPosition(_wiGkey, DIRECT_INTERCHANGE);
            assertTpPosition(_twinWiGkey, DIRECT_INTERCHANGE);
            assertIsSameTp(_wiGkey, _twinWiGkey, false);
        } finally {
            resetRackToDiConfig(Boolean.FALSE);
        }
    }

    /**
     * Shared twin scenario: opens its own session, plans two 20ft-type loads from 99AA30.A and
     * 99AA29.A, and twins them with the given doors. It picks the first TP by type from WS 99 and
     * the second TP by type relative to the first TP's lane. Only the first WI gets a hand-made
     * ASC move. After the session ends, the AGV reaches the TZ for a twin collect and each
     * transfer WI is placed on its TP before the dispatcher runs. Because it manages its own
     * sessions, callers must not have one open.
     */
    private void executeTwinConversionScenario(
            DoorDirectionEnum inUfvDoor1, DoorDirectionEnum inUfvDoor2,
            DoorDirectionEnum inPlannedDoor1, DoorDirectionEnum inPlannedDoor2,
            boolean inDeckFirstTwinToRack, boolean inDeckSecondTwinToRack
    ) throws BizViolation {

        startHibernateAtYard1111();

        WorkInstruction wi = planLoadMove(TEST1230731, "2000", "99AA30.A", "010182.1");
        // Kept in fields because the calling test asserts on them after the scenario's sessions
        // have closed.
        _wiGkey = wi.getWiGkey();

        WorkInstruction twinWi = planLoadMove(TEST1230732, "2000", "99AA29.A", "010282.1");
        _twinWiGkey = twinWi.getWiGkey();

        twinUpPlans(wi, twinWi, inUfvDoor1, inUfvDoor2, inPlannedDoor1, inPlannedDoor2);

        // Reserve ASC 99 for this twin move
        AbstractBin firstTwinTpBin = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, inDeckFirstTwinToRack);
        AbstractBin secondTwinTp = ControlUtils.getTpByTypeAndLane(firstTwinTpBin, _ws99BlockGkey, inDeckSecondTwinToRack, true);

        setupAscMove(wi, _asc99Gkey, firstTwinTpBin, _block99Gkey);
        endHibernate();


        // ARRIVAL OF AGV at DIS
        arriveAgvToCollectAtAsc(firstTwinTpBin, wi.getWiGkey(), REACH_TZ, COLLECT_TWIN);

        // The second twin's transfer WI is moved to its TP only after the first twin's AGV arrival
        // has been processed.
        updateWiPosition(resolveTransferWi(twinWi.getWiGkey()), secondTwinTp);

        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    }

    /**
     * Compares the destination bins of the two twins' transfer WIs (each the previous WI of its
     * load WI). For example, with inIsSame false the check passes only when the bins differ.
     */
    private void assertIsSameTp(Serializable inWiGkey1, Serializable inWiGkey2, boolean inIsSame){
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey1);
        WorkInstruction transferWi = wi.getPreviousWorkInstruction();
        WorkInstruction twinWi = WorkInstruction.hydrate(inWiGkey2);
        WorkInstruction twinTransferWi = twinWi.getPreviousWorkInstruction();
        assertTrue("Twins must be decked to " + (inIsSame ? "same DI slot" : "different DI slots"),
                transferWi.getWiToPosition().getPosBin().equals(twinTransferWi.getWiToPosition().getPosBin()) == inIsSame );
        endHibernate();
    }

    /**
     * Passes when the transfer WI's destination is a rack position and inIsRack is true, or when
     * it is not a rack position and inIsRack is false, matching the RACK/DIRECT_INTERCHANGE
     * constants.
     */
    private void assertTpPosition(Serializable inWiGkey, boolean inIsRack){
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        WorkInstruction ascTransferWi = wi.getPreviousWorkInstruction();
        assertTrue("Must be " + (inIsRack ? "Rack" : "DI"), ascTransferWi.getWiToPosition().isRack() == inIsRack);
        endHibernate();
    }

    /**
     * Returns the key rather than the entity so the caller can re-hydrate the transfer WI in its
     * own session; fails if the load WI has no previous WI.
     */
    private Serializable resolveTransferWi(Serializable inWiGkey) {
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        WorkInstruction transferWi = wi.getPreviousWorkInstruction();
        assertNotNull(transferWi);
        endHibernate();
        return transferWi.getWiGkey();
    }

    /**
     * Twins the two plans, then sets each unit's current door and each WI's planned door
     * separately; the tests use a mismatch between the two as a door turn.
     */
    private void twinUpPlans(WorkInstruction inWi1, WorkInstruction inWi2,
                             DoorDirectionEnum inUfvDoor1, DoorDirectionEnum inUfvDoor2,
                             DoorDirectionEnum inPlannedDoor1, DoorDirectionEnum inPlannedDoor2) {
        ControlTestUtils.twinUpPlans(inWi1, inWi2);
        inWi1.getWiUfv().updateCurrentDoorDir(inUfvDoor1);
        inWi2.getWiUfv().updateCurrentDoorDir(inUfvDoor2);
        inWi1.updateWiDoorDirection(inPlannedDoor1);
        inWi2.updateWiDoorDirection(inPlannedDoor2);
    }

    /**
     * Must run inside an open session. It creates the unit at its origin slot and plans the load
     * onto the vessel slot through the QC's point of work. The returned load WI's previous WI is
     * the transfer WI that the assertions inspect.
     */
    private WorkInstruction planLoadMove(String inUnitId,
                                         String inEqTypeId,
                                         String inOrigin,
                                         String inPosOnVessel) throws BizViolation {

        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, inEqTypeId, inOrigin);

        // Plan the unit load via the QC's point of work
        PointOfWork pow = PointOfWork.findPointOfWorkByCheId(_qcCheId, getYrd1111().getYrdGkey());
        return ControlTestUtils.planUnitLoad(uyv, CV_ID, inPosOnVessel, pow);

    }

    /**
     * Opens its own session to find or create the AGV's receive assignment, twinned or single. It
     * simulates the AGV's progress and closes the session, then moves the transfer WI onto the
     * given bin in separate sessions. The bin may be a DI TP in the twin scenarios.
     */
    private void arriveAgvToCollectAtAsc(@NotNull AbstractBin inRackBin, @NotNull Serializable inWiGkey,
                                         boolean inReachTz, boolean inIsTwinCollect) throws BizViolation {
        startHibernateAtYard1111();
        Che agv = Che.hydrate(_agvGkey);
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        WorkAssignment receiveWa = inIsTwinCollect ?
                ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(agv, wi) :
                ControlTestUtils.findOrCreateWorkAssignment(agv, wi, WaMovePurposeEnum.ITV_RECEIVE);

        arriveAgvAtAscToCollect(receiveWa, inReachTz);
        endHibernate();

        updateWiPosition(resolveTransferWi(wi.getWiGkey()), inRackBin);
    }


    /**
     * Must run inside an open session. Creates one pending ITV_RECEIVE assignment for the AGV and
     * pre-dispatches both WIs to it as TWIN_FIRST and TWIN_SECOND. Both use a synchronous transfer
     * type, no transfer location and an undefined transfer type request. The first WI is always
     * assigned; the second only when inAssignWiToWa is true.
     */
    private void preDispatchTwinMoveToAgv(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstruction inTwinWorkInstruction, boolean inAssignWiToWa) {

        Che agv = Che.hydrate(_agvGkey);
        WorkAssignment waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(agv, WaMovePurposeEnum.ITV_RECEIVE);
        getControlManager().preDispatchUnitMoveToPendingAssignment(inWorkInstruction,
                waPend,
                JobExecutionOrderEnum.TWIN_FIRST,
                true,
                TransferLocationEnum.NONE, QueueServerClass.getSynchronousTransferType(),
                TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
        getControlManager().preDispatchUnitMoveToPendingAssignment(inTwinWorkInstruction, waPend,
                JobExecutionOrderEnum.TWIN_SECOND, inAssignWiToWa,
                TransferLocationEnum.NONE, QueueServerClass.getSynchronousTransferType(),
                TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
    }


    /**
     * Builds a yard position in the given bin from the unit's basic length and moves the WI there,
     * in a session of its own.
     */
    private void updateWiPosition(Serializable inWiGkey, AbstractBin inBin) {
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);

        LocPosition position = LocPosition.createYardPosition(getYrd1111(), inBin, "", wi.getWiUfv().getBasicLength(), 1L);
        wi.updatePosition(position);

        endHibernate();
    }

    // Precondition : session should be active
    private void arriveAgvAtAscToCollect(WorkAssignment inReceiveWa, boolean inReachTz) throws BizViolation {

        AgvTasks agvTasks = (AgvTasks) Roastery.getBean("agvTasks");
        agvTasks.processAhtTravelToAscToLoad(inReceiveWa, new Date());
        agvTasks.processAhtExitedOrigin(inReceiveWa, new Date());
        if (inReachTz) {
            agvTasks.processAhtAtAscToLoad(inReceiveWa, null, new Date());
        }
    }

    /**
     * Must run inside an open session. Creates a pending TRANSFER_OUT assignment for the ASC, then
     * an imminent LOAD AscMove with sequence index 1 from tier 1 of the unit's current stack to
     * tier 1 of the given TP. The transfer type is left UNSPECIFIED, so the outcome depends on the
     * dispatcher's handling rather than on the move record.
     */
    private AscMove setupAscMove(WorkInstruction inWi, Serializable inAscGkey, AbstractBin inTp, Serializable inBlockGkey) {

        Che asc = Che.hydrate(inAscGkey);
        WorkAssignment ascWa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(asc, WaMovePurposeEnum.TRANSFER_OUT);

        FieldChanges fieldChanges = new FieldChanges();
        fieldChanges.setFieldChange(ControlField.ASCMOVE_YARD, ContextHelper.getThreadYardKey());
        fieldChanges.setFieldChange(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, inWi.getPrimaryKey());
        fieldChanges.setFieldChange(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY, ascWa.getPrimaryKey());
        fieldChanges.setFieldChange(ControlField.ASCMOVE_UFV_GKEY, inWi.getWiUfv().getPrimaryKey());
        fieldChanges.setFieldChange(ControlField.ASCMOVE_SEQUENCE_INDEX, 1L);
        fieldChanges.setFieldChange(ControlField.ASCMOVE_TRANSFER_TYPE, ControlHorizTransferTypeEnum.UNSPECIFIED);
        fieldChanges.setFieldChange(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.TRANSFER_OUT);
        fieldChanges.setFieldChange(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey);
        fieldChanges.setFieldChange(ControlField.ASCMOVE_CRANE_GKEY, inAscGkey);
        fieldChanges.setFieldChange(ControlField.ASCMOVE_MOVE_TYPE, ControlAscMoveTypeEnum.LOAD);
        // Origin is the unit's current yard stack
        fieldChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_YARD_STACK_GKEY, inWi.getWiFromPosition().getPosBin().getAbnGkey());
        fieldChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_TIER, 1L);
        // Destination is the given transfer point
        fieldChanges.setFieldChange(ControlField.ASCMOVE_DEST_YARD_STACK_GKEY, inTp.getAbnGkey());
        fieldChanges.setFieldChange(ControlField.ASCMOVE_DEST_TIER, 1L);
        fieldChanges.setFieldChange(ControlField.ASCMOVE_TIME_HORIZON, ControlAscTimeHorizonEnum.IMMINENT);
        fieldChanges.setFieldChange(ControlField.ASCMOVE_START_TIME, new Date());
        IAscMoveManager moveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
        return moveManager.createMove(fieldChanges);
    }

    /**
     * Writes the rack-to-DI dispatch setting in its own session; setUp passes TRUE and the DI
     * conversion tests pass FALSE in their finally blocks.
     */
    private void resetRackToDiConfig(Boolean inValue) {
        sessionForYard1111().invokeRunnable(() ->
                setSetting(ControlConfig.CONTROL_CHANGE_ASC_DISPATCH_FROM_RACK_TO_DIRECT_TRANSFER, inValue)).throwIfError();
    }

    /**
     * Writes the DI-to-rack dispatch setting in its own session; setUp passes TRUE and the rack
     * conversion tests pass FALSE in their finally blocks.
     */
    private void resetDiToRackConfig(Boolean inValue) {
        sessionForYard1111().invokeRunnable(() ->
                setSetting(ControlConfig.CONTROL_CHANGE_ASC_DISPATCH_FROM_DIRECT_TRANSFER_TO_RACK, inValue)).throwIfError();
    }
}
