package com.talbero.control.business.model.decking;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.BinField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Test suite for transfer zone decking in twin-move scenarios.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends  BaseTzDeckingTestCase {

    /**
     * Each call reuses one work instruction and sets the WI and UFV door directions to different
     * values, so each assertion shows which source wins for that move stage and kind. A planned
     * yard move or load takes the UFV direction; a carry underway yard move or discharge takes the
     * WI's own direction.
     */
    public void testGetYardDoorDirectionForWi() throws BizViolation {
        String equipId1 = "TEST0C01";
        startHibernateAtYard1111();
        WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", "TEST0C01", null, "0B", "0C", false);
        setupForGetYardDoorDirectionForWi(wi, DoorDirectionEnum.AFT, DoorDirectionEnum.NORTH, WiMoveStageEnum.PLANNED, WiMoveKindEnum.YardMove);
        DoorDirectionEnum doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(wi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.NORTH, doorDir);
        setupForGetYardDoorDirectionForWi(wi, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveKindEnum.YardMove);
        doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(wi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.AFT, doorDir);
        setupForGetYardDoorDirectionForWi(wi, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveKindEnum.VeslDisch);
        doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(wi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.AFT, doorDir);
        setupForGetYardDoorDirectionForWi(wi, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, WiMoveStageEnum.PLANNED, WiMoveKindEnum.VeslLoad);
        doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(wi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.FWD, doorDir);
        LocPosition tzLocPos = LocPosition.createYardPosition(getYrd1111(), "WC0431", null, EquipBasicLengthEnum.BASIC20, true);
        // This inserts a transfer-zone leg before the existing instruction in its chain, at a
        // 20-foot position in WC0431.
        WorkInstruction prevWi = WorkInstruction.createWorkInstructionToPosition(wi, WorkInstruction.WiChainInsertionPoint.PREV, wi.getWiWorkQueue(), tzLocPos);
        // The next instruction is set to FWD so that it differs from the AFT given to the previous
        // leg below.
        wi.updateWiDoorDirection(DoorDirectionEnum.FWD);
        setupForGetYardDoorDirectionForWi(prevWi, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveKindEnum.VeslDisch);
        // The previous leg's own direction is AFT, yet FWD is expected, so its own direction is
        // not the source here.
        doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(prevWi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.FWD, doorDir);
        endHibernate();
    }

    /**
     * Twin load work instructions are decked to a column-low TZ block whose 40s do not extend ascending;
     * validates the TZ positions chosen for both work instructions.
     */
    public void testTwinOutboundDeckedToCLTzWhen40ExtendAscendingIsFalse() throws BizViolation {
        String equipmentId1 = "TEST0F01";
        String equipmentId2 = "TTST0F02";
        // Setup, creation of the instructions and decking each run in their own session. Later
        // sessions reload the instructions by key instead of reusing objects from a closed one.
        sessionForYard1111().invokeRunnable(() -> {
            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0FCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            // This drops any existing transfer-zone links to the block, so only the zone built
            // below is considered.
            AscTestUtils.deleteTransferZoneAssociationsReferencingBin(blTzPair._ascBlock.getAbnGkey());
            FieldChanges blockChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
            blockChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B4R1C2.T1");
            blockChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B4R1C2");
            // A minimum and maximum tier of 1 make the zone a single tier.
            blockChanges.setFieldChange(BinField.ABN_Z_INDEX_MIN, 1);
            blockChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX, 1);
            blockChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, false);
            FieldChanges clTZSecChanges = YardTestUtils.getDefaultWheeledTZSectionFieldChanges();
            clTZSecChanges.setFieldChange(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);
            WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad};
            // This builds a column-low zone over range 1 to 9 that accepts only vessel loads.
            blTzPair._tzBlock = ControlTestUtils.initTz(blTzPair._ascBlock, "WF00", null, wiMoveKindEnums, blockChanges, clTZSecChanges, 1, 1, 1, 9,
                    TZBlockAssociationEnum.COLLOW);
            assertNotNull(blTzPair._tzBlock);
            blTzPair._tzBlock.setFieldValue(YardField.STKBLK_SORT_LOGICAL, true);
            blTzPair._tzBlock.setFieldValue(YardField.STKBLK_INVERT_X, false);
            blTzPair._tzBlock.setFieldValue(YardField.STKBLK_INVERT_Y, true);
            blTzPair._tzBlock.setFieldValue(YardField.STKBLK_ROTATE90, true);
            YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
            // All move kinds are invalidated before VeslLoad is allowed again, so no other kind
            // remains permitted on the range.
            invalidateMoveKindsForTzRange(blTzPair._tzBlock, 1L, 1L, 1L, 9L);
            allowMoveKindsForTzRange(blTzPair._tzBlock, 1L, 1L, 1L, 9L, Arrays.asList(new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad}));
        }).throwIfError();
        // An array holds the keys because the lambdas cannot assign outer locals.
        Serializable[] wiGKeys = new Serializable[2];
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", "TEST0F01", null, "0F", Boolean.TRUE);
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", "TTST0F02", null, "0F", Boolean.TRUE);
            assertNotNull(loadWi1);
            assertNotNull(loadWi2);
            // Both loads get the same door direction before they are twinned.
            loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
            wiGKeys[0] = loadWi1.getPrimaryKey();
            wiGKeys[1] = loadWi2.getPrimaryKey();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            assertNotNull(wiGKeys);
            WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGKeys[0]);
            WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGKeys[1]);
            List<WorkInstruction> wiList = new ArrayList<>();
            wiList.add(loadWi1);
            wiList.add(loadWi2);
            Collection<QueueJob> updatedReservations = new ArrayList<>();
            LocPosition anchorPos = TransferZoneDeckerUtils.getPositionForTzDecking(loadWi1);
            List<WorkInstruction> tzWiList =  _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
                    updatedReservations, anchorPos.getPosBin().getAbnGkey(),
                    QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null,
                    null,
                    QueueJob.JobUrgency.UNDEFINED);
            // No queue reservation is expected to change for this request.
            assertTrue(updatedReservations.isEmpty());
            WorkInstruction tzWi1 = tzWiList.get(0);
            WorkInstruction tzWi2 = tzWiList.get(1);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // With 40s not extending ascending, the first twin is expected in WF0008 and the
            // second one below it in WF0007.
            assertEquals("WF0008", tzWi1.getWiPosition().getPosBin().getAbnName());
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            assertEquals("WF0007", tzWi2.getWiPosition().getPosBin().getAbnName());
        }).throwIfError();
    }

    /**
     * The same instruction is reconfigured between assertions, so every field the lookup reads is
     * overwritten on each call.
     */
    private static void setupForGetYardDoorDirectionForWi(WorkInstruction inWi,
            DoorDirectionEnum inWiDoorDirection,
            DoorDirectionEnum inUfvDoorDirection,
            WiMoveStageEnum inWiMoveStage,
            WiMoveKindEnum inWiMoveKind) {
        inWi.updateWiDoorDirection(inWiDoorDirection);
        inWi.getWiUfv().updateCurrentDoorDir(inUfvDoorDirection);
        inWi.updateWiMoveStage(inWiMoveStage);
        inWi.updateWiMoveKind(inWiMoveKind);
        // A carry CHE is set only for carry underway. Otherwise it is cleared so an AGV from an
        // earlier call does not carry over.
        if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inWiMoveStage)) {
            inWi.updateMvhsCarryCheId(ControlTestUtils.initLiftAgvChe("AGV01").getCheShortName());
        }
        else {
            inWi.updateMvhsCarryCheId(null);
        }
    }

    /**
     * The flag is static, so it survives across instances of this suite, and shared setup runs
     * only once.
     */
    @Override
    protected boolean isSetupInvoked() {
        return _setupInvokedForTwinsTest;
    }

    @Override
    protected void setSetupInvoked(boolean inSetupInvoked) {
        _setupInvokedForTwinsTest = inSetupInvoked;
    }

    /**
     * The base blocks are created first, then the twin-specific ones.
     */
    @Override
    protected void createAllBlocksForTZDeckingTests() {
        super.createAllBlocksForTZDeckingTests();
        DeckingTestUtils.findOrCreateAscBlocks("0ACMP", "WA", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0BCMP", "WB", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0CCMP", "WC", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0DCMP", "WD", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0ECMP", "WE", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        // 0FCMP is created here, and its transfer zone is reconfigured inside the column-low twin
        // test.
        DeckingTestUtils.findOrCreateAscBlocks("0FCMP", "WF", 3, 5, 6, 4, 21, true, TZBlockAssociationEnum.ROWHIGH, true);
        // Blocks with an additional row-high TZ next to the row-low one
        DeckingTestUtils.BlockTZPair blTzPair;
        // Each of these blocks keeps a row-low zone and gets a second row-high zone next to it.
        blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0GCMP", "WG", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWLOW, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "LG", 0, 1, 4, 5, TZBlockAssociationEnum.ROWHIGH);
        blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0HCMP", "WH", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWLOW, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "LH", 0, 1, 4, 5, TZBlockAssociationEnum.ROWHIGH);
        DeckingTestUtils.findOrCreateAscBlocks("0ICMP", "SI", 3, 5, 20, 1, 21, false, TZBlockAssociationEnum.COLHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0KCMP", "SK", 1, 9, 20, 1, 1, false, TZBlockAssociationEnum.COLLOW, false);
        DeckingTestUtils.findOrCreateAscBlocks("3RTCMP", "3TZ", 3, 5, 6, 4, 21, true, TZBlockAssociationEnum.COLLOW, true);
        // A layout failure is only logged, so the tests still run against whatever layout exists.
        try {
            ControlTestUtils.layoutYardWithBollards();
        } catch (BizViolation e) {
            Logger.getLogger(DeckingTestUtils.class.getName()).error(e.getMessage());
        }
    }

    @Override
    protected String getYardModelCode() {
        return "89748";
    }

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);
    private final AscTasks _ascTasks = new AscTasks();
    private final AgvTasks _agvTasks = new AgvTasks();

    //----------------------------------------------------------
    // Static variables
    //----------------------------------------------------------
    private static boolean _setupInvokedForTwinsTest = false;

    //----------------------------------------------------------
    // Constants
    //----------------------------------------------------------
    private static final String SOLVE_STRATEGY  ="com.talbero.extension.decking.yard.tz.TransferZoneDeckerDefaultSolveStrategy";
    private static final String DATA_PROVIDER   ="com.talbero.extension.decking.yard.tz.TransferZoneDeckerDefaultDataProvider";
    private static final String CONFIG_PROVIDER ="com.talbero.extension.decking.yard.tz.TransferZoneDeckerDefaultConfigurationProvider";
}
